package com.dorviza.wf.eng;

import java.util.ArrayList;

/**
 * Exception thrown when a WF fails to be validated
 */
public class WF_EBadWFDefinitionException extends RuntimeException
{
    /**
     * Constructor
     * @param  theDescr  description
     */    
    WF_EBadWFDefinitionException( String theDescr )
    {
        super(theDescr);        
    }
    
    /**
     * Get the list of messages
     * @return  the list of messages
     */    
    public ArrayList<String> getMessages()
    {
        return iErrors;
    }

    /**
     * Set the list of messages
     * @param   theErrors  the list of messages
     */    
    void setMessages( ArrayList<String> theErrors )
    {
        iErrors = theErrors;
    }

    /**
     * Null until setMessages is called, so getMessages returns null for an exception built only
     * from a description.
     */
    private ArrayList<String> iErrors;    
}
