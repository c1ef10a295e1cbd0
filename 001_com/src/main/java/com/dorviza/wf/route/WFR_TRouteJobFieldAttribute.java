package com.dorviza.wf.route;

import com.ralletor.bg.core.server.Localization.Loc;

import org.jdom.DataConversionException;
import org.jdom.Element;

/**
 * Routes on a named job field using string rules. All string rules of one attribute share one
 * case-sensitivity setting.
 */
public class WFR_TRouteJobFieldAttribute extends WFR_TRouteAttribute
	{
	private String mFieldKey = new String();
	
	//WFR_TRouteJobFieldAttribute constructor
	public WFR_TRouteJobFieldAttribute()
		{
		// Default field name for a newly created attribute. Loading from XML does not keep it.
		mFieldKey = "job";
		initAfterConstruction();
		}

	
	//getCaseSensitiveCompare method: get bool whether string values are compared case sensitive
	public boolean getCaseSensitiveCompare()
		{
		// Only the first rule is consulted. With no rules, or a first rule that is not a string
		// rule, comparison is case-insensitive.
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
	
	//getFieldKey method: get name of job field
	public String getFieldKey()
		{
		return mFieldKey;
		}

	//setFieldKey method: set name of job field
	public void setFieldKey(String inFieldKey)
		{
		mFieldKey = inFieldKey;
		}

	//getID method: get internal identifier of the attribute
	public String getID()
		{
		return "BS_TJobFieldRouter";
		}

	//getName method: get the name of the attribute, will be displayed in the job ticket
	public String getName()
		{
		return Loc.translate("route.att.jobfield");
		}

	//getNewRule method: creates a new route rule for this attribute
	public WFR_TRouteRule getNewRule()
		{
		WFR_TRouteStringRule theStringRule = new WFR_TRouteStringRule(this);
		// A new rule copies the first rule's case setting so it matches the rules already present.
		if (getRulesCount() > 0 && getRule(0) instanceof WFR_TRouteStringRule)
			{
			theStringRule.setCaseSensitive(((WFR_TRouteStringRule) getRule(0)).getCaseSensitive());
			}
		return theStringRule;
		}
	
	//toXML method: save the attribute settings to XML
	public Element toXML(Element theXMLNode)
		{
		Element theAttributeNode = super.toXML(theXMLNode);

		//Add field name
		Element theParameterKey = new Element("field");
		theParameterKey.setText(mFieldKey);
		theAttributeNode.addContent(theParameterKey);	
			
		return theAttributeNode;
		}
	
	//fromXML method: load attribute settings from XML
	public void fromXML(Element xmlNode) throws DataConversionException
		{
		super.fromXML(xmlNode);
		
		//set the default
		mFieldKey = new String();
		
		// A missing filter or field element leaves the key empty rather than restoring "job".
		Element theAttributeNode = xmlNode.getChild("filter");
		if (theAttributeNode != null)
			{
			Element theFieldKey = theAttributeNode.getChild("field");
			if (theFieldKey != null)
				{
				mFieldKey = theFieldKey.getText();
				}
			}
		}

	}
