/*
 * Fades a scalable image widget by setting a source-over AlphaComposite whose alpha moves linearly
 * from a start value to an end value.
 */
package com.dorviza.wf.editor2.animator;

import com.dorviza.wf.editor2.widget.general.WFE_TScalableImageWidget;

import java.awt.AlphaComposite;

public class WFE_TImageFader extends WFE_IAnimator2 {

    private WFE_TScalableImageWidget iImageWidget;
    private float iAlphaStart;
    private float iAlphaDiff;

    public WFE_TImageFader(WFE_TScalableImageWidget aWidget) {
        super(aWidget.getScene());
        iImageWidget = aWidget;
    }

    public void setParams(float aAlphaStart, float aAlphaEnd) {
        stop();
        iAlphaStart = aAlphaStart;
        iAlphaDiff = aAlphaEnd - aAlphaStart;
    }

    @Override
    protected void tick() {
        double progress = getProgress();
        // Start 1, end 0 and progress 0.25 give 0.75. AlphaComposite throws
        // IllegalArgumentException for alphas outside 0 to 1.
        float alpha = iAlphaStart + ((float) (progress * iAlphaDiff));
        AlphaComposite composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha);
        iImageWidget.setComposite(composite);
    }
}
