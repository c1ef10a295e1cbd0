package com.dorviza.wf.eng;

/**
 * A factory class that will create one or more MTS Flavours
 */

public interface WF_IMTSFlavourFactory
{
    /**
     * Set the reference to the WF engine
     * @param  theWFEng                   the workflow engine
     */    
    void setWFEngine( WF_TEngine theWFEng );
    
    /**
     * Create a new MTS Flavour
     * @return   an MTS Flavour
     */
    WF_IMTSFlavour CreateMTSFlavour();
    
}
