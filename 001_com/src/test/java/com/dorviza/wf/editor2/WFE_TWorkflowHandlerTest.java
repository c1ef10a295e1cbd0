/*
 * Drives the workflow editor end to end through a fixture that loads the XML below, passes mouse
 * and key gestures to the view and saves back to a JDOM document. Each test starts from a fresh
 * fixture opened in setUp, and tearDown closes it and requires its reported list to be empty.
 * Tests act through gestures or named actions, then check state through the editor's queries and,
 * for persistence, through the saved document. Expected points and rectangles are worked out from
 * the preferred locations in the layout section.
 */
package com.dorviza.wf.editor2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dorviza.webcenter.wfe.ui.list.WCWF_TTicketMonitor;
import com.dorviza.webcenter.wfe.ui.wfeditor.WCWF_ITaskProxy;
import com.dorviza.wf.editor2.model.WFE_IEdge;
import com.dorviza.wf.editor2.model.WFE_IPin;
import com.dorviza.wf.editor2.model.WFE_TDataCollector;
import com.dorviza.wf.editor2.model.WFE_TFork;
import com.dorviza.wf.editor2.model.WFE_TOutputChannel;
import com.dorviza.wf.editor2.model.WFE_TToken;
import com.dorviza.wf.editor2.model.WFE_TWFNode;
import com.dorviza.wf.editor2.param.WFE_TParamDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.undo.UndoableEdit;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The editor's jobs through WCWF_TWCWorkflowHandler as WCWFE_TView builds it, on a workflow in the
 * editor's format: start, a fork to an end and a join, a data collector on its own, a sticky note.
 */
public class WFE_TWorkflowHandlerTest {

	/**
	 * Five nodes with scene positions: start at (60,100), fork at (260,100), end at (460,40), join
	 * at (460,200) and collector at (660,100); the note spans (60,240) to (252,382). Only the join
	 * and the collector carry an error policy, and neither has a transition out of its Error
	 * output.
	 */
	static final String XML = "<bswf:process-definition xmlns:bswf=\"urn:jbpm.org:jpdl-3.2\">"
		+ "<start-state name=\"start-state_1\"><transition name=\"start-state_1OK/1\" to=\"fork_2\"/></start-state>"
		+ "<fork name=\"fork_2\"><transition name=\"fork_2OK/1\" to=\"end-state_3\"/><transition name=\"fork_2OK/2\" to=\"join_4\"/></fork>"
		+ "<end-state name=\"end-state_3\" outctxt=\"end-state_3\"/>"
		+ "<join name=\"join_4\"><errorpolicy>failonerrors</errorpolicy></join>"
		+ "<node name=\"wfconstruct-datacollector_5\"><action class=\"wfconstruct-datacollector\">"
		+ "<warningpolicy>dedicatedhandling</warningpolicy><errorpolicy>failonerrors</errorpolicy></action></node>"
		+ "<resources/><layout>"
		+ "<wfelement name=\"start-state_1\"><preflocx>60</preflocx><preflocy>100</preflocy><label>Begin</label></wfelement>"
		+ "<wfelement name=\"fork_2\"><preflocx>260</preflocx><preflocy>100</preflocy><label>Split</label></wfelement>"
		+ "<wfelement name=\"end-state_3\"><preflocx>460</preflocx><preflocy>40</preflocy><label>Done</label></wfelement>"
		+ "<wfelement name=\"join_4\"><preflocx>460</preflocx><preflocy>200</preflocy><label>Merge</label></wfelement>"
		+ "<wfelement name=\"wfconstruct-datacollector_5\"><preflocx>660</preflocx><preflocy>100</preflocy><label>Collect</label></wfelement>"
		+ "</layout><extra><stickynotes>"
		+ "<stickynote preflocx=\"60\" preflocy=\"240\" width=\"192\" height=\"142\">Check this</stickynote>"
		+ "</stickynotes></extra></bswf:process-definition>";

	/** a place in the scene where nothing is */
	static final Point NOWHERE = new Point(360, 500);

