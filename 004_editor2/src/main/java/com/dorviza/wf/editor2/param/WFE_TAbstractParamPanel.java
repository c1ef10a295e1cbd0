/*
 * Base Swing panel for editing one workflow node's parameters inside a dialog; subclasses load a
 * node, commit or discard edits, and release listeners, while the owning dialog injects the OK
 * action.
 */
package com.dorviza.wf.editor2.param;

import com.dorviza.wf.editor2.model.WFE_TWFNode;
import com.dorviza.wf.editor2.privileges.WFE_IPrivileges;

import javax.swing.Action;
import javax.swing.JPanel;

public abstract class WFE_TAbstractParamPanel extends JPanel {

    private Action iOKAction = null;
    private WFE_IPrivileges iPrivileges = null;

    public void setPrivileges(WFE_IPrivileges aPrivileges) {
        iPrivileges = aPrivileges;
    }

    protected WFE_IPrivileges getPrivileges() {
        return iPrivileges;
    }

    public abstract void setWFNode(WFE_TWFNode aWFNode);
    public abstract boolean notifyOK();
    public abstract boolean notifyCancel();
    public abstract void dispose();

    protected Action getOKAction() {
        return iOKAction;
    }

    public boolean useSystemInsets() {
        return true;
    }

    /**
     * Package-private, so only code in this package can hand over the OK action.
     */
    void setOKAction(Action aOKAction) {
        iOKAction = aOKAction;
    }

}
