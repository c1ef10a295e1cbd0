/*
 * Renders and edits string route rules in a table cell by handing back one cached wrapper
 * component per rule, restyled for the cell's selection and focus on each call. Editing goes
 * through the same rendering path with focus forced on. A rule's wrapper is built and filled once
 * and then reused on every later paint or edit.
 */
package com.dorviza.wf.ui.plugin.route;

import com.dorviza.wf.route.WFR_TRouteRule;
import com.dorviza.wf.route.WFR_TRouteStringRule;

import java.awt.Component;
import java.util.Hashtable;

import javax.swing.JTable;

public class WFE_TRouteStringRuleLayout implements WFE_IRouteRuleLayout
{
	/**
	 * One wrapper per rule. Nothing in this class removes entries, so each wrapper lives as long
	 * as this layout does.
	 */
	private Hashtable<WFR_TRouteStringRule, WFE_TStringRuleWrapper> mCache = new Hashtable<WFR_TRouteStringRule, WFE_TStringRuleWrapper> ();

	public WFE_TRouteStringRuleLayout()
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
		// Passes hasFocus as true, so the editor always looks like the focused cell.
		return renderTableCell(inTable, inRule, isSelected, true);
	}

	/** {@inheritDoc}*/
	@Override
	public Component renderTableCell(JTable inTable, WFR_TRouteRule inRule, boolean isSelected, boolean hasFocus)
	{
		// A rule of any other type gets no component (null). This also keeps a null rule away from
		// the Hashtable, which rejects null keys.
		if (!(inRule instanceof WFR_TRouteStringRule))
			return null;
		WFE_TStringRuleWrapper theWrapper = getWrapperForRule((WFR_TRouteStringRule)inRule);
		WFE_TRouteTableRuleCellRenderer.decorateForRendering(theWrapper, inTable, isSelected, hasFocus);
		return theWrapper;
	}

	private WFE_TStringRuleWrapper getWrapperForRule(WFR_TRouteStringRule inRule)
	{
		WFE_TStringRuleWrapper theWrapper = mCache.get(inRule);
		if (theWrapper == null)
		{
			theWrapper = new WFE_TStringRuleWrapper(inRule);
			// Filled before it is cached, so any wrapper found in the cache already has its
			// contents.
			theWrapper.fillContents ();
			mCache.put(inRule, theWrapper);
		}
		return theWrapper;
	}
}
