/*
 * Bounded map that drops its least recently accessed entry once an insertion pushes its size past
 * the limit, passing the dropped pair to an optional listener.
 */
package com.ralletor.bg.core.server.utl;

import java.util.LinkedHashMap;
import java.util.Map;

public final class LRUCache<K, V> extends LinkedHashMap<K, V>
{

	private int iMaxEntries;
	private CacheListener iCacheListener;

	public LRUCache(int pInitialCapacity, int pMaxEntries)
	{
		// The true flag orders entries by access, so a get refreshes an entry's age.
		super(pInitialCapacity, 0.75f, true);
		this.setMaxEntries(pMaxEntries);
	}

	public int getMaxEntries()
	{
		return iMaxEntries;
	}

	public int setMaxEntries(int pMaxEntries)
	{
		int retval = iMaxEntries;
		iMaxEntries = pMaxEntries;
		return retval;
	}

	public void setCacheListener(CacheListener pListener)
	{
		iCacheListener = pListener;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest)
	{
		boolean retval = (this.size() > iMaxEntries);
		if (retval && iCacheListener != null && eldest != null)
			iCacheListener.EntryRemoved(eldest.getKey(), eldest.getValue());
		return retval;
	}
}
