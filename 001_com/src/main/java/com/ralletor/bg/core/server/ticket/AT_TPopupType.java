/*
 * Describes a popup choice as a vector of captions, a vector of values and a smart flag, and
 * converts it to and from two formats. BG_Pack and BG_UnPack use a versioned binary form.
 * BG_WriteTo and BG_ReadFrom use a tagged text form. Both writers leave the values out when they
 * equal the captions, and both readers then make iValues the same Vector object as iCaptions. The
 * version number lets BG_UnPack accept older data that has no smart flag.
 */
package com.ralletor.bg.core.server.ticket;

import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StreamTokenizer;
import java.util.Vector;

public class AT_TPopupType implements AT_ITypeInfo, Serializable, BG_IPackable,
		BG_IHumanReadable 
{
	private static final long serialVersionUID = 1L;
	/**
	 * Format version written by BG_Pack. Data packed with a lower version has no smart flag, so
	 * BG_UnPack skips reading one.
	 */
	private static final long sVersion = 2;
	private Vector<String> iCaptions;
	/**
	 * After unpacking or reading text that left the values out, this is the very same Vector as
	 * iCaptions.
	 */
	private Vector<? extends Object> iValues;
	private boolean iSmart = false; 
	
	public AT_TPopupType() 
	{
		// The casts select the Vector overload; a bare null would be ambiguous between this
		// constructor and the String[] one.
		this((Vector<String>)null, (Vector<? extends Object>)null);
	}

	public AT_TPopupType(Vector<String> captions, Vector<? extends Object> values) 
	{
		iCaptions = captions;
		iValues = values;
	}

	public AT_TPopupType(String[] captions, Vector<? extends Object> values)
	{
		this(captions, values, false);
	}
	
	public AT_TPopupType(String[] captions, Vector<? extends Object> values, boolean smart)
	{
		// The array is copied into a new Vector, and a null captions array throws
		// NullPointerException here. The values vector is kept by reference.
		iCaptions = new Vector<String>(captions.length);
		for (String cap : captions)
		{
			iCaptions.add(cap);
		}
		iValues = values;
		iSmart = smart;
	}

	public boolean isSmart() {
		return iSmart;
	}

	public void setSmart(boolean smart) {
		this.iSmart = smart;
	}

	/**
	 * Returns the live vector; after unpacking it may also serve as the values vector, so editing
	 * it changes both.
	 */
	public Vector<String> getCaptions() {
		return iCaptions;
	}

	public Vector<? extends Object> getValues() {
		return iValues;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((iCaptions == null) ? 0 : iCaptions.hashCode());
		// 1231 and 1237 are the constants Boolean.hashCode uses for true and false.
		result = prime * result + (iSmart ? 1231 : 1237);
		result = prime * result + ((iValues == null) ? 0 : iValues.hashCode());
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
		AT_TPopupType other = (AT_TPopupType) obj;
		if (iCaptions == null) {
			if (other.iCaptions != null)
				return false;
		} else if (!iCaptions.equals(other.iCaptions))
			return false;
		if (iSmart != other.iSmart)
			return false;
		if (iValues == null) {
			if (other.iValues != null)
				return false;
		} else if (!iValues.equals(other.iValues))
			return false;
		return true;
	}

	public String getName()
	{
		// Uses the runtime class, so a subclass reports its own simple name.
		return this.getClass().getSimpleName();
	}
	
	@Override
	public void BG_Pack(BG_IOutputStream s) throws IOException {
		// Write order must match BG_UnPack: version, captions, values or the null marker, then the
		// smart flag.
		s.WriteObject(new Long(sVersion));
		s.WriteObject(iCaptions);
		// When the values equal the captions, only the BG_TAnyNull marker is written and the
		// reader shares the captions vector. A null iCaptions throws NullPointerException here.
		if (!iCaptions.equals(iValues))
		{
			s.WriteObject(iValues);
		}
		else
		{
			s.WriteObject(BG_TAnyNull.sInstance);
		}
		s.PushBG_TBool(iSmart);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void BG_UnPack(BG_IInputStream s) throws IOException {
		Long version = ((Long)s.ReadObject());
		iCaptions = (Vector<String>)s.ReadObject();
		Object obj = s.ReadObject(); 
		// The marker means the writer found the values equal to the captions; sharing the captions
		// vector restores that equality.
		if (BG_TAnyNull.sInstance.equals(obj))
		{
			iValues = iCaptions;
		}
		else
		{
			iValues = (Vector<? extends Object>)obj;
		}
		// Data below version 2 ends after the values, so iSmart keeps its current value, which is
		// false for a fresh instance.
		if (version >= sVersion)
		{
			iSmart = s.PullBG_TBool();
		}
	}

	/**
	 * Requires the current token to be a word and the next to be '=', leaving the tokenizer just
	 * past '=' so the next ReadObject reads the value. For the input Captions = ..., it returns
	 * "Captions".
	 */
	private String readTag(StreamTokenizer s, int token) throws IOException,
	BG_EHRSyntaxError {
		String retval = null;
		if (token != StreamTokenizer.TT_WORD) {
			throw new BG_EHRSyntaxError("Unexpected character at line "
					+ s.lineno());
		}
		retval = s.sval;
		token = s.nextToken();
		if (token != '=') {
			throw new BG_EHRSyntaxError("Missing = at line " + s.lineno());
		}
		return retval;
	}

	@SuppressWarnings("unchecked")
	public void BG_ReadFrom(java.io.StreamTokenizer s) throws IOException,
	BG_EHRSyntaxError {
		BG_THumanReadableInputStream BGIn = new BG_THumanReadableInputStream(s);
		// First token read already, token is current one.
		// So loop looking after next token.
		for (int token = s.nextToken(); token != '}'; token = s.nextToken()) {
			// Each pass reads one tag = value pair until the closing brace. Tags may come in any
			// order, and a repeated tag overwrites the earlier value.
			String tag = readTag(s, token);
			if ("Captions".equals(tag))
			{
				iCaptions = (Vector<String>) BGIn.ReadObject();
			}
			else if ("Values".equals(tag))
			{
				iValues = (Vector<? extends Object>) BGIn.ReadObject();
			} 
			else if ("Smart".equals(tag))
			{
				// A Smart value that is not a Boolean throws ClassCastException.
				iSmart = (Boolean) BGIn.ReadObject();
			}
			else {
				// An unknown tag aborts the read, and fields assigned earlier in the loop stay
				// changed.
				throw new BG_EHRSyntaxError("Unknown keyword " + tag
						+ " at line " + s.lineno());
			}
		}
		// The '}' is pushed back so the caller that opened the block consumes the closing brace
		// itself.
		s.pushBack();
		// BG_WriteTo omits Values when they equal the captions, so an absent Values tag means the
		// values are the captions.
		if (iValues == null)
		{
			iValues = iCaptions;
		}
	}

	public void BG_WriteTo(java.io.PrintWriter s) throws IOException {
		BG_THumanReadableOutputStream out = new BG_THumanReadableOutputStream(s);
		// Nested fields are written at one deeper indent, which is restored at the end.
		String indent = out.IncrementIndent();
		out.WriteRawln("");
		out.WriteRaw(indent + "Captions = ");
		out.WriteObject(iCaptions);
		// As in BG_Pack, Values is written only when it differs from the captions, and BG_ReadFrom
		// relies on this to rebuild it.
		if (!iCaptions.equals(iValues))
		{
			out.WriteRaw(indent + "Values = ");
			out.WriteObject(iValues);
		}
		out.WriteRaw(indent + "Smart = ");
		// iSmart is autoboxed to Boolean, the type BG_ReadFrom casts the Smart value back to.
		out.WriteObject(iSmart);
		out.DecrementIndent();
	}

}
