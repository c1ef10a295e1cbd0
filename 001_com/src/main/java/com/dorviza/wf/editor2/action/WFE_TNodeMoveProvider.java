/*
 * Moves every selected node together when one node widget is dragged, and records the whole drag
 * as one undoable edit. movementStarted stores the dragged node and its start location and
 * attaches a key listener to the scene view. setNewLocation shifts the selection on each step, and
 * movementFinished removes the listener and the guides and fires the edit. While Shift is held
 * during a drag, the listener builds faint guide lines once and then only shows or hides them. The
 * guides are grouped into vertical, incoming and outgoing sets, which WFE_TNodeMoveStrategy reads
 * to snap the node.
 */
package com.dorviza.wf.editor2.action;

import com.dorviza.wf.editor2.graph.WFE_IGraphPinScene;
import com.dorviza.wf.editor2.loc.WFE_TLoc;
import com.dorviza.wf.editor2.model.WFE_IEdge;
import com.dorviza.wf.editor2.model.WFE_INode;
import com.dorviza.wf.editor2.model.WFE_IPin;
import com.dorviza.wf.editor2.widget.WFE_INodeWidget;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import org.netbeans.api.visual.action.MoveProvider;
import org.netbeans.api.visual.anchor.AnchorFactory;
import org.netbeans.api.visual.widget.ConnectionWidget;
import org.netbeans.api.visual.widget.LayerWidget;
import org.netbeans.api.visual.widget.Widget;
import org.netbeans.modules.visual.util.GeomUtil;

public class WFE_TNodeMoveProvider implements MoveProvider {

	private WFE_IGraphPinScene iScene;
	private LayerWidget iGuidesLayer;
	private SceneViewKeyListener iSceneViewKeyListener;
	
	
	/**
	 * Set only by the key listener and reset at each movementStarted; the move strategy snaps only
	 * while it is true.
	 */
	private boolean iShiftPressed = false;

	/**
	 * Stays null until the first Shift press of a drag; after that it holds every guide in the
	 * layer until movementFinished, since releasing Shift only hides them.
	 */
	private Collection<ConnectionWidget> iGuides = null;
	private HashSet<ConnectionWidget> iVerticalGuides = new HashSet<ConnectionWidget>();
	private HashSet<ConnectionWidget> iHorizontalIncomingGuides = new HashSet<ConnectionWidget>();
	private HashSet<ConnectionWidget> iHorizontalOutgoingGuides = new HashSet<ConnectionWidget>();
	private WFE_INode iMovingNode;
	/**
	 * Maps each horizontal guide to the edge it was built from, so the strategy can find the
	 * moving node's pin for it; emptied at each movementStarted.
	 */
	private Hashtable<ConnectionWidget, WFE_IEdge> iEdges = new Hashtable<ConnectionWidget, WFE_IEdge>();
	/**
	 * Preferred location of the dragged node when the drag began; movementFinished needs it, so
	 * movementStarted must run first.
	 */
	private Point iFrom;

	public WFE_TNodeMoveProvider(WFE_IGraphPinScene s, LayerWidget inGuidesLayer) {
		iScene = s;
		iGuidesLayer = inGuidesLayer;
		iSceneViewKeyListener = new SceneViewKeyListener();
	}

	/**
	 * Reads the model's preferred location rather than the widget's, and expects the widget to be
	 * a WFE_INodeWidget.
	 */
	public Point getOriginalLocation(Widget widget) {
		return ((WFE_INodeWidget) widget).getModel().getPreferredLocation();
	}

	public void movementFinished(Widget widget) {

		// The listener is removed first, so a Shift press after the drag cannot build guides while
		// iMovingNode is null.
		iScene.getView().removeKeyListener(iSceneViewKeyListener);

		if (iGuides != null) {
			removeGuidesFromScene(iGuides);
			iGuides = null;
			iVerticalGuides.clear();
			iHorizontalIncomingGuides.clear();
			iHorizontalOutgoingGuides.clear();
		}

		iMovingNode = null;
		
		Point to = getOriginalLocation(widget);
		// Example: from (100,40) to (130,25) gives offset (30,-15), which the edit applies to
		// every selected node.
		Point offset = new Point(to.x - iFrom.x, to.y - iFrom.y);
		
		// skip zero movement so that no undoable edit is created that does nothing
		if (offset.x != 0 || offset.y != 0) {
			// The selection is copied into a new set, so later selection changes do not alter what
			// undo and redo move.
			MoveNodesEdit edit = new MoveNodesEdit(new HashSet<Object>(iScene.getSelectedObjects()),
					offset);
			UndoableEditEvent event = new UndoableEditEvent(iScene, edit);
			iScene.fireUndoableEditEvent(event);
		}
	}

