package com.ralletor.bg.core.server.bgtypes;

import static org.junit.Assert.*;

import java.net.InetAddress;

import org.junit.Test;

/** What BG_TURL's main does for tourl, tolocal and mountpoint, without the native helpers. */
public class BG_TURLTest {

	@Test
	public void localNamesAndUrls() throws Exception {
		BG_TURL u = BG_TURL.LocalToBG_TURL("\\\\fs1\\share\\Job 1\\");
		// toString percent-encodes the space and toString2 does not. The trailing backslash is
		// dropped either way.
		assertEquals("file://fs1/share/Job 1", u.toString2());
		assertEquals("file://fs1/share/Job%201", u.toString());
		assertEquals("\\\\fs1\\share\\Job 1", new BG_TURL(u.toString()).LocalName());
		// A share named like a drive, "C:" encoded as C%3A, maps back to a drive path.
		assertEquals("C:\\data\\Job1", new BG_TURL("file://fs1/C%3A/data/Job1").LocalName());

		// a local path of this host: no shares are known, the url names this host and the path
		BG_TURL loc = BG_TURL.LocalToBG_TURL("/data/Job1");
		// Host names are compared in lower case, because their case may differ.
		assertEquals(InetAddress.getLocalHost().getHostName().toLowerCase(), loc.GetHost().toLowerCase());
		assertEquals("Job1", loc.FileName());
		assertEquals(loc, new BG_TURL(loc.toString()));
		assertNull(BG_TURL.FolderForShareName("share"));
	}

	@Test
	public void badUrlsAndLocalNames() throws Exception {
		// These are rejected: no scheme, one slash, a host without a path, a character not
		// allowed, and a truncated escape.
		String[] bad = { "no url", "file:/x", "file://host", "file://host/a<b", "file://host/a%2" };
		for (String s : bad) {
			try {
				new BG_TURL(s);
				fail(s);
			} catch (BG_EHRSyntaxError e) {
				// expected
			}
		}
		try {
			BG_TURL.LocalToBG_TURL("\\\\server");
			fail("UNC without share");
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("Bad UNC"));
		}
		try {
			new BG_TURL("ftp://host/x").LocalName();
			fail("not a file url");
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("Not a file URL"));
		}
	}
}
