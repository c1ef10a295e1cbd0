/*
 * Fades a widget's foreground alpha linearly from a start value to an end value, keeping the
 * current red, green and blue.
 */
package com.dorviza.wf.editor2.animator;

import java.awt.Color;

import org.netbeans.api.visual.widget.Widget;

public class WFE_TForegroundFader extends WFE_IAnimator2 {

    private Widget iWidget;
    private int iAlphaStart;
    private int iAlphaDiff;

    public WFE_TForegroundFader(Widget aWidget) {
        super(aWidget.getScene());
        iWidget = aWidget;
    }

    public void setParams(int aAlphaStart, int aAlphaEnd) {
        // Stopping first means any final tick of a running fade still uses the old values.
        stop();
        iAlphaStart = aAlphaStart;
        iAlphaDiff = aAlphaEnd - aAlphaStart;
    }

    @Override
    protected void tick() {
        double progress = getProgress();
        // Start 0, end 255 and progress 0.5 give 0 + (int) 127.5 = 127. Values outside 0 to 255
        // make Color throw.
        int alpha = iAlphaStart + ((int) (progress * iAlphaDiff));
        Color foreground = iWidget.getForeground();
        foreground = new Color(foreground.getRed(), foreground.getGreen(), foreground.getBlue(), alpha);
        iWidget.setForeground(foreground);

    }

}
