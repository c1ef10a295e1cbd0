/*
 * Keeps loaded workflow instances in a bounded cache keyed by id and writes through to an optional
 * persistence provider. The parser is used to wrap instances when saving and to parse them when
 * loading. LoadWF fetches and parses on a miss, then reactivates the instance before caching it.
 * Save, update and delete change both the cache and the provider. setWFPaused persists the paused
 * state only when the instance reports a change. A parser must be set whenever a provider is set.
 */
package com.dorviza.wf.eng;

import com.ralletor.bg.core.server.utl.Cache;

import java.util.Hashtable;

import org.apache.log4j.Logger;

class WF_TWFHandler {
    private static Logger sLogger = Logger.getLogger(WF_TWFHandler.class);

	WF_IPersistencyProvider iPersistencyProvider;
	WF_TEngine iWFEngine;
	WF_TParser iParser;
	private Cache iWFsCache; // wfid -> wf
	private long iCountLoadWFNotFromCache = 0;	// Keep statistics
	private long iCountSaveWF = 0;
	private long iCountDeleteWF = 0;
	
	WF_TWFHandler(WF_TEngine v) {
		iWFEngine = v;
		iWFsCache = new Cache<>(Integer.getInteger("wf.eng.wfcachesize", 100));
	}
	
	void setParser(WF_TParser v) {
		iParser = v;
	}
	
	void setPersistencyProvider(WF_IPersistencyProvider v) {
		iPersistencyProvider = v;
	}
	
	int getWFCacheCapacity() {
		return iWFsCache.Capacity();
	}
	
	Hashtable<String, Object> getDebugInfo() {
		Hashtable<String, Object> retval = new Hashtable<>(4);
		retval.put("Cache-Capacity", getWFCacheCapacity());
		retval.put("Cache-Size", iWFsCache.size());
		retval.put("LoadWF-NotInCache", iCountLoadWFNotFromCache);
		retval.put("SaveWF", iCountSaveWF);
		retval.put("DeleteWF", iCountDeleteWF);
		return retval;
	}
	
	/**
	 * If a wf is not in the WF table, then go to the persistence provider to get it
	 */ 
	WF_TWFInstance LoadWF(String id) {
		WF_TWFInstance retval = (WF_TWFInstance)iWFsCache.get(id);
		// The provider fetch runs outside any lock. Fetch errors are only logged and leave rt
		// null.
		if (retval == null && iPersistencyProvider != null) {
			WF_TWFWrapper rt = null;
			try {
				rt = iPersistencyProvider.FetchWF(id);
			} catch (Throwable t) {
				sLogger.error("Problem loading WF for " + id, t);
			}
			if (rt != null) {
				// Another thread may have parsed and cached the same id during the fetch.
				// Rechecking under the lock means only one instance is parsed, reactivated and
				// cached, and the counter counts only real parses.
				synchronized (this) {
					retval = (WF_TWFInstance)iWFsCache.get(id);
					if (retval == null) {
						retval = iParser.Parse(rt);
						iWFEngine.ReActivateWF(retval); // re-queue ready transitions
						// Cached under the parsed instance's own id, not the requested one.
						iWFsCache.put(retval.getID(), retval);
						iCountLoadWFNotFromCache++;
					}
				}
			}                                     
			else
				retval = (WF_TWFInstance)iWFsCache.get(id); // May be null or may have been added by another thread in the mean time
		}
		return retval;
	}
	
	/**
	 * The cache entry goes first, so the instance is gone from memory even if the provider delete
	 * fails and logs.
	 */
	void DeleteWF(String id) {
		synchronized (iWFsCache) {
			iCountDeleteWF++;
			iWFsCache.remove(id);
		}
		if (iPersistencyProvider != null) {
			try {
				iPersistencyProvider.DeleteWF(id);
			} catch (Throwable t) {
				sLogger.error("Problem deleteing WF for " + id, t);
			}
		}
	}
	
	/**
	 * The instance is cached before the provider save. If that save throws, the cache still holds
	 * the instance while the exception propagates.
	 */
	void SaveWF(WF_TWFInstance wf) {
		synchronized (iWFsCache) {
			iCountSaveWF++;
			iWFsCache.put(wf.getID(), wf);
		}
		if (iPersistencyProvider != null) {
			try {
				WF_TWFWrapper rt = iParser.Wrap(wf);
				iPersistencyProvider.SaveWF(rt);
			} catch (Throwable t) {
				sLogger.error("Problem saving WF for " + wf.getID(), t);
				throw new RuntimeException("Problem saving WF for " + wf.getID(), t);
			}
		}
	}

	/**
	 * Sends only the document bytes. Provider errors are logged and not rethrown.
	 */
	void UpdateWFDoc(WF_TWFInstance wf) {
		iWFsCache.put(wf.getID(), wf);
		if (iPersistencyProvider != null) {
			try {
				WF_TWFWrapper rt = iParser.Wrap(wf);
				iPersistencyProvider.UpdateWFDoc(wf.getID(), rt.getDocBytes());
			} catch (Throwable t) {
				sLogger.error("Problem UpdateWFDoc for " + wf.getID(), t);
			}
		}
	}
	
	boolean setWFPaused(WF_TWFInstance wf, boolean onOff) {
		boolean retval = wf.setPaused(onOff);
		// Persists only when setPaused returns true. A failed update leaves the in-memory state
		// changed.
		if (retval && iPersistencyProvider != null) {
			try {
				iPersistencyProvider.UpdateWFState(wf.getID(), onOff);
			} catch (Throwable t) {
				sLogger.error("Problem UpdateWFState for " + wf.getID(), t);
			}
		}
		return retval;
	}
}
