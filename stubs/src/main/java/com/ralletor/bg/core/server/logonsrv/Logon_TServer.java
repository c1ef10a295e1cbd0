/*
 * Stand-in for the logon server of the BG middleware, the server that 001_com's Logon_TProxy talks to
 * (the login dialog: UserInfo, LoginWindow; the permissions: BG_TPerm). Sign-in is not rebuilt: it
 * accepts the users of its data file, a BG human-readable tree
 *   BG_TTree { [ "user" ] = BG_TTree { [ "Password" ] = "..." [ "FullName" ] = "..." [ "Description" ] = "..."
 *              [ "Administrator" ] = FALSE [ "Disabled" ] = FALSE [ "AccessRights" ] = BG_TTree { [ "right" ] = TRUE } } }
 * and keeps, per connection, the user that logged on with it. It answers every licence question
 * (FlexInfo) with no.
 * Registers as "LogonServer" with bgmd; port: the setting logon.port (0 or unset: a free port in 8100-8999).
 *   java -Dlogon.port=0 -cp ... com.ralletor.bg.core.server.logonsrv.Logon_TServer stubs/logon.users
 */
package com.ralletor.bg.core.server.logonsrv;

import com.ralletor.bg.core.server.bgmware.BGM_IEventListener;
import com.ralletor.bg.core.server.bgmware.BGM_IHandler;
import com.ralletor.bg.core.server.bgmware.BGM_TEvent;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgmware.BGM_TStandInServer;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Hashtable;

public class Logon_TServer implements BGM_IHandler, BGM_IEventListener
{
	private BG_TTree iUsers;
	// connection id -> the user that logged on with it
	private Hashtable iSessions = new Hashtable();

	public Logon_TServer(File usersFile) throws Exception {
		InputStream in = new FileInputStream(usersFile);
		try {
			iUsers = (BG_TTree) new BG_THumanReadableInputStream(in).ReadObject();
		} finally {
			in.close();
		}
	}

	public Object Process(BGM_TServer aServer, Hashtable aRequest) throws Exception {
		String m = (String) aRequest.get("M");
		String conn = aServer.ClientConnectionOf(aRequest).GetID();
		if ("FlexInfo".equals(m)) {
			return Boolean.FALSE; // no licence: no FlexLM here
		}
		if ("LogonEx".equals(m)) {
			return Logon(conn, (String) aRequest.get("P1"), (String) aRequest.get("P2"));
		}
		BG_TUserInfo usr = (BG_TUserInfo) iSessions.get(conn);
		if (usr == null) {
			throw BGM_TStandInServer.Exc("Logon_EException", "not logged on");
		}
		if ("GetCurrentIDEx".equals(m)) {
			return usr;
		}
		String id = usr.GetUserId();
		if ("IsAdministrator".equals(m)) {
			return Boolean.valueOf(Boolean.TRUE.equals(iUsers.GetDataOfChild(id + "/Administrator", '/')));
		}
		if ("HasAccessRight".equals(m)) {
			return Boolean.valueOf(Boolean.TRUE.equals(iUsers.GetDataOfChild(id + "/AccessRights/" + aRequest.get("P1"), '/')));
		}
		throw BGM_TStandInServer.Exc("Logon_EException", "logon server stand-in: no method " + m);
	}

	/** user is "id@domain" or "id"; the domain is kept as given, else this host's name */
	private BG_TUserInfo Logon(String conn, String user, String passwd) throws Exception {
		int at = user.indexOf('@');
		String id = at < 0 ? user : user.substring(0, at);
		String domain = at < 0 ? BG_TUtils.HostName() : user.substring(at + 1);
		BG_TTree u = iUsers.GetChild(id);
		if (u == null) {
			throw BGM_TStandInServer.Exc("BG_ENoSuchUser", "no user " + id);
		}
		String pw = (String) u.GetDataOfChild("Password", '/');
		if (pw != null && pw.length() > 0 && (passwd == null || passwd.length() == 0)) {
			throw BGM_TStandInServer.Exc("BG_EThreadPasswordRequired", "password required for " + id);
		}
		if (!(pw == null ? "" : pw).equals(passwd == null ? "" : passwd)) {
			throw BGM_TStandInServer.Exc("BG_EThreadIllegalUserOrPassword", "wrong user or password");
		}
		if (Boolean.TRUE.equals(u.GetDataOfChild("Disabled", '/'))) {
			throw BGM_TStandInServer.Exc("BG_EThreadAccountDisabled", "account " + id + " is disabled");
		}
		BG_TUserInfo retval = new BG_TUserInfo(id, domain, (String) u.GetDataOfChild("FullName", '/'),
				(String) u.GetDataOfChild("Description", '/'));
		iSessions.put(conn, retval);
		System.out.println("LogonServer: " + retval.toString2() + " logged on");
		return retval;
	}

	/** a session ends with its connection */
	public void HandleBGMEvent(BGM_TEvent anEvent) {
		if (anEvent.GetType() == BGM_TEvent.sConnectionDropped) {
			iSessions.remove(anEvent.GetClientConnectionID());
		}
	}

	public static void main(String[] args) throws Exception {
		Logon_TServer logon = new Logon_TServer(new File(args.length > 0 ? args[0] : "stubs/logon.users"));
		new BGM_TStandInServer("LogonServer", "logon.port", 0, logon).Serve();
	}
}
