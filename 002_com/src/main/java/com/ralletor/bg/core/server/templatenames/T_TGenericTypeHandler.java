/*
 * Turns a looked-up placeholder value into the string inserted into a template, according to a
 * type byte fixed at construction. Handle dispatches to number, name, time or URL formatting,
 * returns an empty string for the intern type, and null for any type matching no branch. Number,
 * name and time formatting read the key's "JFormat" and "Format" attributes from the template;
 * when both are set, the Format result wins because it is applied second. A value of the wrong
 * class raises T_EIncompatibleTypeException carrying that class name.
 */
package com.ralletor.bg.core.server.templatenames;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

class T_TGenericTypeHandler implements T_ITypeHandler {
	
	private Byte iType;
	
	T_TGenericTypeHandler(Byte type) {
		iType = type;
	}
	/* (non-Javadoc)
	 * @see com.ralletor.bg.core.server.templatenames.T_ITypeHandler#Handle(java.lang.String, com.ralletor.bg.core.server.templatenames.T_TName, java.lang.Object)
	 */
	public String Handle(String key, T_TName templ, Object val) throws Exception {
		String retval = null;

		// TODO possible alternatives/enhancements
		// - cache the name below the object to speed up
		
		if (T_TName.sNumber.equals(iType) || T_TName.sAutoNumber.equals(iType)) {
			retval = HandleNumber (key, templ, val);
		} else if (T_TName.sName.equals(iType)) {
			retval = HandleName (key, templ, val);
		} else if (T_TName.sTime.equals(iType)) {
			retval = HandleTime (key, templ, val);
		} else if (T_TName.sURL.equals(iType)) {
			retval = HandleURL (key, templ, val);
		} else if (T_TName.sIntern.equals(iType)) {
			retval = "";
		}
		
		return retval;
	}

	private String HandleNumber(String key, T_TName templ, Object val) throws Exception {
		if (!(val instanceof Integer)) {
			throw (new T_EIncompatibleTypeException(val.getClass().getName()));
		}
		String retval = null;
		Integer v = (Integer) val;
		// Auto-numbers increment and store the counter back, so a stored 4 is formatted as 5 and 5
		// becomes the new stored value.
		if (T_TName.sAutoNumber.equals(iType)) {
			v = new Integer(v.intValue() + 1);
			templ.SetValue(key, v);
		}
		// The value is wrapped in an array so MessageFormat can address it as {0}.
		Object[] arr = new Object[] { v };
		String fmtStr = (String) templ.GetV(key, "JFormat");
		if (fmtStr != null) {
			retval = MessageFormat.format(fmtStr, arr);
		}
		fmtStr = (String) templ.GetV(key, "Format");
		// the "%d" default applies only when no JFormat result exists
		if (fmtStr == null && retval == null) {
			fmtStr = "%d";
		}
		// With neither attribute set "%d" is used; with only JFormat the MessageFormat result is
		// kept.
		if (fmtStr != null) {
			retval = (new T_TPrintfFormat(fmtStr)).sprintf(arr);
		}
		return retval;
	}

	private String HandleName(String key, T_TName templ, Object val) throws Exception {
		String retval = null;
		if (val != null) {
			if (!(val instanceof String)) {
				throw (new T_EIncompatibleTypeException(val.getClass().getName()));
			}
			String fmtStr = (String) templ.GetV(key, "JFormat");
			Object[] arr = new Object[] { val };
			if (fmtStr != null) {
				retval = MessageFormat.format(fmtStr, arr);
			}
			fmtStr = (String) templ.GetV(key, "Format");
			if (fmtStr != null) {
				retval = (new T_TPrintfFormat(fmtStr)).sprintf(arr);
			}
			// Without any format the name is returned unchanged; a null value returns null.
			if (retval == null) {
				retval = (String)val;
			}
		}

		return retval;
	}

	private String HandleURL(String key, T_TName templ, Object val) throws Exception {

		if (val != null) {
			if (!(val instanceof BG_TURL)) {
				throw (new T_EIncompatibleTypeException(val.getClass().getName()));
			}
			return ((BG_TURL)val).toString2();
		}
		return null;
	}

	private String HandleTime(String key, T_TName templ, Object val) throws Exception {
		if (val == null) {
			// A missing time defaults to the current date and time.
			val = new Date();
		} else if (!(val instanceof Date)) {
			throw (new T_EIncompatibleTypeException(val.getClass().getName()));
		}
		String retval = null;

		// JFormat is a SimpleDateFormat pattern, whereas Format is handed to T_TTimeFormatter.
		String fmtStr = (String) templ.GetV(key, "JFormat");
		if (fmtStr != null) {
			SimpleDateFormat fmt = new SimpleDateFormat(fmtStr);
			retval = fmt.format((Date)val);
		}

		fmtStr = (String) templ.GetV(key, "Format");
		if (fmtStr != null) {
			retval = T_TTimeFormatter.format((Date)val, fmtStr);
		}

		// With neither attribute set the result is null.
		return retval;
	}
}
