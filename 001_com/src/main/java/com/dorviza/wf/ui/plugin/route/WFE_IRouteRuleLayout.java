package com.dorviza.wf.ui.plugin.route;

import com.dorviza.wf.route.WFR_TRouteRule;

import java.awt.Component;

import javax.swing.JTable;

/**
 * Support layout for rule entries. These are generally shown in a table in the
 * full UI, or as single renderer in a cell
 */
public interface WFE_IRouteRuleLayout {
	/** return the component that should be rendered for the rule in the cell */
	public Component renderTableCell(JTable inTable, WFR_TRouteRule inRule,
			boolean isSelected, boolean hasFocus);

	/**
	 * return the component that should be rendered for an (editable instance) of the rule
	 */
	public Component editTableCell(JTable inTable, WFR_TRouteRule inRule,
			boolean isSelected);

	/** checks if the rule is read only */
	public boolean isReadOnly(WFR_TRouteRule inRule);

}
