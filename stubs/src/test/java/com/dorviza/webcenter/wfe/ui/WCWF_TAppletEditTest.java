package com.dorviza.webcenter.wfe.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorviza.webcenter.stubs.WCWF_TAppletHost;
import com.dorviza.webcenter.stubs.WCWF_TWebCenterData;
import com.dorviza.webcenter.stubs.WCWF_TWebCenterServer;
import com.dorviza.webcenter.wfe.ui.list.WCWF_TTicketMonitor;
import com.dorviza.webcenter.wfe.ui.wfeditor.WCWF_ITaskProxy;
import com.dorviza.wf.editor2.model.WFE_INode;
import com.dorviza.wf.editor2.model.WFE_TWFNode;

import java.awt.Point;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The applet in edit mode, as a user runs it: the applet host stand-in opens a task type's workflow from the
 * WebCenter server stand-in; the user adds a node and saves; reopened, the workflow shows the node. A lost
 * session sends the user to the login page (last: the applet's resources, kept for all applets of the JVM, are
 * then reset without a session).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WCWF_TAppletEditTest {

	static WCWF_TWebCenterServer sServer;
	static File sWorkflows;

	@BeforeClass
	public static void startServer() throws Exception {
		sWorkflows = Files.createTempDirectory("workflows").toFile();
		sServer = new WCWF_TWebCenterServer(new WCWF_TWebCenterData(new File("webcenter"), sWorkflows), 0, "/WebCenter", 600000);
		sServer.Start();
		System.setProperty("bg.client.root", "client");
	}

	@AfterClass
	public static void stopServer() {
		sServer.Stop();
	}

	static WCWF_TAppletHost open(WCWF_TWebCenterServer server) throws Exception {
		WCWF_TAppletHost host = new WCWF_TAppletHost(new String[] { "ServerURL=" + server.getServerURL(), "tasktypeid=00001_0000000012",
				"canedit=1", "username=admin", "password=admin" });
		host.SetSystemProperties();
		host.Open();
		waitFor(() -> view(host) != null && view(host).wfIsSet);
		return host;
	}

	static WCWFE_TView view(WCWF_TAppletHost host) {
		return host.getApplet().iView;
	}

	static <T> T onEDT(Callable<T> c) throws Exception {
		Object[] r = new Object[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				r[0] = c.call();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		@SuppressWarnings("unchecked")
		T t = (T) r[0];
		return t;
	}

	static void waitFor(Callable<Boolean> c) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!c.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}

	// the applet's message box, closed as the user clicks OK
	static void closeDialog() throws Exception {
		waitFor(() -> onEDT(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && !(w instanceof WCWF_TProgressDialog)) {
					w.dispose();
					return true;
				}
			}
			return false;
		}));
	}

	// the applet's confirm dialog, answered Yes
	static void answerYes() throws Exception {
		waitFor(() -> onEDT(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
					((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).setValue(JOptionPane.YES_OPTION);
					return true;
				}
			}
			return false;
		}));
	}

	static List<String> nodeTypes(WCWF_TAppletHost host) throws Exception {
		return onEDT(() -> {
			List<String> types = new ArrayList<String>();
			for (WFE_INode n : host.getApplet().iView.iWFHandler.getNodes()) {
				types.add(((WFE_TWFNode) n).getType());
			}
			return types;
		});
	}

	@Test
	public void editSaveReopen() throws Exception {
		WCWF_TAppletHost host = open(sServer);
		WCWFE_TView view = view(host);
		assertEquals(2, nodeTypes(host).size()); // no stored workflow: the empty one, start and end
		assertTrue(view.isDirty());

		onEDT(() -> {
			WCWF_ITaskProxy mail = WCWF_TTicketMonitor.getRegisteredInstance(view.iContext).getTicketProxy("wcsendmail");
			view.iWFHandler.addNode(new WCWF_ITaskProxy[] { mail }, new Point(300, 200), false);
			return null;
		});
		new Thread(() -> host.getApplet().saveWorkflow()).start();
		closeDialog();
		waitFor(() -> !host.getApplet().isDirty());
		assertTrue(new File(sWorkflows, "00001_0000000012.xml").isFile());
		host.Close();

		WCWF_TAppletHost again = open(sServer);
		assertTrue(nodeTypes(again).contains("wcsendmail"));
		assertFalse(again.getApplet().isDirty());

		// cleared, then saved again: the save stores the workflow
		new Thread(() -> again.getApplet().clearWorkflow()).start();
		answerYes();
		waitFor(() -> !new File(sWorkflows, "00001_0000000012.xml").exists());
		new Thread(() -> again.getApplet().saveWorkflow()).start();
		closeDialog();
		assertTrue(new File(sWorkflows, "00001_0000000012.xml").isFile());
		again.Close();
	}

	@Test
	public void keyOfPanIsFoundFromTheView() throws Exception {
		WCWF_TAppletHost host = open(sServer);
		// Space, as Swing looks it up from the focused view inside the applet
		assertTrue(onEDT(() -> SwingUtilities.processKeyBindings(new KeyEvent(view(host).iWFHandler.getView(), KeyEvent.KEY_PRESSED,
				System.currentTimeMillis(), 0, KeyEvent.VK_SPACE, ' '))));
		host.Close();
	}

	@Test
	public void lostSessionShowsTheLoginPage() throws Exception {
		WCWF_TWebCenterServer server = new WCWF_TWebCenterServer(new WCWF_TWebCenterData(new File("webcenter"), sWorkflows), 0, "/WebCenter", 1000);
		server.Start();
		WCWF_TAppletHost host = open(server);
		Thread.sleep(1500); // the session expires
		onEDT(() -> {
			view(host).reloadResources();
			return null;
		});
		waitFor(() -> !host.getShownDocuments().isEmpty());
		String url = host.getShownDocuments().get(0).toString();
		assertTrue(url, url.startsWith(server.getServerURL() + "/login.jsp?"));
		assertTrue(url, url.contains("urlwanted=") && url.contains("wctasktypedetailsworkflow.jsp"));
		host.Close();
		server.Stop();
	}
}
