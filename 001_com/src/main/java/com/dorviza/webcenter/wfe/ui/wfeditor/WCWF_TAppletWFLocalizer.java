package com.dorviza.webcenter.wfe.ui.wfeditor;

import com.dorviza.wf.editor2.loc.WFE_ILocalizer;

/**
 * Returns every key unchanged and ignores any format arguments.
 */
public class WCWF_TAppletWFLocalizer implements WFE_ILocalizer {

	public String translate(String key) {
		return key;
	}

	public String translate(String key, Object... args) {
		return key;
	}

}
