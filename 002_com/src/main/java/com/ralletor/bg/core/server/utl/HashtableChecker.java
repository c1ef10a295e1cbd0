package com.ralletor.bg.core.server.utl;

import java.util.Hashtable;

/**
 * This class takes validates a Hashtable and all or some of its children based
 * on a predefined specification
 */
public class HashtableChecker
{
	private static Class sByteClass;
	private static Class sCharClass;
	private static Class sShortClass;
	private static Class sIntegerClass;
	private static Class sLongClass;
	private static Class sFloatClass;
	private static Class sDoubleClass;
	private static Class sBooleanClass;
	private static Class sStringClass;
	private static Class sVectorClass;
	private static Class sHashtableClass;
	private static Class sDateClass;

	private static Class sBG_TUInt8Class;
	private static Class sBG_TUInt16Class;
	private static Class sBG_TUInt32Class;
	private static Class sBG_TUserInfoClass;

	/**
	 * These Class objects back the type names accepted by SetExpected and Reset.
	 */
	static
	{
		try
		{
			String javaLangPrefix = "java.lang.";	
			String javaUtilPrefix = "java.util.";
			String bgTypesPrefix = "com.ralletor.bg.core.server.bgtypes.";

			sByteClass = Class.forName(javaLangPrefix + "Byte");
			sCharClass = Class.forName(javaLangPrefix + "Character");
			sShortClass = Class.forName(javaLangPrefix + "Short");
			sIntegerClass = Class.forName(javaLangPrefix + "Integer");
			sLongClass = Class.forName(javaLangPrefix + "Long");
			sFloatClass = Class.forName(javaLangPrefix + "Float");
			sDoubleClass = Class.forName(javaLangPrefix + "Double");
			sBooleanClass = Class.forName(javaLangPrefix + "Boolean");
			sStringClass = Class.forName(javaLangPrefix + "String");
			sVectorClass = Class.forName(javaUtilPrefix + "Vector");
			sHashtableClass = Class.forName(javaUtilPrefix + "Hashtable");
			sDateClass = Class.forName(javaUtilPrefix + "Date");

			// BG classes
			 sBG_TUInt8Class = Class.forName(bgTypesPrefix + "BG_TUInt8");
			 sBG_TUInt16Class = Class.forName(bgTypesPrefix + "BG_TUInt16");
			 sBG_TUInt32Class = Class.forName(bgTypesPrefix + "BG_TUInt32");
			 sBG_TUserInfoClass = Class.forName(bgTypesPrefix + "BG_TUserInfo");
			 
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Maps each supported type name to the keys that must hold a value of that type. An empty
	 * array means no requirement.
	 */
	private Hashtable iSupportedTypes;

	public HashtableChecker()
	{
		Reset();
	}

	/**
	 * Sets the fields expected from the hashtable
	 * 
	 * @param type
	 *            the type of the hashtable, can be "Byte", "Character",
	 *            "Short", "Integer", "Long", "Float", "Double", "Boolean",
	 *            "String", "Vector", "Hashtable", "Date", "BG_TUInt8",
	 *            "BG_TUInt16", "BG_TUInt32", "BG_TUserInfo" (just the class
	 *            name, no package info) (case sensitive)
	 * @param keys
	 *            the list of keys that can be found. set it to null or empty
	 *            string array if you want to reset it
	 * @throws Exception
	 *             if the type is not supported
	 * @return the previous set of keys
	 */
	public String[] SetExpected(String type, String[] keys) throws Exception
	{
		// Type names are the simple class names, matched case-sensitively.
		if (!iSupportedTypes.containsKey(type))
		{
			throw new Exception("Unsupported Type");
		}
		String[] retval = (String[]) iSupportedTypes.get(type);
		String[] val;
		// null is stored as an empty array, so Check never receives null keys for a known type.
		if (keys == null)
		{
			val = new String[0];
		}
		else
			val = keys;

		// The caller's array is kept as it is, so later changes to it change what Check requires.
		iSupportedTypes.put(type, val);

		return retval;
	}

	/**
	 * Resets the HashtableChecker to its initial state with no expected keys
	 */
	public void Reset()
	{
		// After Reset no type has expected keys, so Check accepts any non-null table.
		iSupportedTypes = new Hashtable(20);
		iSupportedTypes.put("Byte", new String[0]);
		iSupportedTypes.put("Character", new String[0]);
		iSupportedTypes.put("Short", new String[0]);
		iSupportedTypes.put("Integer", new String[0]);
		iSupportedTypes.put("Long", new String[0]);
		iSupportedTypes.put("Float", new String[0]);
		iSupportedTypes.put("Double", new String[0]);
		iSupportedTypes.put("Boolean", new String[0]);
		iSupportedTypes.put("String", new String[0]);
		iSupportedTypes.put("Vector", new String[0]);
		iSupportedTypes.put("Hashtable", new String[0]);
		iSupportedTypes.put("Date", new String[0]);

		iSupportedTypes.put("BG_TUInt8", new String[0]);
		iSupportedTypes.put("BG_TUInt16", new String[0]);
		iSupportedTypes.put("BG_TUInt32", new String[0]);
		iSupportedTypes.put("BG_TUserInfo", new String[0]);
	}

	/**
	 * This function can be used to check a hash table based on the rules set by
	 * <code>SetExpected</code> method. Values that are themselves tables are
	 * only checked for their type, not further
	 * 
	 * @exception Exception
	 *                thrown if the hashtable is invalid
	 * @return <b>true</b> The checking has been successful
	 */
	public boolean Check(Hashtable h) throws Exception
	{
		if (h == null)
			throw new Exception("null argument");

			// A key listed under two types must pass both checks, which only succeeds if its value
			// is an instance of both classes.
			CheckType(h, sByteClass, (String[]) iSupportedTypes.get("Byte"));
			CheckType(h, sCharClass, (String[]) iSupportedTypes.get("Character"));
	        CheckType(h, sShortClass, (String[]) iSupportedTypes.get("Short"));
			CheckType(h, sIntegerClass, (String[]) iSupportedTypes.get("Integer"));
			CheckType(h, sLongClass, (String[]) iSupportedTypes.get("Long"));
			CheckType(h, sFloatClass, (String[]) iSupportedTypes.get("Float"));
			CheckType(h, sDoubleClass, (String[]) iSupportedTypes.get("Double"));
			CheckType(h, sBooleanClass, (String[]) iSupportedTypes.get("Boolean"));
			CheckType(h, sStringClass, (String[]) iSupportedTypes.get("String"));
			CheckType(h, sVectorClass, (String[]) iSupportedTypes.get("Vector"));
			CheckType(h, sHashtableClass, (String[]) iSupportedTypes.get("Hashtable"));
			CheckType(h, sDateClass, (String[]) iSupportedTypes.get("Date"));
			//BG specific
			CheckType(h, sBG_TUInt8Class, (String[]) iSupportedTypes.get("BG_TUInt8"));
			CheckType(h, sBG_TUInt16Class, (String[]) iSupportedTypes.get("BG_TUInt16"));
			CheckType(h, sBG_TUInt32Class, (String[]) iSupportedTypes.get("BG_TUInt32"));
			CheckType(h, sBG_TUserInfoClass, (String[]) iSupportedTypes.get("BG_TUserInfo"));
			CheckType(h, Class.forName("java.lang.Integer"), (String[]) iSupportedTypes.get("Integer"));
   
	
		// Success always returns true. Every failure is an exception naming the first offending
		// key.
		return true;
	}

	/**
	 * Each listed key must map to an instance of c or of a subclass. Keys that are not listed are
	 * never examined.
	 */
	private final boolean CheckType(Hashtable h, Class c, String[] keys) throws Exception
	{
		Object obj;

		if (keys != null)
    		for (int i = 0; i < keys.length; i++)
    		{
    			obj = h.get(keys[i]);
    			// Hashtable cannot hold null values, so null here means the key is absent.
    			if (obj == null)
    				throw new Exception(keys[i] + " expected.");
    			else{
    				if (!c.isInstance(obj))
    				throw new Exception(keys[i] + " T, expected a " + c.getName());
    			}
    		}

		return true;
	}
	
};
