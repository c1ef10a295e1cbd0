/*
 * Tests the workflow handler on the shared test view: a task whose task type the server no longer
 * lists keeps its stored data when saved, and the canvas menu's change-outputs entry edits the
 * warning policy of the selected node. changeOutputs finds that entry through the canvas's popup
 * menu.
 */
package com.dorviza.webcenter.wfe.ui.wfeditor;

import static com.dorviza.webcenter.wfe.ui.WCWF_TTestView.all;
import static com.dorviza.webcenter.wfe.ui.WCWF_TTestView.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorviza.webcenter.wfe.ui.WCWF_TTestView;
import com.dorviza.wf.editor2.model.WFE_TChannel;
import com.dorviza.wf.editor2.model.WFE_TOutputChannel;
import com.dorviza.wf.editor2.param.WFE_TParamDialog;

import java.awt.Window;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class WCWF_TWCWorkflowHandlerTest {

	/** The canvas menu's "change outputs" entry for the selected nodes. */
	private static JMenuItem changeOutputs(WCWF_TTestView view) throws Exception {
		return onEdt(() -> {
			JComponent canvas = view.handler().getView();
			JPopupMenu menu = canvas.getComponentPopupMenu();
			// The menu is shown at a point inside the visible canvas and hidden at once, and its
			// items are read as they stand after that showing.
			menu.show(canvas, canvas.getVisibleRect().x + 10, canvas.getVisibleRect().y + 10);
			menu.setVisible(false);
			for (JMenuItem item : all(menu, JMenuItem.class))
				if ("tgf.bswfedit.tsk.ctx.co".equals(item.getText()))
					return item;
			return null;
		});
	}

	@Test
	public void aTaskNodeWhoseTaskTypeIsGoneIsSavedAsItWasStored() throws Exception {
		WCWF_TTestView view = WCWF_TTestView.open();
		// A process with one task of type 00001_0000009999, its parameters, a resource listing two
		// outputs and a layout entry.
		String wf = "<bswf:process-definition xmlns:bswf=\"urn:jbpm.org:jpdl-3.2\">"
			+ "<start-state name=\"InputCondition_1\"><transition name=\"InputCondition_1OK/1\" to=\"00001_0000009999_2\" /></start-state>"
			+ "<node name=\"00001_0000009999_2\"><action class=\"wctask\"><warningpolicy>dedicatedhandling</warningpolicy>"
			+ "<parameters><parameter><Name>task.name</Name><Value>Gone</Value></parameter></parameters>"
			+ "<wctask_type id=\"00001_0000009999\"><task_type_name>Gone</task_type_name></wctask_type><resourceref>00001_0000009999_2.1</resourceref></action></node>"
			+ "<resources><resource id=\"00001_0000009999_2.1\"><outputs><output><name>Completed</name><id>00001_0000000003</id></output>"
			+ "<output><name>Rejected</name><id>00001_0000000007</id></output></outputs></resource></resources>"
			+ "<layout><wfelement name=\"00001_0000009999_2\"><preflocx>100</preflocx><preflocy>100</preflocy><label>Gone</label></wfelement></layout></bswf:process-definition>";
		String saved = onEdt(() -> {
			// The definition shown before is kept and loaded again afterwards, so later tests on
			// the shared view start from it.
			String shown = view.handler().getWorkflowDefinition("bswf");
			try {
				view.handler().setWorkflowDefinition(wf);
				String out = view.handler().getWorkflowDefinition("bswf");
				view.handler().setWorkflowDefinition(shown);
				return out;
			} catch (Throwable t) {
				// Any Throwable, errors included, leaves the Callable wrapped in an Exception.
				throw new Exception(t);
			}
		});
		// The type id, the second output's id and the task name parameter must all come back out;
		// the whole saved text is the failure message.
		assertTrue(saved, saved.contains("<wctask_type id=\"00001_0000009999\">"));
		assertTrue(saved, saved.contains("<id>00001_0000000007</id>"));
		assertTrue(saved, saved.contains("<Value>Gone</Value>"));
	}

	@Test
	public void changeOutputsSetsTheWarningPolicyOfNodesWithWarningOutputs() throws Exception {
		WCWF_TTestView view = WCWF_TTestView.open();
		view.dragToCanvas("Plate making");
		// changeOutputs works on the node just dropped, which is the selected one.
		assertFalse("a node without warning outputs has none to change", changeOutputs(view).isEnabled());

		view.dragToCanvas("sendmail");
		JMenuItem item = changeOutputs(view);
		// The click is queued rather than waited for, so the test thread stays free to poll for
		// the dialog even if the click does not return until the dialog closes.
		SwingUtilities.invokeLater(() -> item.doClick());
		AtomicReference<WFE_TParamDialog> dialog = new AtomicReference<WFE_TParamDialog>();
		WCWF_TTestView.waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof WFE_TParamDialog && w.isVisible() && !all(w, JRadioButton.class).isEmpty())
					dialog.set((WFE_TParamDialog) w);
			return dialog.get() != null;
		});
		onEdt(() -> {
			// Radio buttons are taken in component order; the third is the one expected to be
			// selected for this node.
			JRadioButton dedicated = all(dialog.get(), JRadioButton.class).get(2);
			assertEquals("the node's policy is shown", true, dedicated.isSelected());
			// Picking the second and confirming is expected to store erroronwarning.
			all(dialog.get(), JRadioButton.class).get(1).doClick();
			dialog.get().getYesButton().doClick();
			return null;
		});
		assertEquals("erroronwarning", view.selectedXML().getChild("action").getChildText("warningpolicy"));
		onEdt(() -> {
			for (WFE_TOutputChannel oc : view.selectedNode().getOutputChannels(WFE_TChannel.Type.WARNING))
				assertFalse("the warning output is no longer offered", oc.isVisible());
			return null;
		});
	}
}
