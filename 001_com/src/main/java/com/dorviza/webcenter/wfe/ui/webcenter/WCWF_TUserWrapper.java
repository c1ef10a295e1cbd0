/*
 * Pairs a user id with a display name, read from an element's id attribute and name child or given
 * directly, and orders users by name.
 */
package com.dorviza.webcenter.wfe.ui.webcenter;

import java.io.Serializable;

import org.jdom.Element;

public class WCWF_TUserWrapper implements Serializable,
		Comparable<WCWF_TUserWrapper> {

	private static final long serialVersionUID = 9193687960514274366L;
	private String iID;
	private String iName;

	public WCWF_TUserWrapper(Element el) {
		iID = el.getAttributeValue("id");
		iName = el.getChildText("name");
	}

	public WCWF_TUserWrapper(String inID, String inName) {
		iID = inID;
		iName = inName;
	}

	public String getID() {
		return iID;
	}

	public String getName() {
		return iName;
	}

	public int compareTo(WCWF_TUserWrapper o) {
		// String.compareTo makes the order case-sensitive, and a null name throws
		// NullPointerException.
		return iName.compareTo(o.getName());
	}
}
