/*
 * Moves a widget up and back along a parabola. Each of the first three repeats is lower and
 * shorter than the one before, then five repeats stay at rest before the pattern starts again.
 */
package com.dorviza.wf.editor2.animator;

import java.awt.Rectangle;

import org.netbeans.api.visual.widget.Widget;

public class WFE_TBouncer
extends WFE_IAnimator2
{
	private double iA = -1.0,
				   iB = 0.0,
				   iC = 0.0;
	private int iMaxBounceHeight = 40,
				iStartY;
	private Widget iWidget;
	private long iInitialTime;
	
	public 
	WFE_TBouncer(Widget w)
	{
		super(w.getScene());
		iWidget = w;
		iStartY = iWidget.getPreferredBounds().y;
	}
	
	
	public void
	setMaximumBounceHeight(int h)
	{
		iMaxBounceHeight = h;
	}

	
	@Override
	public synchronized void
	start(long time)
	{
		iInitialTime = time;
		super.start(time);
	}

	
	@Override
	protected void
	tick()
	{
		double
			p = getProgress() -0.5,	// x valor	
			x = p *p,				// x^2
			fx = (iA * x + iB * p + iC);
		double
			fx_start = iA * -0.5 * -0.5 + iB * -0.5 + iC;
		int repeatCount = getRepeatCount() % 8,
			diffy = 0;
		// fx / fx_start is 4p², which is 1 at the ends and 0 midway, so diffy goes from 0 up to
		// mbh and back; with height 40 and repeat 1, mbh is 26 and the widget peaks 26 px above
		// its start.
		if (repeatCount <= 2)
		{
			int mbh = (int)((3 -repeatCount) / 3.0 * iMaxBounceHeight);
			diffy = mbh -(int)(mbh *(fx / fx_start));
			long t = (long)((3 -repeatCount) / 3.0 * iInitialTime);
			setTime(t);	
		}
		else
			setTime(iInitialTime);
		Rectangle prefBounds = iWidget.getPreferredBounds();
		prefBounds.setLocation(prefBounds.x, iStartY -diffy);
		iWidget.setPreferredBounds(prefBounds);
	}		
}
