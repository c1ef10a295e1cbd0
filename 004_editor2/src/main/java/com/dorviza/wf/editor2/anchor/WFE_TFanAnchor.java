/*
 * Spreads the connection end points attached to one pin widget down that widget's height, in an
 * order set by where each edge's opposite pin lies. compute looks up the scene object for the
 * attached connection and finds its index in the list from getEdgesSorted, then turns that index
 * into a scene point. Sorting goes through EdgeComparator, which calls getOppositePin and reads
 * the pins' preferred locations, so the order follows the pins as they move.
 */
package com.dorviza.wf.editor2.anchor;

import com.dorviza.wf.editor2.graph.WFE_IGraphPinScene;
import com.dorviza.wf.editor2.model.WFE_IEdge;
import com.dorviza.wf.editor2.model.WFE_INode;
import com.dorviza.wf.editor2.model.WFE_IPin;
import com.dorviza.wf.editor2.widget.WFE_IPinWidget;
import com.dorviza.wf.editor2.widget.WFE_IWidgetConstants;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

import org.netbeans.api.visual.anchor.Anchor;
import org.netbeans.api.visual.widget.Widget;

public class WFE_TFanAnchor extends Anchor {

    private WFE_IPinWidget iPinWidget;
    private WFE_IGraphPinScene iScene;

    public WFE_TFanAnchor(WFE_IPinWidget aPinWidget, WFE_IGraphPinScene aScene) {
        super(aPinWidget.getAnchorWidget());
        iPinWidget = aPinWidget;
        iScene = aScene;
    }

    public Result compute(Entry aEntry) {
        Widget relatedWidget = getRelatedWidget();
        Rectangle bounds = relatedWidget.getPreferredBounds();
        ArrayList<WFE_IEdge> edgesSorted = getEdgesSorted();
        // The index is -1 when the scene object for this connection is not in the sorted list, for
        // example an edge dropped there for having no source; that case falls through to the plain
        // anchor location.
        int index = edgesSorted.indexOf(iScene.findObject(aEntry.getAttachedConnectionWidget()));
        if (index >= 0) {
            int x = WFE_IWidgetConstants.SIZE_CHANNEL_WIDGET.width / 2;
            // Edges are spaced across the height left after half a channel at each end. With
            // height 100, channel height 20 and three edges, total is 80, step is 40 and y is 10,
            // 50 and 90 for indexes 0, 1 and 2. A single edge keeps step 0 and sits at y 10.
            int total = bounds.height - WFE_IWidgetConstants.SIZE_CHANNEL_WIDGET.height;
            int step = 0;
            if ((edgesSorted.size() - 1) > 0) {
                step = total / (edgesSorted.size() - 1);
            }
            int y = WFE_IWidgetConstants.SIZE_CHANNEL_WIDGET.height / 2 + (index * step);
            Result result = new Result(this, relatedWidget.convertLocalToScene(new Point(x, y)), Anchor.DIRECTION_ANY);
            return result;
        }
        return new Result(this, getRelatedSceneLocation(), Anchor.DIRECTION_ANY);
    }

    private ArrayList<WFE_IEdge> getEdgesSorted() {
        Collection<WFE_IEdge> edges = iScene.findPinEdges((WFE_IPin) iPinWidget.getModel(), true, true);
        ArrayList<WFE_IEdge> edgesCl = new ArrayList<WFE_IEdge>(edges);
        ArrayList<WFE_IEdge> illegal = new ArrayList<WFE_IEdge>();
        // Edges with a null scene source are removed only from the copy, so the collection
        // returned by the scene is left as it was. Each one is reported with its target pin's
        // node, and one stack trace is printed for the whole batch.
        for (WFE_IEdge edge : edges) {
            if (iScene.getEdgeSource(edge) == null) {
                illegal.add(edge);
            }
        }
        if (!illegal.isEmpty()) {
            for (WFE_IEdge edge : illegal) {
                WFE_IPin pin = (WFE_IPin) iScene.getEdgeTarget(edge);
                WFE_INode node = (WFE_INode) iScene.getPinNode(pin);
                System.out.println("Sourceless edge to: " + node.toString());
                edgesCl.remove(edge);
            }
            (new Throwable()).printStackTrace();
        }
        Collections.sort(edgesCl, new EdgeComparator());
        return edgesCl;
    }

    /**
     * Returns the edge's source unless that is the given pin, in which case it returns the target;
     * an edge from the pin to itself therefore yields the pin.
     */
    private WFE_IPin getOppositePin(WFE_IPin aPin, WFE_IEdge aEdge) {
        WFE_IPin pin = iScene.getEdgeSource(aEdge);
        if (aPin == pin) {
            pin = iScene.getEdgeTarget(aEdge);
        }
        return pin;
    }

    private class EdgeComparator implements Comparator<WFE_IEdge> {

        public int compare(WFE_IEdge aEdgeA, WFE_IEdge aEdgeB) {

            Point selfLoc = ((WFE_IPin) iPinWidget.getModel()).getPreferredLocation();

            Point aLoc = getOppositePin((WFE_IPin) iPinWidget.getModel(), aEdgeA).getPreferredLocation();
            Point bLoc = getOppositePin((WFE_IPin) iPinWidget.getModel(), aEdgeB).getPreferredLocation();

            // The vector from this pin to the other pin has its y flipped, so up on screen is
            // positive.
            int aX = aLoc.x - selfLoc.x;
            int aY = -aLoc.y + selfLoc.y;
            double aAngle = computeAngle(aX, aY);

            int bX = bLoc.x - selfLoc.x;
            int bY = -bLoc.y + selfLoc.y;
            double bAngle = computeAngle(bX, bY);

            if (aAngle < bAngle) {
                return -1;
            }
            if (aAngle > bAngle) {
                return 1;
            }
            return 0;
        }

        /**
         * Maps a direction to a sort key made from one minus its sine, shifted by quadrant.
         * Up-right (10, 10) gives about 0.29, right and straight up both give 1, left gives 2,
         * straight down gives 3, and down-right (10, -10) gives about 4.71. A zero-length vector,
         * from two pins at the same point, gets 0.
         */
        private double computeAngle(int aX, int aY) {
            double length = Math.sqrt(aX * aX + aY * aY);
            if (length == 0.0d) {
                return 0;
            }
            double angle = 1 - aY / length;
            if (aX <= 0) {
                angle = angle + 1;
            }
            else if (aY < 0) {
                angle = angle + 3;
            }
            return angle;
        }
    }
}
