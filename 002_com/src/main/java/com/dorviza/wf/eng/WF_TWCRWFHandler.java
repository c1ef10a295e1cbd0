/*
 * Replaces the base handler's cache with a Guava cache bounded by wf.eng.wfcachesize (default 100)
 * that records statistics. On a miss, LoadWF runs a loader inside Cache.get, so concurrent misses
 * for one id share a single load. The loader fetches from the persistence provider, parses, and
 * reactivates the workflow. Saves write to the provider before caching, and deletes invalidate the
 * cache after the provider call.
 */
package com.dorviza.wf.eng;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.Hashtable;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

class WF_TWCRWFHandler extends WF_TWFHandler {
	private static Logger sLogger = Logger.getLogger(WF_TWCRWFHandler.class);

    private static final long CACHESIZE = Long.getLong("wf.eng.wfcachesize", 100);
    private Cache<String, WF_TWFInstance> iWFsCache;

	WF_TWCRWFHandler(WF_TEngine v) {
		super(v);
		
		iWFsCache = CacheBuilder.newBuilder().maximumSize(CACHESIZE).recordStats().build();
	}

	/**
	 * Reports the configured maximum rather than a live capacity. The statistics string is filled
	 * because the cache was built with recordStats.
	 */
	@Override
	Hashtable<String, Object> getDebugInfo() {
		Hashtable<String, Object> retval = new Hashtable<>(4);
		retval.put("Cache-Capacity", CACHESIZE);
		retval.put("Cache-Size", iWFsCache.size());
		retval.put("Cache-Stats", iWFsCache.stats().toString());
		return retval;
	}
	
	/**
	 * If a wf is not in the WF table, then go to the persistence provider to get it
	 */
	@Override
	WF_TWFInstance LoadWF(final String id) {
		// Checked exceptions from the loader arrive wrapped in ExecutionException and are logged
		// at INFO, and null is returned. This covers a missing workflow or a missing provider.
		// Guava caches nothing for a failed load, so a later call retries.
		try {
			return iWFsCache.get(id, new Callable<WF_TWFInstance>() {
				@Override
				public WF_TWFInstance call() throws Exception {
					if (iPersistencyProvider != null) {
						WF_TWFWrapper rt = iPersistencyProvider.FetchWF(id);
						if (rt != null) {
							WF_TWFInstance retval = iParser.Parse(rt);
							// Reactivation runs only when the workflow is actually fetched, never
							// on a cache hit.
							iWFEngine.ReActivateWF(retval); // re-queue ready transitions
							return  retval;
						} else {
							throw(new Exception("WF with id " + id + " not found"));
						}
					} else {
						throw(new Exception("Persistency provider is null, so cannot load WF with id " + id));
					}
				}
			});
		} catch (ExecutionException e) {
			sLogger.log(Level.INFO, "Error while loading WF with id " + id + " into the cache: " + e.getMessage());
			return null;
		}
	}
	
	@Override
	void DeleteWF(String id) {
		if (iPersistencyProvider != null) {
			try {
				iPersistencyProvider.DeleteWF(id);
			} catch (Throwable t) {
				sLogger.error("Problem deleteing WF for " + id, t);
			}
		}
		// Runs even when the provider delete failed, since that error is only logged.
		iWFsCache.invalidate(id);
	}
	
	@Override
	void SaveWF(WF_TWFInstance wf) {
		if (iPersistencyProvider != null) {
			try {
				WF_TWFWrapper rt = iParser.Wrap(wf);
				iPersistencyProvider.SaveWF(rt);
			} catch (Throwable t) {
				sLogger.error("Problem saving WF for " + wf.getID(), t);
				throw new RuntimeException("Problem saving WF for " + wf.getID(), t);
			}
		}
		// If the provider save throws, the exception propagates and the cache is left unchanged.
		// UpdateWFDoc instead logs the error and still caches.
		iWFsCache.put(wf.getID(), wf);
	}
	
	@Override
	void UpdateWFDoc(WF_TWFInstance wf) {
		if (iPersistencyProvider != null) {
			try {
				WF_TWFWrapper rt = iParser.Wrap(wf);
				iPersistencyProvider.UpdateWFDoc(wf.getID(), rt.getDocBytes());
			} catch (Throwable t) {
				sLogger.error("Problem UpdateWFDoc for " + wf.getID(), t);
			}
		}
		iWFsCache.put(wf.getID(), wf);
	}
}
