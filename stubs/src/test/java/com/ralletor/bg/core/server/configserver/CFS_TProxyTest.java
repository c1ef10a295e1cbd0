package com.ralletor.bg.core.server.configserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgmware.BGM_TStandInServer;
import com.ralletor.bg.core.server.bgmware.BGM_TTestDaemon;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;

import java.io.File;
import java.util.Hashtable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** CFS_TProxy reads, expands, writes, branches and deletes keys of the config server stand-in */
public class CFS_TProxyTest
{
	private static BGM_TServer sCFS;

	@BeforeClass
	public static void StartCFS() throws Exception {
		BGM_TTestDaemon.Start();
		sCFS = new BGM_TStandInServer("CFS", "cfs.port", 0, new CFS_TServer(new File("cfs.tree")));
		assertTrue(BGM_TTestDaemon.WaitRegistered("CFS", true));
	}

	@AfterClass
	public static void StopCFS() throws Exception {
		sCFS.Destroy();
		assertFalse(BGM_TTestDaemon.WaitRegistered("CFS", false));
	}

	private static void AssertFails(CFS_TProxy cfs, String path, String exc) {
		try {
			cfs.Get(path);
			fail(path);
		} catch (Exception e) {
			assertEquals(exc, ((BG_EException) e).GetSubClassName());
		}
	}

	@Test
	public void ReadAndWriteKeys() throws Exception {
		CFS_TProxy cfs = new CFS_TProxy("127.0.0.1");
		assertEquals("cfs.tree", cfs.GetServerTreeName());
		BG_TTree uars = (BG_TTree) cfs.Get("/Resources/UserAccessRights");
		assertEquals("EditWorkflows", uars.GetChildrenList()[0]);
		assertEquals("en", cfs.Get("Environment/wc.language"));
		assertEquals("[UserAccessRights, Applications, Java, WebCenter]", cfs.KeysAt("Resources").toVector().toString());
		assertEquals("[Resources/Java/JDBCS/Derby]", cfs.Expand("Resources/Java").toString().trim().lines().toList().toString());
		Hashtable info = cfs.KeyInfo("Resources/Java/JDBCS/Derby");
		assertEquals(Boolean.TRUE, info.get("Leaf"));
		assertEquals("String", info.get("Type"));
		assertTrue(cfs.Retrieve("Resources/Nothing") instanceof BG_TAnyNull);
		AssertFails(cfs, "Resources/Nothing", "CFS_EIllegalPath");

		// a branch has no value until one is set at it; then it can be deleted
		cfs.BranchAt("Resources/Applications/host1");
		AssertFails(cfs, "Resources/Applications/host1", "CFS_EValueNotSet");
		Hashtable appls = new Hashtable();
		appls.put("WebCenter", "10.0");
		cfs.SetAt("Resources/Applications/host1", appls).SetAt("Resources/New/Key", "v");
		assertEquals(appls, cfs.Get("Resources/Applications/host1"));
		assertEquals("v", cfs.Get("/Resources/New/Key/"));
		cfs.Delete("Resources/Applications/host1");
		AssertFails(cfs, "Resources/Applications/host1", "CFS_EIllegalPath");
		cfs.CancelConnection();
	}

	@Test
	public void ServerPutsAConfigBranchInItsEnvironment() {
		BGM_TServer.IniConfigParameters("Environment", "127.0.0.1");
		assertEquals("en", System.getProperty("wc.language"));
	}
}
