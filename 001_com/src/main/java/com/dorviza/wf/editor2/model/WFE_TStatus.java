/*
 * Mutable holder for an operation's progress, phase text and state, starting at zero progress, an
 * empty phase and WAITING.
 */
package com.dorviza.wf.editor2.model;

public class WFE_TStatus {

	private int mProgress;
	private String mPhase;	
	private State mState;
	
	public WFE_TStatus(){
		mProgress = 0;
		mPhase = "";
		mState = State.WAITING;
	}
	
	public void setState(State inState){
		mState = inState;
	}
	
	public void setProgress(int inProgress){
		mProgress = inProgress;
	}
	
	public void setPhase(String inPhase){
		mPhase = inPhase;
	}
	
	public State getState(){
		return mState;
	}
	
	public int getProgress(){
		return mProgress;
	}
	
	public String getPhase(){
		return mPhase;
	}
	
	/**
	 * The four states a status can take; a new status begins as WAITING.
	 */
	public static enum State{	
		WAITING, ON_HOLD, ON_HOLD_UNTIL, RUNNING;
	}

}
