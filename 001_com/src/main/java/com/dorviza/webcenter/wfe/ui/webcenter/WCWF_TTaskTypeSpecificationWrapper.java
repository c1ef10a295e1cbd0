/*
 * One task type specification, holding its id attribute, its required and deleted flags, its
 * display order and the attribute supplied by the caller.
 */
package com.dorviza.webcenter.wfe.ui.webcenter;

import com.dorviza.wf.route.WCWF_TProjectAttributeWrapper;

import java.io.Serializable;

import org.jdom.Element;

public class WCWF_TTaskTypeSpecificationWrapper implements Serializable
{
	public WCWF_TTaskTypeSpecificationWrapper(Element root, WCWF_TProjectAttributeWrapper at)
	{
		iID = root.getAttributeValue("id");
		// Any text other than 0 counts as true; a missing child gives null text and throws
		// NullPointerException.
		isRequired = !root.getChildText("is_required").equals("0");
		isDeleted = !root.getChildText("deleted").equals("0");
		// A missing or non-numeric display_order makes parseInt throw.
		iDisplayOrder = Integer.parseInt(root.getChildText("display_order"));
		iAttribute = at;
	}

	String iID;
	boolean isRequired;
	WCWF_TProjectAttributeWrapper iAttribute;
	boolean isDeleted;
	int iDisplayOrder;
	
	public WCWF_TProjectAttributeWrapper getAttribute()
	{
		return iAttribute;
	}
}
