package com.dorviza.wf.route;

import com.ralletor.bg.core.server.Localization.Loc;

import java.util.ArrayList;

import org.jdom.DataConversionException;
import org.jdom.Element;

/**
 * A rule for enum values
 */
public class WFR_TRouteEnumRule extends WFR_TRouteRule
{
/**
 * The possible operators for enum rules
 */
public enum Operators
{
	RE_IS, RE_IS_NOT
}

private Operators mOperator = Operators.RE_IS;
private String mValue = "";
/**
 * The list is kept by reference, not copied. WFR_TRouteFileTypeAttribute passes its own
 * mFileTypes.
 */
public ArrayList<String> mEnums = null;
public String mLocString = null;

/**
 * Creates an enum rule in a ruleset for an attribute
 * @param inEnums
 * The possible enum values
 * @param inAttribute
 * The attribute the rule belongs to
 * @param inLocString
 * The prefix of the localization keys for the enum values, or null
 */
public WFR_TRouteEnumRule(ArrayList<String> inEnums,WFR_TRouteAttribute inAttribute, String inLocString)
{
	super(inAttribute);
	
	mLocString = inLocString;
	mEnums = inEnums;
	// inEnums must not be null. An empty list leaves the value as "".
	if(mEnums.size() > 0)
		mValue = mEnums.get(0);
	
	initAfterConstruction();
}

/**
 * The the operator for the rule
 * @param inOperator
 * The operator to set
 */
public void setOperator(Operators inOperator)
{
	mOperator = inOperator;
}

/**
 * Gets the operator for the rule
 * @return
 * The operator for the rule
 */
public Operators getOperator()
{
	return mOperator;
}

/**
 * The the value for the rule
 * @param inValue
 * The value to set
 */
public void setValue(String inValue)
{
	mValue = inValue;
}

/**
 * Gets the value for the rule
 * @return
 * The value for the rule
 */
public String getValue()
{
	return mValue;
}

/**
 * Gets the default name for the output<br>
 * This can either be the name of the output or the name of a user defined output
 * @return
 * The default name for the output
 */
@Override
public String getDefaultOutputName()
{
	String theEnumText;
	if (mLocString == null)
		theEnumText = mValue;
	else
	{
		// The localization key is the prefix plus the value, so "filetype." with "PDF" gives
		// "filetype.PDF".
		theEnumText = mLocString;
		theEnumText = theEnumText.concat(mValue);
		theEnumText = Loc.translate(theEnumText);
	}
	
	switch(mOperator)
	{
	case RE_IS:
		return theEnumText;
	case RE_IS_NOT:
		// The translated text is a format string whose %s receives the enum text.
		return String.format(Loc.translate("route.outputs.not"),theEnumText);
	default:
		break;
	}
	
	return super.getDefaultOutputName();
}

/**
 * Puts the rule into an XML node
 * @param inXML
 * The node to store the rule in<br>
 * This parameter is ignored in this override
 * @return
 * The newly construct XML node
 */
@Override
public Element toXML(Element inXML)
{
	// The element name ends in "rule", which WFR_TRouteAttribute.fromXML relies on to recognize
	// it.
	Element theEnumRuleNode = new Element("enumrule");
	
	Element theOperator = new Element("op");
	theOperator.setText(mOperator.name());
	theEnumRuleNode.addContent(theOperator);

	Element theValue = new Element("value");
	theValue.setText(mValue);
	theEnumRuleNode.addContent(theValue);
	
	return super.toXML(theEnumRuleNode);
}

/**
 * Initializes the rule from a node
 * @param xmlNode
 * The node to initialize from
 * @throws DataConversionException
 * Throws when conversion to number fails
 */
@Override
public void fromXML(Element xmlNode) throws DataConversionException
{
	super.fromXML(xmlNode);

	// A missing op gives RE_IS, and a missing value gives "". An unknown op name throws
	// IllegalArgumentException. The value is not checked against mEnums.
	mOperator = Operators.RE_IS;
	Element theOperatorNode = xmlNode.getChild("op");
	if(theOperatorNode != null)
		mOperator = Operators.valueOf(theOperatorNode.getTextNormalize());

	mValue = "";
	Element theValueNode = xmlNode.getChild("value");
	if(theValueNode != null)
		mValue = theValueNode.getText();
}

/**
 * Checks whether a given value complies to this rule
 * @param inValue
 * The value to be checked<br>
 * Note: this value must be of type String
 * @return
 * True if the value complies to the rule
 * False if the value does not comply or can not be cast to String
 */
@Override
public boolean valueComplies(Object inValue)
{
	String theValue = "";
	
	// Cast the value
	try
	{
		// A null value passes the cast and is handled by the null checks below. Matching is exact
		// and case sensitive.
		theValue = (String)inValue;
	}
	catch(ClassCastException e)
	{
		return false;
	}
	
	switch(mOperator)
	{
	case RE_IS:
		return theValue != null ? theValue.equals(mValue) : mValue == null;
	case RE_IS_NOT:
		return theValue != null ? !theValue.equals(mValue) : mValue != null;
	}
	
	return false;
}
}
