/*
 * Animates transparency across a fixed set of compositable targets. setParams stops any running
 * animation before storing the start alpha and span, and each tick turns the animator's progress
 * into an alpha and applies one shared SRC_OVER composite to every target.
 */
package com.dorviza.wf.editor2.widget;

import com.dorviza.wf.editor2.animator.WFE_IAnimator2;

import java.awt.AlphaComposite;
import java.awt.Composite;

import org.netbeans.api.visual.widget.Scene;

class WFE_TFader extends WFE_IAnimator2
{
	private WFE_ICompositable[] iCompositables;
	private float iAlphaStart;
	private float iAlphaDiff;

	public WFE_TFader(Scene inScene, WFE_ICompositable ... inCompositables)
	{
		super(inScene);
		iCompositables= inCompositables;
	}

	public void setParams(float inAlphaStart, float inAlphaEnd)
	{
		stop();
		iAlphaStart= inAlphaStart;
		iAlphaDiff= inAlphaEnd - inAlphaStart;
	}

	@Override
	protected void tick()
	{
		double progress= getProgress();
		// Linear interpolation, for example a start of 1.0, an end of 0.0 and progress 0.25 give
		// alpha 0.75.
		float alpha= iAlphaStart + (float) (progress * iAlphaDiff);
		Composite c= AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha);
		for (WFE_ICompositable comp : iCompositables)
		{
			comp.setComposite(c);
		}
	}
}
