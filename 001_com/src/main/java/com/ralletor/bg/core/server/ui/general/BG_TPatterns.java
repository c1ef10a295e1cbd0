/*
 * Turns a semicolon-separated list of wildcard terms into one regular expression that matches any
 * term anywhere in a string. For example, "a.txt; b" becomes "\*a.txt\*|\*b\*" and then
 * ".\*a\\.txt.\*|.\*b.\*".
 */
package com.ralletor.bg.core.server.ui.general;

import java.util.StringTokenizer;

public class BG_TPatterns
{



    public static String toPattern(String inSearchString)
    {
        String retval = null;

        // Null or empty input returns null, not a pattern.
        if (inSearchString != null && inSearchString.length() > 0) {

            StringBuffer newpat = new StringBuffer(inSearchString.length() + 10);
            StringTokenizer tok = new StringTokenizer(inSearchString, ";");
            int i = 0;
            while (tok.hasMoreElements()) {
                String token = (String) tok.nextElement();
                token = token.trim();
                // Every term after the first is joined with "|" as a regex alternative.
                if (i > 0)
                    newpat.append("|");
                if (!token.startsWith("*")) {
                    newpat.append("*");
                }
                newpat.append(token);

                if (!token.endsWith("*")) {
                    newpat.append("*");
                }
                i++;
            }

            retval = newpat.toString();
            // Each of these characters is replaced by its \x hex escape, so it matches literally.
            char[] sp = {'(', ')', '[', ']', '+', '^', '?', '$'};
            for (int index = 0; index < sp.length; index++) {
                String sea = "\\x" + Integer.toHexString(sp[index]);
                retval = retval.replaceAll(sea, "\\" + sea);
            }
            // Dots are escaped before stars become ".\*". Otherwise the dot inserted for each star
            // would be escaped too and match only a literal dot.
            retval = retval.replaceAll("\\.", "\\\\.");
            retval = retval.replaceAll("\\*", "\\.\\*");

        }
        return retval;
    }
}
