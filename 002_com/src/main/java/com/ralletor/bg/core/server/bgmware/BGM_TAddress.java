package com.ralletor.bg.core.server.bgmware;

/** Internal class for holding addresses */
final class BGM_TAddress
{
	private static final String sProto = "tcp://";
	private String iHost;
	private int	   iPort = -1;
	private String iServerName;
	
	BGM_TAddress(String aTcpix) throws Exception 
	{

		int i = aTcpix.indexOf(sProto);
		if (i >= 0) {
			i += sProto.length();
			int j = aTcpix.indexOf(':', i);
			if (j >= i) {
				iHost = aTcpix.substring(i, j);
				i = aTcpix.indexOf('/', j + 1);
				if (i >= 1 + j) {
					iPort = Integer.parseInt(aTcpix.substring(j+1, i));
					// A trailing slash with nothing after it leaves the name null.
					if (aTcpix.length() > 1+i) {
						iServerName = aTcpix.substring(i+1);
					}
				}
			}
		}
	}
	BGM_TAddress(String aHost, int aPort, String aServerName) 
	{
		iHost       = aHost;
		iPort       = aPort;
		iServerName = aServerName;
	}
	
	String	Host() { return iHost; }
	int	   	Port() { return iPort; }
	String	ServerName() { return iServerName; }
	void	SetResolvedHost(String aHost) { iHost = aHost; }
	
	public String toString() {
		StringBuffer retval = new StringBuffer( 60 );
		retval.append(sProto);
		if (iHost != null) retval.append(iHost);
		retval.append(":");
		if (iPort >= 0 ) retval.append(iPort);
		retval.append("/");
		if (iServerName != null) retval.append(iServerName);
		return retval.toString();
	} // toString
} // BGM_TAddress
