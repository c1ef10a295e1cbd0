/*
 * Describes one template placeholder: its name, type byte, localized display label, format,
 * category and description. It produces two text forms, the model form "<name format=x/>" stored
 * in documents and the bracketed GUI form "[label]" shown to users. Static helpers scan text for
 * model-form templates, and a nested comparator orders names by their localized label.
 */
package com.ralletor.bg.core.server.ui.general.smartnames;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.utl.Compare;

import java.util.ArrayList;

public class SmartName {

	public static final String sTemplateBegin = "<";
	public static final String sTemplateEnd = "/>";
	
	public static final char sTemplateBeginGUI = '[';
	public static final char sTemplateEndGUI = ']';
	
	/**
	 * Display labels for the type bytes, translated once when the class loads.
	 */
	public static final String sURL = Loc.translate("templates.type.url");
	public static final String sName = Loc.translate("templates.type.name");
	public static final String sTime = Loc.translate("templates.type.time");
	public static final String sAutoNumber = Loc.translate("templates.type.autonumber");
	public static final String sNumber = Loc.translate("templates.type.number");

	private String iName;
	private Byte iType;
	private String iStrType;
	private String iFormat;
	private String iLocalisation;
	private String iCategory;
	private String iDescription;

	static {
		Loc.addDatabase("templates");
	}

	public SmartName(String name) {
		iName = name;
	}

	/**
	 * A null format or description becomes an empty string, so the getters return null for them
	 * only when this constructor is bypassed.
	 */
	private SmartName(String name, String category, Byte type, String format, String descr) {
		this.iName = name;
		this.iCategory = category;
		this.iType = type;
		this.iStrType = ConvertToString(type);
		if (format == null)
			this.iFormat = "";
		else
			this.iFormat = format;
		if (descr == null)
			this.iDescription = "";
		else
			this.iDescription = descr;
	}

	public SmartName(String name, String category, Byte type, String loc, String format, String descr) {
		this(name, category, type, loc, format, descr, true);
	}
	
	/**
	 * With translation, a null, "null" or empty loc falls back to the raw name; otherwise loc is
	 * looked up as a translation key.
	 */
	public SmartName(String name, String category, Byte type, String loc, String format, String descr, boolean doTransl) {
		this(name, category, type, format, descr);
		// without translation the given loc is taken as it is
		if(!doTransl) {
			iLocalisation = loc;
		}
		else if (loc == null || loc.equals("null") || loc.equals(""))
			iLocalisation = iName;
		else
			setLoc(loc);
	}

	public String getStrType() {
		return iStrType;
	}

	public Byte getType() {
		return iType;
	}

	public String getCategory() {
		return iCategory;
	}

	public String getDescription() {
		return iDescription;
	}

	public String getFormat() {
		return iFormat;
	}

	public void setLoc(String loc) {
		iLocalisation = Loc.translate(loc);
	}

	public String getLoc() {
		return iLocalisation;
	}

	public String toString() {
		return iName;
	}

	/**
	 * Returns the display label for a known T_TName type constant, or an empty string for any
	 * other value.
	 */
	private String ConvertToString(Byte type) {
		if (type == T_TName.sURL)
			return sURL;
		if (type == T_TName.sTime)
			return sTime;
		if (type == T_TName.sName)
			return sName;
		if (type == T_TName.sAutoNumber)
			return sAutoNumber;
		if (type == T_TName.sNumber)
			return sNumber;
		
		return "";
	}

	public String getGUIString() {
		StringBuffer buf = new StringBuffer();
		buf.append(sTemplateBeginGUI);
		buf.append(iLocalisation);
		buf.append(sTemplateEndGUI);
		return buf.toString();
	}

	public void setFormat(String format) {
		iFormat = format;
	}

	/**
	 * Matches on type byte and name only; both type objects must be non-null, or the unboxing
	 * throws.
	 */
	public boolean equals(SmartName smname) {
		boolean result;
		if (smname.getType().byteValue() != this.getType().byteValue() || !smname.toString().equals(this.toString()))
			result = false;
		else
			result = true;
		return result;
	}

	public String getModelString() {
		return getModelString(sTemplateBegin, sTemplateEnd);
	}

	/**
	 * Example: name "Date", format "dd" gives "<Date format=dd/>"; with an empty or null format it
	 * gives "<Date/>".
	 */
	String getModelString(String inTemplateBegin, String inTemplateEnd) {
		StringBuffer buf = new StringBuffer();
		buf.append(inTemplateBegin);
		buf.append(iName);
		if (iFormat != null && !iFormat.equals("")) {
			buf.append(" format=");
			buf.append(iFormat);
		}
		buf.append(inTemplateEnd);
		return buf.toString();
	}

	public static boolean ContainsTemplates(String text) {
		return ContainsTemplates(text, sTemplateBegin, sTemplateEnd);
	}

	/**
	 * After each begin marker it looks for an end marker; if another begin marker comes before
	 * that end, the search restarts one character later so the innermost begin is used. Example:
	 * "a <b <c/>" skips the begin at 2 because another begin sits at 5 before the end at 7, then
	 * matches 5..8 and returns true.
	 */
	static boolean ContainsTemplates(String text, String inTemplateBegin, String inTemplateEnd) {
		if (text == null || text.length() == 0)
			return false;

		int startpos = 0;
		int index1 = 0;
		int index = 0;
		int index2 = 0;
		while (true) {
			index1 = text.indexOf(inTemplateBegin, startpos);
			if (index1 == -1)
				return false;

			index = text.indexOf(inTemplateEnd, index1 + 1);
			if (index == -1)
				return false;

			index2 = text.indexOf(inTemplateBegin, index1 + 1);
			if (index < index1)
				return false;
			if (index2 != -1 && index > index2)
				startpos = index1 +1;
			else
				break;
		}
		
		return true;
	}

	public static String[] GetSmartNames(String text) {
		return GetSmartNames(text, sTemplateBegin, sTemplateEnd);
	}

	/**
	 * Same scan as ContainsTemplates but collects every match and continues after each end marker.
	 * Example: "<a/> x <b format=y/>" gives ["<a/>", "<b format=y/>"]; text with no complete
	 * template gives an empty array, and null text throws.
	 */
	static String[] GetSmartNames(String text, String inTemplateBegin, String inTemplateEnd) {
		int startpos = 0;
		int index1 = 0;
		int index = 0;
		int index2 = 0;
		ArrayList<String> strings = new ArrayList<String>(0);
		while (true) {
			index1 = text.indexOf(inTemplateBegin, startpos);
			if (index1 == -1)
				break;

			index = text.indexOf(inTemplateEnd, index1 + 1);
			if (index == -1)
				break;

			index2 = text.indexOf(inTemplateBegin, index1 + 1);
			if (index < index1)
				break;

			if (index2 != -1 && index > index2)
				startpos = index1 + 1;
			else {
				strings.add(text.substring(index1, index + inTemplateEnd.length()));
				startpos = index + 1;
			}
		}
		String[] retval = new String[strings.size()];
		strings.toArray(retval);
		return retval;
	}

	/**
	 * Orders by localized label, ignoring case; a null label throws.
	 */
	static class SmartNameCompare implements Compare {
		public boolean lessThan(Object l, Object r) {
			if (((SmartName) l).getLoc().compareToIgnoreCase(((SmartName) r).getLoc()) < 0)
				return true;
			else
				return false;
		}

		public boolean lessThanOrEqual(Object l, Object r) {
			if (((SmartName) l).getLoc().compareToIgnoreCase(((SmartName) r).getLoc()) <= 0)
				return true;
			else
				return false;
		}
	};
}
