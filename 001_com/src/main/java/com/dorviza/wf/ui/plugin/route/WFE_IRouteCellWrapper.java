package com.dorviza.wf.ui.plugin.route;

import java.awt.Component;

/**
 * Interface for components that wrap a cell editor. We use this stuff to manage
 * when and how the focus goes from field to field
 */
public interface WFE_IRouteCellWrapper {
	/** return the component that should have the initial focus */
	public Component requestInitialFocus();

	/**
	 * this method asks the wrapper to move to the next component.
	 */
	public Component moveFocusToNextComponent(Component inCurrent);
}
