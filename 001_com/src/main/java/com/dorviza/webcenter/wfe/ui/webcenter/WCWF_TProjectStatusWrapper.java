/*
 * Project status read from an element's ID, StatusName, LocName, LocKey and DisplayOrder children.
 * Each instance also acts as a comparator that puts statuses in ascending display order.
 */
package com.dorviza.webcenter.wfe.ui.webcenter;

import java.util.Comparator;

import org.jdom.Element;

public class WCWF_TProjectStatusWrapper implements Comparator<WCWF_TProjectStatusWrapper>
{
	public int compare(WCWF_TProjectStatusWrapper o1, WCWF_TProjectStatusWrapper o2)
	{
		// Negative when o1 comes first; for example, orders 2 and 5 give -3.
		return o1.getDisplayOrder() - o2.getDisplayOrder();
	}

	public int getDisplayOrder()
	{
		return iDisplayOrder;
	}

	public String getID()
	{
		return iID;
	}
	
	public String getLocKey()
	{
		return iLocKey;
	}
	
	public String getLocName()
	{
		return iLocName;
	}
	
	public String getStatusName()
	{
		return iStatusName;
	}

	public WCWF_TProjectStatusWrapper(Element el)
	{
		iID = el.getChildText("ID");
		iStatusName = el.getChildText("StatusName");
		iLocName = el.getChildText("LocName");
		iLocKey = el.getChildText("LocKey");
		// A missing or non-numeric DisplayOrder child makes parseInt throw, so construction fails.
		iDisplayOrder = Integer.parseInt(el.getChildText("DisplayOrder"));
	}
	
	private String iID;
	private String iStatusName;
	private String iLocName;
	private String iLocKey;
	private int iDisplayOrder;
}
