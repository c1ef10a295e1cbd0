/*
 * Checks the smart name chooser opened from a smart name field's button. choose clicks the button,
 * waits for the dialog and selects a row by name. Each test builds a fresh model from three names,
 * shows the field in a frame and disposes the frame in finally.
 */
package com.ralletor.bg.core.server.ui.general.smartnames;

import static com.ralletor.bg.core.server.ui.UITestSupport.*;
import static org.junit.Assert.*;

import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.general.BG_TListTable;

import javax.swing.JFrame;

import org.junit.Test;

public class SN_TDlgTest {
	/**
	 * Defines three names in category "job": two plain names and one URL name ("Proofs"). Define
	 * or SetCategory may throw, so failures become an AssertionError.
	 */
	private static T_TName names() {
		T_TName names = new T_TName();
		try {
			names.Define("JobName", T_TName.sName, T_TName.sTable);
			names.SetCategory("JobName", "job");
			names.Define("Customer", T_TName.sName, T_TName.sTable);
			names.SetCategory("Customer", "job");
			names.Define("Proofs", T_TName.sURL, T_TName.sTable);
			names.SetCategory("Proofs", "job");
		}
		catch (Exception e) {
			throw new AssertionError(e);
		}
		return names;
	}

	/** opens the chooser through the field's button and selects the named smart name in it */
	private static SN_TDlg choose(SN_TTextField inField, String inName) throws Exception {
		onEDT(() -> {
			find(inField.GetScrollPane(), SN_TButton.class).doClick();
			return null;
		});
		// The dialog is found by polling for a showing SN_TDlg.
		SN_TDlg dialog = waitForWindow(SN_TDlg.class);
		onEDT(() -> {
			BG_TListTable list = find(dialog.getContentPane(), BG_TListTable.class);
			// Every row whose first column equals the name is selected, so with duplicates the
			// last wins.
			for (int row = 0; row < list.getRowCount(); row++)
				if (inName.equals(list.getValueAt(row, 0).toString()))
					list.getSelectionModel().setSelectionInterval(row, row);
			return null;
		});
		return dialog;
	}

	private static JFrame frameWith(SN_TTextField inField) {
		JFrame frame = new JFrame("smart names");
		// The field lives in its scroll pane, which also holds the button that choose clicks.
		frame.add(inField.GetScrollPane());
		frame.setSize(300, 80);
		frame.setVisible(true);
		return frame;
	}

	@Test
	public void chooserInsertsTheChosenName() throws Exception {
		SN_TModel model = new SN_TModel(names());
		SN_TTextField field = onEDT(() -> new SN_TTextField(model, true));
		JFrame frame = onEDT(() -> frameWith(field));
		try {
			SN_TDlg dialog = choose(field, "JobName");
			onEDT(() -> {
				assertEquals("JobName", dialog.getSmartName().toString());
				dialog.getYesButton().doClick();
				return null;
			});
			onEDT(() -> {
				// Accepting inserts the name as "<JobName/>", disposes the dialog and leaves no
				// dialog registered for the frame.
				assertEquals("<JobName/>", field.getModelString());
				assertFalse(dialog.isDisplayable());
				assertNull(SN_TDlg.getDialog(frame));
				return null;
			});
		}
		finally {
			onEDT(() -> {
				frame.dispose();
				return null;
			});
		}
	}

	@Test
	public void urlNamesCannotBeInsertedWhereUrlsAreNotAllowed() throws Exception {
		SN_TModel model = new SN_TModel(names());
		SN_TTextField field = onEDT(() -> new SN_TTextField(model, true));
		JFrame frame = onEDT(() -> frameWith(field));
		try {
			SN_TDlg dialog = choose(field, "Proofs");
			onEDT(() -> {
				assertTrue(dialog.getYesButton().isEnabled());
				// With a URL name selected, the yes button follows the model's URL setting at
				// once, both ways.
				model.SetURLAllowed(false);
				assertFalse(dialog.getYesButton().isEnabled());
				model.SetURLAllowed(true);
				assertTrue(dialog.getYesButton().isEnabled());
				// cancel closes the dialog without inserting anything.
				dialog.cancel();
				return null;
			});
		}
		finally {
			onEDT(() -> {
				frame.dispose();
				return null;
			});
		}
	}
}