	public void movementStarted(Widget widget) {
		// Each drag starts unsnapped until Shift is pressed during it.
		iShiftPressed = false;
		iMovingNode = (WFE_INode) ((WFE_INodeWidget) widget).getModel();
		iEdges.clear();
		
		iFrom = getOriginalLocation(widget);
		
		iScene.getView().addKeyListener(iSceneViewKeyListener);

	}

	/**
	 * Takes the delta from the dragged node's current preferred location and adds it to every
	 * selected node, the dragged one included, so their relative positions are kept. Example:
	 * original (50,50) and suggested (60,45) give (10,-5), so a selected node at (200,80) moves to
	 * (210,75). Selected objects that are not nodes are skipped.
	 */
	public void setNewLocation(Widget widget, Point location) {
		Point originalLoc = getOriginalLocation(widget);
		int dx = location.x - originalLoc.x;
		int dy = location.y - originalLoc.y;

		Set<?> selObjects = iScene.getSelectedObjects();
		Iterator<?> it = selObjects.iterator();
		while (it.hasNext()) {
			Object object = it.next();
			if (iScene.isNode(object)) {
				WFE_INode n = (WFE_INode) object;
				Point prevLoc = n.getPreferredLocation();
				Point newLoc = new Point(prevLoc.x + dx, prevLoc.y + dy);
				n.setPreferredLocation(newLoc);
			}
		}
	}

	/**
	 * The three getters return the live sets, which createGuides refills and movementFinished
	 * empties.
	 */
	public Collection<ConnectionWidget> getVerticalGuides() {
		return iVerticalGuides;
	}

	public Collection<ConnectionWidget> getHorizontalIncomingGuides() {
		return iHorizontalIncomingGuides;
	}

	public Collection<ConnectionWidget> getHorizontalOutgoingGuides() {
		return iHorizontalOutgoingGuides;
	}

	public boolean isShiftPressed() {
		return iShiftPressed;
	}

	/**
	 * Returns null for vertical guides, which have no edge.
	 */
	public WFE_IEdge getEdge(ConnectionWidget inGuide) {
		return iEdges.get(inGuide);
	}

	public WFE_IGraphPinScene getScene() {
		return iScene;
	}

