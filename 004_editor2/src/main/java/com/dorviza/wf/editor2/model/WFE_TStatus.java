/*
 * Mutable holder for an operation's progress, phase text and state, starting at 0, an empty phase
 * and WAITING. Its setters send no notifications and do not check the progress value.
 */
package com.dorviza.wf.editor2.model;

public class WFE_TStatus
{
    private int mProgress;
    private String mPhase;
    private State mState;

    public WFE_TStatus()
    {
        mProgress = 0;
        mPhase = "";
        mState = State.WAITING;
    }

    public void setState(State aState)
    {
        mState = aState;
    }

    public void setProgress(int aProgress)
    {
        mProgress = aProgress;
    }

    public void setPhase(String aPhase)
    {
        mPhase = aPhase;
    }

    public State getState()
    {
        return mState;
    }

    public int getProgress()
    {
        return mProgress;
    }

    public String getPhase()
    {
        return mPhase;
    }

    public static enum State
    {
        WAITING, ON_HOLD, ON_HOLD_UNTIL, RUNNING;
    }
}
