package com.dorviza.wf.route;

import com.ralletor.bg.core.server.Localization.Loc;

// WFR_TRouteLayerNameAttribute class: class that represents a Layer Name attribute
public class WFR_TRouteLayerNameAttribute extends WFR_TRouteAttribute
	{
	//WFR_TRouteLayerNameAttribute constructor
	public WFR_TRouteLayerNameAttribute()
		{
		initAfterConstruction();
		}
		
	//getCaseSensitiveCompare method: get bool whether string values are compared case sensitive
	public boolean getCaseSensitiveCompare()
		{
		// Reads the setting from the first rule only. No rules means case-insensitive.
		if (getRulesCount() > 0 && getRule(0) instanceof WFR_TRouteStringRule)
			{
			return ((WFR_TRouteStringRule) getRule(0)).getCaseSensitive();
			}
			
		return false;
		}

	//setCaseSensitiveCompare method: set whether string values are compared case sensitive
	//All rules will get the same value
	public void setCaseSensitiveCompare(boolean inCCCompare)
		{
		// Rules of other types are left unchanged by this loop.
		for (int i = 0; i < getRulesCount(); ++i)
			{
			WFR_TRouteRule theRule = getRule(i);
			if (theRule instanceof WFR_TRouteStringRule)
				{
				((WFR_TRouteStringRule) theRule).setCaseSensitive(inCCCompare);
				}
			}
		}

	//getID method: get internal identifier of the attribute
	public String getID()
		{
		return "BS_TLayerNameRouter";
		}

	//getName method: get the name of the attribute, will be displayed in the job ticket
	public String getName()
		{
		return Loc.translate("route.att.layername");
		}

	//getNewRule method: creates a new route rule for this attribute
	public WFR_TRouteRule getNewRule()
		{
		// Layer names use string list rules. A new rule takes its case setting from the first rule
		// when that one is also a string list rule.
		WFR_TRouteStringListRule theStringRule = new WFR_TRouteStringListRule(this);
		if (getRulesCount() > 0 && getRule(0) instanceof WFR_TRouteStringListRule)
			{
			theStringRule.setCaseSensitive(((WFR_TRouteStringListRule) getRule(0)).getCaseSensitive());
			}
		return theStringRule;
		}
	}
