/*
 * Layout for the rule that catches unmatched input: rendering and editing both show the same
 * fixed, localized no-match label after a 5-pixel gap, and the rule reports itself read-only.
 */
package com.dorviza.wf.ui.plugin.route;

import com.ralletor.bg.core.server.Localization.Loc;
import com.dorviza.wf.route.WFR_TRouteRule;

import java.awt.Component;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JTable;

class WFE_TRouteUnmatchedRuleLayout implements WFE_IRouteRuleLayout
{
	@Override
	public Component editTableCell(JTable inTable, WFR_TRouteRule inRule, boolean isSelected)
	{
		Box theBox = Box.createHorizontalBox();
		theBox.add(Box.createHorizontalStrut (5));
		theBox.add(new JLabel (Loc.translate("wfui.route.panel.nomatch")));
		theBox.add(Box.createHorizontalGlue ());
		// Edit mode is always styled as selected and focused, whatever the table passes.
		WFE_TRouteTableRuleCellRenderer.decorateForRendering(theBox, inTable, true, true);
		return theBox;
	}

	@Override
	public Component renderTableCell(JTable inTable, WFR_TRouteRule inRule, boolean isSelected, boolean hasFocus)
	{
		// A new box is built on each call; nothing is cached.
		Box theBox = Box.createHorizontalBox();
		theBox.add(Box.createHorizontalStrut (5));
		theBox.add(new JLabel (Loc.translate("wfui.route.panel.nomatch")));
		theBox.add(Box.createHorizontalGlue ());
		WFE_TRouteTableRuleCellRenderer.decorateForRendering(theBox, inTable, isSelected, hasFocus);
		return theBox;
	}

	@Override
	public boolean isReadOnly(WFR_TRouteRule inRule) 
	{
		return true;
	}
}
