/*
 * Animates a widget's preferred width and height linearly from a start size to a final size and
 * keeps its position. setParams stores the start and the difference, and tick scales the
 * difference by progress.
 */
package com.dorviza.wf.editor2.animator;

import java.awt.Dimension;
import java.awt.Rectangle;

import org.netbeans.api.visual.widget.Widget;

public class WFE_TResizer extends WFE_IAnimator2 {

    private Widget iWidget;
    private Dimension iResizeStart = null;
    private Dimension iResize = null;

    public WFE_TResizer(Widget aWidget) {
        super(aWidget.getScene());
        iWidget = aWidget;
    }

    public void setParams(Dimension aResizeStart, Dimension aResizeFinal) {
        stop();
        iResizeStart = aResizeStart;
        int widthDiff = aResizeFinal.width - aResizeStart.width;
        int heightDiff = aResizeFinal.height - aResizeStart.height;
        iResize = new Dimension(widthDiff, heightDiff);
    }

    @Override
    protected void tick() {
        // Nothing changes until setParams has been called.
        if (iResizeStart == null || iResize == null) {
            return;
        }
        Rectangle bounds = new Rectangle(iWidget.getPreferredBounds());
        double x = getProgress();
        // The casts truncate: a start of 100 by 50, a final size of 200 by 50 and progress 0.3
        // give width 100 + 30 = 130 and height 50.
        bounds.width = iResizeStart.width + ((int) (x * iResize.width));
        bounds.height = iResizeStart.height + ((int) (x * iResize.height));
        iWidget.setPreferredBounds(bounds);
    }

}
