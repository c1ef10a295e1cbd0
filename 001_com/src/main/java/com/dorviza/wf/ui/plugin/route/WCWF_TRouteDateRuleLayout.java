/*
 * Renders and edits date route rules inside a table as a horizontal panel holding an operator
 * combo box and a non-negative whole-number field. Each rule maps to one panel, created on first
 * use and cached, and the same panel serves as both renderer and editor. The two controls are
 * bound to the panel through the option keys "op" and "value1", and writes through setOption
 * update the rule and then call its fireChange. Focus moves from the operator box to the number
 * field.
 */
package com.dorviza.wf.ui.plugin.route;

import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TNumericField;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.dorviza.webcenter.wfe.shared.Loc;
import com.dorviza.wf.route.WCWF_TRouteDateRule;
import com.dorviza.wf.route.WFR_TRouteRule;

import java.awt.Component;
import java.awt.Dimension;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JTable;

public class WCWF_TRouteDateRuleLayout implements WFE_IRouteRuleLayout {
    
    private Hashtable<WCWF_TRouteDateRule, WFE_TDateRuleWrapper> mCache = new Hashtable<WCWF_TRouteDateRule, WFE_TDateRuleWrapper>();

    @Override
    public Component renderTableCell(JTable inTable, WFR_TRouteRule inRule, boolean isSelected, boolean hasFocus) {
	if (!(inRule instanceof WCWF_TRouteDateRule))
	    return null;
	WFE_TDateRuleWrapper theWrapper = getWrapperForRule((WCWF_TRouteDateRule) inRule);
	WFE_TRouteTableRuleCellRenderer.decorateForRendering(theWrapper, inTable, isSelected, hasFocus);
	return theWrapper;
    }

    @Override
    public Component editTableCell(JTable inTable, WFR_TRouteRule inRule, boolean isSelected) {
	// Editing reuses the cached rendering panel, drawn as focused, so edits happen in the same
	// controls the table shows.
	return renderTableCell(inTable, inRule, isSelected, true);
    }

    @Override
    public boolean isReadOnly(WFR_TRouteRule inRule) {
	return false;
    }

    /**
     * Creates the panel on the first request for a rule and returns that cached panel afterwards,
     * so control state survives repeated rendering.
     */
    private WFE_TDateRuleWrapper getWrapperForRule(WCWF_TRouteDateRule inRule) {
	WFE_TDateRuleWrapper theWrapper = mCache.get(inRule);
	if (theWrapper == null) {
	    theWrapper = new WFE_TDateRuleWrapper(inRule);
	    mCache.put(inRule, theWrapper);
	}
	return theWrapper;
    }

    class WFE_TDateRuleWrapper extends Box implements WFE_IRouteCellWrapper, TGF_IOptions {
        
	private static final long serialVersionUID = 1L;
	private WCWF_TRouteDateRule mRule;
	private TGC_TComboBox mOperatorBox = null;
	private Component mValue1Field = null;
	private String[] mLocalizedOps = null;
	@SuppressWarnings("unused")
	private String[] mLocalizedValues = null;

	WFE_TDateRuleWrapper(WCWF_TRouteDateRule inRule) {
	    super(BoxLayout.LINE_AXIS);
	    mRule = inRule;

	    // The 5-pixel strut separates the two controls, and the trailing glue takes the spare
	    // width, keeping both controls at the left.
	    add(getOperatorDropDown());
	    add(Box.createHorizontalStrut(5));
	    add(getValue1Field());
	    add(Box.createHorizontalGlue());
	}

	@Override
	public Object getOption(String key) {
	    if (key.equals("op")) {
		return mRule.getOperator();
	    }
	    else if (key.equals("value1")) {
		return mRule.getValue1();
	    }
	    return null;
	}

	@Override
	public Object setOption(String inKey, Object inValue) {
	    if (inKey.equals("op")) {
		mRule.setOperator((WCWF_TRouteDateRule.Operators) inValue);
		mRule.fireChange();
		return mRule.getOperator();
	    }
	    else if (inKey.equals("value1")) {
		// A cleared number field arrives as null and is stored as 0.
		if (inValue == null) {
		    inValue = 0L;
		}
		mRule.setValue1((Long) inValue);
		mRule.fireChange();
		return mRule.getValue1();
	    }
	    return null;
	}

	@Override
	public Component moveFocusToNextComponent(Component inComponent) {
	    // Only a move out of the operator box is handled: focus goes to the number field and the
	    // operator box is returned, while any other component gives null.
	    if (inComponent == mOperatorBox) {
		mValue1Field.requestFocusInWindow();
		return mOperatorBox;
	    }
	    return null;
	}

	@Override
	public Component requestInitialFocus() {
	    if (mOperatorBox.requestFocusInWindow()) {
		return mOperatorBox;
	    }
	    return null;
	}

	private TGC_TComboBox getOperatorDropDown() {
	    // Fill the array with localized operator names, if not done
	    // already.
	    if (mLocalizedOps == null) {
		mLocalizedOps = new String[] { Loc.translate("wfui.route.ruleop.laterthan"),
			Loc.translate("wfui.route.ruleop.earlierthan") };
	    }
	    if (mOperatorBox == null) {
		// Labels pair with Operators.values() by position, so the label array must stay in the
		// enum's declared order; sizes are pinned to the preferred size so the BoxLayout never
		// stretches the box.
		mOperatorBox = new TGC_TComboBox(this, "op", new Vector(Arrays.asList(WCWF_TRouteDateRule.Operators.values())), mLocalizedOps);
		mOperatorBox.setSelectedItem(mRule.getOperator());
		mOperatorBox.setMinimumSize(mOperatorBox.getPreferredSize());
		mOperatorBox.setMaximumSize(mOperatorBox.getPreferredSize());
	    }
	    return mOperatorBox;
	}

	private Component getValue1Field() {
	    if (mValue1Field == null) {
		mValue1Field = getValueField("value1", mRule.getValue1());
	    }
	    return mValue1Field;
	}

	private Component getValueField(String inName, long inValue) {
	    @SuppressWarnings("rawtypes")
	    TGC_TNumericField theValueBox = new TGC_TNumericField(this, inName, 0, Long.class);
	    theValueBox.setMin(0.0f);
	    theValueBox.setMax(Long.MAX_VALUE);
	    theValueBox.setValue(inValue);
	    Dimension theNewDimension = theValueBox.getPreferredSize();
	    theNewDimension.width = 50;
	    theValueBox.setMinimumSize(theNewDimension);
	    theValueBox.setPreferredSize(theNewDimension);
	    theValueBox.setMaximumSize(theNewDimension);
	    return theValueBox;
	}

	@Override
	public TGFS_TPublicParametersModel getPublicParametersModel() {
	    return null;
	}

    }

}
