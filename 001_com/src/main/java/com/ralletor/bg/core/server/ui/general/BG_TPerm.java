/*
 * Answers access-right, licence-feature and administrator queries through two proxies that must be
 * set with setCFSProxy and setLogonProxy before any query. Results are kept in static state: the
 * rights tree is kept once loaded, feature answers go into an expiring cache, and the
 * administrator answer is kept once known.
 */
package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.logonsrv.Logon_TProxy;
import com.ralletor.bg.core.server.utl.ExpirationCache;

public abstract class BG_TPerm
{
	private static final String sLicClientServer = "flclientserver";

	private static BG_TTree sUARs = null;
	private static ExpirationCache<Boolean> sFlexInfoCache = new ExpirationCache<Boolean>(600L);
	/**
	 * 0 means not yet known, 1 means not an administrator, 2 means administrator.
	 */
	private static short sIsAdmin = 0;

	private static CFS_TProxy sCFSProxy ;
	private static Logon_TProxy sLogonProxy ;

	public static void setCFSProxy(CFS_TProxy proxy){
		sCFSProxy = proxy;
	}

	public static void setLogonProxy(Logon_TProxy proxy)
	{
		sLogonProxy = proxy;
	}

	private BG_TPerm(){}

	public static boolean UAR(String uar)
	{
		boolean retval = false;
		// When loading fails the method returns false and sUARs stays null, so the next call tries
		// again.
		if (sUARs == null) {
			try {
				sUARs = (BG_TTree) sCFSProxy.Get("Resources/UserAccessRights");
			} catch (Throwable e) {
				e.printStackTrace();
				return false;
			}
		}
		// A right missing from the tree counts as granted. Only listed rights are checked with the
		// logon proxy.
		if (sUARs.GetChild(uar) == null) {
			retval = true;
		} else {
			try {
				retval = sLogonProxy.HasAccessRight(uar);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return retval;
	}

	public static boolean FlexInfo(String feature)
	{
		boolean retval = false;
		Boolean b = sFlexInfoCache.get(feature);
		// A failed lookup returns false and puts nothing in the cache, so the next call asks
		// again.
		if (b == null) {
			try {
				retval = sLogonProxy.FlexInfo(feature);
				sFlexInfoCache.put(feature, Boolean.valueOf(retval));
			} catch (Throwable e) {
				e.printStackTrace();
			}
		} else {
			retval = b.booleanValue();
		}
		return retval;
	}

	public static boolean IsAdministrator()
	{
		if (sIsAdmin == 0) {
			try {
				boolean rt = sLogonProxy.IsAdministrator();
				// A user without the administrator flag still counts as one when the client-server
				// feature is not reported.
				if (!rt)	{
					rt = !sLogonProxy.FlexInfo(sLicClientServer);
				}
				// An exception leaves the value at 0, so the check runs again on the next call.
				sIsAdmin = (short) (rt ?  2 : 1);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return sIsAdmin == 2;
	}
}
