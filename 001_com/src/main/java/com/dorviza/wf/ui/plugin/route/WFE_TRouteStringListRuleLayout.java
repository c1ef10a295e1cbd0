/*
 * Supplies table cell components for string list rules, building one WFE_TStringListRuleWrapper
 * per rule and reusing it for both rendering and editing. Rules are never reported read-only, and
 * editing simply renders the cell as focused.
 */
package com.dorviza.wf.ui.plugin.route;

import com.dorviza.wf.route.WFR_TRouteRule;
import com.dorviza.wf.route.WFR_TRouteStringListRule;
import com.dorviza.wf.route.WFR_TRouteStringRule;

import java.awt.Component;
import java.util.Hashtable;

import javax.swing.JTable;

public class WFE_TRouteStringListRuleLayout implements WFE_IRouteRuleLayout
{
	/**
	 * One wrapper per rule, filled once on creation; later calls reuse it, so its widgets keep
	 * their state across repaints.
	 */
	private Hashtable<WFR_TRouteStringListRule, WFE_TStringListRuleWrapper> mCache = new Hashtable<WFR_TRouteStringListRule, WFE_TStringListRuleWrapper> ();
	

	public WFE_TRouteStringListRuleLayout()
	{
	}
	
	/** {@inheritDoc}*/
	@Override
	public boolean isReadOnly(WFR_TRouteRule inRule) 
	{
		return false;
	}

	/** {@inheritDoc}*/
	@Override
	public Component editTableCell(JTable inTable, WFR_TRouteRule inRule, boolean isSelected)
	{
    	return renderTableCell(inTable, inRule, isSelected, true);
	}

	/** {@inheritDoc}*/
	@Override
	public Component renderTableCell(JTable inTable, WFR_TRouteRule inRule, boolean isSelected, boolean hasFocus)
	{
		// A rule that fails this type check gives a null component for the cell.
		if (!(inRule instanceof WFR_TRouteStringRule))
			return null;
		WFR_TRouteStringListRule  theStringRule = (WFR_TRouteStringListRule)inRule;
		WFE_TStringListRuleWrapper theWrapper = getWrapperForRule(theStringRule);
		WFE_TRouteTableRuleCellRenderer.decorateForRendering(theWrapper, inTable, isSelected, hasFocus);
		return theWrapper;
	}

	private WFE_TStringListRuleWrapper getWrapperForRule(WFR_TRouteStringListRule inRule)
	{
		WFE_TStringListRuleWrapper theWrapper = mCache.get(inRule);
		if (theWrapper == null)
		{
			theWrapper = new WFE_TStringListRuleWrapper(inRule);
			// Contents are filled before caching, so a cached wrapper is never filled twice and
			// its children are not added again.
			theWrapper.fillContents ();
			mCache.put(inRule, theWrapper);
		}
		return theWrapper;
	}
}
