/*
 * Callback receiving the key and value of an entry removed from a cache.
 */
package com.ralletor.bg.core.server.utl;

public interface CacheListener
{
	public void EntryRemoved(Object oKey, Object oValue);
}
