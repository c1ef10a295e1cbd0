/*
 * Checks the package's two caches: Cache, which on overflow removes an entry that was not read
 * since it was put, and LRUCache, which drops the least recently used one; both report removed
 * entries to a CacheListener.
 */
package com.ralletor.bg.core.server.utl;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class CacheTest {

	@Test
	public void cacheGivesUsedEntriesASecondChance() {
		Cache<String, Integer> c = new Cache<String, Integer>(3);
		final List<Object> gone = new ArrayList<Object>();
		c.SetCacheListener(new CacheListener() {
			public void EntryRemoved(Object key, Object value) {
				gone.add(key);
			}
		});
		c.put("a", 1);
		c.put("b", 2);
		c.put("c", 3);
		c.get("a");
		c.get("c");
		// a and c were read since their insertion, so b is removed to make room for d; put returns
		// null for a new key.
		assertNull(c.put("d", 4));
		assertEquals(Arrays.asList("b"), gone);
		assertEquals(3, c.size());
		assertEquals(Integer.valueOf(1), c.get("a"));
		// put on an existing key returns the old value and removes nothing.
		assertEquals(Integer.valueOf(4), c.put("d", 40));
		assertEquals(new HashSet<String>(Arrays.asList("a", "c", "d")), new HashSet<String>(Collections.list(c.keys())));
		assertEquals(new HashSet<Integer>(Arrays.asList(1, 3, 40)), new HashSet<Integer>(Collections.list(c.elements())));
		assertEquals(Integer.valueOf(3), c.remove("c"));
		assertNull(c.remove("c"));
		assertNull(c.get("c"));
		c.clear();
		assertTrue(c.isEmpty());
		// remove and clear report to the listener too: c through remove, a and d through clear.
		assertEquals(new HashSet<Object>(Arrays.asList("a", "b", "c", "d")), new HashSet<Object>(gone));
		// After 100 puts the size stays at 3 and the newest entry is kept.
		for (int i = 0; i < 100; i++) {
			c.put("k" + i, i);
		}
		assertEquals(3, c.size());
		assertEquals(Integer.valueOf(99), c.get("k99"));
	}

	@Test
	public void lruCacheKeepsItsMaximumOfRecentlyUsedEntries() {
		LRUCache<String, Integer> l = new LRUCache<String, Integer>(4, 3);
		final List<Object> gone = new ArrayList<Object>();
		l.setCacheListener(new CacheListener() {
			public void EntryRemoved(Object key, Object value) {
				gone.add(key);
			}
		});
		l.put("a", 1);
		l.put("b", 2);
		l.put("c", 3);
		assertEquals(3, l.size());
		assertTrue(gone.isEmpty());
		l.get("a");
		l.put("d", 4);
		// Reading a moved it behind c, so b was the eldest and went when d arrived; keySet runs
		// from least to most recently used.
		assertEquals(Arrays.asList("c", "a", "d"), new ArrayList<String>(l.keySet()));
		assertEquals(Arrays.asList("b"), gone);
	}
}
