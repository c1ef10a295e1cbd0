/*
 * Routes on file size through numeric rules and stores one extra flag, entire collection. The flag
 * is written after the base filter content as TRUE or FALSE and read back on load; this class only
 * keeps and serializes it.
 */
package com.dorviza.wf.route;

import com.ralletor.bg.core.server.Localization.Loc;

import org.jdom.DataConversionException;
import org.jdom.Element;

/**
 * Filter attribute for File Size
 */
public class WFR_TRouteFileSizeAttribute extends WFR_TRouteAttribute
{
private boolean mEntireCollection = false;

public WFR_TRouteFileSizeAttribute()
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

@Override
public String getID()
{
	return "BS_TFileSizeRouter";
}

@Override
public String getName()
{
	return Loc.translate("route.att.filesize");
}

@Override
public WFR_TRouteRule getNewRule()
{
	// Each new rule is numeric, including the first one added during initAfterConstruction.
	return new WFR_TRouteNumericRule(this);
}

@Override
public Element toXML(Element theXMLNode)
{
	Element theAttributeNode = super.toXML(theXMLNode);
	Element theIncludeExtension = new Element("entirecollection");
	theIncludeExtension.setText(mEntireCollection ? "TRUE" : "FALSE");
	theAttributeNode.addContent(theIncludeExtension);

	return theAttributeNode;
}

@Override
public void fromXML(Element xmlNode) throws DataConversionException
{
	super.fromXML(xmlNode);

	// Defaults to false when the filter or entirecollection node is missing or holds anything
	// other than TRUE.
	mEntireCollection = false;
	Element theAttributeNode = xmlNode.getChild("filter");
	if(theAttributeNode != null)
	{
		Element theIncludeExtension = theAttributeNode.getChild("entirecollection");
		if(theIncludeExtension != null && theIncludeExtension.getTextNormalize().equals("TRUE"))
		{
			mEntireCollection = true;
		}
	}
}
}
