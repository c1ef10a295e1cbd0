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
 * Define a structure for grouping public parameters
 */
public class AT_TPublicParameterGroup implements Serializable, BG_IPackable, BG_IHumanReadable

{

	/**
	 * Kept in step with the class layout for Java serialization; the packed format uses sVersion
	 * instead.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * BG_Pack writes this first, but BG_UnPack reads and discards it, so any change to the packed
	 * layout also needs a version check there.
	 */
	private static final long sVersion = 1;

	/**
	 * Name of the group
	 */
	private String iName = null;

	/**
	 * List of parameters in the group
	 */
	private Vector iChildren = null;

	/**
	 * Default constructor
	 */
	public AT_TPublicParameterGroup()
	{
		// The default group has an empty name rather than null, and an empty child list.
		this("");
	}

	/**
	 * Constructor
	 * @param aName The name of the group
	 */
	public AT_TPublicParameterGroup(final String aName)
	{
		iName = aName;
		iChildren = new Vector();
	}

	/**
	 * Constructor
	 * @param aName The name of the group
	 * @param aChildren The list of child parameters
	 */
	public AT_TPublicParameterGroup(final String aName, final Vector aChildren)
	{
		iName = aName;
		// The vector is stored as given, so the caller and the group share it; null is accepted
		// here.
		iChildren = aChildren;
	}

	/**
	 * Get the name
	 * @return A String
	 */
	public String getName()
	{
		return iName;
	}

	/**
	 * Set the name
	 * @param aName The name
	 */
	public void setName(final String aName)
	{
		iName = aName;
	}

	/**
	 * Get the list of children
	 * @return  A Vector
	 */
	public Vector getChildren()
	{
		return iChildren;
	}

	/**
	 * Set the list of children
	 * @param aChildren The list of children
	 */
	public void setChildren(final Vector aChildren)
	{
		iChildren = aChildren;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		StringBuilder lBuffer = new StringBuilder();
		lBuffer.append("Name:");
		lBuffer.append(iName);
		lBuffer.append("\tChildren:");
		lBuffer.append(iChildren);
		return lBuffer.toString();
	}

	/* (non-Javadoc)
	 * @see com.ralletor.bg.core.server.bgtypes.BG_IPackable#BG_Pack(com.ralletor.bg.core.server.bgtypes.BG_IOutputStream)
	 */
	public void BG_Pack(final BG_IOutputStream aBGOut) throws IOException
	{
		// The field order must match BG_UnPack exactly: version, name, children.
		aBGOut.WriteObject(new Long(sVersion));
		aBGOut.WriteObject(iName);
		aBGOut.WriteObject(iChildren);
	}

	/* (non-Javadoc)
	 * @see com.ralletor.bg.core.server.bgtypes.BG_IPackable#BG_UnPack(com.ralletor.bg.core.server.bgtypes.BG_IInputStream)
	 */
	public void BG_UnPack(final BG_IInputStream aBGIn) throws IOException
	{
		// The version is read only to advance the stream; its value is not checked.
		aBGIn.ReadObject();
		iName = (String)aBGIn.ReadObject();
		iChildren = (Vector)aBGIn.ReadObject();
	}

	/* (non-Javadoc)
	 * @see com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable#BG_ReadFrom(java.io.StreamTokenizer)
	 */
	public void BG_ReadFrom(final StreamTokenizer s) throws IOException, BG_EHRSyntaxError
	{
		BG_THumanReadableInputStream BGIn = new BG_THumanReadableInputStream(s);

		// Reads "Tag = value" pairs until the closing brace. Tags may come in any order or be left
		// out, in which case the field keeps its current value. A repeated tag overwrites the
		// earlier value.
		for (int token = s.nextToken(); token != '}'; token = s.nextToken())
		{
			String tag = readTag(s, token);
			if ("Name".equals(tag))
			{
				iName = (String)BGIn.ReadObject();
			}
			else if ("Children".equals(tag))
			{
				iChildren = (Vector)BGIn.ReadObject();
			}
			else
			{
				throw new BG_EHRSyntaxError("Unknown keyword " + tag + " at line " + s.lineno());
			}
		}
		// The '}' is pushed back so the caller can consume the closing brace itself.
		s.pushBack();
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
		BGOut.WriteRaw(indent + "Children = ");
		BGOut.WriteObject(iChildren);

		BGOut.DecrementIndent();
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
}
