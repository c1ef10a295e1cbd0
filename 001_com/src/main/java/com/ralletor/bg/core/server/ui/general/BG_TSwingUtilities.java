package com.ralletor.bg.core.server.ui.general;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.text.ParseException;

import javax.swing.JFormattedTextField;

public class BG_TSwingUtilities {
	private BG_TSwingUtilities() {
	}

	/** commits the pending edits of every formatted text field in the window */
	public static void commitWindow(Window inWindow) {
		if (inWindow != null)
			commitContainer(inWindow);
	}

	private static void commitContainer(Container inContainer) {
		for (Component child : inContainer.getComponents()) {
			if (child instanceof JFormattedTextField) {
				JFormattedTextField field = (JFormattedTextField) child;
				try {
					// Only valid edits are committed; invalid text stays in the field as typed.
					if (field.isEditValid())
						field.commitEdit();
				}
				catch (ParseException e) {
					// an invalid edit keeps the last committed value
				}
			}
			// Searches every nested container, so fields inside panels are committed too.
			if (child instanceof Container)
				commitContainer((Container) child);
		}
	}
}
