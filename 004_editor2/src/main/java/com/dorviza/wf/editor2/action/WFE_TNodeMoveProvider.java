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
import java.util.Set;

import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import org.netbeans.api.visual.action.MoveProvider;
import org.netbeans.api.visual.anchor.Anchor;
import org.netbeans.api.visual.anchor.AnchorFactory;
import org.netbeans.api.visual.widget.ConnectionWidget;
import org.netbeans.api.visual.widget.LayerWidget;
import org.netbeans.api.visual.widget.Widget;
import org.netbeans.modules.visual.util.GeomUtil;

/**
 * This class implements node moving and can display alignment guides to execute
 * line-up of moved nodes w.r.t. currently alignable entities.<BR>
 * <BR>
 * 
 */
public class WFE_TNodeMoveProvider implements MoveProvider
{
	/**
	 * The graph scene on which node moving is provided.
	 */
	private WFE_IGraphPinScene iScene = null;

	/**
	 * The layer widget which holds all of the guide widgets.
	 */
	private LayerWidget iGuidesLayer = null;

	/**
	 * The key listener associated with the graph scene. Used to create / show /
	 * hide the guides when the SHIFT key is depressed and released.
	 */
	private SceneViewKeyListener iSceneViewKeyListener = null;

	/**
	 * Flag whether the shift key is down or not.
	 */
	private boolean iShiftPressed = false;

	/**
	 * List of all guide widgets being used.
	 */
	private Collection<ConnectionWidget> iGuides = null;

	/**
	 * List of all vertical guides.
	 */
	private HashSet<ConnectionWidget> iVerticalGuides = new HashSet<ConnectionWidget>();

	/**
	 * List of all horizontal guides for incoming edges.
	 */
	private HashSet<ConnectionWidget> iHorizontalIncomingGuides = new HashSet<ConnectionWidget>();

	/**
	 * List of all horizontal guides for outgoing edges.
	 */
	private HashSet<ConnectionWidget> iHorizontalOutgoingGuides = new HashSet<ConnectionWidget>();

	/**
	 * The node instance being moved.
	 */
	private WFE_INode iMovingNode = null;

	/**
	 * The hash table mapping the guide connection widgets to the associated edge
	 * model instances.
	 */
	private Hashtable<ConnectionWidget, WFE_IEdge> iEdges = new Hashtable<ConnectionWidget, WFE_IEdge>();

	/**
	 * The starting location of the move; used to calculate the location aspect
	 * of the undo/redo edit.
	 */
	private Point iFrom = null;

	/**
	 * Constructs and initializes a node move provider instance for the given
	 * graph scene and the guides layer.
	 * 
	 * @param scene
	 *            The scene for which the move provider is being created.
	 * @param guidesLayer
	 *            The layer in which guides are located.
	 */
	public WFE_TNodeMoveProvider(WFE_IGraphPinScene scene,
			LayerWidget guidesLayer)
	{
		iScene = scene;
		iGuidesLayer = guidesLayer;

		// Create the key listener on the scene for SHIFT key depressed and
		// released handling.

		iSceneViewKeyListener = new SceneViewKeyListener();
	}

	/**
	 * Returns the original location of the widget which is being moved, which
	 * is the preferred location of its node model.
	 * 
	 * @param widget
	 *            The widget that is being moved.
	 * @return The node's preferred location.
	 * @see org.netbeans.api.visual.action.MoveProvider#getOriginalLocation(org.netbeans.api.visual.widget.Widget)
	 */
	public Point getOriginalLocation(Widget widget)
	{
		// The same casts as in movementStarted apply; any other widget type throws
		// ClassCastException.
		WFE_INode node = (WFE_INode) ((WFE_INodeWidget) widget)
				.getModel();
		return node.getPreferredLocation();
	}

