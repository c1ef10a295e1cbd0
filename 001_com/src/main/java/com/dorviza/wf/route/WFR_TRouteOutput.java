package com.dorviza.wf.route;

import com.ralletor.bg.core.server.Localization.Loc;

import org.jdom.Element;

/**
 * One exit of a route attribute. Rules point at an output by its ID, so several rules can share
 * one output, and renaming must respect that sharing.
 */
public class WFR_TRouteOutput
{
	public enum Type { OK, WARNING, ERROR };

	// Attributes
	private String mID;
	private String mName;
	private Type mType;
	private WFR_TRouteAttribute mAttribute;

	public WFR_TRouteOutput(WFR_TRouteAttribute inAttribute)
	{
		mType = Type.OK;
		mName = "";
		mID = "";
		mAttribute = inAttribute;
	}
	
	public WFR_TRouteOutput(String inName, String inID, Type inType, WFR_TRouteAttribute inAttribute)
	{
		mType = inType;
		mName = inName;
		mID = inID;
		mAttribute = inAttribute;
	}
	
	/**
	 * @return the iD
	 */
	public String getID()
	{
		return mID;
	}

	/**
	 * @param inID the iD to set
	 */
	public void setID(String inID)
	{
		mID = inID;
	}

	/**
	 * @return the name
	 */
	public String getName()
	{
		return mName;
	}

	/**
	 * @param inName the name to set
	 * @return the ID of the output that carries the name
	 */
	public String setName(String inName)
	{
		// Returns the ID the calling rule should use from now on. If more than one rule uses this
		// output, renaming in place would rename it for all of them, so a new output is added
		// instead.
		int theUsageCount = 0;
		for (int i = 0; i < mAttribute.getRulesCount(); i++)
		{
			if (mAttribute.getRule(i).getOutputID().equals(mID))
				theUsageCount ++;
		}
		// If the name is taken, the caller moves to that output. This one is dropped when at most
		// the caller still uses it, but "Error" is always kept.
		WFR_TRouteOutput theSameNamedOutput = mAttribute.getOutputWithName(inName);	
		if (theSameNamedOutput == null)
		{
			if (theUsageCount > 1)
				return mAttribute.addOutput(inName);
			else
			{
				mName = inName;
				return mID;
			}
		}
		else
		{
			if ((theUsageCount <= 1) && (!mID.equals("Error")))
				mAttribute.removeOutput(mID);
			return theSameNamedOutput.mID;
		}
	}

	/**
	 * @return the type
	 */
	public Type getType()
	{
		return mType;
	}

	/**
	 * @param inType the type to set
	 */
	public void setType(Type inType)
	{
		mType = inType;
	}
		
	/**
	 * Counts the rules whose output ID equals this ID. This is the same count setName uses to
	 * decide between renaming and adding.
	 */
	public int getUsageCount()
	{
		int theUsageCount = 0;
		for (int i = 0; i < mAttribute.getRulesCount(); i++)
		{
			if (mAttribute.getRule(i).getOutputID().equals(mID))
				theUsageCount ++;
		}
		return theUsageCount;
	}
	
	public Element toXML()
	{
		Element theOutputNode = new Element ("output");
		
		Element theName = new Element("name");
		theName.setText(mName);
		theOutputNode.addContent(theName);
		
		Element theID = new Element("id");
		theID.setText(mID);
		theOutputNode.addContent(theID);
		
		Element theType = new Element("type");
		theType.setText(mType.name());
		theOutputNode.addContent(theType);

		return theOutputNode;
	}

	public void fromXML(Element inNode)
	{
		// Name (a default name is set first in case the node has none)
		mName = "Match";
		Element theNameNode = inNode.getChild("name");
		if (theNameNode != null)
			mName = theNameNode.getTextNormalize();
		
		// ID
		// If there is no ID specified in the xml node, the ID is the same as the name
		mID = mName;
		Element theIDNode = inNode.getChild("id");
		if (theIDNode != null)
			mID = theIDNode.getTextNormalize();
		
		// Type
		mType = Type.OK;
		Element theTypeNode = inNode.getChild("type");
		if (theTypeNode != null)
		{
			// An unknown type name falls back to OK instead of failing the whole load.
			try
			{
				mType = Type.valueOf(theTypeNode.getTextNormalize());
			}
			catch (Exception e) { mType = Type.OK; }
		}
	}
	
	public static WFR_TRouteOutput getErrorOutput(WFR_TRouteAttribute inAttribute)
	{
		// The ID is fixed to "Error", which setName never removes. Only the shown name is
		// localized.
		return new WFR_TRouteOutput(Loc.translate("route.outputs.error"), "Error", Type.ERROR, inAttribute);
	}
}
