/*
 * Each test starts a fresh in-memory Derby database holding dbt_items with the row a1, then builds
 * a rows document in the records observer's form and imports it through DB_TXMLImporter on a
 * borrowed connection. The importer's messages are collected in iLog, and LoopDoc's return value
 * is compared with the number of rows expected to fail.
 */
package com.ralletor.bg.core.server.gen.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorviza.utl.mime.Base64;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** DB_TXMLImporter inserts the rows of an XML document in the records observer's form, updating those that exist */
public class DB_TXMLImporterTest {
	/**
	 * Gives each test its own database, so a1 is the only row at the start.
	 */
	private static int sNr = 0;
	private DB_TSADB iDB;
	private DB_TTableSchema iSch;
	private final List<String> iLog = new ArrayList<String>();

	@Before
	public void SetUp() throws Exception {
		DB_TSADBTest.SetRoot();
		iDB = DB_TSADBTest.Start("jdbc:derby:memory:imp" + (++sNr) + ";create=true", "Derby");
		iSch = iDB.VerifyTable("dbt_items", DB_TSADBTest.Table("dbt_items"));
		DB_TSADBTest.Insert(iDB, iSch, "a1", "g1", 1, null, null);
	}

	@After
	public void TearDown() {
		iDB.CloseDown(true);
	}

	/**
	 * Arguments come in name, value pairs; a null value writes the column with isNull="1" instead
	 * of text.
	 */
	static String Row(String... cols) {
		StringBuilder buf = new StringBuilder("<row>");
		for (int i = 0; i < cols.length; i += 2) {
			buf.append(cols[i + 1] == null ? "<c n=\"" + cols[i] + "\" isNull=\"1\"/>" : "<c n=\"" + cols[i] + "\">" + cols[i + 1] + "</c>");
		}
		return buf.append("</row>").toString();
	}

	int Import(String... rows) throws Exception {
		// The root carries producer and select attributes, like an exported document.
		String xml = "<rows producer=\"test\" select=\"SELECT * FROM dbt_items\">" + String.join("", rows) + "</rows>";
		Connection con = iDB.BorrowConnection();
		try {
			// Messages are kept as text so the tests can look for the logged counts.
			DB_TXMLImporter imp = new DB_TXMLImporter(iDB, con, (o, msg) -> iLog.add(msg.toString()));
			imp.setDoc(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))));
			return imp.LoopDoc();
		} finally {
			// The connection is returned even when parsing or importing throws.
			iDB.ReturnConnection(con);
		}
	}

	@Test
	public void ImportsRowsFromXML() throws Exception {
		byte[] doc = { 0, 1, 2, (byte) 0xff };
		DB_TSADBTest.Insert(iDB, iSch, "a2", "g1", 2, null, null);
		// a1 and a2 exist and are updated, n1 is new and inserted; n1 names its columns in mixed
		// case, gives Created as an XML dateTime and Doc as Base64 text, and all still land in
		// their columns.
		assertEquals(0, Import(Row("ITEMID", "a1", "GRP", "g9", "QTY", "5", "CREATED", null, "DOC", null),
			Row("ITEMID", "a2", "GRP", "g8", "QTY", "7", "CREATED", null, "DOC", null),
			Row("ItemID", "n1", "Grp", "g2", "Qty", null, "Created", "1970-01-01T00:00:00.000Z", "Doc", Base64.encodeBytes(doc))));
		assertTrue(iLog.toString(), iLog.contains("inserted rows:1") && iLog.contains("updated rows:2"));

		assertEquals("[a1:g9:5, a2:g8:7, n1:g2:null]", DB_TSADBTest.Select(iDB, iSch, "SELECT ItemID, Grp, Qty FROM dbt_items", null, null,
			" ORDER BY ItemID").toString());
		Connection con = iDB.BorrowConnection();
		Statement stm = con.createStatement();
		ResultSet rs = stm.executeQuery("SELECT Created, Doc FROM dbt_items WHERE ItemID = 'n1'");
		rs.next();
		// The epoch dateTime with Z reads back as 0 milliseconds.
		assertEquals(0, rs.getTimestamp(1).getTime());
		assertArrayEquals(doc, rs.getBytes(2));
		stm.close();
		iDB.ReturnConnection(con);
	}

	@Test
	public void ARowThatCanNeitherBeInsertedNorUpdatedFails() throws Exception {
		// a1 exists and Grp may not be empty: counted as failed, the other rows go in
		assertEquals(1, Import(Row("ITEMID", "a1", "GRP", null, "QTY", "5"), Row("ITEMID", "n2", "GRP", "g2", "QTY", "6")));
		// LoopDoc returns 1: a1 exists, so its row goes to UPDATE, which fails on the null Grp,
		// while n2 is inserted.
		assertTrue(iLog.toString(), iLog.contains("failed rows:1") && iLog.contains("UPDATE failed:"));
		// a1 keeps g1 and 1, so the failed update left nothing behind.
		assertEquals("[a1:g1:1, n2:g2:6]", DB_TSADBTest.Select(iDB, iSch, "SELECT ItemID, Grp, Qty FROM dbt_items", null, null,
			" ORDER BY ItemID").toString());
	}
}
