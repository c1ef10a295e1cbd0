/*
 * Formats a list entry as its task proxy's name; an object of any other type fails the cast.
 */
package com.dorviza.webcenter.wfe.ui.list;

import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.dorviza.webcenter.wfe.ui.wfeditor.WCWF_ITaskProxy;

class WCWF_TUniversalTicketTaskNameFormatter implements BG_IFormatter
{
	public String getString(Object inObject)
	{
		return ((WCWF_ITaskProxy)inObject).getName();
	}
}
