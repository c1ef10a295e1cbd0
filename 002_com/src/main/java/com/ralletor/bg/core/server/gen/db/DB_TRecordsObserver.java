/*
 * Turns result-set records, delivered one per update call, into XML documents. Each document's
 * rows root carries the producer name, the SQL text, the start record number and a creation stamp,
 * and each record becomes a row of c elements. Once a document has maxRecs rows, the next record
 * first hands it to the consumer Observer and starts a new one; WhenDone hands over the last.
 * Errors while reading records are kept for isExcOccured rather than thrown.
 */
package com.ralletor.bg.core.server.gen.db;

import com.dorviza.utl.mime.Base64;

import java.io.Reader;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.GregorianCalendar;
import java.util.Observable;
import java.util.Observer;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** An instance of this class will be notified by the driver as every record is read from
 *  the database. It will in turn notify the interested XML listener bundles of results.
 */
public class DB_TRecordsObserver implements java.util.Observer
{
	private String iProducerName;
	private String iSQL;
	/**
	 * This parser may be shared, so document creation locks on it.
	 */
	private DocumentBuilder iXMLParser;
	/** Metadata of the result set, fetched once on the first record. */
	private ResultSetMetaData iRSMD;

	private Document iCurrDoc;
	private Exception iExc;
	private int iRecsProcessed = 0;
	/**
	 * Record number the current document started at; together with iMaxRecs it decides when the
	 * next document begins.
	 */
	private int iCurrDocBeg = 0;
	private int iMaxRecs;
	private Observer iXMLConsumer;
	private XMLGregorianCalendar iCreationDate;
	private DatatypeFactory iDatatypeFactory;


	public DB_TRecordsObserver(String producerName, DocumentBuilder xmlParser, String sql, int maxRecs)
	{
		iProducerName = producerName;
		iXMLParser = xmlParser;
		iSQL = sql;
		iMaxRecs = maxRecs;
		try {
			iDatatypeFactory = DatatypeFactory.newInstance();
		}
		catch(Throwable t) {
			t.printStackTrace();
		}
		// iCurrDoc is still null here, so WhenDone sends nothing and no consumer is needed yet;
		// the first document starts at record 1.
		PrepareXMLDoc(1);
	}

	public void setXMLConsumer(Observer v)
	{
		iXMLConsumer = v;
	}

	public Exception isExcOccured()
	{
		return iExc;
	}
	public int getRowsProcessed() 
	{
		return iRecsProcessed;
	}

	/**
	 * Sends the pending document, if any, to the consumer and clears it, so a second call sends
	 * nothing. e is stored only when a document was pending. The consumer must be set before any
	 * call that has a document to send.
	 */
	public void   WhenDone(Exception e)
	{
		if (iCurrDoc != null) {
			iXMLConsumer.update( null, iCurrDoc );
			if (e != null) {
				iExc = e;
			}
		}
		iCurrDoc = null;
	}

	private void PrepareXMLDoc(int begnr)
	{
		WhenDone(null);
		synchronized (iXMLParser) {
			iCurrDoc = iXMLParser.newDocument();
			// the creation date is computed only once
			if (iCreationDate == null && iDatatypeFactory != null) {
				iCreationDate = iDatatypeFactory.newXMLGregorianCalendar(new GregorianCalendar());
			}

			Element root = iCurrDoc.createElement("rows");
			root.setAttribute("producer", iProducerName);
			root.setAttribute("select", iSQL);
			root.setAttribute("startrec", "" + begnr);
			if (iCreationDate != null) {
				root.setAttribute("created", iCreationDate.toXMLFormat());
			}
			iCurrDoc.appendChild(root);
		}
		iCurrDocBeg = begnr;
	}

