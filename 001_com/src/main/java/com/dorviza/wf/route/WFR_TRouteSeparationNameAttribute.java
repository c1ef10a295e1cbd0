/*
 * A routing attribute whose rules are string list rules sharing one case-sensitivity setting. The
 * first rule's flag is reported as the attribute's setting, and getNewRule copies it into each new
 * rule.
 */
package com.dorviza.wf.route;

import com.ralletor.bg.core.server.Localization.Loc;

public class WFR_TRouteSeparationNameAttribute  extends WFR_TRouteAttribute
{

	public WFR_TRouteSeparationNameAttribute()
	{
		initAfterConstruction();
	}
	
	public boolean getCaseSensitiveCompare()
	{
		// With no rules, or with a first rule that is not a string rule, the comparison is
		// reported as case-insensitive.
		if (getRulesCount() >0 && getRule(0) instanceof WFR_TRouteStringRule)
		{
			return ((WFR_TRouteStringRule)getRule(0)).getCaseSensitive();
		}
		else
			return false;
	}
	
	public void setCaseSensitiveCompare(boolean inCCCompare)
	{
		for (int i = 0; i < getRulesCount(); i++)
		{
			WFR_TRouteRule theRule = getRule(i);
			// Rules that are not string rules are skipped, not rejected.
			if (theRule instanceof WFR_TRouteStringRule)
				((WFR_TRouteStringRule)theRule).setCaseSensitive(inCCCompare);
		}
			
	}
	
	public String getID()
	{
		return "BS_TSeparationNameRouter";
	}

	public String getName()
	{
		return Loc.translate("route.att.sepname");
	}

	/**
	 * Creates a new rule, taking over the case sensitivity of the first rule.
	 */
	public WFR_TRouteRule getNewRule()
	{
		WFR_TRouteStringListRule theStringListRule = new WFR_TRouteStringListRule(this);
		if (getRulesCount() >0 && getRule(0) instanceof WFR_TRouteStringListRule)
			theStringListRule.setCaseSensitive(((WFR_TRouteStringListRule)getRule(0)).getCaseSensitive());
		return theStringListRule;
	}
}
