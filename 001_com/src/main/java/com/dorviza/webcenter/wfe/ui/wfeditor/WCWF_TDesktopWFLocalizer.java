package com.dorviza.webcenter.wfe.ui.wfeditor;

import com.dorviza.webcenter.wfe.shared.Loc;
import com.dorviza.wf.editor2.loc.WFE_ILocalizer;

/**
 * Passes both forms of translate straight to Loc, with format arguments handed through unchanged.
 */
public class WCWF_TDesktopWFLocalizer implements WFE_ILocalizer {

	public String translate(String key) {
		return Loc.translate(key);
	}

	public String translate(String key, Object... args) {
		return Loc.translate(key, args);
	}

}
