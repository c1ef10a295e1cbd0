/*
 * Part of the WebCenter server stand-in (see WCWF_TWebCenterServer): a call of the applet to one JSP page:
 * its query parameters, the XML it posted (part "datafile" of a multipart/related body) and the user of its session.
 */
package com.dorviza.webcenter.stubs;

import com.dorviza.webcenter.wfe.ui.WCWF_EException;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class WCWF_TJspRequest {

	String iName;
	Map<String, List<String>> iParams;
	String iPosted;
	String[] iUser;

	public WCWF_TJspRequest(String name, Map<String, List<String>> params, String posted) {
		iName = name;
		iParams = params;
		iPosted = posted;
	}

	public String getName() {
		return iName;
	}

	/** the first value of the parameter, or null */
	public String getParameter(String name) {
		List<String> l = iParams.get(name);
		return l == null || l.isEmpty() ? null : l.get(0);
	}

	public String getRequiredParameter(String name) throws WCWF_EException {
		String v = getParameter(name);
		if (v == null || v.length() == 0) {
			throw new WCWF_EException(WCWF_TWebCenterServer.sErrMissingParameter, "Missing parameter " + name);
		}
		return v;
	}

	public List<String> getParameters(String name) {
		List<String> l = iParams.get(name);
		return l == null ? Collections.<String>emptyList() : l;
	}

	/** the XML that the applet posted, or null */
	public String getPosted() {
		return iPosted;
	}

	/** the user of the session: kind, id, name, full name, password as in members.txt */
	public String[] getUser() {
		return iUser;
	}
}
