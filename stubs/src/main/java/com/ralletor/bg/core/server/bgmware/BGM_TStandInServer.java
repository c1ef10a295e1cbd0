/*
 * Shared part of the stand-ins of the product's middleware servers (bgmd, the config server CFS,
 * the EventBroker and the logon server): the project's own BGM_TServer with the stand-in's handler,
 * bound at the port of a setting (0: a free port in 8100-8999) and, when it has a name, registered
 * with bgmd (the setting bg.bgmd gives its host, bgm.bgmd.port its port).
 */
package com.ralletor.bg.core.server.bgmware;

import com.ralletor.bg.core.server.bgtypes.BG_EException;

public class BGM_TStandInServer extends BGM_TServer
{
	/** binds the handler's server; name null: not registered with bgmd */
	public BGM_TStandInServer(String name, String portSetting, int defaultPort, BGM_IHandler handler) {
		SetHandler(handler);
		if (handler instanceof BGM_IEventListener) {
			AddBGMEventListener((BGM_IEventListener) handler);
		}
		Bind(name, 0, Integer.getInteger(portSetting, defaultPort).intValue(), null);
		System.out.println((name != null ? name : "bgmd") + " stand-in listening on port " + Port());
	}

	/** serves until the server is shut down */
	public void Serve() throws Exception {
		EventLoop(0);
	}

	/** the exception a stand-in throws, under the subclass name its clients test */
	public static BG_EException Exc(String subClassName, String msg) {
		BG_EException retval = new BG_EException();
		retval.SetMessage(msg);
		retval.OverruleSubClassName(subClassName);
		return retval;
	}
}
