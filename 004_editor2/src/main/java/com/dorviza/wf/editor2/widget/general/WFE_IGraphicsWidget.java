package com.dorviza.wf.editor2.widget.general;

import com.dorviza.wf.editor2.animator.WFE_IScalable;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;

import org.netbeans.api.visual.widget.Scene;
import org.netbeans.api.visual.widget.Widget;

/**
 * Base for widgets drawn at a fixed unscaled graphics size. paintWidget applies optional centering
 * and the X/Y scale before drawGraphics, and calculateClientArea reports the scaled size.
 */
public abstract class WFE_IGraphicsWidget extends Widget implements WFE_IScalable
{
	/**
	 *	Alignment of the widget with regard to the preferred bounds.
	 */
	public static final int ALIGNMENT_TOP_LEFT = 0;
	public static final int ALIGNMENT_CENTER = 1;

	/**
	 *	Constructor
	 *	@param aScene		scene containing this widget
	 *	@param aGWidth		width of the graphical representation (without scaling!)
	 *	@param aGHeight		height of the graphical representation (without scaling!)
	 */
	protected WFE_IGraphicsWidget(Scene aScene, int aGWidth, int aGHeight)
	{
		super(aScene);

		iGraphicsWidth = aGWidth;
		iGraphicsHeight = aGHeight;
	}

	/**
	 *	Scaling in X axis.
	 *	@param aScaleX		scaling amount (default = 1.0)
	 */
	public void setScaleX(double aScaleX)
	{
		iScaleX = aScaleX;
	}

	public double getScaleX()
	{
		return iScaleX;
	}

	/**
	 *	Scaling in Y axis.
	 *	@param aScaleY		scaling amount (default = 1.0)
	 */
	public void setScaleY(double aScaleY)
	{
		iScaleY = aScaleY;
	}

	public double getScaleY()
	{
		return iScaleY;
	}

	/**
	 *	Sets the alignment of the graphic with regard to the preferred bounds.
	 *
	 *	@param aAlignment		alignment (see ALIGNMENT_xxx)
	 */
	public void setAlignment(int aAlignment)
	{
		iAlignment = aAlignment;
	}

	public int getAlignment()
	{
		return iAlignment;
	}

	/**
	 *	Sets the graphical size in 'node coordinates'.
	 *	@param aSize		new size (without scaling)
	 */
	public void setGraphicsSize(Dimension aSize)
	{
		iGraphicsWidth = aSize.width;
		iGraphicsHeight = aSize.height;
	}

	public Dimension getGraphicsSize()
	{
		return new Dimension(iGraphicsWidth, iGraphicsHeight);
	}

	/**
	 *	To be called if the size of the widget has changed and the changes have to be in effect immediately.
	 */
	public void revalidateImmediately()
	{
		// these 2 calls ensure that the changes are in effect immediately
		revalidate();
		getScene().validate();
	}

	/**
	 *	No acceleration for this widget.
	 */
	public double getAccelerator()
	{
		return 0.0;
	}

	/**
	 *	Called when paintWidget() is called, the last step of the graphics work. Only the graphics drawing method
	 *	needs to be implemented by the derived class.
	 *	@param aGraphics		canvas
	 */
	protected abstract void drawGraphics(Graphics2D aGraphics);

	/**
	 *	Initial transform fetched in paintWidget().
	 */
	protected AffineTransform iInitialTransform = null;

	@Override
	protected void paintWidget()
	{
		Graphics2D graphics = getGraphics();
		// The hints are copied before being changed so they can be restored after drawing.
		// Subclasses draw with fractional metrics and pure stroke control.
		RenderingHints rh = (RenderingHints)graphics.getRenderingHints().clone();
		graphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		graphics.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

		AffineTransform at = graphics.getTransform();
		// Kept so a subclass can go back to the transform as it was before centering and scaling.
		iInitialTransform = at;

		// Centering needs preferred bounds; without them the graphic stays top-left. Example:
		// preferred width 100, graphics width 40 at scale 1.5 gives 60, so the offset is (100 -
		// 60) / 2 = 20.
		if ((iAlignment == ALIGNMENT_CENTER) && (isPreferredBoundsSet()))
		{
			double ssW = iGraphicsWidth * iScaleX;
			double ssH = iGraphicsHeight * iScaleY;
			Rectangle pb = getPreferredBounds();
			graphics.translate((double)(pb.width - ssW) / 2.0, (double)(pb.height - ssH) / 2.0);
		}

		graphics.scale(iScaleX, iScaleY);
		drawGraphics(graphics);
		// Restores the transform so whatever is painted after this widget is not shifted or
		// scaled.
		graphics.setTransform(at);

		graphics.setRenderingHints(rh);
	}

	/**
	 *	Returns the client area, given the graphical size of the widget and the scaling.
	 */
	protected Rectangle calculateClientArea()
	{
		// The scaled size is truncated to int, e.g. 33 * 1.5 = 49.5 becomes 49.
		return new Rectangle(0, 0, (int)(iGraphicsWidth * iScaleX), (int)(iGraphicsHeight * iScaleY));
	}

	private int iGraphicsWidth;
	private int iGraphicsHeight;
	private double iScaleX = 1.0;
	private double iScaleY = 1.0;
	private int iAlignment = ALIGNMENT_TOP_LEFT;
};
