package com.ralletor.bg.core.server.templatenames;

/** 
 * BGLookup defines a mechanism to automatically determine the value of a placeholder
 * in a strings. 
 * The lookup methods are fixed by VDU template key strings on generic level, 
 * but can be adapted to the application specific requirements by setting up the 
 * value definition appropriately.
 * the generic lookup method types are:
 * 
 *	Old @macros@
 * 
 *	- Self
 *	The lookup of the related T_TName is used directly.
 *  There is no equivalent in the old macros
 * 
 *	- Table
 *	Another T_TName is used to determine the new T_TName key.
 *  Equivalent to nested @macros@
 * 
 *	- ServerQuery / ServerQueryNoCache
 *	There is no access to the data tree server via the vdu server yet.
 *  Equivalent: no
 * 
 *	- DBQuery
 *	There is no access to databases yet via the vdu server.
 *  Equivalent: no
 * 
 *	- Time
 *	If "defined" returns the current date, if not defined. Otherwise the defined
 *  time is returned. 
 *  Equivalent to dynamic date/time @macros@ 
 *  
 * Other macros
 *  
 *  - Limescallback
 *  Because of loading problems and based on a clean definition of tasks, 
 *  a string containing the limes callback url's is initially generated, and 
 *  @limescallback.xxx@  macros contained in the templates are translated 
 *  later on demand during overall template expansion.
 *  Equivalent: partially
 *  
 * 
 */
public interface T_ILookupHandler {

	/**
	 * Determines the value of a Placeholder
	 * @param key - name of the placeholder
	 * @return the value of the placeholder
	 */
	public Object Lookup(String key, T_TName templ) throws Exception;
}
