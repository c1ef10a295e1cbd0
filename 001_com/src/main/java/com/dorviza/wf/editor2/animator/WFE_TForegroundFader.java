/*
 * Fades a widget's foreground alpha linearly between two values over the animation and keeps its
 * RGB.
 */
package com.dorviza.wf.editor2.animator;

import java.awt.Color;

import org.netbeans.api.visual.widget.Widget;

public class WFE_TForegroundFader
extends WFE_IAnimator2
{
	private Widget iWidget;
	private int iAlphaStart,
				iAlphaDiff;
	
	public WFE_TForegroundFader(Widget widget)
	{
		super(widget.getScene());
		iWidget = widget;
	}
	
	
	public void setParams(int alphaStart, int alphaEnd)
	{
		stop();
		iAlphaStart = alphaStart;
		// Only the difference is stored, so tick adds progress times it to the start value.
		iAlphaDiff = alphaEnd -alphaStart;
	}

	
	@Override
	protected void tick()
	{
		double progress = getProgress();
		// Going from 0 to 255, progress 0.5 gives 127; Color rejects alphas outside 0–255.
		int alpha = iAlphaStart +(int)(progress *iAlphaDiff);
		Color foreground = iWidget.getForeground();
		Color newfg = new Color(foreground.getRed(), 
								foreground.getGreen(), 
								foreground.getBlue(),
								alpha);
		iWidget.setForeground(newfg);
	}	
}
