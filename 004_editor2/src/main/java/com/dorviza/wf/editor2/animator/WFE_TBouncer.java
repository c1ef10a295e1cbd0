/*
 * Bounces a widget up from the y it had at construction. In each cycle the lift follows a parabola
 * that peaks at mid-progress. Of every eight cycles, the first three bounce at full, two-thirds
 * and one-third height, with durations shortened in the same ratios, and the other five stay at
 * rest for the full duration.
 */
package com.dorviza.wf.editor2.animator;

import java.awt.Rectangle;

import org.netbeans.api.visual.widget.Widget;

public class WFE_TBouncer extends WFE_IAnimator2 {

    private double iA = -1;
    private double iB = 0;
    private double iC = 0;
    private int iMaxBounceHeight = 40;
    private int iStartY;
    private Widget iWidget;
    private long iInitialTime;

    public WFE_TBouncer(Widget aWidget) {
        super(aWidget.getScene());
        iWidget = aWidget;
        iStartY = (int) iWidget.getPreferredBounds().getY();
    }

    public void setMaximumBounceHeight(int aHeight) {
        iMaxBounceHeight = aHeight;
    }

    public synchronized void start(long aAnimationMilliseconds) {
        iInitialTime = aAnimationMilliseconds;
        super.start(aAnimationMilliseconds);
    }

    protected void tick() {
        double x = getProgress();
        x = x - 0.5d;
        double y = iA * (x * x) + iB * x + iC;
        // Dividing by the curve's value at x = -0.5 scales it to 1 at both ends and 0 in the
        // middle. With the defaults y becomes 4x², so at progress 0.5 stage 0 lifts the full 40
        // pixels.
        y = (y / (iA * -0.5 * -0.5 + iB * -0.5 + iC));
        int bounce = 0;
        int stage = getRepeatCount() % 8;
        if (stage <= 2) {
            // Calculate height based on repeat count (next bounce a bit lower)
            int maxHeight = (int) (((3 - stage) / 3d) * iMaxBounceHeight);
            bounce = maxHeight - (int) (maxHeight * y);
            long time = (long) (((3 - stage) / 3d) * iInitialTime);
            setTime(time);
        }
        else {
            setTime(iInitialTime);
        }
        Rectangle bounds = iWidget.getPreferredBounds();
        bounds.setLocation(bounds.x, iStartY - bounce);
        iWidget.setPreferredBounds(bounds);
    }
}
