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
import java.util.Hashtable;

/**
 * Type info that names an RPC server and method, with the method's parameters, the shape of its
 * result, and two flags. It has both a packed form and a human-readable form.
 */
public class AT_TRPCType implements AT_ITypeInfo, BG_IHumanReadable, BG_IPackable, Serializable

{
	/**
	 * Serialization version
	 */
	private static final long serialVersionUID = 1L;

	/**
		 * Serialization version
		 */
	private static final long sVersion = 2;

	/**
	 * Result of an rpc operation
	 */
	public enum TResultType
	{
		//The result is a list of strings
		ListOfStrings,

		//The result is a list of list of strings
		ListOfListOfStrings
	}

	/**
	 * The name of the rpc server
	 */
	private String iServer;

	/**
	 * The name of the method to execute
	 */
	private String iMethod;

	/**
	 * The list of parameters for the method
	 */
	private Hashtable iParameters = new Hashtable(1);

	/**
	 * True if 'None' should be added to the list of possible values for the parameter if null
	 */
	private boolean iAddNone = false;

	/**
	 * The method result
	 */
	private TResultType iResultType = TResultType.ListOfStrings;
	/**
	 * Is this a smart type
	 */
	private boolean iSmart = false;

	/**
	 * Default constructor
	 */
	public AT_TRPCType()
	{
	}

	/**
	 * Constructor
	 * @param aServer The server to query
	 * @param aMethod The method to execute
	 */
	public AT_TRPCType(final String aServer, final String aMethod)
	{
		// Parameters keep their empty default table here.
		iServer = aServer;
		iMethod = aMethod;
	}

	/**
	 * Constructor
	 * @param aServer The server to query
	 * @param aMethod The method to execute
	 * @param aParameters The Hashtable parameters
	 */
	public AT_TRPCType(final String aServer, final String aMethod, final Hashtable aParameters)
	{
		// The check comes before any assignment, so a null table rejects the whole object.
		// setParameters applies the same rule.
		if (aParameters == null)
			throw new NullPointerException("Parameters");
		iServer = aServer;
		iMethod = aMethod;
		iParameters = aParameters;
	}

	/**
	 * Is this smart
	 * @return A boolean
	 */
	public boolean isSmart()
	{
		return iSmart;
	}

	/**
	 * Set the smart flag
	 * @param aSmart The smart flag
	 */
	public void setSmart(final boolean aSmart)
	{
		iSmart = aSmart;
	}

	/**
	 * Get the RPC server
	 * @return A String
	 */
	public String getServer()
	{
		return iServer;
	}

	/**
	 * Set the RPC server
	 * @param aServer A string
	 */
	public void setServer(final String aServer)
	{
		iServer = aServer;
	}

	/**
	 * Get the method
	 * @return A String
	 */
	public String getMethod()
	{
		return iMethod;
	}

	/**
	 * Set the method
	 * @param aMethod A string
	 */
	public void setMethod(final String aMethod)
	{
		iMethod = aMethod;
	}

	/**
	 * Get the Hashtable Parameters
	 * @return A Hashtable
	 */
	public Hashtable getParameters()
	{
		return iParameters;
	}

	/**
	 * Set the parameters
	 * @param aParameters A Hashtable
	 */
	public void setParameters(final Hashtable aParameters)
	{
		if (aParameters == null)
			throw new NullPointerException("Parameters");
		iParameters = aParameters;
	}

	/**
	 * @return true if 'None' should be added to the list of possible values for the parameter if null
	 */
	public boolean getAddNone()
	{
		return iAddNone;
	}

	/**
	 * Specifies if 'None' should be added to the list of possible values for the parameter if null
	 * @param aAddNone A boolean
	 */
	public void setAddNone(final boolean aAddNone)
	{
		iAddNone = aAddNone;
	}

	/**
	 * @return The result type
	 */
	public TResultType getResultType()
	{
		return iResultType;
	}

	/**
	 * Set the result type
	 * @param aResultType A TResultType
	 */
	public void setResultType(final TResultType aResultType)
	{
		iResultType = aResultType;
	}

