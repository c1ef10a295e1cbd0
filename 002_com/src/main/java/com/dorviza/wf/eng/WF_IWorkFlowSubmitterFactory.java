package com.dorviza.wf.eng;

/**
 * A TWFSubmitterFactory will create additional Workflow Token submitter objects
 */
public interface WF_IWorkFlowSubmitterFactory
{
    /**
     * Create a new WF Token submitter
     * @return       the new WF Token Submitter
     */
    WF_IWorkFlowSubmitter CreateWorkFlowSubmitter();
    
    /**
     * Set the reference to the engine
     * @param  theEng                     the engine
     */    
    void setWFEngine( WF_TEngine theEng );
}
