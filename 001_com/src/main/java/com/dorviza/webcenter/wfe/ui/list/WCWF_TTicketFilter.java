/*
 * Decides whether a task stays visible in the list. Every whitespace-separated search word must
 * match the task's whole name without regard to case, and when a category is given the task's
 * category ID must equal it.
 */
package com.dorviza.webcenter.wfe.ui.list;

import com.ralletor.bg.core.server.ui.general.BG_IFilter;
import com.ralletor.bg.core.server.ui.general.BG_TPatterns;
import com.dorviza.webcenter.wfe.ui.wfeditor.WCWF_ITaskProxy;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class WCWF_TTicketFilter implements BG_IFilter
{
	private Pattern[] mSearchPatterns;
	private String mCategory;
    
	public WCWF_TTicketFilter(String inSearchString, String inCategory)
	{
        if ((inSearchString != null) && (inSearchString.length() > 0))
        {
            // Leading whitespace produces an empty first token, which the check below skips, so "
            // foo bar" gives patterns for foo and bar only. Text made only of spaces yields no
            // non-empty tokens, leaves an empty pattern array, and so matches every name.
            String[] searchStrings = inSearchString.split("\\s+");
            ArrayList<Pattern> searchPatterns = new ArrayList<Pattern>(searchStrings.length);
            for (String searchString : searchStrings)
            {
                if ((searchString != null) && (searchString.length() != 0))
                {
                    searchPatterns.add(Pattern.compile(BG_TPatterns.toPattern(searchString), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE));
                }
            }
            mSearchPatterns = new Pattern[searchPatterns.size()];
            searchPatterns.toArray(mSearchPatterns);
        }
		mCategory = inCategory;
	}
    
	/**
	 * Null or empty search text leaves mSearchPatterns null and skips name matching, and a null
	 * category skips the category check. The argument is cast to WCWF_ITaskProxy.
	 */
	public boolean include(Object inObject)
	{
		return ((mSearchPatterns == null) || matchesAll(((WCWF_ITaskProxy) inObject).getName())) && ((mCategory == null) || ((WCWF_ITaskProxy) inObject).getCategoryID().equals(mCategory));
	}

    private boolean matchesAll(String inObject)
    {
        for (Pattern pattern : mSearchPatterns)
        {
            // matches() requires the whole name to fit the pattern, not just part of it.
            if (!pattern.matcher(inObject).matches())
            {
                return false;
            }
        }
        return true;
    }
}
