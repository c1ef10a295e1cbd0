package com.ralletor.bg.core.server.templatenames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgmware.BGM_TStandInServer;
import com.ralletor.bg.core.server.bgmware.BGM_TTestDaemon;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.configserver.CFS_TServer;

import java.io.File;

import org.junit.Test;

/** smart names from the config server whose values are server queries (ServerQuery, ServerQueryNoCache) */
public class T_TNameServerQueryTest
{
	@Test
	public void ServerQueriesThroughKeptClients() throws Exception {
		BGM_TTestDaemon.Start();
		BGM_TServer server = new BGM_TStandInServer("CFS", "cfs.port", 0, new CFS_TServer(new File("cfs.tree")));
		try {
			assertTrue(BGM_TTestDaemon.WaitRegistered("CFS", true));
			CFS_TProxy cfs = new CFS_TProxy("127.0.0.1");
			T_TName names = new T_TName();
			names.SetKeepProxies(true);
			assertEquals(3, T_TCFS.FillTempl(names, cfs, "WebCenter", null, null, null));
			assertEquals("Main site", names.ResolveKey("Site"));
			assertEquals("en", names.ResolveKey("Language"));
			assertEquals("localhost", names.ResolveKey("BGServer"));

			cfs.SetAt("Environment/wc.language", "nl").SetAt("Environment/bg.server", "webcenter1");
			assertEquals("a cached query keeps its value", "en", names.ResolveKey("Language"));
			assertEquals("webcenter1", names.ResolveKey("BGServer"));
			// the names' queries share one kept client: the server sees it and the proxy only
			assertEquals(1, names.GetKeptProxies().size());
			assertEquals(2, ((BG_TUInt32) names.GetBGMClient("localhost", "CFS").RPC("GetNumberConnections")).intValue());
			cfs.CancelConnection();
		} finally {
			server.Destroy();
			assertFalse(BGM_TTestDaemon.WaitRegistered("CFS", false));
		}
	}
}
