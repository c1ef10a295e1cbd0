package com.dorviza.wf.editor2.action;

import com.dorviza.wf.editor2.graph.WFE_IGraphPinScene;
import com.dorviza.wf.editor2.loc.WFE_TLoc;
import com.dorviza.wf.editor2.model.WFE_IEdge;
import com.dorviza.wf.editor2.model.WFE_IEdgeFactory;
import com.dorviza.wf.editor2.model.WFE_INode;
import com.dorviza.wf.editor2.model.WFE_IPin;
import com.dorviza.wf.editor2.widget.WFE_IPinWidget;
import com.dorviza.wf.editor2.widget.WFE_TLandingZoneWidget;

import java.awt.Point;
import java.util.Collection;

import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import org.netbeans.api.visual.action.ConnectProvider;
import org.netbeans.api.visual.action.ConnectorState;
import org.netbeans.api.visual.widget.Scene;
import org.netbeans.api.visual.widget.Widget;

/**
 * ConnectionProvider that connects pins of a WFE_IGraphPinScene with edges created by a WFE_IEdgeFactory.
 */
public class WFE_TPinConnectProvider implements ConnectProvider
{
    /**
     * iSource is set by isSourceWidget and iTarget is recomputed on every hover. createConnection
     * uses these fields, not its widget arguments.
     */
    private WFE_IPin             iSource      = null; /* The potential transition source pin or null */
    private WFE_IPin             iTarget      = null; /* The potential transition target pin or null */

    private WFE_IGraphPinScene   iScene;
    private WFE_IEdgeFactory     iEdgeFactory = null;

    public WFE_TPinConnectProvider(WFE_IGraphPinScene s, WFE_IEdgeFactory ef)
    {
        iScene = s;

        iEdgeFactory = ef;
    }

    WFE_TPinConnectProvider(WFE_IGraphPinScene scene)
    {
        this(scene, null);
    }

    @Override
    public void createConnection(Widget sourceWidget, Widget targetWidget)
    {
        try
        {
            // The edge type comes from the source pin. isTargetWidget has already dropped any
            // target whose edge type differs.
            WFE_IEdge e = iEdgeFactory.createEdge(iSource.getCorrespondingEdgeType());

            // The edge is added before its endpoints are attached, the same order that redo uses.
            iScene.addEdge(e);

            iScene.setEdgeSource(e, iSource);
            iScene.setEdgeTarget(e, iTarget);

            // The edit keeps the edge and both pins, so undo can remove the edge and redo can
            // reattach it to the same pins.
            ConnectTransitionEdit edit = new ConnectTransitionEdit(e, iSource, iTarget);
            UndoableEditEvent event = new UndoableEditEvent(iScene, edit);
            iScene.fireUndoableEditEvent(event);
        }

        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }

    @Override
    public boolean hasCustomTargetWidgetResolver(Scene s)
    {
        // Returning false makes the connect action find targets by hit testing, so the null from
        // resolveTargetWidget is never used.
        return false;
    }

    @Override
    public boolean isSourceWidget(Widget sourceWidget)
    {
        WFE_IPin p = (WFE_IPin) ((WFE_IPinWidget) sourceWidget).getModel();

        // A pin that cannot start an edge clears iSource, so a pin from an earlier drag is never
        // reused.
        iSource = p.isPotentialEdgeSource() ? p : null;

        return (iSource != null);
    }

    @Override
    public ConnectorState isTargetWidget(Widget sourceWidget, Widget targetWidget)
    {
        // This is invoked every time the mouse is over a widget. Give preference to a pin.
        // Otherwise, if we're over a node and it can accept an edge of the same type as that of
        // the pin, and the pin does not already have a connection, allow the connection
        // to be created. Of course, if we are hovering over the same node as we originated
        // from, reject the connection.

        ConnectorState retval = ConnectorState.REJECT;

        // Reset on every call, so a rejected hover never keeps the previous target.
        iTarget = null;

        Object model = null;

        // A landing zone stands in for its node, so hovering it is handled like hovering the node.
        if (targetWidget instanceof WFE_TLandingZoneWidget)
        {
            model = ((WFE_TLandingZoneWidget) targetWidget).getNode();
        }

        else
        {
            model = iScene.findObject(targetWidget);
        }

        findTarget:
        {
            if (model != null)
            {
                // Only the node branch compares against the source node. A pin is judged on its
                // own flags and existing edges.
                WFE_INode sourceNode = iScene.getPinNode(iSource);

                // If this is a pin and it is a potential edge target, not already connected to the source, accept the connection.

                if (iScene.isPin(model) && ((WFE_IPin) model).isPotentialEdgeTarget() && iScene.findEdgesBetween(iSource, (WFE_IPin) model).isEmpty())
                {
                    iTarget = (WFE_IPin) model;
                }

                // Target can be a node but it better not be the same node as the one the source pin belongs to.
                // If it is a node, walk through its pins and return the first one that is a potential edgeTarget
                // that is not already connected to the source pin.

                else if (iScene.isNode(model) && (sourceNode != model))
                {
                    WFE_INode node = (WFE_INode) model;

                    // Pins are tried in the order returned. The first free potential target wins,
                    // and the labelled break skips the rest.
                    Collection<WFE_IPin> nodePins = iScene.getNodePinsEx(node);

                    for (WFE_IPin nodePin : nodePins)
                    {
                        if (nodePin.isPotentialEdgeTarget() && iScene.findEdgesBetween(iSource, nodePin).isEmpty())
                        {
                            iTarget = nodePin;
                            break findTarget;
                        }
                    }
                }
            }
        }

        // This check covers both branches: a target with a different edge type from the source is
        // dropped, which yields REJECT.
        if ((iTarget != null) && !iSource.getCorrespondingEdgeType().equals(iTarget.getCorrespondingEdgeType()))
        {
            iTarget = null;
        }

        if (iTarget != null)
            retval = ConnectorState.ACCEPT;

        return retval;
    }

    @Override
    public Widget resolveTargetWidget(Scene s, Point sceneLocation)
    {
        return null;
    }

    public WFE_IPin getSource()
    {
        return iSource;
    }

    public WFE_IPin getTarget()
    {
        return iTarget;
    }

    void setSource(WFE_IPin source)
    {
        iSource = source;
    }

    /**
     * Holds the edge and both pins so redo can rebuild the same connection after undo removed it.
     */
    private class ConnectTransitionEdit extends AbstractUndoableEdit
    {
        private WFE_IEdge mEdge;
        private WFE_IPin  mSource;
        private WFE_IPin  mTarget;

        public ConnectTransitionEdit(WFE_IEdge inEdge, WFE_IPin inSource, WFE_IPin inTarget)
        {
            mEdge = inEdge;

            mSource = inSource;

            mTarget = inTarget;
        }

        @Override
        public String getPresentationName()
        {
            return WFE_TLoc.translate("wfedit.action.createTransition");
        }

        @Override
        public void undo() throws CannotUndoException
        {
            // The super call runs first so an edit in the wrong state throws before the scene is
            // touched.
            super.undo();

            iScene.removeEdge(mEdge);

            iScene.validate();
        }

        @Override
        public void redo() throws CannotRedoException
        {
            super.redo();

            iScene.addEdge(mEdge);

            iScene.setEdgeSource(mEdge, mSource);

            iScene.setEdgeTarget(mEdge, mTarget);

            iScene.validate();
        }
    }

}
