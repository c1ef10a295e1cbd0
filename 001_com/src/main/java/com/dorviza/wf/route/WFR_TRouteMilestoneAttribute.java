package com.dorviza.wf.route;

import com.ralletor.bg.core.server.Localization.Loc;

import java.util.ArrayList;

import org.jdom.DataConversionException;
import org.jdom.Element;

/**
 * Routes on whether a named milestone is set. Every rule is an enum rule over the fixed states
 * "set" and "notset".
 */
public class WFR_TRouteMilestoneAttribute extends WFR_TRouteAttribute
	{
	ArrayList<String> mMilestoneStates;
	private String mMilestone = new String();
	
	//WFR_TRouteMilestoneAttribute constructor
	public WFR_TRouteMilestoneAttribute()
		{
		// The state list is filled before initAfterConstruction so it exists when rules are
		// created from it.
		mMilestoneStates = new ArrayList<String>();
		mMilestoneStates.add("set");
		mMilestoneStates.add("notset");
		initAfterConstruction();
		}

	
	//getMilestone method: get name of milestone
	public String getMilestone()
		{
		return mMilestone;
		}

	//setMilestone method: set name of milestone
	public void setMilestone(String inMilestone)
		{
		mMilestone = inMilestone;
		}

	//getID method: get internal identifier of the attribute
	public String getID()
		{
		return "BS_TMilestoneRouter";
		}

	//getName method: get the name of the attribute, will be displayed in the job ticket
	public String getName()
		{
		return Loc.translate("route.att.milestone");
		}

	//getNewRule method: creates a new route rule for this attribute
	public WFR_TRouteRule getNewRule()
		{
		// The states and the "route.ms." prefix are passed unchanged to each new rule.
		return new WFR_TRouteEnumRule(mMilestoneStates, this, "route.ms.");
		}
	
	//toXML method: save the attribute settings to XML
	public Element toXML(Element theXMLNode)
		{
		Element theAttributeNode = super.toXML(theXMLNode);

		//Add milestone name
		Element theParameterKey = new Element("milestone");
		theParameterKey.setText(mMilestone);
		theAttributeNode.addContent(theParameterKey);	
			
		return theAttributeNode;
		}
	
	//fromXML method: load attribute settings from XML
	public void fromXML(Element xmlNode) throws DataConversionException
		{
		super.fromXML(xmlNode);
		
		//set the default
		mMilestone = new String();
		
		// Without a filter or milestone element the name stays empty.
		Element theAttributeNode = xmlNode.getChild("filter");
		if (theAttributeNode != null)
			{
			Element theMilestoneKey = theAttributeNode.getChild("milestone");
			if (theMilestoneKey != null)
				{
				mMilestone = theMilestoneKey.getText();
				}
			}
		}

	}
