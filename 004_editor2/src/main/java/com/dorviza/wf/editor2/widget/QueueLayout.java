/*
 * Lays out a widget's children as a stack in which only the last few children are shown. All of
 * them share the width of the widest visible child, the shown ones are placed at increasing y, and
 * the rest are hidden with zero-size bounds.
 */
package com.dorviza.wf.editor2.widget;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Collection;

import org.netbeans.api.visual.layout.Layout;
import org.netbeans.api.visual.widget.Widget;

class QueueLayout implements Layout {
  /**
   * Number of children, counted from the end, that stay visible.
   */
  private int mVisibleQueueCount = 3;
  /**
   * Vertical advance between shown children. A negative value stacks them by their full heights.
   */
  private double mStep = 3;

  public QueueLayout() {
  }

  public void setStep(double mStep) {
    this.mStep = mStep;
  }

  public void setVisibleQueueCount(int visibleQueueCount) {
    mVisibleQueueCount = visibleQueueCount;
  }

  public void layout(Widget widget) {

    double y = 0;
    int ordinal;
    Collection<Widget> children = widget.getChildren();

    int maxWidth = 0;
    // Only visible children count toward the shared width.
    for(Widget child : children) {
      if (!child.isVisible()) {
        continue;
      }
      int width = child.getPreferredBounds().width;
      if (width > maxWidth) {
        maxWidth = width;
      }
    }

    // The ordinal counts down from the last index, so the last children get the lowest ordinals
    // and are the ones shown. With 5 children and a count of 3, the first two are hidden and the
    // rest get ordinals 2, 1 and 0.
    ordinal = children.size() - 1;
    for (Widget child : children) {
      Rectangle r = child.getPreferredBounds();
      int x = r.x;
      int height = r.height;

      // The location is offset by -r.x, so the left edge of the bounds lands at xx.
      int ox = -r.x;
      int oy = (int) y - r.y;
      int width = maxWidth;

      int xx = 0;
      if (ordinal < mVisibleQueueCount) {
        // The x offsets 4, 2 and 0 give a staircase, but only when the visible count is 3 or less.
        xx = 2 * ordinal;
        if (mVisibleQueueCount > 3) {
          xx = 0;
        }
        child.setVisible(true);
        child.resolveBounds(new Point(ox + xx, oy), new Rectangle(x, r.y, width, height));
        if (mStep>=0) {
          y += mStep;
        } else {
          y += height;
        }
      } else {
        child.setVisible(false);
        child.resolveBounds(new Point(ox, oy), new Rectangle(x, r.y, 0, 0));
      }

      ordinal--;
    }

  }

  public boolean requiresJustification(Widget widget) {
    return false;
  }

  public void justify(Widget widget) {
    // not used
  }
}
