/*
 * A routing attribute that holds a smart name text and a flag choosing between numeric and string
 * rules. getNewRule creates rules of the kind the flag selects. Changing the flag discards all
 * outputs and rules and rebuilds the initial ones. The XML form adds the smart name and the flag
 * to the node returned by the base class. Loading reads the flag before calling the base fromXML,
 * so during that call getNewRule already uses the stored setting.
 */
package com.dorviza.wf.route;

import com.ralletor.bg.core.server.Localization.Loc;

import org.jdom.DataConversionException;
import org.jdom.Element;

public class WFR_TRouteSmartNameAttribute  extends WFR_TRouteAttribute
{
	private String mSmartName = new String();
	private boolean mTreatAsNumeric = false;

	public WFR_TRouteSmartNameAttribute()
	{
		initAfterConstruction();
	}
	
	public boolean getCaseSensitiveCompare()
	{
		// With no rules, or with a first rule that is not a string rule, the comparison is
		// reported as case-insensitive.
		if (getRulesCount() >0 && getRule(0) instanceof WFR_TRouteStringRule)
		{
			return ((WFR_TRouteStringRule)getRule(0)).getCaseSensitive();
		}
		else
			return false;
	}
	
	public void setCaseSensitiveCompare(boolean inCCCompare)
	{
		for (int i = 0; i < getRulesCount(); i++)
		{
			WFR_TRouteRule theRule = getRule(i);
			if (theRule instanceof WFR_TRouteStringRule)
				((WFR_TRouteStringRule)theRule).setCaseSensitive(inCCCompare);
		}
			
	}

	public String getSmartName()
	{
		return mSmartName;
	}
	
	public void setSmartName(String inSmartName)
	{
		mSmartName = inSmartName;
	}

	public boolean treatAsNumeric()
	{
		return mTreatAsNumeric;
	}
	
	public void setTreatAsNumeric(boolean inTreatAsNumeric)
	{
		// Only a real change clears anything, so setting the current value keeps the existing
		// rules.
		if (inTreatAsNumeric != mTreatAsNumeric)
		{
			mTreatAsNumeric = inTreatAsNumeric;
			// Clear all outputs and rules
			mOutputs.clear();
			mRules.clear();
			// Create first output and rule again
			initAfterConstruction();
		}
	}
	
	public String getID()
	{
		return "BS_TSmartNameRouter";
	}
	
	public String getName()
	{
		return Loc.translate("route.att.smartname");
	}

	/**
	 * Creates a numeric or string rule depending on the numeric setting.
	 */
	public WFR_TRouteRule getNewRule()
	{
		if (mTreatAsNumeric)
		{
			return new WFR_TRouteNumericRule(this);			
		}
		else
		{
			WFR_TRouteStringRule theStringRule = new WFR_TRouteStringRule(this);
			// The new string rule copies the first rule's case setting, keeping all string rules
			// consistent.
			if (getRulesCount() >0 && getRule(0) instanceof WFR_TRouteStringRule)
				theStringRule.setCaseSensitive(((WFR_TRouteStringRule)getRule(0)).getCaseSensitive());
			return theStringRule;
		}
	}

	public Element toXML(Element theXMLNode)
	{
		Element theAttributeNode = super.toXML(theXMLNode);
		Element theSmartNameNode = new Element("smartname");
		theSmartNameNode.setText(mSmartName);
		theAttributeNode.addContent(theSmartNameNode);
		Element theTreatNumericNode = new Element("treatnumeric");
		// Written as "TRUE" or "FALSE"; fromXML treats any text other than exactly "TRUE" as
		// false.
		if (mTreatAsNumeric)		
			theTreatNumericNode.setText("TRUE");
		else
			theTreatNumericNode.setText("FALSE");
		theAttributeNode.addContent(theTreatNumericNode);
		return theAttributeNode;
	}
	
	public void fromXML(Element xmlNode) throws DataConversionException
	{
		mTreatAsNumeric = false;

		// Optional node: 'treatnumeric' (default FALSE)
		Element theAttributeNode = xmlNode.getChild("filter");
		if (theAttributeNode != null)
		{
			Element theTreatNumericNode = theAttributeNode.getChild("treatnumeric");
			if (theTreatNumericNode != null && theTreatNumericNode.getText().equals("TRUE"))
				mTreatAsNumeric = true;
		}

		// Runs after mTreatAsNumeric is set, so rules created during the base load are of the
		// stored kind.
		super.fromXML(xmlNode);
		
		// Optional node: 'smartname'
		mSmartName = new String();
		if (theAttributeNode != null)
		{
			Element theSmartNameNode = theAttributeNode.getChild("smartname");
			if (theSmartNameNode != null)
				mSmartName = theSmartNameNode.getText();
		}
	}
}