	/* (non-Javadoc)
	 * @see com.ralletor.bg.core.server.ticket.AT_ITypeInfo#getName()
	 */
	@Override
	public String getName()
	{
		// This is the same for every instance; it does not depend on the server or the method.
		return "RPCType";
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 are the values Boolean.hashCode gives for true and false.
		result = prime * result + (iAddNone ? 1231 : 1237);
		result = prime * result + (iMethod == null ? 0 : iMethod.hashCode());
		result = prime * result + (iParameters == null ? 0 : iParameters.hashCode());
		result = prime * result + (iResultType == null ? 0 : iResultType.hashCode());
		result = prime * result + (iServer == null ? 0 : iServer.hashCode());
		result = prime * result + (iSmart ? 1231 : 1237);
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
		final AT_TRPCType other = (AT_TRPCType)obj;
		if (iAddNone != other.iAddNone)
			return false;
		if (iMethod == null)
		{
			if (other.iMethod != null)
				return false;
		}
		else if (!iMethod.equals(other.iMethod))
			return false;
		if (iParameters == null)
		{
			if (other.iParameters != null)
				return false;
		}
		else if (!iParameters.equals(other.iParameters))
			return false;
		// Enum constants are singletons, so comparing references is enough.
		if (iResultType != other.iResultType)
			return false;
		if (iServer == null)
		{
			if (other.iServer != null)
				return false;
		}
		else if (!iServer.equals(other.iServer))
			return false;
		if (iSmart != other.iSmart)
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
		sb.append("Server:");
		sb.append(iServer);
		sb.append(" Method:");
		sb.append(iMethod);
		sb.append(" Parameters:");
		sb.append(iParameters);
		sb.append(" None:");
		sb.append(iAddNone);
		sb.append(" ResultType:");
		sb.append(iResultType.toString());
		sb.append(" Smart:");
		sb.append(iSmart);
		return sb.toString();
	}

	/* (non-Javadoc)
	 * @see com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable#BG_ReadFrom(java.io.StreamTokenizer)
	 */
	public void BG_ReadFrom(final StreamTokenizer s) throws IOException, BG_EHRSyntaxError
	{
		BG_THumanReadableInputStream BGIn = new BG_THumanReadableInputStream(s);

		// Reads "Tag = value" pairs until the closing brace. A missing tag leaves the field
		// unchanged; for example, Parameters stays an empty table on a new object.
		for (int token = s.nextToken(); token != '}'; token = s.nextToken())
		{
			String tag = readTag(s, token);
			if ("Server".equals(tag))
			{
				iServer = (String)BGIn.ReadObject();
			}
			else if ("Method".equals(tag))
			{
				iMethod = (String)BGIn.ReadObject();
			}
			else if ("Parameters".equals(tag))
			{
				iParameters = (Hashtable)BGIn.ReadObject();
			}
			else if ("None".equals(tag))
			{
				iAddNone = ((Boolean)BGIn.ReadObject()).booleanValue();
			}
			else if ("ResultType".equals(tag))
			{
				// The text must be an exact constant name such as "ListOfStrings"; otherwise
				// valueOf throws IllegalArgumentException.
				iResultType = TResultType.valueOf((String)BGIn.ReadObject());
			}
			else if ("Smart".equals(tag))
			{
				iSmart = ((Boolean)BGIn.ReadObject()).booleanValue();
			}
			else
			{
				throw new BG_EHRSyntaxError("Unknown keyword " + tag + " at line " + s.lineno());
			}

		}
		// The '}' is left for the caller to consume.
		s.pushBack();
	}

