/*
 * Supplies table cells for dimension rules. Each rule gets one WFE_TDimensionRuleWrapper, which is
 * created on first request and cached, and the same component serves both rendering and editing.
 * Every call decorates it again for the table's selection and focus state. Rules of any other type
 * get null.
 */
package com.dorviza.wf.ui.plugin.route;

import com.dorviza.wf.route.WFR_TRouteDimensionRule;
import com.dorviza.wf.route.WFR_TRouteRule;

import java.awt.Component;
import java.util.Hashtable;

import javax.swing.JTable;

/**
 * A class to render dimension rules.
 * 
 */
class WFE_TRouteDimensionRuleLayout implements WFE_IRouteRuleLayout{

    /**
     * Keyed by the rule through its equals and hashCode. Entries are added and never removed here,
     * so a wrapper lives as long as this layout.
     */
    private Hashtable<WFR_TRouteDimensionRule, WFE_TDimensionRuleWrapper> mCache = new Hashtable<WFR_TRouteDimensionRule, WFE_TDimensionRuleWrapper>();

    /**
     * Handed to every wrapper this layout creates, so all of them share the same unit choice.
     */
    private String[]                                                      mUnits  = null;

    /**
     * Constructor.
     * 
     * @param inUnits
     *            The units, if any
     */
    public WFE_TRouteDimensionRuleLayout(String[] inUnits){
        mUnits = inUnits;
    }

    @Override
    public boolean isReadOnly(WFR_TRouteRule inRule){
        return false;
    }

    @Override
    public Component editTableCell(JTable inTable, WFR_TRouteRule inRule, boolean isSelected){
        // Editing reuses the rendering path and always passes hasFocus as true.
        return renderTableCell(inTable, inRule, isSelected, true);
    }

    @Override
    public Component renderTableCell(JTable inTable, WFR_TRouteRule inRule, boolean isSelected, boolean hasFocus){
        if(!(inRule instanceof WFR_TRouteDimensionRule)){
            return null;
        }

        WFE_TDimensionRuleWrapper theWrapper = getWrapperForRule((WFR_TRouteDimensionRule) inRule);
        // The cached wrapper is shared between rendering and editing, so its appearance is set
        // again for the current state on every call.
        WFE_TRouteTableRuleCellRenderer.decorateForRendering(theWrapper, inTable, isSelected, hasFocus);

        return theWrapper;
    }

    private WFE_TDimensionRuleWrapper getWrapperForRule(WFR_TRouteDimensionRule inRule){
        WFE_TDimensionRuleWrapper theWrapper = mCache.get(inRule);
        if(theWrapper == null){
            theWrapper = new WFE_TDimensionRuleWrapper(inRule, mUnits);
            mCache.put(inRule, theWrapper);
        }
        return theWrapper;
    }

}
