/*
 * Fades an image widget by setting a source-over alpha composite whose opacity moves linearly
 * between two values.
 */
package com.dorviza.wf.editor2.animator;

import com.dorviza.wf.editor2.widget.general.WFE_TScalableImageWidget;

import java.awt.AlphaComposite;
import java.awt.Composite;

public class WFE_TImageFader
extends WFE_IAnimator2
{
	private WFE_TScalableImageWidget iImageWidget;
	private float iAlphaStart,
				  iAlphaDiff;
	
	public WFE_TImageFader(WFE_TScalableImageWidget w)
	{
		super(w.getScene());
		iImageWidget = w;
	}
	
	
	public void setParams(float alphaStart, float alphaEnd)
	{
		stop();
		iAlphaStart = alphaStart;
		iAlphaDiff = alphaEnd -alphaStart;
	}

	
	@Override
	protected void tick()
	{
		double progress = getProgress();
		// Going from 1.0 to 0.0, progress 0.25 gives 0.75; AlphaComposite rejects values outside
		// 0.0–1.0.
		float alpha = iAlphaStart +(float)(progress *iAlphaDiff);
		Composite c = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha);
		iImageWidget.setComposite(c);
	}	
}
