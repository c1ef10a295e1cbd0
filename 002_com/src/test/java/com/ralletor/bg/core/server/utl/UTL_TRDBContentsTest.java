/*
 * Loads bracketed topics with name and value items from text, then streams them back out after an
 * edit.
 */
package com.ralletor.bg.core.server.utl;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

import org.junit.Test;

public class UTL_TRDBContentsTest {

	@Test
	public void aLineWithoutSeparatorIsKeptAndTheItemsAreLoaded() throws Exception {
		UTL_TRDBContents rdb = new UTL_TRDBContents();
		// The topic name loses the spaces inside its brackets, '; the site' is dropped as a
		// comment, ':' separates like '=', and the line with neither is not an item.
		rdb.Inflate(new ByteArrayInputStream("[ Site ]\nname = Main ; the site\nno separator here\nport : 8080\n".getBytes()));
		Hashtable site = (Hashtable) rdb.GetTopics().get("Site");
		assertEquals("Main", site.get("name"));
		assertEquals("8080", site.get("port"));
		assertEquals(2, site.size());

		site.put("port", "9090");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		rdb.Stream(out);
		String[] lines = out.toString().split("\\R");
		assertEquals("no separator here", lines[2]);
		assertEquals("9090", lines[3].substring(lines[3].indexOf(':') + 1).trim());
	}
}
