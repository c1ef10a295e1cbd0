package com.ralletor.bg.core.server.eventbroker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgmware.BGM_TStandInServer;
import com.ralletor.bg.core.server.bgmware.BGM_TTestDaemon;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

/** EB_TSender sends its events and alerts to the EventBroker stand-in, which keeps them */
public class EB_TSenderTest
{
	@Test
	public void SendEventsAndAlerts() throws Exception {
		BGM_TTestDaemon.Start();
		EB_TServer broker = new EB_TServer();
		BGM_TServer server = new BGM_TStandInServer("EventBroker", "eventbroker.port", 0, broker);
		try {
			assertTrue(BGM_TTestDaemon.WaitRegistered("EventBroker", true));
			EB_TSender sender = new EB_TSender("127.0.0.1");
			Hashtable event = new Hashtable();
			event.put("Type", "TaskDone");
			event.put("Task", Integer.valueOf(42));
			sender.Broadcast(event);
			Vector args = new Vector();
			args.add("db1");
			sender.Alert("DB", "Database problem", args, "no connection", null);
			sender.CancelConnection();

			assertEquals(2, broker.GetEvents().size());
			assertEquals(event, broker.GetEvents().get(0));
			Hashtable alert = (Hashtable) broker.GetEvents().get(1);
			assertEquals("Alert", alert.get("Type"));
			assertEquals("DB", alert.get("Alerter"));
			assertEquals(args, alert.get("SubjectArgs"));
			assertEquals("no connection", alert.get("Msg"));
			assertTrue(alert.get("Created") instanceof Date);
		} finally {
			server.Destroy();
		}
	}
}
