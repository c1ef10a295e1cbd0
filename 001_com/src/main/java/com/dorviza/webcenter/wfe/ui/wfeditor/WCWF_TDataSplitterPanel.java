package com.dorviza.webcenter.wfe.ui.wfeditor;

import com.dorviza.wf.editor2.model.WFE_TDataSplitter;
import com.dorviza.wf.editor2.model.WFE_TWFNode;
import com.dorviza.wf.editor2.param.WFE_TAbstractParamPanel;

/**
 * Parameter panel for a data splitter: keeps the node it is given, accepts OK and cancel without
 * checks, and disposes nothing.
 */
public class WCWF_TDataSplitterPanel extends WFE_TAbstractParamPanel {

	private WFE_TDataSplitter mSplitter;


	public WCWF_TDataSplitterPanel() {
		super();
		init();
	}

	public void setWFNode(WFE_TWFNode n) {
		// Throws ClassCastException if the node is not a WFE_TDataSplitter.
		mSplitter = (WFE_TDataSplitter) n;
	}

	public boolean notifyOK() {

		return true;
	}

	public boolean notifyCancel() {

		return true;
	}

	public void dispose() {

	}

	private void init() {
	}

}
