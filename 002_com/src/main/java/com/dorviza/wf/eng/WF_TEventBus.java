/*
 * Delivers WF_TEvent objects to registered listeners asynchronously on a single daemon thread.
 * FireEvent only enqueues the event; TSender takes events off a SimpleQueue in turn and hands each
 * one to every listener in a cached array snapshot, which add and remove invalidate under the list
 * lock. Nothing is delivered until Start, and after Stop new events are dropped for good.
 * CreateEvent stamps each event with a number from CalcNextId.
 */
package com.dorviza.wf.eng;

import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.utl.SimpleQueue;
import com.ralletor.bg.core.server.utl.SimpleQueueEntry;
import com.ralletor.bg.core.server.utl.SimpleQueueNotActiveException;

import java.util.ArrayList;

import org.apache.log4j.Logger;

//---------------------------------------------------------------------------------------
class WF_TEventBus{

	private static Logger sLogger = Logger.getLogger(WF_TEventBus.class);

	//Fields
	private ArrayList iListeners = new ArrayList(10);
	/**
	 * Snapshot of iListeners used for dispatch; null marks it stale, and DoIt rebuilds it on the
	 * next event.
	 */
	private WF_IEventListener[] iArr;
	private TSender iSender = new TSender("WFEngine-EventSender");
	/**
	 * Next event number, starting at 1, so the first CalcNextId call returns 1 and leaves 2 here.
	 */
	private BG_TUInt32 iEvNr = new BG_TUInt32(1L);

	//Methods
	void Start(){
		iSender.Start();
	}
	void Stop(){
		iSender.Stop();
	}
	void addEventListener(WF_IEventListener listener){
		synchronized(iListeners){
			iListeners.add(listener);
			iArr = null;
		}
	}
	void removeEventListener(WF_IEventListener listener){
		synchronized(iListeners){
			iListeners.remove(listener);
			iArr = null;
		}
	}
	void FireEvent(WF_TEvent ev){
		iSender.Submit(ev);
	}
	WF_TEvent CreateEvent(String op, String wfId){
		return new WF_TEvent(CalcNextId(), op, wfId);
	}
	WF_TEvent CreateEvent(String op, String wfId, String tkId, String pceId){
		return new WF_TEvent(CalcNextId(), op, wfId, tkId, pceId);
	}
	WF_TEvent CreateEvent(String op, String errorMsg, Object exc){
		return new WF_TEvent(CalcNextId(), op, errorMsg, exc);
	}
	/**
	 * The read and the increment happen under the counter's lock, so concurrent callers never
	 * receive the same number.
	 */
	Long CalcNextId(){
		Long retval = null;
		synchronized(iEvNr){
			long nr = iEvNr.longValue();
			retval = new Long(nr);
			iEvNr.setValue(nr + 1);
		}
		return retval;
	}
	//---------------------------------------------------------------------------
	private class TSender implements Runnable{
		private String iName;
		private SimpleQueue iQueue;
		private Thread iThread = null;
		private boolean iContinue = true;
		//----------------------------------------------------------------------
		private TSender(String name){
			iName = name;
			iQueue = new SimpleQueue(40, 10);
			// Created in the stopped state; Start switches the queue on before it launches the
			// thread.
			iQueue.StopWorking();
		}
		//-------------------------------------------------------------------------------------
		void Submit(WF_TEvent ev){
			if (iContinue){  //otherwise ignore the events
				iQueue.AddQueueEntry(new SimpleQueueEntry(ev));
			}
		}
		//-------------------------------------------------------------------------------------
		void Start(){
			sLogger.info("TSender.Starting...");
			if (iContinue){
				iQueue.StartWorking();
				if (iThread == null){
					iThread = new Thread(this, iName);
					iThread.setDaemon(true);
					iThread.start();
				}
			}
		}
		void Stop(){
			sLogger.info("TSender.Stopping...");
			// Cleared for good, so later Submit calls drop their events and Start does nothing.
			iContinue = false;
			iQueue.StopWorking();
		}
		//-------------------------------------------------------------------------------------
		public void run(){
			sLogger.info("run: starting.");
			boolean cont = true;
			// The loop ends once the queue is stopped, either seen through IsActive or signalled
			// by a SimpleQueueNotActiveException from GetHeadEntry.
			while (cont && iQueue.IsActive()){
				try{
					try{
						SimpleQueueEntry qe = null;
						qe = iQueue.GetHeadEntry();
						if (qe != null){
							DoIt((WF_TEvent)qe.GetTaskDescription());
						}
					}
					catch(SimpleQueueNotActiveException e){
						cont = false;
					}
					catch(Throwable t){
						// Any other failure is logged and the loop goes on to the next event.
						sLogger.error("Problem while processing:", t);
					}
				}
				finally{
				}
			}//while (cont && iQueue.IsActive()){
			iThread = null;
			sLogger.info("run: finished.");
		}
		//-------------------------------------------------------------------------------------
		void DoIt(WF_TEvent ev){
			// Read without the lock, so a listener change made during this dispatch takes effect
			// from the next event.
			WF_IEventListener[] it = iArr;
			if (it == null){
				synchronized(iListeners){
					iArr = new WF_IEventListener[iListeners.size()];
					iListeners.toArray(iArr);
					it = iArr;
				}
			}
			for (int i = 0;i < it.length;i++){
				try{
					it[i].HandleEvent(ev);
				}
				catch(Throwable t){
					sLogger.error("Problem processing event in " + it[i].getClass().getName(), t);
				}
			}//for
		}
		//-------------------------------------------------------------------------------------
	}//private class TSender
	//-------------------------------------------------------------------------------------
}//class WF_TEventBus
