/*
 * Represents a user identified by an id and a domain, with an optional full name and description,
 * and converts it between three forms: binary pack and unpack over the BG streams, a
 * human-readable "id@domain" token, and display strings. Identity rests only on id and domain,
 * compared without regard to case; full name and description travel with the user but never affect
 * equality. The display strings are built on first request and cached in fields for later calls.
 */
package com.ralletor.bg.core.server.bgtypes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StreamTokenizer;
import java.util.Locale;

public final class BG_TUserInfo implements Serializable, BG_IPackable, BG_IHumanReadable
{
	private String iUserId;
	private String iDomain;
	private String iFullName;
	private String iDescription;
	/**
	 * Cache for toString2, filled on its first call and not cleared afterwards.
	 */
	private String iStrRepr;
	/**
	 * Cache for the no-argument toUIString, filled the same way.
	 */
	private String iStrUIRepr;

	/**
	 * Leaves every field null; FromBGBinary uses it and then fills the fields through BG_UnPack.
	 */
	BG_TUserInfo()
	{}

	public BG_TUserInfo( String id, String dm, String fu, String de )
	{
		iUserId = id;
		iDomain = dm;
		iFullName = fu;
		iDescription = de;
	}

	public String GetUserId()
	{
		return iUserId;
	}

	public String GetDomain()
	{
		return iDomain;
	}

	public String GetFullName()
	{
		return iFullName;
	}

	public String GetDescription()
	{
		return iDescription;
	}

	/**
	 * creates maximal string equivalent, if possible
	 * similar to  UserCanon@Domain
	 */
	public String toString2()
	{
		// A null id or domain is rendered as the text "null", so id "bob" with a null domain gives
		// "bob@null".
		if( iStrRepr == null )
		{
			iStrRepr = iUserId + "@" + iDomain;
		}

		return iStrRepr;
	}

	public String toUIString()
	{
		if( iStrUIRepr == null )
		{
			String fullname = iFullName;

			// An empty or missing full name falls back to the id, so id "bob", domain "corp" and
			// no full name gives "bob (corp)".
			if( fullname == null || fullname.equals("") )
				fullname = iUserId;

			StringBuffer buf = new StringBuffer( fullname );
			buf.append( " (" );
			buf.append( iDomain );
			buf.append( ")" );

			iStrUIRepr = buf.toString();
		}

		return iStrUIRepr;
	}

	
	/**
	 * creates maximal string equivalent, if possible
	 * similar to UserFullName
	 * if this user is in the same domain return the full name
	 * otherwise use the domain suffix.
	 */
	public String toUIString( String host )
	{
		// A missing domain, or one equal to host ignoring case, returns the bare name: domain
		// "corp" with host "CORP" gives "Bob Smith", while host "other" gives the cached "Bob
		// Smith (corp)". A null host with a non-null domain takes the suffixed form.
		if( iDomain != null && !iDomain.equalsIgnoreCase( host ) )
			return toUIString();
		
		String fullname = iFullName;

		if( fullname == null || fullname.equals("") )
			fullname = iUserId;

		return fullname;
	}


	public String toString()
	{
		return "Id:" + iUserId + "\nDomain:" + iDomain + "\nFullName:" + 
						iFullName + "\nDescription:" + iDescription;
	}


	/**
	 * Hashes only the id, lower-cased, so users in different domains with the same id share a
	 * hash; a null id maps to 17.
	 */
	public int hashCode()
	{
		// case-insensitive to stay consistent with equals()
		return iUserId != null ? iUserId.toLowerCase( Locale.ROOT ).hashCode() : 17;
	}

	public boolean equals( Object obj )
	{
		// Identity is checked first through Object.equals, then id and domain are compared
		// ignoring case, with two nulls counting as equal.
		if( super.equals( obj ) == true )
			return true;

		if( !( obj instanceof BG_TUserInfo ) )
			return false;

		BG_TUserInfo u = (BG_TUserInfo) obj;

		if( iUserId != null )
		{
			if( !iUserId.equalsIgnoreCase(u.iUserId) )
				return false;
		}
		else
		{
			if( u.iUserId != null )
				return false;
		}

		if( iDomain != null )
		{
			if( !iDomain.equalsIgnoreCase(u.iDomain) )
				return false;
		}
		else
		{
			if( u.iDomain != null )
				return false;
		}

		return true;
	}

