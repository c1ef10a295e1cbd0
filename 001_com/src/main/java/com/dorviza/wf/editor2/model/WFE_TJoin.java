/*
 * A join node that keeps an error policy and writes it as an "errorpolicy" child of a "join"
 * element named by the node ID.
 */
package com.dorviza.wf.editor2.model;

import org.jdom.Element;

public class WFE_TJoin extends WFE_TDataCollector{
	
	@Override
	public Element toXML(WFE_IResourceManager resourceManager) {
		Element retval = new Element("join");
		retval.setAttribute("name", getID());
		
		Element xmlErrorPolicy = new Element("errorpolicy");
		xmlErrorPolicy.setText(getErrorPolicy());
		retval.addContent(xmlErrorPolicy);
		return retval;
	}
	
	@Override
	public void fromXML(Element xmlNode, WFE_IResourceManager resourceManager) {
		try {
			String errorPolicy = xmlNode.getChildText("errorpolicy");
			// A missing errorpolicy child falls back to ERROR_POLICY_FAIL.
			setErrorPolicy(errorPolicy != null ? errorPolicy : ERROR_POLICY_FAIL);
		}
		catch (NullPointerException e) {
		}
		
	}

}
