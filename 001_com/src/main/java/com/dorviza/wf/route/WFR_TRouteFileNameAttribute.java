/*
 * Routes on file names with string rules and keeps two settings: case-sensitive comparison and
 * whether the extension is included. Case sensitivity lives on the rules themselves: the first
 * rule is read as the current setting, and its value is copied into each new rule. The extension
 * flag is saved as an extra child of the filter node that the base class builds.
 */
package com.dorviza.wf.route;

import com.ralletor.bg.core.server.Localization.Loc;

import org.jdom.DataConversionException;
import org.jdom.Element;

/**
 * Filter attribute for File Name
 */
public class WFR_TRouteFileNameAttribute extends WFR_TRouteAttribute
{
private boolean mIncludeExtensionInComparison = false;

public WFR_TRouteFileNameAttribute()
{
	// Runs once the fields are set, adding the error output, one string rule and the unmatched
	// rule.
	initAfterConstruction();
}

public boolean getCaseSensitiveCompare()
{
	// Reports the first rule's flag, or false when that rule is not a string rule.
	if(getRulesCount() > 0 && getRule(0) instanceof WFR_TRouteStringRule)
		return ((WFR_TRouteStringRule)getRule(0)).getCaseSensitive();
	return false;
}

public void setCaseSensitiveCompare(boolean inCCCompare)
{
	// Apply the setting to all rules in the ruleset
	for (int i = 0; i < getRulesCount(); i++)
	{
		WFR_TRouteRule theRule = getRule(i);
		
		if(theRule instanceof WFR_TRouteStringRule)
			((WFR_TRouteStringRule)theRule).setCaseSensitive(inCCCompare);
	}
}

public boolean getIncludeExtension()
{
	return mIncludeExtensionInComparison;
}

public void setIncludeExtension(boolean inInclude)
{
	mIncludeExtensionInComparison = inInclude;
}

@Override
public String getID()
{
	return "BS_TFileNameRouter";
}

@Override
public String getName()
{
	return Loc.translate("route.att.filename");
}

@Override
public WFR_TRouteRule getNewRule()
{
	WFR_TRouteStringRule theStringRule = new WFR_TRouteStringRule(this);
	// Copies the first rule's setting; during initAfterConstruction the list is still empty, so
	// that first rule keeps its own default.
	if(getRulesCount() > 0 && getRule(0) instanceof WFR_TRouteStringRule)
	{
		theStringRule.setCaseSensitive(((WFR_TRouteStringRule)getRule(0)).getCaseSensitive());
	}
	
	return theStringRule;
}

@Override
public Element toXML(Element theXMLNode)
{
	Element theAttributeNode = super.toXML(theXMLNode);
	Element theIncludeExtension = new Element("includeextension");
	theIncludeExtension.setText(mIncludeExtensionInComparison ? "TRUE" : "FALSE");
	theAttributeNode.addContent(theIncludeExtension);
	
	return theAttributeNode;
}

@Override
public void fromXML(Element xmlNode) throws DataConversionException
{
	super.fromXML(xmlNode);

	// Reset first, so a missing filter or includeextension node, or any text other than TRUE,
	// loads as false.
	mIncludeExtensionInComparison = false;
	Element theAttributeNode = xmlNode.getChild("filter");
	if(theAttributeNode != null)
	{
		Element theIncludeExtension = theAttributeNode.getChild("includeextension");
		if(theIncludeExtension != null && theIncludeExtension.getTextNormalize().equals("TRUE"))
		{
			mIncludeExtensionInComparison = true;
		}
	}
}
}
