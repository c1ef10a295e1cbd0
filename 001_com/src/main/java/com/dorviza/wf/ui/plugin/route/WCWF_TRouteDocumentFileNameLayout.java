/*
 * Adds to the base route layout a checkbox whose state is read from and written back to the
 * document-name attribute's include-extension flag. Rules are edited as strings, and no object
 * list is offered.
 */
package com.dorviza.wf.ui.plugin.route;

import com.dorviza.webcenter.wfe.shared.Loc;
import com.dorviza.webcenter.wfe.ui.WCWF_IViewContext;
import com.dorviza.wf.route.WCWF_TRouteDocumentName;
import com.dorviza.wf.route.WCWF_TWCBaseRoute;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.border.EmptyBorder;

public class WCWF_TRouteDocumentFileNameLayout extends WCWF_TWCBaseRouteLayout {
    
    private JCheckBox mIncludeExtension = null;

    public WCWF_TRouteDocumentFileNameLayout(WCWF_TWCBaseRoute inFileNameAttribute,
	    WCWF_TRouteLayoutFactory inLayoutFactory, WCWF_IViewContext context) {
	super(inFileNameAttribute, inLayoutFactory, context);
	// The checkbox starts from the attribute's stored flag and gets 10 pixels of bottom padding,
	// and this layout listens for its clicks.
	mIncludeExtension = new JCheckBox(Loc.translate("wfui.route.panel.ignoreextension"),
	((WCWF_TRouteDocumentName)mAttribute).getIncludeExtension());
	mIncludeExtension.addActionListener(this);
	mIncludeExtension.setBorder(new EmptyBorder(0,0,10,0));
    }
    
    @Override
    public String getParameterLabel() {
	return "File name";
    }

    @Override
    public void actionPerformed(ActionEvent event) {
	// Checkbox events update the attribute directly, and all other events go to the base layout.
	if (event.getSource() == mIncludeExtension) {
	    ((WCWF_TRouteDocumentName)mAttribute).setIncludeExtension(mIncludeExtension.isSelected());
	}
	else {
	    super.actionPerformed(event);
	}
    }

    public WFE_IRouteRuleLayout getRuleLayout() {
	return new WFE_TRouteStringRuleLayout();
    }

    public WCWF_IWCBaseRouteListInterface[] FetchObjects() {
        return null;
    }

    @Override
    JCheckBox[] getOtherChecks() {
	return new JCheckBox[] { mIncludeExtension };
    }



}