	/**
	 * Clears and refills the three guide sets and returns all guides in one list. It uses the
	 * selection and the dragged node's pins as they are at the first Shift press.
	 */
	private Collection<ConnectionWidget> createGuides() {
		ArrayList<ConnectionWidget> guides = new ArrayList<ConnectionWidget>();

		iVerticalGuides.clear();
		iHorizontalIncomingGuides.clear();
		iHorizontalOutgoingGuides.clear();

		Rectangle maxSceneBounds = iScene.getMaximumBounds();
		Set<?> selectedObjects = iScene.getSelectedObjects();

		// create vertical guides for all the other nodes

		for (WFE_INode n : iScene.getNodes()) {
			// Selected nodes move with the drag, so they get no guide.
			if (selectedObjects.contains(n)) {
				continue;
			}
			Widget nodeWidget = iScene.findWidget(n);
			// Widgets without a parent or not visible get no guide.
			if (nodeWidget != null && nodeWidget.getParentWidget() != null && nodeWidget.isVisible()) {
				Point nodeCenterInScene = GeomUtil.center(nodeWidget.convertLocalToScene(nodeWidget.getBounds()));

				ConnectionWidget guide = new ConnectionWidget(iScene);
				guide.setLineColor(new Color(0f, 0f, 0f, 0.1f));
				int x = nodeCenterInScene.x;
				int y = maxSceneBounds.y;
				// The vertical guide spans the full height of the scene's maximum bounds at the x
				// of the node's centre.
				guide.setSourceAnchor(AnchorFactory.createFixedAnchor(new Point(x, y)));
				y = maxSceneBounds.y + maxSceneBounds.height;
				guide.setTargetAnchor(AnchorFactory.createFixedAnchor(new Point(x, y)));
				iVerticalGuides.add(guide);
			}
		}

		// create horizontal guides at the height of the pins connected to the moving node

		Point closestEdgeSourceCenterInScene = null;
		Point closestEdgeTargetCenterInScene = null;
		// Only the pins of the dragged node are used, not those of other selected nodes.
		Collection<WFE_IPin> pins = iScene.getNodePins(iMovingNode);
		for (WFE_IPin p : pins) {
			if (p.isPotentialEdgeTarget()) {
				// For each pin that can be an edge target, each edge is followed back to its
				// source pin; that pin's centre height becomes a guide.
				Collection<WFE_IEdge> edges = iScene.findPinEdges(p, false, true);
				for (WFE_IEdge e : edges) {
					WFE_IPin edgeSource = iScene.getEdgeSource(e);
					// do not include guides for edges coming from one of the selected nodes
					if (selectedObjects.contains(iScene.getPinNode(edgeSource))) {
						continue;
					}

					Widget edgeSourceWidget = iScene.findWidget(edgeSource);
					if (edgeSourceWidget != null && edgeSourceWidget.getParentWidget() != null
							&& edgeSourceWidget.isVisible()) {
						Point edgeSourceCenterInScene = GeomUtil.center(edgeSourceWidget.convertLocalToScene(edgeSourceWidget
								.getBounds()));

						ConnectionWidget guide = new ConnectionWidget(iScene);
						guide.setLineColor(new Color(0f, 0f, 0f, 0.1f));
						int x = maxSceneBounds.x;
						int y = edgeSourceCenterInScene.y;
						guide.setSourceAnchor(AnchorFactory.createFixedAnchor(new Point(x, y)));
						x = maxSceneBounds.x + maxSceneBounds.width;
						guide.setTargetAnchor(AnchorFactory.createFixedAnchor(new Point(x, y)));
						iEdges.put(guide, e);
						iHorizontalIncomingGuides.add(guide);

						// find center of closest edge source
						if (closestEdgeSourceCenterInScene == null) {
							closestEdgeSourceCenterInScene = edgeSourceCenterInScene;
						} else {
							if (edgeSourceCenterInScene.x > closestEdgeSourceCenterInScene.x) {
								closestEdgeSourceCenterInScene = edgeSourceCenterInScene;
							}
						}
					}
				}
			}
		}
		// Same as above for outgoing edges: the target pin heights become guides.
		for (WFE_IPin p : pins) {
			if (p.isPotentialEdgeSource()) {
				Collection<WFE_IEdge> edges = iScene.findPinEdges(p, true, false);
				for (WFE_IEdge e : edges) {
					WFE_IPin edgeTarget = iScene.getEdgeTarget(e);
					// do not include guides for edges going to one of the selected nodes
					if (selectedObjects.contains(iScene.getPinNode(edgeTarget))) {
						continue;
					}

					Widget edgeTargetWidget = iScene.findWidget(edgeTarget);
					if (edgeTargetWidget != null && edgeTargetWidget.getParentWidget() != null
							&& edgeTargetWidget.isVisible()) {
						Point edgeTargetCenterInScene = GeomUtil.center(edgeTargetWidget.convertLocalToScene(edgeTargetWidget
								.getBounds()));

						ConnectionWidget guide = new ConnectionWidget(iScene);
						guide.setLineColor(new Color(0f, 0f, 0f, 0.1f));
						int x = maxSceneBounds.x;
						int y = edgeTargetCenterInScene.y;
						guide.setSourceAnchor(AnchorFactory.createFixedAnchor(new Point(x, y)));
						x = maxSceneBounds.x + maxSceneBounds.width;
						guide.setTargetAnchor(AnchorFactory.createFixedAnchor(new Point(x, y)));
						iEdges.put(guide, e);
						iHorizontalOutgoingGuides.add(guide);

						// The closest target is the one with the smallest x, the leftmost target.
						if (closestEdgeTargetCenterInScene == null) {
							closestEdgeTargetCenterInScene = edgeTargetCenterInScene;
						} else {
							if (edgeTargetCenterInScene.x < closestEdgeTargetCenterInScene.x) {
								closestEdgeTargetCenterInScene = edgeTargetCenterInScene;
							}
						}
					}
				}
			}
		}

		// vertical guide halfway between the closest edge source and the closest edge target
		if (closestEdgeSourceCenterInScene != null && closestEdgeTargetCenterInScene != null) {

			ConnectionWidget guide = new ConnectionWidget(iScene);
			guide.setLineColor(new Color(0f, 0f, 0f, 0.1f));
			// Example: closest source at x 100 and closest target at x 301 give a guide at x 200,
			// because integer division truncates.
			int x = (closestEdgeTargetCenterInScene.x + closestEdgeSourceCenterInScene.x) / 2;
			int y = maxSceneBounds.y;
			guide.setSourceAnchor(AnchorFactory.createFixedAnchor(new Point(x, y)));
			y = maxSceneBounds.y + maxSceneBounds.height;
			guide.setTargetAnchor(AnchorFactory.createFixedAnchor(new Point(x, y)));
			iVerticalGuides.add(guide);
		}

		// The combined list holds the same widget objects as the sets, so hiding the list hides
		// what the strategy reads.
		guides.addAll(iVerticalGuides);
		guides.addAll(iHorizontalIncomingGuides);
		guides.addAll(iHorizontalOutgoingGuides);

		return guides;
	}

