package com.ralletor.bg.core.server.utl;

import java.util.Dictionary;
import java.util.Enumeration;

/**
 * The <code>Cache</code> implements a hashtable, Lie the <code>Hashtable</code>
 * class, but with capacity limit. The Cache uses a second-chance approximation
 * of a LRU (Least-Recently-Used) replacement policy. The only way to put
 * something in a cache is by using the <code>put</code> method. Since cached
 * values are removed automatically, the caller cannot be sure an entry is
 * still in the cache when he requests a value. The class requires two generic
 * arguments specifying the key type K and value type V.
 * 
 */
public class Cache<K, V> extends Dictionary<K, V>
{
	/** The maximum number of elements in the cache */
	int iCapacity;

	/** The current number of elements in the cache */
	int iCount;

	/** The capacity of the backend array */
	int iArrSize;

	/** Optional external listeneer */
	CacheListener iListener;

	/** The entries */
	CacheEntry<K, V>[] iEntries;

	/**
	 * Current position in the circular age chain; replacement candidates are
	 * examined starting from this entry
	 */
	CacheEntry<K, V> iBuffer;

	// Method: Cache
	// Constructs an empty cache with a capacity of <code>capacity</code>
	// entries.
	/**
	 * Construct a new Cache with a given size of elements.
	 * 
	 * @param iCacheSize
	 *            Maximum number of entries in the Cache.
	 */
	@SuppressWarnings("unchecked")
	public Cache(int iCacheSize)
	{
		this.iCapacity = iCacheSize;
		this.iCount = 0;
		// There are 1.5 times as many buckets as the capacity, with a minimum of 2. Capacity 10
		// gives 15 buckets and capacity 1 gives 2.
		this.iArrSize = (int) (iCacheSize * 1.5);
		if (this.iArrSize < 2)
			this.iArrSize = 2;
		this.iEntries = new CacheEntry[iArrSize];
		this.iBuffer = null;
	}

	// Method: isEmpty
	// Check whether the cache contains no entries
	/**
	 * Check whether the cache contains no entries
	 * 
	 * @return true if the cache is empty false otherwise
	 */
	@Override
	public boolean isEmpty()
	{
		return (this.iCount == 0);
	}

	// Method: size
	// Returns the number of entries currently present in the cache
	/**
	 * Returns number of entries currently present in the cache.
	 * 
	 * @return number of cache elements
	 */
	@Override
	public int size()
	{
		return this.iCount;
	}

	// Method: Capacity
	// Returns the maximum number of entries allowed in the cache
	/**
	 * Returns maximum number of entries allowed in the cache.
	 * 
	 * @return maximum number of elements in the cache
	 */
	public int Capacity()
	{
		return this.iCapacity;
	}

	// Method: elements
	// Return an enumerator of the values in this cache
	/**
	 * Return an enumerator over a snapshot of the values in this cache.
	 * 
	 * @return the value enumeration
	 */
	@Override
	public synchronized Enumeration<V> elements()
	{
		return new ValueEnumerator<K, V>(this.iEntries);
	}

	// Method: keys
	// Return an enumerator of the keys of this cache
	/**
	 * Return an enumerator over a snapshot of the keys of this cache.
	 * 
	 * @return the key enumeration
	 */
	@Override
	public synchronized Enumeration<K> keys()
	{
		return new KeyEnumerator<K, V>(this.iEntries);
	}

	// Method: clear
	// Clears the content of the cache
	/**
	 * Removes all entries from the cache.
	 */
	public synchronized void clear()
	{
		// Entries are removed one at a time so the listener is told about each of them.
		while (this.iBuffer != null)
		{
			CacheEntry<K, V> en = this.iBuffer;
			this.iBuffer = en.removeSelf();
			this.removeEntry(en);
		}
	}

	// Method: get
	// Retrieves a value from the cache based on a key. If that key is not
	// available in the cache, the method will return <code>null</code>
	/**
	 * Retrieves a value from the cache based on a key. If that key is not
	 * available in the cache, the method will return <code>null</code>
	 * 
	 * @param oKey
	 *            the retrieval key.
	 * @return the value, and null if the entry does not exist
	 */
	@Override
	public synchronized V get(Object oKey)
	{
		V retval = null;
		try
		{
			CacheEntry<K, V> en = getEntry(oKey);
			// Each hit gives the entry one more pass before the replacement scan in freeOne evicts
			// it.
			en.iLife++;
			retval = en.iValue;

		} catch (NoEntryException e)
		{
		}

		return retval;
	}

