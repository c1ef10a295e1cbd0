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

/**
 * Defines a structure for recording restricted values for a particular parameter
 */
public class AT_TRestrictedValue implements Serializable, BG_IPackable, BG_IHumanReadable

{

	private static final long serialVersionUID = 1L;

	private static final long sVersion = 1;

	/**
	 * The name of the parameter
	 */
	private String iName = null;

	/**
	 * The list of possible values.
	 */
	private Vector iValues = null;

	/**
	 * Default constructor
	 */
	public AT_TRestrictedValue()
	{
		// Name and values both start out null; toString prints "null" for them and hashCode counts
		// them as 0.
		super();
	}

	/**
	 * Constructor
	 * @param aName The name of the parameter
	 * @param aValue The single allowed value
	 */
	public AT_TRestrictedValue(final String aName, final Object aValue)
	{
		super();
		iName = aName;
		// The list holds exactly one element. A null aValue is still added as an element.
		iValues = new Vector(1);
		iValues.add(aValue);
	}

	/**
	 *Get the parameter name
	 * @return A String
	 */
	public String getName()
	{
		return iName;
	}

	/**
	 * Set the name
	 * @param aName The parameter name
	 */
	public void setName(final String aName)
	{
		iName = aName;
	}

	/**
	 * Get the restricted values
	 * @return A Vector
	 */
	public Vector getValues()
	{
		return iValues;
	}

	/**
	 * Set the restricted values
	 * @param aValues A Vector
	 */
	public void setValues(final Vector aValues)
	{
		// The vector is stored as given, not copied, so later changes by the caller show through
		// here.
		iValues = aValues;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + (iName == null ? 0 : iName.hashCode());
		// Vector.hashCode depends on the elements, so changing the list through getValues changes
		// this hash. Don't do that while the object is a key in a hashed collection.
		result = prime * result + (iValues == null ? 0 : iValues.hashCode());
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(final Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final AT_TRestrictedValue other = (AT_TRestrictedValue)obj;
		if (iName == null)
		{
			if (other.iName != null)
				return false;
		}
		else if (!iName.equals(other.iName))
			return false;
		// Vector.equals compares elements in order, so the same values in a different order are
		// not equal.
		if (iValues == null)
		{
			if (other.iValues != null)
				return false;
		}
		else if (!iValues.equals(other.iValues))
			return false;
		return true;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder();
		sb.append("Name:");
		sb.append(iName);
		sb.append("\tValues:");
		sb.append(iValues);
		return sb.toString();
	}

	/* (non-Javadoc)
	 * @see com.ralletor.bg.core.server.bgtypes.BG_IPackable#BG_Pack(com.ralletor.bg.core.server.bgtypes.BG_IOutputStream)
	 */
	public void BG_Pack(final BG_IOutputStream aBGOut) throws IOException
	{
		// The order must match BG_UnPack: version, name, values.
		aBGOut.WriteObject(new Long(sVersion));
		aBGOut.WriteObject(iName);
		aBGOut.WriteObject(iValues);
	}

	/* (non-Javadoc)
	 * @see com.ralletor.bg.core.server.bgtypes.BG_IPackable#BG_UnPack(com.ralletor.bg.core.server.bgtypes.BG_IInputStream)
	 */
	public void BG_UnPack(final BG_IInputStream aBGIn) throws IOException
	{
		// Ignore the version for now
		aBGIn.ReadObject();
		iName = (String)aBGIn.ReadObject();
		iValues = (Vector)aBGIn.ReadObject();
	}

	/* (non-Javadoc)
	 * @see com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable#BG_ReadFrom(java.io.StreamTokenizer)
	 */
	public void BG_ReadFrom(final StreamTokenizer s) throws IOException, BG_EHRSyntaxError
	{
		BG_THumanReadableInputStream BGIn = new BG_THumanReadableInputStream(s);

		// Reads "Tag = value" pairs until the closing brace. A missing tag leaves the field
		// unchanged, and a repeated tag overwrites the earlier one.
		for (int token = s.nextToken(); token != '}'; token = s.nextToken())
		{
			String tag = readTag(s, token);
			if ("Name".equals(tag))
			{
				iName = (String)BGIn.ReadObject();
			}
			else if ("Values".equals(tag))
			{
				iValues = (Vector)BGIn.ReadObject();
			}
			else
			{
				throw new BG_EHRSyntaxError("Unknown keyword " + tag + " at line " + s.lineno());
			}
		}
		// The '}' is left for the caller to consume.
		s.pushBack();
	}

	/**
	 * Read a human readable tag
	 * @param s The tokenizer of the human readable file
	 * @param token The current token
	 * @return The tag
	 * @throws IOException Thrown if there is a problem reading the tokenizer
	 * @throws BG_EHRSyntaxError Thrown if there is syntax error
	 */
	private String readTag(final StreamTokenizer s, int token) throws IOException, BG_EHRSyntaxError
	{
		String retval = null;

		// A tag must be a word followed by '='. Both tokens are consumed, so the tokenizer is left
		// at the value.
		if (token != StreamTokenizer.TT_WORD)
			throw new BG_EHRSyntaxError("Unexpected character at line " + s.lineno());
		retval = s.sval;
		token = s.nextToken();
		if (token != '=')
			throw new BG_EHRSyntaxError("Missing = at line " + s.lineno());
		return retval;
	}

	/* (non-Javadoc)
	 * @see com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable#BG_WriteTo(java.io.PrintWriter)
	 */
	public void BG_WriteTo(final PrintWriter s) throws IOException
	{
		BG_THumanReadableOutputStream BGOut = new BG_THumanReadableOutputStream(s);

		// Each field is written on its own line at the increased indent, after a line break that
		// ends the opening line.
		String indent = BGOut.IncrementIndent();
		BGOut.WriteRawln("");

		BGOut.WriteRaw(indent + "Name = ");
		BGOut.WriteObject(iName);
		BGOut.WriteRaw(indent + "Values = ");

		BGOut.WriteObject(iValues);

		BGOut.DecrementIndent();

	}
}
