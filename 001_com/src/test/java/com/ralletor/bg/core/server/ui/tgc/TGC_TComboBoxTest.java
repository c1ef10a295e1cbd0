/*
 * Tests for TGC_TComboBox. One test starts the demo window from main, types into the combo's
 * editor, checks the completion and reads the option the Launch button reports, before and after
 * Update. The other builds a combo on a TGF_TSimpleOptionsModel with a BG_TComboBoxCompleter, and
 * checks that text which starts no item is kept as typed. Swing components are only touched inside
 * onEDT.
 */
package com.ralletor.bg.core.server.ui.tgc;

import static com.ralletor.bg.core.server.ui.UITestSupport.*;
import static org.junit.Assert.*;

import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TComboBoxCompleter;
import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;

import java.util.Arrays;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.text.JTextComponent;

import org.junit.Test;

public class TGC_TComboBoxTest {
	/**
	 * Each character goes in through its own replaceSelection call, so a completer can react after
	 * each one. Whatever the previous completion left selected is overwritten, as happens when
	 * typing on a keyboard.
	 */
	private static void type(JTextComponent inEditor, String inText) {
		for (char c : inText.toCharArray())
			inEditor.replaceSelection(String.valueOf(c));
	}

	@Test
	public void mainWindowCompletesTypedTextAndLaunchesTheChosenOption() throws Exception {
		TGC_TComboBox.main(new String[0]);
		JFrame frame = waitForWindow(JFrame.class, f -> "TGC_TComboBox Test Application".equals(f.getTitle()));
		try {
			TGC_TComboBox combo = onEDT(() -> {
				TGC_TComboBox c = find(frame.getContentPane(), TGC_TComboBox.class);
				find(frame.getContentPane(), JCheckBox.class).doClick();
				JTextComponent editor = (JTextComponent) c.getEditor().getEditorComponent();
				type(editor, "pi");
				assertEquals("Piet Piraat", editor.getText());
				// After "pi" the editor holds the whole matched item, and the part not typed is
				// selected, so the next typed character replaces the suggestion.
				assertEquals("et Piraat", editor.getSelectedText());
				return c;
			});
			// "choice0" is the option of the completed item, as the Launch message shows it.
			assertEquals("choice0", launch(frame));

			onEDT(() -> {
				findButton(frame.getContentPane(), "Update").doClick();
				assertEquals("Steven Stil", ((JTextComponent) combo.getEditor().getEditorComponent()).getText());
				return null;
			});
			assertEquals("choice3", launch(frame));
		}
		finally {
			// The window is disposed even when an assertion fails, so it stays open for no later
			// test.
			onEDT(() -> {
				frame.dispose();
				return null;
			});
		}
	}

	/** presses Launch and reads the option from the message it shows */
	private static Object launch(JFrame inFrame) throws Exception {
		// The click is queued instead of done here, so this thread is free to wait for the dialog
		// that the click opens.
		clickLater(findButton(inFrame.getContentPane(), "Launch"));
		JDialog message = waitForWindow(JDialog.class, d -> d.getOwner() == inFrame);
		return onEDT(() -> {
			Object shown = find(message.getContentPane(), JOptionPane.class).getMessage();
			// Dismissing the message here means the next launch waits for a new dialog, not this
			// one.
			find(message.getContentPane(), JButton.class).doClick();
			return shown;
		});
	}

	@Test
	public void completerKeepsTextThatNoItemStartsWith() throws Exception {
		onEDT(() -> {
			TGF_TSimpleOptionsModel model = new TGF_TSimpleOptionsModel();
			Vector<String> items = new Vector<String>(Arrays.asList("mm", "inch"));
			String[] names = { "Millimetre", "Inch" };
			// items holds the option values and names their display texts, at the same index. The
			// formatter maps a value to its text through that index.
			TGC_TComboBox combo = new TGC_TComboBox(model, "unit", items, names);
			combo.setEditable(true);
			combo.setLocalizedEditor(true);
			new BG_TComboBoxCompleter(combo, new BG_IFormatter<Object>() {
				public String getString(Object inObject) {
					return names[items.indexOf(inObject)];
				}
			});
			JTextComponent editor = (JTextComponent) combo.getEditor().getEditorComponent();
			assertEquals("Millimetre", editor.getText());
			editor.selectAll();
			// Upper-case "IN" still completes to "Inch", and the model's "unit" option gets the
			// value "inch", not the display text.
			type(editor, "IN");
			assertEquals("Inch", editor.getText());
			assertEquals("inch", model.getOption("unit"));
			editor.selectAll();
			// "x" starts no display text, so the editor keeps "x" and the selected item stays
			// "inch".
			type(editor, "x");
			assertEquals("x", editor.getText());
			assertEquals("inch", combo.getSelectedItem());
			return null;
		});
	}
}
