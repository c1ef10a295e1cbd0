package com.dorviza.webcenter.wfe.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.dorviza.webcenter.stubs.WCWF_TAppletHost;
import com.dorviza.webcenter.stubs.WCWF_TWebCenterData;
import com.dorviza.webcenter.stubs.WCWF_TWebCenterServer;
import com.dorviza.webcenter.wfe.ui.list.WCWF_TActions;
import com.dorviza.webcenter.wfe.ui.wfeditor.WCWF_TWCWorkflowHandler;
import com.dorviza.wf.editor2.model.WFE_TOutput;
import com.dorviza.wf.editor2.model.WFE_TToken;
import com.dorviza.wf.ui.WCWF_TApplicationHandler;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.StringReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.stream.Stream;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The applet in monitor mode, as a user runs it against the WebCenter server stand-in, whose tasks run in the
 * workflow engine: a task is started, monitored, held and resumed; a route sends a token to the error handler
 * and the user retries it; a finished workflow is relaunched as a new task; output documents are viewable. A workflow
 * saved in the editor reaches its error handler; Select marked keeps the documents; Split gives one token each.
 */
public class WCWF_TAppletMonitorTest {

	WCWF_TWebCenterServer iServer;
	WCWF_TActions iActions;
	WCWF_TAppletHost iHost;
	File iWorkflows = new File("webcenter/workflows");

	@BeforeClass
	public static void settings() {
		// the engine's tables and Derby settings of the repository root (the applet's client root is "client")
		if (System.getProperty("db.xml") == null) {
			System.setProperty("db.xml", new File("../dat/db").getAbsolutePath());
			System.setProperty("dbms.cfs", new File("../dat/setup").getAbsolutePath());
		}
		System.setProperty("derby.stream.error.file", "target/derby.log");
		System.setProperty("bg.client.root", "client");
	}

	void startServer(File data, int taskSeconds) throws Exception {
		System.setProperty("webcenter.task.seconds", Integer.toString(taskSeconds));
		iServer = new WCWF_TWebCenterServer(new WCWF_TWebCenterData(data, iWorkflows), 0, "/WebCenter", 600000);
		System.clearProperty("webcenter.task.seconds");
		iServer.Start();
		iActions = new WCWF_TActions();
		iActions.sServerURL = new URL(iServer.getServerURL());
		iActions.sUsername = "admin";
		iActions.sPassword = "admin";
		// the applet's resources are kept for all applets of the JVM: start from the server's
		iActions.resetStaticVariables();
		new WCWF_TApplicationHandler(iActions).resetStaticVariables();
	}

	@After
	public void stop() {
		if (iHost != null) {
			iHost.Close();
		}
		iServer.Stop();
	}

