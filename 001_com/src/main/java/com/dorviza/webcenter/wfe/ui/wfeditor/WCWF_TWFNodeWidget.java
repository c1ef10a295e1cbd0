/*
 * Subclasses WFE_TWFNodeWidget with a constructor that passes the scene straight through, adding
 * no behaviour of its own.
 */
package com.dorviza.webcenter.wfe.ui.wfeditor;

import com.dorviza.wf.editor2.widget.WFE_TWFNodeWidget;

import org.netbeans.api.visual.widget.Scene;

public class WCWF_TWFNodeWidget extends WFE_TWFNodeWidget {

    public WCWF_TWFNodeWidget(Scene s) {
        super(s);
    }

}
