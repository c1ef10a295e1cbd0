/*
 * Shows a progress monitor's status text and value in a borderless dialog that the window controls
 * cannot close. Setup copies the monitor's total and indeterminate flag into the bar once, shows
 * the current state and then registers the dialog as a change listener. Each later change re-reads
 * the status and value on the event dispatch thread, and dispose unregisters the dialog.
 */
package com.dorviza.webcenter.wfe.ui;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A small undecorated dialog that shows the status and progress bar of a WCWF_TProgressMonitor.
 */
public class WCWF_TProgressDialog extends JDialog implements ChangeListener {

	private static final long serialVersionUID = 1L;

	private WCWF_TProgressMonitor iMonitor;
	private JLabel iLabel = new JLabel(" ");
	private JProgressBar iBar = new JProgressBar();

	public WCWF_TProgressDialog(Frame owner, WCWF_TProgressMonitor monitor) {
		super(owner);
		init(monitor);
	}

	public WCWF_TProgressDialog(Dialog owner, WCWF_TProgressMonitor monitor) {
		super(owner);
		init(monitor);
	}

	private void init(WCWF_TProgressMonitor monitor) {
		iMonitor = monitor;
		setUndecorated(true);
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		JPanel panel = new JPanel(new BorderLayout(0, 8));
		panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(),
				BorderFactory.createEmptyBorder(12, 12, 12, 12)));
		iBar.setMinimum(0);
		// Set only here, from the total the monitor got at construction, so the bar's range never
		// changes afterwards.
		iBar.setMaximum(monitor.getTotal());
		iBar.setIndeterminate(monitor.isIndeterminate());
		panel.add(iLabel, BorderLayout.NORTH);
		panel.add(iBar, BorderLayout.CENTER);
		setContentPane(panel);
		// Runs before registering, so the dialog shows the monitor's state at build time even if
		// no change ever follows.
		update();
		monitor.addChangeListener(this);
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		// Swing components may only be touched on the event dispatch thread, but the monitor calls
		// its listeners on whatever thread called setCurrent.
		if (SwingUtilities.isEventDispatchThread()) {
			update();
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// Reads the monitor when it runs, not when the event fired, so several queued
					// updates all show the latest values.
					update();
				}
			});
		}
	}

	private void update() {
		iLabel.setText(iMonitor.getStatus());
		iBar.setValue(iMonitor.getCurrent());
	}

	@Override
	public void dispose() {
		// Without this the monitor would keep the disposed dialog and go on calling it on every
		// change.
		iMonitor.removeChangeListener(this);
		super.dispose();
	}
}
