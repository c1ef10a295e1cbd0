/*
 * Writes a join node as a join element named by its ID, with an errorpolicy child, and reads that
 * policy back, falling back to ERROR_POLICY_FAIL when the child is absent.
 */
package com.dorviza.wf.editor2.model;

import org.jdom.Element;

public class WFE_TJoin
    extends WFE_TDataCollector
{
    public Element toXML(WFE_IResourceManager aRM)
    {
        Element joinElem = new Element("join");
        joinElem.setAttribute("name", getID());
        Element errorPolicyElem = new Element("errorpolicy");
        errorPolicyElem.setText(getErrorPolicy());
        joinElem.addContent(errorPolicyElem);
        return joinElem;
    }

    /**
     * Only the error policy is read back; the name attribute written by toXML is not restored
     * here.
     */
    public void fromXML(Element aElem, WFE_IResourceManager aRM)
    {
        try
        {
            String errorPolicy = aElem.getChildText("errorpolicy");
            setErrorPolicy(errorPolicy != null ? errorPolicy : ERROR_POLICY_FAIL);
        }
        catch (NullPointerException ex)
        {
            // no usable error policy: keep the current one
        }
    }

}