	/**
	 * Called when the node moving ends.
	 * 
	 * @param widget
	 *            The widget being moved.
	 * @see org.netbeans.api.visual.action.MoveProvider#movementFinished(org.netbeans.api.visual.widget.Widget)
	 */
	public void movementFinished(Widget widget)
	{
		// Remove the key listener when the moving ends, and remove the created
		// guides from the widget. Also clear all of the guide instance arrays.

		iScene.getView().removeKeyListener(iSceneViewKeyListener);

		if (iGuides != null)
		{
			removeGuidesFromScene(iGuides);
			// Setting this to null makes the next move rebuild the guides from the scene as it is
			// then.
			iGuides = null;
			iVerticalGuides.clear();
			iHorizontalIncomingGuides.clear();
			iHorizontalOutgoingGuides.clear();
		}
		// createGuides reads this node, so it can only run while the listener is attached during a
		// move.
		iMovingNode = null;

		// Calculate the offset of the node move.

		Point node = getOriginalLocation(widget);
		// iFrom is set in movementStarted, so that call must come first. Starting at (100,50) and
		// ending at (130,50) gives an offset of (30,0).
		Point offset = new Point(node.x - iFrom.x, node.y - iFrom.y);

		// Create an undo/redo edit with all of the nodes which have been moved.

		if ((offset.x != 0) || (offset.y != 0))
		{
			// The selection is copied so that later selection changes do not alter the set this
			// edit will undo or redo.
			Set<Object> selected = new HashSet<Object>(iScene
					.getSelectedObjects());
			// A press and release with no net movement adds no undo entry.
			MoveNodesEdit edit = new MoveNodesEdit(selected, offset);
			UndoableEditEvent editEvent = new UndoableEditEvent(iScene, edit);
			iScene.fireUndoableEditEvent(editEvent);
		}
	}

	/**
	 * Called when the node moving starts.
	 * 
	 * @param widget
	 *            The widget being moved.
	 * @see org.netbeans.api.visual.action.MoveProvider#movementStarted(org.netbeans.api.visual.widget.Widget)
	 */
	public void movementStarted(Widget widget)
	{
		// Reset the shift flag and the moving node instance.

		iShiftPressed = false;
		// The widget must be a WFE_INodeWidget whose model is a WFE_INode, or these casts throw
		// ClassCastException.
		iMovingNode = (WFE_INode) ((WFE_INodeWidget) widget)
				.getModel();

		// Clear all of the associated arrays.

		iEdges.clear();

		// Save the current node's location for the undo/redo edit creation.

		iFrom = getOriginalLocation(widget);

		// Add the key listener for the view onto which the scene draws.

		iScene.getView().addKeyListener(iSceneViewKeyListener);
	}

	/**
	 * Set a new location of a widget; all selected nodes are moved by the
	 * same offset.
	 * 
	 * @param widget
	 *            The widget
	 * @param location
	 *            The new location
	 * @see org.netbeans.api.visual.action.MoveProvider#setNewLocation(org.netbeans.api.visual.widget.Widget,
	 *      java.awt.Point)
	 */
	public void setNewLocation(Widget widget, Point location)
	{
		// The dragged widget's preferred location still holds the previous step's position, so dx
		// and dy are the change since the last call, not since the drag began. From (100,50) to
		// (110,45) gives dx=10, dy=-5, and every selected node shifts by that.
		Point orgLoc = getOriginalLocation(widget);
		int dx = location.x - orgLoc.x;
		int dy = location.y - orgLoc.y;

		Set<?> objects = iScene.getSelectedObjects();

		// The dragged node moves here only as part of the selection; selected objects that are not
		// nodes keep their place.
		for (Object obj : objects)
		{
			if (iScene.isNode(obj))
			{
				WFE_INode node = (WFE_INode) obj;
				Point nodePoint = node.getPreferredLocation();
				node
						.setPreferredLocation(new Point(nodePoint.x + dx,
								nodePoint.y + dy));
			}
		}
	}

	/**
	 * Returns the vertical guide collection for processing.
	 * 
	 * @return The vertical guide collection for processing.
	 */
	public Collection<ConnectionWidget> getVerticalGuides()
	{
		// The live set is returned, not a copy. It is refilled by createGuides and emptied when
		// the move ends.
		return (iVerticalGuides);
	}

	/**
	 * Returns the horizontal guide collection for the incoming edge pins for
	 * processing.
	 * 
	 * @return The horizontal guide collection for processing.
	 */
	public Collection<ConnectionWidget> getHorizontalIncomingGuides()
	{
		return (iHorizontalIncomingGuides);
	}

	/**
	 * Returns the horizontal guide collection for the outgoing edge pins for
	 * processing.
	 * 
	 * @return The horizontal guide collection for processing.
	 */
	public Collection<ConnectionWidget> getHorizontalOutgoingGuides()
	{
		return (iHorizontalOutgoingGuides);
	}

	/**
	 * Returns whether the shift key is depressed or not.
	 * 
	 * @return Whether the shift key is depressed or not.
	 */
	public boolean isShiftPressed()
	{
		return (iShiftPressed);
	}

