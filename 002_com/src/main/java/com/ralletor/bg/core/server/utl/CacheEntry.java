/*
 * Holds one cached key and value, linked into a circular doubly linked ring and, through
 * iCollision, into a bucket chain.
 */
package com.ralletor.bg.core.server.utl;

class CacheEntry<K, V>
{
	int iIndex;
	CacheEntry<K, V> iCollision;
	CacheEntry<K, V> iNext;
	CacheEntry<K, V> iPrev;
	int iLife;
	
	K iKey;
	V iValue;
	
	CacheEntry(int index)
	{
		iIndex = index;
		iLife = 0;
	}
	
	static <K, V> CacheEntry<K, V> seed(int nIndex)
	{
		CacheEntry<K, V> c = new CacheEntry<K, V>(nIndex);
		c.iNext = c;
		c.iPrev = c;
		return c;
	}
	
	/**
	 * Links the new node just before this one in the ring.
	 */
	CacheEntry<K, V> insert(int nIndex)
	{
		CacheEntry<K, V> c = new CacheEntry<K, V>(nIndex);
		c.iPrev = iPrev;
		c.iPrev.iNext = c;
		iPrev = c;
		c.iNext = this;
		return c;
	}
	
	CacheEntry<K, V> removeSelf()
	{
		// A lone node leaves an empty ring, so null.
		if (this == iNext)
			return null;
		
		iNext.iPrev = iPrev;
		iPrev.iNext = iNext;
		return iNext;
	}
}
