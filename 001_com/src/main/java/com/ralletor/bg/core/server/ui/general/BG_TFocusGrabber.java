/*
 * Runnable that, when run, asks for focus for its component within its window.
 */
package com.ralletor.bg.core.server.ui.general;

import javax.swing.JComponent;

public class BG_TFocusGrabber implements Runnable {
	private JComponent iComp;

	public BG_TFocusGrabber(JComponent comp) {
		iComp = comp;
	}

	public void run() {
		iComp.requestFocusInWindow();
	}
}
