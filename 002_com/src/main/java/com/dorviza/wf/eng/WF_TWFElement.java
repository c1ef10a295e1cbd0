/*
 * Base for parsed workflow elements, holding an id and the XML element it came from. getXMLEl and
 * getXMLDetail read child elements and their text from that element through WF_TUtl.
 */
package com.dorviza.wf.eng;

import org.w3c.dom.Element;

abstract class WF_TWFElement {
	private String iID;
	private Element iXML; // element from the original XML

	protected WF_TWFElement() {
	}

	void setXML(Element v) {
		iXML = v;
	}
	
	void setID(String v) {
		iID = v;
	}
	
	public String getID() {
		return iID;
	}

	public Element getXML() {
		return iXML;
	}
	
	Element getXMLEl(String ch, boolean deep) {
		return WF_TUtl.GetChildEl(iXML, ch, deep);
	}

	String getXMLDetail(String ch, String gch, boolean deep) {
		Element el = getXMLEl(ch, deep);
		return WF_TUtl.GetTextOfChild(el, gch);
	}
}
