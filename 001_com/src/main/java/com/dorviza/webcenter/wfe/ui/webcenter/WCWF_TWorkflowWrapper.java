/*
 * Reads a workflow's id and name from the ID and Name child elements of a JDOM element.
 */
package com.dorviza.webcenter.wfe.ui.webcenter;

import org.jdom.Element;

public class WCWF_TWorkflowWrapper {

	private String iID;
	private String iName;

	public WCWF_TWorkflowWrapper(Element el) {
		iID = el.getChildText("ID");
		iName = el.getChildText("Name");
	}

	public String getID() {
		return iID;
	}

	public String getName() {
		return iName;
	}
}
