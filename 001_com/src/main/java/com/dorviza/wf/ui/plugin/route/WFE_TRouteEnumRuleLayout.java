/*
 * Supplies table cells for enum rules. Each rule is mapped to one cached WFE_TEnumRuleWrapper that
 * is reused for both rendering and editing and decorated again on every call. The class is public,
 * and its cache and lookup are protected, so a subclass can reuse the cache or change how wrappers
 * are created. Rules of other types get null.
 */
package com.dorviza.wf.ui.plugin.route;

import com.dorviza.wf.route.WFR_TRouteEnumRule;
import com.dorviza.wf.route.WFR_TRouteRule;

import java.awt.Component;
import java.util.Hashtable;

import javax.swing.JTable;

/**
 * A class to render Enum rules.
 * 
 */
public class WFE_TRouteEnumRuleLayout implements WFE_IRouteRuleLayout{

    /**
     * Keyed by the rule's equals and hashCode. Nothing here removes entries.
     */
    protected Hashtable<WFR_TRouteEnumRule, WFE_TEnumRuleWrapper> mCache = new Hashtable<WFR_TRouteEnumRule, WFE_TEnumRuleWrapper>();

    /**
     * Constructor.
     */
    public WFE_TRouteEnumRuleLayout(){
    }

    @Override
    public boolean isReadOnly(WFR_TRouteRule inRule){
        return false;
    }

    @Override
    public Component editTableCell(JTable inTable, WFR_TRouteRule inRule, boolean isSelected){
        // Editing goes through the same path as rendering, with hasFocus fixed to true.
        return renderTableCell(inTable, inRule, isSelected, true);
    }

    @Override
    public Component renderTableCell(JTable inTable, WFR_TRouteRule inRule, boolean isSelected, boolean hasFocus){
        if(!(inRule instanceof WFR_TRouteEnumRule)){
            return null;
        }

        WFE_TEnumRuleWrapper theWrapper = getWrapperForRule((WFR_TRouteEnumRule) inRule);
        // The same cached wrapper serves rendering and editing, so its decoration is refreshed for
        // the current selection and focus on each call.
        WFE_TRouteTableRuleCellRenderer.decorateForRendering(theWrapper, inTable, isSelected, hasFocus);

        return theWrapper;
    }

    /**
     * Creates and stores a wrapper the first time a rule is seen, and returns the stored one after
     * that.
     */
    protected WFE_TEnumRuleWrapper getWrapperForRule(WFR_TRouteEnumRule inRule){
        WFE_TEnumRuleWrapper theWrapper = mCache.get(inRule);
        if(theWrapper == null){
            theWrapper = new WFE_TEnumRuleWrapper(inRule);
            mCache.put(inRule, theWrapper);
        }
        return theWrapper;
    }

}
