/*
 * Forwards logon requests to the remote "LogonServer" service through a single BGM_TClient created
 * in the constructor. Each method names a remote procedure, passes its arguments to RPC and casts
 * the reply to BG_TUserInfo or Boolean. The constructor must succeed before any call. Only GetHost
 * checks for a null client.
 */
package com.ralletor.bg.core.server.logonsrv;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;

public class Logon_TProxy {

	private BGM_TClient iLogon;

	public Logon_TProxy(String waterFall2ServerNames) throws Exception {
		iLogon = new BGM_TClient(waterFall2ServerNames, "LogonServer");
		// The default timeout is set before any RPC goes out, so every call below uses it unless
		// the client overrides it.
		iLogon.SetDefaultTimeOut(15000);
	}

	public String GetHost() {
		return iLogon != null ? iLogon.GetHost() : null;
	}

	public BG_TUserInfo getCurrentIDEx(String majorVersion, String buildNr,
			String maintenancePack) throws Exception {
		return (BG_TUserInfo) iLogon.RPC("GetCurrentIDEx", majorVersion, buildNr, maintenancePack);
	}

	public void CancelConnection() {
		iLogon.CancelConnection();
	}

	public BG_TUserInfo logonEx(String user, String passwd,
			String majorVersion, String buildNr, String maintenancePack)
			throws BG_EException {
		try {
			return (BG_TUserInfo) iLogon.RPC("LogonEx", user, passwd, majorVersion, buildNr, maintenancePack);
		} catch (Exception e) {
			// Any failure, including a reply that is not a BG_TUserInfo, goes through
			// BG_EException.ThrowExc, and the result is thrown. This is why the method declares
			// only BG_EException.
			throw BG_EException.ThrowExc(e);
		}
	}

	public boolean HasAccessRight(String aName) throws Exception {
		// A null reply would throw NullPointerException when booleanValue is called, and a reply
		// of another type would throw ClassCastException.
		return ((Boolean) iLogon.RPC("HasAccessRight", aName)).booleanValue();

	}

	public boolean FlexInfo(String sClient) throws Exception {
		return ((Boolean) iLogon.RPC("FlexInfo", sClient)).booleanValue();
	}

	public boolean IsAdministrator() throws Exception {
		return ((Boolean) iLogon.RPC("IsAdministrator")).booleanValue();
	}

	
}
