/*
 * Workflow node that writes itself as a tokenmarker action, with its tag in a mark child, and
 * reads the tag back from there. It fires a visibleParams property change whenever the tag is set,
 * including during loading.
 */
package com.dorviza.wf.editor2.model;

import com.dorviza.wf.editor2.loc.WFE_TLoc;

import java.beans.PropertyChangeEvent;

import org.jdom.Element;

public class WFE_TTokenMarker
    extends WFE_TWFNode
{
    public void setTag(String aTag)
    {
        // Read before super.setTag, so the event's old value still shows the previous tag.
        String[][] oldParams = getVisibleParams();
        super.setTag(aTag);
        firePropertyChangeEvent(new PropertyChangeEvent(this,
            "visibleParams", oldParams, getVisibleParams()));
    }

    public Element toXML(WFE_IResourceManager aRM)
    {
        Element elem = super.toXML(aRM);

        Element actionElem = elem.getChild("action");
        actionElem.setAttribute("class", "wfconstruct-tokenmarker");

        Element markerElem = new Element("mark");
        markerElem.setText(getTag());
        actionElem.addContent(markerElem);
        return elem;
    }

    public void fromXML(Element aElem, WFE_IResourceManager aRM)
    {
        super.fromXML(aElem, aRM);
        // A missing action or mark element throws NullPointerException.
        setTag(aElem.getChild("action").getChild("mark").getText());
    }

    public String getParamPanelClassName()
    {
        return "com.dorviza.wf.editor2.param.WFE_TTagableWFNodeParamPanel";
    }

    public String[][] getVisibleParams()
    {
        return new String[][]
            {
            {WFE_TLoc.translate("wfedit.tag"), getTag()}
            };
    }

}
