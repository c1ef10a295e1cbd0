/*
 * Data splitter variant that reports null as its parameter panel class name.
 */
package com.dorviza.webcenter.wfe.ui.wfeditor;

import com.dorviza.wf.editor2.model.WFE_TDataSplitter;

public class WCWF_TDataSplitter extends WFE_TDataSplitter {

	public String getParamPanelClassName() {
		return null;
	}
}
