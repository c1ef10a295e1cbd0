/*
 * Holds a project attribute's internal name, display name, description, type and list of allowed
 * values; its text form is the display name. The constructors default the display name and
 * description to the internal name, and the type and allowed values are set afterwards.
 */
package com.dorviza.wf.route;

import java.io.Serializable;
import java.util.ArrayList;

public class WCWF_TProjectAttributeWrapper implements Serializable
{
    private String iName;
    private String iLocName;
    private String iDescription;
    private String iType;

    public WCWF_TProjectAttributeWrapper(String inName)
    {
        // The name also serves as the display name and, through the other constructor, as the
        // description.
        this(inName,inName);
    }

    public WCWF_TProjectAttributeWrapper(String inName, String inLoc)
    {
        iName = inName;
        iLocName = inLoc;
        iDescription = inName;
    }

    public void setType(String inType)
    {
        iType = inType;
    }

    public void setDescription(String inDescr)
    {
        iDescription = inDescr;
    }

    public String getLocName()
    {
        return iLocName;
    }

    public String getName()
    {
        return iName;
    }

    public String getType()
    {
        return iType;
    }

    public String getDescription()
    {
        return iDescription;
    }

    /**
     * Starts empty rather than null. setRestrictedSet stores the caller's list itself, so later
     * changes to that list show here.
     */
    private ArrayList<String> iRestrictedSet = new ArrayList<String>();

    public void setRestrictedSet(ArrayList<String> inSet)
    {
        iRestrictedSet = inSet;
    }

    public ArrayList<String> getRestrictedSet()
    {
        return iRestrictedSet;
    }

    /**
     * Returns the display name rather than the internal name, so this is null if the constructor
     * was given null.
     */
    public String toString()
    {
        return iLocName;
    }
}
