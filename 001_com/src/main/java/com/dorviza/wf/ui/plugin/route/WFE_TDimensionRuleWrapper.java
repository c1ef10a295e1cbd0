/*
 * Shows one dimension rule as a single horizontal row: operator combo box, first value field, a "
 * x " label and second value field. Each combo and value field is built with this wrapper as its
 * TGF_IOptions and one of the keys "op", "value1" or "value2". getOption and setOption map those
 * keys straight onto the rule, and every write through setOption ends with the rule's fireChange.
 * The constructor calls the lazy getters once, so the combo and both value fields exist before any
 * focus method runs. mUnits decides whether the value fields are plain numeric fields or unit
 * fields.
 */
package com.dorviza.wf.ui.plugin.route;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TNumericTextField;
import com.ralletor.bg.core.server.ui.tgc.TGC_NumericUnitEditField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TNumericField;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.dorviza.wf.route.WFR_TRouteDimensionRule;

import java.awt.Component;
import java.awt.Dimension;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;

/**
 * Wrapper to display and modify dimension rules.
 * 
 */
class WFE_TDimensionRuleWrapper extends Box implements TGF_IOptions, WFE_IRouteCellWrapper{

    private static final long serialVersionUID = 1L;
    private WFR_TRouteDimensionRule mRule;
    private TGC_TComboBox           mOperatorComboBox   = null;
    private JLabel                  mAndLabel           = null;
    private Component               mValue1Field        = null;
    private Component               mValue2Field        = null;
    /**
     * Static, so the translated labels are built once and shared by every dimension wrapper. It
     * holds six labels and is handed to the combo alongside Operators.values(), so its order pairs
     * with that enum's order.
     */
    private static String[]         sLocalizedOps       = null;
    /**
     * Null means no units, and getValueField then builds plain TGC_TNumericField boxes instead of
     * unit fields.
     */
    private String[]                mUnits              = null;

    /**
     * Create a new wrapper for a rule.
     * 
     * @param inRule
     *            The rule
     * @param inUnits
     *            The units, if any
     */
    WFE_TDimensionRuleWrapper(WFR_TRouteDimensionRule inRule, String[] inUnits){
        super(BoxLayout.LINE_AXIS);
        mRule = inRule;
        mUnits = inUnits;
        // The separator between the two values is a literal " x " and is not translated, unlike
        // the numeric wrapper's "and" label.
        mAndLabel = new JLabel(" x ");
        // The getters create the components on this first call, and the add order fixes the
        // left-to-right layout: operator, value1, label, value2.
        add(getOperatorDropDown());
        add(Box.createHorizontalStrut(5));
        add(getValue1Field());
        add(Box.createHorizontalStrut(5));
        add(mAndLabel);
        add(Box.createHorizontalStrut(5));
        add(getValue2Field());
        // Trailing glue takes up any spare cell width, so the fixed-size components stay packed at
        // the left.
        add(Box.createHorizontalGlue());
    }

    @Override
    public Object getOption(String key){
        // The keys must match the names given to the combo and value fields. Any other key yields
        // null, and a null key throws NullPointerException from equals.
        if(key.equals("op")){
            return mRule.getOperator();
        } else if(key.equals("value1")){
            return mRule.getValue1();
        } else if(key.equals("value2")){
            return mRule.getValue2();
        }
        return null;
    }

    @Override
    public TGFS_TPublicParametersModel getPublicParametersModel(){
        return null;
    }

    @Override
    public Object setOption(String inKey, Object inValue){
        if(inKey.equals("op")){
            mRule.setOperator((WFR_TRouteDimensionRule.Operators) inValue);
            mRule.fireChange();
            return mRule.getOperator();
        } else if(inKey.equals("value1")){
            mRule.setValue1((Double) inValue);
            mRule.fireChange();
            return mRule.getValue1();
        } else if(inKey.equals("value2")){
            mRule.setValue2((Double) inValue);
            mRule.fireChange();
            return mRule.getValue2();
        }
        return null;
    }

