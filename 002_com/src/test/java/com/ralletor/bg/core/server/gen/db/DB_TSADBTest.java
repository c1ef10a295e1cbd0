/*
 * Runs DB_TSADB against in-memory Derby databases. Each test starts a fresh database, creates
 * dbt_items from a table definition in the test resources, and then inserts, queries, updates and
 * deletes through the layer. Insert and Select act as the engine does, borrowing a connection and
 * building statements from the schema, while And, OrderBy and Literal build the filter and order
 * arguments. Some tests close the layer and start it again on the same URL to see how VerifyTable
 * treats a changed definition of an existing table.
 */
package com.ralletor.bg.core.server.gen.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * DB_TSADB on embedded Derby: tables from a table definition, queries built with the filter, order and group
 * classes, updates and deletes, as the engine's persistency provider uses them.
 */
public class DB_TSADBTest {
	static final String[] sCols = { "ItemID", "Grp", "Qty", "Created", "Doc" };
	/**
	 * Counts the tests run so far, so that each test gets its own database name.
	 */
	private static int sNr = 0;

	private String iUrl;
	private DB_TSADB iDB;
	private DB_TTableSchema iSch;

	@BeforeClass
	public static void SetRoot() {
		// dat/setup (Derby settings) and dat/db (dbcnv) of the product root
		if (System.getProperty("bg.client.root") == null) {
			// Uses the parent of the working directory as the product root when no root is given.
			System.setProperty("bg.client.root", new File("..").getAbsolutePath());
		}
		System.setProperty("derby.stream.error.file", "target/derby.log");
	}

	@Before
	public void SetUp() throws Exception {
		// Names such as dbt1 and dbt2 keep the tests apart; only this first start carries
		// create=true, so later starts on iUrl reopen the database this test made, which Derby
		// keeps in memory until it is dropped or the JVM ends.
		iUrl = "jdbc:derby:memory:dbt" + (++sNr);
		iDB = Start(iUrl + ";create=true", "Derby");
		iSch = iDB.VerifyTable("dbt_items", Table("dbt_items"));
	}

	@After
	public void TearDown() {
		iDB.CloseDown(true);
	}

	static DB_TSADB Start(String url, String dbms) {
		DB_TDB.SetupJDBCDriver((String) null, "org.apache.derby.jdbc.EmbeddedDriver", url);
		DB_TSADB retval = new DB_TSADB(url, dbms, 60000, 5, null, "dbt");
		retval.DoSetup();
		assertTrue(retval.WaitUntilStarted(30000));
		return retval;
	}

	/** a table definition of the test resources */
	static Document Table(String nam) throws Exception {
		return new SAXBuilder().build(DB_TSADBTest.class.getResource("/db/" + nam + ".xml"));
	}

	/** inserts a row of sCols as the engine does: the schema's INSERT and a borrowed connection */
	static void Insert(DB_TDB db, DB_TTableSchema sch, Object... vals) throws Exception {
		// MakeSQLInsert fills idxs with the statement parameter position of each column in sCols,
		// and the loop binds each value at that position.
		short[] idxs = new short[sCols.length];
		Connection con = db.BorrowConnection();
		try {
			PreparedStatement ins = con.prepareStatement(sch.MakeSQLInsert(sCols, idxs));
			for (int i = 0; i < sCols.length; i++) {
				ins.setObject(idxs[i], vals[i], sch.GetColumnType(sCols[i]));
			}
			ins.executeUpdate();
			ins.close();
		} finally {
			// The connection goes back to the pool in the finally block even when the insert
			// throws, as the duplicate key test makes it do.
			db.ReturnConnection(con);
		}
	}