	/**
	 * Tests that need another workflow or the second argument set to 1 close this fixture and
	 * assign a new one, so tearDown still closes and checks the current one.
	 */
	WFE_TEditorFixture f;

	@Before
	public void setUp() throws Exception {
		// The second argument is 0 here; monitorTokensOnNodesAndOutputs reopens with 1, after
		// which structure changes are not allowed.
		f = WFE_TEditorFixture.open(XML, 0);
	}

	@After
	public void tearDown() throws Exception {
		// Closing comes first, so anything reported while shutting down is also caught by the
		// emptiness check below.
		f.close();
		assertEquals(Collections.emptyList(), f.reported);
	}

	@Test
	public void loadAndSaveKeepMeaning() throws Exception {
		Document saved = f.save();
		// meaning sorts its lines and leaves out the implicit end, so element order and the node
		// added on save do not break the comparison.
		assertEquals(meaning(new SAXBuilder().build(new StringReader(XML))), meaning(saved));
		// the two unconnected error outputs lead to the implicit end error node
		int implicit = 0;
		// Counts transitions from any top-level element into the implicit node; the unconnected
		// Error outputs of the join and the collector should give exactly 2.
		for (Object o : saved.getRootElement().getChildren())
			for (Object t : ((Element) o).getChildren("transition"))
				if ("errorcontinue_implicit".equals(((Element) t).getAttributeValue("to")))
					implicit++;
		assertEquals(2, implicit);
		assertEquals("1", child(saved, "errorcontinue_implicit").getAttributeValue("implicit"));
		// what was saved loads and saves the same again
		String once = new XMLOutputter().outputString(saved);
		WFE_TEditorFixture g = WFE_TEditorFixture.open(once, 0);
		try {
			// Byte-for-byte equality on the second round shows saving is stable once the implicit
			// node is in the document.
			assertEquals(once, new XMLOutputter().outputString(g.save()));
		} finally {
			g.close();
		}
	}

	@Test
	public void addNodeFromThePalette() throws Exception {
		// Palette entries are task proxies looked up by type name in the monitor registered for
		// the context.
		WCWF_ITaskProxy fork = WCWF_TTicketMonitor.getRegisteredInstance(f.context).getTicketProxy("fork");
		Point drop = new Point(400, 450);
		// addNode takes view coordinates, so the scene drop point is converted first; dropped at
		// (400,450), the node's preferred location becomes (380,430), 20 up and to the left.
		f.edt(() -> f.h.addNode(new WCWF_ITaskProxy[] { fork }, f.h.convertSceneToView(drop), true));
		// The workflow already uses suffixes 1 to 5, so the new fork is expected as fork_6, while
		// in an empty workflow the first node is fork_1.
		WFE_TWFNode n = f.node("fork_6");
		assertTrue(n instanceof WFE_TFork);
		assertEquals(new Point(380, 430), n.getPreferredLocation());
		assertTrue(f.h.getSelectedWFNodes().contains(n));
		assertTrue(f.h.isDirty());
		assertNotNull(child(f.save(), "fork_6"));
	}

	@Test
	public void theFirstNodeGoesIntoAnEmptyWorkflow() throws Exception {
		WFE_TEditorFixture g = WFE_TEditorFixture.open("<bswf:process-definition xmlns:bswf=\"urn:jbpm.org:jpdl-3.2\"><resources/><layout/></bswf:process-definition>", 0);
		try {
			WCWF_ITaskProxy fork = WCWF_TTicketMonitor.getRegisteredInstance(g.context).getTicketProxy("fork");
			g.edt(() -> g.h.addNode(new WCWF_ITaskProxy[] { fork }, g.h.convertSceneToView(NOWHERE), true));
			assertNotNull(g.node("fork_1"));
		} finally {
			g.close();
		}
		assertEquals(Collections.emptyList(), g.reported);
	}

