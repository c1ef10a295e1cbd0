/*
 * Adjusts a dragged node's suggested location so that, while Shift is held, its horizontal centre
 * snaps to the nearest vertical guide and a connected pin snaps to the nearest horizontal guide.
 * It reads the guides and edges that WFE_TNodeMoveProvider builds, and snaps only when a guide is
 * within half the widget's width or height.
 */
package com.dorviza.wf.editor2.action;

import com.dorviza.wf.editor2.graph.WFE_IGraphPinScene;

import java.awt.Point;
import java.awt.Rectangle;

import org.netbeans.api.visual.action.MoveStrategy;
import org.netbeans.api.visual.widget.ConnectionWidget;
import org.netbeans.api.visual.widget.Widget;
import org.netbeans.modules.visual.util.GeomUtil;

public class WFE_TNodeMoveStrategy implements MoveStrategy {

	private WFE_TNodeMoveProvider iProvider;

	public WFE_TNodeMoveStrategy(WFE_TNodeMoveProvider provider) {
		iProvider = provider;
	}

	public Point locationSuggested(Widget widget, Point originalLocation, Point suggestedLocation) {

		if (!iProvider.isShiftPressed()) {
			return suggestedLocation;
		}

		WFE_IGraphPinScene scene = iProvider.getScene();

		// find closest vertical snapline

		int minSnapDistanceX = Integer.MAX_VALUE;
		// With no guides the distance stays at MAX_VALUE, so this placeholder is never used.
		int snapX = -1;

		Rectangle widgetBounds = widget.getBounds();
		Rectangle originalWidgetBounds = widget.convertLocalToScene(widgetBounds);
		// Half the width is added to the suggested x so that the widget's centre is what gets
		// compared with each guide.
		int correction = widgetBounds.width / 2;

		for (ConnectionWidget snapLine : iProvider.getVerticalGuides()) {
			int x = snapLine.getSourceAnchor().getRelatedSceneLocation().x;
			int dx = Math.abs(x - (suggestedLocation.x + correction));
			if (dx < minSnapDistanceX) {
				minSnapDistanceX = dx;
				snapX = x;
			}
		}

		// find closest horizontal snapline

		int minSnapDistanceY = Integer.MAX_VALUE;
		int snapY = -1;

		for (ConnectionWidget guide : iProvider.getHorizontalIncomingGuides()) {
			int y = guide.getSourceAnchor().getRelatedSceneLocation().y;
			Widget pinWidget = scene.findWidget(scene.getEdgeTarget(iProvider.getEdge(guide)));
			Point originalPinLocation = GeomUtil.center(pinWidget.convertLocalToScene(pinWidget.getBounds()));
			// The pin's offset from the widget's top, measured in scene coordinates, is added to
			// the suggested y to predict the pin's height. Example: pin centre at 130 and widget
			// top at 100 give an offset of 30; a suggested y of 212 predicts 242, so a guide at
			// 250 gives dy 8 and snapY 220.
			int dy = Math.abs(y - (originalPinLocation.y - originalWidgetBounds.y + suggestedLocation.y));
			if (dy < minSnapDistanceY) {
				minSnapDistanceY = dy;
				snapY = y - (originalPinLocation.y - originalWidgetBounds.y);
			}
		}

		for (ConnectionWidget guide : iProvider.getHorizontalOutgoingGuides()) {
			int y = guide.getSourceAnchor().getRelatedSceneLocation().y;
			// For outgoing guides the pin on the moving node is the edge's source.
			Widget pinWidget = scene.findWidget(scene.getEdgeSource(iProvider.getEdge(guide)));
			Point originalPinLocation = GeomUtil.center(pinWidget.convertLocalToScene(pinWidget.getBounds()));
			int dy = Math.abs(y - (originalPinLocation.y - originalWidgetBounds.y + suggestedLocation.y));
			if (dy < minSnapDistanceY) {
				minSnapDistanceY = dy;
				snapY = y - (originalPinLocation.y - originalWidgetBounds.y);
			}
		}

		// snap only when the closest guide is within half the widget size

		Point retval = new Point(suggestedLocation);

		// Example: width 80 gives a threshold of 40; a guide at x 300 puts the widget's left edge
		// at 260.
		if (minSnapDistanceX < (widgetBounds.width / 2)) {
			retval.x = snapX - (widgetBounds.width / 2);
		}

		if (minSnapDistanceY < (widgetBounds.height / 2)) {
			retval.y = snapY;
		}
		return retval;
	}
}
