package com.dorviza.webcenter.wfe.ui.wfeditor;

import static com.dorviza.webcenter.wfe.ui.WCWF_TTestView.all;
import static com.dorviza.webcenter.wfe.ui.WCWF_TTestView.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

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
			menu.show(canvas, canvas.getVisibleRect().x + 10, canvas.getVisibleRect().y + 10);
			menu.setVisible(false);
			for (JMenuItem item : all(menu, JMenuItem.class))
				if ("tgf.bswfedit.tsk.ctx.co".equals(item.getText()))
					return item;
			return null;
		});
	}

	@Test
	public void changeOutputsSetsTheWarningPolicyOfNodesWithWarningOutputs() throws Exception {
		WCWF_TTestView view = WCWF_TTestView.open();
		view.dragToCanvas("Plate making");
		assertFalse("a node without warning outputs has none to change", changeOutputs(view).isEnabled());

		view.dragToCanvas("sendmail");
		JMenuItem item = changeOutputs(view);
		SwingUtilities.invokeLater(() -> item.doClick());
		AtomicReference<WFE_TParamDialog> dialog = new AtomicReference<WFE_TParamDialog>();
		WCWF_TTestView.waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof WFE_TParamDialog && w.isVisible() && !all(w, JRadioButton.class).isEmpty())
					dialog.set((WFE_TParamDialog) w);
			return dialog.get() != null;
		});
		onEdt(() -> {
			JRadioButton dedicated = all(dialog.get(), JRadioButton.class).get(2);
			assertEquals("the node's policy is shown", true, dedicated.isSelected());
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
