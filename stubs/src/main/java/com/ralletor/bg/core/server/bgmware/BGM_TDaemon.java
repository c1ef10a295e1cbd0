/*
 * Stand-in for bgmd, the name daemon of the BG middleware. Named servers (BGM_TServer) register with it
 * (Register, RegisterEx) and clients find them by name (BGM_TClient: LocateEx, MasterServerName;
 * BGM_TProxy: Locate, Servers). It keeps each registration as long as the connection that made it;
 * it starts no servers. Port: the setting bgm.bgmd.port (8088 when unset).
 *   java -Dbgm.bgmd.port=8088 -cp ... com.ralletor.bg.core.server.bgmware.BGM_TDaemon
 */
package com.ralletor.bg.core.server.bgmware;

import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt16;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;

public class BGM_TDaemon implements BGM_IHandler, BGM_IEventListener
{
	// "name/instance" -> registered address; "name/instance" -> id of the registering connection
	private TreeMap iAddresses = new TreeMap();
	private Hashtable iConnections = new Hashtable();

	public synchronized Object Process(BGM_TServer aServer, Hashtable aRequest) throws Exception {
		String m = (String) aRequest.get("M");
		if ("RegisterEx".equals(m)) {
			return Register(aServer, aRequest, (String) aRequest.get("P1"), (String) aRequest.get("P2"),
					(BG_TUInt16) aRequest.get("P3"), (BG_TUInt16) aRequest.get("P4"));
		}
		if ("Register".equals(m)) {
			return Register(aServer, aRequest, aServer.ClientConnectionOf(aRequest).GetHostIP(), (String) aRequest.get("P1"),
					(BG_TUInt16) aRequest.get("P2"), (BG_TUInt16) aRequest.get("P3"));
		}
		if ("LocateEx".equals(m)) {
			return Find(aRequest).toString();
		}
		if ("Locate".equals(m)) {
			return new BG_TUInt16(Find(aRequest).Port());
		}
		if ("Servers".equals(m)) {
			BG_TList retval = new BG_TList();
			Iterator it = iAddresses.values().iterator();
			while (it.hasNext()) {
				retval.addElement(it.next().toString());
			}
			return retval;
		}
		if ("MasterServerName".equals(m)) {
			return BG_TUtils.HostName();
		}
		throw BGM_TStandInServer.Exc("BGM_EException", "bgmd stand-in: no method " + m);
	}

	private BG_TUInt16 Register(BGM_TServer aServer, Hashtable aRequest, String aHost, String aName, BG_TUInt16 aPort,
			BG_TUInt16 aInstance) throws Exception {
		String key = aName + "/" + aInstance.intValue();
		if (iAddresses.containsKey(key)) {
			throw BGM_TStandInServer.Exc("BGM_EDuplicateInstance", key + " is registered already");
		}
		iAddresses.put(key, new BGM_TAddress(aHost, aPort.intValue(), aName));
		iConnections.put(key, aServer.ClientConnectionOf(aRequest).GetID());
		System.out.println("bgmd: registered " + key + " at " + iAddresses.get(key));
		return aInstance;
	}

	private BGM_TAddress Find(Hashtable aRequest) throws Exception {
		String key = aRequest.get("P1") + "/" + ((BG_TUInt16) aRequest.get("P2")).intValue();
		BGM_TAddress retval = (BGM_TAddress) iAddresses.get(key);
		if (retval == null) {
			throw BGM_TStandInServer.Exc("BGM_EServerNotFound", key + " is not registered");
		}
		return retval;
	}

	/** a registration ends with the connection that made it */
	public synchronized void HandleBGMEvent(BGM_TEvent anEvent) {
		if (anEvent.GetType() != BGM_TEvent.sConnectionDropped) {
			return;
		}
		Iterator it = iConnections.entrySet().iterator();
		while (it.hasNext()) {
			java.util.Map.Entry e = (java.util.Map.Entry) it.next();
			if (e.getValue().equals(anEvent.GetClientConnectionID())) {
				iAddresses.remove(e.getKey());
				System.out.println("bgmd: unregistered " + e.getKey());
				it.remove();
			}
		}
	}

	public static void main(String[] args) throws Exception {
		new BGM_TStandInServer(null, "bgm.bgmd.port", 8088, new BGM_TDaemon()).Serve();
	}
}