	@Test
	public void collectorsStoredWithoutAnErrorPolicyFailOnErrors() throws Exception {
		// The replace strips every errorpolicy element, the join's and the collector's, so both
		// are loaded with the default.
		WFE_TEditorFixture g = WFE_TEditorFixture.open(XML.replace("<errorpolicy>failonerrors</errorpolicy>", ""), 0);
		try {
			for (String id : new String[] { "join_4", "wfconstruct-datacollector_5" }) {
				WFE_TDataCollector c = (WFE_TDataCollector) g.node(id);
				// The id is the assertion message, so a failure names the node.
				assertEquals(id, WFE_TDataCollector.ERROR_POLICY_FAIL, c.getErrorPolicy());
				assertTrue(id, c.getOutputChannel("Error").isVisible());
			}
			// The default is written back out explicitly on save.
			assertEquals("failonerrors", child(g.save(), "join_4").getChildText("errorpolicy"));
		} finally {
			g.close();
		}
		assertEquals(Collections.emptyList(), g.reported);
	}

	@Test
	public void connectTwoPins() throws Exception {
		// join_4 has no OK transition in XML, so this drag creates a new edge rather than moving
		// one.
		WFE_TOutputChannel ok = f.node("join_4").getOutputChannel("OK");
		WFE_IPin in = f.node("end-state_3").getInputChannels().iterator().next();
		f.drag(f.center(ok), f.center(in), 0);
		assertSame(in, f.h.getEdgeTarget(f.edge(ok)));
		assertTrue(f.h.isDirty());
		assertEquals("end-state_3", child(f.save(), "join_4").getChild("transition").getAttributeValue("to"));
	}

	@Test
	public void reconnectEdge() throws Exception {
		WFE_IEdge e = f.edge(f.node("start-state_1").getOutputChannel("OK"));
		WFE_IPin join = f.node("join_4").getInputChannels().iterator().next();
		// The edge's target end sits on fork_2's input; dragging it onto the join's input moves
		// the same edge object.
		f.drag(f.center(f.h.getEdgeTarget(e)), f.center(join), 0);
		assertSame(join, f.h.getEdgeTarget(e));
		assertTrue(f.h.isDirty());
	}

	@Test
	public void deleteEdgeByDroppingItOnNothing() throws Exception {
		WFE_IEdge e = f.edge(f.node("start-state_1").getOutputChannel("OK"));
		// Releasing the target end where there is no pin removes the edge.
		f.drag(f.center(f.h.getEdgeTarget(e)), NOWHERE, 0);
		assertFalse(f.h.getEdges().contains(e));
		assertTrue(f.h.isDirty());
	}

	@Test
	public void moveAndSelect() throws Exception {
		WFE_TWFNode fork = f.node("fork_2");
		Point c = f.center(fork);
		// A single click selects only the fork.
		f.click(c, 1);
		assertEquals(Collections.singletonList(fork), new ArrayList<WFE_TWFNode>(f.h.getSelectedWFNodes()));
		// Dragged by (30,50), the fork's location goes from (260,100) to (290,150).
		f.drag(c, new Point(c.x + 30, c.y + 50), 0);
		assertEquals(new Point(290, 150), fork.getPreferredLocation());
		// a rectangle drawn on the background selects what is in it
		f.drag(new Point(240, 20), new Point(530, 300), 0);
		assertEquals(set(f.node("fork_2"), f.node("end-state_3"), f.node("join_4")), new HashSet<WFE_TWFNode>(f.h.getSelectedWFNodes()));
	}

	@Test
	public void deleteNodes() throws Exception {
		WFE_TWFNode start = f.node("start-state_1");
		f.click(f.center(f.node("fork_2")), 1);
		// Deleting the fork removes its incoming edge too, so start's OK output is left with none.
		f.key(KeyEvent.KEY_PRESSED, KeyEvent.VK_DELETE, 0);
		assertNull(f.node("fork_2"));
		assertEquals(0, f.h.findPinEdges(start.getOutputChannel("OK"), true, false).size());
		// the start node stays
		f.click(f.center(start), 1);
		// The delete action is disabled for the start node, so the key press below changes
		// nothing.
		assertFalse(f.h.getDeleteAction().isEnabled());
		f.key(KeyEvent.KEY_PRESSED, KeyEvent.VK_DELETE, 0);
		assertSame(start, f.node("start-state_1"));
	}

