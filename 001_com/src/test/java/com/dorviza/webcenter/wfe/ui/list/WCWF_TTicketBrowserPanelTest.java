/*
 * Tests the palette of task types and constructs on the shared test view: its full list, filtering
 * by search text and by category, and dropping entries onto the canvas. Every Swing read and
 * change runs on the event thread through onEdt, and names reads the palette rows in display
 * order.
 */
package com.dorviza.webcenter.wfe.ui.list;

import static com.dorviza.webcenter.wfe.ui.WCWF_TTestView.find;
import static com.dorviza.webcenter.wfe.ui.WCWF_TTestView.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralletor.bg.core.server.ui.general.BG_TListTable;
import com.ralletor.bg.core.server.ui.general.BG_TSearchField;
import com.dorviza.webcenter.wfe.ui.WCWF_TTestView;
import com.dorviza.webcenter.wfe.ui.wfeditor.WCWF_ITaskProxy;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.jdom.Element;
import org.junit.Test;

public class WCWF_TTicketBrowserPanelTest {

	/**
	 * Row order is kept, so the assertions below check order as well as content.
	 */
	private List<String> names(WCWF_TTestView view) throws Exception {
		return onEdt(() -> {
			BG_TListTable table = view.palette();
			List<String> names = new ArrayList<String>();
			for (int i = 0; i < table.getRowCount(); i++)
				names.add(((WCWF_ITaskProxy) table.getValueAt(i, 0)).getName());
			return names;
		});
	}

	@Test
	public void paletteListsTaskTypesAndConstructsFilteredBySearchAndCategory() throws Exception {
		WCWF_TTestView view = WCWF_TTestView.open();
		List<String> all = names(view);
		assertTrue(all.containsAll(Arrays.asList("Approve artwork", "Proof check", "Plate making", "sendmail",
				"bswfedit.ro.name", "wfedit.fo.name", "Completed")));
		assertFalse("the task type being edited is not offered", all.contains("Artwork"));

		BG_TSearchField search = find(view.iView, BG_TSearchField.class);
		onEdt(() -> {
			// The lower-case query still matches "Proof check", so the search ignores case.
			search.setText("proof");
			return null;
		});
		assertEquals(Arrays.asList("Proof check"), names(view));
		onEdt(() -> {
			// The search is cleared first so only the category filters the next list.
			search.setText("");
			JList categories = find(view.iView, JList.class);
			for (int i = 0; i < categories.getModel().getSize(); i++)
				if (categories.getModel().getElementAt(i).toString().equals("wcautoactions"))
					categories.setSelectedIndex(i);
			return null;
		});
		assertEquals(Arrays.asList("sendmail", "setdocattr", "setprojectattr", "settaskspec"), names(view));
		onEdt(() -> {
			// Index 0 is taken as the unfiltered category; the full list must come back in its
			// first order.
			find(view.iView, JList.class).setSelectedIndex(0);
			return null;
		});
		assertEquals(all, names(view));
	}

	@Test
	public void droppingAPaletteEntryOnTheCanvasAddsItsNode() throws Exception {
		WCWF_TTestView view = WCWF_TTestView.open();
		// The dragged node becomes the selected one, which selectedXML then reads.
		view.dragToCanvas("Proof check");
		Element task = view.selectedXML();
		assertEquals("wctask", task.getChild("action").getAttributeValue("class"));
		assertEquals("00001_0000000102", task.getChild("action").getChild("wctask_type").getAttributeValue("id"));

		view.dragToCanvas("sendmail");
		Element mail = view.selectedXML();
		assertEquals("sendmail", mail.getChild("action").getAttributeValue("class"));
		// The output channels are compared in order.
		assertEquals(Arrays.asList("mail.sent", "mail.bounced", "Error"), onEdt(() -> {
			List<String> outputs = new ArrayList<String>();
			view.selectedNode().getOutputChannels().forEach(oc -> outputs.add(oc.getID()));
			return outputs;
		}));

		// released outside the canvas (over the palette), the entry adds nothing
		int before = view.nodeCount();
		// The view is shared with other tests, so only the change in node count is checked, not a
		// fixed number.
		onEdt(() -> {
			BG_TListTable table = view.palette();
			table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 5, 5, 1,
					false, MouseEvent.BUTTON1));
			// The release is at the press point, 5,5 inside the table, so the mouse never leaves
			// the palette.
			Point onScreen = new Point(5, 5);
			SwingUtilities.convertPointToScreen(onScreen, table);
			WCWF_TTestView.release(table, onScreen);
			return null;
		});
		assertEquals(before, view.nodeCount());
	}
}