	/**
	 * Returns the edge model instance associated with the given connection
	 * widget.
	 * 
	 * @param connWidget
	 *            The connection widget.
	 * @return The edge model instance associated with the given connection
	 *         widget.
	 */
	public WFE_IEdge getEdge(ConnectionWidget connWidget)
	{
		return (iEdges.get(connWidget));
	}

	/**
	 * Returns the graph scene instance associated with the move provider.
	 * 
	 * @return The graph scene instance associated with the move provider.
	 */
	public WFE_IGraphPinScene getScene()
	{
		return (iScene);
	}

	/**
	 * Creates the guide widgets to use for performing line up of nodes being
	 * moved.
	 * 
	 * @return The guide widget array.
	 */
	private Collection<ConnectionWidget> createGuides()
	{
		// Guides are built once per move, on the first SHIFT press, so their positions reflect the
		// scene at that moment and not later drag steps.
		Collection<ConnectionWidget> guides = new ArrayList<ConnectionWidget>();

		// Clear all of the guide instance arrays, in case they were filled
		// during a previous moving operation.

		iVerticalGuides.clear();
		iHorizontalIncomingGuides.clear();
		iHorizontalOutgoingGuides.clear();

		// Create the vertical guides by getting the maximum bounds of the
		// scene and using them in the y axis. Create vertical guides through
		// the centers of all visible nodes except for the selected ones.

		Rectangle mb = iScene.getMaximumBounds();

		Set<?> sel = iScene.getSelectedObjects();

		Collection<WFE_INode> nodes = (Collection<WFE_INode>) (Collection) iScene.getNodes();

		for (WFE_INode node2 : nodes)
		{
			// Selected nodes move with the drag, so a guide through them would travel along and
			// give nothing to line up against.
			if (sel.contains(node2))
				continue;

			Widget nodeW = iScene.findWidget(node2);

			// Widgets that are detached or hidden get no guide, and neither do their edges.
			if ((nodeW == null) || (nodeW.getParentWidget() == null)
					|| (!nodeW.isVisible()))
				continue;

			ConnectionWidget vertLine = new ConnectionWidget(iScene);

			// The center is taken in scene coordinates so that it matches the fixed anchors, which
			// are also in scene space.
			Point center = GeomUtil.center(nodeW
					.convertLocalToScene(nodeW.getBounds()));

			// Alpha 0.1 keeps the guide a faint black line over the nodes.
			vertLine.setLineColor(new Color(0.0f, 0.0f, 0.0f, 0.1f));

			int x = center.x;
			// The line runs from the top to the bottom of the scene's maximum bounds at the node's
			// center x.
			int y = mb.y;
			Point sourcePt = new Point(x, y);
			Anchor cpSource = AnchorFactory.createFixedAnchor(sourcePt);
			vertLine.setSourceAnchor(cpSource);

			y = mb.y + mb.height;
			Point targetPt = new Point(x, y);

			Anchor cpTarget = AnchorFactory.createFixedAnchor(targetPt);
			vertLine.setTargetAnchor(cpTarget);

			iVerticalGuides.add(vertLine);
		}

		// Create horizontal guides through the source pins of the moving
		// node's incoming edges, spanning the full width of the scene. Edges
		// coming from selected nodes are skipped.

		Collection<WFE_IPin> pins = (Collection<WFE_IPin>) (Collection) iScene.getNodePins(iMovingNode);

		for (WFE_IPin pin : pins)
		{
			if (pin.isPotentialEdgeTarget())
			{
				Collection<WFE_IEdge> pinEdges = (Collection<WFE_IEdge>) (Collection) iScene.findPinEdges(pin, false, true);

				for (WFE_IEdge edge : pinEdges)
				{
					WFE_IPin sourcePin = (WFE_IPin) iScene.getEdgeSource(edge);
					Object node = iScene.getPinNode(sourcePin);

					// An edge whose source node is also selected moves with the drag, so it gets
					// no guide.
					if (sel.contains(node))
						continue;

					Widget pinW = iScene.findWidget(sourcePin);

					if ((pinW == null) || (pinW.getParentWidget() == null)
							|| (!pinW.isVisible()))
						continue;

					ConnectionWidget horizLine = new ConnectionWidget(iScene);

					Point center = GeomUtil.center(pinW
							.convertLocalToScene(pinW.getBounds()));

					horizLine.setLineColor(new Color(0.0f, 0.0f, 0.0f, 0.1f));

					// The line spans the full width of the maximum bounds at the pin's center y.
					int x = mb.x;
					int y = center.y;
					Point sourcePt = new Point(x, y);
					Anchor cpSource = AnchorFactory
							.createFixedAnchor(sourcePt);
					horizLine.setSourceAnchor(cpSource);

					x = mb.x + mb.width;
					Point targetPt = new Point(x, y);
					Anchor cpTarget = AnchorFactory
							.createFixedAnchor(targetPt);
					horizLine.setTargetAnchor(cpTarget);

					// The guide is mapped to its edge so that getEdge can tell which edge a
					// horizontal guide stands for.
					iEdges.put(horizLine, edge);
					iHorizontalIncomingGuides.add(horizLine);
				}
			}
		}

		// Repeat for the target pins of the moving node's outgoing edges.

		for (WFE_IPin pin : pins)
		{
			if (pin.isPotentialEdgeSource())
			{
				Collection<WFE_IEdge> pinEdges = (Collection<WFE_IEdge>) (Collection) iScene.findPinEdges(pin, true, false);

				for (WFE_IEdge edge : pinEdges)
				{
					WFE_IPin targetPin = (WFE_IPin) iScene.getEdgeTarget(edge);
					Object node = iScene.getPinNode(targetPin);

					// An edge whose target node is also selected is skipped for the same reason as
					// above.
					if (sel.contains(node))
						continue;

					Widget pinW = iScene.findWidget(targetPin);

					if ((pinW == null) || (pinW.getParentWidget() == null)
							|| (!pinW.isVisible()))
						continue;

					ConnectionWidget horizLine = new ConnectionWidget(iScene);

					Point center = GeomUtil.center(pinW
							.convertLocalToScene(pinW.getBounds()));

					horizLine.setLineColor(new Color(0.0f, 0.0f, 0.0f, 0.1f));

					int x = mb.x;
					int y = center.y;
					Point sourcePt = new Point(x, y);
					Anchor cpSource = AnchorFactory
							.createFixedAnchor(sourcePt);
					horizLine.setSourceAnchor(cpSource);

					x = mb.x + mb.width;
					Point targetPt = new Point(x, y);
					Anchor cpTarget = AnchorFactory
							.createFixedAnchor(targetPt);
					horizLine.setTargetAnchor(cpTarget);

					iEdges.put(horizLine, edge);

					iHorizontalOutgoingGuides.add(horizLine);
				}
			}
		}

		// Combine all of the guides for return to the caller.

		guides.addAll(iVerticalGuides);
		// The vertical guides are added first, then the incoming and outgoing ones.
		guides.addAll(iHorizontalIncomingGuides);
		guides.addAll(iHorizontalOutgoingGuides);

		return (guides);
	}

