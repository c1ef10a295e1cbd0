/*
 * Parameter panel that hosts one multi-attribute table editor filling its whole area. Drawing and
 * OK are passed on to that editor, and cancel leaves everything unchanged.
 */
package com.dorviza.wf.ui.plugin.param;

import com.dorviza.wf.editor2.model.WFE_TWFNode;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

public class WCWF_TAttributesPanel extends WCWF_TAbstractParamPanel {

	WCWF_TMultiAttributesPanel multiAttributesPanel;

	@Override
	public void setWFNode(WFE_TWFNode n) {
		// The superclass call comes first because it assigns iNode, which the table panel is built
		// from.
		super.setWFNode(n);
		multiAttributesPanel = new WCWF_TMultiAttributesPanel(iNode);

		// removeAll clears out the loading label that the superclass just added.
		removeAll();
		setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1;
		gbc.weighty = 1;
		add(multiAttributesPanel, gbc);
	}

	@Override
	public void drawComponents() {
		multiAttributesPanel.drawComponents();
	}

	@Override
	public boolean notifyOK() {
		multiAttributesPanel.notifyOK();
		return true;
	}

	@Override
	public boolean notifyCancel() {
		return true;
	}

	@Override
	public void dispose() {

	}

}
