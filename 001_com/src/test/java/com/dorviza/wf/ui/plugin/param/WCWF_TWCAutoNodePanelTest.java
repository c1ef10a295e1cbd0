/*
 * Edits auto and task nodes through their tabbed parameter dialogs in the test view. Each test
 * drops a node, opens its dialog, and fills text, combo, check box, numeric and radio controls on
 * the event thread. It then reads the saved parameters from the selected node's XML as a name to
 * value map. Controls are located by type and position within a tab page, so their layout order
 * decides which editor each index reaches.
 */
package com.dorviza.wf.ui.plugin.param;

import static com.dorviza.webcenter.wfe.ui.WCWF_TTestView.all;
import static com.dorviza.webcenter.wfe.ui.WCWF_TTestView.find;
import static com.dorviza.webcenter.wfe.ui.WCWF_TTestView.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTextField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TNumericField;
import com.ralletor.bg.core.server.ui.tgc.WCWF_TSmartCombo;
import com.dorviza.webcenter.wfe.ui.WCWF_TTestView;
import com.dorviza.wf.editor2.param.WFE_TParamDialog;

import java.awt.Component;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;

import org.jdom.Element;
import org.junit.Test;

public class WCWF_TWCAutoNodePanelTest {

	/**
	 * Maps each parameter name to its value; if a name repeats, the later value replaces the
	 * earlier.
	 */
	private static Map<String, String> parameters(Element node) {
		Map<String, String> values = new HashMap<String, String>();
		for (Object p : node.getChild("action").getChild("parameters").getChildren())
			values.put(((Element) p).getChildText("Name"), ((Element) p).getChildText("Value"));
		return values;
	}

	/**
	 * Returns the index-th component of the type as all() lists it under the page; an index past
	 * the end throws.
	 */
	private static <T extends Component> T editor(Component page, Class<T> type, int index) {
		return all(page, type).get(index);
	}

	@Test
	public void editsAnAutoNodesMenusEnumsRadioGroupsAndSmartNames() throws Exception {
		WCWF_TTestView view = WCWF_TTestView.open();
		view.dragToCanvas("sendmail");
		WFE_TParamDialog dialog = view.edit(JTabbedPane.class);
		onEdt(() -> {
			JTabbedPane tabs = find(dialog, JTabbedPane.class);
			// Tab titles are untranslated keys.
			assertEquals("mail.message", tabs.getTitleAt(0));
			assertEquals("mail.when", tabs.getTitleAt(1));
			assertTrue(all(tabs.getComponentAt(0), JLabel.class).get(0).getText().contains("sendmail.description"));
			Component message = tabs.getComponentAt(0);
			// The second smart name field of the message tab edits "mail.subject".
			editor(message, SN_TTextField.class, 1).setText("Proofs are ready");
			editor(message, TGC_TComboBox.class, 0).setSelectedItem("high");
			// One click flips the unticked box, so it is saved as "true".
			editor(message, TGC_TCheckBox.class, 0).doClick();
			TGC_TNumericField retries = editor(message, TGC_TNumericField.class, 0);
			retries.setText("5");
			// commitEdit turns the typed text into the field's value, which is saved as "5".
			retries.commitEdit();

			Component when = tabs.getComponentAt(1);
			List<JRadioButton> radios = all(when, JRadioButton.class);
			// Radio 1 starts selected, so only its own group combo is enabled and the user combo
			// of radio 2 is disabled.
			assertTrue("the default option is chosen", radios.get(1).isSelected());
			TGC_TComboBox group = editor(when, TGC_TComboBox.class, 0);
			TGC_TComboBox user = editor(when, TGC_TComboBox.class, 1);
			assertTrue(group.isEnabled());
			assertFalse(user.isEnabled());
			// Selecting radio 2 swaps which option's combos are enabled.
			radios.get(2).doClick();
			assertFalse("an option's parameters are off while another is chosen", group.isEnabled());
			assertTrue(user.isEnabled());
			user.setSelectedItem("usr.3");
			editor(when, TGC_TComboBox.class, 2).setSelectedItem("ps2");
			find(when, WCWF_TSmartCombo.class).getCombo().setSelectedItem("Archive");
			dialog.getYesButton().doClick();
			return null;
		});
		Map<String, String> values = parameters(view.selectedXML());
		assertEquals("Proofs are ready", values.get("mail.subject"));
		assertEquals("high", values.get("mail.priority"));
		assertEquals("true", values.get("mail.attach"));
		assertEquals("5", values.get("mail.retries"));
		// The radio group saves the key of the chosen option; the chosen option's combo saves its
		// own parameter, "mail.user".
		assertEquals("mail.sendto.c.user", values.get("mail.sendto"));
		assertEquals("usr.3", values.get("mail.user"));
		assertEquals("ps2", values.get("mail.projectstatus"));
		// "mail.due" was not edited and keeps the smart name value "<now/>".
		assertEquals("<now/>", values.get("mail.due"));
		assertEquals("Archive", values.get("mail.folder"));

		// Reopening shows the saved subject; the change made below is cancelled and must not reach
		// the node.
		WFE_TParamDialog again = view.edit(JTabbedPane.class);
		onEdt(() -> {
			Component message = find(again, JTabbedPane.class).getComponentAt(0);
			assertEquals("Proofs are ready", editor(message, SN_TTextField.class, 1).getModelString());
			editor(message, SN_TTextField.class, 1).setText("changed");
			again.getCancelButton().doClick();
			return null;
		});
		assertEquals("a cancelled edit leaves the node", "Proofs are ready", parameters(view.selectedXML()).get("mail.subject"));
	}

