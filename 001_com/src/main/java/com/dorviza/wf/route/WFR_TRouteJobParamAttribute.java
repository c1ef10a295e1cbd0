package com.dorviza.wf.route;

import com.ralletor.bg.core.server.Localization.Loc;

import org.jdom.DataConversionException;
import org.jdom.Element;

/**
 * Routes on a named job parameter, compared either as strings or as numbers. The mode decides
 * which rule type every rule has.
 */
public class WFR_TRouteJobParamAttribute extends WFR_TRouteAttribute
	{
	private String mParameterKey = new String();
	private boolean mTreatAsNumeric = false;
	
	//WFR_TRouteJobParamAttribute constructor
	public WFR_TRouteJobParamAttribute()
		{
		initAfterConstruction();
		}

	
	//getCaseSensitiveCompare method: get bool whether string values are compared case sensitive
	public boolean getCaseSensitiveCompare()
		{
		if (getRulesCount() > 0 && getRule(0) instanceof WFR_TRouteStringRule)
			{
			return ((WFR_TRouteStringRule) getRule(0)).getCaseSensitive();
			}
			
		return false;
		}

	//setCaseSensitiveCompare method: set whether string values are compared case sensitive
	//All rules will get the same value
	public void setCaseSensitiveCompare(boolean inCCCompare)
		{
		for (int i = 0; i < getRulesCount(); ++i)
			{
			WFR_TRouteRule theRule = getRule(i);
			if (theRule instanceof WFR_TRouteStringRule)
				{
				((WFR_TRouteStringRule) theRule).setCaseSensitive(inCCCompare);
				}
			}
		}
	
	//treatAsNumeric method: get boolean indicating whether parameter value should be handled
	//as a string or a numeric value
	public boolean treatAsNumeric()
		{
		return mTreatAsNumeric;
		}
	
	//setTreatAsNumeric method: set boolean indicating whether parameter value should be handled
	//as a string or a numeric value
	public void setTreatAsNumeric(boolean inTreatAsNumeric)
		{
		// Setting the current value again keeps all rules. A real switch drops every rule and
		// output, since existing rules are of the other type, and initAfterConstruction rebuilds
		// them.
		if (inTreatAsNumeric != mTreatAsNumeric)
			{
			mTreatAsNumeric = inTreatAsNumeric;
			
			//Then clear all rules and the outputs and re-init
			mOutputs.clear();
			mRules.clear();
			initAfterConstruction();
			}
		}
			
	//getParameterKey method: get name of job parameter
	public String getParameterKey()
		{
		return mParameterKey;
		}

	//setParameterKey method: set name of job parameter
	public void setParameterKey(String inParameterKey)
		{
		mParameterKey = inParameterKey;
		}

	//getID method: get internal identifier of the attribute
	public String getID()
		{
		return "BS_TJobParamRouter";
		}

	//getName method: get the name of the attribute, will be displayed in the job ticket
	public String getName()
		{
		return Loc.translate("route.att.jobparam");
		}

	//getNewRule method: creates a new route rule for this attribute
	public WFR_TRouteRule getNewRule()
		{
		// Numeric rules carry no case setting, so only string rules copy it from the first rule.
		if (mTreatAsNumeric)
			{
			return new WFR_TRouteNumericRule(this);
			}
		else
			{
			WFR_TRouteStringRule theStringRule = new WFR_TRouteStringRule(this);
			if (getRulesCount() > 0 && getRule(0) instanceof WFR_TRouteStringRule)
				{
				theStringRule.setCaseSensitive(((WFR_TRouteStringRule) getRule(0)).getCaseSensitive());
				}
			return theStringRule;
			}
		}
	
	//toXML method: save the attribute settings to XML
	public Element toXML(Element theXMLNode)
		{
		Element theAttributeNode = super.toXML(theXMLNode);

		//Add parameter name
		Element theParameterKey = new Element("parameter");
		theParameterKey.setText(mParameterKey);
		theAttributeNode.addContent(theParameterKey);

		//Add bool whether parameter has to be treated numerical
		Element theTreatNumericNode = new Element("treatnumeric");
		// Written as "TRUE" or "FALSE". fromXML accepts only the exact text "TRUE".
		theTreatNumericNode.setText(mTreatAsNumeric ? "TRUE" : "FALSE");
		theAttributeNode.addContent(theTreatNumericNode);
			
		return theAttributeNode;
		}
	
	//fromXML method: load attribute settings from XML
	public void fromXML(Element xmlNode) throws DataConversionException
		{
		//First check whether parameter has to be treated numeric
		mTreatAsNumeric = false;
		// The mode is read before super.fromXML so any rule created through getNewRule while
		// loading already has the stored type.
		Element theAttributeNode = xmlNode.getChild("filter");
		if (theAttributeNode != null)
			{
			Element theTreatNumericNode = theAttributeNode.getChild("treatnumeric");
			// getText is not normalized here, so surrounding whitespace or lower case reads as
			// false.
			if (theTreatNumericNode != null && theTreatNumericNode.getText().equals("TRUE"))
				{
				mTreatAsNumeric = true;
				}
			}

		super.fromXML(xmlNode);
		
		//set the default
		mParameterKey = new String();
		
		
		// Reuses the filter node found above. Without it, or without a parameter element, the key
		// stays empty.
		if (theAttributeNode != null)
			{
			Element theParameterKey = theAttributeNode.getChild("parameter");
			if (theParameterKey != null)
				{
				mParameterKey = theParameterKey.getText();
				}
			}
		}

	}
