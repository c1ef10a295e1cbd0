/*
 * Scales a scalable widget linearly between two X and Y factors, with progress pushed ahead by the
 * widget's accelerator value.
 */
package com.dorviza.wf.editor2.animator;

public class WFE_TScaler
extends WFE_IAnimator2
{
	private WFE_IScalable iWidget;
	private double iScaleStartX,
				   iScaleStartY,
				   iScaleX,
				   iScaleY;
	
	public WFE_TScaler(WFE_IScalable widget)
	{
		// No scene is registered, so the shared timer validates nothing, and tick calls
		// revalidateImmediately itself.
		super(null);
		iWidget = widget;
	}
	
	
	public void setParams(double scaleStartX,
						  double scaleStartY,
						  double scaleEndX,
						  double scaleEndY)
	{
		stop();
		iScaleStartX = scaleStartX;
		iScaleStartY = scaleStartY;
		iScaleX = scaleEndX -scaleStartX;
		iScaleY = scaleEndY -scaleStartY;
	}

	
	@Override
	protected void tick()
	{
		double progress = getProgress(),
			   accelerator = iWidget.getAccelerator();
		// Above 0.8 the scale jumps to the end; otherwise the remaining progress shrinks, so
		// progress 0.5 with accelerator 0.4 becomes 0.75.
		if (accelerator > 0.8)
			progress = 1.0;
		else
			progress += (1.0 -progress) *(accelerator /0.8);
		double	scaleX = iScaleStartX +(progress *iScaleX),
				scaleY = iScaleStartY +(progress *iScaleY);
		iWidget.setScaleX(scaleX);
		iWidget.setScaleY(scaleY);
		iWidget.revalidateImmediately();
	}	
}
