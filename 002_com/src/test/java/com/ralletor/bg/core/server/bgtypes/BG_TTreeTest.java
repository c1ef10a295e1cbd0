/*
 * Tests BG_TTree, the keyed tree, on a small configuration: lookups and removals by a separated
 * path, child order, and both streams back. It also tests ImposeStructure and resembles. Node
 * builds a tree whose children are leaves from key/value pairs. Config nests two such nodes under
 * Databases beside a Name leaf.
 */
package com.ralletor.bg.core.server.bgtypes;

import static org.junit.Assert.*;

import java.io.StringReader;
import java.util.Arrays;

import org.junit.Test;

public class BG_TTreeTest {

	/**
	 * Arguments alternate key and value, so their count must be even; an odd count indexes past
	 * the array's end.
	 */
	private static BG_TTree Node(String... keyValues) {
		BG_TTree t = new BG_TTree(0);
		for (int i = 0; i < keyValues.length; i += 2) {
			t.Add(keyValues[i], new BG_TTree(keyValues[i + 1]));
		}
		return t;
	}

	private static BG_TTree Config() {
		BG_TTree t = new BG_TTree();
		BG_TTree dbs = new BG_TTree(0);
		dbs.Add("db1", Node("JdbcUrl", "jdbc:derby:one", "User", "u1"));
		dbs.Add("db2", Node("JdbcUrl", "jdbc:derby:two"));
		t.Add("Name", new BG_TTree("config"));
		t.Add("Databases", dbs);
		return t;
	}

	@Test
	public void pathsOrderAndBothStreams() throws Exception {
		BG_TTree t = Config();
		// Leading and trailing separators are accepted, but the path "/" alone finds no child.
		assertEquals("jdbc:derby:one", t.GetDataOfChild("/Databases/db1/JdbcUrl/", '/'));
		assertEquals("u1", t.GetDataOfChild("Databases/db1/User", '/'));
		assertNull(t.GetChild("Databases/none/User", '/'));
		assertNull(t.GetChild("/", '/'));
		t.Add("Name", new BG_TTree("again")); // re-adding moves a child to the end
		assertEquals(Arrays.asList("Databases", "Name"), Arrays.asList(t.GetChildrenList()));
		assertEquals("u1", t.Remove("Databases/db1/User", '/').GetData());
		assertNull(t.Remove("Databases/none/User", '/'));

		// One copy goes through the binary streamer, the other through toString parsed back; each
		// must keep the order and the removal.
		BG_TTree bin = (BG_TTree) BG_TStreamer.Inflate(BG_TStreamer.Stream(t));
		BG_TTree hr = (BG_TTree) new BG_THumanReadableInputStream(new StringReader(t.toString())).ReadObject();
		for (BG_TTree back : new BG_TTree[] { bin, hr }) {
			assertEquals(Arrays.asList("Databases", "Name"), Arrays.asList(back.GetChildrenList()));
			assertEquals(Arrays.asList("db1", "db2"), Arrays.asList(back.GetChild("Databases").GetChildrenList()));
			assertEquals("jdbc:derby:two", back.GetDataOfChild("Databases/db2/JdbcUrl", '/'));
			assertNull(back.GetChild("Databases/db1/User", '/'));
			// An empty list means no top-level child differs.
			assertTrue(back.resembles(t).isEmpty());
		}
	}

	@Test
	public void imposeStructureAddsOnlyWhatIsMissing() {
		BG_TTree tgt = new BG_TTree();
		tgt.Add("Name", new BG_TTree("mine"));
		tgt.Add("Databases", Node("db1", "x"));
		// tgt keeps its own Name and its leaf db1, although Config's db1 is a subtree; only the
		// missing db2 is added.
		BG_TTree.ImposeStructure(Config(), tgt);
		assertEquals("mine", tgt.GetDataOfChild("Name", '/'));
		assertEquals("x", tgt.GetDataOfChild("Databases/db1", '/'));
		assertEquals("jdbc:derby:two", tgt.GetDataOfChild("Databases/db2/JdbcUrl", '/'));
	}

	@Test
	public void resemblesNamesTheTopLevelChildrenThatDiffer() {
		BG_TTree old = Node("a", "1", "b", "2", "c", "3");
		old.Add("deep", Config());
		BG_TTree cur = Node("a", "1", "b", "changed", "d", "4");
		BG_TTree deep = Config();
		cur.Add("deep", deep);
		// b differs in value, c is only in old and d only in cur; deep matches because both are
		// fresh Config trees.
		assertEquals(Arrays.asList("b", "c", "d"), old.resembles(cur));
		deep.GetChild("Databases/db2", '/').Add("User", new BG_TTree("new"));
		// A change deep inside the subtree lists deep; against null every child of old is listed.
		assertEquals(Arrays.asList("b", "c", "deep", "d"), old.resembles(cur));
		assertEquals(Arrays.asList("a", "b", "c", "deep"), old.resembles(null));
		old.Add("pw", new BG_TTree(new BG_TDataBlock(new byte[] { 1, 2 })));
		cur.Add("pw", new BG_TTree(new BG_TDataBlock(new byte[] { 1, 2 })));
		// Two data blocks with the same bytes count as equal, so pw is not listed.
		assertEquals(Arrays.asList("b", "c", "deep", "d"), old.resembles(cur));
	}
}
