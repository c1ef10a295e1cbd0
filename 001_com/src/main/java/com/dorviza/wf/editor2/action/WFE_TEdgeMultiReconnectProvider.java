/*
 * Moves every incoming edge of a pin together when the target end of one of them is dragged.
 * reconnectingStarted snapshots the edges and their sources, isReplacementWidget picks the one pin
 * all of them would go to and stores it in iNewTarget, which the decorator reads to place the
 * anchor. reconnect applies that stored target, and reconnectingFinished posts a single undoable
 * edit when the target changed. Each step relies on the fields the step before it set, so the
 * calls must come in that order.
 */
package com.dorviza.wf.editor2.action;

import com.dorviza.wf.editor2.WFE_TScene;
import com.dorviza.wf.editor2.loc.WFE_TLoc;
import com.dorviza.wf.editor2.model.WFE_IEdge;
import com.dorviza.wf.editor2.model.WFE_INode;
import com.dorviza.wf.editor2.model.WFE_IPin;
import com.dorviza.wf.editor2.widget.WFE_IEdgeWidget;
import com.dorviza.wf.editor2.widget.WFE_TLandingZoneWidget;

import java.awt.Point;
import java.util.ArrayList;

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
 * Reconnects all the incoming edges of the target pin of the dragged edge to a new target pin
 * (Alt-drag); dropped on nothing, the edges are deleted.
 */
public class WFE_TEdgeMultiReconnectProvider implements ReconnectProvider
{
	private WFE_TScene iScene;

	/**
	 * Checks for each source pin whether it may connect to the new target.
	 */
	private WFE_TPinConnectProvider iConnectProvider;

	private ArrayList<WFE_IEdge> iEdges = new ArrayList<WFE_IEdge>();
	private ArrayList<WFE_IPin> iSources = new ArrayList<WFE_IPin>();
	private WFE_IPin iOldTarget = null;
	private WFE_IPin iNewTarget = null;

	public WFE_TEdgeMultiReconnectProvider(WFE_TScene scene)
	{
		iScene = scene;
		iConnectProvider = new WFE_TPinConnectProvider(scene);
	}

	/**
	 * Only target ends move; the source end of an edge can never be dragged here.
	 */
	public boolean isSourceReconnectable(ConnectionWidget connectionWidget)
	{
		return false;
	}

	public boolean isTargetReconnectable(ConnectionWidget connectionWidget)
	{
		// An edge that has no target cannot start the drag.
		return iScene.getEdgeTarget(((WFE_IEdgeWidget) connectionWidget).getModel()) != null;
	}

	public void reconnectingStarted(ConnectionWidget connectionWidget, boolean reconnectingSource)
	{
		WFE_IEdge edge = ((WFE_IEdgeWidget) connectionWidget).getModel();
		iOldTarget = iScene.getEdgeTarget(edge);
		iNewTarget = iOldTarget;
		// A copy, so the set of edges stays fixed while move later adds and removes edges in the
		// scene.
		iEdges = new ArrayList<WFE_IEdge>(iScene.findPinEdges(iOldTarget, false, true));
		// Parallel to iEdges by index; move uses it to give an edge back its source when it is
		// re-added.
		iSources = new ArrayList<WFE_IPin>(iEdges.size());
		for (WFE_IEdge e : iEdges)
			iSources.add(iScene.getEdgeSource(e));
	}

	public boolean hasCustomReplacementWidgetResolver(Scene scene)
	{
		return false;
	}

	public Widget resolveReplacementWidget(Scene scene, Point sceneLocation)
	{
		return null;
	}

