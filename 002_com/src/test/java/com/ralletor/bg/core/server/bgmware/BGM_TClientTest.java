package com.ralletor.bg.core.server.bgmware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt16;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Test;

/** RPCs from BGM_TClient to BGM_TServer by host and port, and the protocol's error paths */
public class BGM_TClientTest
{
	private BGM_TServer iServer;
	private BGM_TClient iClient;
	private int iCalls;

	/** Add(a, b) answers a + b; Fail throws; Busy asks to try again the first time.
	    Port 0: a free one in 8100-8999, outside the range of the clients' own ports */
	private BGM_TServer StartServer(int port) {
		BGM_TServer retval = new BGM_TServer();
		retval.SetHandler(new BGM_IHandler() {
			public Object Process(BGM_TServer aServer, Hashtable aRequest) throws Exception {
				String m = (String) aRequest.get("M");
				iCalls++;
				if ("Add".equals(m)) {
					return Integer.valueOf(((Integer) aRequest.get("P1")).intValue() + ((Integer) aRequest.get("P2")).intValue());
				}
				BG_EException exc = new BG_EException();
				exc.SetMessage(m + " refused");
				exc.OverruleSubClassName(iCalls == 1 && "Busy".equals(m) ? "BGM_ETryAgain" : "T_ERefused");
				throw exc;
			}
		});
		retval.Bind(port);
		return retval;
	}

	@After
	public void TearDown() {
		if (iClient != null) iClient.CancelConnection();
		if (iServer != null) iServer.Destroy();
	}

	@Test
	public void RPCByHostAndPort() throws Exception {
		iServer = StartServer(0);
		iClient = new BGM_TClient("127.0.0.1", iServer.Port());
		assertEquals("1.1", iClient.RPC("GetServerVersion"));
		BG_TList clients = (BG_TList) iClient.RPC("GetClients");
		assertEquals(1, clients.size());
		assertTrue(((String) clients.firstElement()).endsWith("/" + iClient.GetIdentification()));
		iClient.SetSrvDebugLevel(Integer.valueOf(2));
		assertEquals(2, iServer.GetDebugLevel());
		assertEquals(Integer.valueOf(5), iClient.RPC("Add", Integer.valueOf(2), Integer.valueOf(3)));
		try {
			iClient.RPC("Fail");
			fail("the server's exception must reach the caller");
		} catch (BG_EException e) {
			assertEquals("T_ERefused", e.GetSubClassName());
			assertEquals("Fail refused", e.GetMessage());
		}
		// the connection serves on after an exception
		assertEquals(Integer.valueOf(7), iClient.RPC("Add", Integer.valueOf(3), Integer.valueOf(4)));
	}

	@Test
	public void TryAgainRepeatsTheCall() throws Exception {
		iServer = StartServer(0);
		iClient = new BGM_TClient("127.0.0.1", iServer.Port());
		try {
			iClient.RPC("Busy");
			fail();
		} catch (BG_EException e) {
			assertEquals("the client sends the call again after BGM_ETryAgain", 2, iCalls);
			assertEquals("T_ERefused", e.GetSubClassName());
		}
	}

	@Test
	public void WrongVersionInTheHandshake() throws Exception {
		final ServerSocket listener = new ServerSocket(0);
		Thread srv = new Thread() {
			public void run() {
				try {
					Socket s = listener.accept();
					BGM_TByteArrayOutputStream buf = new BGM_TByteArrayOutputStream(100);
					BGM_TSupport.WriteBlock(s, buf, new Object[] { new BG_TUInt16(2), new BG_TUInt16(3), "" });
					BGM_TSupport.ReadBlock(s);
					BGM_TSupport.WriteBlock(s, buf, Boolean.TRUE, Boolean.TRUE);
					BGM_TSupport.ReadBlock(s);
				} catch (IOException e) {
				}
			}
		};
		srv.start();
		try {
			new BGM_TClient("127.0.0.1", listener.getLocalPort());
			fail("a server of another protocol version must be refused");
		} catch (BG_EException e) {
			assertEquals("BGM_EVersionConflict", e.GetSubClassName());
			assertEquals("2.3", ((Hashtable) e.GetData()).get("Server Version"));
		} finally {
			listener.close();
		}
	}

	@Test(timeout = 30000)
	public void APortInUseEndsTheStart() throws Exception {
		ServerSocket taken = new ServerSocket(0);
		try {
			iServer = StartServer(taken.getLocalPort());
			// the start gave up and ended the server: its loop returns at once
			iServer.EventLoop();
		} finally {
			taken.close();
		}
	}

	@Test
	public void ServerThatGoesAway() throws Exception {
		iServer = StartServer(0);
		int port = iServer.Port();
		iClient = new BGM_TClient("127.0.0.1", port);
		iClient.SetConnectAttempts(1).SetConnectInterval(100);
		assertEquals(Integer.valueOf(3), iClient.RPC("Add", Integer.valueOf(1), Integer.valueOf(2)));
		// a server that is back on its port: the call reconnects
		iServer.Destroy();
		iServer = StartServer(port);
		assertEquals(Integer.valueOf(4), iClient.RPC("Add", Integer.valueOf(2), Integer.valueOf(2)));
		// one that stays away: the caller gets an error (a refused connection; or, while the closed
		// listener still takes connections for a moment, no handshake within the connect timeout)
		iServer.Destroy();
		iServer = null;
		iClient.SetConnectTimeOut(1000);
		try {
			iClient.RPC("Add", Integer.valueOf(1), Integer.valueOf(1));
			fail();
		} catch (Exception e) {
		}
	}
}
