package com.dorviza.wf.route;

import com.ralletor.bg.core.server.Localization.Loc;

import java.text.DecimalFormat;

import org.jdom.DataConversionException;
import org.jdom.Element;

//WFR_TRouteNumericRule class: class that represents a route rule used for numerics
//handles rules: is equal, less, less or equal, greater, greater or equal, between, not equal
public class WFR_TRouteNumericRule extends WFR_TRouteRule
	{
	//enum Operators: list of supported operators
	public static enum Operators {RN_EQUAL, RN_LESS_OR_EQUAL, RN_LESS, RN_GREATER_OR_EQUAL, RN_GREATER, RN_BETWEEN, RN_NOT_EQUAL};
	/**
	 * These defaults match what fromXML uses when op or value_1 is missing.
	 */
	private Operators mOperator = Operators.RN_EQUAL;
	private double mValue1 = 0;
	/**
	 * Used only by RN_BETWEEN, as the upper bound.
	 */
	private double mValue2 = 0;	
	
	//WFR_TRouteNumericRule constructor
	public WFR_TRouteNumericRule(WFR_TRouteAttribute inAttribute)
		{
		//Run base class constructor
		super(inAttribute);

		//Init after construction
		initAfterConstruction();
		}
		
	//setOperator method: sets the operator to use
	public void setOperator(Operators inOperator)
		{
		mOperator = inOperator;
		}
	
	//getOperator method: gets the operator currently active
	public Operators getOperator()
		{
		return mOperator;
		}
		
	//setValue1 method: sets the first numeric value
	public void setValue1(double inValue)
		{
		mValue1 = inValue;
		}
		
	//getValue1 method: gets the first numeric value
	public double getValue1()
		{
		return mValue1;
		}
	
	//setValue2 method: sets the second numeric value
	public void setValue2(double inValue)
		{
		mValue2 = inValue;
		}
		
	//getValue2 method: gets the second numeric value
	public double getValue2()
		{
		return mValue2;
		}
	
	//getDefaultOutputName method: get the default output name of the route rule (name in canvas). 
	public String getDefaultOutputName()
		{
		switch (mOperator)
			{
			case RN_EQUAL: return formatNumber(mValue1);
			case RN_LESS_OR_EQUAL: return String.format("<= %s", formatNumber(mValue1));
			case RN_LESS: return String.format("< %s", formatNumber(mValue1));
			case RN_GREATER_OR_EQUAL: return String.format(">= %s", formatNumber(mValue1));
			case RN_GREATER: return String.format("> %s", formatNumber(mValue1));
			// Example: bounds 2 and 10 show as "2 >< 10".
			case RN_BETWEEN: return String.format("%s >< %s", formatNumber(mValue1), formatNumber(mValue2));
			case RN_NOT_EQUAL: return String.format(Loc.translate("<> %s"), formatNumber(mValue1));
			default:
				return super.getDefaultOutputName();
			}
		}

	//toXML method: save the rule settings to XML
	public Element toXML(Element inXML)
		{
		Element theNumericRuleNode = new Element("numericrule");

		//Add operators
		Element theOperator = new Element("op");
		theOperator.setText(mOperator.name());
		theNumericRuleNode.addContent(theOperator);
		
		//Add value 1
		Element theValue1 = new Element("value_1");
		// Double.toString may use exponent form, e.g. "1.0E7", which parseDouble reads back.
		theValue1.setText(Double.toString(mValue1));
		theNumericRuleNode.addContent(theValue1);
		
		//Add value 2, if operator is BETWEEN
		if (mOperator == Operators.RN_BETWEEN)
			{
			Element theValue2 = new Element("value_2");
			theValue2.setText(Double.toString(mValue2));
			theNumericRuleNode.addContent(theValue2);
			}

		return super.toXML(theNumericRuleNode);
		}
	
	public void fromXML(Element xmlNode) throws DataConversionException
		{
		super.fromXML(xmlNode);
		
		
		//First read the operator, default to RN_EQUAL
		mOperator = Operators.RN_EQUAL;
		
		Element theOperatorNode  = xmlNode.getChild("op");
		if (theOperatorNode != null)
			{
			// Surrounding whitespace is trimmed first. An op name not in Operators throws
			// IllegalArgumentException.
			mOperator = Operators.valueOf(theOperatorNode.getTextNormalize());
			}
		
		//then the value, default to 0
		mValue1 = 0;
		
		Element theValue1Node  = xmlNode.getChild("value_1");
		if (theValue1Node != null)
			{
			// Text that is not a number throws NumberFormatException.
			mValue1 = Double.parseDouble(theValue1Node.getText());
			}
		
		//Set value 2 to the value of value 1 by default
		mValue2 = mValue1;
		//check if Value2
		Element theValue2Node  = xmlNode.getChild("value_2");
		if (theValue2Node != null)
			{
			mValue2 = Double.parseDouble(theValue2Node.getText());
			}
		}
		
	public boolean valueComplies(Object inValue)
		{
		Double theValue = 0.0;
		
		//First cast the Object as a double
		try
			{
			// Only Double is accepted. An Integer or any other type fails the cast and the value
			// does not comply.
			theValue = (Double) inValue;
			}
		catch (ClassCastException e)
			{
			return false;
			}
		
		switch (mOperator)
			{
			// Exact double comparison, so 0.1 + 0.2 does not equal 0.3.
			case RN_EQUAL: return (theValue.doubleValue() == mValue1);
			case RN_LESS_OR_EQUAL: return (theValue <= mValue1);
			case RN_LESS: return (theValue < mValue1);
			case RN_GREATER_OR_EQUAL: return (theValue >= mValue1);
			case RN_GREATER: return (theValue > mValue1);
			// Both bounds are exclusive: with 2 and 5, values 3 and 4.5 comply, 2 and 5 do not.
			case RN_BETWEEN: return (theValue > mValue1 && theValue < mValue2);
			case RN_NOT_EQUAL: return (theValue.doubleValue() != mValue1);
			default: return false;
			}
		}
	
	private String formatNumber(double inValue)
		{
		//Use the default number format
		StringBuffer sizeFormat = new StringBuffer("###,###,###,##0.##");
		DecimalFormat theFormatter = new DecimalFormat(sizeFormat.toString());
		
		return theFormatter.format(inValue);
		}
	}
