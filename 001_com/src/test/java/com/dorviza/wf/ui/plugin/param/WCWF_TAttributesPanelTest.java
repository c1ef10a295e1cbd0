/*
 * Drives the table editor of the attribute-setting nodes through the test view. Each test drops a
 * node on the canvas, opens its parameter dialog, edits cells on the event thread and accepts. It
 * then reads the parameters saved in the selected node's XML. The table shows display names such
 * as "Colour", but the saved names are keys such as "color".
 */
package com.dorviza.wf.ui.plugin.param;

import static com.dorviza.webcenter.wfe.ui.WCWF_TTestView.all;
import static com.dorviza.webcenter.wfe.ui.WCWF_TTestView.find;
import static com.dorviza.webcenter.wfe.ui.WCWF_TTestView.onEdt;
import static org.junit.Assert.assertEquals;

import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTextField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.WCWF_TSmartCombo;
import com.dorviza.webcenter.wfe.ui.WCWF_TTestView;
import com.dorviza.wf.editor2.param.WFE_TParamDialog;

import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JTable;

import org.jdom.Element;
import org.junit.Test;

public class WCWF_TAttributesPanelTest {

	/**
	 * Joins the parameters as "Name=Value;" in document order, each ending in a semicolon, for
	 * example "color=Magenta;copies=250;".
	 */
	private static String parameters(Element node) {
		StringBuilder values = new StringBuilder();
		for (Object p : node.getChild("action").getChild("parameters").getChildren())
			values.append(((Element) p).getChildText("Name")).append('=').append(((Element) p).getChildText("Value")).append(';');
		return values.toString();
	}

	/**
	 * Starts editing the cell and returns the component the table installed as its editor.
	 */
	private static Component editCell(JTable table, int row, int column) {
		table.editCellAt(row, column);
		return table.getEditorComponent();
	}

	@Test
	public void setsProjectAttributesChosenFromTheListWithTheirValues() throws Exception {
		WCWF_TTestView view = WCWF_TTestView.open();
		view.dragToCanvas("setprojectattr");
		WFE_TParamDialog dialog = view.edit(JTable.class);
		onEdt(() -> {
			JTable table = find(dialog, JTable.class);
			// The column header is the untranslated key, not a label.
			assertEquals("router.projectattribute", table.getColumnName(0));
			assertEquals("Colour", table.getValueAt(0, 0).toString());
			// Clicks every button labelled "+", which adds one row with the next attribute not yet
			// listed.
			for (JButton b : all(dialog, JButton.class))
				if (b.getText().equals("+"))
					b.doClick();
			assertEquals("the next attribute not in the list yet", "Customer", table.getValueAt(1, 0).toString());

			// Column 0 edits with a combo; index 2 of its list is "Copies".
			TGC_TComboBox attributes = (TGC_TComboBox) editCell(table, 1, 0);
			attributes.setSelectedIndex(2); // the combo's editor stops itself
			assertEquals("Copies", table.getValueAt(1, 0).toString());

			WCWF_TSmartCombo colour = (WCWF_TSmartCombo) editCell(table, 0, 1);
			assertEquals("a restricted attribute offers its values", 3, colour.getCombo().getItemCount());
			colour.getCombo().setSelectedItem("Magenta");
			// The chosen value only reaches the table model when editing stops, before the next
			// cell is opened.
			table.getCellEditor().stopCellEditing();
			find(editCell(table, 1, 1), SN_TTextField.class).setText("250");
			table.getCellEditor().stopCellEditing();
			// Accepting writes the table rows into the node as parameters.
			dialog.getYesButton().doClick();
			return null;
		});
		assertEquals("color=Magenta;copies=250;", parameters(view.selectedXML()));
	}

	@Test
	public void setsTaskSpecificationsOfTheTaskTypeAndDocumentAttributes() throws Exception {
		WCWF_TTestView view = WCWF_TTestView.open();
		view.dragToCanvas("settaskspec");
		WFE_TParamDialog specs = view.edit(JTable.class);
		onEdt(() -> {
			JTable table = find(specs, JTable.class);
			assertEquals("router.workflowspec", table.getColumnName(0));
			find(editCell(table, 0, 1), SN_TTextField.class).setText("Gloss");
			table.getCellEditor().stopCellEditing();
			specs.getYesButton().doClick();
			return null;
		});
		assertEquals("paper=Gloss;", parameters(view.selectedXML()));

		// A second node is dropped on the same view; view.edit now opens the dialog of the newly
		// selected node.
		view.dragToCanvas("setdocattr");
		WFE_TParamDialog documents = view.edit(JTable.class);
		onEdt(() -> {
			assertEquals("router.documentattribute", find(documents, JTable.class).getColumnName(0));
			// Cancelled, so the document attribute node is only checked for its column header.
			documents.getCancelButton().doClick();
			return null;
		});
	}
}
