package com.ralletor.bg.core.server.gen.db;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;

/** DB_TCChecker runs the start-up statements of a wf_dbcc.xml, as the engine's persistency provider does */
public class DB_TCCheckerTest {

	@Test
	public void RunsTheStartUpStatementsOfItsDBMS() throws Exception {
		DB_TSADBTest.SetRoot();
		DB_TSADB db = DB_TSADBTest.Start("jdbc:derby:memory:dbcc;create=true", "Derby");
		DB_TTableSchema sch = db.VerifyTable("dbt_items", DB_TSADBTest.Table("dbt_items"));
		DB_TSADBTest.Insert(db, sch, "a", "g", null, null, null);
		DB_TSADBTest.Insert(db, sch, "b", "old", 3, null, null);
		DB_TSADBTest.Insert(db, sch, "c", "g", 4, null, null);

		// a program started with -Ddb.xml=<folder> reads its wf_dbcc.xml there; the folder is looked up once per run
		Field folder = DB_TDB.class.getDeclaredField("sXMLSources");
		folder.setAccessible(true);
		Object prev = folder.get(null);
		// sXMLSources holds the looked-up folder. It is cleared so that db.xml is read here, and
		// restored in finally so later tests get the earlier value.
		folder.set(null, null);
		System.setProperty("db.xml", new File(getClass().getResource("/db").toURI()).getPath());
		try {
			new DB_TCChecker(db, "wf_dbcc", "WhenStarting").run();
		} finally {
			System.clearProperty("db.xml");
			folder.set(null, prev);
		}
		// the Derby statement ran after the failing one; the SQL Server and the disabled ones did not;
		// the one on a thread of its own deletes the old row
		for (int i = 0; i < 100 && db.CountRecords(sch, null) > 2; i++) {
			Thread.sleep(20);
		}
		// a was inserted with a null Qty, so its 0 comes from the start-up statements.
		assertEquals("[a:0, c:4]", DB_TSADBTest.Select(db, sch, "SELECT ItemID, Qty FROM dbt_items", null, null, " ORDER BY ItemID")
			.toString());
		db.CloseDown(true);
	}
}
