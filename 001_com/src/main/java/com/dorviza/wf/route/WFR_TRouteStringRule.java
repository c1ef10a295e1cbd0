/*
 * Holds a string-comparison routing rule made of an operator, a comparison value and a
 * case-sensitivity flag. toXML writes these as child elements and then hands the node to the
 * parent class; fromXML lets the parent read first and then reads them back. valueComplies tests a
 * candidate object against the settings, and getDefaultOutputName builds a label from the operator
 * and value.
 */
package com.dorviza.wf.route;

import com.ralletor.bg.core.server.Localization.Loc;

import org.jdom.DataConversionException;
import org.jdom.Element;

public class WFR_TRouteStringRule  extends WFR_TRouteRule
{
	public enum Operators { RS_IS_EMPTY, RS_IS_EQUAL, RS_IS_NOT_EQUAL, 
							RS_CONTAINS, RS_DOES_NOT_CONTAIN, 
							RS_MATCHES, RS_DOES_NOT_MATCH, 
							RS_BEGINS_WITH, RS_ENDS_WITH};

	/**
	 * Construction defaults to RS_CONTAINS, but fromXML falls back to RS_IS_EMPTY when no op
	 * element is present.
	 */
	protected Operators 			mOperator = Operators.RS_CONTAINS;
	protected String				mValue = "";
	protected boolean				mIsCaseSensitive = false;
	
	public WFR_TRouteStringRule(WFR_TRouteAttribute inParent)
	{
		super(inParent);
		initAfterConstruction();
	}

	public void setOperator(Operators inOperator)
	{
		mOperator = inOperator;
	}
	
	public Operators getOperator()
	{
		return mOperator;
	}
	
	public void setValue(String inValue)
	{
		mValue = inValue;
	}
	
	public String getValue()
	{
		return mValue;
	}

	public void setCaseSensitive(boolean inCS)
	{
		mIsCaseSensitive = inCS;
	}
	
	public boolean getCaseSensitive()
	{
		return mIsCaseSensitive;
	}
	
	public String getDefaultOutputName()
	{
		switch (mOperator)
		{
		case RS_IS_EMPTY:				return Loc.translate("route.outputs.empty");
		case RS_IS_EQUAL:
		case RS_CONTAINS:
		case RS_MATCHES:
		case RS_BEGINS_WITH:
		// A non-empty value becomes the label itself, e.g. operator RS_BEGINS_WITH with value
		// "inv" gives "inv".
		case RS_ENDS_WITH:				if (mValue.length() == 0)
											return Loc.translate("route.outputs.match");
										else
											return mValue;
		case RS_IS_NOT_EQUAL:
		case RS_DOES_NOT_CONTAIN:
		case RS_DOES_NOT_MATCH:			if (mValue.length() == 0)
											return Loc.translate("route.outputs.nomatch");
										else
											return String.format(Loc.translate("route.outputs.not"), mValue);
		default:						return super.getDefaultOutputName();
		}
	}

	public Element toXML(Element inXML)
	{
		Element theStringRuleNode = inXML;
		// With no element passed in, a new "stringrule" element is created; otherwise children are
		// added to the caller's element.
		if (theStringRuleNode == null)
			theStringRuleNode = new Element("stringrule");
		
		Element theOperator = new Element("op");
		theOperator.setText(mOperator.name());
		theStringRuleNode.addContent(theOperator);
		
		Element theCaseSensitivity = new Element("casesensitive");
		theCaseSensitivity.setText(mIsCaseSensitive ? "TRUE" : "FALSE");
		theStringRuleNode.addContent(theCaseSensitivity);
		
		// The value is left out for RS_IS_EMPTY; on reading, a missing value element resets mValue
		// to "".
		if (mOperator != Operators.RS_IS_EMPTY)
		{
			Element theValue = new Element("value");
			theValue.setText(mValue);
			theStringRuleNode.addContent(theValue);
		}
		
		return super.toXML(theStringRuleNode);
	}
	
	public void fromXML(Element xmlNode) throws DataConversionException
	{
		super.fromXML(xmlNode);
		
		mOperator = Operators.RS_IS_EMPTY;
		Element theOperatorNode = xmlNode.getChild("op");
		if (theOperatorNode != null)
			mOperator = Operators.valueOf(theOperatorNode.getTextNormalize());
			
		mValue = "";
		Element theValueNode = xmlNode.getChild("value");
		if (theValueNode != null)
			mValue = theValueNode.getText();
		
		mIsCaseSensitive = false;
		Element theCaseSensitiveNode = xmlNode.getChild("casesensitive");
		if (theCaseSensitiveNode != null)
		{
			// Only the exact text "TRUE" sets the flag; anything else leaves it false.
			if (theCaseSensitiveNode.getTextNormalize().equals("TRUE"))
				mIsCaseSensitive = true;
		}
	}
	
	public boolean valueComplies(Object inValue)
	{
		if (inValue == null)
			return false;
		else
		{
			String theValue = "";
			try
			{
				theValue = (String)inValue;
			}
			catch(ClassCastException e)
			{
				// Any non-String value fails every operator, including the negated ones.
				return false;
			}
			String ourValue = mValue;
			if (!mIsCaseSensitive)
			{
				if (mOperator == Operators.RS_MATCHES || mOperator == Operators.RS_DOES_NOT_MATCH)
					ourValue = makePatternUpperCase(ourValue);
				else
					ourValue = ourValue.toUpperCase();
				// Both sides are upper-cased, so value "abc" with RS_CONTAINS matches input
				// "xAbCy" as "ABC" within "XABCY".
				theValue = theValue.toUpperCase();
			}
			switch (mOperator)
			{
			case RS_IS_EMPTY:			return theValue.length() == 0;
			case RS_IS_EQUAL:			return theValue.equals(ourValue);
			case RS_CONTAINS:			return theValue.indexOf(ourValue) >= 0;
			// String.matches requires the whole value to match the pattern, not just a part of it.
			case RS_MATCHES:			return theValue.matches(ourValue);
			case RS_BEGINS_WITH:		return theValue.startsWith(ourValue);
			case RS_ENDS_WITH:			return theValue.endsWith(ourValue);
			case RS_IS_NOT_EQUAL:		return !theValue.equals(ourValue);
			case RS_DOES_NOT_CONTAIN:	return theValue.indexOf(ourValue) < 0;
			case RS_DOES_NOT_MATCH:		return !theValue.matches(ourValue);
			default:					return false;

			}
		}
	}

	// Upper-cases a regular expression, bracket contents included (they are matched against the
	// upper-cased value too), leaving escaped characters unchanged
	private String makePatternUpperCase(String inString)
	{
		StringBuffer theBuffer = new StringBuffer();
		char theChar;
		for (int i = 0; i < inString.length(); i++)
		{
			theChar = inString.charAt(i);
			if (theChar == '\\')
			{
				theBuffer.append(theChar);
				// The index is advanced so the escaped character is appended below without case
				// conversion.
				i++;
				theChar = inString.charAt(i);
			}
			else if (theChar >= 'a' && theChar <= 'z')
			{
			    // Only ASCII a to z are converted; other letters keep their case.
			    theChar = (char)(theChar - 'a' + 'A');
			}
			theBuffer.append(theChar);
		}
		return theBuffer.toString();
	}
}
