package com.dorviza.wf.editor2;

import java.awt.Component;

import javax.swing.JPopupMenu;

/**
 * Popup menu of the workflow view. Before it shows, preShow() may fill it for the current state;
 * a menu that is then empty is not shown.
 */
public class WFE_TPopupMenu extends JPopupMenu {

	private static final long serialVersionUID = 1L;

	private WFE_TWorkflowHandler iWorkflowHandler;

	public WFE_TPopupMenu(WFE_TWorkflowHandler handler) {
		iWorkflowHandler = handler;
	}

	public WFE_TWorkflowHandler getWorkflowHandler() {
		return iWorkflowHandler;
	}

	/**
	 * Called before the menu shows; does nothing by default.
	 */
	public void preShow(Component invoker, int x, int y) {
	}

	@Override
	public void show(Component invoker, int x, int y) {
		// preShow runs before the emptiness check, so a subclass can refill the menu on every
		// show. A menu with no items is then not shown at all.
		preShow(invoker, x, y);
		if (getComponentCount() == 0)
			return;
		super.show(invoker, x, y);
	}
}
