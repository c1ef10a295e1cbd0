/*
 * Declares a panel type that inherits all its behaviour unchanged from WCWF_TWCAutoNodePanel.
 */
package com.dorviza.webcenter.wfe.ui.wfeditor;

import com.dorviza.wf.ui.plugin.param.WCWF_TWCAutoNodePanel;

public class WCWF_TWCTaskPanel extends WCWF_TWCAutoNodePanel {

}