	public final void BG_Pack( BG_IOutputStream BGOut ) throws IOException
	{
		// The four strings go out in a fixed order that BG_UnPack reads back in the same order, so
		// changing one side alone breaks the binary form.
		BGOut.WriteObject( iUserId );
		BGOut.WriteObject( iDomain );
		BGOut.WriteObject( iFullName );
		BGOut.WriteObject( iDescription );
	}

	public final void BG_UnPack( BG_IInputStream BGIn ) throws IOException
	{
		// Each read object is cast to String, so a stream holding anything else in these slots
		// throws ClassCastException.
		iUserId = (String)BGIn.ReadObject();
		iDomain = (String)BGIn.ReadObject();
		iFullName = (String)BGIn.ReadObject();
		iDescription = (String)BGIn.ReadObject();
	}

	public void BG_WriteTo( final PrintWriter s ) throws java.io.IOException
	{
			BG_THumanReadableOutputStream BGOut = new BG_THumanReadableOutputStream( s );
			// Only id and domain are written, unquoted, so full name and description do not
			// survive the text form.
			BGOut.WriteObject( iUserId + "@" + iDomain, false /* dont quote */ );
	}

	public void BG_ReadFrom( StreamTokenizer s ) throws java.io.IOException, BG_EHRSyntaxError
	{
		BG_THumanReadableInputStream BGIn = new BG_THumanReadableInputStream( s );
		String str = (String) BGIn.ReadObject();
		// Splits at the first '@': "bob@corp" gives id "bob" and domain "corp", and "a@b@c" gives
		// id "a" and domain "b@c". With no '@' the whole token becomes the id and the domain is
		// empty; full name and description are reset to empty either way.
		int ind = str.indexOf('@');
		if (ind >= 0)
		{
			iUserId = new String( str.substring( 0, ind) );
			iDomain = new String( str.substring( ind+1 ) );
		}
		else
		{
			iUserId = new String( str );
			iDomain = "";
		}
		iFullName = "";
		iDescription = "";
	}

	/**
	 * Parses "id@domain" the same way as BG_ReadFrom but without a stream: null input returns
	 * null, and "bob" gives id "bob" with an empty domain.
	 */
	public static BG_TUserInfo FromString(String user)
	{
		if (user == null)
			return null;

		int ind = user.indexOf('@');
		String id = "";
		String dom = "";
		if (ind >= 0)
		{
			id = new String( user.substring(0, ind) );
			dom = new String( user.substring(ind+1) );
		}
		else
			id = new String( user );

		BG_TUserInfo info = new BG_TUserInfo(id, dom, "", "");
		return info;
	}

	/**
	 * Unpacks a user from its binary form; returns null on failure.
	 */
	public static BG_TUserInfo FromBGBinary( byte[] data )
	{
		BG_TUserInfo retval = null;
		try
		{
			// retval is set only after BG_UnPack finishes, so any failure, such as a short input
			// or a wrong object type, yields null rather than a half-filled user.
			BG_TUserInfo rt = new BG_TUserInfo();
			rt.BG_UnPack( new BG_TInputStream( new ByteArrayInputStream( data ) ) );
			retval = rt;
		}
		catch( Throwable t )
		{
		}

		return retval;
	}

	/**
	 * Packs this user into its binary form; returns null on failure.
	 */
	public byte[] ToBGBinary()
	{
		byte[] retval = null;
		try
		{
			// 256 is only the initial buffer size; the byte stream grows as needed.
			ByteArrayOutputStream out = new ByteArrayOutputStream( 256 );
			BG_Pack( new BG_TOutputStream( out ) );
			retval = out.toByteArray();
		}
		catch( Throwable t )
		{
		}

		return retval;
	}


	public boolean IsLossProne()
	{
		boolean retval = false;

		if( iFullName != null && iFullName.length() > 0 )
			retval = true;
		else if( iDescription != null && iDescription.length() > 0 )
			retval = true;

		return false;
	}
}
