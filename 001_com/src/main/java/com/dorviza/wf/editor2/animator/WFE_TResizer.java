/*
 * Changes a widget's preferred width and height linearly from one size to another and leaves its
 * location as it is.
 */
package com.dorviza.wf.editor2.animator;

import java.awt.Dimension;
import java.awt.Rectangle;

import org.netbeans.api.visual.widget.Widget;

public class WFE_TResizer
extends WFE_IAnimator2
{
	private Widget iWidget;
	private Dimension iResizeStart = null,
					  iResize = null;
	
	public WFE_TResizer(Widget widget)
	{
		super(widget.getScene());
		iWidget = widget;
	}
	
	
	public void setParams(Dimension resizeStart, Dimension resizeEnd)
	{
		stop();
		iResizeStart = resizeStart;
		int w = resizeEnd.width -resizeStart.width, 
			h = resizeEnd.height -resizeStart.height;
		iResize = new Dimension(w, h);
	}

	
	@Override
	protected void tick()
	{
		// Nothing happens until setParams has supplied both sizes.
		if (iResizeStart == null || iResize == null)
			return;
		// A copy is changed and set back; going from 100x50 to 200x50, progress 0.3 gives a width
		// of 130.
		Rectangle prefBounds = new Rectangle(iWidget.getPreferredBounds());
		double d = getProgress();
		prefBounds.width = iResizeStart.width +(int)(d *iResize.width);
		prefBounds.height = iResizeStart.height +(int)(d *iResize.height);
		iWidget.setPreferredBounds(prefBounds);
	}	
}
