/*
 * Describes a publicly exposed parameter. It holds option names, display names, a user display
 * name, a default index, restricted values and type descriptors. It converts the same two ways as
 * the popup type. BG_Pack and BG_UnPack use a versioned binary form whose reader also accepts
 * older data that carries one display name as a plain String. BG_WriteTo and BG_ReadFrom use a
 * tagged text form that skips unset or empty fields. The copy constructor and assign share the
 * other instance's vectors rather than copying them, so later edits through either object show in
 * both.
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
import java.util.Vector;

public class AT_TPublicParameter implements Serializable, BG_IPackable,
	BG_IHumanReadable 
{
	private static final long serialVersionUID = 1L;
	private static final long sVersion = 2;

	/**
	 * Holds one name after the single-name constructors; the Vector constructors replace it with
	 * the caller's own vector.
	 */
	private Vector<String> iOptionNames = new Vector<String>(1);
	/**
	 * Starts as an empty string. BG_Pack writes an empty string in place of null, and BG_WriteTo
	 * skips the tag only when this is null.
	 */
	private String iUserDisplayName = "";
	/**
	 * -1 is the unset value; BG_WriteTo omits the Default tag for it.
	 */
	private int iDefaultIndex = -1;
	/**
	 * Empty by default; BG_WriteTo writes RestrictedValues only when this is non-null and
	 * non-empty.
	 */
	private Vector<AT_TRestrictedValue> iRestrictedValues = new Vector<AT_TRestrictedValue>(0);
	private Vector<AT_ITypeInfo> iTypeInfos	= new Vector<AT_ITypeInfo>(1);
	/**
	 * Its first element is the display name read and replaced by getDisplayName and
	 * setDisplayName.
	 */
	private Vector<String> iDisplayNames = new Vector<String>(1);
	
	public AT_TPublicParameter() 
	{
	}

	public AT_TPublicParameter(String optionName) 
	{
		// The option name doubles as the display name.
		this(optionName, optionName);
	}
	
	public AT_TPublicParameter(String optionName, String displayName) 
	{
		iOptionNames.add(optionName);
		iDisplayNames.add(displayName);
	}
	
	public AT_TPublicParameter(String optionName, String displayName, AT_ITypeInfo typeInfo) 
	{
		iOptionNames.add(optionName);
		iDisplayNames.add(displayName);
		// The type infos start empty, so the given descriptor becomes the only element.
		iTypeInfos.add(typeInfo);
	}
	
	public AT_TPublicParameter(Vector<String> optionNames, String displayName)
	{
		if (iOptionNames == null)
		{
			throw new NullPointerException("OptionNames");
		}
		// The caller's vector is stored by reference, so later changes the caller makes to it
		// change this parameter.
		iOptionNames = optionNames;
		// Appended to the initially empty display-name vector, so it becomes the only display
		// name.
		iDisplayNames.add(displayName);
	}
		
	public AT_TPublicParameter(Vector<String> optionNames, Vector<String> displayNames)
	{
		if (iOptionNames == null)
		{
			throw new NullPointerException("OptionNames");
		}
		if (iDisplayNames == null)
		{
			throw new NullPointerException("DisplayNames");
		}
		iOptionNames = optionNames;
		// Both vectors are stored by reference and shared with the caller.
		iDisplayNames = displayNames;
	}

	public AT_TPublicParameter(AT_TPublicParameter other) 
	{ 
		// Shallow copy: the vectors are shared with other, so, for example, adding an option name
		// through one object shows in the other.
		iOptionNames = other.iOptionNames;
		iDisplayNames = other.iDisplayNames;
		iUserDisplayName = other.iUserDisplayName;
		iDefaultIndex = other.iDefaultIndex;
		iRestrictedValues = other.iRestrictedValues;
		iTypeInfos = other.iTypeInfos;
	}

	/**
	 * Assigns the same six fields as the copy constructor and shares the vectors in the same way.
	 */
	public void assign(AT_TPublicParameter other) { 
		iOptionNames = other.iOptionNames;
		iDisplayNames = other.iDisplayNames;
		iUserDisplayName = other.iUserDisplayName;
		iDefaultIndex = other.iDefaultIndex;
		iRestrictedValues = other.iRestrictedValues;
		iTypeInfos = other.iTypeInfos;
	}

	/**
	 * Returns the live vector; edits affect this parameter and any instance sharing it.
	 */
	public Vector<String> getOptionNames() {
		return iOptionNames;
	}

	public void setOptionNames(Vector<String> optionNames) {
		iOptionNames = optionNames;
	}

	public String getDisplayName() {
		// Returns only the first display name, or null when the vector is empty.
		return iDisplayNames.isEmpty() ? null : iDisplayNames.firstElement(); 
	}

	public void setDisplayName(String displayName) {
		// Replaces only the first entry, so any further display names are kept. On an empty vector
		// the name becomes the first entry.
		if (iDisplayNames.isEmpty())
		{
			iDisplayNames.add(displayName);
		}
		else
		{
			iDisplayNames.set(0, displayName);
		}
	}

	public String getUserDisplayName() {
		return iUserDisplayName;
	}

	public Vector<String> getDisplayNames() {
		return iDisplayNames;
	}

	public void setDisplayNames(Vector<String> displayNames) {
		// Null is rejected because getDisplayName and setDisplayName call methods on this vector.
		if (displayNames == null)
		{
			throw new NullPointerException("DisplayNames");
		}
		iDisplayNames = displayNames;
	}

	public void setUserDisplayName(String userDisplayName) {
		this.iUserDisplayName = userDisplayName;
	}

	public Vector<AT_TRestrictedValue> getRestrictedValues() {
		return iRestrictedValues;
	}

	public void setRestrictedValues(Vector<AT_TRestrictedValue> restrictedValues) {
		this.iRestrictedValues = restrictedValues;
	}

	public Vector<AT_ITypeInfo> getTypeInfos() {
		return iTypeInfos;
	}

	public void setTypeInfos(Vector<AT_ITypeInfo> typeInfos) {
		this.iTypeInfos = typeInfos;
	}

	/**
	 * Returns -1 when no default has been set.
	 */
	public int getDefault() {
		return iDefaultIndex;
	}

	public void setDefault(int defaultIndex) {
		iDefaultIndex = defaultIndex;
	}
		
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Combines the same six fields that equals compares, so equal parameters produce equal
		// hashes.
		result = prime * result + iDefaultIndex;
		result = prime * result + ((iDisplayNames == null) ? 0 : iDisplayNames.hashCode());
		result = prime * result + ((iOptionNames == null) ? 0 : iOptionNames.hashCode());
		result = prime * result + ((iRestrictedValues == null) ? 0 : iRestrictedValues.hashCode());
		result = prime * result + ((iTypeInfos == null) ? 0 : iTypeInfos.hashCode());
		result = prime * result + ((iUserDisplayName == null) ? 0 : iUserDisplayName.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AT_TPublicParameter other = (AT_TPublicParameter) obj;
		if (iDefaultIndex != other.iDefaultIndex)
			return false;
		if (iDisplayNames == null) {
			if (other.iDisplayNames != null)
				return false;
		} else if (!iDisplayNames.equals(other.iDisplayNames))
			return false;
		if (iOptionNames == null) {
			if (other.iOptionNames != null)
				return false;
		} else if (!iOptionNames.equals(other.iOptionNames))
			return false;
		if (iRestrictedValues == null) {
			if (other.iRestrictedValues != null)
				return false;
		} else if (!iRestrictedValues.equals(other.iRestrictedValues))
			return false;
		if (iTypeInfos == null) {
			if (other.iTypeInfos != null)
				return false;
		} else if (!iTypeInfos.equals(other.iTypeInfos))
			return false;
		if (iUserDisplayName == null) {
			if (other.iUserDisplayName != null)
				return false;
		} else if (!iUserDisplayName.equals(other.iUserDisplayName))
			return false;
		return true;
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("DisplayNames:");
		sb.append(iDisplayNames);
		sb.append("UserDisplayName:");
		// A null user display name prints as an empty string rather than "null".
		sb.append(iUserDisplayName == null ? "" : iUserDisplayName);
		sb.append("\tOptionNames:");
		sb.append(iOptionNames.toString());
		sb.append("\tTypeInfos:");
		sb.append(iTypeInfos);
		sb.append("\tRestrictedValues:");
		sb.append(iRestrictedValues);
		sb.append("\tDefaultIndex:");
		sb.append(iDefaultIndex);
		return sb.toString();
	}

	public void BG_Pack(BG_IOutputStream s) throws IOException {
		// Write order must match BG_UnPack: version, option names, display names, user display
		// name, default index, restricted values, type infos. Version 2 writes the display names
		// as a vector.
		s.WriteObject(new Long(sVersion));
		s.WriteObject(iOptionNames);
		s.WriteObject(iDisplayNames);
		// Null is written as an empty string, so after a round trip a null user display name comes
		// back as "".
		s.WriteObject(null == iUserDisplayName ? "" : iUserDisplayName); 
		// Boxed to Integer because BG_UnPack casts the value back to Integer.
		s.WriteObject(new Integer(iDefaultIndex));
		s.WriteObject(iRestrictedValues);
		s.WriteObject(iTypeInfos);
	}
	
	@SuppressWarnings("unchecked")
	public void BG_UnPack(BG_IInputStream s) throws IOException 
	{
		Long version = (Long)s.ReadObject();
		iOptionNames = (Vector<String>)s.ReadObject();
		// Data below version 2 stored one display name as a String. It is appended to the current
		// vector, which is empty for a fresh instance, so it becomes the only entry.
		if (version < 2)
		{
			String displayname = (String)s.ReadObject();
			iDisplayNames.add(displayname);
		}
		else
		{
			iDisplayNames = (Vector<String>)s.ReadObject();
		}
		iUserDisplayName = (String)s.ReadObject();
		// Unboxed into the int field; BG_Pack always writes an Integer at this position.
		iDefaultIndex = (Integer)s.ReadObject();
		iRestrictedValues = (Vector<AT_TRestrictedValue>)s.ReadObject();
		iTypeInfos = (Vector<AT_ITypeInfo>)s.ReadObject();
	}
	
	/**
	 * Reads tag = value pairs until '}'. DisplayName sets a single display name and DisplayNames
	 * sets the whole vector, so whichever tag comes later wins.
	 */
	public void BG_ReadFrom(StreamTokenizer s) throws IOException, BG_EHRSyntaxError
	{
		BG_THumanReadableInputStream BGIn = new BG_THumanReadableInputStream(s);
		// First token read already, token is current one.
		// So loop looking after next token.
		for (int token = s.nextToken(); token != '}'; token = s.nextToken())
		{
			String tag = readTag(s, token);
			if ("DisplayName".equals(tag))
			{
				String displayName = (String)BGIn.ReadObject();
				// The existing vector is cleared in place. If it is shared with an object made by
				// the copy constructor or assign, that object changes too.
				iDisplayNames.clear();
				iDisplayNames.add(displayName);
			}
			else if ("DisplayNames".equals(tag))
			{
				iDisplayNames = (Vector<String>)BGIn.ReadObject();
			}
			else if ("UserDisplayName".equals(tag))
			{
				iUserDisplayName = (String)BGIn.ReadObject();
			}
			else if ("OptionNames".equals(tag))
			{
				iOptionNames = (Vector<String>)BGIn.ReadObject();
			}
			else if ("RestrictedValues".equals(tag))
			{
				iRestrictedValues = (Vector<AT_TRestrictedValue>)BGIn.ReadObject();
			}
			else if ("Default".equals(tag))
			{
				// A Default value that is not an Integer throws ClassCastException.
				iDefaultIndex = (Integer)BGIn.ReadObject();
			}
			else if ("Types".equals(tag))
			{
				// The text tag is Types, matching what BG_WriteTo writes for iTypeInfos.
				iTypeInfos = (Vector<AT_ITypeInfo>)BGIn.ReadObject();
			}
			else
			{
				// Any other tag stops the read with the tokenizer's line number, and fields set
				// earlier in the loop stay changed.
				throw new BG_EHRSyntaxError("Unknown keyword " + tag + " at line " + s.lineno());
			}
		}
		// '}' is left for the enclosing reader to consume.
		s.pushBack();
	}
	
	/**
	 * Requires the current token to be a word and the next to be '='. It returns that word with
	 * the tokenizer positioned just before the value.
	 */
	private String readTag(StreamTokenizer s, int token) throws IOException, BG_EHRSyntaxError
	{
		String retval = null;
		if (token != StreamTokenizer.TT_WORD)
		{
			throw new BG_EHRSyntaxError("Unexpected character at line " + s.lineno());
		}
		retval = s.sval;
		token = s.nextToken();
		if (token != '=')
		{
			throw new BG_EHRSyntaxError("Missing = at line " + s.lineno());
		}
		return retval;
	}

	/**
	 * Always writes DisplayNames and OptionNames. UserDisplayName is written when non-null,
	 * RestrictedValues and Types when non-empty, and Default when not -1. BG_ReadFrom leaves
	 * fields whose tags are absent at their current values.
	 */
	public void BG_WriteTo(PrintWriter s) throws IOException {
		BG_THumanReadableOutputStream out = new BG_THumanReadableOutputStream(s);
		String indent = out.IncrementIndent();
		out.WriteRawln("");
		out.WriteRaw(indent + "DisplayNames = ");
		out.WriteObject(iDisplayNames);
		if (iUserDisplayName != null)
		{
			out.WriteRaw(indent + "UserDisplayName = ");
			out.WriteObject(iUserDisplayName);
		}
		out.WriteRaw(indent + "OptionNames = ");
		out.WriteObject(iOptionNames);
		if (iRestrictedValues != null && !iRestrictedValues.isEmpty())
		{
			out.WriteRaw(indent + "RestrictedValues = ");
			out.WriteObject(iRestrictedValues);
		}
		if (iDefaultIndex != -1)
		{
			out.WriteRaw(indent + "Default = ");
			out.WriteObject(new Integer(iDefaultIndex));
		}
		if (iTypeInfos != null && !iTypeInfos.isEmpty())
		{
			out.WriteRaw(indent + "Types = ");
			out.WriteObject(iTypeInfos);
		}
		out.DecrementIndent();
	}

}
