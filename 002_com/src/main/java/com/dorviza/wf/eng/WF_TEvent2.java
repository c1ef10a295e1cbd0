/*
 * Describes a unit of workflow-handling work: a one-byte operation code, the ID of the workflow it
 * targets and two untyped payloads whose meaning depends on the code. The codes run from 20 to 28,
 * apart from WF_TEvent1's 1 to 7, and each isXxx predicate tests for exactly one of them.
 */
package com.dorviza.wf.eng;

//-------------------------------------------------------------------------------------
final class WF_TEvent2{
	static final byte sOpHandleInputCondition = 20;
	static final byte sOpHandlePCE = 21;
	static final byte sOpReHandlePCE = 22;
	static final byte sOpHandleDataCollector = 23;
	static final byte sOpHandleAndJoin = 24;
	static final byte sOpReconsiderWF = 25;
	static final byte sOpCancelRequestReceived = 26;
	static final byte sOpUnPauseRequestReceived = 27;
	static final byte sOpReHandlePCE2 = 28;
	//--------------------------------------------------------------
	private byte iOperation;
	/**
	 * Set only in the constructor and there is no setter, so an event cannot be moved to another
	 * workflow.
	 */
	private String iWFID;
	/**
	 * The payload slots are untyped, so the reader must cast to whatever the producer stored for
	 * this operation code.
	 */
	private Object iData1;
	private Object iData2;
	//--------------------------------------------------------------
	WF_TEvent2(byte op, String wfId){
		iOperation = op;
		iWFID = wfId;
	}
	//--------------------------------------------------------------
	String getWFID(){return iWFID;}
	void setData1(Object v){iData1 = v;}
	Object getData1(){return iData1;}
	void setData2(Object v){iData2 = v;}
	Object getData2(){return iData2;}
	//--------------------------------------------------------------
	boolean isReconsiderWF(){return iOperation == sOpReconsiderWF;}
	boolean isHandlePCE(){return iOperation == sOpHandlePCE;}
	boolean isReHandlePCE(){return iOperation == sOpReHandlePCE;}
	boolean isReHandlePCE2(){return iOperation == sOpReHandlePCE2;}
	boolean isHandleAndJoin(){return iOperation == sOpHandleAndJoin;}
	boolean isHandleDataCollector(){return iOperation == sOpHandleDataCollector;}
	boolean isHandleInputCondition(){return iOperation == sOpHandleInputCondition;}
	boolean isCancelRequestReceived(){return iOperation == sOpCancelRequestReceived;}
	boolean isUnPauseRequestReceived(){return iOperation == sOpUnPauseRequestReceived;}
}