    @Override
    public Component moveFocusToNextComponent(Component inComponent){
        BG_TNumericTextField theNumeric1Field;
        BG_TNumericTextField theNumeric2Field;
        // getValueField only ever builds these two component types, so the else branch's cast
        // holds for every field this class creates.
        if(mValue1Field instanceof TGC_TNumericField){
            theNumeric1Field = (TGC_TNumericField) mValue1Field;
        } else{
            TGC_NumericUnitEditField theNumericUnitField = (TGC_NumericUnitEditField) mValue1Field;
            theNumeric1Field = theNumericUnitField.getEditorComponent();
        }

        if(mValue2Field instanceof TGC_TNumericField){
            theNumeric2Field = (TGC_TNumericField) mValue2Field;
        } else{
            TGC_NumericUnitEditField theNumericUnitField = (TGC_NumericUnitEditField) mValue2Field;
            theNumeric2Field = theNumericUnitField.getEditorComponent();

        }

        if(inComponent == mOperatorComboBox){
            // requestFocusInWindow returns false when focus cannot move there. In that case
            // nothing is selected and the method falls through to null.
            if(theNumeric1Field.requestFocusInWindow()){
                // Setting the caret to 0 and then moving it to the text length selects the whole
                // value so typing replaces it. For example, text "12.5" gives a selection from 0
                // to 4.
                theNumeric1Field.setCaretPosition(0);
                if(theNumeric1Field.getText() != null){
                    theNumeric1Field.moveCaretPosition(theNumeric1Field.getText().length());
                }
                return theNumeric1Field;
            }
        } else if(inComponent == theNumeric1Field){
            if(theNumeric2Field.requestFocusInWindow()){
                theNumeric2Field.setCaretPosition(0);
                if(theNumeric2Field.getText() != null){
                    theNumeric2Field.moveCaretPosition(theNumeric2Field.getText().length());
                }
                return theNumeric2Field;
            }
        }
        return null;
    }

    @Override
    public Component requestInitialFocus(){
        // Depends on the constructor having created the combo. Returns null if the focus request
        // is refused.
        if(mOperatorComboBox.requestFocusInWindow()){
            return mOperatorComboBox;
        }
        return null;
    }

    private TGC_TComboBox getOperatorDropDown(){

        // Built only on first use. Later instances reuse the translations from that first call.
        if(sLocalizedOps == null){
            sLocalizedOps = new String[]{Loc.translate("wfui.route.ruleop.equal"),
                    Loc.translate("wfui.route.ruleop.lessequal"), Loc.translate("wfui.route.ruleop.less"),
                    Loc.translate("wfui.route.ruleop.greaterequal"), Loc.translate("wfui.route.ruleop.greater"),
                    Loc.translate("wfui.route.ruleop.noequal")};
        }

        if(mOperatorComboBox == null){
            mOperatorComboBox = new TGC_TComboBox(this, "op", new Vector<WFR_TRouteDimensionRule.Operators>(Arrays
                    .asList(WFR_TRouteDimensionRule.Operators.values())), sLocalizedOps);
            // Shows the rule's current operator before any edit.
            mOperatorComboBox.setSelectedItem(mRule.getOperator());

            // Setting both minimum and maximum size to the preferred size stops BoxLayout from
            // stretching or shrinking the combo.
            mOperatorComboBox.setMinimumSize(mOperatorComboBox.getPreferredSize());
            mOperatorComboBox.setMaximumSize(mOperatorComboBox.getPreferredSize());
        }
        return mOperatorComboBox;
    }

    private Component getValue1Field(){
        if(mValue1Field == null){
            mValue1Field = getValueField("value1", mRule.getValue1());
        }
        return mValue1Field;
    }

    private Component getValue2Field(){
        if(mValue2Field == null){
            mValue2Field = getValueField("value2", mRule.getValue2());
        }
        return mValue2Field;
    }

    /**
     * Plain fields get a fixed width of 50 pixels. Unit fields keep their own preferred size. Both
     * are limited to the range 0 to Double.MAX_VALUE, so negative values are out of range.
     */
    private Component getValueField(String inName, Double inValue){
        if(mUnits == null){
            TGC_TNumericField theValueBox = new TGC_TNumericField(this, inName, 0, Double.class);
            // In this branch the value is set before the limits. In the unit branch below it is
            // set after them.
            theValueBox.setValue(inValue);

            Dimension theNewDimension = theValueBox.getPreferredSize();
            // Keeps the preferred height but forces the width to 50. The same Dimension is then
            // used for minimum, preferred and maximum size, so the box is exactly 50 pixels wide.
            theNewDimension.width = 50;
            theValueBox.setMin(0.0);
            theValueBox.setMax(Double.MAX_VALUE);

            theValueBox.setMinimumSize(theNewDimension);
            theValueBox.setPreferredSize(theNewDimension);
            theValueBox.setMaximumSize(theNewDimension);

            return theValueBox;
        } else{

            TGC_NumericUnitEditField theValueBox = new TGC_NumericUnitEditField(this, inName, null, mUnits);
            theValueBox.setMin(0.0);
            theValueBox.setMax(Double.MAX_VALUE);
            theValueBox.setValue(inValue);

            theValueBox.setMinimumSize(theValueBox.getPreferredSize());
            theValueBox.setMaximumSize(theValueBox.getPreferredSize());

            return theValueBox;
        }

    }

}
