/*
 * Extends the string rule editor with a selector drop-down placed before the operator and value
 * widgets. The selector is read and written through the sel option key, and other keys go to the
 * parent. Focus starts on the selector and moves from it to the parent's operator box.
 */
package com.dorviza.wf.ui.plugin.route;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.dorviza.wf.route.WFR_TRouteStringListRule;

import java.awt.Component;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.Box;

class WFE_TStringListRuleWrapper extends WFE_TStringRuleWrapper
{
	private static final long serialVersionUID = 1L;
	private TGC_TComboBox mSelectorBox = null;
	/**
	 * Built on first use and shared by all instances, so later calls reuse the labels translated
	 * at that time.
	 */
	private static String [] sLocalizedSels = null;
	
	WFE_TStringListRuleWrapper(WFR_TRouteStringListRule inRule)
	{
		super(inRule);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void fillContents()
	{
		// The selector goes first, then a 5-pixel gap, then the parent's operator box, value field
		// and glue.
		add(getSelectorDropDown());
		add(Box.createHorizontalStrut(5));
		super.fillContents();
	}
	
	@Override
	public Object getOption(String key)
	{
		if (key.equals("sel"))
		{
			return ((WFR_TRouteStringListRule)mRule).getSelector();
		}
		return super.getOption(key);
	}
	
	
	@Override
	@SuppressWarnings("unchecked")
	public Object setOption(String inKey, Object inValue)
	{
		if (inKey.equals("sel"))
		{
			((WFR_TRouteStringListRule)mRule).setSelector((WFR_TRouteStringListRule.Selectors)inValue);
			// Setting the selector notifies rule listeners and returns the stored value, as the
			// parent does for its own keys.
			mRule.fireChange();
			return ((WFR_TRouteStringListRule)mRule).getSelector();
		}
		return super.setOption(inKey, inValue);
	}

	@Override
	public Component moveFocusToNextComponent(Component inComponent)
	{
		if (inComponent == mSelectorBox)
		{
			// Leaving the selector lands on the operator box through the parent's initial focus;
			// other components follow the parent's order.
			return super.requestInitialFocus ();
		}
		return super.moveFocusToNextComponent (inComponent);
	}

	@Override
	public Component requestInitialFocus()
	{
		// Returns null when the focus request is refused.
		if (mSelectorBox.requestFocusInWindow())
			return mSelectorBox;
		return null;
	}

	@SuppressWarnings("unchecked")
	protected TGC_TComboBox getSelectorDropDown()
	{
		if (sLocalizedSels == null)
		{
			sLocalizedSels = new String [] 
			{
					Loc.translate("wfui.route.ruleop.any"),
					Loc.translate("wfui.route.ruleop.all"), 
					Loc.translate("wfui.route.ruleop.none")
			};				
		}
		if (mSelectorBox == null)
		{
			mSelectorBox = new TGC_TComboBox(this, "sel", new Vector(Arrays.asList(WFR_TRouteStringListRule.Selectors.values())), sLocalizedSels);
			mSelectorBox.setMinimumSize(mSelectorBox.getPreferredSize());
			mSelectorBox.setMaximumSize(mSelectorBox.getPreferredSize());
		}
		// The selection is synced from the rule on every call, not only on creation.
		mSelectorBox.setSelectedItem (((WFR_TRouteStringListRule)mRule).getSelector());
		return mSelectorBox;
	}
}