	/************************
	 * WIDGET / SCENE OPERATIONS
	 ***********************/

	/**
	 * Adds all of the guide widgets to the scene and repaints it.
	 * 
	 * @param guides
	 *            The guide widget collection.
	 */
	private void addGuidesToScene(Collection<ConnectionWidget> guides)
	{
		for (Widget guide : guides)
		{
			// Guides go into their own layer so that they can be added and removed without
			// touching the node widgets.
			iGuidesLayer.addChild(guide);
		}

		// Validation before repaint lets the newly added or removed children be laid out before
		// they are drawn.
		iScene.validate();
		iScene.repaint();
	}

	/**
	 * Removes all of the guide widgets from the scene and repaints it.
	 * 
	 * @param guides
	 *            The guide widget collection.
	 */
	private void removeGuidesFromScene(Collection<ConnectionWidget> guides)
	{
		for (Widget guide : guides)
		{
			iGuidesLayer.removeChild(guide);
		}

		iScene.validate();
		iScene.repaint();
	}

	/**
	 * Hides or shows all of the guide widgets in the given collection.
	 * 
	 * @param guides
	 *            The collection of guide widgets.
	 * @param show
	 *            True will show the widgets; false will hide them.
	 */
	private void setGuidesVisible(Collection<ConnectionWidget> guides,
			boolean show)
	{
		for (Widget guide : guides)
		{
			// Hiding keeps the widgets in the layer, so a later SHIFT press shows them again
			// without rebuilding them.
			guide.setVisible(show);
		}

		iScene.validate();
		iScene.repaint();
	}

	/*********************
	 * KEY LISTENER
	 ********************/

