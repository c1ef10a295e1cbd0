/*
 * Placeholder panel for nodes without parameters: it shows nothing and accepts both OK and cancel.
 */
package com.dorviza.wf.editor2.param;

import com.dorviza.wf.editor2.model.WFE_TWFNode;

public class WFE_TDefaultParamPanel extends WFE_TAbstractParamPanel {

    public void setWFNode(WFE_TWFNode aWFNode) {}
    public boolean notifyOK() { return true; }
    public boolean notifyCancel() { return true; }
    public void dispose() {}
}
