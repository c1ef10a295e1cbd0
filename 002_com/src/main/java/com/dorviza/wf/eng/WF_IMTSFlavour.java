package com.dorviza.wf.eng;

/**
 * Components implementing this interface are Meta Token Stores
 */
public interface WF_IMTSFlavour
{
    /**
     * Set the WF ID
     * @param  theId                      the WF Id to use
     */    
    void setWFId( String theId );
    
    /**
     * Get the expression used to filter out the wanted WF tokens 
     * @return  the expression used to filter
     */    
    String getWFFiltering();
    
    /**
     * Check if the eng is allowed to use MTS for handling the resp. WT Token
     * @param  theToken                   the WF Token
     * @return  true in case it is apt for further handling, false otherwise
     */    
    boolean accept( WF_TWFToken theToken );
    
}
