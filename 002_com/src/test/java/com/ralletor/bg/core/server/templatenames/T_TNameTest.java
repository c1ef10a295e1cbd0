/*
 * Defines smart names from a tree of typed entries and resolves tag text such as <Job/> through
 * them. The tests cover printf, MessageFormat and strftime style formats, formats given inside a
 * tag, a server query entry and names that cannot be resolved. Define runs before each test and
 * sets the Date value that the date checks use.
 */
package com.ralletor.bg.core.server.templatenames;

import static org.junit.Assert.*;

import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

import com.ralletor.bg.core.server.bgmware.BGM_IHandler;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

/** Smart names defined from a tree and resolved through T_TGenericTypeHandler. */
public class T_TNameTest {

	private T_TName iName;

	/**
	 * Builds one entry: a Type, then a Value and a Format only when they are given.
	 */
	private static BG_TTree Entry(String type, Object value, String format) {
		BG_TTree t = new BG_TTree(0);
		t.Add("Type", new BG_TTree(type));
		if (value != null) t.Add("Value", new BG_TTree(value));
		if (format != null) t.Add("Format", new BG_TTree(format));
		return t;
	}

	@Before
	public void Define() throws Exception {
		BG_TTree info = new BG_TTree();
		info.Add("Job", Entry("Name", "Poster", null));
		info.Add("Num", Entry("Number", Integer.valueOf(42), "%05d"));
		info.Add("Seq", Entry("AutoNumber", null, null));
		info.Add("Date", Entry("Time", null, "%Y-%m-%d_%H%M"));
		info.Add("Loc", Entry("URL", new BG_TURL("file://fs1/share/jobs"), null));
		info.Add("Bad", Entry("Colour", "red", null));
		iName = new T_TName();
		// Of the six entries five are defined; the Colour type of Bad is not accepted.
		assertEquals(5, iName.Define(info));
		// Calendar months count from 0, so 2 is March, giving 2024-03-05 14:07:09.
		iName.SetValue("Date", new GregorianCalendar(2024, 2, 5, 14, 7, 9).getTime());
	}

	@Test
	public void printfMessageFormatAndStrftimeStyles() throws Exception {
		// Num pads 42 to 00042, and each <Seq/> takes the next number, 1 and then 2.
		assertEquals("Poster-00042-1-2", iName.Resolve("<Job/>-<Num/>-<Seq/>-<Seq/>"));
		assertEquals("2024-03-05_1407 file://fs1/share/jobs", iName.Resolve("<Date/> <Loc/>"));
		// %-10s pads Poster to ten columns, aligned left; 42 shows as 2a, +42 and 0X2A.
		assertEquals("[Poster    ] 2a +42 0X2A", iName.Resolve("[<Job format=\"%-10s\"/>] <Num format=\"%x\"/> <Num format=\"%+d\"/> <Num format=\"%#X\"/>"));
		iName.SetJFormat("Num", "{0,number,000.0}");
		iName.SetJFormat("Job", "<{0}>");
		assertEquals("042.0 <Poster>", iName.Resolve("<Num/> <Job/>"));
		iName.SetJFormat("Date", "yyyyMMdd HH:mm:ss");
		assertEquals("20240305 14:07:09", iName.Resolve("<Date/>"));
		iName.SetFormat("Date", "Job %d.%m.%y at %Hh%M");
		assertEquals("Job 05.03.24 at 14h07", iName.Resolve("<Date/>"));
	}

	@Test
	public void aFormatGivenInTheNameIsUsedOnce() throws Exception {
		// A format in the tag applies to that tag only: %.3s cuts Poster to Pos, while the next
		// <Job/> uses the name's own format.
		assertEquals("Pos Poster", iName.Resolve("<Job format=\"%.3s\"/> <Job/>"));
		iName.SetJFormat("Job", "<{0}>");
		assertEquals("Pos <Poster>", iName.Resolve("<Job format=\"%.3s\"/> <Job/>"));
		assertEquals("2a 00042", iName.Resolve("<Num format=\"%x\"/> <Num/>"));
		assertEquals("05 03", iName.Resolve("<Date format=\"%d %m\"/>"));
	}

	@Test
	public void aServerQueryResolvesItsNestedParametersAnewEachTime() throws Exception {
		BGM_TServer echo = new BGM_TServer();
		echo.SetHandler(new BGM_IHandler() {
			public Object Process(BGM_TServer aServer, Hashtable aRequest) {
				return ((List) aRequest.get("P1")).get(0);
			}
		});
		echo.Bind(0);
		try {
			BG_TTree query = Entry("Name", null, null);
			query.Add("Host", new BG_TTree("127.0.0.1"));
			query.Add("Server", new BG_TTree("#" + echo.Port()));
			query.Add("Method", new BG_TTree("Echo"));
			// The echo server returns the first element of P1, so its answer is the parameter as
			// it was resolved before sending: Poster, and then Flyer once Job changes.
			query.Add("P1", new BG_TTree(new Vector<Object>(List.of("<Job/>"))));
			BG_TTree info = new BG_TTree();
			info.Add("Query", query);
			iName.Define(info);
			assertEquals("Poster", iName.ResolveKey("Query"));
			iName.SetValue("Job", "Flyer");
			assertEquals("Flyer", iName.ResolveKey("Query"));
		} finally {
			echo.Destroy();
		}
	}

	@Test
	public void unresolvableNamesStayAsTheyAre() throws Exception {
		assertEquals("<Unknown/> <Bad/>", iName.Resolve("<Unknown/> <Bad/>"));
		assertFalse(T_TName.IsFullyResolved(iName.Resolve("<Num format=\"%q\"/>")));
		// Two %d with a single value cannot be filled, so the tag stays as written, while a plain
		// <Num/> still resolves.
		assertEquals("<Num format=\"%d %d\"/>", iName.Resolve("<Num format=\"%d %d\"/>"));
		assertEquals("00042", iName.Resolve("<Num/>"));
		try {
			iName.SetValue("Num", "forty-two");
			fail("a text for a number");
		} catch (T_EIncompatibleTypeException e) {
			// expected
		}
		try {
			iName.SetFormat("Unknown", "%d");
			fail("format of an undefined name");
		} catch (T_ENoSuchKeyException e) {
			// expected
		}
	}
}
