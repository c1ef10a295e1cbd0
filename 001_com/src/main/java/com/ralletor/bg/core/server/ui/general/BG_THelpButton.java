/*
 * Help button: on Mac OS X it asks the native look for its help-button style; on other systems it
 * draws a flat, borderless, non-focusable icon with a hand cursor.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Cursor;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.JButton;

public class BG_THelpButton extends JButton {
	public BG_THelpButton() {
		if (BG_TSystem.MAC_OS_X)
			putClientProperty("JButton.buttonType", "help");
		else {
			setIcon(BG_TImageIcon.LoadImageFor("help-button"));
			setBorderPainted(false);
			setContentAreaFilled(false);
			setBorder(BorderFactory.createEmptyBorder());
			setCursor(Cursor.getPredefinedCursor (Cursor.HAND_CURSOR));
			setFocusable(false);
		}
	}

	public void paint(Graphics g) {
		if (BG_TSystem.MAC_OS_X) {
			// On Mac the button is drawn one pixel higher, then the translation is undone so the
			// Graphics is left as it was for later painting.
			g.translate(0,-1);
			super.paint(g);
			g.translate(0, 1);
		}
		else
			super.paint(g);
	}

}
