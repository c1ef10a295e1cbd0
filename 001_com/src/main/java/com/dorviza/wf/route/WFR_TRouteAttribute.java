package com.dorviza.wf.route;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

import org.jdom.DataConversionException;
import org.jdom.Element;

/**
 * Base class for each filter attribute
 */
public abstract class WFR_TRouteAttribute
{
/**
 * Invariant: the last entry is always the unmatched rule. addRule, removeRule, moveRuleUp and
 * moveRuleDown all keep it at the end.
 */
protected ArrayList<WFR_TRouteRule> mRules = new ArrayList<WFR_TRouteRule>();
/**
 * addOutput inserts before the last entry, so the error output added by initAfterConstruction
 * stays at the end.
 */
protected ArrayList<WFR_TRouteOutput> mOutputs = new ArrayList<WFR_TRouteOutput>();

/**
 * Initializes the attribute after the attribute itself is fully constructed
 */
protected void initAfterConstruction()
{
	// Subclasses call this at the end of their own constructors, because getNewRule may read
	// subclass fields that are not yet set while the base constructor runs. The result is one
	// normal rule followed by the unmatched rule.
	mOutputs.add(WFR_TRouteOutput.getErrorOutput(this));
	mRules.add(getNewRule());
	mRules.add(new WFR_TRouteUnmatchedRule(this));
}

/**
 * Written as the "class" attribute of the filter node in toXML.
 */
public abstract String getID();

/**
 * Returns the name of this attribute
 * @return
 * The name to be used in the user interface
 */
public abstract String getName();

/**
 * Creates a new rule for this attribute
 * @return
 * The new rule
 */
public abstract WFR_TRouteRule getNewRule();

/**
 * Returns the rule count
 * @return
 * The rule count
 */
public int getRulesCount()
{
	return mRules.size();
}

/**
 * Returns a rule at a given index
 * @param inIndex
 * The index of the rule to get
 * @return
 * The rule at the given index
 */
public WFR_TRouteRule getRule(int inIndex)
{
	return mRules.get(inIndex);
}

/**
 * Adds a new rule to position in the queue
 * @param inIndex
 * The position before which the new rule is to be inserted
 * @return
 * The new rule
 */
public WFR_TRouteRule addRule(int inIndex)
{
	// Don't allow adding a rule after the unmatched rule
	if(inIndex < 0 || inIndex >= mRules.size())
	{
		// An out-of-range index inserts just before the unmatched rule. With 3 rules, -1 or 3 both
		// become 2.
		inIndex = mRules.size()-1;
	}
	
	WFR_TRouteRule theNewRule = getNewRule();
	mRules.add(inIndex,theNewRule);
	
	return theNewRule;
}

/**
 * Removes a rule from the queue.
 * @param inIndex
 * The index of the rule to remove.
 * Note: the Unmatched rule can never be removed.
 */
public void removeRule(int inIndex)
{
	// Don't allow removing the unmatched rule
	if(inIndex < 0 || inIndex >= mRules.size()-1)
		return;
	
	// Only indices 0 to size-2 get here. After removal, an output other than "Error" is dropped
	// once no rule uses it any more.
	WFR_TRouteRule theRule = mRules.remove(inIndex);
	if(!theRule.getOutputID().equals("Error") && getOutputWithID(theRule.getOutputID()).getUsageCount() == 0)
	{
		mOutputs.remove(getOutputWithID(theRule.getOutputID()));
	}
}

/**
 * Moves a rule up one spot in the queue
 * @param inIndex
 * The index of the rule to be moved
 * @return
 * True if the rule was moved
 */
public boolean moveRuleUp(int inIndex)
{
	// Don't allow moving the unmatched rule
	if(inIndex < 1 || inIndex > mRules.size()-2)
		return false;
	
	// Valid indices are 1 to size-2. Index 0 cannot go higher, and the unmatched rule at size-1
	// never moves.
	WFR_TRouteRule theRule = mRules.remove(inIndex);
	mRules.add(inIndex-1,theRule);
	
	return true;
}

/**
 * Moves a rule down one spot in the queue
 * @param inIndex
 * The index of the rule to be moved
 * @return
 * True if the rule was moved
 */
public boolean moveRuleDown(int inIndex)
{
	// Don't allow moving the unmatched rule
	if(inIndex < 0 || inIndex > mRules.size()-3)
		return false;
	
	// Valid indices are 0 to size-3, so a rule never swaps with the unmatched rule at the end.
	WFR_TRouteRule theRule = mRules.remove(inIndex);
	mRules.add(inIndex+1,theRule);
	
	return true;
}

/**
 * Adds a new output to the attribute.<br>
 * Note1: if an output with the same name exists already, no new one
 * will be added.<br>
 * Note2: the error output can not be added with this function
 * @param inName
 * The name of the output is to be added
 * @return
 * The ID of the output
 */
public String addOutput(String inName)
{
	// Names are compared with equals, so the match is exact and case sensitive. inName must not be
	// null.
	WFR_TRouteOutput theOutput = getOutputWithName(inName);		// Check if an output with that name isn't already there
	if(theOutput == null)
	{
    	theOutput = new WFR_TRouteOutput(inName,generateUniqueID(),WFR_TRouteOutput.Type.OK,this);
		// With [A, Error], the new output goes to index 1, giving [A, New, Error].
		mOutputs.add(mOutputs.size()-1,theOutput);
	}

	return theOutput.getID();
}

/**
 * Removes an output
 * @param inID
 * The ID of the output to be removed
 */
public void removeOutput(String inID)
{
	// An unknown ID finds null, and ArrayList.remove(null) then leaves the list unchanged.
	mOutputs.remove(getOutputWithID(inID));
}

/**
 * Renames an output
 * @param inID
 * The ID of the output
 * @param inName
 * The name to be used for the output
 * @return
 * The ID of the renamed output
 */
public String renameOutput(String inID,String inName)
{
	// Renaming the error output or an unknown ID creates or reuses an output with that name, and
	// returns its ID instead.
	if(inID.equals("Error") || getOutputWithID(inID) == null)
		return addOutput(inName);
	
	if(getOutputWithID(inID).getName().equals(inName))
		return inID;
	
	return getOutputWithID(inID).setName(inName);
}

/**
 * Returns the current number of outputs
 * @return
 * The count
 */
public int getOutputCount()
{
	return mOutputs.size();
}

/**
 * Returns an output with a given name
 * @param inName
 * The name of the output to find
 * @return
 * The output with the given name if there is one. Otherwise null is returned
 */
public WFR_TRouteOutput getOutputWithName(String inName)
{
	Iterator<WFR_TRouteOutput> theIter = mOutputs.iterator();
	while(theIter.hasNext())
	{
		WFR_TRouteOutput theOutput = theIter.next();
		if(theOutput != null)
		{
			if(inName.equals(theOutput.getName()))
			{
				return theOutput;
			}
		}
	}
	
	return null;
}

/**
 * Returns an output with a given ID
 * @param inID
 * The ID of the output to find
 * @return
 * The output with the given ID if there is one. Otherwise null is returned
 */
public WFR_TRouteOutput getOutputWithID(String inID)
{
	Iterator<WFR_TRouteOutput> theIter = mOutputs.iterator();
	while(theIter.hasNext())
	{
		WFR_TRouteOutput theOutput = theIter.next();
		if(inID.equals(theOutput.getID()))
		{
			return theOutput;
		}
	}
	
	return null;
}

/**
 * Put the filter into an XML node
 * @param theXMLNode
 * The node to put the data into
 * @return
 * The newly constructed node
 */
public Element toXML(Element theXMLNode)
{
	Element theAttributeNode = new Element("filter");
	theAttributeNode.setAttribute("class",getID());
	
	Iterator<WFR_TRouteRule> theRuleIter = mRules.iterator();
	while(theRuleIter.hasNext())
	{
		// Each rule builds its own node, and the rule overrides ignore the argument.
		Element theRuleNode = theRuleIter.next().toXML(null);
		theAttributeNode.addContent(theRuleNode);
	}
	
	Element theOutputNode = new Element("outputs");
	Iterator<WFR_TRouteOutput> theIter = mOutputs.iterator();
	while(theIter.hasNext())
	{
		WFR_TRouteOutput theOutput = theIter.next();
		
		// Outputs that no rule uses are not saved, except the error output.
		if(theOutput.getUsageCount() > 0 || theOutput.getID().equals("Error"))
			theOutputNode.addContent(theOutput.toXML());
	}
	theAttributeNode.addContent(theOutputNode);
	
	// theXMLNode must not be null. The new node is returned as well so that subclasses can append
	// their own children to it.
	theXMLNode.addContent(theAttributeNode);

	return theAttributeNode;
}

/**
 * Read the filter from an XML node
 * @param xmlNode
 * The node to read from
 * @throws DataConversionException
 * When conversion of a number from a string fails
 */
public void fromXML(Element xmlNode) throws DataConversionException
{
	// Replaces both lists completely. xmlNode must have a "filter" child.
	mOutputs.clear();
	mRules.clear();
	
	Element theAttributeNode = xmlNode.getChild("filter");
	Element theOutputNode = theAttributeNode.getChild("outputs");
	
	if(theOutputNode != null)
	{
		Iterator<Element> theIter = theOutputNode.getChildren().iterator();
		while(theIter.hasNext())
		{
			Element theOutputXML = theIter.next();
			WFR_TRouteOutput theOutput = new WFR_TRouteOutput(this);
			theOutput.fromXML(theOutputXML);
			mOutputs.add(theOutput);
		}
	}
	
	// Walks every child of the filter node, including "outputs" and subclass extras. Only
	// "unmatched" and names ending in "rule" (such as "dimensionrule" or "enumrule") become rules,
	// in document order. Outputs are already loaded at this point.
	Iterator<Element> theIter = theAttributeNode.getChildren().iterator();
	while(theIter.hasNext())
	{
		Element theRule = theIter.next();
		
		WFR_TRouteRule theNewRule = null;

		if(theRule.getName().equals("unmatched"))
		{
			theNewRule = new WFR_TRouteUnmatchedRule(this);
		}
		else if(theRule.getName().endsWith("rule"))
		{
			theNewRule = getNewRule();
		}
		if(theNewRule != null)
		{
			theNewRule.fromXML(theRule);
			mRules.add(theNewRule);
		}
	}
	
}

/**
 * Determines the ID of the output the given value complies to
 * @param inValue
 * The value to find the output for
 * @return
 * The output ID
 */
public String determineOutputForValue(Object inValue)
{
	// The first matching rule wins, so list order is priority. "Error" is returned only when no
	// rule matches.
	Iterator<WFR_TRouteRule> theIter = mRules.iterator();
	while(theIter.hasNext())
	{
		WFR_TRouteRule theRule = theIter.next();
		
		if(theRule.valueComplies(inValue))
			return theRule.getOutputID();
	}
	
	return "Error";
}

/**
 * Generates a random string
 * @param inRandomLength
 * The length of the string to be generated
 * @return
 * The generated string
 */
private String generateRandomOutputString(int inRandomLength)
{
	Random rng = new Random();
	StringBuffer buf = new StringBuffer();
	
	buf.append("Output_");
	for (int i = 0; i < inRandomLength; i++)
	{
		// 0-25 plus 65 gives 'A'-'Z', and 26-51 plus 71 gives 'a'-'z'. So 0 becomes 'A', 26
		// becomes 'a' and 51 becomes 'z'.
		int nextInt = rng.nextInt(52);
		if(nextInt < 26)
		{
			nextInt = nextInt + 65;
		}
		else
		{
			nextInt = nextInt + 71;
		}
		buf.append((char) nextInt);
	}

	return buf.toString();
}

/**
 * Generates a unique ID for an output
 * @return
 * The unique ID for the output
 */
private String generateUniqueID()
{
	boolean nameIsUnique = false;
	String theNewID = null;
	// Retries until the ID differs from every existing output ID. There are 52^6 (about 19.8
	// billion) possible suffixes.
	while(!nameIsUnique)
	{
		nameIsUnique = true;
		theNewID = generateRandomOutputString(6);
		
		Iterator<WFR_TRouteOutput> theIter = mOutputs.iterator();
		while(theIter.hasNext())
		{
			WFR_TRouteOutput theOutput = theIter.next();
			if(theOutput.getID().equals(theNewID))
			{
				nameIsUnique = false;
				break;
			}
		}
	}
	return theNewID;
}
}
