/*
 * Start node, written as a named "start-state" element and never removable.
 */
package com.dorviza.wf.editor2.model;

import org.jdom.Element;

public class WFE_TStart extends WFE_TWFNode{

	public WFE_TStart(){
		super();
		// Clears the input channels after the parent constructor runs, so a start node has none.
		clearInputChannels();
	}
	
	@Override
	public Element toXML(WFE_IResourceManager resourceManager) {
		Element retval = new Element("start-state");
		retval.setAttribute("name", getID());
		return retval;
	}
	
	@Override
	public boolean isRemovable(){
		return false;
	}
	
}
