/*
 * Edits the error policy of a data-collector node with two mutually exclusive radio buttons.
 * setWFNode keeps the node and copies its policy into a scratch model, the radio listener writes
 * each click into that scratch model, and notifyOK copies it back to the node, while cancel leaves
 * the node as it was. setWFNode must run before any button click, because the listener writes into
 * the scratch model that setWFNode creates.
 */
package com.dorviza.wf.editor2.param;

import com.dorviza.wf.editor2.loc.WFE_TLoc;
import com.dorviza.wf.editor2.model.WFE_TDataCollector;
import com.dorviza.wf.editor2.model.WFE_TWFNode;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class WFE_TDataCollectorParamPanel
    extends WFE_TAbstractParamPanel {

    /**
     * The node being edited; only notifyOK writes to it.
     */
    private WFE_TDataCollector iCanvasModel = null;
    /**
     * Scratch copy holding the pending policy, so clicks leave the node untouched until OK.
     */
    private WFE_TDataCollector iPanelModel = null;
    private JRadioButton iRBFailOnErrors;
    private JRadioButton iRBIgnoreErrors;

    public WFE_TDataCollectorParamPanel() {
        init();
    }

    public void setWFNode(WFE_TWFNode aWFNode) {
        iCanvasModel = (WFE_TDataCollector) aWFNode;

        iPanelModel = new WFE_TDataCollector();
        iPanelModel.setErrorPolicy(iCanvasModel.getErrorPolicy());

        // A policy matching neither string leaves both buttons as they were, and notifyOK then
        // writes that policy back unchanged unless a button is clicked.
        if ("failonerrors".equals(iPanelModel.getErrorPolicy()))
            iRBFailOnErrors.setSelected(true);
        else
        if ("ignoreerrors".equals(iPanelModel.getErrorPolicy()))
            iRBIgnoreErrors.setSelected(true);
    }

    public boolean notifyOK() {
        iCanvasModel.setErrorPolicy(iPanelModel.getErrorPolicy());
        return true;
    }

    public boolean notifyCancel() {
        return true;
    }

    public void dispose() {
        // nothing to do
    }

    private void init() {
        JPanel opt = new JPanel();
        opt.setLayout(new BoxLayout(opt, BoxLayout.PAGE_AXIS));
        opt.setBorder(BorderFactory.createEmptyBorder(5, 10, 0, 0));
        opt.setOpaque(false);

        iRBFailOnErrors = new JRadioButton(WFE_TLoc.translate("wfedit.dc.param.fe"));
        iRBIgnoreErrors = new JRadioButton(WFE_TLoc.translate("wfedit.dc.param.ie"));

        // The action command doubles as the stored policy value, so it must match the strings
        // compared in setWFNode.
        iRBFailOnErrors.setActionCommand("failonerrors");
        iRBIgnoreErrors.setActionCommand("ignoreerrors");

        ErrorPolicyActionListener aErrorPolicyActionListener
            = new ErrorPolicyActionListener();

        iRBFailOnErrors.addActionListener(aErrorPolicyActionListener);
        iRBIgnoreErrors.addActionListener(aErrorPolicyActionListener);

        // Grouping keeps at most one option selected.
        ButtonGroup bg = new ButtonGroup();

        bg.add(iRBFailOnErrors);
        bg.add(iRBIgnoreErrors);

        opt.add(iRBFailOnErrors);
        opt.add(iRBIgnoreErrors);

        setLayout(new GridBagLayout());

        GridBagConstraints cgb = new GridBagConstraints();

        cgb.anchor = GridBagConstraints.LINE_START;
        cgb.gridwidth = GridBagConstraints.REMAINDER;
        cgb.weightx = 1;

        JLabel htl = new JLabel(WFE_TLoc.translate("wfedit.errorpol"));

        add(htl, cgb);

        cgb.anchor = GridBagConstraints.FIRST_LINE_START;
        cgb.weighty = 1.0;

        this.add(opt, cgb);
    }

    private class ErrorPolicyActionListener
        implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            System.out.println(e.getActionCommand());
            iPanelModel.setErrorPolicy(e.getActionCommand());
        }

    }
}
