package com.ralletor.bg.core.server.ui.general;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainDocument;

/**
 * Type-ahead for an editable combo box: what is typed in its editor is completed with
 * the first item whose text (from the formatter) starts with it, ignoring case; that
 * item is selected and the completed part of the text is left selected, so typing on
 * replaces it. Text that no item starts with is kept as typed.
 */
public class BG_TComboBoxCompleter extends PlainDocument {
	private JComboBox mComboBox;
	private BG_IFormatter mFormatter;
	private JTextComponent mEditor;
	/**
	 * True while this class sets the text itself, so those inserts do not start another
	 * completion.
	 */
	private boolean mSelecting = false;

	public BG_TComboBoxCompleter(JComboBox inComboBox, BG_IFormatter inFormatter) {
		mComboBox = inComboBox;
		mFormatter = inFormatter;
		installEditor();
		// If the combo's editor is swapped, the new text field gets this document too.
		mComboBox.addPropertyChangeListener("editor", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				installEditor();
			}
		});
	}

	private void installEditor() {
		if (mComboBox.getEditor() != null && mComboBox.getEditor().getEditorComponent() instanceof JTextComponent) {
			JTextComponent editor = (JTextComponent) mComboBox.getEditor().getEditorComponent();
			if (editor != mEditor) {
				mEditor = editor;
				// The new editor's text is read before the document swap and put back after it,
				// replacing what this document held.
				String text = mEditor.getText();
				mEditor.setDocument(this);
				mSelecting = true;
				try {
					setText(text);
				}
				catch (BadLocationException e) {
					// cannot happen: the whole text is replaced
				}
				finally {
					mSelecting = false;
				}
			}
		}
	}

	@Override
	public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
		super.insertString(offs, str, a);
		// Only inserted text is completed; removals are not, so backspace is not immediately
		// undone by completion.
		if (mSelecting || str == null || str.length() == 0)
			return;

		String typed = getText(0, getLength());
		Object item = lookupItem(typed);
		// Skips when the item is already selected and the text already equals its full text, since
		// nothing would change.
		if (item != null && !(item.equals(mComboBox.getSelectedItem()) && typed.equals(mFormatter.getString(item)))) {
			mSelecting = true;
			try {
				// The combo may write the editor's text on selection; mSelecting keeps that insert
				// from completing again.
				mComboBox.setSelectedItem(item);
				setText(mFormatter.getString(item));
				// Caret to the end, selection back to the typed length: typing "ap" for item
				// "Apple" gives "Apple" with "ple" selected.
				mEditor.setCaretPosition(getLength());
				mEditor.moveCaretPosition(Math.min(typed.length(), getLength()));
			}
			finally {
				mSelecting = false;
			}
		}
	}

	private void setText(String inText) throws BadLocationException {
		super.remove(0, getLength());
		super.insertString(0, inText == null ? "" : inText, null);
	}

	private Object lookupItem(String inPrefix) {
		ComboBoxModel model = mComboBox.getModel();
		for (int index = 0; index < model.getSize(); index++) {
			Object item = model.getElementAt(index);
			String text = (item == null) ? null : mFormatter.getString(item);
			// The first match in model order wins. Items with null text never match.
			if (text != null && text.regionMatches(true, 0, inPrefix, 0, inPrefix.length()) && text.length() >= inPrefix.length())
				return item;
		}
		return null;
	}
}
