package com.dorviza.wf.route;

import com.ralletor.bg.core.server.Localization.Loc;

import org.jdom.DataConversionException;
import org.jdom.Element;

/**
 * Routes on a separation count using numeric rules. mEntireCollection is an extra flag saved with
 * the attribute.
 */
public class WFR_TRouteNbrOfSeparationsAttribute extends WFR_TRouteAttribute
	{
	private boolean mEntireCollection = false;
	//WFR_TRouteNbrOfSeparationsAttribute constructor
	public WFR_TRouteNbrOfSeparationsAttribute()
		{
		initAfterConstruction();
		}
	
	public boolean getEntireCollection()
		{
		return mEntireCollection;
		}

	public void setEntireCollection(boolean inEntireCollection)
		{
		mEntireCollection = inEntireCollection;
		}
	
	//getID method: get internal identifier of the attribute
	public String getID()
		{
		return "BS_TNbrOfSeparationsRouter";
		}

	//getName method: get the name of the attribute, will be displayed in the job ticket
	public String getName()
		{
		return Loc.translate("route.att.nbrofseps");
		}

	//getNewRule method: creates a new route rule for this attribute
	public WFR_TRouteRule getNewRule()
		{
		return new WFR_TRouteNumericRule(this);
		}
	
	//toXML method: save the attribute settings to XML
	public Element toXML(Element theXMLNode)
		{
		Element theAttributeNode = super.toXML(theXMLNode);

		//Add the entire collection flag
		Element theIncludeExtension = new Element("entirecollection");
		// Stored as "TRUE" or "FALSE". fromXML turns it back on only for "TRUE" after trimming
		// whitespace.
		theIncludeExtension.setText(mEntireCollection ? "TRUE" : "FALSE");
		theAttributeNode.addContent(theIncludeExtension);
			
		return theAttributeNode;
		}
	
	//fromXML method: load attribute settings from XML
	public void fromXML(Element xmlNode) throws DataConversionException
		{
		// Base settings load first. The flag is then reset to false so a missing element or other
		// text never keeps the previous value.
		super.fromXML(xmlNode);
		
		//set the default
		mEntireCollection = false;
		
		Element theAttributeNode = xmlNode.getChild("filter");
		if (theAttributeNode != null)
			{
			Element theIncludeExtension = theAttributeNode.getChild("entirecollection");
			if (theIncludeExtension != null && theIncludeExtension.getTextNormalize().equals("TRUE"))
				{
				mEntireCollection = true;
				}
			}
		}
	}