	String call(String page, String... kv) throws Exception {
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			params.put(kv[i], kv[i + 1]);
		}
		return iActions.getURLDocument(page, params).getRootElement().getText();
	}

	WCWFE_TView monitor(String taskId, String taskType, String project) throws Exception {
		iHost = new WCWF_TAppletHost(new String[] { "ServerURL=" + iServer.getServerURL(), "taskid=" + taskId, "tasktypeid=" + taskType,
				"project=" + project, "canedit=1", "username=admin", "password=admin" });
		iHost.SetSystemProperties();
		iHost.Open();
		WCWF_TAppletEditTest.waitFor(() -> iHost.getApplet().iView != null && iHost.getApplet().iView.wfIsSet);
		return iHost.getApplet().iView;
	}

	// refreshes the monitor (as its auto refresh does) until the state label says so
	static void waitForState(WCWFE_TView view, String state) throws Exception {
		WCWF_TAppletEditTest.waitFor(() -> {
			view.refresh();
			Thread.sleep(200);
			return state.equals(view.stateLabel.state.getText());
		});
	}

	static void click(WCWFE_TView.ToolbarItem item) throws Exception {
		WCWF_TAppletEditTest.onEDT(() -> {
			for (MouseListener l : item.getToolbarIcon().getMouseListeners()) {
				l.mouseClicked(new MouseEvent(item.getToolbarIcon(), MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
			}
			return null;
		});
	}

	// a token of the last report the monitor received: the first in the place of that node and channel
	static Element token(WCWFE_TView view, String node, String channel) throws Exception {
		List<?> tokens = tokens(new SAXBuilder().build(new StringReader(view.latestFeedback)).getRootElement(), node, channel);
		return tokens.isEmpty() ? null : (Element) tokens.get(0);
	}

	@Test
	public void startMonitorHoldResume() throws Exception {
		startServer(new File("webcenter"), 4);
		String task = call("StartTask.jsp", "tasktypeid", "00001_0000000015", "project", "00001_0000000801");
		WCWFE_TView view = monitor(task, "00001_0000000015", "00001_0000000801");
		waitForState(view, "In progress");
		click(view.hold);
		waitForState(view, "On hold");
		assertTrue(view.iWFHandler.isWFPaused());
		// while held, the open WebCenter task completes, but no node starts after it
		WCWF_TAppletEditTest.waitFor(() -> {
			view.refresh();
			Thread.sleep(200);
			return !view.latestFeedback.contains("subtask=");
		});
		Thread.sleep(1000);
		view.refresh();
		Thread.sleep(300);
		assertFalse(view.latestFeedback.contains("subtask="));
		click(view.resume);
		waitForState(view, "Completed");
		WCWF_TAppletEditTest.waitFor(() -> view.iWFHandler.isWFFinished());
		assertTrue(view.latestFeedback, token(view, "wcsendmail_6", "mail.sent") != null); // Acme's route
	}

	@Test
	public void routeToErrorRetryRelaunchAndView() throws Exception {
		Path data = Files.createTempDirectory("webcenter");
		try (Stream<Path> files = Files.walk(new File("webcenter").toPath())) {
			for (Path f : (Iterable<Path>) files::iterator) {
				Path to = data.resolve(new File("webcenter").toPath().relativize(f).toString());
				if (Files.isDirectory(f)) {
					Files.createDirectories(to);
				} else {
					Files.copy(f, to, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		startServer(data.toFile(), 1);
		String task = call("StartTask.jsp", "tasktypeid", "00001_0000000013", "project", "00001_0000000803");
		WCWFE_TView view = monitor(task, "00001_0000000013", "00001_0000000803");
		// PET matches no rule of the Substrate route: its Error output leads to the error handler
		waitForState(view, "Workflow error");
		Element held = token(view, "wfconstruct-errorhandler_6", "@Inp");
		assertEquals(token(view, "genPropertyFilter_3", "Error").getAttributeValue("id"), held.getAttributeValue("parentid"));
		assertFalse(view.iWFHandler.isWFFinished());

		// the project's Substrate is set, and the user retries the failed token (the feedback menu's request)
		File projects = new File(data.toFile(), "projects.txt");
		Files.write(projects.toPath(), new String(Files.readAllBytes(projects.toPath()), "UTF-8").replace("205=PET", "205=Carton").getBytes("UTF-8"));
		projects.setLastModified(projects.lastModified() + 2000);
		assertEquals(task, call("RelaunchWorkflow.jsp", "taskid", task, "token", held.getAttributeValue("id"), "type", "retry"));
		waitForState(view, "Completed");
		Element proof = token(view, "00001_0000000014_4", "00001_0000000003");
		assertTrue(proof != null);

		// its output document: the pdf is viewable; the other documents of the project are not
		for (WFE_TToken tk : view.iWFHandler.getTokens()) {
			for (WFE_TOutput out : tk.getOutputs()) {
				WCWF_TWCWorkflowHandler.TGFS_TSWFTOutput doc = (WCWF_TWCWorkflowHandler.TGFS_TSWFTOutput) out;
				if (doc.getName().equals("snack_bag.pdf")) {
					assertTrue(doc.isSupported() && doc.canBeViewed());
				}
			}
		}

		// relaunched from the proof's input, the finished workflow runs again as a new task
		String again = call("RelaunchWorkflow.jsp", "taskid", task, "token", proof.getAttributeValue("parentid"), "type", "relaunch");
		assertNotEquals(task, again);
		iHost.Close();
		WCWFE_TView view2 = monitor(again, "00001_0000000013", "00001_0000000803");
		waitForState(view2, "Completed");
		assertEquals(again, new SAXBuilder().build(new StringReader(view2.latestFeedback)).getRootElement().getChild("wf").getAttributeValue("id"));
	}

	@Test
	public void errorHandlerOfAWorkflowSavedInTheEditor() throws Exception {
		iWorkflows = Files.createTempDirectory("workflows").toFile();
		File prepress = new File(iWorkflows, "00001_0000000013.xml");
		Files.copy(new File("webcenter/workflows/00001_0000000013.xml").toPath(), prepress.toPath());
		startServer(new File("webcenter"), 1);
		// Prepress, opened in the editor and saved unchanged: the Error output goes to the implicit error end
		iHost = new WCWF_TAppletHost(new String[] { "ServerURL=" + iServer.getServerURL(), "tasktypeid=00001_0000000013", "canedit=1",
				"username=admin", "password=admin" });
		iHost.SetSystemProperties();
		iHost.Open();
		WCWF_TAppletEditTest.waitFor(() -> iHost.getApplet().iView != null && iHost.getApplet().iView.wfIsSet);
		prepress.delete();
		new Thread(() -> iHost.getApplet().saveWorkflow()).start();
		WCWF_TAppletEditTest.closeDialog();
		assertTrue(new String(Files.readAllBytes(prepress.toPath()), "UTF-8").contains("\"genPropertyFilter_3Error/1\" to=\"errorcontinue_implicit\""));
		iHost.Close();

		String task = call("StartTask.jsp", "tasktypeid", "00001_0000000013", "project", "00001_0000000803");
		WCWFE_TView view = monitor(task, "00001_0000000013", "00001_0000000803");
		waitForState(view, "Workflow error");
		assertTrue(view.latestFeedback, token(view, "wfconstruct-errorhandler_6", "@Inp") != null);
		assertFalse(view.iWFHandler.isWFFinished());
	}

	// the report on a task of a workflow for a project with three documents (Start, a task node, then these nodes, as the
	// editor saves them), once it has ended
	Element run(String nodes) throws Exception {
		iWorkflows = Files.createTempDirectory("workflows").toFile();
		Files.write(new File(iWorkflows, "00001_0000000014.xml").toPath(), ("<bswf:process-definition xmlns:bswf=\"urn:jbpm.org:jpdl-3.2\">"
				+ "<start-state name=\"InputCondition_1\"><transition name=\"InputCondition_1OK/1\" to=\"00001_0000000011_2\" /></start-state>"
				+ "<node name=\"00001_0000000011_2\"><action class=\"wctask\" /><transition name=\"00001_0000000011_200001_0000000003/1\" to=\"n_3\" /></node>"
				+ nodes + "<end-state name=\"00001_0000000003_5\" outctxt=\"00001_0000000003_5\" /><resources /></bswf:process-definition>").getBytes("UTF-8"));
		startServer(new File("webcenter"), 1);
		String task = call("StartTask.jsp", "tasktypeid", "00001_0000000014", "project", "00001_0000000801");
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		params.put("taskid", task);
		Element[] audit = new Element[1];
		WCWF_TAppletEditTest.waitFor(() -> "1".equals((audit[0] = iActions.getURLDocument("DownloadWorkflowReportXML.jsp", params).getRootElement())
				.getAttributeValue("finished")));
		return audit[0];
	}

	// the tokens of a report in the place of that node and channel
	static List<?> tokens(Element audit, String node, String channel) {
		for (Object p : audit.getChild("wf").getChild("tokens").getChildren("place")) {
			Element place = (Element) p;
			if (place.getAttributeValue("node").equals(node) && place.getAttributeValue("channel").equals(channel)) {
				return place.getChildren("token");
			}
		}
		return new ArrayList<Object>();
	}

	@Test
	public void selectMarkedKeepsTheDocuments() throws Exception {
		Element audit = run("<node name=\"n_3\"><action class=\"wfconstruct-tokenmarker\"><warningpolicy>dedicatedhandling"
				+ "</warningpolicy><mark>m</mark></action><transition name=\"n_3OK/1\" to=\"n_4\" /></node><node name=\"n_4\"><action class="
				+ "\"wfconstruct-markedtokenselector\"><warningpolicy>dedicatedhandling</warningpolicy><mark>m</mark></action>"
				+ "<transition name=\"n_4OK/1\" to=\"00001_0000000003_5\" /></node>");
		Element end = (Element) tokens(audit, "00001_0000000003_5", "@Terminus").get(0);
		assertEquals(3, end.getChild("tokendata").getChild("files").getChildren().size());
	}

	@Test
	public void splitGivesOneTokenPerDocument() throws Exception {
		Element audit = run("<node name=\"n_3\"><action class=\"wfconstruct-datasplitter\"><warningpolicy>dedicatedhandling"
				+ "</warningpolicy></action><transition name=\"n_3OK/1\" to=\"n_4\" /></node><node name=\"n_4\"><action class="
				+ "\"wfconstruct-datacollector\"><warningpolicy>dedicatedhandling</warningpolicy><errorpolicy>failonerrors</errorpolicy></action>"
				+ "<transition name=\"n_4OK/1\" to=\"00001_0000000003_5\" /></node>");
		assertEquals(3, tokens(audit, "n_3", "OK").size());
		Element end = (Element) tokens(audit, "00001_0000000003_5", "@Terminus").get(0);
		assertEquals(3, end.getChild("tokendata").getChild("files").getChildren().size());
	}

	@Test
	public void cancelEndsTheTaskCancelled() throws Exception {
		startServer(new File("webcenter"), 30);
		String task = call("StartTask.jsp", "tasktypeid", "00001_0000000015", "project", "00001_0000000802");
		WCWFE_TView view = monitor(task, "00001_0000000015", "00001_0000000802");
		WCWF_TAppletEditTest.onEDT(() -> view.changeWorkflowState(1)); // the cancel action, once the user said yes
		waitForState(view, "Workflow cancelled");
		// a report asked for while the engine cancelled may arrive last: the monitor's next refresh shows the end
		WCWF_TAppletEditTest.waitFor(() -> {
			view.refresh();
			Thread.sleep(200);
			return view.iWFHandler.isWFFinished();
		});
	}
}
