/*
 * Animates the X and Y scale of a scalable widget from start values to end values, bending
 * progress by the widget's accelerator. It revalidates the widget itself on each tick, because it
 * registers no scene with the shared timer.
 */
package com.dorviza.wf.editor2.animator;

public class WFE_TScaler extends WFE_IAnimator2 {

    private WFE_IScalable iWidget;
    private double iScaleStartX;
    private double iScaleStartY;
    private double iScaleX;
    private double iScaleY;

    public WFE_TScaler(WFE_IScalable aWidget) {
        super(null);
        iWidget = aWidget;
    }

    public void setParams(double aStartScaleX, double aStartScaleY, double aEndScaleX, double aEndScaleY) {
        stop();
        iScaleStartX = aStartScaleX;
        iScaleStartY = aStartScaleY;
        iScaleX = aEndScaleX - aStartScaleX;
        iScaleY = aEndScaleY - aStartScaleY;
    }

    @Override
    protected void tick() {
        double progress = getProgress();
	double factor = iWidget.getAccelerator();
        // An accelerator above 0.8 jumps straight to the end scale. Otherwise 0 gives linear
        // progress and larger values start nearer the end: accelerator 0.4 at progress 0.5 gives
        // 0.5 + 0.5 × 0.5 = 0.75.
        if (factor > 0.8) {
            factor = 1;
        }
        else {
            factor = progress + (1-progress) * (factor / 0.8d);
        }
        double factorX = iScaleStartX + factor * iScaleX;
        double factorY = iScaleStartY + factor * iScaleY;
        iWidget.setScaleX(factorX);
        iWidget.setScaleY(factorY);
	iWidget.revalidateImmediately();
    }
}