	@Test
	public void cutCopyPaste() throws Exception {
		// Selects fork, end and join, as in moveAndSelect.
		f.drag(new Point(240, 20), new Point(530, 300), 0);
		f.edt(() -> f.h.getCopyAction().actionPerformed(new ActionEvent(f.view, 0, "copy")));
		f.edt(() -> f.h.getPasteAction().actionPerformed(new ActionEvent(f.view, 0, "paste")));
		// 5 nodes plus 3 pasted copies; the paste leaves the copies selected.
		assertEquals(8, f.h.getWFNodes().size());
		Collection<WFE_TWFNode> pasted = f.h.getSelectedWFNodes();
		assertEquals(3, pasted.size());
		// Both of the fork's edges led into the copied set, so its copy keeps two edges.
		for (WFE_TWFNode n : pasted)
			if (n instanceof WFE_TFork)
				assertEquals(2, f.h.findPinEdges(n.getOutputChannel("OK"), true, false).size());
		// Cut acts on the current selection, the three pasted nodes, leaving 5; pasting again
		// brings back 8.
		f.edt(() -> f.h.getCutAction().actionPerformed(new ActionEvent(f.view, 0, "cut")));
		assertEquals(5, f.h.getWFNodes().size());
		f.edt(() -> f.h.getPasteAction().actionPerformed(new ActionEvent(f.view, 0, "paste")));
		assertEquals(8, f.h.getWFNodes().size());
	}

	@Test
	public void stickyNote() throws Exception {
		// edit: double click the text, type in the note's dialog, done
		f.click(new Point(150, 320), 2);
		// Fills the first text area and presses the first button in any visible dialog, the one
		// opened by the double click at (150,320) inside the note.
		f.edt(() -> {
			for (Window w : Window.getWindows())
				if (w.isVisible() && w instanceof JDialog) {
					all(w, JTextArea.class).get(0).setText("Checked");
					all(w, JButton.class).get(0).doClick(0);
				}
		});
		assertEquals("Checked", notes().get(0).getText());
		// resize by the corner
		f.drag(new Point(60 + 192 - 5, 240 + 142 - 5), new Point(60 + 242 - 5, 240 + 172 - 5), 0);
		// The drag started 5 units inside the bottom right corner and moved by (50,30), so 192 by
		// 142 becomes 242 by 172.
		assertEquals("242", notes().get(0).getAttributeValue("width"));
		assertEquals("172", notes().get(0).getAttributeValue("height"));
		// remove by its close button, at the top right
		f.click(new Point(60 + 242 - 12, 240 + 12), 1);
		// The click was 12 units in from the resized note's top right corner at (302,240).
		assertEquals(0, notes().size());
		// Adding through the action creates one new note and marks the workflow changed.
		f.edt(() -> f.h.getAction(WFE_TWorkflowHandler.ACTION_ADD_STICKY_NOTE).actionPerformed(new ActionEvent(f.view, 0, "")));
		assertEquals(1, notes().size());
		assertTrue(f.h.isDirty());
	}

