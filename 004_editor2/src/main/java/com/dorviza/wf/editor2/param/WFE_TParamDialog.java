/*
 * Modal OK/cancel dialog that hosts one parameter panel. setWFNodeParamPanel installs the panel,
 * sizes the dialog to at least 400 by 300 and centres it. showModal then blocks until OK or cancel
 * and returns which one closed the dialog. The panel decides whether each button closes it, and it
 * can enable or disable the OK button through an action that the dialog hands to it.
 */
package com.dorviza.wf.editor2.param;

import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.dorviza.wf.editor2.loc.WFE_TLoc;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class WFE_TParamDialog
    extends BG_TOptionDialog {

    public static final int OPTION_OK = 0;
    public static final int OPTION_CANCEL = 1;
    private static final Dimension MINIMUM_SIZE = new Dimension(400, 300);

    private WFE_TAbstractParamPanel iParamPanel = null;
    private Action iOKAction;
    private OKActionPropertyChangeHandler iOKActionPropertyChangeHandler;
    /**
     * Stays -1 until yes or cancel succeeds.
     */
    private int iOption = -1;
    private Insets iSystemInsets;

    public WFE_TParamDialog(Dialog aParent) {
        super(aParent);
        init();
    }

    public WFE_TParamDialog(Frame aParent) {
        super(aParent);
        init();
    }

    public void setWFNodeParamPanel(WFE_TAbstractParamPanel aPanel) {

        // Panels that opt out of system insets get a zero margin; the default margin is captured
        // in init.
        if (aPanel.useSystemInsets())
            setContentInsets(iSystemInsets);
        else
            setContentInsets(new Insets(0,0,0,0));

        iParamPanel = aPanel;
        iParamPanel.setOKAction(iOKAction);
        setContent(iParamPanel);
        pack();

        Dimension d = getSize();
        System.out.println("param dialog size: " + d);
        // The packed size is raised to the minimum on each axis separately; for example, 500 by
        // 200 becomes 500 by 300.
        if (d.width < MINIMUM_SIZE.width
            || d.height < MINIMUM_SIZE.height)
        {
            if (d.width < MINIMUM_SIZE.width)
                d.width = MINIMUM_SIZE.width;
            if (d.height < MINIMUM_SIZE.height)
                d.height = MINIMUM_SIZE.height;
            setSize(d);
        }

        setLocationRelativeTo(null);
    }

    public void dispose() {
        iParamPanel.dispose();
        iOKAction.removePropertyChangeListener(iOKActionPropertyChangeHandler);
        super.dispose();
    }

    public int showModal() {
        setModal(true);
        setVisible(true);
        // setVisible blocks while the modal dialog is shown, so this reads the choice after the
        // dialog closes.
        return iOption;
    }

    public int getOptionExt() {
        return iOption;
    }

    public void yes() {
        // Sending focus-lost first lets a field that commits its text on focus loss do so before
        // the panel reads it.
        Component aFocussedComponent = getFocusOwner();
        if (aFocussedComponent != null)
            aFocussedComponent.dispatchEvent(
                new FocusEvent(aFocussedComponent, FocusEvent.FOCUS_LOST));

        // A false return keeps the dialog open and leaves the option unchanged.
        if (iParamPanel.notifyOK()) {
            iOption = WFE_TParamDialog.OPTION_OK;
            super.yes();
        }
    }

    public void cancel() {
        if (iParamPanel.notifyCancel()) {
            iOption = WFE_TParamDialog.OPTION_CANCEL;
            super.cancel();
        }
    }

    private void init() {
        getYesButton().setVisible(true);
        getYesButton().setText(WFE_TLoc.translate("wfedit.btn.ok"));
        getCancelButton().setVisible(true);

        iSystemInsets = getContentInsets();

        iOKActionPropertyChangeHandler =
            new OKActionPropertyChangeHandler();

        // Does nothing when fired; panels toggle its enabled state, and the handler below mirrors
        // that state onto the OK button.
        iOKAction = new AbstractAction() {
          public void actionPerformed(ActionEvent e) {}
        }; // AbstractAction()
        iOKAction.addPropertyChangeListener(iOKActionPropertyChangeHandler);

        setMinimumSize(MINIMUM_SIZE);
    }

    private class OKActionPropertyChangeHandler
        implements PropertyChangeListener {

        public void propertyChange(PropertyChangeEvent e) {
            if ("enabled".equals(e.getPropertyName())) {
                getYesButton().setEnabled(((Boolean) e.getNewValue()).booleanValue());
            }
        }

    }
}