	/** the rows of a query, columns joined with ':' */
	static List<String> Select(DB_TDB db, DB_TTableSchema sch, String sel, DB_TFilterSet fs, String groupBy, String orderBy)
		throws Exception {
		List<String> retval = new ArrayList<String>();
		// QueryStart answers the query ID first, -1 when no row was found and no query is kept,
		// and the row count second, which the number of rows read is checked against.
		Vector<Number> q = db.QueryStart(sel, fs, sch, groupBy, orderBy, null);
		Integer id = (Integer) q.get(0);
		if (id.intValue() != -1) {
			ResultSet rs = db.QueryForID(id).GetResultSet();
			rs.beforeFirst();
			while (rs.next()) {
				StringBuilder buf = new StringBuilder(rs.getString(1));
				for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++) {
					buf.append(":").append(rs.getString(i));
				}
				retval.add(buf.toString());
			}
			assertTrue(db.QueryClose(id));
			assertEquals(q.get(1).intValue(), retval.size());
		}
		return retval;
	}

	List<String> Select(String sel, DB_TFilterSet fs, String orderBy) throws Exception {
		return Select(iDB, iSch, sel, fs, null, orderBy);
	}

	/**
	 * Every filter of the set has to hold: Qty > 1 together with Qty < 5 keeps only the rows with
	 * Qty 2 and 3.
	 */
	static DB_TFilterSet And(DB_TFilter... fs) {
		return new DB_TFilterSet(fs);
	}

	static DB_TOrderBy OrderBy(String col, boolean desc) {
		DB_TOrderBy retval = new DB_TOrderBy();
		retval.Add(null, col, desc);
		return retval;
	}

	/**
	 * Four rows in groups g1 and g2; b2 has no Qty, and the null and sum checks rely on that.
	 */
	void InsertRows() throws Exception {
		Insert(iDB, iSch, "a1", "g1", 1, null, null);
		Insert(iDB, iSch, "a2", "g1", 5, null, null);
		Insert(iDB, iSch, "b1", "g2", 2, null, null);
		Insert(iDB, iSch, "b2", "g2", null, null, null);
	}

	@Test
	public void TablesAreCreatedAndVerifiedOnTheNextStart() throws Exception {
		assertEquals(5, iSch.GetAntColumns());
		assertEquals(Types.BLOB, iSch.GetColumnType("Doc"));
		Insert(iDB, iSch, "a1", "g1", 1, new Date(), new byte[] { 1, 2 });
		// Closing the layer and starting it again on the same URL, without create, reopens this
		// database with its row still in it.
		iDB.CloseDown(true);

		// the definition gained a column and a unique index: the next start adds them and keeps the rows
		Document doc = Table("dbt_items");
		doc.getRootElement().addContent(new Element("COLUMN").setAttribute("name", "Note").setAttribute("dbtyp", "nvarchar")
			.setAttribute("length", "60"));
		doc.getRootElement().addContent(new Element("INDEX").setAttribute("name", "_note").setAttribute("unique", "1")
			.addContent(new Element("COLUMN").setAttribute("name", "Note")));
		iDB = Start(iUrl, "Derby");
		iSch = iDB.VerifyTable("dbt_items", doc);
		assertEquals(6, iSch.GetAntColumns());
		assertEquals(Types.VARCHAR, iSch.GetColumnType("Note"));
		assertArrayEquals(new String[] { "NOTE" }, iSch.getSmallestUniqueIndex());
		assertEquals(1, iDB.CountRecords(iSch, null));
		// and a start with a wider column widens it (its index is made again)
		iDB.CloseDown(true);
		iDB = Start(iUrl, "Derby");
		((Element) doc.getRootElement().getChildren("COLUMN").get(5)).setAttribute("length", "80");
		iSch = iDB.VerifyTable("dbt_items", doc);
		assertArrayEquals(new String[] { "NOTE" }, iSch.getSmallestUniqueIndex());
		Hashtable cols = new Hashtable();
		cols.put("Note", "n".repeat(80));
		assertEquals(1, iDB.UpdateRecords(iSch, null, cols));
		assertEquals("[a1:g1:1:" + "n".repeat(80) + "]", Select("SELECT ItemID, Grp, Qty, Note FROM dbt_items", null, null).toString());
	}

	@Test
	public void ATableKeyedOnTwoColumnsIsCreated() throws Exception {
		Document doc = Table("dbt_items");
		doc.getRootElement().setAttribute("name", "dbt_pairs");
		((Element) doc.getRootElement().getChildren("COLUMN").get(1)).setAttribute("primary_key", "1");
		DB_TTableSchema sch = iDB.VerifyTable("dbt_pairs", doc);
		Insert(iDB, sch, "a1", "g1", 1, null, null);
		Insert(iDB, sch, "a1", "g2", 2, null, null);
		try {
			Insert(iDB, sch, "a1", "g1", 3, null, null);
			fail("duplicate key");
		} catch (SQLException e) {
			// the pair is the key
		}
		assertEquals(2, iDB.CountRecords(sch, null));

		// an index of as many columns as the key, sharing one of them, is not the key's index
		doc.getRootElement().addContent(new Element("INDEX").setAttribute("name", "_pair")
			.addContent(new Element("COLUMN").setAttribute("name", "ItemID")).addContent(new Element("COLUMN").setAttribute("name", "Qty")));
		// The _pair index has as many columns as the key ItemID, Grp and shares ItemID with it,
		// yet MakeSQLRecreateIndexPK finds no key index and answers null.
		assertNull(iDB.VerifyTable("dbt_pairs", doc).MakeSQLRecreateIndexPK(new ArrayList<String>(List.of("ItemID", "Grp"))));
	}

	@Test
	public void InsertSelectUpdateDelete() throws Exception {
		InsertRows();
		// Grp = g1 and Qty > 0 keep a1 (Qty 1) and a2 (Qty 5); the descending ItemID order puts a2
		// first.
		DB_TFilterSet fs = And(new DB_TFilter("Grp", DB_TFilter.sEquals, "g1"), new DB_TFilter("Qty", DB_TFilter.sGreater, 0));
		assertEquals("[a2:5, a1:1]", Select("SELECT ItemID, Qty FROM dbt_items", fs, OrderBy("ItemID", true).AsString()).toString());
		DB_TGroupBy gb = new DB_TGroupBy();
		gb.Add(null, "Grp");
		// g1 sums 1 + 5 = 6; g2 sums only b1's 2, because SQL's SUM skips b2's null.
		assertEquals("[g1:6, g2:2]", Select(iDB, iSch, "SELECT Grp, SUM(Qty) FROM dbt_items", null, gb.AsString(),
			OrderBy("Grp", false).AsString()).toString());

		Hashtable cols = new Hashtable();
		cols.put("Qty", (short) 7);
		cols.put("Created", new Date(0));
		assertEquals(2, iDB.UpdateRecords(iSch, And(new DB_TFilter("Grp", DB_TFilter.sEquals, "g2")), cols));
		assertEquals(2, iDB.CountRecords(iSch, And(new DB_TFilter("Qty", DB_TFilter.sEquals, 7))));
		cols.clear();
		// BG_TAnyNull.sInstance sets the column to NULL, so b1 joins a1 and a2 at three null
		// dates, and only b2 keeps the epoch date.
		cols.put("Created", BG_TAnyNull.sInstance);
		assertEquals(1, iDB.UpdateRecords(iSch, And(new DB_TFilter("ItemID", DB_TFilter.sEquals, "b1")), cols));
		assertEquals(3, iDB.CountRecords(iSch, And(new DB_TFilter("Created", DB_TFilter.sIsNull, null))));
		assertEquals(1, iDB.CountRecords(iSch, And(new DB_TFilter("Created", DB_TFilter.sEquals, new Date(0)))));

		assertEquals(2, iDB.DeleteRecords(iSch, And(new DB_TFilter("ItemID", DB_TFilter.sIn, new Object[] { "a1", "b2" }))));
		assertEquals("[a2, b1]", Select("SELECT ItemID FROM dbt_items", null, " ORDER BY ItemID").toString());
	}

	String Ids(DB_TFilter... fs) throws Exception {
		return Ids(And(fs));
	}

	String Ids(DB_TFilterSet fs) throws Exception {
		return Select("SELECT ItemID FROM dbt_items", fs, " ORDER BY ItemID").toString();
	}

	/**
	 * Marks a filter literal; each check below expects the literal filter to pick the same rows as
	 * the plain filter beside it.
	 */
	static DB_TFilter Literal(DB_TFilter f) {
		f.SetLiteral(true);
		return f;
	}

	@Test
	public void FilterRelations() throws Exception {
		InsertRows();
		Insert(iDB, iSch, "a_3", "g3", 3, null, null);
		assertEquals("[a1, a_3, b1]", Ids(new DB_TFilter("Qty", DB_TFilter.sIn, new Object[] { 1, 2, 3 })));
		assertEquals("[a1, b1]", Ids(new DB_TFilter("Qty", DB_TFilter.sBetweenIncl, new Object[] { 1, 2 })));
		assertEquals("[a1, b1]", Ids(Literal(new DB_TFilter("Qty", DB_TFilter.sBetweenIncl, new Object[] { 1, 2 }))));
		assertEquals("[a_3, b1]", Ids(new DB_TFilter("Qty", DB_TFilter.sBetweenExcl, new Object[] { 1, 5 })));
		assertEquals("[a_3, b1]", Ids(Literal(new DB_TFilter("Qty", DB_TFilter.sBetweenExcl, new Object[] { 1, 5 }))));
		assertEquals("[a2]", Ids(Literal(new DB_TFilter("Qty", DB_TFilter.sEquals, 5))));
		// In LIKE the underscore matches any single character, so a1 and a2 match along with a_3.
		assertEquals("[a1, a2, a_3]", Ids(new DB_TFilter("ItemID", DB_TFilter.sLike, "a_%")));
		// With '!' set as the escape character, the escaped underscore matches only itself, which
		// leaves a_3.
		DB_TFilter esc = new DB_TFilter("ItemID", DB_TFilter.sLike, DB_TFilter.escape("a_", '!') + "%");
		esc.setEscape('!');
		assertEquals("[a_3]", Ids(esc));
		DB_TFilter notNull = new DB_TFilter("Qty", DB_TFilter.sIsNull, null);
		assertEquals("[b2]", Ids(notNull));
		notNull.SetNegation(true);
		assertEquals("[a1, a2, a_3, b1]", Ids(notNull));
		assertEquals("[a_3, b1]", Ids(new DB_TFilter("Qty", DB_TFilter.sGreater, 1), new DB_TFilter("Qty", DB_TFilter.sSmaller, 5)));

		// (ItemID like 'b%' AND (Qty = 5 OR Grp = 'g2')): an OR inside an AND is braced, values bound in order
		DB_TFilterSet fs = new DB_TFilterSet();
		fs.Add(new DB_TFilter("Grp", DB_TFilter.sEquals, "g2"));
		fs.Add(new DB_TFilter("Qty", DB_TFilter.sEquals, 5));
		fs.AddOr();
		fs.Add(new DB_TFilter("ItemID", DB_TFilter.sLike, "b%"));
		fs.AddAnd();
		assertEquals("[b1, b2]", Ids(fs));
		// a negated set inside a set
		DB_TFilterSet inner = And(new DB_TFilter("Grp", DB_TFilter.sEquals, "g1"));
		inner.SetNegation(true);
		fs = new DB_TFilterSet();
		fs.Add(inner);
		fs.Add(new DB_TFilter("Qty", DB_TFilter.sSmaller, 3));
		fs.AddAnd();
		assertEquals("[b1]", Ids(fs));
		// nothing found: no query is kept
		assertEquals(new Integer(-1), iDB.QueryStart("SELECT ItemID FROM dbt_items", And(new DB_TFilter("Qty", DB_TFilter.sGreater, 9)),
			iSch, null, null).get(0));
	}

	@Test
	public void DuplicateKeyAndBadQuery() throws Exception {
		InsertRows();
		Hashtable cols = new Hashtable();
		cols.put("ItemID", "a1");
		try {
			// Renaming a2 to a1 clashes with the existing key a1 and must raise
			// DB_EDuplKeyException.
			iDB.UpdateRecords(iSch, And(new DB_TFilter("ItemID", DB_TFilter.sEquals, "a2")), cols);
			fail("duplicate key");
		} catch (DB_EDuplKeyException e) {
			// a1 stays
		}
		try {
			Select("SELECT NoSuchColumn FROM dbt_items", null, null);
			fail("bad query");
		} catch (DB_EIllegalQueryException e) {
			// the statement is refused
		}
		// the layer goes on after both
		assertEquals(4, iDB.CountRecords(iSch, null));
	}

	@Test
	public void AnUnreachableDatabaseRefusesWork() throws Exception {
		// Without create=true this URL names no existing database, yet the layer starts; only the
		// first piece of work is refused, with a message that names the method and says No
		// connection.
		DB_TSADB db = Start("jdbc:derby:memory:nosuchdb", "Derby");
		try {
			db.CountRecords(iSch, null);
			fail("no database");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("CountRecords:-SC: No connection"));
		}
		db.CloseDown(true);
	}
}
