/*
 * Builds a workflow editor in a visible frame and drives it with synthetic mouse and key events.
 * open starts one local server and one set of actions per JVM, builds the handler, view and scroll
 * pane on the event thread and loads the workflow; tests then steer the view with mouse, click,
 * drag and key, read results with save, node and edge, and call close. Each step runs through edt,
 * which also waits for what the step queued and rethrows its failures on the test thread.
 */
package com.dorviza.wf.editor2;

import com.dorviza.webcenter.wfe.ui.WCWF_IErrorReporter;
import com.dorviza.webcenter.wfe.ui.WCWF_IURLOpener;
import com.dorviza.webcenter.wfe.ui.WCWF_IViewContext;
import com.dorviza.webcenter.wfe.ui.list.WCWF_TActions;
import com.dorviza.webcenter.wfe.ui.wfeditor.WCWF_TDesktopWFImageProvider;
import com.dorviza.webcenter.wfe.ui.wfeditor.WCWF_TDesktopWFLocalizer;
import com.dorviza.webcenter.wfe.ui.wfeditor.WCWF_TWCWorkflowHandler;
import com.dorviza.wf.editor2.model.WFE_IEdge;
import com.dorviza.wf.editor2.model.WFE_IElement;
import com.dorviza.wf.editor2.model.WFE_IPin;
import com.dorviza.wf.editor2.model.WFE_TWFNode;
import com.dorviza.wf.ui.WCWF_TApplicationHandler;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import org.jdom.Document;
import org.jdom.input.SAXBuilder;

/**
 * The workflow editor as WCWFE_TView builds it (handler, view, scroll pane) in a frame, driven by
 * mouse and key events on its view. A small server on 127.0.0.1 answers what the editor asks the
 * WebCenter server for: the actions (none beyond the workflow constructs) and the document states.
 */
class WFE_TEditorFixture implements WCWF_IErrorReporter {

	/**
	 * Created once by the first open and shared by every fixture after it.
	 */
	static HttpServer sServer;
	static WCWF_TActions sActions;
	static WCWF_TApplicationHandler sApplications;

	WCWF_TWCWorkflowHandler h;
	WCWF_IViewContext context;
	JFrame frame;
	JComponent view;
	/**
	 * Exceptions the handler reports, kept for tests to check.
	 */
	List<Throwable> reported = new ArrayList<Throwable>();

	/** where the mouse is in the viewport while the view moves under it */
	private Point iPort;

	interface Job {
		void run() throws Throwable;
	}

	/** the editor in edit (0) or monitor (1) mode with the workflow loaded */
	static WFE_TEditorFixture open(String xml, int mode) throws Exception {
		if (sServer == null) {
			sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			// GetWFActions.jsp gets an action list with all groups empty; every other path gets
			// the same document-state answer.
			sServer.createContext("/", x -> {
				byte[] b = (x.getRequestURI().getPath().endsWith("GetWFActions.jsp")
						? "<actions><TaskExecuterFactories/><ProjectAttributes/><EmailAttributes/><ProjectStatuses/><Workflows/></actions>"
						: "<doc><doc_ready_to_view>1</doc_ready_to_view><doc_supported>1</doc_supported></doc>").getBytes("UTF-8");
				x.sendResponseHeaders(200, b.length);
				x.getResponseBody().write(b);
				x.close();
			});
			sServer.start();
			sActions = new WCWF_TActions();
			sActions.sServerURL = new URL("http://127.0.0.1:" + sServer.getAddress().getPort() + "/webcenter/");
			sActions.sID = "tt1";
			sActions.sUsername = "editor";
			sActions.sPassword = "secret";
			sApplications = new WCWF_TApplicationHandler(sActions);
		}
		// The mode sits on the shared actions, so each open sets it again, for itself and for any
		// fixture still open.
		sActions.sMode = mode;
		WFE_TEditorFixture f = new WFE_TEditorFixture();
		f.context = new WCWF_IViewContext() {
			public WCWF_IURLOpener getURLOpener() {
				return null;
			}

			public void launchJavaScript(String s) {
			}

			public WCWF_TApplicationHandler getApplicationHandler() {
				return sApplications;
			}

			public WCWF_TActions getActions() {
				return sActions;
			}
		};
		f.edt(() -> {
			// Image provider and localizer are set on the handler class itself, before the handler
			// is built.
			WFE_TWorkflowHandler.setImageProvider(new WCWF_TDesktopWFImageProvider());
			WFE_TWorkflowHandler.setLocalizer(new WCWF_TDesktopWFLocalizer());
			f.h = new WCWF_TWCWorkflowHandler(f.context);
			f.h.setErrorReporter(f);
			f.h.createView();
			f.h.setReadOnly(mode == 1);
			BG_TScrollPane sp = new BG_TScrollPane();
			sp.setUI(f.h.createScrollPaneUI());
			sp.setBorder(new EmptyBorder(0, 0, 0, 0));
			sp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
			sp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
			sp.getViewport().setBackground(Color.WHITE);
			sp.getViewport().setLayout(f.h.createViewportLayout());
			sp.getViewport().setPreferredSize(new Dimension(100, 100));
			sp.setViewportView(f.h.getView());
			f.frame = new JFrame();
			f.frame.getContentPane().add(sp);
			f.frame.setSize(800, 600);
			f.frame.setVisible(true);
			f.view = f.h.getView();
		});
		f.edt(() -> f.h.setWorkflowDefinition(xml));
		// An empty job: together with edt's own second wait it lets events queued while loading,
		// and those they queue in turn, run before open returns.
		f.edt(() -> {
		});
		return f;
	}

	public void reportException(Throwable e) {
		reported.add(e);
	}

	public void refresh() {
	}

	public void reloadResources() {
	}

