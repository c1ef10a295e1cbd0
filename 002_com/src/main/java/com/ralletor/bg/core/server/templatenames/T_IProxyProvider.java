package com.ralletor.bg.core.server.templatenames;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;

/**
 * A null return makes the lookup create its own client. A returned client is never cancelled by
 * the lookup.
 */
public interface T_IProxyProvider {
	/**
	 * please consider that this function is only meant to be used within the template handling process.
	 * 
	 * @param host
	 *            the name of the host where the server is running
	 * @param serverName
	 *            The name of the server
	 * @return
	 */
	public BGM_TClient GetBGMClient(String host, String serverName);

}
