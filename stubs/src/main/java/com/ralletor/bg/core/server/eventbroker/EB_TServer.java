/*
 * Stand-in for the EventBroker of the BG middleware, the server that EB_TSender sends its events and
 * alerts to (Broadcast). It keeps every event it receives, in the order received, and prints each one
 * in BG human-readable form; it has no subscribers to pass them on to.
 * Registers as "EventBroker" with bgmd; port: the setting eventbroker.port (0 or unset: a free port in 8100-8999).
 *   java -Deventbroker.port=0 -cp ... com.ralletor.bg.core.server.eventbroker.EB_TServer
 */
package com.ralletor.bg.core.server.eventbroker;

import com.ralletor.bg.core.server.bgmware.BGM_IHandler;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgmware.BGM_TStandInServer;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;

import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class EB_TServer implements BGM_IHandler
{
	private Vector iEvents = new Vector();

	public Object Process(BGM_TServer aServer, Hashtable aRequest) throws Exception {
		String m = (String) aRequest.get("M");
		if ("Broadcast".equals(m)) {
			Hashtable event = (Hashtable) aRequest.get("P1");
			iEvents.addElement(event);
			System.out.println("EventBroker: received " + BG_THumanReadableOutputStream.AsString(event));
			return Boolean.TRUE;
		}
		throw BGM_TStandInServer.Exc("BGM_EException", "EventBroker stand-in: no method " + m);
	}

	/** the events received so far */
	public List GetEvents() {
		return iEvents;
	}

	public static void main(String[] args) throws Exception {
		new BGM_TStandInServer("EventBroker", "eventbroker.port", 0, new EB_TServer()).Serve();
	}
}
