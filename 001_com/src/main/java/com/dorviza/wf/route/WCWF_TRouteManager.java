/*
 * Keeps the list of available routing attributes and tracks which one is active. The list is built
 * by instantiating each class name that the application handler reports as a router class.
 * Project-status attributes receive the application's status IDs and names right after creation.
 * toXML writes only the active attribute. fromXML picks the active attribute by the class
 * attribute of the filter child and lets that attribute load the rest.
 */
package com.dorviza.wf.route;

import com.dorviza.webcenter.wfe.ui.WCWF_IViewContext;
import com.dorviza.webcenter.wfe.ui.webcenter.WCWF_TProjectStatusWrapper;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.jdom.DataConversionException;
import org.jdom.Element;

public class WCWF_TRouteManager extends WFR_TRouteManager
{
    private ArrayList<WFR_TRouteAttribute> mAttributes = null;
    private WFR_TRouteAttribute mActiveAttribute = null;

    public WCWF_TRouteManager(WCWF_IViewContext inViewContext)
    {
        mAttributes = new ArrayList<WFR_TRouteAttribute>();

        String[] rclasses = inViewContext.getApplicationHandler().getRouterClasses();
        for (int i = 0; i < rclasses.length; i++)
        {
            String rclass = rclasses[i];
            try
            {
                // Uses reflective no-argument construction. Any failure, including an unknown
                // class or a failed cast, is printed and that class is skipped, so the list can
                // hold fewer entries than rclasses.
                WFR_TRouteAttribute att = (WFR_TRouteAttribute) Class.forName(rclass).newInstance();
                mAttributes.add(att);
                if (att instanceof WCWF_TRouteProjectStatusAttribute)
                {
                    ArrayList<WCWF_TProjectStatusWrapper> stats = inViewContext.getApplicationHandler().getProjectStatusses();
                    // Status IDs are kept both in order, in idarray, and mapped to their status
                    // names, in ids.
                    Hashtable<String, String> ids = new Hashtable<String, String>(stats.size());
                    String[] idarray = new String[stats.size()];
                    for (int j = 0; j < stats.size(); j++)
                    {
                        idarray[j] = stats.get(j).getID();
                        ids.put(stats.get(j).getID(), stats.get(j).getStatusName());
                    }
                    ((WCWF_TRouteProjectStatusAttribute) att).setStatusses(idarray, ids);
                }
            } catch (Exception e)
            { e.printStackTrace();
            }
        }
        // The first attribute created becomes active. If no class could be created, this get
        // throws IndexOutOfBoundsException.
        mActiveAttribute = mAttributes.get(0);

    }

    /**
     * Linear search by ID that returns the first match, or null when none matches.
     */
    public WFR_TRouteAttribute getAttribute(String inID)
    {
        Iterator<WFR_TRouteAttribute> theIter = mAttributes.iterator();
        while (theIter.hasNext())
        {
            WFR_TRouteAttribute theModel = theIter.next();
            if (theModel.getID().equals(inID))
            {
                return theModel;
            }
        }
        return null;
    }

    public WFR_TRouteAttribute getAttribute(int inIndex)
    {
        return mAttributes.get(inIndex);
    }

    public int getAttributeCount()
    {
        return mAttributes.size();
    }

    public WFR_TRouteAttribute getActiveAttribute()
    {
        return mActiveAttribute;
    }

    public void setActiveAttribute(WFR_TRouteAttribute inAttribute)
    {
        // Null and entries whose ID is SEP are ignored, and the current active attribute stays in
        // place.
        if (inAttribute == null || inAttribute.getID().equals("SEP"))
        {
            return;
        }
        mActiveAttribute = inAttribute;
    }

    public Element toXML(Element inParentNode)
    {
        // The element returned by the attribute is discarded, and the parent node itself is
        // returned.
        mActiveAttribute.toXML(inParentNode);
        return inParentNode;
    }

    public void fromXML(Element xmlNode) throws DataConversionException {
        Element theAttributeNode = xmlNode.getChild("filter");
        if (theAttributeNode != null) {
            // A filter element without a class attribute makes getAttribute return null, and this
            // throws NullPointerException.
            String theChosenOne = theAttributeNode.getAttribute("class").getValue();
            // Falls back to the first attribute when no ID matches.
            mActiveAttribute = mAttributes.get(0);
            for (int i = 0; i < mAttributes.size(); i++) {
                if (mAttributes.get(i) != null && mAttributes.get(i).getID().equals(theChosenOne)) {
                    mActiveAttribute = mAttributes.get(i);
                    break;
                }
            }
            // A fallback attribute whose ID does not match is not loaded from XML and keeps its
            // current settings. Without a filter child nothing changes at all.
            if (mActiveAttribute.getID().equals(theChosenOne))
                mActiveAttribute.fromXML(xmlNode);
            return;
        }
    }
}
