/*
 * Loads three rows into an in-memory Derby table, runs a query through DB_TSADB and hands each
 * result-set row to a DB_TRecordsObserver limited to two rows per document, collecting every
 * document its consumer receives. The assertions check the row count, the split into two documents
 * with their root attributes, and the column values, which Rows turns into compact text.
 */
package com.ralletor.bg.core.server.gen.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** DB_TRecordsObserver writes the rows of a result set to XML documents of at most a given number of rows */
public class DB_TRecordsObserverTest {

	@Test
	public void ExportsAResultSetToXML() throws Exception {
		DB_TSADBTest.SetRoot();
		DB_TSADB db = DB_TSADBTest.Start("jdbc:derby:memory:exp;create=true", "Derby");
		DB_TTableSchema sch = db.VerifyTable("dbt_items", DB_TSADBTest.Table("dbt_items"));
		// The first row carries a number, the epoch date and four bytes; a2 has nulls in every
		// column but its key, so the null form of each column is exercised.
		DB_TSADBTest.Insert(db, sch, "a1", "g1", 1, new Date(0), new byte[] { 0, 1, 2, (byte) 0xff });
		DB_TSADBTest.Insert(db, sch, "a2", "g1", null, null, null);
		DB_TSADBTest.Insert(db, sch, "b1", "g2", 2, null, null);

		String sql = "SELECT ItemID, Qty, Created, Doc FROM dbt_items";
		// The last argument is the row limit per document: a1 and a2 fill the first document and
		// b1 starts the second, so startrec is 1 and then 3.
		DB_TRecordsObserver obs = new DB_TRecordsObserver("test", DocumentBuilderFactory.newInstance().newDocumentBuilder(), sql, 2);
		List<Document> docs = new ArrayList<Document>();
		obs.setXMLConsumer((o, doc) -> docs.add((Document) doc));
		// Element 0 of the returned vector is the query id, used both to fetch the result set and
		// to close the query.
		Vector<Number> q = db.QueryStart(sql, null, sch, null, " ORDER BY ItemID", null);
		ResultSet rs = db.QueryForID((Integer) q.get(0)).GetResultSet();
		rs.beforeFirst();
		while (rs.next()) {
			obs.update(null, rs);
		}
		// Called once after the last row; the second document, holding only b1, is expected to
		// have reached the consumer by then.
		obs.WhenDone(null);
		db.QueryClose((Integer) q.get(0));
		db.CloseDown(true);

		assertNull(obs.isExcOccured());
		assertEquals(3, obs.getRowsProcessed());
		assertEquals(2, docs.size());
		Element root = docs.get(0).getDocumentElement();
		assertEquals("rows:test:" + sql + ":1", root.getTagName() + ":" + root.getAttribute("producer") + ":" + root.getAttribute("select")
			+ ":" + root.getAttribute("startrec"));
		assertEquals("3", docs.get(1).getDocumentElement().getAttribute("startrec"));
		// Column names come back upper-cased as Derby reports them; a null shows as the bare name,
		// the epoch date as 0 and the bytes as Base64 text.
		assertEquals("[ITEMID=a1 QTY=1 CREATED=0 DOC=AAEC/w==, ITEMID=a2 QTY CREATED DOC]", Rows(docs.get(0)));
		assertEquals("[ITEMID=b1 QTY=2 CREATED DOC]", Rows(docs.get(1)));
	}

	/** the rows of a document: columns n=value, a date as milliseconds, n alone for a null */
	static String Rows(Document doc) throws Exception {
		List<String> retval = new ArrayList<String>();
		NodeList rows = doc.getDocumentElement().getElementsByTagName("row");
		for (int i = 0; i < rows.getLength(); i++) {
			NodeList cs = ((Element) rows.item(i)).getElementsByTagName("c");
			StringBuilder buf = new StringBuilder();
			for (int k = 0; k < cs.getLength(); k++) {
				Element c = (Element) cs.item(k);
				// A column flagged isNull="1" gets an empty value, so only its name is printed.
				String val = "1".equals(c.getAttribute("isNull")) ? "" : "=" + c.getTextContent();
				if (c.getAttribute("n").equals("CREATED") && val.length() > 0) {
					// Parsing the dateTime back to milliseconds keeps the check independent of the
					// time zone used in the export, e.g. the epoch date gives 0.
					val = "=" + DatatypeFactory.newInstance().newXMLGregorianCalendar(val.substring(1)).toGregorianCalendar().getTimeInMillis();
				}
				buf.append(k > 0 ? " " : "").append(c.getAttribute("n")).append(val);
			}
			retval.add(buf.toString());
		}
		return retval.toString();
	}
}
