package com.dorviza.wf.route;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;

import java.util.ArrayList;
import java.util.Iterator;

import org.jdom.DataConversionException;
import org.jdom.Element;

//WFR_TRouteManager class: class that manages the route data.
public class WFR_TRouteManager
	{
	/**
	 * Built once in the constructor. Indices passed to getAttribute(int) refer to this order,
	 * separators included.
	 */
	private ArrayList<WFR_TRouteAttribute> mAttributes = null;
	private WFR_TRouteAttribute mActiveAttribute = null;
	/**
	 * Shared by all managers. It holds whatever was last set and stays null until setFSProxy is
	 * called.
	 */
	private static FS_TProxy sFSProxy = null;
	
	public static void setFSProxy(FS_TProxy inProxy)
		{
		sFSProxy = inProxy;
		}
		
	public static FS_TProxy getFSProxy()
		{
		return sFSProxy;
		}
		
	//WFR_TRouteManager constructor
	public WFR_TRouteManager()
		{
		//First add the localizer database to the local map
		Loc.addDatabase("route");
		
		//Create the attribute item list
		mAttributes = new ArrayList<WFR_TRouteAttribute>();

		//Add all the different supported attributes. 
		//NOTE: KEEP THE ORDER!!!!!!
		mAttributes.add(new WFR_TRouteJobParamAttribute());
		mAttributes.add(new WFR_TRouteJobFieldAttribute());
		mAttributes.add(new WFR_TRouteNbrOfFilesAttribute());
		mAttributes.add(new WFR_TRouteMilestoneAttribute());
		// Separators stay in the list, so index-based lookups count them too.
		mAttributes.add(new WFR_TRouteSeparator());
		
		mAttributes.add(new WFR_TRouteFileNameAttribute());
		mAttributes.add(new WFR_TRouteFileTypeAttribute());
		mAttributes.add(new WFR_TRouteFileSizeAttribute());
		mAttributes.add(new WFR_TRouteSeparator());
		
		mAttributes.add(new WFR_TRouteNbrOfPagesAttribute());
		mAttributes.add(new WFR_TRoutePageOrientationAttribute());
		mAttributes.add(new WFR_TRoutePageSizeAttribute());

		mAttributes.add(new WFR_TRouteNbrOfSeparationsAttribute());
		mAttributes.add(new WFR_TRouteSeparationNameAttribute());
		mAttributes.add(new WFR_TRouteLayerNameAttribute());
		mAttributes.add(new WFR_TRouteSeparator());

		mAttributes.add(new WFR_TRouteSmartNameAttribute());
		
		//Set the active attribute.
		mActiveAttribute=mAttributes.get(0);
		}
		
	//getAttribute method: get a specific route attribute, identified by inID from the ID-string
	public WFR_TRouteAttribute getAttribute(String inID)
		{
		// Returns the first attribute whose ID matches, or null when none does.
		WFR_TRouteAttribute theModel=null;
		
		Iterator<WFR_TRouteAttribute> theIter=mAttributes.iterator();
		while (theIter.hasNext())
			{
			theModel=theIter.next();
			if (theModel.getID().equals(inID))
				{
				return theModel;
				}
			}
		
		return null;
		}
	
	//getAttribute method: get a specific route attribute, identified by inIndex from the list
	public WFR_TRouteAttribute getAttribute(int inIndex)
		{
		return mAttributes.get(inIndex);
		}
	
	//getAttributeCount method: gets amount of route attributes
	public int getAttributeCount()
		{
		return mAttributes.size();
		}
	
	//getActiveAttribute method: gets active route attribute
	public WFR_TRouteAttribute getActiveAttribute()
		{
		return mActiveAttribute;
		}
	
	//setActiveAttribute method: sets active route attribute, separators are ignored
	public void setActiveAttribute(WFR_TRouteAttribute inAttribute)
		{
		// A null attribute or one with ID "SEP" is ignored, leaving the previous attribute active.
		if (inAttribute != null && !inAttribute.getID().equals("SEP"))
			{
			mActiveAttribute = inAttribute;
			}
		}
		
	//toXML method: save the active attribute and its settings to XML
	public Element toXML(Element inParentNode)
		{
		// Only the active attribute is written. The settings of the other attributes are not
		// saved.
		mActiveAttribute.toXML(inParentNode);
		return inParentNode;
		}
	

	//fromXML method: load the active attribute and its settings from XML
	public void fromXML(Element xmlNode) throws DataConversionException
		{
		Element theAttributeNode = xmlNode.getChild("filter");
		if (theAttributeNode != null)
			{
			String theChosenOne = theAttributeNode.getAttribute("class").getValue();
			// An unknown class value falls back to the first attribute.
			mActiveAttribute = mAttributes.get(0);
			
			//Load the settings and rules
			for (int i = 0; i < mAttributes.size(); ++i)
				{
				if (mAttributes.get(i) != null && mAttributes.get(i).getID().equals(theChosenOne))
					{
					mActiveAttribute = mAttributes.get(i);
					break;
					}
				}
			
			// Settings are loaded only on an exact ID match, so the fallback attribute keeps its
			// current settings.
			if (mActiveAttribute.getID().equals(theChosenOne))
				{
				mActiveAttribute.fromXML(xmlNode);
				}
			}
		}

	}
