package com.ralletor.bg.core.server.gen.db;

import java.util.ArrayList;

/**
 * Splits a search string into several LIKE patterns.
 */
public class DB_TSearchStringTokenizer {

	public String[]split(String inText){
		String[] retval = null ;
		if ( inText != null && inText.length() > 0 ) {
			// split on spaces that are not inside double quotes
			String[] tokens = inText.split(" (?=([^\"]*\"[^\"]*\")*[^\"]*$)");
			ArrayList<String> parts = new ArrayList<String>(tokens.length);
			for (int i = 0; i < tokens.length; i++) {
				String part=tokens[i];

				// Strips at most one quote at each end.
				if (part.length() > 0 && part.charAt(0) == '"') part=part.substring(1);
				if (part.length() > 0 && part.charAt(part.length()-1) == '"') part=part.substring(0,part.length()-1);
				if (part.length() == 0) continue;

				// Order matters: literal % is escaped before * becomes %, so user wildcards stay
				// unescaped. "a*b_c" gives "%a%b[_]c%".
				part = part.replace("%", "[%]");                //escape literal %
				part = part.replace('*', '%');                  //asterix -> %
				part = part.replace("_","[_]");                 //escape literal _

				if (part.charAt(0) != '%') {                    //match anywhere in the string
					part = '%' + part + '%';
				} else {                                        //leading wildcard given, only append one
					part += '%';
				}
				parts.add(part);
			}

			// Returns null, not an empty array, when nothing usable is left.
			if (parts.size() == 0){
				retval = null ;
			}
			else{
				String[] partsArray = new String[parts.size()];
				parts.toArray(partsArray);
				retval = partsArray ;
			}
		}
		return retval ;
	}
}
