package com.ralletor.bg.core.server.ui.general.smartnames;

import com.ralletor.bg.core.server.Localization.Loc;

import java.util.HashMap;

public class SN_TLoc
{
	private static HashMap<String, String> sCache = new HashMap<String, String> ();

	/**
	 * Cached version of Loc.translate for the smartname system.
	 * 
	 * only look-up placeholders can be translated this way.
	 * 
	 * @param inKey
	 * @return
	 */
	public static String translate(String inKey)
	{
		// Entries are never removed, so each key keeps its first translation for as long as the
		// class is loaded.
		String result = sCache.get(inKey);
		if (result == null)
		{
			result = Loc.translate(inKey);
			// missing translations are cached as empty strings
			if (result == null)
				result = "";

			// A missing translation is stored as "", so it is looked up only once.
			sCache.put(inKey, result);
		}

		return result;
	}
}
