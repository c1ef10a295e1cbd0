/*
 * Supplies table cells for numeric rules. One WFE_TNumericRuleWrapper per rule is created on
 * demand, cached and reused for both rendering and editing, and decorated again for each call's
 * selection and focus. The units given to the constructor go to every wrapper it creates. Rules of
 * other types get null.
 */
package com.dorviza.wf.ui.plugin.route;

import com.dorviza.wf.route.WFR_TRouteNumericRule;
import com.dorviza.wf.route.WFR_TRouteRule;

import java.awt.Component;
import java.util.Hashtable;

import javax.swing.JTable;

/**
 * A class to render numeric rules.
 * 
 */
class WFE_TRouteNumericRuleLayout implements WFE_IRouteRuleLayout{

    /**
     * Keyed by the rule through equals and hashCode. Entries are only added, so each wrapper stays
     * as long as this layout.
     */
    private Hashtable<WFR_TRouteNumericRule, WFE_TNumericRuleWrapper> mCache = new Hashtable<WFR_TRouteNumericRule, WFE_TNumericRuleWrapper>();

    /**
     * Null makes every wrapper use plain numeric fields instead of unit fields.
     */
    private String[]                                                  mUnits  = null;

    /**
     * Constructor.
     * 
     * @param inUnits
     *            The units, if any
     */
    public WFE_TRouteNumericRuleLayout(String[] inUnits){
        mUnits = inUnits;
    }

    @Override
    public boolean isReadOnly(WFR_TRouteRule inRule){
        return false;
    }

    @Override
    public Component editTableCell(JTable inTable, WFR_TRouteRule inRule, boolean isSelected){
        // Editing reuses rendering and always passes hasFocus as true.
        return renderTableCell(inTable, inRule, isSelected, true);
    }

    @Override
    public Component renderTableCell(JTable inTable, WFR_TRouteRule inRule, boolean isSelected, boolean hasFocus){
        if(!(inRule instanceof WFR_TRouteNumericRule)){
            return null;
        }

        WFE_TNumericRuleWrapper theWrapper = getWrapperForRule((WFR_TRouteNumericRule) inRule);
        // The shared cached wrapper must be decorated again on each call, because the same
        // component is returned for different selection and focus states.
        WFE_TRouteTableRuleCellRenderer.decorateForRendering(theWrapper, inTable, isSelected, hasFocus);

        return theWrapper;
    }

    private WFE_TNumericRuleWrapper getWrapperForRule(WFR_TRouteNumericRule inRule){
        WFE_TNumericRuleWrapper theWrapper = mCache.get(inRule);
        if(theWrapper == null){
            theWrapper = new WFE_TNumericRuleWrapper(inRule, mUnits);
            mCache.put(inRule, theWrapper);
        }
        return theWrapper;
    }

}
