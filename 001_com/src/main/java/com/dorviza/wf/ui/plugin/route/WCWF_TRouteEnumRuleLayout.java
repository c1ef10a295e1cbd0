/*
 * Builds the value combo box for enum route rules. Display labels come from a supplied list, from
 * the raw enum values, or from translations of a prefix plus each value. A rule value missing from
 * its enum list is still shown, as an extra entry marked deleted.
 */
package com.dorviza.wf.ui.plugin.route;

import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.dorviza.webcenter.wfe.shared.Loc;
import com.dorviza.wf.route.WFR_TRouteEnumRule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

/**
 * An implementation of TRouteRuleLayout suited for "enum" rules. Enum rules are
 * rules that come with a fixed list of possible values.
 */
public class WCWF_TRouteEnumRuleLayout extends WFE_TRouteEnumRuleLayout {

    ArrayList<String> iLocs;

    public WCWF_TRouteEnumRuleLayout(ArrayList<String> locs) {
	iLocs = locs;
    }
    public WCWF_TRouteEnumRuleLayout() {
    }

    @Override
    protected WFE_TEnumRuleWrapper getWrapperForRule(WFR_TRouteEnumRule inRule) {
	// Stores the subclass wrapper in the inherited cache so each rule keeps its own combo box.
	WFE_TEnumRuleWrapper theWrapper = mCache.get(inRule);
	if (theWrapper == null) {
	    theWrapper = new WCWF_TEnumRuleWrapper(inRule);
	    mCache.put(inRule, theWrapper);
	}
	return theWrapper;
    }

    class WCWF_TEnumRuleWrapper extends WFE_TEnumRuleWrapper {
	public WCWF_TEnumRuleWrapper(WFR_TRouteEnumRule inRule) {
	    super(inRule);
	}

	@Override
	protected TGC_TComboBox getValueDropDown() {

	    // Labels line up with the rule's enum values by position, so a supplied list needs one
	    // label per value in the same order.
	    if (mLocalizedValues == null) {
		if (iLocs == null) {
		    if (mRule.mLocString == null) {
			mLocalizedValues = mRule.mEnums.toArray(new String[0]);
		    }
		    else {
			// Fill the array with localized value names, if
			// not done already.
			mLocalizedValues = new String[mRule.mEnums.size()];
			for (int i = 0; i < mRule.mEnums.size(); i++) {
			    String theLocalString = mRule.mLocString.concat(mRule.mEnums.get(i));
			    mLocalizedValues[i] = Loc.translate(theLocalString);
			}
		    }
		}
		else {
		    mLocalizedValues = new String[iLocs.size()];
		    for (int i = 0; i < iLocs.size(); i++) {
			mLocalizedValues[i] = iLocs.get(i);
		    }
		}
	    }

	    if (mValueBox == null) {
		Vector<String> choicesModel = new Vector<String>(mRule.mEnums);
		// Example: enums [A, B] with stored value C, no supplied labels and no prefix give choices
		// [A, B, C] and labels [A, B, "C " followed by the deleted text in angle brackets]; with
		// supplied labels, only the bracketed text is shown.
		if (!choicesModel.contains(mRule.getValue())) {
		    choicesModel.add(mRule.getValue());
		    String locValue = "";
		    if (iLocs == null) {
			locValue = mRule.getValue()+" ";
		    }
		    String suffix = "<" + Loc.translate("router.deleted") + ">";
		    mLocalizedValues = Arrays.copyOf(mLocalizedValues, mRule.mEnums.size()+1);
		    if (mRule.mLocString == null) {
			mLocalizedValues[mRule.mEnums.size()] = locValue + suffix;
		    }
		    else {
			mLocalizedValues[mRule.mEnums.size()] = Loc.translate(mRule.mLocString.concat(locValue))
				+ suffix;
		    }
		}
		mValueBox = new TGC_TComboBox(this, "value", choicesModel, mLocalizedValues);
		mValueBox.setSelectedItem(mRule.getValue());
	    }
	    return mValueBox;
	}

    }
}
