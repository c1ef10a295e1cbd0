/*
 * Resolves a key against a T_TName template in one of several ways, chosen by the type byte fixed
 * at construction. It can read the template's stored value, call a remote method through a
 * BGM_TClient (optionally caching the answer back into the template), or return a stored Date or
 * the current time. For remote calls the host, server, method and parameters come from the
 * template entry, and string parameters are resolved through the template recursively. A client is
 * reused from the proxy provider when offered; otherwise one is created and its connection
 * cancelled afterwards unless the provider keeps it.
 */
package com.ralletor.bg.core.server.templatenames;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;

import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

class TGenericLookupHandler implements T_ILookupHandler {


	private Byte iType;
	private T_IProxyProvider iProxyProvider;

	TGenericLookupHandler (Byte type, T_IProxyProvider proxyProvider) {
		iType = type;
		iProxyProvider = proxyProvider;
	}

	/* (non-Javadoc)
	 * @see com.ralletor.bg.core.server.templatenames.T_ILookupHandler#Lookup(java.lang.String, com.ralletor.bg.core.server.templatenames.T_TName)
	 */
	public Object Lookup(String key, T_TName templ) throws Exception {
		Object retval = null;
		// Types are compared with equals on boxed Byte constants; a type matching none of the
		// branches yields null.
		if (T_TName.sTable.equals(iType)) {
			retval = LookupTable (key, templ);
		} else if (T_TName.sServerQuery.equals(iType)) {
			retval = LookupServerQuery (key, templ);
		} else if (T_TName.sServerQueryNoCache.equals(iType)) {
			retval = LookupServerQueryNoCache (key, templ);
		} else if (T_TName.sDBQuery.equals(iType)) {
			retval = LookupDBQuery (key, templ);
		} else if (T_TName.sTimeLookup.equals(iType)) {
			retval = LookupTime (key, templ);
		}
		
		return retval;
	}

	private Object LookupTable (String key, T_TName templ) throws Exception {
		return templ.GetValue(key);
	}

	private Object LookupServerQuery (String key, T_TName templ) throws Exception {
		Object retval = templ.GetValue(key);
		// Only a non-null answer is cached, so a null result causes a fresh remote call on every
		// lookup.
		if (retval == null) {
			retval = LookupServerQueryNoCache (key, templ);
			if (retval != null) {
				templ.SetValue(key, retval);
				templ.SetCacheFilled(key);
			}
		}
		return retval;
	}

	private Object LookupServerQueryNoCache (String key, T_TName templ) throws Exception {
		String host = (String) templ.GetV(key, "Host");
		String server = (String) templ.GetV(key, "Server");
		String method = (String) templ.GetV(key, "Method");
		Hashtable params = (Hashtable) templ.GetV(key, "Params");
		
		if (host == null) {
			throw new Exception ("Unknown host");
		}
		// Only the host is resolved through the template; server and method are used exactly as
		// stored.
		host = templ.Resolve(host);
		if (!T_TName.IsFullyResolved(host)) {
			throw new Exception ("host unresolved");
		}
		if (server == null) {
			throw new Exception ("Unknown server");
		}
		if (method == null) {
			throw new Exception ("Unknown method");
		}
		
		Hashtable rpc = new Hashtable (5);

		rpc.put("M", method);

		if (params != null) {
			// Because putAll runs after the method is stored, a parameter named "M" would replace
			// the method name.
			rpc.putAll((Map) ResolveDeep (params, templ));
		}

		BGM_TClient clt = null;
		Object retval = null;
		// While free stays true, this call owns the client and the finally block cancels its
		// connection; it becomes false when the provider supplied the client or keeps the new one.
		boolean free = true;
			
		try {
			if (iProxyProvider != null) {
				clt = iProxyProvider.GetBGMClient (host, server);
			}
			if (clt != null) {
				free = false;
			} else {
				// A server such as "#8080" connects by port number 8080, and any other string is
				// passed as a server name; a non-numeric suffix throws NumberFormatException.
				if (server.startsWith("#")) {
					clt = new BGM_TClient(host, Integer.parseInt(server.substring(1)));
				} else {
					clt = new BGM_TClient(host, server);
				}
				if (iProxyProvider instanceof T_TName) {
					if (((T_TName)iProxyProvider).IsKeepProxies()) {
						free = false;
						((T_TName)iProxyProvider).InjectBGMClient(host, server, clt);
					}
				}
			}
			
			retval = clt.RPC(rpc);
		} catch (Exception e) {
			throw e;
		} finally {
			if (clt != null && free) clt.CancelConnection();
			clt = null;
		}

		return retval;
	}

	private static Object ResolveDeep (Object obj, T_TName templ) throws Exception {
		Object retval = obj;
		List lst;
		Map map;
		
		if (obj != null) {
			if (obj instanceof String) {
				retval = templ.Resolve((String) obj);
			} else if (obj instanceof java.util.List) {
				lst = (List)obj;
				Object[] arr = lst.toArray();

				// resolved into copies: the template keeps its own lists and maps
				retval = lst = new Vector(arr.length);

				for (int i = 0; i < arr.length; i++) {
					lst.add(ResolveDeep(arr[i], templ));
				}
			} else if (obj instanceof java.util.Map) {
				retval = map = new Hashtable((Map)obj);
				// Iterating over a snapshot of the keys lets values be replaced in the map during
				// the loop; values that are not strings, lists or maps pass through unchanged.
				Object[] keys = map.keySet().toArray();

				for (int i = 0; i < keys.length; i++) {
					map.put(keys[i], ResolveDeep(map.get(keys[i]), templ));
				}
			}
		}

		return retval;
	}

	private Date LookupTime (String key, T_TName templ) throws Exception {
		// A stored value that is not a Date throws ClassCastException here.
		Date retval = (Date) templ.GetValue(key);
		if (retval == null) {
			retval = new Date();
		}
		return retval;
	}

	private Object LookupDBQuery(String key, T_TName templ) throws Exception {
		// TODO change to supported
		return "not yet supported";
	}

}
