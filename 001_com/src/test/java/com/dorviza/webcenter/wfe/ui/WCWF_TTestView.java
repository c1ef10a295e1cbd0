/*
 * Opens the editor view once per JVM and gives tests helpers to drive it from any thread. Every
 * read or change of Swing state goes through onEdt, and waitFor polls a condition on the event
 * thread until the view has caught up. find and all search a component tree, and dragToCanvas and
 * release send raw mouse events so tests act as a user would.
 */
package com.dorviza.webcenter.wfe.ui;

import com.ralletor.bg.core.server.ui.general.BG_TListTable;
import com.ralletor.bg.core.server.ui.UITestSupport;
import com.dorviza.webcenter.wfe.ui.wfeditor.WCWF_ITaskProxy;
import com.dorviza.webcenter.wfe.ui.wfeditor.WCWF_TWCWorkflowHandler;
import com.dorviza.wf.editor2.WFE_TResourceManager;
import com.dorviza.wf.editor2.model.WFE_TWFNode;
import com.dorviza.wf.editor2.param.WFE_TParamDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.jdom.Element;

/**
 * The editor view of the tests, opened once, in a window, as WCWF_TApplet opens it (setXML), on the
 * data of WCWF_TTestContext's server.
 */
public class WCWF_TTestView {

	/**
	 * Shared by all tests, so state they change, such as added nodes, carries over to later tests.
	 */
	private static WCWF_TTestView sView;

	public final WCWF_TTestContext iContext;
	public WCWFE_TView iView;

	private WCWF_TTestView() throws Exception {
		iContext = new WCWF_TTestContext();
		onEdt(() -> {
			iView = new WCWFE_TView(iContext);
			JFrame frame = new JFrame("WebCenter workflow");
			frame.getContentPane().add(iView);
			frame.setSize(1100, 750);
			frame.setVisible(true);
			iView.setXML();
			return null;
		});
		// The constructor returns only once the ticket browser exists, the palette has rows and
		// the workflow definition has a start state; otherwise waitFor fails after 20 seconds.
		waitFor(() -> iView.iTicketBrowser != null && palette().getRowCount() > 0
				&& iView.iWFHandler.getWorkflowDefinition("bswf").contains("start-state"));
	}

	public static synchronized WCWF_TTestView open() throws Exception {
		if (sView == null)
			sView = new WCWF_TTestView();
		return sView;
	}

	public WCWF_TWCWorkflowHandler handler() {
		return iView.iWFHandler;
	}

	public BG_TListTable palette() {
		return find(iView.iTicketBrowser, BG_TListTable.class);
	}

	/**
	 * Drags the palette's entry of this name onto the canvas as a user does (press on the row,
	 * release over the canvas); the new node is then the selected one.
	 */
	public void dragToCanvas(final String name) throws Exception {
		onEdt(() -> {
			BG_TListTable table = palette();
			// The last row with that name is used; with no match the row stays -1.
			int row = -1;
			for (int i = 0; i < table.getRowCount(); i++)
				if (((WCWF_ITaskProxy) table.getValueAt(i, 0)).getName().equals(name))
					row = i;
			Rectangle cell = table.getCellRect(row, 0, true);
			table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
					InputEvent.BUTTON1_DOWN_MASK, cell.x + 5, cell.y + 5, 1, false, MouseEvent.BUTTON1));
			JComponent canvas = iView.iWFHandler.getView();
			Rectangle visible = canvas.getVisibleRect();
			// The drop point is 300 by 150 pixels into the canvas's visible area, turned into
			// screen coordinates.
			Point onScreen = new Point(visible.x + 300, visible.y + 150);
			SwingUtilities.convertPointToScreen(onScreen, canvas);
			// The release goes to the table, where the press was, as a real drag sends it.
			release(table, onScreen);
			return null;
		});
	}

	public static void release(Component c, Point onScreen) {
		Point p = new Point(onScreen);
		SwingUtilities.convertPointFromScreen(p, c);
		// The screen point is carried in the event too, and no button stays down.
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, p.x, p.y,
				onScreen.x, onScreen.y, 1, false, MouseEvent.BUTTON1));
	}

	public WFE_TWFNode selectedNode() throws Exception {
		// Takes the first selected node; with none selected, next() throws.
		return onEdt(() -> iView.iWFHandler.getSelectedWFNodes().iterator().next());
	}

	/** The selected node as the saved workflow holds it, its resources appended. */
	public Element selectedXML() throws Exception {
		final WFE_TWFNode node = selectedNode();
		return onEdt(() -> {
			Element resources = new Element("resources");
			Element xml = node.toXML(new WFE_TResourceManager(resources));
			xml.addContent(resources);
			return xml;
		});
	}

	/** The number of task nodes in the workflow that the editor would save. */
	public int nodeCount() throws Exception {
		// Counting pieces after a split: two nodes give three pieces, so 2.
		return onEdt(() -> iView.iWFHandler.getWorkflowDefinition("bswf").split("<node ").length - 1);
	}

	/** Opens the parameter dialog of the selected node (its edit action) once its panel shows a part of this kind. */
	public WFE_TParamDialog edit(final Class<?> part) throws Exception {
		onEdt(() -> {
			iView.iWFHandler.getEditAction().actionPerformed(new ActionEvent(iView, 0, "edit"));
			return null;
		});
		final AtomicReference<WFE_TParamDialog> dialog = new AtomicReference<WFE_TParamDialog>();
		// Waits for the dialog rather than for the action; the last matching window is kept.
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof WFE_TParamDialog && w.isVisible() && find(w, part) != null)
					dialog.set((WFE_TParamDialog) w);
			return dialog.get() != null;
		});
		return dialog.get();
	}

	public static <T> T onEdt(final Callable<T> task) throws Exception {
		// Already on the event thread the task runs at once, since waiting for the event thread
		// from itself would never return.
		return SwingUtilities.isEventDispatchThread() ? task.call() : UITestSupport.onEDT(task);
	}

	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls every 100 ms for at most 20 seconds, each check on the event thread, then fails
		// with an AssertionError.
		long end = System.currentTimeMillis() + 20000;
		while (!onEdt(condition)) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(100);
		}
	}

	public static <T> T find(Component c, Class<T> type) {
		List<T> found = all(c, type);
		// The search is depth-first with each parent before its children, so the first match comes
		// first in that order; null when none.
		return found.isEmpty() ? null : found.get(0);
	}

	public static <T> List<T> all(Component c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(c))
			found.add(type.cast(c));
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				found.addAll(all(child, type));
		return found;
	}
}
