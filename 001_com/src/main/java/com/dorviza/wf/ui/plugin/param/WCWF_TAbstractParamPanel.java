/*
 * Base panel for a workflow node's parameters: setting the node shows a "Loading" label and starts
 * a background thread that makes the application load its parameters. When loading finishes, work
 * is queued on the Swing event thread to let the subclass draw its components, hide the label and
 * repack the enclosing dialog.
 */
package com.dorviza.wf.ui.plugin.param;

import com.dorviza.wf.editor2.model.WFE_TWFNode;
import com.dorviza.wf.editor2.param.WFE_TAbstractParamPanel;
import com.dorviza.wf.editor2.param.WFE_TParamDialog;
import com.dorviza.wf.ui.plugin.model.WCWF_TWCAutoNode;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public abstract class WCWF_TAbstractParamPanel extends WFE_TAbstractParamPanel {

	protected WCWF_TWCAutoNode iNode;

	@Override
	public void setWFNode(WFE_TWFNode n) {
		// The node must be a WCWF_TWCAutoNode, or this cast throws ClassCastException.
		this.iNode = (WCWF_TWCAutoNode) n;
		showInitializingDialog();
	}

	JLabel dialog;

	protected void showInitializingDialog() {
		System.out.println("Show waiting dialog");
		dialog = new JLabel("Loading");
		dialog.setVisible(true);
		add(dialog);

		// Parameters are loaded off the event thread; the UI is drawn once they are available.
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				iNode.getContext().getApplicationHandler().ensureParameters();
				doUpdateUI();
			}
		});
		t.start();

	}

	private void doUpdateUI() {
		final WFE_TParamDialog topFrame = (WFE_TParamDialog) SwingUtilities
				.getWindowAncestor(this);
		try {
			// drawComponents runs only after ensureParameters has returned, so subclasses can rely
			// on the parameters being loaded; it is queued here because Swing components are
			// updated on the event thread.
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					drawComponents();
					dialog.setVisible(false);
					updateUI();
					// topFrame is null when the panel is not yet inside a window; pack resizes the
					// dialog to fit the newly drawn content.
					if (topFrame != null) {
						topFrame.pack();
					}
				}
			});
		} catch (Exception e) {
			System.err.println("Failed to update UI");
			e.printStackTrace();
		}
	}

	public abstract void drawComponents();

}
