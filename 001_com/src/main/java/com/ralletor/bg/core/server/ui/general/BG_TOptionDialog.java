/*
 * Lays out a root panel with the content container in the centre and the button bar container in
 * the south, each padded by an empty border built from its insets. Every constructor runs init()
 * after super. init() connects the yes and cancel buttons to yes() and cancel() and makes yes the
 * default button. Closing the window is turned into cancel(), so each way of closing the dialog,
 * except the no button, runs through an overridable method. Insets are cloned on the way in and
 * out, so callers cannot change the stored values by mutating their own Insets objects.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * A dialog made of a content component above a BG_TOptionPane (the button bar).
 * The yes button calls yes(), the cancel button and closing the window call cancel();
 * both close the dialog. Subclasses override them to act before they close.
 */
public class BG_TOptionDialog extends BG_TDialog {
	private BG_TOptionPane mOptionPane;
	private JPanel mContentContainer;
	private JPanel mOptionPaneContainer;
	/**
	 * The top is 0 because the button bar's top inset of 12 already gives the gap between content
	 * and buttons.
	 */
	private Insets mContentInsets = new Insets(12, 12, 0, 12);
	private Insets mOptionPaneInsets = new Insets(12, 12, 12, 12);

	public BG_TOptionDialog(Dialog owner) {
		super(owner);
		init();
	}

	public BG_TOptionDialog(Frame owner) {
		super(owner);
		init();
	}

	public BG_TOptionDialog(Dialog owner, String title, boolean modal) {
		super(owner, title, modal);
		init();
	}

	public BG_TOptionDialog(Frame owner, String title, boolean modal) {
		super(owner, title, modal);
		init();
	}

	private void init() {
		mOptionPane = new BG_TOptionPane();
		mOptionPane.getYesButton().addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				yes();
			}
		});
		mOptionPane.getCancelButton().addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancel();
			}
		});

		mContentContainer = new JPanel(new BorderLayout());
		mContentContainer.setBorder(new EmptyBorder(mContentInsets));
		mOptionPaneContainer = new JPanel(new BorderLayout());
		mOptionPaneContainer.setBorder(new EmptyBorder(mOptionPaneInsets));
		mOptionPaneContainer.add(mOptionPane, BorderLayout.CENTER);

		JPanel root = new JPanel(new BorderLayout());
		root.add(mContentContainer, BorderLayout.CENTER);
		root.add(mOptionPaneContainer, BorderLayout.SOUTH);
		setContentPane(root);

		// Enter in the dialog presses the yes button, and so calls yes().
		getRootPane().setDefaultButton(mOptionPane.getYesButton());
		// The window does not close by itself. windowClosing calls cancel(), and cancel() disposes
		// it, so an override of cancel() that does not call super keeps the window open.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				cancel();
			}
		});
	}

	public JButton getYesButton() {
		return mOptionPane.getYesButton();
	}

	/**
	 * This class adds no listener to the no button; a subclass wires it, as BG_TAlertDialog does.
	 */
	public JButton getNoButton() {
		return mOptionPane.getNoButton();
	}

	public JButton getCancelButton() {
		return mOptionPane.getCancelButton();
	}

	/** the yes button was pressed: closes the dialog */
	public void yes() {
		dispose();
	}

	/** the cancel button was pressed or the window closed: closes the dialog */
	public void cancel() {
		dispose();
	}

	public void setContent(Component inContent) {
		// Only one content component is kept; null leaves the area empty.
		mContentContainer.removeAll();
		if (inContent != null)
			mContentContainer.add(inContent, BorderLayout.CENTER);
		// Revalidating lets a dialog that is already showing lay out the new content.
		mContentContainer.revalidate();
	}

	public void addActionButton(JButton inButton) {
		mOptionPane.addActionButton(inButton);
	}

	public Insets getContentInsets() {
		// Returns a copy, so changing it does not alter the stored insets or the border.
		return (Insets) mContentInsets.clone();
	}

	public void setContentInsets(Insets inInsets) {
		// Stores a copy and rebuilds the border, since the old EmptyBorder keeps the old sizes.
		mContentInsets = (Insets) inInsets.clone();
		mContentContainer.setBorder(new EmptyBorder(mContentInsets));
		mContentContainer.revalidate();
	}

	public Insets getOptionPaneInsets() {
		return (Insets) mOptionPaneInsets.clone();
	}

	public void setOptionPaneInsets(Insets inInsets) {
		// Same as for the content insets: copy, new border, then revalidate.
		mOptionPaneInsets = (Insets) inInsets.clone();
		mOptionPaneContainer.setBorder(new EmptyBorder(mOptionPaneInsets));
		mOptionPaneContainer.revalidate();
	}
}
