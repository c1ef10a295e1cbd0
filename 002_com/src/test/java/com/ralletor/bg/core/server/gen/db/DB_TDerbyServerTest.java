package com.ralletor.bg.core.server.gen.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;
import org.junit.Test;

/** DB_TDerbyServer starts Derby's network server; DB_TSADB connects to it as "DerbyServer" */
public class DB_TDerbyServerTest {

	@Test
	public void TheLayerWorksThroughDerbysNetworkServer() throws Exception {
		DB_TSADBTest.SetRoot();
		// Derby's own settings: the server listens on a free port of 127.0.0.1
		ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		// Port 0 lets the system pick a free port. The socket is closed so that Derby's server can
		// bind that port.
		int port = free.getLocalPort();
		free.close();
		// These must be set before startDerbyServer, which starts the server on this host and
		// port.
		System.setProperty("derby.drda.host", "127.0.0.1");
		System.setProperty("derby.drda.portNumber", String.valueOf(port));
		// its databases are in memory; its home is the module's folder, as for the embedded tests
		DB_TDerbyServer srv = DB_TDerbyServer.startDerbyServer(new File("").getAbsolutePath(), Logger.getLogger(getClass()), true);
		try {
			// The server may not accept connections yet when startDerbyServer returns.
			WaitListening(port);
			String url = "jdbc:derby://127.0.0.1:" + port + "/memory:srv;create=true";
			DB_TDB.SetupJDBCDriver((String) null, "org.apache.derby.jdbc.ClientDriver", url);
			DB_TSADB db = new DB_TSADB(url, "DerbyServer", 60000, 5, null, "srv");
			db.DoSetup();
			assertTrue(db.WaitUntilStarted(30000));
			assertTrue(db.isDerby());
			DB_TTableSchema sch = db.VerifyTable("dbt_items", DB_TSADBTest.Table("dbt_items"));
			DB_TSADBTest.Insert(db, sch, "s1", "g", 4, null, new byte[] { 7 });
			assertEquals("[s1:4]", DB_TSADBTest.Select(db, sch, "SELECT ItemID, Qty FROM dbt_items", null, null, null).toString());
			db.CloseDown(true);
		} finally {
			// Stopped in finally, so a failed assertion does not leave the server listening.
			srv.stop();
		}
		// stopped: the port refuses connections
		try (Socket s = new Socket()) {
			// Any exception other than ConnectException, such as a timeout, ends the test with an
			// error.
			s.connect(new InetSocketAddress("127.0.0.1", port), 500);
			fail("still listening");
		} catch (ConnectException e) {
			// stopped
		}
	}

	/**
	 * Tries up to 100 times, each with a connect timeout of 500 ms and a 100 ms pause. After the
	 * last try it returns without error, so a later connect reports the failure.
	 */
	static void WaitListening(int port) throws Exception {
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket()) {
				s.connect(new InetSocketAddress("127.0.0.1", port), 500);
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
	}
}