	@Test
	public void zoomAndPan() throws Exception {
		// Each zoom step multiplies or divides the scale by the square root of 2.
		double r2 = Math.sqrt(2);
		action(WFE_TWorkflowHandler.ACTION_ACTUAL_SIZE);
		action(WFE_TWorkflowHandler.ACTION_ZOOM_OUT);
		assertEquals(1 / r2, zoom(), 0.002);
		action(WFE_TWorkflowHandler.ACTION_ZOOM_IN);
		action(WFE_TWorkflowHandler.ACTION_ZOOM_IN);
		assertEquals(r2, zoom(), 0.002);
		// Two steps in from 1/root 2 reach root 2, where zooming in is disabled.
		assertFalse(f.h.getAction(WFE_TWorkflowHandler.ACTION_ZOOM_IN).isEnabled());
		// to fit: the whole workflow in sight
		action(WFE_TWorkflowHandler.ACTION_ZOOM_FIT);
		Rectangle vis = f.view.getVisibleRect();
		// Each node's center, converted to view coordinates, must lie inside the visible
		// rectangle.
		for (WFE_TWFNode n : f.h.getWFNodes())
			assertTrue(n.getID(), vis.contains(f.h.convertSceneToView(f.center(n))));
		// to a rectangle: Ctrl+Space held, drag on the background
		f.key(KeyEvent.KEY_PRESSED, KeyEvent.VK_SPACE, InputEvent.CTRL_DOWN_MASK);
		f.drag(new Point(20, 20), new Point(720, 520), InputEvent.CTRL_DOWN_MASK);
		f.key(KeyEvent.KEY_RELEASED, KeyEvent.VK_SPACE, InputEvent.CTRL_DOWN_MASK);
		vis = f.view.getVisibleRect();
		// The dragged rectangle is 700 by 500 scene units, so the zoom is the smaller of the two
		// ratios that fit it into the visible area.
		assertEquals(Math.min(vis.width / 700.0, vis.height / 500.0), zoom(), 0.01);
		// pan: Space held, drag on the background
		action(WFE_TWorkflowHandler.ACTION_ACTUAL_SIZE);
		// Scrolls away from the origin first so there is room to pan.
		f.edt(() -> f.view.scrollRectToVisible(new Rectangle(100, 100, 10, 10)));
		Point before = f.view.getVisibleRect().getLocation();
		f.key(KeyEvent.KEY_PRESSED, KeyEvent.VK_SPACE, 0);
		f.dragInViewport(new Point(300, 300), new Point(260, 270), 0);
		f.key(KeyEvent.KEY_RELEASED, KeyEvent.VK_SPACE, 0);
		// The mouse moved by (-40,-30), so the visible area moves the opposite way, by (40,30).
		assertEquals(new Point(before.x + 40, before.y + 30), f.view.getVisibleRect().getLocation());
	}

	@Test
	public void parameterDialogKeepsItsChanges() throws Exception {
		WFE_TDataCollector dc = (WFE_TDataCollector) f.node("wfconstruct-datacollector_5");
		// Picks ignore errors; the change only takes effect when the yes button is pressed.
		WFE_TParamDialog dlg = editParameters(dc, "ignoreerrors");
		f.edt(() -> dlg.getYesButton().doClick(0));
		assertFalse(dlg.isVisible());
		assertEquals(WFE_TDataCollector.ERROR_POLICY_IGNORE, dc.getErrorPolicy());
		// Under ignore errors the Error output is hidden.
		assertFalse(dc.getOutputChannel("Error").isVisible());
		assertTrue(f.h.isDirty());
		assertEquals("ignoreerrors", child(f.save(), "wfconstruct-datacollector_5").getChild("action").getChildText("errorpolicy"));
	}

	@Test
	public void monitorTokensOnNodesAndOutputs() throws Exception {
		f.close();
		f = WFE_TEditorFixture.open(XML, 1);
		// Three places: t1 on the fork's OK output with two files, t2 on the join's input with t1
		// as its parent, and t3 on a node the workflow lacks.
		Document audit = new SAXBuilder().build(new StringReader("<report finished=\"0\"><wf paused=\"0\"><tokens>"
			+ "<place node=\"fork_2\" channel=\"OK\"><token id=\"t1\"><tokendata><files>"
			+ "<file0><id>v7</id><name>brochure.pdf</name><processed>0</processed></file0>"
			+ "<file1><id>v8</id><name>flyer.pdf</name><processed>1</processed></file1></files></tokendata></token></place>"
			+ "<place node=\"join_4\" channel=\"@Inp\"><token id=\"t2\" parentid=\"t1\"/></place>"
			+ "<place node=\"nowhere_9\" channel=\"OK\"><token id=\"t3\"/></place>"
			+ "</tokens></wf></report>"));
		// The array cell lets the lambda hand back the result; addTokens returns an exception
		// rather than throwing, and the test expects null.
		Exception[] e = new Exception[1];
		f.edt(() -> e[0] = f.h.addTokens(audit));
		assertNull(e[0]);
		WFE_TToken t1 = f.h.getToken("t1"), t2 = f.h.getToken("t2");
		assertSame(f.node("fork_2").getOutputChannel("OK"), f.h.getTokenPin(t1));
		WFE_IPin joinIn = f.node("join_4").getInputChannels().iterator().next();
		assertSame(joinIn, f.h.getTokenPin(t2));
		assertArrayEquals(new String[] { "t1" }, t2.getPreviousIDs());
		// The token on the unknown node is dropped without failing the call.
		assertNull(f.h.getToken("t3"));
		// the document not yet processed is the output of the token on the fork's output
		assertEquals(1, t1.getOutputs().size());
		assertEquals("brochure.pdf", t1.getOutputs().iterator().next().getName());
		assertSame(t1, f.h.getOutputToken(t1.getOutputs().iterator().next()));
		// the join shows the token waiting at its input
		assertNotNull(f.h.getPinFeedback(joinIn));
		assertSame(f.h.getPinFeedback(joinIn), f.node("join_4").getFeedback());
		assertFalse(f.h.getPrivileges().areWorkflowStructureChangesAllowed());
	}

