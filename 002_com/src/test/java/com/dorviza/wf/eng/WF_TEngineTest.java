/*
 * Integration tests of WF_TEngine against Derby. Each test gets its own in-memory database and an
 * engine configured with WF_TTestHost as task executer and submitter. Workflows are built as XML
 * strings by WF, El, Task and Start and submitted with SubmitWF. Outcomes are observed in three
 * places: engine events collected in iEvents, the static maps and sets WF_TTestHost fills, and the
 * XML of GetWFReport. Because the engine runs asynchronously, waits poll with short sleeps and
 * give up after a bounded number of tries.
 */
package com.dorviza.wf.eng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorviza.wf.swft.db.WM_TDBProvider;
import com.ralletor.bg.core.server.gen.db.DB_TDB;
import com.ralletor.bg.core.server.gen.db.DB_TSADB;
import com.ralletor.bg.core.server.gen.db.DB_TSADBTest;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The engine's jobs, driven as its host drives it: configuration XML naming the host's factories,
 * the Derby persistency provider, SubmitWF of workflow XML in the editor's format, events and reports.
 */
public class WF_TEngineTest {
	/**
	 * Maps task type "wctask" and submitter type "wcjob", the names Task and Submit use, to
	 * WF_TTestHost.
	 */
	static final String sConfig = "<wfe><TaskExecuterFactories><TaskExecuterFactory><type>wctask</type>"
		+ "<class>com.dorviza.wf.eng.WF_TTestHost</class></TaskExecuterFactory></TaskExecuterFactories>"
		+ "<WorkFlowSubmitterFactories><WorkFlowSubmitterFactory><type>wcjob</type>"
		+ "<class>com.dorviza.wf.eng.WF_TTestHost</class></WorkFlowSubmitterFactory></WorkFlowSubmitterFactories></wfe>";
	/**
	 * A new number for each test gives every test a fresh database name.
	 */
	private static int sNr = 0;

	private DocumentBuilder iParser;
	private DB_TSADB iDB;
	private WM_TDBProvider iProvider;
	private WF_TEngine iEngine;
	private String iUrl;
	/**
	 * The listener adds events from engine threads. WaitFor iterates the list while holding its
	 * lock, as a synchronized list requires.
	 */
	private final List<String> iEvents = Collections.synchronizedList(new ArrayList<String>());

	@BeforeClass
	public static void SetRoot() {
		DB_TSADBTest.SetRoot(); // dat/db and dat/setup of the product root
	}

	@Before
	public void SetUp() throws Exception {
		iParser = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		// WF_TTestHost state is static and shared by all tests, so it is reset here.
		// QueuesByPriority turns sOpen off while it inspects the queue.
		WF_TTestHost.sOpen = true;
		WF_TTestHost.sDone.clear();
		WF_TTestHost.sPostponed.clear();
		WF_TTestHost.sCanceled.clear();
		iUrl = "jdbc:derby:memory:wfeng" + (++sNr);
		iEngine = StartEngine(iUrl + ";create=true");
	}

	@After
	public void TearDown() throws Exception {
		iEngine.Stop();
		iProvider.Stop();
		// Derby reports a successful drop by throwing, so the exception is expected and ignored.
		try {
			DriverManager.getConnection(iUrl + ";drop=true");
		} catch (Exception e) {
			// dropped
		}
	}

	/**
	 * The database must be set up and started before the provider, and the provider before the
	 * engine. The listener is added before Start so no event of the run is missed.
	 */
	WF_TEngine StartEngine(String url) throws Exception {
		DB_TDB.SetupJDBCDriver(null, "org.apache.derby.jdbc.EmbeddedDriver", url);
		iDB = new DB_TSADB(url, "Derby", 60000, 10, null, "wf");
		iDB.DoSetup();
		iDB.WaitUntilStarted(60000);
		iProvider = new WM_TDBProvider(iDB);
		iProvider.Start();
		WF_TEngine eng = new WF_TEngine();
		eng.setXMLParser(iParser);
		assertTrue(eng.ParseConfigData(Parse(sConfig)));
		eng.setPersistencyProvider(iProvider);
		// Events are recorded as "op:wfid:pceid", which lets WaitFor match on the prefix
		// "op:wfid".
		eng.addEventListener(ev -> iEvents.add(ev.getOp() + ":" + ev.getWFID() + ":" + ev.getPCEID()));
		eng.Start();
		assertTrue(eng.WaitUntilReady(30000));
		return eng;
	}