	private void addGuidesToScene(Collection<ConnectionWidget> inGuides) {
		for (Iterator iterator = inGuides.iterator(); iterator.hasNext();) {
			ConnectionWidget guide = (ConnectionWidget) iterator.next();
			iGuidesLayer.addChild(guide);
		}
		// Validate and repaint so the layer change shows at once.
		iScene.validate();
		iScene.repaint();
	}

	private void removeGuidesFromScene(Collection<ConnectionWidget> inGuides) {
		for (Iterator iterator = inGuides.iterator(); iterator.hasNext();) {
			ConnectionWidget guide = (ConnectionWidget) iterator.next();
			iGuidesLayer.removeChild(guide);
		}
		iScene.validate();
		iScene.repaint();
	}

	/**
	 * Hidden guides stay in the sets, and the strategy reads the sets whenever Shift is pressed,
	 * so they are shown again rather than rebuilt.
	 */
	private void setGuidesVisible(Collection<ConnectionWidget> inGuides, boolean inVisible) {
		for (Iterator iterator = inGuides.iterator(); iterator.hasNext();) {
			ConnectionWidget guide = (ConnectionWidget) iterator.next();
			guide.setVisible(inVisible);
		}
		iScene.validate();
		iScene.repaint();
	}

	/**
	 * Applies a stored offset to a fixed set of nodes: undo subtracts it and redo adds it. Objects
	 * that are no longer nodes are skipped.
	 */
	private class MoveNodesEdit extends AbstractUndoableEdit {
		private Set<Object> mNodes;
		private Point mOffset;

		public MoveNodesEdit(Set<Object> inNodes, Point inOffset) {
			mNodes = inNodes;
			mOffset = inOffset;
		}

		@Override
		public String getPresentationName() {
			return WFE_TLoc.translate("wfedit.action.move");
		}

		@Override
		public void undo() throws CannotUndoException {
			// The super call checks the edit's state and throws if undo is not allowed, before any
			// node moves.
			super.undo();

			Iterator<Object> nodeIt = mNodes.iterator();
			while (nodeIt.hasNext()) {
				Object node = nodeIt.next();
				if (iScene.isNode(node)) {
					WFE_INode n = (WFE_INode) node;
					Point prevLoc = n.getPreferredLocation();
					Point newLoc = new Point(prevLoc.x - mOffset.x, prevLoc.y - mOffset.y);
					n.setPreferredLocation(newLoc);
				}
			}

		}

		@Override
		public void redo() throws CannotRedoException {
			super.redo();

			Iterator<Object> nodeIt = mNodes.iterator();
			while (nodeIt.hasNext()) {
				Object node = nodeIt.next();
				if (iScene.isNode(node)) {
					WFE_INode n = (WFE_INode) node;
					Point prevLoc = n.getPreferredLocation();
					Point newLoc = new Point(prevLoc.x + mOffset.x, prevLoc.y + mOffset.y);
					n.setPreferredLocation(newLoc);
				}
			}
		}
	}

	private class SceneViewKeyListener implements KeyListener {

		public void keyTyped(KeyEvent e) {
		}

		public void keyPressed(KeyEvent e) {
			if (e.getKeyCode() == KeyEvent.VK_SHIFT) {
				// Held-key auto-repeat sends repeated presses; the flag makes only the first one
				// act.
				if (!isShiftPressed()) {
					System.out.println("SHIFT pressed");
					// Guides are built at most once per drag, because iGuides is reset only in
					// movementFinished.
					if (iGuides == null) {
						iGuides = createGuides();
						addGuidesToScene(iGuides);
					} else {
						setGuidesVisible(iGuides, true);
					}
					iShiftPressed = true;
				}
			}
		}

		public void keyReleased(KeyEvent e) {
			if (e.getKeyCode() == KeyEvent.VK_SHIFT) {
				System.out.println("SHIFT released");
				if (iGuides != null) {
					setGuidesVisible(iGuides, false);
				}
				iShiftPressed = false;
			}
		}

	}

}