	// the rules and error paths the jobs rest on

	@Test
	public void connectRejectsDuplicatesItsOwnNodeAndNothing() throws Exception {
		// fork_2's OK output already leads to end-state_3 and join_4.
		WFE_TOutputChannel ok = f.node("fork_2").getOutputChannel("OK");
		WFE_IPin end = f.node("end-state_3").getInputChannels().iterator().next();
		// A duplicate edge, an edge into the fork's own input and a drop on nothing must each
		// leave the graph unchanged.
		f.drag(f.center(ok), f.center(end), 0);
		f.drag(f.center(ok), f.center(f.node("fork_2")), 0);
		f.drag(f.center(ok), NOWHERE, 0);
		assertEquals(2, f.h.findPinEdges(ok, true, false).size());
		assertEquals(1, f.h.findPinEdges(end, false, true).size());
		// None of the three rejected attempts marks the workflow changed.
		assertFalse(f.h.isDirty());
	}

	@Test
	public void altDragMovesAllIncomingEdgesAndUndoes() throws Exception {
		List<UndoableEdit> edits = new ArrayList<UndoableEdit>();
		// Records every undoable edit so the last one, the Alt drag, can be undone.
		f.h.addUndoableEditListener(e -> edits.add(e.getEdit()));
		WFE_IPin join = f.node("join_4").getInputChannels().iterator().next();
		WFE_IPin dc = f.node("wfconstruct-datacollector_5").getInputChannels().iterator().next();
		// Gives the join a second incoming edge besides the fork's.
		f.drag(f.center(f.node("start-state_1").getOutputChannel("OK")), f.center(join), 0);
		Set<WFE_IEdge> moved = new HashSet<WFE_IEdge>(f.h.findPinEdges(join, false, true));
		assertEquals(2, moved.size());
		// With Alt held, dragging the pin moves every edge ending there, not just one.
		f.drag(f.center(join), f.center(dc), InputEvent.ALT_DOWN_MASK);
		assertEquals(0, f.h.findPinEdges(join, false, true).size());
		assertEquals(moved, new HashSet<WFE_IEdge>(f.h.findPinEdges(dc, false, true)));
		f.edt(() -> edits.get(edits.size() - 1).undo());
		assertEquals(moved, new HashSet<WFE_IEdge>(f.h.findPinEdges(join, false, true)));
		// dropped on nothing, they all go
		f.drag(f.center(join), NOWHERE, InputEvent.ALT_DOWN_MASK);
		for (WFE_IEdge e : moved)
			assertFalse(f.h.getEdges().contains(e));
	}

	@Test
	public void popupMenuShowsOnlyWhenItHasItems() throws Exception {
		JPopupMenu menu = f.view.getComponentPopupMenu();
		// A right click on the empty background opens the canvas menu.
		f.popup(NOWHERE);
		assertTrue(menu.isVisible());
		f.edt(() -> menu.setVisible(false));
		// with only an edge selected the canvas menu has nothing to offer
		WFE_IEdge e = f.edge(f.node("start-state_1").getOutputChannel("OK"));
		f.edt(() -> f.h.setSelectedObjects(Collections.singleton(e)));
		f.popup(NOWHERE);
		// The menu is left with no items and is then not shown.
		assertEquals(0, menu.getComponentCount());
		assertFalse(menu.isVisible());
	}

