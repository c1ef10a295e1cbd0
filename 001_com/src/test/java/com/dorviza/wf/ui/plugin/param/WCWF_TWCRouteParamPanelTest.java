/*
 * Edits a router node's rules and outputs through its table dialog in the test view. openRoute
 * opens the dialog, and choose picks the router or the attribute it routes on. The rule table is
 * edited on the event thread, and saveAndGetFilter accepts the dialog and returns the filter
 * element from the node's XML. Each rule row creates an output channel, and an unmatched row stays
 * last and read-only.
 */
package com.dorviza.wf.ui.plugin.param;

import static com.dorviza.webcenter.wfe.ui.WCWF_TTestView.all;
import static com.dorviza.webcenter.wfe.ui.WCWF_TTestView.find;
import static com.dorviza.webcenter.wfe.ui.WCWF_TTestView.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TNumericField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTextField;
import com.dorviza.webcenter.wfe.ui.WCWF_TTestView;
import com.dorviza.wf.editor2.model.WFE_TOutputChannel;
import com.dorviza.wf.editor2.param.WFE_TParamDialog;
import com.dorviza.wf.route.WFR_TRouteAttribute;
import com.dorviza.wf.route.WFR_TRouteStringRule;
import com.dorviza.wf.ui.plugin.route.WCWF_IWCBaseRouteListInterface;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTable;

import org.jdom.Element;
import org.junit.Test;

public class WCWF_TWCRouteParamPanelTest {

	/**
	 * Set by openRoute and reassigned by each later view.edit, so the helpers always act on the
	 * dialog opened last.
	 */
	private WCWF_TTestView view;
	private WFE_TParamDialog dialog;

	/**
	 * Must run before choose or saveAndGetFilter, which use the view and dialog it sets.
	 */
	private void openRoute() throws Exception {
		view = WCWF_TTestView.open();
		view.dragToCanvas("bswfedit.ro.name");
		dialog = view.edit(JTable.class);
	}

	/** Chooses the router (combo 0) by its name, or the attribute it routes on (combo 1) by its id. */
	private void choose(int combo, String name) {
		// Checks every item and selects each match, so the last match wins. Items of other types
		// are skipped and no match leaves the selection as it was; && binds tighter than ||, so
		// each type test pairs with its own name test.
		JComboBox box = all(dialog, JComboBox.class).get(combo);
		for (int i = 0; i < box.getItemCount(); i++) {
			Object item = box.getItemAt(i);
			if (item instanceof WFR_TRouteAttribute && ((WFR_TRouteAttribute) item).getName().equals(name)
					|| item instanceof WCWF_IWCBaseRouteListInterface && ((WCWF_IWCBaseRouteListInterface) item).getName().equals(name))
				box.setSelectedIndex(i);
		}
	}

	private static Component editCell(JTable table, int row, int column) {
		table.editCellAt(row, column);
		return table.getEditorComponent();
	}

	/**
	 * Clicks yes on the event thread before reading the XML. If any of resources, resource or
	 * filter is missing, getChild returns null and the next call throws.
	 */
	private Element saveAndGetFilter() throws Exception {
		onEdt(() -> {
			dialog.getYesButton().doClick();
			return null;
		});
		return view.selectedXML().getChild("resources").getChild("resource").getChild("filter");
	}

	/**
	 * Lists every child except "outputs" that has an "output" child, as "name:value". The value is
	 * read from "value", else "value_1", else empty, which gives "unmatched:".
	 */
	private List<String> rules(Element filter) {
		List<String> rules = new ArrayList<String>();
		for (Object o : filter.getChildren()) {
			Element r = (Element) o;
			if (!r.getName().equals("outputs") && r.getChild("output") != null)
				rules.add(r.getName() + ":" + (r.getChild("value") != null ? r.getChildText("value")
						: r.getChild("value_1") != null ? r.getChildText("value_1") : ""));
		}
		return rules;
	}

