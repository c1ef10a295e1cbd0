package com.ralletor.bg.core.server.ui.general;

import java.awt.Component;

import javax.swing.ComboBoxEditor;
import javax.swing.JTextField;

/**
 * A text field that is its own combo box editor: the item is the text.
 */
public class BG_TComboBoxEditor extends JTextField implements ComboBoxEditor {
	public Component getEditorComponent() {
		return this;
	}

	public void setItem(Object inItem) {
		setText(inItem == null ? "" : inItem.toString());
	}

	public Object getItem() {
		// Returns the text, not the item set, so a set item comes back as its toString().
		return getText();
	}
}
