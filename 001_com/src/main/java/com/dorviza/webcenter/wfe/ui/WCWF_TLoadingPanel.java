/*
 * A Swing panel that shows one initially empty label at the top inside a 10-pixel empty margin;
 * setLoadingText replaces its text.
 */
package com.dorviza.webcenter.wfe.ui;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class WCWF_TLoadingPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private JLabel label;

	public WCWF_TLoadingPanel() {
		super();
		label = new JLabel();
		this.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		this.setLayout(new BorderLayout());

		this.add(label, BorderLayout.NORTH);
	}

	public void setLoadingText(String text) {
		this.label.setText(text);

	}
}
