/*
 * Builds split panes whose divider is 5 pixels wide and, under a basic UI delegate, has no border.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Component;

import javax.swing.JSplitPane;
import javax.swing.plaf.basic.BasicSplitPaneUI;

/**
 * Split pane with a thin divider without border.
 */
public class BG_TSplitPane extends JSplitPane {
	public BG_TSplitPane(int inOrientation) {
		super(inOrientation);
		init();
	}

	public BG_TSplitPane(int inOrientation, Component inLeft, Component inRight) {
		super(inOrientation, inLeft, inRight);
		init();
	}

	private void init() {
		setDividerSize(5);
		// Other UI delegates give no divider to reach, so they keep their own.
		if (getUI() instanceof BasicSplitPaneUI)
			((BasicSplitPaneUI) getUI()).getDivider().setBorder(null);
	}
}