	/**
	 * This class provides a KeyListener for the current view the graph scene
	 * occupies. This is done so that when the SHIFT key is depressed or
	 * released, there can be automatic show / hide of guides happening.
	 * 
	 */
	private class SceneViewKeyListener implements KeyListener
	{
		/**
		 * Creates the guides if they do not exist; also makes them visible if
		 * they aren't already.
		 * 
		 * @param event
		 *            The key pressed event instance.
		 */
		public void keyPressed(KeyEvent event)
		{
			// The key pressed event may be notified repeatedly while the key
			// is held down; only the first one is processed.

			if ((event.getKeyCode() == KeyEvent.VK_SHIFT)
					&& (iShiftPressed == false))
			{
				System.out.println("SHIFT pressed");
				// On the first SHIFT press of a move the guides are built and added to the layer;
				// after that they are only made visible.
				if (iGuides == null)
				{
					iGuides = createGuides();

					addGuidesToScene(iGuides);
				}
				else
				{
					setGuidesVisible(iGuides, true);
				}

				// The flag is set only after the guides exist, so repeated key-pressed events for
				// a held key do no further work.
				iShiftPressed = true;
			}
		}

		/**
		 * Hides the guides if they exist; if they do not exist then nothing
		 * happens.
		 * 
		 * @param event
		 *            The key released event instance.
		 */
		public void keyReleased(KeyEvent event)
		{
			if (event.getKeyCode() == KeyEvent.VK_SHIFT)
			{
				System.out.println("SHIFT released");
				// A release before any press in this move finds no guides and only resets the
				// flag.
				if (iGuides != null)
				{
					setGuidesVisible(iGuides, false);
				}
				iShiftPressed = false;
			}
		}

		/**
		 * Not used; the relevant key actions occur in the key pressed and
		 * released methods.
		 * 
		 * @param event
		 *            The key typed event instance.
		 */
		public void keyTyped(KeyEvent event)
		{
		}
	}

	/**
	 * This class implements an undoable / redoable node operation on a graph
	 * scene for moving nodes. This is the private core class for use internal
	 * to the move provider. It is just a wrapper to UndoableEdits.<BR>
	 * <BR>
	 * 
	 */
	private class MoveNodesEdit extends AbstractUndoableEdit
	{

		/**
		 * The objects which have been moved.
		 */
		private Set<Object> mNodes;

		/**
		 * The node offset when it is moved.
		 */
		private Point mOffset;

		/**
		 * Allocates a move node edit instance.
		 * 
		 * @param nodes
		 *            The moved objects.
		 * @param offset
		 *            The offset of the move
		 */
		public MoveNodesEdit(Set<Object> nodes, Point offset)
		{
			mNodes = nodes;
			mOffset = offset;
		}

		/**
		 * Returns the presentation name for the undo/redo menu item.
		 * 
		 * @return The presentation name for the undo/redo menu.
		 */
		public String getPresentationName()
		{
			return (WFE_TLoc.translate("wfedit.action.move"));
		}

		/**
		 * Actually undoes the edit operation.
		 * 
		 * @throws CannotUndoException
		 */
		public void undo() throws CannotUndoException
		{
			// super.undo() throws CannotUndoException when the edit cannot be undone, and then no
			// node is moved.
			super.undo();

			// Iterate over all of the moved nodes by the move operation and move
			// all of the nodes backwards by the offset of the move.

			for (Object nodeObj : mNodes)
			{
				// Objects in the saved selection that are not nodes are skipped, the same way
				// setNewLocation skipped them.
				if (iScene.isNode(nodeObj))
				{
					WFE_INode node = (WFE_INode) nodeObj;
					Point point = node.getPreferredLocation();
					// The move is reversed by subtracting the whole offset from each node's
					// current location, so this assumes the nodes are still where the move left
					// them.
					node.setPreferredLocation(new Point(point.x - mOffset.x,
							point.y - mOffset.y));
				}
			}
		}

		/**
		 * Actually performs the redo operation.
		 * 
		 * @throws CannotRedoException
		 */
		public void redo() throws CannotRedoException
		{
			// super.redo() throws CannotRedoException when the edit cannot be redone, and then no
			// node is moved.
			super.redo();

			// Iterate over all of the moved nodes by the move operation and move
			// all of the nodes forwards by the offset of the move.

			for (Object nodeObj : mNodes)
			{
				if (iScene.isNode(nodeObj))
				{
					WFE_INode node = (WFE_INode) nodeObj;
					Point point = node.getPreferredLocation();
					// The offset is added again relative to each node's current location, which
					// mirrors undo.
					node.setPreferredLocation(new Point(point.x + mOffset.x,
							point.y + mOffset.y));
				}
			}
		}
	}
}
