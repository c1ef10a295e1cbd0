package com.dorviza.wf.editor2.widget;

import java.awt.Point;
import java.awt.Rectangle;

import org.netbeans.api.visual.anchor.Anchor;
import org.netbeans.api.visual.widget.Widget;

/**
 * Anchors a connection where the straight line towards the opposite end meets the widget's bounds,
 * grown by the gap.
 */
class WFE_TRectangularAnchor extends Anchor {

    private int mGap = 0;

    /**
     * Creates a rectangular based anchor for specified widget.
     *
     * @param widget the widget
     * @param gap defines a space between a rectangle bounds and computed anchor position
     */
    public WFE_TRectangularAnchor (Widget widget, int gap) {
        super (widget);
        mGap = gap;
    }

    @Override
    public Result compute (Entry entry) {
        Point relatedLocation = this.getRelatedSceneLocation ();
        Point oppositeLocation = null;

        if (oppositeLocation == null) {
            oppositeLocation = getOppositeSceneLocation (entry);
        }

        Result boundaryIntersection = computeBoundaryIntersectionPoint (relatedLocation, oppositeLocation);
        if (boundaryIntersection == null) {
            return new Result (relatedLocation, Anchor.DIRECTION_ANY);
        }

        return boundaryIntersection;
    }

    /**
     * Returns null for an empty rectangle or coinciding points, and compute then falls back to the
     * related location. These checks also keep the divisions below away from zero.
     */
    private Result computeBoundaryIntersectionPoint (Point relatedLocation, Point oppositeLocation) {

        Widget widget = getRelatedWidget ();
        Rectangle rectangle = widget.getBounds ();
        rectangle.grow(mGap, mGap);
        // The Channel Widget has fixed width and unused space around. Shrink the width, so the connection never goes into the unused space.
        if (widget instanceof WFE_TOutputChannelWidget) {
            rectangle.grow(-4, 0);
        }
        rectangle = widget.convertLocalToScene (rectangle);

        if (rectangle.isEmpty () || relatedLocation.equals (oppositeLocation)) {
            return null;
        }

        float dx = oppositeLocation.x - relatedLocation.x;
        float dy = oppositeLocation.y - relatedLocation.y;

        float ddx = Math.abs (dx) / rectangle.width;
        float ddy = Math.abs (dy) / rectangle.height;

        Direction direction;
        if (ddx >= ddy) {
            direction = dx >= 0 ? Direction.RIGHT : Direction.LEFT;
        } else {
            direction = dy >= 0 ? Direction.BOTTOM : Direction.TOP;
        }

        // The larger ratio decides which side is hit. For a 20x10 rectangle with dx = 40 and dy =
        // 10: ddx = 2, ddy = 1, so the side is RIGHT, scale = 0.25, and the offset is (10, 2.5),
        // half the width.
        float scale = 0.5f / Math.max (ddx, ddy);
        Point point = new Point ( Math.round (relatedLocation.x + scale * dx), Math.round (relatedLocation.y + scale * dy));
        return new Result (point, direction);
    }

}
