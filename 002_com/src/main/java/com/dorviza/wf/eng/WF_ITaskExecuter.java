package com.dorviza.wf.eng;

import java.util.ArrayList;

/**
 * An interface for task executers
 */

public interface WF_ITaskExecuter
{
    /**
     * Requests that the delivered task will be carried out,
     * transfering input data
     * @param  theTk                      the task to carry out
     */    
    void Execute( WF_TTaskExecution theTk );
    
    /**
     * Requests that the task associated with the delivered token will be cancelled
     * @param  theTk                      a token for which the task must be cancelled
     * @param  theWFTks                   tokens specifically in scope to be cancelled
     */    
    void HandleCancelRequest( WF_TWFToken theTk, ArrayList theWFTks );
    
    /**
     * Get a reference to the handler for processing the token's data
     * @return    the Token Data Handler
     */    
    WF_ITokenDataHandler getTokenDataHandler();
    
    /**
     * Asked by the engine's queue before it hands out a queued entry of a WF
     * @param  theWFId                    the WF of the entry
     * @param  theTkE                     the task execution of the entry, null for other WF events
     * @return true when the entry may run now
     */
    boolean CanExecute( String theWFId, WF_TTaskExecution theTkE );
}
