/*
 * Workflow node that marks its action as a marked-token selector and carries a tag, which is
 * written to and read from a mark child of the action element. Setting the tag fires a
 * visibleParams property change whose old and new values are the one-row parameter tables built by
 * getVisibleParams.
 */
package com.dorviza.wf.editor2.model;

import com.dorviza.wf.editor2.loc.WFE_TLoc;

import java.beans.PropertyChangeEvent;

import org.jdom.Element;

public class WFE_TMarkedTokenSelector
    extends WFE_TWFNode
{
    public void setTag(String aTag)
    {
        // Captured before super.setTag, because afterwards getVisibleParams already reflects the
        // new tag.
        String[][] oldParams = getVisibleParams();
        super.setTag(aTag);
        firePropertyChangeEvent(new PropertyChangeEvent(this,
            "visibleParams", oldParams, getVisibleParams()));
    }

    public Element toXML(WFE_IResourceManager aRM)
    {
        Element nodeElem = super.toXML(aRM);

        Element actionElem = nodeElem.getChild("action");
        actionElem.setAttribute("class", "wfconstruct-markedtokenselector");

        Element markElem = new Element("mark");
        markElem.setText(getTag());
        actionElem.addContent(markElem);
        return nodeElem;
    }

    public void fromXML(Element aElem, WFE_IResourceManager aRM)
    {
        super.fromXML(aElem, aRM);
        // Throws NullPointerException if the action or mark element is missing; the setTag call
        // fires visibleParams during loading too.
        setTag(aElem.getChild("action").getChild("mark").getText());
    }

    public String getParamPanelClassName()
    {
        return "com.dorviza.wf.editor2.param.WFE_TMarkedTokenSelectorParamPanel";
    }

    public String[][] getVisibleParams()
    {
        return new String[][]
            {
            {WFE_TLoc.translate("wfedit.tag"), getTag()}
            };
    }
}
