package com.dorviza.wf.eng;

import java.util.ArrayList;

import org.w3c.dom.Document;

/**
 * An interface to be used when implementing classes will perform places or WF related activities
 */
public interface WF_IWorkFlowSubmitter
{
    /**
     * When a Token gets in an input place
     *  
     * @param  theTks     Tokens (and its WF) entering the place
     */    
    void HandleInputCondition( WF_TTaskExecution theTks );
    
    /**
     * Handle output caused by the flush of an out place
     * @param  thePlaceId id of the output place
     * @param  theTks     iterator over all tokens relevant for this place
     * @param  theFilters a list of filters to use 
     * 
     */    
    void HandleOutputCondition( String thePlaceId, WF_ITokensIterator theTks, ArrayList<String> theFilters );
    
    /**
     * Get the token data handler that will be used to split up the incoming T's and carry out the production
     * @return the token data handler
     */    
    WF_ITokenDataHandler getTokenDataHandler();
    
    /**
     * When T's need to be resubmitted ...
     *
     * @param  theTks                     the tokens and the resp. WF    
     * @param  theActs                    array with activity details
     */    
    void HandleReSubmitCondition( ArrayList<WF_TWFToken> theTks, String[] theActs );
    
    /**
     * Handle activities caused by the tokens in the WF Engine, such as produced statusreports
     * 
     * @param  theReport                  produced status report
     */    
    void HandleReportProduced( Document theReport );
    
}
