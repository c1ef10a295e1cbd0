/*
 * Enumerates a cache's keys as captured when it is built, so later changes to the bucket array do
 * not affect it.
 */
package com.ralletor.bg.core.server.utl;

import java.util.Enumeration;
import java.util.NoSuchElementException;

class KeyEnumerator<K, V> implements Enumeration<K>
{
	private LinkedList<K> iVals = null;

	KeyEnumerator(CacheEntry<K, V>[] entries)
	{
		for (int index = 0; index < entries.length; index++)
		{
			CacheEntry<K, V> en = entries[index];
			while (en != null)
			{
				// Prepending means keys come out in reverse of the bucket scan order.
				iVals = new LinkedList<K>(en.iKey, iVals);
				en = en.iCollision;
			}
		}
	}

	@Override
	public boolean hasMoreElements()
	{
		return (iVals != null);
	}

	@Override
	public K nextElement()
	{
		if (iVals == null)
			throw new NoSuchElementException();

		K v = iVals.iObject;
		iVals = iVals.iList;
		return v;
	}
}
