package com.dorviza.wf.route;

import com.ralletor.bg.core.server.Localization.Loc;

import java.text.DecimalFormat;
import java.util.Vector;

import org.jdom.DataConversionException;
import org.jdom.Element;

/**
 * A rule for dimension (width x height) values
 */
public class WFR_TRouteDimensionRule extends WFR_TRouteRule
{
/**
 * The possible operators for dimension rules
 */
public enum Operators
{
	RN_EQUAL, RN_LESS_OR_EQUAL, RN_LESS, RN_GREATER_OR_EQUAL, RN_GREATER, RN_NOT_EQUAL
}

/**
 * Defaults describe "0 x 0" with the equal operator.
 */
private Operators mOperator = Operators.RN_EQUAL;
private double mValue1 = 0.0;
private double mValue2 = 0.0;

/**
 * Creates a Dimension rule in a ruleset for an attribute
 * @param inAttribute
 * The attribute the rule belongs to
 */
public WFR_TRouteDimensionRule(WFR_TRouteAttribute inAttribute)
{
	super(inAttribute);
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
 * Sets the first value for the rule
 * @param inValue
 * The value to set
 */
public void setValue1(double inValue)
{
	mValue1 = inValue;
}

/**
 * Gets the first value for the rule
 * @return
 * The first value for the rule
 */
public double getValue1()
{
	return mValue1;
}

/**
 * Sets the second value for the rule
 * @param inValue
 * The value to set
 */
public void setValue2(double inValue)
{
	mValue2 = inValue;
}

/**
 * Gets the second value for the rule
 * @return
 * The second value for the rule
 */
public double getValue2()
{
	return mValue2;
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
	switch(mOperator)
	{
	case RN_EQUAL:
		return String.format("%s x %s",formatNumber(mValue1),formatNumber(mValue2));
	case RN_LESS_OR_EQUAL:
		return String.format("<= %s x %s",formatNumber(mValue1),formatNumber(mValue2));
	case RN_LESS:
		return String.format("< %s x %s",formatNumber(mValue1),formatNumber(mValue2));
	case RN_GREATER_OR_EQUAL:
		return String.format(">= %s x %s",formatNumber(mValue1),formatNumber(mValue2));
	case RN_GREATER:
		return String.format("> %s x %s",formatNumber(mValue1),formatNumber(mValue2));
	case RN_NOT_EQUAL:
		return String.format(Loc.translate("<> %s x %s"),formatNumber(mValue1),formatNumber(mValue2));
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
	Element theNumericRuleNode = new Element("dimensionrule");
	
	Element theOperator = new Element("op");
	theOperator.setText(mOperator.name());
	theNumericRuleNode.addContent(theOperator);

	Element theValue1 = new Element("value_1");
	theValue1.setText(Double.toString(mValue1));
	theNumericRuleNode.addContent(theValue1);
	
	Element theValue2 = new Element("value_2");
	theValue2.setText(Double.toString(mValue2));
	theNumericRuleNode.addContent(theValue2);
	
	return super.toXML(theNumericRuleNode);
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

	// Missing elements fall back to defaults: op becomes RN_EQUAL, value_1 becomes 0, and value_2
	// copies value_1, so a node holding only value_1 = 10 reads as 10 x 10. An unknown op name
	// throws IllegalArgumentException, and bad numbers throw NumberFormatException.
	mOperator = Operators.RN_EQUAL;
	Element theOperatorNode = xmlNode.getChild("op");
	if(theOperatorNode != null)
		mOperator = Operators.valueOf(theOperatorNode.getTextNormalize());

	mValue1 = 0.0;
	Element theValue1Node = xmlNode.getChild("value_1");
	if(theValue1Node != null)
		mValue1 = Double.parseDouble(theValue1Node.getText());
	
	mValue2 = mValue1;
	Element theValue2Node = xmlNode.getChild("value_2");
	if(theValue2Node != null)
		mValue2 = Double.parseDouble(theValue2Node.getText());
}

/**
 * Checks whether a given value complies to this rule
 * @param inValue
 * The value to be checked<br>
 * Note: this value must be a Vector of two Doubles
 * @return
 * True if the value complies to the rule
 * False if the value does not comply or can not be cast to Vector
 */
@Override
public boolean valueComplies(Object inValue)
{
	@SuppressWarnings("unchecked")
	Vector<Double> theValue;
	
	// Cast the value
	try
	{
		// Only the Vector type is checked here. inValue must be non-null and hold at least two
		// Doubles, or the get calls below throw.
		theValue = (Vector<Double>)inValue;
	}
	catch(ClassCastException e)
	{
		return false;
	}
	
	double inValX = theValue.get(0).doubleValue();
	double inValY = theValue.get(1).doubleValue();

	// Every case accepts the dimensions in either orientation, with a 0.1 tolerance. A rule of 210
	// x 297 with RN_EQUAL matches (297.05, 210).
	switch(mOperator)
	{
	case RN_EQUAL:
		return	(Math.abs(mValue1 - inValX) <= 0.1 && Math.abs(mValue2 - inValY) <= 0.1) ||
				(Math.abs(mValue1 - inValY) <= 0.1 && Math.abs(mValue2 - inValX) <= 0.1);
	case RN_LESS_OR_EQUAL:
		return	(inValX <= mValue1 + 0.1 && inValY <= mValue2 + 0.1) || 
				(inValY <= mValue1 + 0.1 && inValX <= mValue2 + 0.1);
	case RN_LESS:
		// Both sides must be within the tolerance, and at least one must be more than 0.1 below.
		// For a rule of 100 x 200, (99.8, 200.05) matches but (100, 200) does not.
		return	(inValX <  mValue1 - 0.1 && inValY <= mValue2 + 0.1) ||
				(inValX <= mValue1 + 0.1 && inValY <  mValue2 - 0.1) ||
				(inValY <  mValue1 - 0.1 && inValX <= mValue2 + 0.1) ||
				(inValY <= mValue1 + 0.1 && inValX <  mValue2 - 0.1);
	case RN_GREATER_OR_EQUAL:
		return	(inValX >= mValue1 - 0.1 && inValY >= mValue2 - 0.1) ||
				(inValY >= mValue1 - 0.1 && inValX >= mValue2 - 0.1);
	case RN_GREATER:
		// This mirrors RN_LESS: both sides must be within tolerance, and at least one must be more
		// than 0.1 above.
		return	(inValX >= mValue1 - 0.1 && inValY >  mValue2 + 0.1) ||
				(inValX >  mValue1 + 0.1 && inValY >= mValue2 - 0.1) ||
				(inValY >= mValue1 - 0.1 && inValX >  mValue2 + 0.1) ||
				(inValY >  mValue1 + 0.1 && inValX >= mValue2 - 0.1);
	case RN_NOT_EQUAL:
		// This is the exact negation of the RN_EQUAL test.
		return	(Math.abs(mValue1 - inValX) >  0.1 || Math.abs(mValue2 - inValY) >  0.1) &&
				(Math.abs(mValue1 - inValY) >  0.1 || Math.abs(mValue2 - inValX) >  0.1);
	}
	
	return false;
}

private String formatNumber(double inValue)
{
	// Groups thousands and shows at most two decimals. In an English locale, 1234.5 becomes
	// "1,234.5" and 3.0 becomes "3".
	StringBuffer sizeFormat = new StringBuffer("###,###,###,##0.##");
	DecimalFormat theFormatter = new DecimalFormat(sizeFormat.toString());
	return theFormatter.format(inValue);
}
}
