/*
 * Edits route rules on project fields as strings, offering as choices the project attribute names
 * from the application handler, each shown by its translated name.
 */
package com.dorviza.wf.ui.plugin.route;

import com.dorviza.webcenter.wfe.shared.Loc;
import com.dorviza.webcenter.wfe.ui.WCWF_IViewContext;
import com.dorviza.wf.route.WCWF_TRouteProjectFieldAttribute;

import java.util.ArrayList;

public class WCWF_TRouteProjectFieldAttributeLayout extends WCWF_TWCBaseRouteLayout {
    
    private WFE_IRouteRuleLayout mRuleLayout = null;

    public WCWF_TRouteProjectFieldAttributeLayout(WCWF_TRouteProjectFieldAttribute inFileNameAttribute,
	    WCWF_TRouteLayoutFactory inLayoutFactory, WCWF_IViewContext context) {
	super(inFileNameAttribute, inLayoutFactory, context);
    }

    public WFE_IRouteRuleLayout getRuleLayout() {
	// One string rule layout is created on first use and reused.
	if (mRuleLayout == null) {
	    mRuleLayout = new WFE_TRouteStringRuleLayout();
	}
	return mRuleLayout;
    }

    public WCWF_IWCBaseRouteListInterface[] FetchObjects() {
	// The list is built on the first call and cached in iObjects, so later changes to the project
	// attributes are not picked up.
	if (iObjects == null) {
	    String[] atts = iContext.getApplicationHandler().getProjectAttributes();
	    // The due date field is left out of the list
	    ArrayList<WCWF_IWCBaseRouteListInterface> fields = new ArrayList<WCWF_IWCBaseRouteListInterface>();
	    for (int i = 0; i < atts.length; i++) {
		String attribute = atts[i];
		if (!attribute.equals("projduedate")) {
		    fields.add(new listInterface(attribute));
		}
	    }
	    iObjects = fields.toArray(new WCWF_IWCBaseRouteListInterface[0]);
	}
	return iObjects;
    }

    @Override
    public String getParameterLabel() {
	return "Field";
    }



    /**
     * Translates the name once when created, and toString returns that translation so list
     * controls display it.
     */
    class listInterface implements WCWF_IWCBaseRouteListInterface {
	String iName;
	String iLocName;
	
	public listInterface(String name) {
		iName = name;
		iLocName = Loc.translate(name);
	}

	@Override
	public String getName() {
	    return iName;
	}

	@Override
	public String getLocName() {
	    return iLocName;
	}
	@Override
	public String toString() {
	    return getLocName();
	}

    }

}
