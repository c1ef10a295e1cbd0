/*
 * Anchors a connection end on the border of the related widget's scene rectangle, grown by a gap,
 * where the line toward the opposite end crosses it; with no such point, the widget's scene
 * location is used with any direction.
 */
package com.dorviza.wf.editor2.widget;

import java.awt.Point;
import java.awt.Rectangle;

import org.netbeans.api.visual.anchor.Anchor;
import org.netbeans.api.visual.widget.Widget;

class WFE_TRectangularAnchor extends Anchor {

  private int mGap = 0;

  public WFE_TRectangularAnchor (Widget relatedWidget, int iGap) {
    super (relatedWidget);
    this.mGap = iGap;
  }

  @Override
  public Result compute (Entry entry) {
    Point relatedSceneLocation = getRelatedSceneLocation();
    Point oppositeSceneLocation = null;
    if (oppositeSceneLocation == null)
      oppositeSceneLocation = getOppositeSceneLocation(entry);
    Result result = computeBoundaryIntersectionPoint(relatedSceneLocation, oppositeSceneLocation);
    if (result == null)
      return new Result(this, relatedSceneLocation, DIRECTION_ANY);
    return result;
  }

  private Result computeBoundaryIntersectionPoint (Point p, Point c) {
    Widget widget = getRelatedWidget();
    Rectangle bounds = widget.getBounds();
    bounds.grow(mGap, mGap);

    // Output channel widgets get their bounds shrunk horizontally
    if (widget instanceof WFE_TOutputChannelWidget)
      bounds.grow(-4, 0);

    Rectangle r = widget.convertLocalToScene (bounds);
    // An empty rectangle or coinciding ends give null, so compute falls back.
    if (r.isEmpty ()  ||  p.equals (c))
      return null;

    float tan_x = c.x - p.x;
    float tan_y = c.y - p.y;

    float dx = Math.abs (tan_x) / r.width;
    float dy = Math.abs (tan_y) / r.height;

    Direction direction;
    if (dx >= dy)
      direction = tan_x >= 0 ? Direction.RIGHT : Direction.LEFT;
    else
      direction = tan_y >= 0 ? Direction.BOTTOM : Direction.TOP;

    // The offset is scaled until its larger width- or height-relative part equals one half, e.g. a
    // 20 by 10 rectangle and offset (40, 5) give dx 2, dy 0.5, factor 0.25, point p plus (10, 1)
    // after rounding, direction RIGHT.
    float scaling_factor = 0.5f / Math.max (dx, dy);
    Point point = new Point (Math.round (p.x + scaling_factor * tan_x), Math.round (p.y + scaling_factor * tan_y));
    return new Result (this, point, direction);
  }
}
