/*
 * Consumes the incoming token without moving its data onward and flags the task execution to pause
 * the WF, suppressing the executed event.
 */
package com.dorviza.wf.eng;

/**
 * execution of an AutoPause process control element
 */
class WF_TAutoPause extends WF_TWFProcessControlElement
{
    WF_TAutoPause()
    {
        setIncomingPrio( "uh" );
    }

    protected void Execute( WF_TTaskExecution theTke )
    {
        theTke.setFlag( WF_TTaskExecution.sFlagNoExecedEv );
        WF_TWFToken aTk = theTke.getWFToken();

        aTk.setConsumed();
        theTke.setFlag( WF_TTaskExecution.sFlagPauseWF );
    }
}