	public void update(Observable o, Object arg)
	{
		iRecsProcessed++;
		// With maxRecs 100, records 1 to 100 go into the first document. Record 101 meets 101 >= 1
		// + 100, which flushes that document and opens one with startrec 101.
		if (iRecsProcessed >= iCurrDocBeg + iMaxRecs) {
			PrepareXMLDoc(iRecsProcessed);
		}
		String nam = null;
		try {
			ResultSet rs = (ResultSet) arg;
			Element root = iCurrDoc.getDocumentElement();

			Element row = iCurrDoc.createElement("row");
			root.appendChild(row);

			// Metadata is read from the first record only, so every record passed in must come
			// from a result set with the same columns.
			if (iRSMD == null) {
				iRSMD = rs.getMetaData();
			}

			int nrCols = iRSMD.getColumnCount();
			String txt = "";
			for (int i = 1; i <= nrCols; i++) {
				nam = iRSMD.getColumnLabel(i);
				// A label is cut before its first line feed, then before its first space, unless
				// that character is at position 0. For example, "total amount" becomes "total".
				int idx = nam.indexOf((char)10);
				if (idx > 0) {
					nam = nam.substring(0,idx);
				}
				idx = nam.indexOf((char)32);
				if (idx > 0) {
					nam = nam.substring(0,idx);
				}
				Element el = iCurrDoc.createElement("c");
				row.appendChild(el);
				el.setAttribute("n", nam);
				Object val = rs.getObject(i);
				if (val != null) {
					// Dates are written in XML date-time form when a DatatypeFactory is available,
					// else with toString.
					if (val instanceof java.util.Date) {
						if (iDatatypeFactory != null) {
							GregorianCalendar cal = new GregorianCalendar();
							cal.setTime((java.util.Date) val);
							XMLGregorianCalendar xmlCal = iDatatypeFactory.newXMLGregorianCalendar(cal);
							txt = xmlCal.toXMLFormat();
						}
						else {
							txt = val.toString();
						}
					}
					else if (val instanceof java.sql.Blob) {
						// The whole Blob is read and Base64-encoded; its length is narrowed to
						// int.
						final int len = (int) ((java.sql.Blob) val).length();
						final byte[] bytes = ((java.sql.Blob) val).getBytes(1L, len);
						txt = Base64.encodeBytes(bytes);
					}
					else if (val instanceof java.sql.NClob) {
						txt = ReadStringFromReader(((java.sql.NClob) val).getCharacterStream(), true);
					}
					else if (val instanceof java.sql.Clob) {
						txt = ReadStringFromReader(((java.sql.Clob) val).getCharacterStream(), true);
					}
					else {
						txt = val.toString();
					}
					el.appendChild(iCurrDoc.createTextNode(txt));
				}
				else {
					// A null value leaves the c element without text and marks it with isNull="1".
					el.setAttribute("isNull", "1");
				}
			}
		}
		catch (Throwable t) {
			// The label of the column being read, if any, is appended to the message; the partly
			// filled row stays in the document.
			iExc = new Exception("Problem retrieving data from ResultSet." + nam,
								  t);
		}
	}

	
    /** Reads the whole reader into a String; returns null if nothing was read.
     *  The buffer is sized after the first read to limit reallocations.
     */
    public static String  ReadStringFromReader(Reader inp, boolean trim) throws Exception
    {
		String    retval = null;
		char[]    cbuf   = new char[1024];
		StringBuffer buf  = null;

	    // A first read of 300 chars sizes the buffer to 301, while a full 1024-char read sizes it
	    // to 2049 and lets it grow. A reader that is empty from the start returns null.
	    while (true) {
			int rd = inp.read( cbuf, 0, cbuf.length );
			if (rd < 0) {
				break;
			}
			if (buf == null) {
				int len = 2 * cbuf.length + 1;
				if (rd < cbuf.length) {
					len = rd + 1;
				}
			    buf = new StringBuffer(len);
			}
			buf.append( cbuf, 0, rd );
		}
		if (buf != null) {
			retval = buf.toString();
			if (trim) retval = retval.trim();
		}
	    return retval;
	}

}
