/*
 * Answers a template lookup for a key according to a Byte type code fixed at construction. Table
 * lookups return the template's stored value for the key. Time lookups return that value as a
 * Date, or the current time when it is absent. The database-query kind returns a fixed placeholder
 * string. ResolveDeep walks strings, lists and maps, resolving each string through the template
 * and writing the results back into the same containers.
 */
package com.ralletor.bg.core.server.templatenames;

import java.util.Date;
import java.util.List;
import java.util.Map;

class TGenericLookupHandler implements T_ILookupHandler {
	
	private Byte iType;
	
	TGenericLookupHandler(Byte type)
	{
		iType = type;
	}
	
	/**
	 * The constants are compared with equals on Byte, so a null iType or an unmatched code leaves
	 * retval null.
	 */
	public Object Lookup(String key, T_TName templ) throws Exception {
		Object retval = null;
		if (T_TName.sTable.equals(iType))
		{
			retval = LookupTable(key, templ);
		}
		else if (T_TName.sDBQuery.equals(iType))
		{
			retval = LookupDBQuery(key, templ);
		}
		else if (T_TName.sTimeLookup.equals(iType))
		{
			retval = LookupTime(key, templ);
		}
		return retval;
	}
	
	private Object LookupTable(String key, T_TName templ) throws Exception {
		Object retval = templ.GetValue(key);
		return retval;
	}

	private static Object ResolveDeep(Object obj, T_TName templ) throws Exception {
		Object retval = obj;
		if (obj != null)
		{
			if (obj instanceof String)
			{
				// Only strings are resolved. Any other object type, and null, is returned
				// unchanged.
				retval = templ.Resolve((String)obj);
			}
			else if (obj instanceof List)
			{
				List lst = (List)obj;
				// The list is snapshotted and then cleared so each element is re-added, once
				// resolved, in its original order. The list object itself is kept, so anyone
				// holding it sees the resolved contents.
				Object[] arr = lst.toArray();
				lst.clear();
				for (int i=0; i<arr.length; i++)
				{
					lst.add(ResolveDeep(arr[i], templ));
				}
			}
			else if (obj instanceof Map)
			{
				Map map = (Map)obj;
				// The keys are copied first. Putting a value back under an existing key only
				// replaces that value, so the map's key set does not change while looping.
				Object[] keys = map.keySet().toArray();
				for (int i=0; i<keys.length; i++)
				{
					map.put(keys[i], ResolveDeep(map.get(keys[i]), templ));
				}
			}
		}
		return retval;
	}

	private Date LookupTime(String key, T_TName templ) throws Exception {
		Date retval = (Date)templ.GetValue(key);
		// A missing value defaults to the current time. A stored value that is not a Date throws
		// ClassCastException.
		if (retval == null)
		{
			retval = new Date();
		}
		return retval;
	}

	private Object LookupDBQuery(String key, T_TName templ) throws Exception {
		// TODO: Not yet supported.
		return "not yet supported";
	}

}