	@Test
	public void editsStringRulesAndAddsAndRenamesOutputs() throws Exception {
		openRoute();
		onEdt(() -> {
			// Combo 1 picks the attribute the router reads, here the string attribute "customer".
			choose(1, "customer");
			JTable table = find(dialog, JTable.class);
			Component rule = editCell(table, 0, 0);
			find(rule, TGC_TComboBox.class).setSelectedItem(WFR_TRouteStringRule.Operators.RS_IS_EQUAL);
			find(rule, TGC_TTextField.class).setText("ACME");
			// Fires the field's action so the typed value reaches the rule before editing stops.
			find(rule, TGC_TTextField.class).postActionEvent();
			table.getCellEditor().stopCellEditing();
			// Column 1 names the output channel the rule sends to.
			find(editCell(table, 0, 1), JComboBox.class).setSelectedItem("Acme jobs");
			table.getCellEditor().stopCellEditing();

			for (JButton b : all(dialog, JButton.class))
				if ("wfui.route.panel.add".equals(b.getText()))
					b.doClick();
			// The added rule is inserted before the unmatched row, giving two rules plus the
			// unmatched one.
			assertEquals(3, table.getRowCount());
			TGC_TTextField value = find(editCell(table, 1, 0), TGC_TTextField.class);
			value.setText("Globex");
			value.postActionEvent();
			table.getCellEditor().stopCellEditing();
			assertFalse("the unmatched rule is read-only", table.getModel().isCellEditable(2, 0));
			return null;
		});
		Element filter = saveAndGetFilter();
		assertEquals("WCWF_TProjectAttributeRouter", filter.getAttributeValue("class"));
		assertEquals("customer", filter.getChildText("parameter"));
		// Rules are saved in table order, with the unmatched rule last.
		assertEquals("[stringrule:ACME, stringrule:Globex, unmatched:]", rules(filter).toString());
		assertEquals("RS_IS_EQUAL", filter.getChild("stringrule").getChildText("op"));
		// onEdt returns the lambda's result, so the output names are gathered on the event thread.
		List<String> outputs = onEdt(() -> {
			List<String> names = new ArrayList<String>();
			for (WFE_TOutputChannel oc : view.selectedNode().getOutputChannels())
				names.add(oc.getName());
			return names;
		});
		// The added rule's output takes the rule's value as its name, and the unmatched output
		// keeps its key name.
		assertEquals("[Acme jobs, Globex, route.outputs.error]", outputs.toString());
	}

	@Test
	public void editsNumericDateAndEnumRulesOfTheAttributesKind() throws Exception {
		openRoute();
		onEdt(() -> {
			choose(1, "copies");
			// A numeric attribute gets a numeric field as its rule editor.
			TGC_TNumericField copies = find(editCell(find(dialog, JTable.class), 0, 0), TGC_TNumericField.class);
			copies.setText("250");
			copies.commitEdit();
			return null;
		});
		// The numeric rule saves 250 as "250.0", while the date rule below saves its number with
		// no decimals.
		assertEquals("[numericrule:250.0, unmatched:]", rules(saveAndGetFilter()).toString());

		dialog = view.edit(JTable.class);
		onEdt(() -> {
			choose(1, "deadline");
			TGC_TNumericField date = find(editCell(find(dialog, JTable.class), 0, 0), TGC_TNumericField.class);
			date.setText("1700000000");
			date.commitEdit();
			return null;
		});
		assertEquals("[numericrule:1700000000, unmatched:]", rules(saveAndGetFilter()).toString());

		dialog = view.edit(JTable.class);
		onEdt(() -> {
			choose(1, "color");
			// The rule editor holds several combos; the one at index 1 sets the enum value.
			all(editCell(find(dialog, JTable.class), 0, 0), TGC_TComboBox.class).get(1).setSelectedItem("Yellow");
			return null;
		});
		assertEquals("[enumrule:Yellow, unmatched:]", rules(saveAndGetFilter()).toString());

		dialog = view.edit(JTable.class);
		onEdt(() -> {
			// Combo 0 switches the router itself, which changes the filter's class.
			choose(0, "router.projectstatus");
			all(editCell(find(dialog, JTable.class), 0, 0), TGC_TComboBox.class).get(1).setSelectedItem("ps2");
			return null;
		});
		Element status = saveAndGetFilter();
		assertEquals("WCWF_TProjectStatusRouter", status.getAttributeValue("class"));
		assertEquals("[enumrule:ps2, unmatched:]", rules(status).toString());
		// The output name shown for the status rule differs from the stored value "ps2".
		assertEquals("Closed", onEdt(() -> view.selectedNode().getOutputChannels().iterator().next().getName()));
	}
}
