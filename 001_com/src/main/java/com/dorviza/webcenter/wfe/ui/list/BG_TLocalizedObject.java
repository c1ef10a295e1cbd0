/*
 * Wraps a user object for display in a list. Equality and hashCode delegate to the wrapped object,
 * while toString casts it to String and passes it through Loc.translate. The wrapped object
 * therefore has to be a String for toString to work.
 */
package com.dorviza.webcenter.wfe.ui.list;

import com.dorviza.webcenter.wfe.shared.Loc;

class BG_TLocalizedObject
{
	public BG_TLocalizedObject(Object inUserObject, String inName)
	{
		mObject = inUserObject;
		mName = inName;
	}

    public Object get()
    {
    	return mObject;
    }


	public String toString()
	{
		return Loc.translate((String)mObject);
	}


	public boolean equals(Object inOther)
	{
		// instanceof is false for null, so equals(null) returns false.
		if (inOther instanceof BG_TLocalizedObject)
		{
			return mObject.equals(((BG_TLocalizedObject)inOther).get());
		}
		else
		{
			return false;
 		}
	}

	public int hashCode()
	{
		return mObject.hashCode();
	}

	
	private final Object mObject;
	private final String mName;
}
