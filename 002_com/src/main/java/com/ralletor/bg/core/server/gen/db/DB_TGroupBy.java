/*
 * Collects table and column pairs and renders them as an SQL GROUP BY clause. The pairs are also
 * packed and read back in binary or human-readable form, with a version byte written before the
 * column vector.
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

public class DB_TGroupBy implements BG_IPackable, BG_IHumanReadable, Serializable
{
	private static final Byte sVers1 = (byte) 1;
	private Byte iVersion = sVers1;
	/**
	 * Flat list of pairs: the table is at each even index and its column at the following odd
	 * index.
	 */
	private Vector<String> iCols = new Vector<String>(2);

	public DB_TGroupBy()
	{
	}
	public void Add(String table, String col) {
		iCols.addElement(table);
		iCols.addElement(col);
	}
	/**
	 * Walks the pairs two at a time, and a null table gives the bare column. For example,
	 * Add("t","a") then Add(null,"b") yield " GROUP BY t.a,b"; no pairs give "".
	 */
	public String AsString() {
		if (iCols.size() <= 0) {
 			return "";
		}
		StringBuffer buf = new StringBuffer(60);
		buf.append( " GROUP BY " );
		int i = 0;
		while (i < iCols.size()) {
			if (i > 0) {
				buf.append(",");
			}
			String tab = iCols.elementAt(i++);
			String col = iCols.elementAt(i++);
			if (tab != null) {
				buf.append( tab );
				buf.append( "." );
			}
			buf.append( col );
		}
		return buf.toString();
	}

	/** -----------------------------------------------------------------------
	 *		BG_IPackable
	 *  ----------------------------------------------------------------------- */
	public void BG_Pack(BG_IOutputStream out) throws IOException
	{

		// BG_UnPack and BG_ReadFrom expect this order: version first, then the vector.
		out.WriteObject(iVersion);
		out.WriteObject(iCols);
	}
	public void BG_UnPack(BG_IInputStream in) throws IOException
	{
		// A leading Byte is kept as the version. Whatever the first object was, the object after
		// it becomes the column vector.
		Object obj = in.ReadObject();
		if (obj instanceof Byte) {
			iVersion = (Byte) obj;
		}
		iCols = (Vector<String>) in.ReadObject();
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

		BG_THumanReadableInputStream in = new BG_THumanReadableInputStream(s);
		Object obj = in.ReadObject();
		if (obj instanceof Byte) {
			iVersion = (Byte) obj;
		}
		iCols = (Vector<String>) in.ReadObject();
	}
}
