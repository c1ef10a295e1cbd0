/*
 * Runs WF_TDBSmartName against an in-memory Derby database that a DB_TConnHandler reaches under
 * the name names. SetUp builds the handler once for the class and fills table customers with two
 * rows; both tests share the handler through the static field, and TearDown frees it. Calculate
 * sets up a fresh task for each call, with the separator " - ".
 */
package com.ralletor.bg.core.server.workflowtasks.sqlexec.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.gen.db.DB_TConnHandler;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** WF_TDBSmartName selects a row from an external database of a DB_TConnHandler and joins its columns */
public class WF_TDBSmartNameTest {
	private static DB_TConnHandler sHandler;

	@BeforeClass
	public static void SetUp() throws Exception {
		// Sends Derby's log to target/derby.log instead of the working directory.
		System.setProperty("derby.stream.error.file", "target/derby.log");
		BG_TTree jdbc = new BG_TTree().Add("Derby", new BG_TTree().Add("driver", new BG_TTree("org.apache.derby.jdbc.EmbeddedDriver")));
		// names is configured by its JDBC URL and by jdbctype Derby, which is the key of the
		// driver entry in jdbc; create=true lets Derby make the in-memory database on first
		// connect.
		BG_TTree extDBs = new BG_TTree().Add("names", new BG_TTree().Add("jdbcurl", new BG_TTree("jdbc:derby:memory:smartnames;create=true"))
			.Add("jdbctype", new BG_TTree("Derby")));
		sHandler = new DB_TConnHandler(new DB_TConnHandler.TJDBCHandler(jdbc), extDBs, new BG_TTree());

		Connection con = sHandler.BorrowConnection("names");
		Statement stm = con.createStatement();
		stm.executeUpdate("CREATE TABLE customers (id INT, name VARCHAR(20), city VARCHAR(20))");
		// Row 2 has a NULL city, which the joined result shows as the text null.
		stm.executeUpdate("INSERT INTO customers VALUES (1, 'Acme', 'Gent'), (2, 'Bolt', NULL)");
		stm.close();
		sHandler.ReturnConnection("names", con);
	}

	@AfterClass
	public static void TearDown() {
		sHandler.Free();
	}

	static String Calculate(String db, String stm) throws Exception {
		WF_TDBSmartName nam = new WF_TDBSmartName();
		nam.setDBConnHandler(sHandler);
		nam.setExtDB(db);
		nam.setStm(stm);
		nam.setSeparator(" - ");
		return nam.Calculate();
	}

	@Test
	public void JoinsTheSelectedColumnsWithItsSeparator() throws Exception {
		assertEquals("Acme - Gent - 1", Calculate("names", "SELECT name, city, id FROM customers WHERE id = 1"));
		assertEquals("Bolt - null", Calculate("names", "SELECT name, city FROM customers WHERE id = 2"));
	}

	@Test
	public void RefusesWhatItCannotRun() throws Exception {
		// A query that finds no row gives null, not an exception.
		assertNull(Calculate("names", "SELECT name FROM customers WHERE id = 3"));
		AssertFails(null, "SELECT name FROM customers", "db unspecified");
		AssertFails("names", null, "missing sql statement");
		// A statement that still holds the <City/> tag is refused before it is run.
		AssertFails("names", "SELECT name FROM customers WHERE city = '<City/>'", "unresolved sql statement:");
		AssertFails("other", "SELECT name FROM customers", "Problem connecting to other");
		AssertFails("names", "SELECT nosuchcolumn FROM customers", "Problem during execution of:");
		// the handler's connection stays usable
		assertEquals("Acme", Calculate("names", "SELECT name FROM customers WHERE id = 1"));
	}

	static void AssertFails(String db, String stm, String msg) {
		try {
			Calculate(db, stm);
			fail(msg);
		} catch (Exception e) {
			// Only the start of the message is compared, so msg must be a prefix of it and a
			// shorter message fails. The AssertionError from fail is not an Exception, so it
			// passes this catch.
			assertEquals(msg, e.getMessage().substring(0, Math.min(msg.length(), e.getMessage().length())));
		}
	}
}