	@Test
	public void editsATaskNodeAndItsSpecifications() throws Exception {
		WCWF_TTestView view = WCWF_TTestView.open();
		// A task node is dropped by its name rather than by a type key.
		view.dragToCanvas("Approve artwork");
		WFE_TParamDialog dialog = view.edit(JTabbedPane.class);
		onEdt(() -> {
			JTabbedPane tabs = find(dialog, JTabbedPane.class);
			// The task dialog has four tabs; the ink combo on tab 1 offers three values.
			assertEquals(4, tabs.getTabCount());
			assertEquals("Approve artwork", all(tabs.getComponentAt(0), JLabel.class).get(2).getText());
			TGC_TComboBox inks = editor(tabs.getComponentAt(1), TGC_TComboBox.class, 0);
			assertEquals(3, inks.getItemCount());
			inks.setSelectedItem("Magenta");
			dialog.getYesButton().doClick();
			return null;
		});
		Map<String, String> values = parameters(view.selectedXML());
		assertEquals("Magenta", values.get("inks"));
		assertEquals("an assignee radio without a chosen option takes the first", "task.Atyperole", values.get("task.assignee"));
		// Role and status were not edited, so these are the values the node starts with.
		assertEquals("role.5", values.get("task.role"));
		assertEquals("00001_0000000002", values.get("task.status"));
	}

	@Test
	public void aTaskNodesSpecificationListNamesTheValuesOfItsRestrictedSet() throws Exception {
		WCWF_TTestView view = WCWF_TTestView.open();
		view.dragToCanvas("Approve artwork");
		WFE_TParamDialog dialog = view.edit(JTabbedPane.class);
		onEdt(() -> {
			// Asks the combo's renderer to draw the stored value as the closed combo shows it,
			// with row -1.
			TGC_TComboBox inks = editor(find(dialog, JTabbedPane.class).getComponentAt(1), TGC_TComboBox.class, 0);
			// the stored value, as the closed list shows it
			assertEquals("Magenta", ((JLabel) inks.getRenderer().getListCellRendererComponent(new JList<Object>(), "Magenta", -1, false, false)).getText());
			dialog.getCancelButton().doClick();
			return null;
		});
	}
}