	/* (non-Javadoc)
	 * @see com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable#BG_WriteTo(java.io.PrintWriter)
	 */
	public void BG_WriteTo(final PrintWriter aOut) throws IOException
	{
		BG_THumanReadableOutputStream BGOut = new BG_THumanReadableOutputStream(aOut);

		final String indent = BGOut.IncrementIndent();
		BGOut.WriteRawln("");

		BGOut.WriteRaw(indent + "Server = ");
		BGOut.WriteObject(iServer);
		BGOut.WriteRaw(indent + "Method = ");
		BGOut.WriteObject(iMethod);

		// An empty or null table is not written, so reading the output back leaves Parameters at
		// the reader's current value.
		if (iParameters != null && !iParameters.isEmpty())
		{
			BGOut.WriteRaw(indent + "Parameters = ");
			BGOut.WriteObject(iParameters);
		}
		BGOut.WriteRaw(indent + "None = ");
		// The boolean fields are written as objects so that BG_ReadFrom can read them back and
		// cast them to Boolean.
		BGOut.WriteObject(iAddNone);
		BGOut.WriteRaw(indent + "ResultType = ");
		BGOut.WriteObject(iResultType.toString());
		BGOut.WriteRaw(indent + "Smart = ");
		BGOut.WriteObject(iSmart);

		BGOut.DecrementIndent();
	}

	/* (non-Javadoc)
	 * @see com.ralletor.bg.core.server.bgtypes.BG_IPackable#BG_Pack(com.ralletor.bg.core.server.bgtypes.BG_IOutputStream)
	 */
	public void BG_Pack(final BG_IOutputStream aBGOut) throws IOException
	{
		// The order must match BG_UnPack: version, server, method, parameters, AddNone, result
		// type ordinal, smart flag.
		aBGOut.WriteObject(new Long(sVersion));
		aBGOut.WriteObject(iServer);
		aBGOut.WriteObject(iMethod);
		aBGOut.WriteObject(iParameters);
		aBGOut.WriteObject(iAddNone);
		// The result type is stored by ordinal, for example ListOfListOfStrings as 1, so
		// reordering or inserting TResultType constants changes what packed data means.
		aBGOut.PushBG_TInt32(iResultType.ordinal());
		aBGOut.PushBG_TBool(iSmart);
	}

	/* (non-Javadoc)
	 * @see com.ralletor.bg.core.server.bgtypes.BG_IPackable#BG_UnPack(com.ralletor.bg.core.server.bgtypes.BG_IInputStream)
	 */
	public void BG_UnPack(final BG_IInputStream aBGIn) throws IOException
	{
		// The version decides whether the trailing smart flag is present.
		final long version = ((Long)aBGIn.ReadObject()).longValue();

		iServer = (String)aBGIn.ReadObject();
		iMethod = (String)aBGIn.ReadObject();
		iParameters = (Hashtable)aBGIn.ReadObject();
		iAddNone = ((Boolean)aBGIn.ReadObject()).booleanValue();

		int ord = aBGIn.PullBG_TInt32();
		// An ordinal outside the range of TResultType throws ArrayIndexOutOfBoundsException.
		iResultType = TResultType.values()[ord];

		// Packed data with a version below 2 has no smart flag, so iSmart keeps its current value.
		if (version >= 2)
		{
			iSmart = aBGIn.PullBG_TBool();
		}
	}

	/**
	 * Read a human readable tag
	 * @param aTokenizer The tokenizer of the human readable file
	 * @param aCurrentToken The current token
	 * @return The tag
	 * @throws IOException Thrown if there is a problem reading the tokenizer
	 * @throws BG_EHRSyntaxError Thrown if there is syntax error
	 */
	private String readTag(final StreamTokenizer aTokenizer, int aCurrentToken) throws IOException, BG_EHRSyntaxError
	{
		String retval;

		// A tag must be a word followed by '='. Both tokens are consumed, so the tokenizer is left
		// at the value.
		if (aCurrentToken != StreamTokenizer.TT_WORD)
		{
			throw new BG_EHRSyntaxError("Unexpected character at line " + aTokenizer.lineno());
		}
		retval = aTokenizer.sval;
		aCurrentToken = aTokenizer.nextToken();
		if (aCurrentToken != '=')
		{
			throw new BG_EHRSyntaxError("Missing = at line " + aTokenizer.lineno());
		}
		return retval;
	}
}
