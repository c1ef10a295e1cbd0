/*
 * A catch-all rule that complies with every value and defaults its output name to the localized
 * error text. Its XML is an "unmatched" node holding only the output ID.
 */
package com.dorviza.wf.route;

import com.ralletor.bg.core.server.Localization.Loc;

import org.jdom.DataConversionException;
import org.jdom.Element;

public class WFR_TRouteUnmatchedRule  extends WFR_TRouteRule
{
	
	public WFR_TRouteUnmatchedRule(WFR_TRouteAttribute inAttribute)
	{
		super(inAttribute);
		initAfterConstruction();
	}
	
	public Element toXML(Element xmlNode)
	{
		Element theUnmatchedRuleNode = new Element("unmatched");
		
		return super.toXML(theUnmatchedRuleNode);
	}
	
	public void fromXML(Element xmlNode) throws DataConversionException
	{
		super.fromXML(xmlNode);
	}
	
	public boolean valueComplies(Object inValue)
	{
		// Complies with any value, null included.
		return true;
	}
	
	protected String getDefaultOutputName()
	{
		return Loc.translate("route.outputs.error");
	}
}