	void close() throws Exception {
		// Only the frame goes; the shared server and actions stay for later fixtures.
		edt(() -> frame.dispose());
	}

	/** runs on the event thread and waits for what it queued */
	void edt(Job r) throws Exception {
		// Must be called off the event thread, since invokeAndWait from the event thread throws.
		Throwable[] err = new Throwable[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				r.run();
			} catch (Throwable t) {
				// Failures are caught so they can be rethrown on the calling thread after the
				// waits.
				err[0] = t;
			}
		});
		// This second, empty wait returns only after every event the job queued before it has run.
		SwingUtilities.invokeAndWait(() -> {
		});
		if (err[0] instanceof Exception)
			throw (Exception) err[0];
		if (err[0] != null)
			throw new RuntimeException(err[0]);
	}

	WFE_TWFNode node(String id) {
		return h.getWFNode(id);
	}

	WFE_IEdge edge(WFE_IPin source) {
		// The first edge the handler gives for that pin; next() throws when there is none.
		return h.findPinEdges(source, true, false).iterator().next();
	}

	/** the middle of a channel (29x20) or of a node's image (40x40), in scene coordinates */
	Point center(WFE_IElement e) {
		Point p = e.getPreferredLocation();
		// Example: an element at (100, 50) gives (114, 60) for a pin and (120, 70) for a node.
		return e instanceof WFE_IPin ? new Point(p.x + 14, p.y + 10) : new Point(p.x + 20, p.y + 20);
	}

	/** a mouse event at a scene point, or (scene null) at the viewport point iPort */
	void mouse(int id, Point scene, int mods, int clicks) throws Exception {
		edt(() -> {
			Point v;
			if (scene != null) {
				v = h.convertSceneToView(scene);
			} else {
				// The viewport's current view position plus iPort, so the point keeps its place in
				// the viewport however far the view has scrolled.
				v = ((JViewport) view.getParent()).getViewPosition();
				v.translate(iPort.x, iPort.y);
			}
			// Moves and drags carry no button; presses, releases and clicks carry button 1.
			int button = id == MouseEvent.MOUSE_MOVED || id == MouseEvent.MOUSE_DRAGGED ? MouseEvent.NOBUTTON : MouseEvent.BUTTON1;
			view.dispatchEvent(new MouseEvent(view, id, System.currentTimeMillis(), mods, v.x, v.y, clicks, false, button));
		});
	}

	void click(Point scene, int clicks) throws Exception {
		// A move first puts the mouse over the point, then press, release and click follow in the
		// order AWT sends them.
		mouse(MouseEvent.MOUSE_MOVED, scene, 0, 0);
		mouse(MouseEvent.MOUSE_PRESSED, scene, InputEvent.BUTTON1_DOWN_MASK, clicks);
		mouse(MouseEvent.MOUSE_RELEASED, scene, 0, clicks);
		mouse(MouseEvent.MOUSE_CLICKED, scene, 0, clicks);
	}

	void drag(Point from, Point to, int mods) throws Exception {
		mouse(MouseEvent.MOUSE_MOVED, from, mods, 0);
		mouse(MouseEvent.MOUSE_PRESSED, from, mods | InputEvent.BUTTON1_DOWN_MASK, 1);
		// Five drag events at fifths of the way, the fifth landing on the end point.
		for (int i = 1; i <= 5; i++)
			mouse(MouseEvent.MOUSE_DRAGGED, between(from, to, i), mods | InputEvent.BUTTON1_DOWN_MASK, 0);
		mouse(MouseEvent.MOUSE_RELEASED, to, mods, 1);
	}

	/** a drag where the mouse stays put on the screen while the view scrolls under it */
	void dragInViewport(Point from, Point to, int mods) throws Exception {
		iPort = from;
		// No move comes first; iPort is set before each event because mouse reads it inside its
		// edt job.
		mouse(MouseEvent.MOUSE_PRESSED, null, mods | InputEvent.BUTTON1_DOWN_MASK, 1);
		for (int i = 1; i <= 5; i++) {
			iPort = between(from, to, i);
			mouse(MouseEvent.MOUSE_DRAGGED, null, mods | InputEvent.BUTTON1_DOWN_MASK, 0);
		}
		mouse(MouseEvent.MOUSE_RELEASED, null, mods, 1);
	}

	void popup(Point scene) throws Exception {
		edt(() -> {
			Point v = h.convertSceneToView(scene);
			long t = System.currentTimeMillis();
			// Both press and release are marked as popup triggers, since platforms differ on which
			// one opens the menu.
			view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_PRESSED, t, InputEvent.BUTTON3_DOWN_MASK, v.x, v.y, 1, true, MouseEvent.BUTTON3));
			view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_RELEASED, t, 0, v.x, v.y, 1, true, MouseEvent.BUTTON3));
		});
	}

	void key(int id, int code, int mods) throws Exception {
		// CHAR_UNDEFINED suits KEY_PRESSED and KEY_RELEASED; KeyEvent rejects it for KEY_TYPED.
		edt(() -> view.dispatchEvent(new KeyEvent(view, id, System.currentTimeMillis(), mods, code, KeyEvent.CHAR_UNDEFINED)));
	}

	Document save() throws Exception {
		String[] s = new String[1];
		edt(() -> s[0] = h.getWorkflowDefinition("bswf"));
		// The text is read on the event thread and parsed here, on the calling thread.
		return new SAXBuilder().build(new StringReader(s[0]));
	}

	private static Point between(Point from, Point to, int fifths) {
		// Integer steps: from (0, 0) to (10, 7), fifths 2 gives (4, 2), and fifths 5 gives the end
		// point exactly.
		return new Point(from.x + (to.x - from.x) * fifths / 5, from.y + (to.y - from.y) * fifths / 5);
	}
}
