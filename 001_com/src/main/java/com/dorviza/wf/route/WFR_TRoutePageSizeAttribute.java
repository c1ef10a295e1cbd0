package com.dorviza.wf.route;

import com.ralletor.bg.core.server.Localization.Loc;

import org.jdom.DataConversionException;
import org.jdom.Element;

public class WFR_TRoutePageSizeAttribute extends WFR_TRouteAttribute
{
	/**
	 * Stored in XML by constant name, so renaming a constant makes older saved values fall back to
	 * TRIMBOX.
	 */
	public enum PageBoxType { MEDIABOX, TRIMBOX };

	/**
	 * The type of size box (media box / trim box) whose size will be taken 
	 * when evaluating the size of an input file. 
	 */
	private PageBoxType mPageBoxType = PageBoxType.TRIMBOX;

	public WFR_TRoutePageSizeAttribute()
	{
		initAfterConstruction();		
	}

	public PageBoxType getPageBoxType()
	{
		return mPageBoxType;
	}

	public void setPageBoxType(PageBoxType inPageBoxType)
	{
		mPageBoxType = inPageBoxType;
	}


	/* (non-Javadoc)
	 * @see com.dorviza.wf.route.WFR_TRouteAttribute#getID()
	 */
	@Override
	public String getID()
	{
		return "BS_TPageSizeRouter";
	}

	/* (non-Javadoc)
	 * @see com.dorviza.wf.route.WFR_TRouteAttribute#getName()
	 */
	@Override
	public String getName()
	{
		return Loc.translate("route.att.pagesize");
	}

	/* (non-Javadoc)
	 * @see com.dorviza.wf.route.WFR_TRouteAttribute#getNewRule()
	 */
	@Override
	public WFR_TRouteRule getNewRule()
	{
		return new WFR_TRouteDimensionRule(this);
	}

	/* (non-Javadoc)
	 * @see com.dorviza.wf.route.WFR_TRouteAttribute#toXML(org.jdom.Element)
	 */
	@Override
	public Element toXML(Element theXMLNode)
	{
		// fromXML looks for 'pageboxtype' under the 'filter' child. The node returned by the base
		// class must therefore be that element for a save and load to round-trip.
		Element theAttributeNode = super.toXML(theXMLNode);
		Element thePageBoxType = new Element("pageboxtype");
		thePageBoxType.setText(mPageBoxType.toString());
		theAttributeNode.addContent(thePageBoxType);
		return theAttributeNode;
	}

	/* (non-Javadoc)
	 * @see com.dorviza.wf.route.WFR_TRouteAttribute#fromXML(org.jdom.Element)
	 */
	@Override
	public void fromXML(Element xmlNode) throws DataConversionException
	{
		// The box type is reset to TRIMBOX after the base fields are read, so a missing entry
		// never keeps an earlier value.
		super.fromXML(xmlNode);
		
		// Optional node: 'pageboxtype' (default TRIMBOX)
		mPageBoxType = PageBoxType.TRIMBOX;
		Element theAttributeNode = xmlNode.getChild("filter");
		if (theAttributeNode != null)
		{
			Element thePageBoxType = theAttributeNode.getChild("pageboxtype");
			if (thePageBoxType != null)
			{
				try
				{
					// getText is not trimmed, so the text must equal a constant name exactly. Any
					// other text prints a message and leaves TRIMBOX.
					mPageBoxType = PageBoxType.valueOf(thePageBoxType.getText());
				}
				catch (IllegalArgumentException ex)
				{
					System.out.println("PageBoxType invalid.");
				}
			}
		}

	}
}
