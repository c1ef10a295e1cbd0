/*
 * Shows one enum rule as a horizontal row with an operator combo ("is" or "is not") and a value
 * combo. Both combos are built with this wrapper as their TGF_IOptions and the keys "op" and
 * "value". setOption writes the chosen item to the rule and calls fireChange. Fields and
 * getValueDropDown are protected, so a subclass can change how the value list is built. The
 * constructor creates both combos, so the focus methods can rely on them being non-null.
 */
package com.dorviza.wf.ui.plugin.route;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.dorviza.wf.route.WFR_TRouteEnumRule;

import java.awt.Component;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;

/**
 * Wrapper to display and modify Enum rules.
 * 
 */
class WFE_TEnumRuleWrapper extends Box implements TGF_IOptions, WFE_IRouteCellWrapper{

    private static final long serialVersionUID = 1L;
    protected WFR_TRouteEnumRule mRule;
    protected TGC_TComboBox      mOperatorBox      = null;
    protected TGC_TComboBox      mValueBox         = null;
    /**
     * Per instance, unlike the static label arrays of the dimension and numeric wrappers, so these
     * translations are built again for every wrapper.
     */
    protected String[]           mLocalizedOps     = null;
    /**
     * Display labels for mRule.mEnums, index for index, built once by getValueDropDown.
     */
    protected String[]           mLocalizedValues  = null;

    /**
     * Create a new wrapper for a rule.
     * 
     * @param inRule
     *            The rule
     */
    WFE_TEnumRuleWrapper(WFR_TRouteEnumRule inRule){
        super(BoxLayout.LINE_AXIS);
        mRule = inRule;
        add(getOperatorDropDown());
        add(Box.createHorizontalStrut(5));
        add(getValueDropDown());
        add(Box.createHorizontalGlue());
    }

    @Override
    public Object getOption(String key){
        if(key.equals("op")){
            return mRule.getOperator();
        } else if(key.equals("value")){
            return mRule.getValue();
        }
        return null;
    }

    @Override
    public TGFS_TPublicParametersModel getPublicParametersModel(){
        return null;
    }

    @Override
    public Object setOption(String inKey, Object inValue){
        // A value that is not an Operators throws ClassCastException, and a non-String value does
        // the same for "value". Unknown keys leave the rule untouched and return null.
        if(inKey.equals("op")){
            mRule.setOperator((WFR_TRouteEnumRule.Operators) inValue);
            mRule.fireChange();
            return mRule.getOperator();
        } else if(inKey.equals("value")){
            mRule.setValue((String) inValue);
            mRule.fireChange();
            return mRule.getValue();
        }

        return null;
    }

    @Override
    public Component moveFocusToNextComponent(Component inComponent){

        // Only the operator combo has a successor in the tab order. Focus is asked to move to the
        // value combo, and any other component gets null.
        if(inComponent == mOperatorBox){
            mValueBox.requestFocusInWindow();
            return mOperatorBox;
        }
        return null;

    }

    @Override
    public Component requestInitialFocus(){
        if(mOperatorBox.requestFocusInWindow()){
            return mOperatorBox;
        }
        return null;
    }

    private TGC_TComboBox getOperatorDropDown(){

        if(mLocalizedOps == null){
            // Two labels, listed in the order the combo receives Operators.values().
            mLocalizedOps = new String[]{Loc.translate("wfui.route.ruleop.is"), Loc.translate("wfui.route.ruleop.isnot")};
        }

        if(mOperatorBox == null){
            mOperatorBox = new TGC_TComboBox(this, "op", new Vector<WFR_TRouteEnumRule.Operators>(Arrays
                    .asList(WFR_TRouteEnumRule.Operators.values())), mLocalizedOps);
            mOperatorBox.setSelectedItem(mRule.getOperator());

            mOperatorBox.setMinimumSize(mOperatorBox.getPreferredSize());
            mOperatorBox.setMaximumSize(mOperatorBox.getPreferredSize());
        }
        return mOperatorBox;
    }

    protected TGC_TComboBox getValueDropDown(){
        if(mLocalizedValues == null){
            // Without a localization prefix the raw enum strings are shown as they are. With one,
            // each label is the translation of prefix plus value; for example, prefix "a." and
            // value "red" give the key "a.red". An empty mEnums gives an empty list.
            if(mRule.mLocString == null){
                mLocalizedValues = mRule.mEnums.toArray(new String[0]);
            } else{
                mLocalizedValues = new String[mRule.mEnums.size()];
                for(int i = 0; i < mRule.mEnums.size(); i++){
                    String theLocalString = mRule.mLocString.concat(mRule.mEnums.get(i));
                    mLocalizedValues[i] = Loc.translate(theLocalString);
                }
            }
        }

        if(mValueBox == null){
            // The items are a copy of mEnums and mLocalizedValues supplies their labels at the
            // same indexes. The rule's current value is preselected.
            mValueBox = new TGC_TComboBox(this, "value", new Vector<String>(mRule.mEnums), mLocalizedValues);
            mValueBox.setSelectedItem(mRule.getValue());
        }
        return mValueBox;
    }

}
