/*
 * Start node: built with its input channels cleared, written as a start-state element named by its
 * ID, and reported as not removable.
 */
package com.dorviza.wf.editor2.model;

import org.jdom.Element;

public class WFE_TStart
    extends WFE_TWFNode
{
    public WFE_TStart()
    {
        clearInputChannels();
    }

    public Element toXML(WFE_IResourceManager aRM)
    {
        Element startElem = new Element("start-state");
        startElem.setAttribute("name", getID());
        return startElem;
    }

    public boolean isRemovable()
    {
        return false;
    }
}
