/*
 * Edits one string route rule in a table cell as a row holding an operator drop-down and a value
 * text field. The TGC widgets read and write the rule through getOption and setOption with the
 * keys op and value. Each change is stored on the rule and announced with fireChange. The value
 * field is hidden while the operator is the is-empty one. fillContents must run after construction
 * to create and add the widgets that the focus methods use.
 */
package com.dorviza.wf.ui.plugin.route;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTextField;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.dorviza.wf.route.WFR_TRouteStringRule;

import java.awt.Component;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;

class WFE_TStringRuleWrapper extends Box implements TGF_IOptions, WFE_IRouteCellWrapper
{
	private static final long serialVersionUID = 1L;
	/**
	 * Protected so subclasses can cast it to their own rule type.
	 */
	protected WFR_TRouteStringRule mRule;
	private TGC_TTextField mValueField = null;
	private TGC_TComboBox mOperatorBox = null;

	/**
	 * Operator labels, built on first use and shared by all instances.
	 */
	private static String [] sLocalizedOps = null;
	
	WFE_TStringRuleWrapper(WFR_TRouteStringRule inRule)
	{
		super(BoxLayout.LINE_AXIS);
		mRule = inRule;
	}

	@SuppressWarnings("unchecked")
	public void fillContents()
	{
		add(getOperatorDropDown ());
		add(Box.createHorizontalStrut(5));
		add(getValueField ());
		add(Box.createHorizontalGlue());
	}

	/** {@inheritDoc}*/
	@Override
	public Object getOption(String key)
	{
		if (key.equals("op"))
		{
			return mRule.getOperator ();
		}
		if (key.equals("value"))
		{
			return mRule.getValue();
		}
		// Unknown keys give null.
		return null;
	}

	/** {@inheritDoc}*/
	@Override
	public TGFS_TPublicParametersModel getPublicParametersModel()
	{
		return null;
	}

	/** {@inheritDoc}*/
	@Override
	public Object setOption(String inKey, Object inValue)
	{
		if (inKey.equals("op"))
		{
			WFR_TRouteStringRule.Operators newOperator = (WFR_TRouteStringRule.Operators)inValue;
			// Visibility flips only on a change into or out of the is-empty operator; for example,
			// going from equal to contains leaves the field as it is. The null check covers calls
			// made before the field exists.
			if (mRule.getOperator() == WFR_TRouteStringRule.Operators.RS_IS_EMPTY
				&& newOperator != WFR_TRouteStringRule.Operators.RS_IS_EMPTY
				&& mValueField != null)
			{
				mValueField.setVisible(true);
			}
			else if (mRule.getOperator() != WFR_TRouteStringRule.Operators.RS_IS_EMPTY
					&& newOperator == WFR_TRouteStringRule.Operators.RS_IS_EMPTY
					&& mValueField != null)
			{
				mValueField.setVisible(false);
			}
			// The checks above read the old operator, so they must run before the new one is
			// stored.
			mRule.setOperator(newOperator);
			mRule.fireChange();
			return mRule.getOperator ();
		}
		if (inKey.equals("value"))
		{
			mRule.setValue((String)inValue);
			mRule.fireChange();
			return mRule.getValue ();
		}
		// Unknown keys are ignored and give null.
		return null;
	}

	/** {@inheritDoc}*/
	@Override
	public Component requestInitialFocus()
	{
		if (mOperatorBox.requestFocusInWindow())
			return mOperatorBox;
		return null;
	}

	/** {@inheritDoc}*/
	@Override
	public Component moveFocusToNextComponent(Component inComponent)
	{
		// From the operator box, focus moves to the value field only when it is shown. Otherwise
		// null tells the caller there is no next component here.
		if ((inComponent == mOperatorBox) && mValueField.isVisible())
		{
			mValueField.requestFocusInWindow();
			// Placing the caret at 0 and moving it to the end selects the whole text, so typing
			// replaces it.
			mValueField.setCaretPosition(0);
			if (mValueField.getText() != null)
			{
				mValueField.moveCaretPosition(mValueField.getText().length());
			}
			return mValueField;
		}
		return null;
	}

	
	@SuppressWarnings("unchecked")
	protected TGC_TComboBox getOperatorDropDown()
	{
		if (sLocalizedOps == null)
		{
			sLocalizedOps = new String [] 
			{
					Loc.translate("wfui.route.ruleop.empty"),
					Loc.translate("wfui.route.ruleop.equal"), 
					Loc.translate("wfui.route.ruleop.noequal"),
					Loc.translate("wfui.route.ruleop.contain"),
					Loc.translate("wfui.route.ruleop.nocontain"),
					Loc.translate("wfui.route.ruleop.match"),
					Loc.translate("wfui.route.ruleop.nomatch"),
					Loc.translate("wfui.route.ruleop.begins"),
					Loc.translate("wfui.route.ruleop.ends")
			};
		}
		if (mOperatorBox == null)
		{
			mOperatorBox = new TGC_TComboBox(this, "op", new Vector(Arrays.asList(WFR_TRouteStringRule.Operators.values())), sLocalizedOps);
			// Minimum and maximum are fixed at the preferred size, so the box layout keeps the
			// drop-down at that width.
			mOperatorBox.setMinimumSize(mOperatorBox.getPreferredSize());
			mOperatorBox.setMaximumSize(mOperatorBox.getPreferredSize());
			// Nine rows match the nine operator labels, so the whole list shows without scrolling.
			mOperatorBox.setMaximumRowCount(9);
			mOperatorBox.setFocusable(true);
		}
		// Synced from the rule on every call, not only on creation.
		mOperatorBox.setSelectedItem (mRule.getOperator());
		return mOperatorBox;
	}

	protected TGC_TTextField getValueField()
	{ 
 		if (mValueField == null)
 		{
 			mValueField = new TGC_TTextField (this, "value");
 			mValueField.setFocusable(true);
		}
		// Text and visibility are refreshed from the rule on each call. The field is only hidden
		// here; setOption shows it again.
		mValueField.setText (mRule.getValue());
 		if (mRule.getOperator() == WFR_TRouteStringRule.Operators.RS_IS_EMPTY)
 		{
 			mValueField.setVisible(false);
 		}
		return mValueField;
	}
}
