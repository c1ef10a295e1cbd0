/*
 * Group ID and name pair with no setters, ordered by name through String.compareTo, so the order
 * is case-sensitive and the ID plays no part.
 */
package com.dorviza.webcenter.wfe.ui.webcenter;

public class WCWF_TGroupWrapper implements Comparable<WCWF_TGroupWrapper>
{
	public WCWF_TGroupWrapper(String id, String name)
	{
		iID = id;
		iName = name;
	}

	private String iID, iName;
	
	public String getID()
	{
		return iID;
	}
	
	public String getName()
	{
		return iName;
	}

	public int compareTo(WCWF_TGroupWrapper o) 
	{
		return iName.compareTo(o.getName());
	}
	
	
}
