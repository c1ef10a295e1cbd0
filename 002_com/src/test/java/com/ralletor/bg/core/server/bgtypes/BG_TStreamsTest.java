/*
 * Checks that a Hashtable of mixed values comes back equal after a write and read through the
 * binary BG_TOutputStream and BG_TInputStream pair, and through the human-readable output and
 * input streams. Further tests check that the text form keeps non-ASCII strings and date
 * milliseconds. They also check that bad or cut-off input raises BG_TStreamException,
 * BG_EHRSyntaxError or EOFException.
 */
package com.ralletor.bg.core.server.bgtypes;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

/** The binary BG streams and the human-readable ones, both ways. */
public class BG_TStreamsTest {

	/**
	 * Holds one value of each supported type, including the unsigned wrappers and a URL, so the
	 * Hashtable equality after a round trip also checks each value's type: a boxed Integer never
	 * equals a Long.
	 */
	private static Hashtable<String, Object> Sample() throws Exception {
		Hashtable<String, Object> h = new Hashtable<String, Object>();
		// Quotes, a backslash, a newline and non-ASCII characters, which the text form must escape
		// or carry through.
		h.put("str", "h\u00e9llo \"q\" 'a' \\ \n\u20ac");
		h.put("int", 42);
		h.put("long", 1L << 40);
		h.put("short", (short) -3);
		h.put("byte", (byte) 7);
		h.put("double", 2.5);
		h.put("float", 1.25f);
		h.put("bool", Boolean.TRUE);
		h.put("char", 'x');
		h.put("date", new Date(1234567890007L));
		// The null element checks that a null inside a Vector survives.
		h.put("vector", new Vector<Object>(Arrays.asList(1, null, "x")));
		h.put("u8", new BG_TUInt8(200));
		h.put("u16", new BG_TUInt16(60000));
		h.put("u32", new BG_TUInt32(4000000000L));
		h.put("u64", new BG_TUInt64(1L << 50));
		h.put("url", new BG_TURL("file://fs1/share/dir/a%20b.txt"));
		return h;
	}

	@Test
	public void binaryRoundTripKeepsValuesAndTypes() throws Exception {
		Hashtable<String, Object> h = Sample();
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		new BG_TOutputStream(bOut).WriteObject(h);
		Object back = new BG_TInputStream(new ByteArrayInputStream(bOut.toByteArray())).ReadObject();
		assertEquals(h, back);
	}

	@Test
	public void humanReadableRoundTripKeepsValuesAndTypes() throws Exception {
		Hashtable<String, Object> h = Sample();
		String text = BG_THumanReadableOutputStream.AsString(h);
		Object back = new BG_THumanReadableInputStream(new StringReader(text)).ReadObject();
		assertEquals(h, back);
		// Checks directly that the text form reads a float back as Float rather than Double.
		assertEquals(Float.class, ((Hashtable) back).get("float").getClass());
	}

	@Test
	public void humanReadableStringsKeepTheirNonAsciiCharacters() throws Exception {
		for (String s : new String[] { "café", "łódź", "€5" })
			assertEquals(s, new BG_THumanReadableInputStream(new StringReader("\"" + s + "\"")).ReadObject());
	}

	@Test
	public void humanReadableDatesKeepTheirMilliseconds() throws Exception {
		// ms runs 0, 7, … 994, 143 values, so the millisecond part has one, two and three digits;
		// the text is the assert message so a failure shows it.
		for (int ms = 0; ms < 1000; ms += 7) {
			Date d = new Date(1234567814000L + ms);
			String text = BG_THumanReadableOutputStream.AsString(d);
			assertEquals(text, d, new BG_THumanReadableInputStream(new StringReader(text)).ReadObject());
		}
	}

	@Test
	public void binaryErrors() throws Exception {
		try {
			// The single byte 99 is not a known type tag, and the message must name it.
			new BG_TInputStream(new ByteArrayInputStream(new byte[] { 99 })).ReadObject();
			fail("unknown type byte");
		} catch (BG_TStreamException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Unknown Object:99"));
		}
		try {
			new BG_TOutputStream(new ByteArrayOutputStream()).WriteObject(new StringBuffer("x"));
			fail("unsupported object");
		} catch (BG_TStreamException e) {
			assertTrue(e.getMessage().contains("Unsupported Object"));
		}
		// Cutting the last three bytes makes Inflate reach the end of input inside the object.
		byte[] whole = BG_TStreamer.Stream("a longer string");
		try {
			BG_TStreamer.Inflate(Arrays.copyOf(whole, whole.length - 3));
			fail("truncated stream");
		} catch (EOFException e) {
			// expected
		}
	}

	@Test
	public void humanReadableSyntaxErrors() throws Exception {
		// Each text is malformed before its end; a text that is well formed so far but lacks its
		// closing brace raises EOFException instead, as tested below.
		String[] bad = { "BG_TDict { [ \"a\" = 1 }", "BG_TDict { [ \"a\" ] 1 }", "\"open", "NoSuchType { }", "BG_TArray { x }" };
		for (String text : bad) {
			try {
				new BG_THumanReadableInputStream(new StringReader(text)).ReadObject();
				fail(text);
			} catch (BG_EHRSyntaxError e) {
				// expected
			}
		}
		try {
			new BG_THumanReadableInputStream(new StringReader("BG_TDict { [ \"a\" ] = 1 ")).ReadObject();
			fail("missing }");
		} catch (EOFException e) {
			// expected
		}
	}
}
