/*
 * Edits route rules on project status as an enum choice labelled with status names, with no
 * case-sensitive option and no object list.
 */
package com.dorviza.wf.ui.plugin.route;

import com.dorviza.webcenter.wfe.ui.WCWF_IViewContext;
import com.dorviza.webcenter.wfe.ui.webcenter.WCWF_TProjectStatusWrapper;
import com.dorviza.wf.route.WCWF_TRouteProjectStatusAttribute;

import java.util.ArrayList;

public class WCWF_TRouteProjectStatusAttributeLayout extends WCWF_TWCBaseRouteLayout {
    private WFE_IRouteRuleLayout mRuleLayout = null;

    public WCWF_TRouteProjectStatusAttributeLayout(WCWF_TRouteProjectStatusAttribute inAttribute, WCWF_TRouteLayoutFactory inLayoutFactory, WCWF_IViewContext context) {
	super(inAttribute, inLayoutFactory, context);
    }

    @Override
    public boolean hasCaseSensitive() {
	return false;
    }

    @Override
    public WCWF_IWCBaseRouteListInterface[] FetchObjects() {
	return null;
    }

    @Override
    public String getParameterLabel() {
	return "Status";
    }

    public WFE_IRouteRuleLayout getRuleLayout() {
	// Built once on first request: the status names, in the order the application handler returns
	// them, become the enum layout's labels, which are matched to the rule's values by position.
	if (mRuleLayout == null) {
	    ArrayList<WCWF_TProjectStatusWrapper> stats = iContext.getApplicationHandler().getProjectStatusses();
	    ArrayList<String> locs = new ArrayList<>(stats.size());
	    for (int i = 0; i < stats.size(); i++) {
		locs .add(stats.get(i).getStatusName());
	    }
	    mRuleLayout = new WCWF_TRouteEnumRuleLayout(locs);
	}
	return mRuleLayout;
    }

}
