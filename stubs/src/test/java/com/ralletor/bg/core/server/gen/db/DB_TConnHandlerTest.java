package com.ralletor.bg.core.server.gen.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgmware.BGM_TStandInServer;
import com.ralletor.bg.core.server.bgmware.BGM_TTestDaemon;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.configserver.CFS_TServer;

import java.io.File;
import java.sql.Connection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * DB_TConnHandler keeps connection pools for the external databases that the config server describes
 * (the stand-in, with extdbs.tree), and drops the pool of one whose settings change.
 */
public class DB_TConnHandlerTest {
	private static BGM_TServer sCFS;

	@BeforeClass
	public static void StartCFS() throws Exception {
		System.setProperty("derby.stream.error.file", "target/derby.log");
		BGM_TTestDaemon.Start();
		sCFS = new BGM_TStandInServer("CFS", "cfs.port", 0, new CFS_TServer(new File(DB_TConnHandlerTest.class.getResource("/extdbs.tree").toURI())));
		assertTrue(BGM_TTestDaemon.WaitRegistered("CFS", true));
	}

	@AfterClass
	public static void StopCFS() throws Exception {
		sCFS.Destroy();
		assertFalse(BGM_TTestDaemon.WaitRegistered("CFS", false));
	}

	@Test
	public void PoolsFollowTheConfigServer() throws Exception {
		CFS_TProxy cfs = new CFS_TProxy("127.0.0.1");
		DB_TConnHandler handler = new DB_TConnHandler();
		handler.ReInit(cfs);
		assertTrue(handler.IsInited());
		// the password, kept encrypted, is decrypted into the url
		assertEquals("jdbc:derby:memory:extorders;create=true;user=wc;password=secret", handler.CalcJdbcUrl("orders", true));
		assertEquals("jdbc:derby:memory:extorders;create=true;user=wc;password=", handler.CalcJdbcUrl("orders", false));

		Connection orders = handler.BorrowConnection("orders");
		assertEquals("jdbc:derby:memory:extorders", orders.getMetaData().getURL());
		handler.ReturnConnection("orders", orders);
		Connection stock = handler.BorrowConnection("stock");
		handler.ReturnConnection("stock", stock);
		// a pool gives its connection out again
		assertTrue(orders == handler.BorrowConnection("orders"));
		handler.ReturnConnection("orders", orders);

		// orders moves to another database: its pool goes, that of stock stays
		cfs.SetAt("Resources/DatabasesExternal/orders/database", "extorders2");
		handler.ReInit(cfs);
		assertTrue(orders.isClosed());
		assertFalse(stock.isClosed());
		assertTrue(stock == handler.BorrowConnection("stock"));
		handler.ReturnConnection("stock", stock);
		Connection orders2 = handler.BorrowConnection("orders");
		assertEquals("jdbc:derby:memory:extorders2", orders2.getMetaData().getURL());
		handler.ReturnConnection("orders", orders2);

		// an Oracle database given by its url alone is named after it
		assertEquals("sales", handler.Wrap("sales").getDBName());

		try {
			handler.BorrowConnection("nosuchdb");
			fail("unknown database");
		} catch (Exception e) {
			assertEquals("No info available for external database nosuchdb", e.getMessage());
		}
		// freed: the pools close their connections
		handler.Free();
		assertTrue(stock.isClosed() && orders2.isClosed());
		cfs.CancelConnection();
	}
}
