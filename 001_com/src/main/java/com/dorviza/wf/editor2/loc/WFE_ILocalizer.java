/*
 * Contract for turning a message key, optionally with format arguments, into displayed text.
 */
package com.dorviza.wf.editor2.loc;

public interface
    WFE_ILocalizer{

    public String
        translate (String inKey);

    public String
        translate (String inKey, Object ... inArgs);

}