	Document Parse(String xml) throws Exception {
		return iParser.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	// a workflow definition as the editor writes it
	static String WF(String nodes) {
		return WF(nodes, "", "");
	}

	/**
	 * Every definition gets the end states "end" and "enderr" (type errorcontinue), which the
	 * nodes' transitions can target.
	 */
	static String WF(String nodes, String resources, String extra) {
		return "<bswf:process-definition xmlns:bswf=\"urn:jbpm.org:jpdl-3.2\">" + nodes
			+ "<end-state name=\"end\" outctxt=\"end\"/><end-state name=\"enderr\" type=\"errorcontinue\" outctxt=\"enderr\"/>"
			+ "<resources>" + resources + "</resources><layout/><extra>" + extra + "</extra></bswf:process-definition>";
	}

	// an element named nam, with the given content and transitions "channel>target"
	static String El(String tag, String nam, String content, String... trs) {
		// Each "channel>target" becomes a transition named node + channel + "/" + index. For
		// example, El("fork", "f", "", "OK>t1", "OK>t2") yields "fOK/1" to t1 and "fOK/2" to t2.
		StringBuilder buf = new StringBuilder("<" + tag + " name=\"" + nam + "\">" + content);
		for (int i = 0; i < trs.length; i++) {
			String[] chTo = trs[i].split(">");
			buf.append("<transition name=\"" + nam + chTo[0] + "/" + (i + 1) + "\" to=\"" + chTo[1] + "\"/>");
		}
		return buf.append("</" + tag + ">").toString();
	}

	static String Task(String nam, String result, String... trs) {
		// The tests pass null, "wait" (then await a trigger) or "Error" (then expect the Error
		// transition).
		return El("node", nam, "<action class=\"wctask\">" + (result != null ? "<result>" + result + "</result>" : "")
			+ "</action>", trs);
	}

	static String Start(String to) {
		return El("start-state", "start", "", "OK>" + to);
	}

	String Submit(String wf) throws Exception {
		return iEngine.SubmitWF(Parse(wf), "wcjob", (String) null);
	}

	/**
	 * Polls for about 30 seconds: 300 tries, 100 ms apart. Only the prefix must match, so
	 * "WFDeleted:" + id matches whatever node id follows.
	 */
	void WaitFor(String evStart) throws Exception {
		for (int i = 0; i < 300; i++) {
			synchronized (iEvents) {
				for (String ev : iEvents) {
					if (ev.startsWith(evStart)) {
						return;
					}
				}
			}
			Thread.sleep(100);
		}
		fail("no event " + evStart + " in " + iEvents);
	}

	// waits until the wf ran to its end and returns the "place=data" of its end tokens
	List<String> Ended(String wfId) throws Exception {
		// The WFDeleted event marks the end of the instance, and the end tokens are then read from
		// what WF_TTestHost recorded under the id.
		WaitFor("WFDeleted:" + wfId);
		return WF_TTestHost.sEnded.get(wfId);
	}

	String WaitForTrigger(String wfId) throws Exception {
		// Gives up after about 30 seconds and returns null, so a caller fails later on the missing
		// trigger.
		for (int i = 0; i < 300 && !WF_TTestHost.sTriggers.containsKey(wfId); i++) {
			Thread.sleep(100);
		}
		return WF_TTestHost.sTriggers.get(wfId);
	}

	/**
	 * FireTrigger takes a list of trigger ids and a parallel list of results; the tests fire one
	 * at a time.
	 */
	static ArrayList<Object> List1(Object o) {
		ArrayList<Object> retval = new ArrayList<Object>(1);
		retval.add(o);
		return retval;
	}

	// the token elements of a place in a report
	static List<Element> Tokens(Document report, String node, String channel) {
		// Gathers the tokens of every place whose node and channel attributes both match, such as
		// "@Inp", "@Int", "OK" or "@Terminus".
		List<Element> retval = new ArrayList<Element>();
		NodeList places = report.getElementsByTagName("place");
		for (int i = 0; i < places.getLength(); i++) {
			Element pl = (Element) places.item(i);
			if (node.equals(pl.getAttribute("node")) && channel.equals(pl.getAttribute("channel"))) {
				NodeList tks = pl.getElementsByTagName("token");
				for (int j = 0; j < tks.getLength(); j++) {
					retval.add((Element) tks.item(j));
				}
			}
		}
		return retval;
	}

	// a grouped data "[a|b]" with its parts sorted
	static String Sorted(String v) {
		// Parallel branches finish in any order, so their group is sorted before comparing:
		// "x=[in,t2|in,t1],t3" becomes "x=[in,t1|in,t2],t3". v must contain a '[' before a ']'.
		int b = v.indexOf('[');
		int e = v.lastIndexOf(']');
		String[] parts = v.substring(b + 1, e).split("\\|");
		java.util.Arrays.sort(parts);
		return v.substring(0, b + 1) + String.join("|", parts) + v.substring(e);
	}

	static List<String> Sorted(List<String> lst) {
		// Sorts a copy and leaves the list passed in unchanged.
		List<String> retval = new ArrayList<String>(lst);
		Collections.sort(retval);
		return retval;
	}

	/**
	 * Token data grows with "in" and each node's name. The token t1 emits is the parent of the
	 * token waiting at t2, and after the instance ends the provider holds it no more.
	 */
	@Test
	public void RunsStartToEndWithEventsAndReport() throws Exception {
		String wfId = Submit(WF(Start("t1") + Task("t1", null, "OK>t2") + Task("t2", "wait", "OK>end")));
		String tr = WaitForTrigger(wfId);
		Document report = iEngine.GetWFReport(wfId);
		assertEquals("0", ((Element) report.getElementsByTagName("wf").item(0)).getAttribute("paused"));
		Element t1Out = Tokens(report, "t1", "OK").get(0);
		assertEquals("in,t1", t1Out.getElementsByTagName("tokendata").item(0).getTextContent());
		Element waiting = Tokens(report, "t2", "@Inp").get(0);
		assertEquals(t1Out.getAttribute("id"), waiting.getAttribute("parentid"));
		assertTrue(iEngine.FireTrigger(List1(tr), List1("signed")));
		assertEquals("[end@Terminus=in,t1,t2,signed]", Ended(wfId).toString());
		assertTrue(iEvents.contains("TkExecing:" + wfId + ":t1"));
		assertTrue(iEvents.contains("TkExeced:" + wfId + ":t2"));
		assertNull(iProvider.FetchWF(wfId));
	}

	@Test
	public void FiresTriggersOfAWFAgain() throws Exception {
		String wfId = Submit(WF(Start("t1") + Task("t1", "wait", "OK>end")));
		// Marking the trigger done before firing lets FireTriggersForWF find one trigger to fire;
		// "done" becomes part of the token data.
		WF_TTestHost.sDone.add(WaitForTrigger(wfId)); // the task got done while nobody listened
		assertEquals(1, iEngine.FireTriggersForWF(wfId));
		assertEquals("[end@Terminus=in,t1,done]", Ended(wfId).toString());
	}

	@Test
	public void ForksAndJoinsGrouped() throws Exception {
		String wfId = Submit(WF(Start("f") + El("fork", "f", "", "OK>t1", "OK>t2") + Task("t1", null, "OK>j")
			+ Task("t2", null, "OK>j") + El("join", "j", "<errorpolicy>failonerrors</errorpolicy>", "OK>t3", "Error>enderr")
			+ Task("t3", "wait", "OK>end")));
		String tr = WaitForTrigger(wfId);
		Document report = iEngine.GetWFReport(wfId);
		List<String> joined = new ArrayList<String>();
		for (Element tk : Tokens(report, "j", "@Inp")) {
			joined.add(tk.getAttribute("id"));
		}
		Element joiner = Tokens(report, "j", "@Int").get(0);
		assertEquals("joiner", joiner.getAttribute("producer"));
		List<String> parents = new ArrayList<String>();
		NodeList lst = joiner.getElementsByTagName("parent");
		for (int i = 0; i < lst.getLength(); i++) {
			parents.add(((Element) lst.item(i)).getAttribute("id"));
		}
		assertEquals(2, parents.size());
		assertEquals(Sorted(joined), Sorted(parents));
		assertEquals(joiner.getAttribute("id"), Tokens(report, "j", "OK").get(0).getAttribute("parentid"));
		iEngine.FireTrigger(List1(tr), List1("ok"));
		assertEquals("end@Terminus=[in,t1|in,t2],t3,ok", Sorted(Ended(wfId).get(0)));
	}

	@Test
	public void JoinsUngrouped() throws Exception {
		String wfId = Submit(WF(Start("f") + El("fork", "f", "", "OK>t1", "OK>t2") + Task("t1", null, "OK>j")
			+ Task("t2", null, "OK>j") + El("join", "j", "<errorpolicy>ignoreerrors</errorpolicy><grouped>0</grouped>", "OK>t3")
			+ Task("t3", "wait", "OK>end")));
		Document report = null;
		// Polls up to about 10 seconds until both tokens have left the join.
		for (int i = 0; i < 100 && (report == null || Tokens(report, "j", "OK").size() < 2); i++) {
			Thread.sleep(100);
			report = iEngine.GetWFReport(wfId);
		}
		// each collected token goes on by itself
		List<String> joined = new ArrayList<String>();
		for (Element tk : Tokens(report, "j", "@Inp")) {
			joined.add(tk.getAttribute("id") + "=" + tk.getElementsByTagName("tokendata").item(0).getTextContent());
		}
		List<String> out = new ArrayList<String>();
		for (Element tk : Tokens(report, "j", "OK")) {
			out.add(tk.getAttribute("parentid") + "=" + tk.getElementsByTagName("tokendata").item(0).getTextContent());
		}
		// Without grouping, each token leaving on OK has a collected token as parent and carries
		// that token's data unchanged.
		assertEquals(Sorted(joined), Sorted(out));
		assertEquals(0, Tokens(report, "j", "@Int").size());
		iEngine.CancelWF(wfId, "done");
		Ended(wfId);
	}

	/**
	 * t2 fails in both runs and its token goes straight to enderr. The join's policy decides where
	 * t1's group goes: enderr under failonerrors, end under ignoreerrors.
	 */
	@Test
	public void JoinsWithErrorsByPolicy() throws Exception {
		String legs = Start("f") + El("fork", "f", "", "OK>t1", "OK>t2") + Task("t1", null, "OK>j")
			+ Task("t2", "Error", "OK>j", "Error>enderr");
		String failing = Submit(WF(legs + El("join", "j", "<errorpolicy>failonerrors</errorpolicy>", "OK>end", "Error>enderr")));
		assertEquals("[enderr@Terminus=[in,t1], enderr@Terminus=in,t2]", Sorted(Ended(failing)).toString());
		String ignoring = Submit(WF(legs + El("join", "j", "<errorpolicy>ignoreerrors</errorpolicy>", "OK>end", "Error>enderr")));
		assertEquals("[end@Terminus=[in,t1], enderr@Terminus=in,t2]", Sorted(Ended(ignoring)).toString());
	}

	/**
	 * The splitter cuts "a;b;c" of the input resource into three tokens. The collector either
	 * groups them into one token or, with grouped 0, lets each go on alone.
	 */
	@Test
	public void SplitsAndCollectsData() throws Exception {
		String input = "<resource id=\"input\"><doc>a;b;c</doc></resource>";
		String grouped = Submit(WF(Start("s") + El("node", "s", "<action class=\"wfconstruct-datasplitter\"/>", "OK>t1")
			+ Task("t1", null, "OK>c") + El("node", "c", "<action class=\"wfconstruct-datacollector\"><errorpolicy>failonerrors"
			+ "</errorpolicy></action>", "OK>end", "Error>enderr"), input, ""));
		assertEquals("end@Terminus=[a,t1|b,t1|c,t1]", Sorted(Ended(grouped).get(0)));
		String single = Submit(WF(Start("s") + El("node", "s", "<action class=\"wfconstruct-datasplitter\"/>", "OK>t1")
			+ Task("t1", null, "OK>c") + El("node", "c", "<action class=\"wfconstruct-datacollector\"><grouped>0</grouped>"
			+ "</action>", "OK>end", "Error>enderr"), input, ""));
		assertEquals("[end@Terminus=a,t1, end@Terminus=b,t1, end@Terminus=c,t1]", Sorted(Ended(single)).toString());
	}

	@Test
	public void SelectsMarkedTokens() throws Exception {
		String wfId = Submit(WF(Start("t1") + Task("t1", null, "OK>m")
			+ El("node", "m", "<action class=\"wfconstruct-tokenmarker\"><mark>x</mark></action>", "OK>t2")
			+ Task("t2", null, "OK>s")
			+ El("node", "s", "<action class=\"wfconstruct-markedtokenselector\"><mark>x</mark></action>", "OK>end")));
		// The selector's output carries the grouped data of the token marked at m, without t2's
		// addition.
		assertEquals("[end@Terminus=[in,t1]]", Ended(wfId).toString());
	}

	@Test
	public void RoutesManually() throws Exception {
		String wfId = Submit(WF(Start("t1") + Task("t1", null, "OK>r")
			+ El("node", "r", "<action class=\"wfconstruct-manualrouter\"/>", "Left>end", "Right>t2") + Task("t2", null, "OK>end")));
		String parentId = null;
		// Retries until a token waits at the router and RouteManually accepts its parent id;
		// "Right" sends it through t2.
		for (int i = 0; i < 100 && (parentId == null || !iEngine.RouteManually(parentId, "Right")); i++) {
			Thread.sleep(100);
			List<Element> waiting = Tokens(iEngine.GetWFReport(wfId), "r", "@Inp");
			parentId = waiting.isEmpty() ? null : waiting.get(0).getAttribute("parentid");
		}
		assertEquals("[end@Terminus=in,t1,t2]", Ended(wfId).toString());
	}

	@Test
	public void PausesAndResumes() throws Exception {
		String wfId = Submit(WF(Start("t1") + Task("t1", "wait", "OK>t2") + Task("t2", null, "OK>end")));
		String tr = WaitForTrigger(wfId);
		assertTrue(iEngine.PauseWF(wfId, true, true, "hold"));
		WaitFor("PauseTriggered:" + wfId);
		assertTrue(iEngine.isWFPaused(wfId));
		assertEquals("1", ((Element) iEngine.GetWFReport(wfId).getElementsByTagName("wf").item(0)).getAttribute("paused"));
		// While paused, t1 can finish on its trigger, but the host is asked to postpone t2. t2
		// runs only after the instance is unpaused.
		iEngine.FireTrigger(List1(tr), List1("ok"));
		for (int i = 0; i < 100 && !WF_TTestHost.sPostponed.contains("t2"); i++) {
			Thread.sleep(100);
		}
		assertTrue(WF_TTestHost.sPostponed.contains("t2"));
		assertTrue(iEngine.PauseWF(wfId, false, true, "go"));
		WaitFor("UnPaused:" + wfId);
		assertEquals("[end@Terminus=in,t1,ok,t2]", Ended(wfId).toString());
	}

	@Test
	public void PausesInAPauseState() throws Exception {
		// t1's error token reaches the pause state p, which pauses the instance and leaves the
		// token at p's "@Terminus".
		String wfId = Submit(WF(Start("t1") + Task("t1", "Error", "OK>end", "Error>p") + "<state name=\"p\" type=\"pause\"/>"));
		WaitFor("PauseTriggered:" + wfId);
		assertTrue(iEngine.isWFPaused(wfId));
		assertEquals(1, Tokens(iEngine.GetWFReport(wfId), "p", "@Terminus").size());
		iEngine.CancelWF(wfId, "operator");
		Ended(wfId);
	}

	@Test
	public void Cancels() throws Exception {
		String wfId = Submit(WF(Start("t1") + Task("t1", "wait", "OK>end")));
		String tr = WaitForTrigger(wfId);
		iEngine.PrepareWFCancelation(wfId);
		// Preparing the cancelation reaches the host as a cancel of the pending trigger.
		assertTrue(WF_TTestHost.sCanceled.contains(tr));
		assertTrue(iEngine.CancelWF(wfId, "operator"));
		// Cancelling leaves one end token at the engine's cancel end state, with no data.
		assertEquals("[externalcancel-end-state_3456@Terminus=null]", Ended(wfId).toString());
		WaitFor("ErrorStopTriggered:" + wfId);
		assertNull(iProvider.FetchWF(wfId));
	}

	@Test
	public void ReSubmitsFromAReport() throws Exception {
		String def = WF(Start("t1") + Task("t1", null, "OK>t2") + Task("t2", "wait", "OK>end"));
		String wfId = Submit(def);
		WaitForTrigger(wfId);
		Document report = iEngine.GetWFReport(wfId);
		iEngine.CancelWF(wfId, "relaunch");
		Ended(wfId);
		// The token that waited at t2 in the old report is the place the new instance starts from,
		// so t1 does not run again.
		String relaunch = Tokens(report, "t2", "@Inp").get(0).getAttribute("id");
		String wfId2 = iEngine.ReSubmitWF(Parse(def), "wcjob", null, report, new String[] {relaunch});
		iEngine.FireTrigger(List1(WaitForTrigger(wfId2)), List1("again"));
		assertEquals("[end@Terminus=in,t1,t2,again]", Ended(wfId2).toString());
	}

	@Test
	public void QueuesByPriority() throws Exception {
		WF_TTestHost.sOpen = false;
		String low = Submit(WF(Start("t1") + Task("t1", null, "OK>end"), "", "<priority>1</priority>"));
		String high = Submit(WF(Start("t1") + Task("t1", null, "OK>end"), "", "<priority>5</priority>"));
		// Queue entries print as (id,priority,node), highest priority first. Raising low to 9 puts
		// it ahead of high.
		assertEquals("[(" + high + ",5,start), (" + low + ",1,start)]", Queue().toString());
		iEngine.updateWFPriority(low, 9);
		assertEquals("[(" + low + ",9,start), (" + high + ",5,start)]", Queue().toString());
		WF_TTestHost.sOpen = true;
		Ended(low);
		Ended(high);
	}

	// the engine's queue, once both instances are in it
	Object Queue() throws Exception {
		for (int i = 0; i < 100; i++) {
			// Reads the queue from the engine's debug information, under "WorkPool2" then
			// "QueueContent".
			java.util.Collection q = (java.util.Collection) ((java.util.Hashtable) iEngine.getDebugInfo(true).get("WorkPool2")).get("QueueContent");
			if (q.size() >= 2) {
				return q;
			}
			Thread.sleep(100);
		}
		return null;
	}

	@Test
	public void SurvivesARestartOnDerby() throws Exception {
		// Tears down the in-memory setup first and restarts on a database on disk, which outlives
		// the engine. The timestamp gives each run a new directory.
		TearDown();
		String url = "jdbc:derby:" + new File("target/wfrestart" + System.currentTimeMillis()).getAbsolutePath();
		iEngine = StartEngine(url + ";create=true");
		String wfId = Submit(WF(Start("t1") + Task("t1", "wait", "OK>t2") + Task("t2", null, "OK>end")));
		String tr = WaitForTrigger(wfId);
		iEngine.Stop();
		iProvider.Stop();
		iProvider.CloseDown(0);
		// token ids are unique per minute of the engine's start: a restart in the same minute would repeat them
		String minute = new java.text.SimpleDateFormat("yyyyMMddHHmm").format(new java.util.Date());
		// Polls every 500 ms until the current minute differs from the one the trigger id starts
		// with.
		while (tr.startsWith(minute.substring(0, 12))) {
			Thread.sleep(500);
			minute = new java.text.SimpleDateFormat("yyyyMMddHHmm").format(new java.util.Date());
		}
		iEngine = StartEngine(url);
		// After the restart the token waiting at t1 is read back from the database, and its
		// trigger still fires.
		assertEquals(1, Tokens(iEngine.GetWFReport(wfId), "t1", "@Inp").size());
		iEngine.FireTrigger(List1(tr), List1("late"));
		assertEquals("[end@Terminus=in,t1,late,t2]", Ended(wfId).toString());
	}

	@Test
	public void RefusesABadDefinition() throws Exception {
		try {
			// A task whose only transition leads back to itself is refused at submit time with a
			// loop message.
			Submit(WF(Start("t1") + Task("t1", null, "OK>t1")));
			fail("loop accepted");
		} catch (WF_EBadWFDefinitionException e) {
			assertEquals("[Loop(1) detected at t1 type:wctask]", e.getMessages().toString());
		}
	}

	@Test
	public void StopsInAnErrorEndState() throws Exception {
		String wfId = Submit(WF(Start("t1") + Task("t1", "Error", "OK>end", "Error>stop")
			+ "<end-state name=\"stop\" type=\"errorstop\"/>"));
		// An "errorstop" end state ends the instance with its token there and raises an
		// ErrorStopTriggered event.
		assertEquals("[stop@Terminus=in,t1]", Ended(wfId).toString());
		WaitFor("ErrorStopTriggered:" + wfId);
	}

	@Test
	public void CancelsWhenTokensCannotBePersisted() throws Exception {
		// With the provider's limit at 3 tokens per instance, the run ends with no end tokens and
		// an ErrorStopTriggered event.
		iProvider.setMaxTokensPerWF(3);
		String wfId = Submit(WF(Start("t1") + Task("t1", null, "OK>t2") + Task("t2", null, "OK>end")));
		assertEquals("[]", Ended(wfId).toString());
		WaitFor("ErrorStopTriggered:" + wfId);
	}

	@Test
	public void RunsAWFWithoutResources() throws Exception {
		// The empty resources element is removed entirely, so the definition has no resources
		// element at all.
		String wfId = Submit(WF(Start("t1") + Task("t1", null, "OK>end")).replace("<resources></resources>", ""));
		assertEquals("[end@Terminus=in,t1]", Ended(wfId).toString());
	}
}