	@Test
	public void resourcesFollowTheirNodesThroughSaveAndPaste() throws Exception {
		f.close();
		// Adds a splitter whose filter refers to resource r9, with a layout entry at (660,220).
		f = WFE_TEditorFixture.open(XML.replace("<resources/>", "<node name=\"wfconstruct-datasplitter_6\"><action class=\"wfconstruct-datasplitter\">"
			+ "<warningpolicy>dedicatedhandling</warningpolicy><filter><resourceref>r9</resourceref></filter></action></node>"
			+ "<resources><resource id=\"r9\"><filter type=\"groupperregexp\"><regexp>_pag([0-9]+)</regexp></filter></resource></resources>")
			.replace("</layout>", "<wfelement name=\"wfconstruct-datasplitter_6\"><preflocx>660</preflocx><preflocy>220</preflocy></wfelement></layout>"), 0);
		f.click(f.center(f.node("wfconstruct-datasplitter_6")), 1);
		f.edt(() -> f.h.getCopyAction().actionPerformed(new ActionEvent(f.view, 0, "copy")));
		// Pasting the copied splitter adds wfconstruct-datasplitter_7.
		f.edt(() -> f.h.getPasteAction().actionPerformed(new ActionEvent(f.view, 0, "paste")));
		Document saved = f.save();
		Element resources = saved.getRootElement().getChild("resources");
		Set<String> refs = new HashSet<String>();
		for (String id : new String[] { "wfconstruct-datasplitter_6", "wfconstruct-datasplitter_7" }) {
			String ref = child(saved, id).getChild("action").getChild("filter").getChildText("resourceref");
			refs.add(ref);
			assertEquals("_pag([0-9]+)", WFE_TWorkflowHandler.getResourcesChild(ref, resources).getChild("filter").getChildText("regexp"));
		}
		// Two distinct references mean the copy got its own resource with the same regexp, so
		// resources has two children.
		assertEquals(2, refs.size());
		assertEquals(2, resources.getChildren().size());
	}

	@Test
	public void parameterDialogCancelKeepsTheNode() throws Exception {
		WFE_TDataCollector dc = (WFE_TDataCollector) f.node("wfconstruct-datacollector_5");
		WFE_TParamDialog dlg = editParameters(dc, "ignoreerrors");
		// Cancel closes the dialog without applying the radio choice, so no parameter window
		// remains and the policy stays fail.
		f.edt(() -> dlg.getCancelButton().doClick(0));
		assertFalse(dlg.isVisible());
		assertNull(f.h.getVisibleParamWindow(dc));
		assertEquals(WFE_TDataCollector.ERROR_POLICY_FAIL, dc.getErrorPolicy());
		assertFalse(f.h.isDirty());
	}

	/** double clicks the node and picks the radio button of that command in its parameter dialog */
	WFE_TParamDialog editParameters(WFE_TWFNode n, String command) throws Exception {
		// A double click on a node opens its parameter dialog, which getVisibleParamWindow then
		// returns.
		f.click(f.center(n), 2);
		WFE_TParamDialog dlg = (WFE_TParamDialog) f.h.getVisibleParamWindow(n);
		assertTrue(dlg.isVisible());
		f.edt(() -> {
			// Searches the whole dialog tree; a command with no matching button leaves the dialog
			// unchanged.
			for (JRadioButton rb : all(dlg, JRadioButton.class))
				if (command.equals(rb.getActionCommand()))
					rb.doClick(0);
		});
		return dlg;
	}

