/*
 * Tests BGRecordsFile, a keyed record store kept in one file, in two ways: through the
 * command-line RecordsFileTester, whose printed output Run captures, and through direct calls on
 * the class. Each test works on its own file in a JUnit temporary folder, so the tests share no
 * state. The checks cover creating, listing, reading, updating with BG objects, deleting and
 * reorganizing records. They also cover the IOException messages for bad keys, for existing files
 * and for files that cannot be read as a records file.
 */
package com.ralletor.bg.core.server.utl.dbase;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;

public class BGRecordsFileTest {

	@Rule
	public TemporaryFolder iTmp = new TemporaryFolder();

	/**
	 * Swaps System.out for a buffer while the tester's main runs and restores it in finally, so an
	 * exception from main still leaves System.out as it was; the captured text is then returned
	 * for the assertions.
	 */
	private static String Run(String... args) {
		PrintStream old = System.out;
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bOut, true));
		try {
			RecordsFileTester.main(args);
		} finally {
			System.setOut(old);
		}
		return bOut.toString();
	}

	// the keys RecordsFileTester -o leaves: 50..0, less every fourth one's predecessor but one
	private static Set<String> CreatedKeys() {
		// Walking i down from 50, l reaches 0 at i = 47, 43, ..., 3, which removes 49, 45, ..., 5:
		// that is 12 of the 51 keys, leaving 39, and those still include 12 and 50, which are read
		// below.
		Set<String> keys = new HashSet<String>();
		int l = 0;
		for (int i = 50; i >= 0; i--) {
			keys.add(String.valueOf(i));
			l = (l + 1) % 4;
			if (l == 0) keys.remove(String.valueOf(i + 2));
		}
		return keys;
	}

	@Test
	public void recordsFileTesterJobs() throws Exception {
		String db = new File(iTmp.getRoot(), "recs.db").getPath();
		assertTrue(Run("-o", db).contains("finished"));
		BGRecordsFile rf = new BGRecordsFile(db, "r");
		Set<String> keys = CreatedKeys();
		// The key set read back must match exactly, with no extra and no missing keys.
		assertEquals(keys, new HashSet<Object>(Collections.list(rf.enumerateKeys())));
		assertTrue(rf.getNumIndexSlots() >= keys.size());
		Record rec = new Record();
		rec.setKey("12");
		// Record 12 is expected to hold 13 bytes of 'm', and the -v listing below must report the
		// same length.
		rf.readRecord(rec);
		byte[] m = new byte[13];
		Arrays.fill(m, (byte) 'm');
		assertArrayEquals(m, rec.getData());
		rf.close();

		String out = Run("-i", db, "-v");
		assertTrue(out.contains("number of records:" + keys.size()));
		assertTrue(out.contains(":record:12: length:13"));

		BG_TTree tree = new BG_TTree();
		tree.Add("Name", new BG_TTree("Job 12"));
		tree.Add("Count", new BG_TTree(Integer.valueOf(7)));
		File val = iTmp.newFile("val.bg");
		FileOutputStream fOut = new FileOutputStream(val);
		// The BG tree is written in human-readable form to a file, which -updbg reads as the new
		// value of key 12; printing that key afterwards must show the tree's Name entry.
		new BG_THumanReadableOutputStream(fOut).WriteObject(tree);
		fOut.close();
		Run("-i", db, "-updbg", "-key", "12", "-valbg", val.getPath());
		out = Run("-i", db, "-key", "12");
		assertTrue(out, out.contains("[ \"Name\"  ] = \"Job 12\""));

		Run("-i", db, "-del", "-key", "12");
		out = Run("-i", db, "-r");
		assertTrue(out.contains("Reorganizing done."));
		// keys still holds 39 entries here, so after deleting 12 the reorganized file must report
		// 38 records and 58 index slots (39 + 19), with no free space left.
		assertTrue(out, out.contains("records: " + (keys.size() - 1) + ", index slots: " + (keys.size() + 19) + ","));
		assertTrue(out, out.contains(", free: 0" + System.lineSeparator()));
		rf = new BGRecordsFile(db, "r");
		keys.remove("12");
		assertEquals(keys, new HashSet<Object>(Collections.list(rf.enumerateKeys())));
		rec.setKey("50");
		rf.readRecord(rec);
		assertEquals(51, rec.getDataLength());
		rf.close();
		// Reorganizing through the tester must leave no db.reorg copy beside the file, whereas
		// Reorganize called directly in the next test leaves one.
		assertFalse(new File(db + ".reorg").exists());
	}

	@Test
	public void updatesGrowAndHolesAreReclaimed() throws Exception {
		String db = new File(iTmp.getRoot(), "objs.db").getPath();
		// The int constructor creates a new file, and the errors test shows that it fails on an
		// existing one; UpdateObject inserts a key the first time and replaces its object after
		// that.
		BGRecordsFile rf = new BGRecordsFile(db, 1);
		Hashtable<String, Object> small = new Hashtable<String, Object>();
		small.put("n", 1);
		rf.UpdateObject("a", small);
		rf.UpdateObject("b", "second");
		Hashtable<String, Object> big = new Hashtable<String, Object>(small);
		big.put("text", "a longer value than before");
		rf.UpdateObject("a", big); // moves to the end, leaving a hole
		rf.UpdateObject("b", "2nd"); // fits in place
		assertEquals(big, rf.GetObject("a"));
		assertEquals("2nd", rf.GetObject("b"));
		rf.close();

		rf = new BGRecordsFile(db, "rw");
		assertEquals(2, rf.getNumRecords());
		assertEquals(big, rf.GetObject("a"));
		BGRecordsFile copy = rf.Reorganize(1, false); // the index keeps room for every record
		assertEquals(2, copy.getNumIndexSlots());
		assertEquals("2nd", copy.GetObject("b"));
		// The copy is written to the path plus .reorg and must come out shorter, because the hole
		// left when a moved to the end is not carried over.
		assertTrue(new File(db + ".reorg").length() < new File(db).length());
		assertEquals("2nd", rf.GetObject("b")); // the original stays open
		copy.close();
		rf.close();
	}

	@Test
	public void errors() throws Exception {
		String db = new File(iTmp.getRoot(), "err.db").getPath();
		BGRecordsFile rf = new BGRecordsFile(db, 2);
		Record rec = new Record();
		rec.setKey("k");
		rec.setData(new byte[] { 1, 2, 3 });
		rf.insertRecord(rec);
		ExpectIOException(rf, "key exists", "insert", "k");
		ExpectIOException(rf, "key not found", "read", "none");
		ExpectIOException(rf, "key not found", "delete", "none");
		ExpectIOException(rf, "key not found", "get", "none");
		// A key of 70 'x' characters is expected to exceed the key length the file allows.
		ExpectIOException(rf, "key too long", "insert", new String(new char[70]).replace('\0', 'x'));
		// UpdateObject must replace the raw bytes 1, 2, 3 stored under k, although they were never
		// a BG stream.
		rf.UpdateObject("k", "not a BG stream at first");
		rf.deleteRecord("k");
		assertEquals(0, rf.getNumRecords());
		rf.close();
		try {
			new BGRecordsFile(db, 10);
			fail("created over an existing file");
		} catch (IOException e) {
			assertTrue(e.getMessage().contains("file exists"));
		}
		File other = iTmp.newFile("other.txt");
		RandomAccessFile raf = new RandomAccessFile(other, "rw");
		raf.writeBytes("this is no records file at all");
		raf.close();
		// Both a file with foreign content and a path that does not exist must fail to open, with
		// the path named in the message.
		for (String p : new String[] { other.getPath(), new File(iTmp.getRoot(), "missing.db").getPath() }) {
			try {
				new BGRecordsFile(p, "r");
				fail(p);
			} catch (IOException e) {
				assertTrue(e.getMessage().contains(p));
			}
		}
		BGRecordsFile raw = new BGRecordsFile(db, "rw");
		rec.setKey("raw");
		rec.setData(new byte[] { 99 });
		raw.insertRecord(rec);
		try {
			raw.GetObject("raw");
			fail("raw bytes are no BG object");
		} catch (IOException e) {
			// expected
		}
		// Dump must get through a file holding a record that cannot be read as a BG object without
		// throwing; its output is discarded.
		raw.Dump(new PrintWriter(new ByteArrayOutputStream()));
		raw.close();
	}

	/**
	 * Any op other than insert, read or delete becomes a GetObject call. The fail call throws an
	 * AssertionError, which this catch for IOException does not stop, so a call that succeeds
	 * fails the test; other exception types also propagate.
	 */
	private static void ExpectIOException(BGRecordsFile rf, String msg, String op, String key) {
		try {
			Record rec = new Record();
			rec.setKey(key);
			if (op.equals("insert")) rf.insertRecord(rec);
			else if (op.equals("read")) rf.readRecord(rec);
			else if (op.equals("delete")) rf.deleteRecord(key);
			else rf.GetObject(key);
			fail(op + " " + key);
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(msg));
		}
	}
}
