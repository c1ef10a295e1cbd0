/*
 * Declares three string getters for a client connection's ID, host and host IP.
 */
package com.ralletor.bg.core.server.bgmware;

public interface BGM_IClientConnection
{
	String				GetID();
	String				GetHost();
	String				GetHostIP();
}
