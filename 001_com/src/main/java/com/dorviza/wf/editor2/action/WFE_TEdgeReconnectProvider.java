package com.dorviza.wf.editor2.action;

import com.dorviza.wf.editor2.graph.WFE_IGraphPinScene;
import com.dorviza.wf.editor2.loc.WFE_TLoc;
import com.dorviza.wf.editor2.model.WFE_IEdge;
import com.dorviza.wf.editor2.model.WFE_INode;
import com.dorviza.wf.editor2.model.WFE_IPin;
import com.dorviza.wf.editor2.widget.WFE_IEdgeWidget;
import com.dorviza.wf.editor2.widget.WFE_TLandingZoneWidget;

import java.awt.Point;

import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import org.netbeans.api.visual.action.ConnectorState;
import org.netbeans.api.visual.action.ReconnectProvider;
import org.netbeans.api.visual.widget.ConnectionWidget;
import org.netbeans.api.visual.widget.Scene;
import org.netbeans.api.visual.widget.Widget;

/**
 * This class handles the actual reconnect of an edge to a new target pin.
 * Functionality is initiated from the reconnect action on the scene.<BR>
 * <BR>
 * 
 */
public class WFE_TEdgeReconnectProvider implements ReconnectProvider {
	/**
	 * The associated graph scene.
	 */
	private WFE_IGraphPinScene iScene;

	/**
	 * The connect provider to be used for the new edge.
	 */
	private WFE_TPinConnectProvider iConnectProvider;

	/**
	 * The edge being reconnected.
	 */
	private WFE_IEdge iEdge = null;

	/**
	 * The source pin of the edge being reconnected.
	 */
	private WFE_IPin iSource = null;

	/**
	 * The new target pin of the edge being reconnected.
	 */
	private WFE_IPin iNewTarget = null;

	/**
	 * The old target pin of the edge being reconnected.
	 */
	private WFE_IPin iOldTarget = null;

	/**
	 * Constructs an edge reconnect provider for the specified graph scene to be
	 * used for the specified connect provider.
	 * 
	 * @param scene
	 *            The graph scene to return edge reconnecting info for.
	 * @param connectProvider
	 *            The associated connect provider.
	 */
	public WFE_TEdgeReconnectProvider(WFE_IGraphPinScene scene,
			WFE_TPinConnectProvider connectProvider) {
		iScene = scene;
		iConnectProvider = connectProvider;
	}

	/**
	 * Is replacement widget resolver supported?
	 * 
	 * @param scene
	 *            The scene
	 * @return TRUE if yes
	 */
	public boolean hasCustomReplacementWidgetResolver(Scene scene) {
		// With no custom resolver, the reconnect action finds replacement widgets itself and calls
		// isReplacementWidget for each one.
		return false;
	}

	/**
	 * Is a particular widget a valid target for reconnecting a source?
	 * 
	 * @see org.netbeans.api.visual.action.ReconnectProvider#isReplacementWidget(org.netbeans.api.visual.widget.ConnectionWidget,
	 *      org.netbeans.api.visual.widget.Widget, boolean)
	 * @param sourceWidget
	 *            The source widget to reconnect
	 * @param targetWidget
	 *            The current target to test for compatibility
	 * @param isSource
	 *            Is reconnecting the source?
	 * @return ACCEPT if(!isSource) targetWidget is compatible with the
	 *         sourceWidget, REJECT otherwise
	 */
	public ConnectorState isReplacementWidget(ConnectionWidget sourceWidget,
			Widget targetWidget, boolean isSource) {

		// A landing zone widget resolves to the old target pin if that pin
		// belongs to the landing zone's node; any other widget resolves to its
		// scene object.

		Object newTarget = null;

		// A landing zone resolves only to the old target, and only when that pin belongs to the
		// zone's node. Otherwise newTarget stays null and the connect provider decides below.
		if (targetWidget instanceof WFE_TLandingZoneWidget) {
			WFE_INode node = ((WFE_TLandingZoneWidget) targetWidget).getNode();
			if (iScene.getNodePinsEx(node).contains(iOldTarget)) {
				newTarget = iOldTarget;
			}
		}
		else {
			newTarget = iScene.findObject(targetWidget);
		}

		// If the target pin is the previous target pin, always accept that it
		// may be the target of the reconnect.
		// otherwise, fall through and call the isTargetWidget function of the
		// connect provider to verify that the selected target is acceptable.


		if (newTarget != null && newTarget == iOldTarget) {
			iNewTarget = iOldTarget;
			return ConnectorState.ACCEPT;
		}

		// The test runs from the source pin cached by isTargetReconnectable, so that call must
		// come first. The connection widget passed in is not used.
		Widget sourceWidgetReal = iScene.findWidget(iSource);
		iConnectProvider.setSource(iSource);
		ConnectorState connectState = iConnectProvider.isTargetWidget(
				sourceWidgetReal, targetWidget);
		// Overwritten on every test, so the last widget tested decides what reconnect does. A null
		// here makes reconnect delete the edge.
		iNewTarget = iConnectProvider.getTarget();
		return connectState;
	}

