package com.ralletor.bg.core.server.gen.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** DB_TResourcePool hands out, takes back, reuses and expires resources */
public class DB_TResourcePoolTest {

	/**
	 * Names resources as prefix plus a counter (r1, r2 …). One whose name starts with "bad" fails
	 * validation, and each expired one is recorded.
	 */
	static class TPool extends DB_TResourcePool<String> {
		final List<String> iExpired = Collections.synchronizedList(new ArrayList<String>());
		private int iNr = 0;
		String iPrefix = "r";

		TPool(long expTime, int max) {
			super("test", expTime, max, 4);
		}

		public String CreateResource() {
			return iPrefix + (++iNr);
		}

		public boolean ValidateResource(String obj) {
			return !obj.startsWith("bad");
		}

		public void ExpireResource(String obj) {
			iExpired.add(obj);
		}

		/**
		 * Expiry happens on another thread. Wait up to 100 × 20 ms for nr entries, and sort them
		 * because the order varies.
		 */
		String Expired(int nr) throws Exception {
			for (int i = 0; i < 100 && iExpired.size() < nr; i++) {
				Thread.sleep(20);
			}
			List<String> retval = new ArrayList<String>(iExpired);
			Collections.sort(retval);
			return retval.toString();
		}
	}

	@Test
	public void IdleResourcesExpire() throws Exception {
		TPool pool = new TPool(100, 5);
		for (int i = 0; i < 3; i++) {
			String r1 = pool.CheckOut();
			String r2 = pool.CheckOut();
			pool.CheckIn(r1);
			pool.CheckIn(r2);
			// a free one is handed out again
			String r = pool.CheckOut();
			assertTrue(r.equals(r1) || r.equals(r2));
			pool.CheckIn(r);
			// Both idle resources expire after the expiry time, and none is left free.
			assertEquals("[" + r1 + ", " + r2 + "]", pool.Expired(2));
			assertEquals(0, pool.GetNumberOfFree());
			pool.iExpired.clear();
		}
	}

	@Test
	public void ValidationThrowOutAndShutDown() throws Exception {
		// one that no longer validates is expired instead of handed out
		TPool pool = new TPool(0, 0);
		pool.iPrefix = "bad";
		pool.CheckIn(pool.CheckOut());
		pool.iPrefix = "r";
		// bad1 fails validation on check-out, so it is expired and r2 is created instead.
		assertEquals("r2", pool.CheckOut());
		assertEquals("[bad1]", pool.Expired(1));

		// one thrown out is forgotten, not expired; on shut down the free ones and those given back later go
		pool.ThrowOut("r2");
		// A thrown-out resource no longer counts as checked out.
		assertEquals(0, pool.GetNumberOfCheckedOut());
		String r3 = pool.CheckOut();
		String r4 = pool.CheckOut();
		pool.CheckIn(r3);
		pool.ShutDown(-1);
		assertEquals("[bad1, r3]", pool.Expired(2));
		pool.CheckIn(r4);
		assertEquals("[bad1, r3, r4]", pool.Expired(3));
		// After shut down, CheckOut hands out nothing.
		assertNull(pool.CheckOut());
	}
}
