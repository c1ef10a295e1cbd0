package com.dorviza.wf.eng;

import org.w3c.dom.Element;

/**
 * A factory class that will create one or more TaskExecuters
 */

public interface WF_ITaskExecuterFactory
{
    /**
     * Set the reference to the WF engine
     * @param  theWFEng                   the Wf engine
     */    
    void setWFEngine( WF_TEngine theWFEng );
    
    /**
     * Create a new Task executer
     * @return   a Task Executer
     */
    WF_ITaskExecuter CreateTaskExecuter();
    
    /**
     * Set the inline config
     * @param  theCfg                     the configuration
     */    
    void setConfigInline( Element theCfg );
}
