/*
 * Describes a measurement unit (length, resolution, angle, data size, ratio and others) together
 * with a "smart" flag, and moves that pair in and out of two formats. BG_WriteTo and BG_ReadFrom
 * handle a tagged text form with "Unit" and "Smart" entries, where the unit is written by its enum
 * constant name. BG_Pack and BG_UnPack handle a binary form: a version number, the unit's ordinal,
 * then the flag. The flag is read back only for version 2 or later. equals, hashCode and getName
 * all derive from the same two fields.
 */
package com.ralletor.bg.core.server.ticket;

import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StreamTokenizer;

public class AT_TUnitType implements AT_ITypeInfo, BG_IHumanReadable, BG_IPackable, Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Format version written first by BG_Pack; BG_UnPack reads the Smart flag only when the stored
	 * version is at least 2, so data packed at version 1 still loads.
	 */
	private static final long sVersion = 2;

	public enum Unit {
		/**
		 * Each constant pairs a short text name with a scale factor; within a group the factors
		 * are relative to the member whose factor is 1, e.g. KiloByte is 1024 Byte and INCH is
		 * 1000 MIL. BG_Pack stores constants by ordinal, so inserting or reordering constants
		 * changes what previously packed data decodes to.
		 */
		MM("mm", 39.37007874015748), CM("cm", 393.7007874015748), MIL("mil", 1), INCH("in", 1000), POINT("pt", 13.88888888888889), PPI("ppi", 1), PPMM("ppmm", 25.4), PPCM("ppcm", 2.54), LPI("lpi", 1), LPMM(
				"lpmm", 25.4), LPCM("lpcm", 2.54), DEG("deg", 0.017453292519943295), RAD("rad", 1), Byte("byte", 1), KiloByte("KB", 1024), MegaByte("MB",
				1048576), GigaByte("GB", 1073741824), TeraByte("TB", 1099511627776L), Percent("%", 100), Fraction("", 1), Gupi("gupi", 3.937007874015748E-3);

		private String iShortName;
		private double iScale;

		Unit(String shortname, double scale) {
			iShortName = shortname;
			iScale = scale;
		}

		String getShortName() {
			return iShortName;
		}

		double getScale() {
			return iScale;
		}

		/**
		 * Linear scan returning the first constant whose short name equals the argument exactly
		 * and case-sensitively, so "kb" finds nothing; returns null when no constant matches or
		 * the argument is null.
		 */
		public static Unit findByShortName(String shortname) {
			Unit retval = null;

			Unit[] units = values();
			for (Unit unit : units) {
				if (unit.getShortName().equals(shortname)) {
					retval = unit;
					break;
				}
			}
			return retval;
		}
	}

	/**
	 * Defaults used by the no-argument constructor and kept by BG_ReadFrom when a tag is absent.
	 */
	private Unit iUnit = Unit.MM;
	private boolean iSmart = false;

	/*****************************************************************************************
	 * Constructor
	 ******************************************************************************************/
	/**
	 * Default constructor
	 */
	public AT_TUnitType() {
	}

	/**
	 * Constructor
	 * 
	 * @param iUnit Unit
	 */
	public AT_TUnitType(Unit iUnit) {
		this.iUnit = iUnit;
	}

	/**
	 * Constructor
	 * 
	 * @param iUnit Unit
	 * @param smart smart
	 */
	public AT_TUnitType(Unit iUnit, boolean smart) {
		this.iUnit = iUnit;
		iSmart = smart;
	}

	/**
	 * Returns whether the unit is smart.
	 * 
	 * @return true if smart
	 */
	public boolean isSmart() {
		return iSmart;
	}

	/**
	 * Sets whether the unit is smart.
	 * 
	 * @param smart smart
	 */
	public void setSmart(boolean smart) {
		iSmart = smart;
	}

	/**
	 * Sets the unit enum
	 * 
	 * @param iUnit Unit
	 */
	public void setUnit(Unit iUnit) {
		this.iUnit = iUnit;
	}

	/**
	 * Returns the unit enum
	 * 
	 * @return Unit
	 */
	public Unit getUnit() {
		return iUnit;
	}

	/****************************************************************************************
	 * Returns STRING representation of iUnit and iSmart
	 ****************************************************************************************/
	@Override
	public String toString() {
		// Produces e.g. "Unit=MM,Smart=false", using the enum constant name rather than the short
		// name.
		StringBuffer buf = new StringBuffer(80);
		buf.append("Unit=");
		buf.append(iUnit);
		buf.append(",");
		buf.append("Smart=");
		buf.append(iSmart);
		return buf.toString();
	}

	/****************************************************************************************
	 * Returns name
	 ****************************************************************************************/
	@Override
	public String getName() {
		// The name is built from the current state, so it changes after setUnit or setSmart.
		return toString();
	}

	/**
	 * Combines the same two fields equals compares, so equal instances always hash equally.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (iSmart ? 1231 : 1237);
		result = prime * result + ((iUnit == null) ? 0 : iUnit.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		AT_TUnitType other = (AT_TUnitType) obj;
		if (iSmart != other.iSmart) {
			return false;
		}
		// Enum constants are singletons, so an identity comparison is enough.
		if (iUnit != other.iUnit) {
			return false;
		}
		return true;
	}

	/****************************************************************************************
	 * Load tags
	 ****************************************************************************************/
	private String readTag(StreamTokenizer s, int token) throws IOException, BG_EHRSyntaxError {
		// Accepts only a word token followed by '=', returning the word; any other first token, or
		// a missing '=', raises BG_EHRSyntaxError carrying the tokenizer's line number.
		String retval = null;
		switch (token) {
			case StreamTokenizer.TT_WORD:
				retval = s.sval;
				token = s.nextToken();
				if (token != '=') {
					throw (new BG_EHRSyntaxError("Missing = at line " + s.lineno()));
				}
				break;

			default:
				throw (new BG_EHRSyntaxError("Unexpected character at line " + s.lineno()));
		}
		return retval;
	}

	/****************************************************************************************
	 * Reads a human readable representation from the stream
	 ****************************************************************************************/
	public void BG_ReadFrom(StreamTokenizer s) throws IOException, BG_EHRSyntaxError {
		String tag;
		int token;
		BG_THumanReadableInputStream BGIn = new BG_THumanReadableInputStream(s);

		token = s.nextToken();
		// Reads tag/value pairs until '}'; tags may come in any order or repeat, with the last
		// value winning, and any unknown tag aborts with a syntax error.
		while (token != '}') {

			tag = readTag(s, token);

			if ("Unit".equals(tag)) {
				// valueOf expects the constant name as BG_WriteTo writes it, e.g. "MM" rather than
				// "mm"; an unknown name throws IllegalArgumentException.
				iUnit = Unit.valueOf((String) BGIn.ReadObject());
			} else if ("Smart".equals(tag)) {
				iSmart = ((Boolean) BGIn.ReadObject()).booleanValue();
			} else {
				throw (new BG_EHRSyntaxError("Unknown keyword " + tag + " at line " + s.lineno()));
			}

			token = s.nextToken();
		}
		// Hands the '}' back to the tokenizer so the enclosing reader can consume it.
		s.pushBack();
	}

	/****************************************************************************************
	 * Writes a human readable representation
	 ****************************************************************************************/
	public void BG_WriteTo(PrintWriter s) throws IOException {
		BG_THumanReadableOutputStream out = new BG_THumanReadableOutputStream(s);
		// Writes just the two tag lines one indent level deeper; any surrounding braces are left
		// to the caller.
		String indent = out.IncrementIndent();

		out.WriteRawln("");
		out.WriteRaw(indent + "Unit = ");
		out.WriteObject(iUnit.toString());
		out.WriteRaw(indent + "Smart = ");
		out.WriteObject(iSmart);

		out.DecrementIndent();
	}

	/****************************************************************************************
	 * Packs
	 ****************************************************************************************/
	public void BG_Pack(final BG_IOutputStream s) throws IOException {
		// The order version, ordinal, flag must match the reads in BG_UnPack exactly.
		s.WriteObject(new Long(sVersion));
		s.PushBG_TInt32(iUnit.ordinal());
		s.PushBG_TBool(iSmart);
	}

	/****************************************************************************************
	 * UnPacks
	 ****************************************************************************************/
	public void BG_UnPack(BG_IInputStream s) throws IOException {

		Long version = (Long) s.ReadObject();
		int ord =  s.PullBG_TInt32();
		// An ordinal outside the current enum range throws ArrayIndexOutOfBoundsException.
		iUnit = Unit.values()[ord];
		// Version 1 data carries no flag, so iSmart keeps its current value in that case.
		if (version >= 2) {
			iSmart = s.PullBG_TBool();
		}
	}
}
