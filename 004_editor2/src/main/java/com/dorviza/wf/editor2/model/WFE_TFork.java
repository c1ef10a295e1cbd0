/*
 * Serialises a fork node to a bare fork element named by the node ID.
 */
package com.dorviza.wf.editor2.model;

import org.jdom.Element;

public class WFE_TFork
    extends WFE_TWFNode
{
    public Element toXML(WFE_IResourceManager aRM)
    {
        Element forkElem = new Element("fork");
        forkElem.setAttribute("name", getID());
        return forkElem;
    }
}
