package com.ralletor.bg.core.server.logonsrv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgmware.BGM_TStandInServer;
import com.ralletor.bg.core.server.bgmware.BGM_TTestDaemon;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Logon_TProxy logs on at the logon server stand-in; licence questions stay answered with no */
public class Logon_TProxyTest
{
	private static BGM_TServer sLogon;

	@BeforeClass
	public static void StartLogonServer() throws Exception {
		BGM_TTestDaemon.Start();
		sLogon = new BGM_TStandInServer("LogonServer", "logon.port", 0, new Logon_TServer(new File("logon.users")));
		assertTrue(BGM_TTestDaemon.WaitRegistered("LogonServer", true));
	}

	@AfterClass
	public static void StopLogonServer() throws Exception {
		sLogon.Destroy();
		assertFalse(BGM_TTestDaemon.WaitRegistered("LogonServer", false));
	}

	private static String Refusal(String usr, String pw) throws Exception {
		Logon_TProxy logon = new Logon_TProxy("127.0.0.1");
		try {
			logon.logonEx(usr, pw, "2.0", "*", "*");
			return null;
		} catch (BG_EException e) {
			return e.GetSubClassName();
		} finally {
			logon.CancelConnection();
		}
	}

	@Test
	public void LogonAndRights() throws Exception {
		Logon_TProxy logon = new Logon_TProxy("127.0.0.1");
		assertEquals("127.0.0.1", logon.GetHost());
		try {
			logon.IsAdministrator();
			fail("no rights before logging on");
		} catch (BG_EException e) {
			assertEquals("Logon_EException", e.GetSubClassName());
		}
		BG_TUserInfo alice = logon.logonEx("alice@127.0.0.1", "wonderland", "2.0", "*", "*");
		assertEquals("Alice Liddell (127.0.0.1)", alice.toUIString());
		assertEquals(alice, logon.getCurrentIDEx("2.0", "*", "*"));
		assertFalse(logon.IsAdministrator());
		assertTrue(logon.HasAccessRight("MonitorTasks"));
		assertFalse(logon.HasAccessRight("EditWorkflows"));
		BG_TPerm.setLogonProxy(logon);
		assertFalse(BG_TPerm.FlexInfo("flclientserver"));
		assertFalse(BG_TUtils.FlexInfo("flclientserver"));
		logon.CancelConnection();
	}

	@Test
	public void RefusedLogons() throws Exception {
		assertEquals("BG_ENoSuchUser", Refusal("carol@127.0.0.1", "x"));
		assertEquals("BG_EThreadPasswordRequired", Refusal("alice@127.0.0.1", ""));
		assertEquals("BG_EThreadIllegalUserOrPassword", Refusal("alice@127.0.0.1", "alice"));
		assertEquals("BG_EThreadAccountDisabled", Refusal("bob@127.0.0.1", "builder"));
	}
}
