package com.dorviza.wf.eng;

/**
 * A factory responsible for creating custom token filters
 */

public interface WF_ITokenFilterFactory
{
    /**
     * Create the Token Filter
     * @return                            the Filter
     */    
    WF_ITokenFilter CreateTokenFilter();
    
    /**
     * Set the associated engine
     * @param  theEng                     the engine
     */    
    void setWFEngine( WF_TEngine theEng );
}
