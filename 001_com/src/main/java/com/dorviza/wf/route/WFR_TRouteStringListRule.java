/*
 * A string rule that tests a list of strings instead of one string. It applies the inherited
 * operator to each entry and combines the results by a selector: any entry matches, all match, or
 * none match. Serialization uses its own "stringlistrule" node with the selector in a "list"
 * child, and the string rule fields are appended to that node.
 */
package com.dorviza.wf.route;

import java.util.Iterator;
import java.util.Vector;

import org.jdom.DataConversionException;
import org.jdom.Element;

public class WFR_TRouteStringListRule  extends WFR_TRouteStringRule
{
	public enum Selectors	{	RS_ANY,
			RS_ALL,
			RS_NONE };

	private Selectors	mSelector = Selectors.RS_ANY;
	
	public WFR_TRouteStringListRule(WFR_TRouteAttribute inParent)
	{
		super(inParent);
		initAfterConstruction();
	}
	
	public void setSelector(Selectors inSelector)
	{
		mSelector = inSelector;
	}
	
	public Selectors getSelector()
	{
		return mSelector;
	}
	
	public Element toXML(Element inXML)
	{
		Element theStringRuleNode = new Element("stringlistrule");
		
		Element theSelector = new Element("list");
		theSelector.setText(mSelector.name());
		theStringRuleNode.addContent(theSelector);
		
		// The string rule writes into the node it is given, so the operator, value and output end
		// up inside "stringlistrule".
		return super.toXML(theStringRuleNode);
	}

	public void fromXML(Element xmlNode) throws DataConversionException
	{
		super.fromXML(xmlNode);
		
		mSelector = Selectors.RS_ANY;
		Element theSelectorNode = xmlNode.getChild("list");
		if (theSelectorNode != null)
			mSelector = Selectors.valueOf(theSelectorNode.getTextNormalize());
	}

	public boolean valueComplies(Object inValue)
	{
		Vector<String> theValue = null;
		try
		{
			theValue = (Vector<String>)inValue;
		}
		catch(ClassCastException e)
		{
			e.printStackTrace();
			return false;
		}
		Iterator<String> theIter = theValue.iterator();
		// The loop stops at the first entry that decides the result. For example, with RS_IS_EQUAL
		// "A" and entries ["A","B"], RS_ANY returns true at "A", RS_NONE returns false at "A", and
		// RS_ALL returns false at "B".
		while (theIter.hasNext())
		{
			String theName = theIter.next();
			if (super.valueComplies(theName))
			{
				if (mSelector == Selectors.RS_NONE)
					return false;
				if (mSelector == Selectors.RS_ANY)
					return true;
			}
			else
			{
				if (mSelector == Selectors.RS_ALL)
					return false;
			}
		}
		
		// Reaching here means no entry decided: RS_ALL and RS_NONE hold, and RS_ANY found no
		// match. An empty list therefore gives false for RS_ANY and true for the other two.
		if (mSelector != Selectors.RS_ANY)
			return true;
		else
			return false;
	}

}
