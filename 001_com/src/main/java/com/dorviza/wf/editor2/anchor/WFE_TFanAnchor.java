/*
 * Places the end points of all connections on one pin so they fan out vertically along the pin's
 * anchor widget instead of meeting at one spot. compute asks the scene for the pin's edges, drops
 * those without a source, and sorts the rest by the direction of the pin at each edge's other end.
 * Each connection then gets an evenly spaced slot by its index in that order. The scene is queried
 * again on every call, so the order follows current pin locations.
 */
package com.dorviza.wf.editor2.anchor;

import com.dorviza.wf.editor2.graph.WFE_IGraphPinScene;
import com.dorviza.wf.editor2.model.WFE_IEdge;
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

public class WFE_TFanAnchor
extends Anchor
{
	private WFE_IPinWidget iPinWidget;
	private WFE_IGraphPinScene iScene;
	
	public WFE_TFanAnchor(WFE_IPinWidget pinWidget, WFE_IGraphPinScene scene)
	{
		super(pinWidget.getAnchorWidget());
		iPinWidget = pinWidget;
		iScene = scene;
	}

	@Override
	public Result compute(Entry entry)
	{
		Widget relatedWidget = getRelatedWidget();
		Rectangle prefBounds = relatedWidget.getPreferredBounds();
		ArrayList<WFE_IEdge> edges = getEdgesSorted();
		Object obj = iScene.findObject(entry.getAttachedConnectionWidget());
		int i = edges.indexOf(obj);
		// A connection whose object is not among the sorted edges falls back to the widget's own
		// scene location.
		if (i >= 0)
		{
			// Slots run from half a channel height below the top to the same distance above the
			// bottom; with preferred height 100, channel height 20 and three edges, h is 80, dy is
			// 40 and y is 10, 50 and 90.
			int x = WFE_IWidgetConstants.SIZE_CHANNEL_WIDGET.width /2;
			int h = prefBounds.height -WFE_IWidgetConstants.SIZE_CHANNEL_WIDGET.height;
			int dy = 0;
			// With a single edge dy stays 0, so there is no division by zero and the connection
			// sits at startY.
			if (edges.size() -1 > 0)
				dy = h / (edges.size() -1);
			int startY = WFE_IWidgetConstants.SIZE_CHANNEL_WIDGET.height /2;
			int y = startY +(i * dy);
			return new Anchor.Result(relatedWidget.convertLocalToScene(new Point(x, y)), DIRECTION_ANY);
		}
		else
			return new Anchor.Result(getRelatedSceneLocation(), DIRECTION_ANY);
	}
	
	
	private ArrayList<WFE_IEdge> getEdgesSorted()
	{
		Collection<WFE_IEdge> edges = iScene.findPinEdges((WFE_IPin)iPinWidget.getModel(), true, true);
		ArrayList<WFE_IEdge> retval = new ArrayList<WFE_IEdge>(edges);
		ArrayList<WFE_IEdge> edgesToRemove = new ArrayList<WFE_IEdge>();
		// Sourceless edges are dropped before sorting, because the comparator reads each edge's
		// opposite pin location.
		for (WFE_IEdge e : edges)
		{
			if (iScene.getEdgeSource(e) == null)
			{
				edgesToRemove.add(e);
			}
		}
		if (!edgesToRemove.isEmpty())
		{
			for (WFE_IEdge e : edgesToRemove)
			{
				System.out.println("Sourceless edge to: " + iScene.getPinNode(iScene.getEdgeTarget(e)).toString());
				retval.remove(e);
			}
			new Throwable().printStackTrace();
		}
		Collections.sort(retval, new EdgeComparator());
		return retval;
	}

	
	/**
	 * Compares by reference: gives the target only when p is the source, otherwise the source.
	 */
	private WFE_IPin getOppositePin(WFE_IPin p, WFE_IEdge e)
	{
		WFE_IPin retval = iScene.getEdgeSource(e);
		if (p == retval)
		{	
			retval = iScene.getEdgeTarget(e);
		}
		return retval;
	}
	
	private class EdgeComparator
	implements Comparator<WFE_IEdge>
	{
		@Override
		public int compare(WFE_IEdge e1, WFE_IEdge e2)
		{
			Point p = ((WFE_IPin)iPinWidget.getModel()).getPreferredLocation();
			Point p1 = getOppositePin((WFE_IPin)iPinWidget.getModel(), e1).getPreferredLocation();
			Point p2 = getOppositePin((WFE_IPin)iPinWidget.getModel(), e2).getPreferredLocation();
			
			// Locations are re-read from the model on every comparison; y is negated so that up
			// counts as positive.
			double a1 = computeAngle(p1.x -p.x, -p1.y +p.y);
			double a2 = computeAngle(p2.x -p.x, -p2.y +p.y);

			if (a1 < a2)
				return -1;
			else if (a1 > a2)
				return 1;
			else
				return 0;
		}
		
		/**
		 * Gives a number used only for ordering: directly right gives 1.0, directly left 2.0,
		 * straight down 3.0, and a zero offset 0.0.
		 */
		private double computeAngle(int x, int y)
		{
			double l = Math.sqrt(x *x +y *y);
			if (l == 0.0)
				return 0.0;
			else
			{
				double a = 1.0 -y / l;
				if (x <= 0)
					a += 1.0;
				else if (y < 0)
				a += 3.0;
				return a;
			}
		}
	}
}
