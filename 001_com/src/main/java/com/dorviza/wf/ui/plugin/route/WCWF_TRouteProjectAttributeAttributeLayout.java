/*
 * Edits route rules on a project attribute, choosing the rule editor from the attribute's
 * restricted value set and data type. When the user picks another attribute in the selector, the
 * matching attribute from the view context's actions is looked up by name, and its restricted set
 * and type are copied onto the route attribute. If either changed, the cached rule layout is
 * dropped and the panel repainted, so the next request builds a fitting one.
 */
package com.dorviza.wf.ui.plugin.route;

import com.dorviza.webcenter.wfe.ui.WCWF_IViewContext;
import com.dorviza.wf.route.WCWF_TProjectAttributeWrapper;
import com.dorviza.wf.route.WCWF_TRouteProjectAttributeAttribute;
import com.dorviza.wf.route.WCWF_TWCBaseRoute;

import java.awt.event.ActionEvent;

public class WCWF_TRouteProjectAttributeAttributeLayout extends WCWF_TWCBaseRouteLayout {
    private WFE_IRouteRuleLayout mRuleLayout = null;

    public WCWF_TRouteProjectAttributeAttributeLayout(WCWF_TWCBaseRoute inFileNameAttribute,
	    WCWF_TRouteLayoutFactory inLayoutFactory, WCWF_IViewContext context) {
	super(inFileNameAttribute, inLayoutFactory, context);
    }

    public WFE_IRouteRuleLayout getRuleLayout() {
	if (mRuleLayout == null) {
	    WCWF_TRouteProjectAttributeAttribute attribute = (WCWF_TRouteProjectAttributeAttribute) mAttribute;
	    // A non-empty restricted set wins over the type; otherwise FLOAT or NUMBER gives a numeric
	    // editor, DATETIME a date editor, and any other type a string editor.
	    if (attribute.getRestrictedSet() != null && !attribute.getRestrictedSet().isEmpty()) {
		mRuleLayout = new WCWF_TRouteEnumRuleLayout();
	    } else {
		String type = attribute.getType();
		if (type.equals("FLOAT") || type.equals("NUMBER")) {
		    mRuleLayout = new WFE_TRouteNumericRuleLayout(null);
		} else if (type.equals("DATETIME")) {
		    mRuleLayout = new WCWF_TRouteDateRuleLayout();
		} else {
		    mRuleLayout = new WFE_TRouteStringRuleLayout();
		}
	    }
	}
	return mRuleLayout;
    }

	@Override
    public void actionPerformed(ActionEvent event) {
	// The base handling runs first, before the attribute is synced to the new selection.
	super.actionPerformed(event);
	if (event.getSource() == mJobParam) {
	    WCWF_IWCBaseRouteListInterface selected = (WCWF_IWCBaseRouteListInterface) mJobParam.getSelectedItem();
	    if (selected != null) {
		WCWF_TProjectAttributeWrapper match = null;
		WCWF_TProjectAttributeWrapper[] attributes = iContext.getActions().getAttributes();
		for (int i = 0; i < attributes.length; i++) {
		    WCWF_TProjectAttributeWrapper wrapper = attributes[i];
		    if (wrapper.getName().equals(selected.getName())) {
			match = wrapper;
			break;
		    }
		}
		if (match != null) {
		    WCWF_TRouteProjectAttributeAttribute attribute = (WCWF_TRouteProjectAttributeAttribute) mAttribute;
		    boolean repaint = false;
		    if (!attribute.getRestrictedSet().equals(match.getRestrictedSet())) {
			// The second argument is true exactly when the matched attribute has an empty
			// restricted set.
			attribute.setRestrictedSet(match.getRestrictedSet(), match.getRestrictedSet().size() == 0);
			repaint = true;
		    }
		    if (!attribute.getType().equals(match.getType())) {
			attribute.setType(match.getType());
			repaint = true;
		    }
		    if (repaint) {
			mRuleLayout = null;
			mPanel.repaint();
		    }
		}
	    }
	}
    }

    @Override
    public String getParameterLabel() {
	return "Attribute";
    }

    public WCWF_IWCBaseRouteListInterface[] FetchObjects() {
	// Built once from the view context's attributes, in their order; toString gives the localized
	// name so the selector shows it.
	if (iObjects == null) {
	    WCWF_TProjectAttributeWrapper[] attributes = iContext.getActions().getAttributes();
	    iObjects = new WCWF_IWCBaseRouteListInterface[attributes.length];
	    for (int i = 0; i < attributes.length; i++) {
		final WCWF_TProjectAttributeWrapper wrapper = attributes[i];
		iObjects[i] = new WCWF_IWCBaseRouteListInterface() {

		    @Override
		    public String getName() {
			return wrapper.getName();
		    }

		    @Override
		    public String getLocName() {
			return wrapper.getLocName();
		    }
		    @Override
		    public String toString() {
			return getLocName();
		    }
		};
	    }
	}
	return iObjects;
    }
}
