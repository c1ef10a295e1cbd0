/*
 * Stand-in for the browser's Java plug-in and the WebCenter page that host the workflow editor applet
 * (WCWF_TApplet): it hands the applet its parameters (AppletStub), is its AppletContext (showDocument prints
 * the URL it is asked to show) and the page's window object (JSObject: the page's JavaScript function
 * toggleFullScreen() maximises or restores the window), puts the applet in a window, calls init() and start(),
 * and does the page's part: buttons that call the applet's public saveWorkflow(), clearWorkflow(), sizeToFit()
 * and isDirty(). The arguments are the applet's parameters as name=value: ServerURL, tasktypeid, taskid,
 * sessionid or username and password, canedit, autorefresh, debug, template, project, userlang, mastertask,
 * startstatus; codebase=URL stands for the page's applet tag's codebase (by default ServerURL).
 *   java -cp ... com.dorviza.webcenter.stubs.WCWF_TAppletHost ServerURL=http://127.0.0.1:8080/WebCenter tasktypeid=00001_0000000015 username=admin password=admin
 */
package com.dorviza.webcenter.stubs;

import com.dorviza.webcenter.wfe.ui.WCWF_TApplet;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

public class WCWF_TAppletHost extends JSObject implements AppletStub, AppletContext {

	private Hashtable<String, String> iParams = new Hashtable<String, String>();
	private Hashtable<String, Object> iMembers = new Hashtable<String, Object>();
	private Hashtable<String, InputStream> iStreams = new Hashtable<String, InputStream>();
	private List<URL> iShown = Collections.synchronizedList(new ArrayList<URL>());
	private URL iCodeBase;
	private URL iDocumentBase;
	private WCWF_TApplet iApplet;
	private JFrame iFrame;
	private JLabel iStatus;
	private Rectangle iRestoreBounds;
	private boolean iActive = false;

	public WCWF_TAppletHost(String[] args) throws MalformedURLException {
		for (String a : args) {
			int eq = a.indexOf('=');
			if (eq > 0) {
				iParams.put(a.substring(0, eq), a.substring(eq + 1));
			}
		}
		String base = iParams.containsKey("codebase") ? iParams.get("codebase") : iParams.get("ServerURL");
		if (base != null) {
			iCodeBase = new URL(base.endsWith("/") ? base : base + "/");
			String page = iParams.containsKey("taskid") ? "projdetailswctaskdetailsworkflow.jsp?curProjTaskID=" + iParams.get("taskid")
					: "wctasktypedetailsworkflow.jsp?taskTypeID=" + iParams.get("tasktypeid");
			iDocumentBase = new URL(iCodeBase, page);
		}
	}

	/** the properties that the program reads from its host: the user's language, and the client root (setting
	 * bg.client.root, by default stubs/client) whose dat/locale holds the applet's own string databases */
	public void SetSystemProperties() {
		System.setProperty("user.language", iParams.containsKey("userlang") ? iParams.get("userlang") : "en");
		if (System.getProperty("bg.client.root") == null) {
			System.setProperty("bg.client.root", "stubs/client");
		}
		com.ralletor.bg.core.server.Localization.Loc.SetContextProperties(System.getProperties());
	}

