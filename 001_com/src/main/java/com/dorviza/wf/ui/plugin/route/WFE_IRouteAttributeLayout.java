package com.dorviza.wf.ui.plugin.route;

import javax.swing.JPanel;

/**
 * This interface must be implemented by an attribute class to provide UI
 */
public interface WFE_IRouteAttributeLayout {
	/**
	 * Returns the panel used for this attribute.
	 */
	public JPanel drawPanel();

	/** returns the layout that is used to edit the rules */
	public WFE_IRouteRuleLayout getRuleLayout();
}
