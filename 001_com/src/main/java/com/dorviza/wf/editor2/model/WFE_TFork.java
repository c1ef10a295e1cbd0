/*
 * Writes a fork node as a "fork" element whose only attribute, "name", holds the node ID.
 */
package com.dorviza.wf.editor2.model;

import org.jdom.Element;

public class WFE_TFork extends WFE_TWFNode{

	@Override
	public Element toXML(WFE_IResourceManager resourceManager) {
		Element retval = new Element("fork");
		retval.setAttribute("name", getID());
		return retval;
	}

}