	@Test
	public void zoomKeyEndsWhenCtrlIsReleasedBeforeSpace() throws Exception {
		action(WFE_TWorkflowHandler.ACTION_ACTUAL_SIZE);
		// Ctrl goes down before Space and comes up first, so the Space release arrives without
		// Ctrl.
		f.key(KeyEvent.KEY_PRESSED, KeyEvent.VK_CONTROL, InputEvent.CTRL_DOWN_MASK);
		f.key(KeyEvent.KEY_PRESSED, KeyEvent.VK_SPACE, InputEvent.CTRL_DOWN_MASK);
		f.key(KeyEvent.KEY_RELEASED, KeyEvent.VK_CONTROL, 0);
		f.key(KeyEvent.KEY_RELEASED, KeyEvent.VK_SPACE, 0);
		// a Ctrl+drag without Space no longer zooms
		f.drag(new Point(20, 20), new Point(720, 520), InputEvent.CTRL_DOWN_MASK);
		// The zoom stays at actual size, so the zoom mode has ended.
		assertEquals(1.0, zoom(), 0.001);
	}

	void action(String key) throws Exception {
		// Fires the named action with the view as source, through f.edt like the other editor
		// calls.
		f.edt(() -> f.h.getAction(key).actionPerformed(new ActionEvent(f.view, 0, key)));
	}

	double zoom() throws Exception {
		// The array cells carry the two results out of the lambda.
		int[] x = new int[2];
		f.edt(() -> {
			x[0] = f.h.convertSceneToView(new Point(0, 0)).x;
			x[1] = f.h.convertSceneToView(new Point(1000, 0)).x;
		});
		// The view distance of 1000 scene units along x, divided by 1000; shown as 707 pixels, it
		// gives 0.707.
		return (x[1] - x[0]) / 1000.0;
	}

	List<Element> notes() throws Exception {
		List<Element> l = new ArrayList<Element>();
		// Saves again on every call, so the list reflects the editor at that moment.
		for (Object o : f.save().getRootElement().getChild("extra").getChild("stickynotes").getChildren())
			l.add((Element) o);
		return l;
	}

	static Set<WFE_TWFNode> set(WFE_TWFNode... nodes) {
		Set<WFE_TWFNode> s = new HashSet<WFE_TWFNode>();
		Collections.addAll(s, nodes);
		return s;
	}

	static Element child(Document d, String name) {
		// Returns the first top-level element whose name attribute matches, or null when none
		// does.
		for (Object o : d.getRootElement().getChildren())
			if (name.equals(((Element) o).getAttributeValue("name")))
				return (Element) o;
		return null;
	}

	/** the nodes with their transitions, the layout and the notes; the implicit end left out */
	static List<String> meaning(Document d) {
		// Builds one "name -> to" line per transition and one line per remaining element, then
		// sorts them, so order in the file does not matter.
		List<String> m = new ArrayList<String>();
		XMLOutputter out = new XMLOutputter();
		for (Object o : d.getRootElement().getChildren()) {
			// Works on a clone so that removing transitions leaves the document intact.
			Element e = (Element) ((Element) o).clone();
			// Skips the implicit end node itself; transitions into any target ending in _implicit
			// are skipped below.
			if (e.getAttribute("implicit") != null)
				continue;
			for (Object t : e.getChildren("transition"))
				if (!((Element) t).getAttributeValue("to").endsWith("_implicit"))
					m.add(e.getAttributeValue("name") + " -> " + ((Element) t).getAttributeValue("to"));
			e.removeChildren("transition");
			// Layout and extra are split into their children, so each layout entry and each note
			// is compared on its own.
			if (e.getName().equals("layout") || e.getName().equals("extra"))
				for (Object c : e.getChildren())
					m.add(out.outputString((Element) c));
			else
				m.add(out.outputString(e));
		}
		Collections.sort(m);
		return m;
	}

	static <T> List<T> all(Container c, Class<T> cl) {
		List<T> l = new ArrayList<T>();
		// Collects every descendant of the given type, depth first, each parent before its
		// children.
		for (Component k : c.getComponents()) {
			if (cl.isInstance(k))
				l.add(cl.cast(k));
			if (k instanceof Container)
				l.addAll(all((Container) k, cl));
		}
		return l;
	}
}
