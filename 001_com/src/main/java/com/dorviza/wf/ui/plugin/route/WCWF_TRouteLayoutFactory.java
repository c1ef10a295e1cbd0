/*
 * Creates and caches the layouts used to edit route attributes and their rules. Attribute layouts
 * are made by reflection from each route's layout class name and cached by attribute ID. Unmatched
 * rules get a layout cached by rule class name, and other rules take theirs from their attribute's
 * layout. New layouts receive whatever context setContext last stored, and reset drops every
 * cached layout.
 */
package com.dorviza.wf.ui.plugin.route;

import com.dorviza.webcenter.wfe.ui.WCWF_IViewContext;
import com.dorviza.wf.route.WCWF_TWCBaseRoute;
import com.dorviza.wf.route.WFR_TRouteAttribute;
import com.dorviza.wf.route.WFR_TRouteRule;
import com.dorviza.wf.route.WFR_TRouteUnmatchedRule;

import java.lang.reflect.Constructor;
import java.util.HashMap;

public class WCWF_TRouteLayoutFactory implements WFE_IRouteLayoutFactory {

    private HashMap<String, WFE_IRouteAttributeLayout> mCachedAttributeLayouts = new HashMap<String, WFE_IRouteAttributeLayout>();
    private HashMap<String, WFE_IRouteRuleLayout> mCachedRuleLayouts = new HashMap<String, WFE_IRouteRuleLayout>();
    WCWF_IViewContext iContext;
    public void setContext(WCWF_IViewContext context) {
	iContext = context;
    }
    

    public WFE_IRouteAttributeLayout getAttributeLayout(WFR_TRouteAttribute inAttribute) {

	if (inAttribute == null) {
	    return null;
	}
	String theID = inAttribute.getID();
	if (mCachedAttributeLayouts.containsKey(theID)) {
	    return mCachedAttributeLayouts.get(theID);
	}
	WFE_IRouteAttributeLayout theNewLayout = null;

	if (inAttribute instanceof WCWF_TWCBaseRoute) {
	    WCWF_TWCBaseRoute inRoute = (WCWF_TWCBaseRoute) inAttribute;
	    try {
		@SuppressWarnings("rawtypes")
		Class cl;
		cl = Class.forName(inRoute.getLayoutClassName());
		@SuppressWarnings("rawtypes")
		Constructor[] allConstructors = cl.getConstructors();
		for (@SuppressWarnings("rawtypes") Constructor co : allConstructors) {
		    @SuppressWarnings("rawtypes")
		    Class[] paramTypes = co.getParameterTypes();
		    // The first public constructor that takes three parameters is called with the route,
		    // this factory and the context; a class that is not a WCWF_TWCBaseRouteLayout fails
		    // the cast.
		    if (paramTypes.length == 3) {
			theNewLayout = (WCWF_TWCBaseRouteLayout) co.newInstance(inRoute, this, iContext);
			break;
		    }
		}
	    } catch (Exception ex) {
		System.out.println(String.format("[ROUTE PANEL] Can't find layouter for %s", inAttribute.getID()));
		ex.printStackTrace();
	    }
	}

	if (theNewLayout != null) {
	    mCachedAttributeLayouts.put(theID, theNewLayout);
	}
	return theNewLayout;
    }

    public WFE_IRouteRuleLayout getRuleLayout(WFR_TRouteRule inRule, WFR_TRouteAttribute inAttribute) {
	String theID = inRule.getClass().getName();
	if (mCachedRuleLayouts.containsKey(theID)) {
	    return mCachedRuleLayouts.get(theID);
	}
	WFE_IRouteRuleLayout theNewLayout = null;
	if (inRule instanceof WFR_TRouteUnmatchedRule) {
	    theNewLayout = new WFE_TRouteUnmatchedRuleLayout();
	    if (theNewLayout != null) {
		mCachedRuleLayouts.put(theID, theNewLayout);
	    }
	    return theNewLayout;
	} else {
	    // Rule layouts for other rules are not cached here; the attribute layout decides whether
	    // it reuses one.
	    return getAttributeLayout(inAttribute).getRuleLayout();
	}

    }

    public void reset() {
	mCachedAttributeLayouts.clear();
	mCachedRuleLayouts.clear();
    }

}
