package com.ralletor.bg.core.server.ticket;

import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TInterval;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt16;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt64;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt8;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StreamTokenizer;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

/**
 * Simple type -- an int, a string, etc.
 *
 */
public class AT_TSimpleType implements AT_ITypeInfo, Serializable, BG_IPackable, BG_IHumanReadable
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
	 * The different types of simple types available
	 */
	public enum Type
	{
		//The parameter's type is known implicitely
		Implicit,

		//The parameter corresponds to a password
		Password,

		//The parameter is an 8-bit signed
		Int8,

		//The parameter is a 16 bit signed integer
		Int16,

		//The parameter is a 32 bit signed integer
		Int32,

		//The parameter is a 64 bit signed integer
		Int64,

		//The parameter is a 8 bit unsigned
		UInt8,

		//The parameter is a 16 bit unsigned integer
		UInt16,

		//The parameter is a 32 bit unsigned integer
		UInt32,

		//The parameter is a 64 bit unsigned integer
		UInt64,

		//The parameter is a string
		String,

		//The parameter is a float
		Float,

		//The parameter is a double
		Double,

		//The parameter is a boolean
		Boolean,

		//Input parameter is a SmartText
		SmartText,

		//The parameter is a 32 bit unsigned integer interpreted as a duration
		UInt32Duration,

		//Input parameter is a DateTime
		DateTime,

		//The parameter is a separation name
		SeparationName,

		//The parameter is a layer name
		LayerName,

		//The parameter is a soap blob
		SoapBlob
	}

	/**
	 * The type
	 */
	private Type iType = Type.Implicit;

	/**
	 * Is this a smart type
	 */
	private boolean iSmart = false;

	/**
	 * Default constructor
	 */
	public AT_TSimpleType()
	{
	}

	/**
	 * Constructor
	 * @param aType The type
	 */
	public AT_TSimpleType(final Type aType)
	{
		// iSmart stays false with this constructor.
		iType = aType;
	}

	/**
	 * Constructor
	 * @param aType The type
	 * @param aSmart True if this is a Smart type
	 */
	public AT_TSimpleType(final Type aType, final boolean aSmart)
	{
		iType = aType;
		iSmart = aSmart;
	}

	/**
	 * Get the type
	 * @return The type
	 */
	public Type getType()
	{
		return iType;
	}

	/**
	 * Set the type
	 * @param aType The type
	 */
	public void setType(final Type aType)
	{
		iType = aType;
	}

	/**
	 * Is this a smart type
	 * @return A boolean
	 */
	public boolean isSmart()
	{
		return iSmart;
	}

	/**
	 * Set the smart type
	 * @param aSmart A boolean
	 */
	public void setSmart(final boolean aSmart)
	{
		iSmart = aSmart;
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
		result = prime * result + (iSmart ? 1231 : 1237);
		result = prime * result + (iType == null ? 0 : iType.hashCode());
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
		final AT_TSimpleType other = (AT_TSimpleType)obj;
		if (iSmart != other.iSmart)
			return false;
		if (iType != other.iType)
			return false;
		return true;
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

	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer(80);
		buf.append("Type=");
		buf.append(iType);
		buf.append(",");
		buf.append("Smart=");
		buf.append(iSmart);
		return buf.toString();
	}

	/* (non-Javadoc)
	 * @see com.ralletor.bg.core.server.ticket.AT_ITypeInfo#getName()
	 */
	@Override
	public String getName()
	{
		// The name is the toString text, for example "Type=Int32,Smart=false", so changing
		// toString changes the name.
		return toString();
	}

	/* (non-Javadoc)
	 * @see com.ralletor.bg.core.server.bgtypes.BG_IPackable#BG_Pack(com.ralletor.bg.core.server.bgtypes.BG_IOutputStream)
	 */
	public void BG_Pack(final BG_IOutputStream aBGOut) throws IOException
	{
		aBGOut.WriteObject(new Long(sVersion));
		// The type is stored by ordinal, for example Int32 as 4, so reordering or inserting Type
		// constants changes what packed data means.
		aBGOut.PushBG_TInt32(iType.ordinal());
		aBGOut.PushBG_TBool(isSmart());
	}

	/* (non-Javadoc)
	 * @see com.ralletor.bg.core.server.bgtypes.BG_IPackable#BG_UnPack(com.ralletor.bg.core.server.bgtypes.BG_IInputStream)
	 */
	public void BG_UnPack(final BG_IInputStream aBGIn) throws IOException
	{
		// Packed data with a version below 2 has no smart flag.
		Long version = (Long)aBGIn.ReadObject();

		int ord = aBGIn.PullBG_TInt32();
		// An ordinal outside the range of Type throws ArrayIndexOutOfBoundsException.
		iType = Type.values()[ord];

		if (version >= 2)
		{
			setSmart(aBGIn.PullBG_TBool());
		}
	}

	/* (non-Javadoc)
	 * @see com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable#BG_ReadFrom(java.io.StreamTokenizer)
	 */
	public void BG_ReadFrom(final StreamTokenizer s) throws IOException, BG_EHRSyntaxError
	{
		BG_THumanReadableInputStream BGIn = new BG_THumanReadableInputStream(s);

		// Reads "Tag = value" pairs until the closing brace. A missing tag leaves the field
		// unchanged.
		for (int token = s.nextToken(); token != '}'; token = s.nextToken())
		{
			String tag = readTag(s, token);
			if ("Type".equals(tag))
			{
				// The text must be an exact, case-sensitive constant name such as "UInt32";
				// otherwise valueOf throws IllegalArgumentException.
				iType = Type.valueOf((String)BGIn.ReadObject());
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

		String indent = BGOut.IncrementIndent();
		BGOut.WriteRawln("");

		BGOut.WriteRaw(indent + "Type = ");
		// The type is written as its constant name, the form that BG_ReadFrom passes to valueOf.
		BGOut.WriteObject(iType.toString());
		BGOut.WriteRaw(indent + "Smart = ");
		BGOut.WriteObject(isSmart());

		BGOut.DecrementIndent();
	}

	/**
	 * Determine the simple parameter type based on the class
	 * @param aObject The Java object evaluated.
	 * @return A Type T
	 */
	public static Type determineParameterType(Object aObject)
	{
		// Returns null for null or for any class not listed. Implicit, Password, SmartText,
		// UInt32Duration, SeparationName, LayerName and SoapBlob are never returned.
		Type retval = null;

		if ((aObject instanceof BG_TUInt8))
			retval = Type.UInt8;
		else if ((aObject instanceof BG_TUInt16))
			retval = Type.UInt16;
		else if ((aObject instanceof BG_TUInt16))
			retval = Type.UInt16;
		else if ((aObject instanceof BG_TUInt32))
			retval = Type.UInt32;
		else if ((aObject instanceof BG_TUInt64))
			retval = Type.UInt64;
		else if ((aObject instanceof Byte))
			retval = Type.Int8;
		else if ((aObject instanceof Short))
			retval = Type.Int16;
		else if ((aObject instanceof Integer))
			retval = Type.Int32;
		else if ((aObject instanceof Long))
			retval = Type.Int64;
		else if ((aObject instanceof String))
			retval = Type.String;
		else if ((aObject instanceof Float))
			retval = Type.Float;
		else if ((aObject instanceof Double))
			retval = Type.Double;
		else if ((aObject instanceof Boolean))
			retval = Type.Boolean;
		else if ((aObject instanceof Date))
			retval = Type.DateTime;

		return retval;
	}

	/**
	 * Convert the string to a Java Object according to the type.
	 * @param aString The original string that represents an object
	 * @return The object built from the string
	 */
	public Object convert(String aString)
	{
		Object retval = null;

		// A smart type keeps the raw string whatever iType is.
		if (isSmart())
		{
			retval = aString;
		}
		else
		{
			// Implicit and SoapBlob have no case, so for them the result is null.
			switch (iType)
			{
				case Boolean:
					// This never throws: only "true", in any case, gives true, and anything else
					// gives false.
					retval = Boolean.valueOf(aString);
					break;
				case DateTime:
					try
					{
						// This uses the default locale's date-time format. A parse failure becomes
						// an unchecked exception with the input in its message.
						retval = DateFormat.getDateTimeInstance().parse(aString);
						break;
					}
					catch (ParseException e)
					{
						throw new RuntimeException("The specified argument cannot be converted to a DateTime:" + aString, e);
					}
				case Double:
					retval = Double.valueOf(aString);
					break;
				case Float:
					retval = Float.valueOf(aString);
					break;
				case Int16:
					// The signed types throw NumberFormatException on bad text or on values out of
					// range, for example "128" for Int8.
					retval = Short.valueOf(aString);
					break;
				case Int32:
					retval = Integer.valueOf(aString);
					break;
				case Int64:
					retval = Long.valueOf(aString);
					break;
				case Int8:
					retval = Byte.valueOf(aString);
					break;
				case Password:
				case SeparationName:
				case LayerName:
				case SmartText:
				case String:
					retval = aString;
					break;
				case UInt8:
					// Unsigned values are parsed with the next wider signed type, so "255" fits
					// for UInt8.
					retval = new BG_TUInt8(Short.parseShort(aString));
					break;
				case UInt16:
					retval = new BG_TUInt16(Integer.parseInt(aString));
					break;
				case UInt32:
					retval = new BG_TUInt32(Long.parseLong(aString));
					break;
				case UInt64:
					// Parsing as a double accepts forms such as "1e3", which gives 1000. The cast
					// drops any fraction and clamps to the long range.
					retval = new BG_TUInt64((long)Double.parseDouble(aString));
					break;
				case UInt32Duration:
					// The duration is parsed as a double, so fractional text such as "1.5" is
					// accepted.
					retval = new BG_TInterval(Double.parseDouble(aString));
					break;
			}
		}

		return retval;
	}
}