	// Method: put
	// Add an entry to the cache and remove any previous entry with the same
	// key (for which it returns the old value)
	/**
	 * Add an entry to the cache and remove any previous entry with the same key
	 * (for which it returns the old value)
	 * 
	 * @param oKey
	 *            the retrieval key.
	 * @param oValue
	 *            the value
	 * @return the old value, or null if there was no entry for this key
	 */
	@Override
	public synchronized V put(K oKey, V oValue)
	{
		int i = 0;

		try
		{
			// Check if an entry with this key exists
			CacheEntry<K, V> en = this.getEntry(oKey);
			V v = en.iValue;
			// Replacing a value keeps the entry's life count and its place in the age chain, and
			// does not notify the listener.
			en.iValue = oValue;

			return v;

		} catch (NoEntryException e)
		{
			// Entry does not exist
			i = e.iIndex;
		}

		// Check if there is still space in the cache and if a replacement
		// candidate must be found
		if (this.iCount == this.iCapacity)
			this.freeOne();

		// The bucket index from the failed lookup is still valid after freeOne, because the bucket
		// array never changes size.
		CacheEntry<K, V> en;
		if (this.iBuffer == null)
		{
			this.iBuffer = CacheEntry.seed(i);
			en = this.iBuffer;
		}
		else
		{
			// New entries go just before the scan position, so the replacement scan reaches them
			// last.
			en = this.iBuffer.insert(i);
		}

		en.iKey = oKey;
		en.iValue = oValue;
		en.iIndex = i;
		// The new entry becomes the head of its bucket chain.
		en.iCollision = this.iEntries[i];
		this.iEntries[i] = en;

		this.iCount++;

		return null;
	}

	// Method: remove
	// Remove the entry from the cache with the associated key
	/**
	 * Remove the entry from the cache with the associated key
	 * 
	 * @param oKey
	 *            the retrieval key
	 * @return value of the removed element, null if no value was found
	 */
	@Override
	public synchronized V remove(Object oKey)
	{
		V retval = null;
		try
		{
			CacheEntry<K, V> en = this.getEntry(oKey);
			// The scan position must not stay on an unlinked entry. removeSelf returns the next
			// entry, or null if this was the only one.
			if (this.iBuffer == en)
				this.iBuffer = en.removeSelf();
			else
				en.removeSelf();

			removeEntry(en);

			retval = en.iValue;

		} catch (NoEntryException e)
		{
		}

		return retval;
	}

	// Method: SetCacheListener
	// Set or remove cache listener
	/**
	 * Set or remove cache listener
	 * 
	 * @param pListener
	 *            null if it is a request to remove the listener, the new cache
	 *            listener otherwise
	 * @return Previous cache listener
	 */
	public synchronized CacheListener SetCacheListener(CacheListener pListener)
	{
		CacheListener retval = this.iListener;
		this.iListener = pListener;
		return retval;
	}

	// Method: getEntry
	// Retrieve an cache entry from the cache based on a key. If that key is not
	// available in the cache, the method will throw an exception carrying
	// the index where the element would be located, if added to the cache
	private CacheEntry<K, V> getEntry(Object oKey) throws NoEntryException
	{
		// A null key throws NullPointerException. A negative remainder is negated: hashCode -7
		// with 15 buckets gives -7, then 7.
		int i = oKey.hashCode() % this.iArrSize;
		if (i < 0)
			i = -i;

		CacheEntry<K, V> en = this.iEntries[i];
		while (en != null)
		{
			if (en.iKey.equals(oKey))
				return en;

			en = en.iCollision;
		}

		// The entry could not be found
		throw new NoEntryException(i);
	}

	// Method: freeOne
	// Frees one cache entry
	private void freeOne()
	{
		if (this.iBuffer == null)
			return;

		// Second chance: each entry with life left loses one point and is skipped. Every pass
		// lowers a count, so the loop ends at the first entry whose life is 0.
		while (this.iBuffer.iLife > 0)
		{
			this.iBuffer.iLife--;
			this.iBuffer = this.iBuffer.iNext;
		}

		CacheEntry<K, V> en = this.iBuffer;
		// The scan position moves on to the entry after the evicted one.
		this.iBuffer = this.iBuffer.removeSelf();
		this.removeEntry(en);
	}

	// Method: removeEntry
	// Remove an entry from the main list and from the collision list, and
	// decrement main counter
	void removeEntry(CacheEntry<K, V> en)
	{
		// The entry must be linked in bucket iIndex. Otherwise the search walks past the end of
		// the chain.
		CacheEntry<K, V> en2 = this.iEntries[en.iIndex];
		if (en2 == en)
			this.iEntries[en.iIndex] = en.iCollision;
		else
		{
			while (en2.iCollision != en)
				en2 = en2.iCollision;

			en2.iCollision = en2.iCollision.iCollision;
		}

		this.iCount--;

		// The entry is already unlinked and the count lowered when the listener runs.
		if (this.iListener != null)
			this.iListener.EntryRemoved(en.iKey, en.iValue);
	}
}
