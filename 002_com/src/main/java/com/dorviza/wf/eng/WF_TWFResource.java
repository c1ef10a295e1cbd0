/*
 * Workflow resource element whose helpers return the first element of its XML, that element's tag
 * name, or its text; the tag is null when no such element exists.
 */
package com.dorviza.wf.eng;

import org.w3c.dom.Element;

public class WF_TWFResource extends WF_TWFElement
{
	WF_TWFResource()
	{
	}// WF_TWFResource.<init>
	
	public Element getFirstElement()
	{
		return WF_TUtl.GetFirstElement(getXML());
	}// WF_TWFResource.getFirstElement

	public String getFirstElementTag()
	{
		String retval = null;
		Element el = getFirstElement();
		if (el != null)
		{
			retval = el.getTagName();
		}
		return retval;
	}// WF_TWFResource.getFirstElementTag
	
	public String getFirstElementText()
	{
		Element el = getFirstElement();
		return WF_TUtl.GetElText(el);
	}// WF_TWFResource.getFirstElementText
}// WF_TWFResource
