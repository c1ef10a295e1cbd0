package com.ralletor.bg.core.server.logonsrv;

import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;

public class Logon_TProxy {

	public Logon_TProxy(String waterFall2ServerNames) {
	}

	public String GetHost() {
		return "";
	}

	public BG_TUserInfo getCurrentIDEx(String appName, String majorVersion,
			String buildNr) {
		return null;
	}

	public void CancelConnection() {
	}

	public BG_TUserInfo logonEx(String iUser, String iPasswd,
			String sMajorVersion, String buildNr, String sMaintenancePack)
			throws BG_EException {
		return null;
	}

	public boolean HasAccessRight(String aName) {
		return false;

	}

	public boolean FlexInfo(String sClient) {
		return true;
	}

	public boolean IsAdministrator() {
		return true;
	}

	
}
