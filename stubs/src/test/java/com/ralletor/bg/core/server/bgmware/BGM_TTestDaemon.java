package com.ralletor.bg.core.server.bgmware;

/** one bgmd stand-in for all the tests of a run, at the port of the setting bgm.bgmd.port */
public class BGM_TTestDaemon
{
	private static BGM_TServer sDaemon;

	public static synchronized void Start() {
		if (sDaemon == null) {
			sDaemon = new BGM_TStandInServer(null, "bgm.bgmd.port", BGM_TSupport.DAEMON_PORT, new BGM_TDaemon());
		}
	}

	/** waits until bgmd knows the server name, or no longer knows it */
	public static boolean WaitRegistered(String name, boolean registered) throws Exception {
		BGM_TProxy bgmd = new BGM_TProxy("127.0.0.1");
		try {
			for (int i = 0; i < 100 && bgmd.IsRunning(name) != registered; i++) {
				Thread.sleep(100);
			}
			return bgmd.IsRunning(name);
		} finally {
			bgmd.CancelConnection();
		}
	}
}