	/** builds the page's window with the applet in it, shows it and starts the applet */
	public void Open() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				iApplet = new WCWF_TApplet();
				iApplet.setStub(WCWF_TAppletHost.this);
				iApplet.setPreferredSize(new Dimension(Integer.getInteger("applet.width", 1100), Integer.getInteger("applet.height", 680)));
				iFrame = new JFrame("WebCenter - workflow editor (applet host stand-in)");
				iFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
				iFrame.getContentPane().add(iApplet, BorderLayout.CENTER);
				iFrame.getContentPane().add(PagePanel(), BorderLayout.SOUTH);
				iFrame.addWindowListener(new WindowAdapter() {
					@Override
					public void windowClosed(WindowEvent e) {
						Close();
					}
				});
				iFrame.pack();
				iFrame.setLocation(0, 0);
				iFrame.setVisible(true);
			}
		});
		iApplet.init();
		iApplet.start();
		// Marked active only after start(), so isActive() is false while start() runs, unlike the
		// plug-in, which marks the applet active just before start().
		iActive = true;
		// as the plug-in, lay the started applet out (after what start() put on the event queue)
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				iApplet.validate();
				iApplet.repaint();
			}
		});
	}

	// the page's part: the buttons of the WebCenter page around the applet
	private JPanel PagePanel() {
		JPanel page = new JPanel();
		JButton save = new JButton("Save");
		save.addActionListener(e -> iApplet.saveWorkflow());
		JButton clear = new JButton("Clear");
		clear.addActionListener(e -> ShowStatus("clearWorkflow: " + iApplet.clearWorkflow()));
		JButton fit = new JButton("Size to fit");
		fit.addActionListener(e -> iApplet.sizeToFit());
		JButton dirty = new JButton("Is dirty?");
		dirty.addActionListener(e -> ShowStatus("isDirty: " + iApplet.isDirty()));
		JButton full = new JButton("Full screen");
		full.addActionListener(e -> ToggleFullScreen());
		iStatus = new JLabel(" ");
		page.add(save);
		page.add(clear);
		page.add(fit);
		page.add(dirty);
		page.add(full);
		page.add(iStatus);
		return page;
	}

	private void ShowStatus(String s) {
		System.out.println("page: " + s);
		if (iStatus != null) {
			iStatus.setText(s);
		}
	}

	public void Close() {
		if (iActive) {
			iActive = false;
			iApplet.stop();
			iApplet.destroy();
		}
		if (iFrame != null) {
			iFrame.dispose();
		}
	}

	public WCWF_TApplet getApplet() {
		return iApplet;
	}

	public JFrame getFrame() {
		return iFrame;
	}

	/** the URLs that the applet asked the page to show */
	public List<URL> getShownDocuments() {
		return iShown;
	}

	// the page's JavaScript function toggleFullScreen(): maximises the window, or restores it
	private void ToggleFullScreen() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (iRestoreBounds == null) {
					iRestoreBounds = iFrame.getBounds();
					if (Toolkit.getDefaultToolkit().isFrameStateSupported(Frame.MAXIMIZED_BOTH)) {
						iFrame.setExtendedState(Frame.MAXIMIZED_BOTH);
					}
					iFrame.setBounds(GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds());
				} else {
					iFrame.setExtendedState(Frame.NORMAL);
					iFrame.setBounds(iRestoreBounds);
					iRestoreBounds = null;
				}
				iFrame.validate();
				ShowStatus(iRestoreBounds == null ? "restored" : "full screen");
			}
		});
	}

	// <editor-fold desc="AppletStub">
	public boolean isActive() {
		return iActive;
	}

	public URL getDocumentBase() {
		return iDocumentBase;
	}

	public URL getCodeBase() {
		return iCodeBase;
	}

	public String getParameter(String name) {
		return iParams.get(name);
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public void appletResize(int width, int height) {
		iApplet.setPreferredSize(new Dimension(width, height));
		iFrame.pack();
	}
	// </editor-fold>

	// <editor-fold desc="AppletContext">
	public AudioClip getAudioClip(URL url) {
		return Applet.newAudioClip(url);
	}

	public Image getImage(URL url) {
		return Toolkit.getDefaultToolkit().getImage(url);
	}

	public Applet getApplet(String name) {
		return name != null && name.equals(iParams.get("name")) ? iApplet : null;
	}

	public Enumeration<Applet> getApplets() {
		return Collections.enumeration(Collections.<Applet>singletonList(iApplet));
	}

	public void showDocument(URL url) {
		showDocument(url, "_self");
	}

	public void showDocument(URL url, String target) {
		// Unlike a browser, this only records and prints the URL and never leaves the page.
		iShown.add(url);
		System.out.println("showDocument(" + target + "): " + url);
		ShowStatus("showDocument: " + url);
	}

	public void showStatus(String status) {
		ShowStatus(status);
	}

	public void setStream(String key, InputStream stream) {
		if (stream == null) {
			iStreams.remove(key);
		} else {
			iStreams.put(key, stream);
		}
	}

	public InputStream getStream(String key) {
		return iStreams.get(key);
	}

	public Iterator<String> getStreamKeys() {
		return iStreams.keySet().iterator();
	}
	// </editor-fold>

	// <editor-fold desc="JSObject: the page's window">
	public Object call(String name, Object... args) throws JSException {
		if (name.equals("toggleFullScreen")) {
			ToggleFullScreen();
			return null;
		}
		throw new JSException("The page has no function " + name);
	}

	public Object eval(String script) throws JSException {
		// Only a call of a page function without arguments, such as "toggleFullScreen();", is
		// understood; the plug-in would run any script.
		String s = script.trim();
		if (s.endsWith(";")) {
			s = s.substring(0, s.length() - 1).trim();
		}
		if (s.endsWith("()")) {
			return call(s.substring(0, s.length() - 2).trim());
		}
		throw new JSException("The page cannot run " + script);
	}

	public Object getMember(String name) throws JSException {
		// Members are a plain map holding only what setMember or setSlot stored; a name never
		// stored gives null.
		return iMembers.get(name);
	}

	public void setMember(String name, Object value) throws JSException {
		iMembers.put(name, value);
	}

	public void removeMember(String name) throws JSException {
		iMembers.remove(name);
	}

	public Object getSlot(int index) throws JSException {
		return iMembers.get(Integer.toString(index));
	}

	public void setSlot(int index, Object value) throws JSException {
		iMembers.put(Integer.toString(index), value);
	}
	// </editor-fold>

	public static void main(String[] args) throws Exception {
		WCWF_TAppletHost host = new WCWF_TAppletHost(args);
		host.SetSystemProperties();
		host.Open();
	}
}