	/**
	 * Is the source of a connection widget reconnectable?
	 * 
	 * @param sourceWidget
	 *            The source of a connection widget.
	 * @return True if yes; false if no
	 * @see org.netbeans.api.visual.action.ReconnectProvider#isSourceReconnectable(org.netbeans.api.visual.widget.ConnectionWidget)
	 */
	public boolean isSourceReconnectable(ConnectionWidget sourceWidget) {
		// Only the target end moves, so iSource stays fixed for the whole drag.
		return false;
	}

	/**
	 * Is the target of a connection widget reconnectable? Also caches the
	 * edge and its source pin.
	 * 
	 * @param widget
	 *            The connection widget
	 * @return Always TRUE
	 * @see org.netbeans.api.visual.action.ReconnectProvider#isTargetReconnectable(org.netbeans.api.visual.widget.ConnectionWidget)
	 */
	public boolean isTargetReconnectable(ConnectionWidget widget) {
		// Caches the edge and its source for the isReplacementWidget and reconnect calls that
		// follow. The widget must be a WFE_IEdgeWidget.
		iEdge = ((WFE_IEdgeWidget) widget).getModel();
		iSource = iScene.getEdgeSource(iEdge);

		return true;
	}

	/**
	 * Resets the edge's target to the new widget.
	 * 
	 * @see org.netbeans.api.visual.action.ReconnectProvider#reconnect(org.netbeans.api.visual.widget.ConnectionWidget,
	 *      org.netbeans.api.visual.widget.Widget, boolean)
	 */
	public void reconnect(ConnectionWidget sourceWidget, Widget targetWidget,
			boolean isSource) {
		// Dropping on no valid target removes the edge. The undo edit below restores it.
		if (iNewTarget == null) {
			// No valid target, delete edge
			iScene.removeEdge(iEdge);

		}
		else {
			// Connect the edge between the new nodes.
			iScene.setEdgeTarget(iEdge, iNewTarget);
		}
	}

	/**
	 * Called at the end of the reconnect processing
	 * 
	 * @param widget
	 *            The connection widget
	 * @param isSource
	 *            Is source
	 */
	public void reconnectingFinished(ConnectionWidget widget, boolean isSource) {

		// Save the current state as an undoable edit if previous and new target
		// are not the same pin

		if (iOldTarget != iNewTarget) {
			ReconnectEdit edit = new ReconnectEdit(iEdge, iSource, iOldTarget,
					iNewTarget);
			UndoableEditEvent editEvent = new UndoableEditEvent(iScene, edit);
			iScene.fireUndoableEditEvent(editEvent);
		}
	}

