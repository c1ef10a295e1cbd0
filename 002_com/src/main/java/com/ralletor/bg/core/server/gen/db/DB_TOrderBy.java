/*
 * Collects table, column and direction triples and renders them as an SQL ORDER BY clause. It
 * packs and reads back a version byte followed by the raw triple vector, in binary or
 * human-readable form.
 */
package com.ralletor.bg.core.server.gen.db;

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

public class DB_TOrderBy implements BG_IPackable, BG_IHumanReadable, Serializable
{
	private static final Byte sVers1 = new Byte((byte) 1);
	private Byte iVersion = sVers1;
	/**
	 * Flat list of triples: table, column, then a Boolean that is true for descending.
	 */
	private Vector iCols = new Vector(4);

	public DB_TOrderBy()
	{
	}
	public void Add(String table, String col, boolean desc) {
		iCols.addElement(table);
		iCols.addElement(col);
		iCols.addElement( (desc ? Boolean.TRUE : Boolean.FALSE) );
	}
	/**
	 * Reads three entries per term. A null table gives the bare column, and DESC is appended with
	 * spaces. For example, Add("t","a",true) then Add(null,"b",false) yield " ORDER BY t.a DESC
	 * ,b"; no terms give "".
	 */
	public String AsString() {
		if (iCols.size() <= 0) {
			return "";
		}
		StringBuffer buf = new StringBuffer(60);
		buf.append( " ORDER BY " );
		int i = 0;
		while (i < iCols.size()) {
			if (i > 0) {
				buf.append(",");
			}
			String tab = (String)
				iCols.elementAt(i++);
			String col = (String)
				iCols.elementAt(i++);
			boolean desc = ((Boolean)
				iCols.elementAt(i++)).booleanValue();
			if (tab != null) {
				buf.append( tab );
				buf.append( "." );
			}
			buf.append( col );
			if (desc) {
				buf.append( " DESC " );
			}
		}
		return buf.toString();
	}

	/** -----------------------------------------------------------------------
	 *		BG_IPackable
	 *  ----------------------------------------------------------------------- */
	public void BG_Pack(BG_IOutputStream out) throws IOException
	{
		// Version first, then the vector; BG_UnPack and BG_ReadFrom read them in that order.
		out.WriteObject(iVersion);
		out.WriteObject(iCols);
	}
	public void BG_UnPack(BG_IInputStream in) throws IOException
	{
		byte version = 1;
		// A leading Byte replaces iVersion. Either way the next object is taken as the triple
		// vector, and the version value does not change how it is read.
		Object obj = in.ReadObject();
		if (obj instanceof Byte) {
			iVersion = (Byte) obj;
			version = iVersion.byteValue();
		}
		iCols = (Vector) in.ReadObject();
	}
	/** -----------------------------------------------------------------------
	 *		BG_IHumanReadable
	 *  ----------------------------------------------------------------------- */
	public void BG_WriteTo(PrintWriter s) throws IOException
	{
		// Wrap s so that the contents of our structure can be written with WriteObject.
		BG_THumanReadableOutputStream out = new BG_THumanReadableOutputStream(s);
		out.WriteObject(iVersion);
		out.WriteObject(iCols);
	}

	public void BG_ReadFrom(StreamTokenizer s) throws IOException, BG_EHRSyntaxError
	{
		// Same reading rule as BG_UnPack, applied to the tokenized text form.
		BG_THumanReadableInputStream in = new BG_THumanReadableInputStream(s);
		byte version = 1;
		Object obj = in.ReadObject();
		if (obj instanceof Byte) {
			iVersion = (Byte) obj;
			version = iVersion.byteValue();
		}
		iCols = (Vector) in.ReadObject();
	}
}