	/**
	 * Accepts the old target pin, or a pin (or the node of a landing zone) that every source
	 * pin may connect to, all to the same pin.
	 */
	public ConnectorState isReplacementWidget(ConnectionWidget connectionWidget, Widget replacementWidget, boolean reconnectingSource)
	{
		Object target;
		// A landing zone counts as the old target only when the old pin belongs to that zone's
		// node; otherwise it goes through the connect checks below.
		if (replacementWidget instanceof WFE_TLandingZoneWidget) {
			WFE_INode node = ((WFE_TLandingZoneWidget) replacementWidget).getNode();
			target = iScene.getNodePinsEx(node).contains(iOldTarget) ? iOldTarget : null;
		}
		else {
			target = iScene.findObject(replacementWidget);
		}
		// Dropping back on the old pin is accepted with no change, so reconnectingFinished posts
		// no edit.
		if (target != null && target == iOldTarget) {
			iNewTarget = iOldTarget;
			return ConnectorState.ACCEPT;
		}

		// Cleared before the checks, so any rejection below leaves null here.
		iNewTarget = null;
		WFE_IPin newTarget = null;
		for (WFE_IPin source : iSources) {
			iConnectProvider.setSource(source);
			if (iConnectProvider.isTargetWidget(iScene.findWidget(source), replacementWidget) != ConnectorState.ACCEPT)
				return ConnectorState.REJECT;
			// All sources must resolve to the same pin: if source A maps to pin P and source B to
			// pin Q, the widget is rejected. With no sources at all, newTarget stays null and the
			// result is REJECT.
			if (newTarget != null && newTarget != iConnectProvider.getTarget())
				return ConnectorState.REJECT;
			newTarget = iConnectProvider.getTarget();
		}
		iNewTarget = newTarget;
		return newTarget != null ? ConnectorState.ACCEPT : ConnectorState.REJECT;
	}

	public void reconnect(ConnectionWidget connectionWidget, Widget replacementWidget, boolean reconnectingSource)
	{
		// Uses the target stored by the last isReplacementWidget call, not the widget passed in.
		move(iEdges, iSources, iNewTarget);
	}

	public void reconnectingFinished(ConnectionWidget connectionWidget, boolean reconnectingSource)
	{
		// No edit when the target is unchanged or there were no edges to move.
		if (iOldTarget != iNewTarget && !iEdges.isEmpty()) {
			MultiReconnectEdit edit = new MultiReconnectEdit(iEdges, iSources, iOldTarget, iNewTarget);
			iScene.fireUndoableEditEvent(new UndoableEditEvent(iScene, edit));
		}
	}

	/**
	 * @return the pin that the edges will lead to, or <code>null</code> when they will be deleted
	 */
	public WFE_IPin getNewTarget()
	{
		return iNewTarget;
	}

	/**
	 * Sets the target of the edges, or removes them when the target is <code>null</code>.
	 */
	private void move(ArrayList<WFE_IEdge> edges, ArrayList<WFE_IPin> sources, WFE_IPin target)
	{
		// When deleting, only edges still in the scene are removed. When moving, an edge that is
		// absent (after a deletion or its undo) is added back with its recorded source before its
		// target is set.
		for (int i = 0; i < edges.size(); i++) {
			WFE_IEdge e = edges.get(i);
			if (target == null) {
				if (iScene.isEdge(e))
					iScene.removeEdge(e);
			}
			else {
				if (!iScene.isEdge(e)) {
					iScene.addEdge(e);
					iScene.setEdgeSource(e, sources.get(i));
				}
				iScene.setEdgeTarget(e, target);
			}
		}
		iScene.validate();
	}

	/**
	 * Holds the very lists the provider had at the drag; reconnectingStarted assigns new lists
	 * instead of clearing them, so each edit keeps its own.
	 */
	private class MultiReconnectEdit extends AbstractUndoableEdit
	{
		private ArrayList<WFE_IEdge> mEdges;
		private ArrayList<WFE_IPin> mSources;
		private WFE_IPin mOldTarget;
		private WFE_IPin mNewTarget;

		public MultiReconnectEdit(ArrayList<WFE_IEdge> edges, ArrayList<WFE_IPin> sources, WFE_IPin oldTarget, WFE_IPin newTarget)
		{
			mEdges = edges;
			mSources = sources;
			mOldTarget = oldTarget;
			mNewTarget = newTarget;
		}

		@Override
		public String getPresentationName()
		{
			if (mNewTarget == null)
				return WFE_TLoc.translate("wfedit.action.deleteTransition");
			return WFE_TLoc.translate("wfedit.action.reconnectTransition");
		}

		@Override
		public void undo() throws CannotUndoException
		{
			// super.undo throws when the edit cannot be undone, before any edge moves.
			super.undo();
			move(mEdges, mSources, mOldTarget);
		}

		@Override
		public void redo() throws CannotRedoException
		{
			super.redo();
			move(mEdges, mSources, mNewTarget);
		}
	}
}
