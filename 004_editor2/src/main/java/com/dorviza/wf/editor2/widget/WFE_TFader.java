package com.dorviza.wf.editor2.widget;

import com.dorviza.wf.editor2.animator.WFE_IAnimator2;

import java.awt.AlphaComposite;

import org.netbeans.api.visual.widget.Scene;

/**
 * Animates the opacity of a group of compositable objects. Each tick builds one SRC_OVER
 * AlphaComposite from the animation progress and gives it to all of them.
 */
class WFE_TFader extends WFE_IAnimator2 {

	private WFE_ICompositable[] iCompositables;
	private float iAlphaStart;
	private float iAlphaDiff;

	public WFE_TFader(Scene scene, WFE_ICompositable... compositables) {
		super(scene);
		iCompositables = compositables;
	}

	public void setParams(float alphaStart, float alphaEnd) {
		stop();
		iAlphaStart = alphaStart;
		iAlphaDiff = alphaEnd - alphaStart;
	}

	protected void tick() {
		double unit = getProgress();
		// Alpha is interpolated linearly: start 0.2, end 1.0 and progress 0.5 give 0.6.
		// AlphaComposite.getInstance throws for alpha outside 0 to 1, and one instance is shared
		// by every target.
		AlphaComposite alphaComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, iAlphaStart + (float) (unit * iAlphaDiff));
		for (WFE_ICompositable compositable : iCompositables) {
			compositable.setComposite(alphaComposite);
		}
	}
}
