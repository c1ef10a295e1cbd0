package com.ralletor.bg.core.server.bgmware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;

import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;

/** RPCs by server name through the bgmd stand-in, and Test1 against a running stand-in */
public class BGM_TNameDaemonTest
{
	@BeforeClass
	public static void StartDaemon() {
		BGM_TTestDaemon.Start();
	}

	@Test
	public void RPCByName() throws Exception {
		BGM_TServer server = new BGM_TServer();
		server.SetHandler(new BGM_IHandler() {
			public Object Process(BGM_TServer aServer, Hashtable aRequest) throws Exception {
				if ("Twice".equals(aRequest.get("M"))) {
					return (String) aRequest.get("P1") + aRequest.get("P1");
				}
				throw new IllegalArgumentException((String) aRequest.get("M"));
			}
		});
		server.Bind("T_Twice", null);
		assertTrue(BGM_TTestDaemon.WaitRegistered("T_Twice", true));
		int port = server.Port();
		assertTrue(port >= BGM_TSupport.SERVER_PORT_MIN && port <= BGM_TSupport.SERVER_PORT_MAX);

		BGM_TProxy bgmd = new BGM_TProxy("127.0.0.1");
		assertEquals(BG_TUtils.HostName(), bgmd.MasterServerName());
		assertTrue(bgmd.Servers().toVector().contains("tcp://" + BG_TUtils.HostName() + ":" + port + "/T_Twice"));

		BGM_TClient client = new BGM_TClient("127.0.0.1", "T_Twice");
		assertEquals("T_Twice", client.GetServerName());
		assertEquals("1.1", client.RPC("GetServerVersion"));
		assertEquals("abab", client.RPC("Twice", "ab"));
		try {
			client.RPC("Thrice", "ab");
			fail();
		} catch (BG_EException e) {
			assertEquals("IllegalArgumentException", e.GetSubClassName());
		}
		client.CancelConnection();

		// the name goes with the server
		server.Destroy();
		assertFalse(BGM_TTestDaemon.WaitRegistered("T_Twice", false));
		try {
			BGM_TClient gone = new BGM_TClient();
			gone.SetConnectAttempts(1);
			gone.SetConnectionAddress("127.0.0.1", "T_Twice");
			gone.Reconnect();
			fail();
		} catch (BG_EException e) {
			assertEquals("BGM_EServerNotFound", e.GetSubClassName());
		}
		bgmd.CancelConnection();
	}

	@Test
	public void Test1OpensItsConnectionsAndEndsOnInput() throws Exception {
		BGM_TClient probe = new BGM_TClient("127.0.0.1", BGM_TSupport.DAEMON_PORT);
		int before = ((BG_TUInt32) probe.RPC("GetNumberConnections")).intValue();
		InputStream stdin = System.in;
		PipedOutputStream keys = new PipedOutputStream();
		System.setIn(new PipedInputStream(keys));
		Thread test1 = new Thread() {
			public void run() {
				Test1.main(new String[] { "127.0.0.1", String.valueOf(BGM_TSupport.DAEMON_PORT), "-len", "3" });
			}
		};
		try {
			test1.start();
			int now = before;
			for (int i = 0; i < 100 && now < before + 3; i++) {
				Thread.sleep(100);
				now = ((BG_TUInt32) probe.RPC("GetNumberConnections")).intValue();
			}
			assertEquals(before + 3, now);
			assertTrue(test1.isAlive());
			keys.write('\n');
			keys.flush();
			test1.join(10000);
			assertFalse("Test1 ends on its input", test1.isAlive());
		} finally {
			System.setIn(stdin);
			probe.CancelConnection();
		}
	}
}
