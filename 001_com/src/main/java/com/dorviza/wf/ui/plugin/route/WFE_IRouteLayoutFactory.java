package com.dorviza.wf.ui.plugin.route;

import com.dorviza.wf.route.WFR_TRouteAttribute;
import com.dorviza.wf.route.WFR_TRouteRule;

/**
 * Factory that returns the layout used to edit a rule of a given attribute.
 */
public interface WFE_IRouteLayoutFactory {
	/**
	 * returns the layout for editing an entry in the rule layout table
	 * the layout factory can ask the rule to find out what function we have
	 * and then build one specific layout for that purpose
	 */
	public WFE_IRouteRuleLayout getRuleLayout(WFR_TRouteRule inRule, WFR_TRouteAttribute inAttribute);
}
