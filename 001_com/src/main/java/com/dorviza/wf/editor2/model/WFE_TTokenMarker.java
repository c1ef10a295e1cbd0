/*
 * A workflow node carrying a tag, which extends the inherited XML by marking its action element
 * with the token-marker class and putting the tag in a "mark" child. Its one visible parameter
 * pairs the translated tag label with the tag, and it is edited through the general taggable node
 * panel.
 */
package com.dorviza.wf.editor2.model;

import com.dorviza.wf.editor2.loc.WFE_TLoc;

import java.beans.PropertyChangeEvent;

import org.jdom.Element;

public class WFE_TTokenMarker extends WFE_TWFNode {

	//--------------------------------------------------------------------------
	// setters and getters
	//--------------------------------------------------------------------------
	
	@Override
	public void setTag(String tag) {
		// Captured before the tag changes, so the visibleParams event holds the old and the new
		// tag.
		Object oldValue = getVisibleParams();
		super.setTag(tag);
		PropertyChangeEvent e = new PropertyChangeEvent(this, "visibleParams", oldValue, getVisibleParams());
		firePropertyChangeEvent(e);
	}
	
	//--------------------------------------------------------------------------
	// serialization
	//--------------------------------------------------------------------------

	@Override
	public Element toXML(WFE_IResourceManager resourceManager) {
		Element retval = super.toXML(resourceManager);
		
		// Relies on the inherited XML containing an "action" child.
		Element xmlAction = retval.getChild("action");
		xmlAction.setAttribute("class", "wfconstruct-tokenmarker");
		
		Element xmlMark = new Element("mark");
		xmlMark.setText(getTag());
		xmlAction.addContent(xmlMark);

		return retval;
	}
	
	@Override
	public void fromXML(Element xmlNode, WFE_IResourceManager resourceManager) {
		super.fromXML(xmlNode, resourceManager);
		Element xmlAction = xmlNode.getChild("action");
		Element xmlMark = xmlAction.getChild("mark");
		// Going through setTag means loading also fires the visibleParams event.
		setTag(xmlMark.getText());
	}

	@Override
	public String getParamPanelClassName() {
		return "com.dorviza.wf.editor2.param.WFE_TTagableWFNodeParamPanel";
	}
	
	@Override
	public String[][] getVisibleParams() {
		String[][] retval = new String[1][2];
		retval[0][0] = WFE_TLoc.translate("wfedit.tag");
		retval[0][1] = getTag();
		
		return retval;
	}
}
