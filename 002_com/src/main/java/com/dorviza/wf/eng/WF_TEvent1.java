/*
 * Carries one engine event as a one-byte operation code with up to three untyped payload slots,
 * tested through the isXxx predicates. It also holds a flag and monitor pair, so one thread can
 * block in WaitUntilProcessedW1 until another thread calls SignalProcessedW1. The flag is only
 * ever set, never reset.
 */
package com.dorviza.wf.eng;

import com.ralletor.bg.core.server.bgtypes.BG_TUInt8;

//------------------------------------------------------------------------------------
final class WF_TEvent1{
	static final byte sOpBoot = 1;
	static final byte sOpSubmit = 2;
	static final byte sOpReSubmit = 3;
	static final byte sOpTriggerFired = 4;
	static final byte sOpTokenCreated = 5;
	static final byte sOpDataCollectorCompleted = 6;
	static final byte sOpAndJoinCompleted = 7;
	//--------------------------------------------------------------
	private byte iOperation;
	private Object iData1;
	private Object iData2;
	private Object iData3;
	/**
	 * Processed flag for the W1 handshake. It is 0 until SignalProcessedW1 sets it to 1, and it is
	 * also the lock both sides synchronize on.
	 */
	private BG_TUInt8 iW1Monitor = new BG_TUInt8(0);
	//--------------------------------------------------------------
	WF_TEvent1(byte op){
		iOperation = op;
	}
	//--------------------------------------------------------------
	void setData1(Object v){iData1 = v;}
	Object getData1(){return iData1;}
	void setData2(Object v){iData2 = v;}
	Object getData2(){return iData2;}
	void setData3(Object v){iData3 = v;}
	Object getData3(){return iData3;}
	//--------------------------------------------------------------
	boolean isBooting(){return iOperation == sOpBoot;}
	boolean isSubmit(){return iOperation == sOpSubmit;}
	boolean isReSubmit(){return iOperation == sOpReSubmit;}
	boolean isTriggerFired(){return iOperation == sOpTriggerFired;}
	boolean isTokenCreated(){return iOperation == sOpTokenCreated;}
	boolean isDataCollectorCompleted(){return iOperation == sOpDataCollectorCompleted;}
	boolean isAndJoinCompleted(){return iOperation == sOpAndJoinCompleted;}
	//--------------------------------------------------------------
	void SignalProcessedW1(){
		synchronized(iW1Monitor){
			iW1Monitor.setValue(1);
			iW1Monitor.notifyAll();
		}
	}
	/**
	 * With timeout 0 this waits until signalled; with a positive timeout it returns after one
	 * timed wait even if no signal came. It returns at once if the event is already signalled, and
	 * an interrupt or any other throwable only resumes the wait.
	 */
	void WaitUntilProcessedW1(long timeout){
		synchronized(iW1Monitor){
			while (iW1Monitor.intValue() <= 0){
				try{
					iW1Monitor.wait(timeout);
					if (timeout <= 0){
						continue;
					}
				}
				catch(Throwable t){
					continue;
				}
				break;
			}//while
		}//synchronized
	}
}
