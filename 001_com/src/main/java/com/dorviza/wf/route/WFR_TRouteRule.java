/*
 * Base class for a routing rule: it tests a value through valueComplies and names the output of
 * its parent attribute that a match leads to. The output ID comes from the attribute when a
 * subclass calls initAfterConstruction. Until the user names the output, each getOutputName call
 * renames it to the rule's current default name. Listeners registered on the rule hear of changes
 * only when fireChange is called.
 */
package com.dorviza.wf.route;

import java.util.ArrayList;
import java.util.Iterator;

import org.jdom.DataConversionException;
import org.jdom.Element;

public class WFR_TRouteRule
{
	protected String				mOutputID = "";		// The ID of the output the rule is connected to
	protected WFR_TRouteAttribute	mAttribute = null;	// The parent attribute. Used for ensuring that the output names are unique.
	private boolean					mUserOutputName = false;
	public interface WFR_TRouteRuleChanged
	{
		public void ruleChanged(WFR_TRouteRule inRule);
	};
	private ArrayList<WFR_TRouteRuleChanged> mListeners = new ArrayList<WFR_TRouteRuleChanged>();
		

	public WFR_TRouteRule(WFR_TRouteAttribute inAttribute)
	{
		mAttribute = inAttribute;
	}
	
	/**
	 * Subclass constructors call this after super() so that their field initializers have already
	 * run; getDefaultOutputName is overridden and reads those fields, for example mOperator in the
	 * string rule.
	 */
	protected void initAfterConstruction() 
	{
		mOutputID = mAttribute.addOutput(getDefaultOutputName());
	}

	public String getOutputID()
	{
		return mOutputID;
	}
	
	public String getOutputName()
	{
		if (mUserOutputName == false)
		{
			// renameOutput returns the ID to use from now on, which replaces the stored one.
			mOutputID = mAttribute.renameOutput(mOutputID, getDefaultOutputName());
			return mAttribute.getOutputWithID(mOutputID).getName();
		}
		else
		{
			// A stored ID that no longer names an output falls back to the "Error" output.
			if (mAttribute.getOutputWithID(mOutputID) == null)
				 mOutputID = "Error";
			return mAttribute.getOutputWithID(mOutputID).getName();
		}
	}
	public void setOutputName(String inOutputName)
	{
		// Only a real change marks the name as user-chosen, so setting the current name leaves the
		// rule following its default.
		if (!getOutputName().equals(inOutputName))
		{
			mUserOutputName = true;
			mOutputID = mAttribute.renameOutput(mOutputID, inOutputName);
		}
	}
	
	public Element toXML(Element inXML)
	{
		Element theOutput = new Element("output");
		theOutput.setText(mOutputID);
		inXML.addContent(theOutput);
		return inXML;
	}
	
	public void fromXML(Element xmlNode) throws DataConversionException
	{
		// A loaded rule keeps the output ID stored in the file instead of being renamed to its
		// default.
		mUserOutputName = true;
		// Output ID
		mOutputID = "Error";
		Element theOutput = xmlNode.getChild("output");
		if (theOutput != null)
			mOutputID = theOutput.getTextNormalize();
	}
	
	public boolean valueComplies(Object inValue)
	{
		return false;
	}
	
	protected String getDefaultOutputName()
	{
		return "";
	}
	
	public void fireChange()
	{
		Iterator<WFR_TRouteRuleChanged> theListener = mListeners.iterator();
		while (theListener.hasNext())
		{
			theListener.next().ruleChanged(this);
		}
	}

	public void registerListener(WFR_TRouteRuleChanged inListener)
	{
		mListeners.add(inListener);
	}
}
