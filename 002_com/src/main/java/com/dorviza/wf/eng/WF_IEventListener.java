package com.dorviza.wf.eng;

/**
 * Implementation of this interface register to get WF specific events
 */
public interface WF_IEventListener
{
    /**
     * Handle the event
     * @param  theEvent  the event
     */    
    void HandleEvent( WF_TEvent theEvent );
}