	/**
	 * Called when the reconnect starts
	 * 
	 * @param widget
	 *            The connection widget
	 * @param isSource
	 *            Is source widget
	 */
	public void reconnectingStarted(ConnectionWidget widget, boolean isSource) {

		// Save the current target pin.

		WFE_IEdge edge = ((WFE_IEdgeWidget) widget).getModel();
		// Read before any change to the edge. isReplacementWidget uses it, and so do undo and the
		// no-change test.
		iOldTarget = iScene.getEdgeTarget(edge);
	}

	/**
	 * No custom resolver is provided.
	 * 
	 * @param scene
	 *            The scene
	 * @param point
	 *            The point to query for a filling widget
	 * @return Always NULL
	 */
	public Widget resolveReplacementWidget(Scene scene, Point point) {
		return null;
	}

	/**
	 * Returns the new target pin for the edge being reconnected, or NULL if the
	 * edge is going to be deleted.
	 * 
	 * @return The new target pin for the edge being reconnected, or NULL if the
	 *         edge is going to be deleted.
	 */
	public WFE_IPin getNewTarget() {
		return iNewTarget;
	}

	/**
	 * Returns the edge being reconnected.
	 * 
	 * @return The edge being reconnected.
	 */
	public WFE_IEdge getEdge() {
		return iEdge;
	}

	/**
	 * Private class to implement an undoable edit for reconnecting an edge.<BR>
	 * <BR>
	 * 
	 */
	private class ReconnectEdit extends AbstractUndoableEdit {
		/**
		 * The edge model instance.
		 */
		private WFE_IEdge mEdge;

		/**
		 * The source pin of the edge.
		 */
		private WFE_IPin mSource;

		/**
		 * The old target of the edge.
		 */
		private WFE_IPin mOldTarget;

		/**
		 * The new target of the edge.
		 */
		private WFE_IPin mNewTarget;

		/**
		 * Constructs an edge reconnect instance.
		 * 
		 * @param edge
		 *            The edge instance.
		 * @param source
		 *            The source pin.
		 * @param oldTarget
		 *            The old target pin.
		 * @param newTarget
		 *            The new target pin.
		 */
		public ReconnectEdit(WFE_IEdge edge, WFE_IPin source,
				WFE_IPin oldTarget, WFE_IPin newTarget) {
			mEdge = edge;
			mSource = source;
			mOldTarget = oldTarget;
			mNewTarget = newTarget;
		}

		/**
		 * Returns the presentation name for the undo menu item.
		 * 
		 * @return The localized delete or reconnect name depending on the
		 *         edit mode
		 */
		public String getPresentationName() {
			if (mNewTarget == null) {
				return WFE_TLoc.translate("wfedit.action.deleteTransition");
			}
			else {
				return WFE_TLoc.translate("wfedit.action.reconnectTransition");
			}
		}

		/**
		 * Actually undoes the edit operation.
		 * 
		 * @throws CannotUndoException
		 */
		public void undo() throws CannotUndoException {
			// super.undo() comes first, so it throws CannotUndoException before the scene is
			// touched when the edit cannot be undone.
			super.undo();

			if (mNewTarget == null) {
				// The edit deleted the edge, undo deleted edge
				iScene.addEdge(mEdge);
				iScene.setEdgeSource(mEdge, mSource);
				iScene.setEdgeTarget(mEdge, mOldTarget);
			}
			else {
				// Move target edge around
				iScene.setEdgeTarget(mEdge, mOldTarget);
			}

			// Refreshes the widgets after the model change.
			iScene.validate();
		}

		/**
		 * Actually performs the redo operation.
		 * 
		 * @throws CannotRedoException
		 */
		public void redo() throws CannotRedoException {
			// As in undo, super.redo() throws before any scene change when the edit cannot be
			// redone.
			super.redo();

			if (mNewTarget == null) {
				// The edit deleted the edge, redo = remove it again
				iScene.removeEdge(mEdge);
			}
			else {
				// Move target edge around
				iScene.setEdgeTarget(mEdge, mNewTarget);
			}

			iScene.validate();
		}
	}
}
