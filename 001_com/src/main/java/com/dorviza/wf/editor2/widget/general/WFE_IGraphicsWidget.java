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
 * Abstract base class for a widget displaying graphics.
 * In this implementation, all transformations and drawing actions are
 * expressed in the graphics' coordinate system (just like in a Graphics2D
 * object) and you only need to specify this size (using setGraphicsSize).
 * The actual scene coordinates and zoom factor of the Scene are then taken
 * into account automatically.
 */
public abstract class WFE_IGraphicsWidget extends Widget implements WFE_IScalable
{
	public static final int		ALIGNMENT_TOP_LEFT = 0;
	public static final int		ALIGNMENT_CENTER = 1;
	
	private int					iGraphicsWidth;
	private int					iGraphicsHeight;
	private double				iScaleX = 1.0;
	private double				iScaleY = 1.0;
	private int					iAlignment = ALIGNMENT_TOP_LEFT;
	protected AffineTransform	iInitialTransform = null;

	/**
	 * Constructor.
	 * @param scene The scene this widget will be added to.
	 * @param graphicsWidth The width in graphics coordinate system.
	 * @param graphicsHeight The height in graphics coordinate system.
	 */
	protected WFE_IGraphicsWidget(Scene scene, int graphicsWidth, int graphicsHeight)
	{
		super(scene);
		iGraphicsWidth = graphicsWidth;
		iGraphicsHeight = graphicsHeight;
	}
	
	/**
	 * Set horizontal scale.
	 * @param scaleX The horizontal scale factor.
	 */
	@Override
	public void setScaleX(double scaleX)
	{
		iScaleX = scaleX;
	}
	
	@Override
	public double getScaleX()
	{
		return iScaleX;
	}
	
	/**
	 * Set vertical scale.
	 * @param scaleY The vertical scale factor.
	 */
	@Override
	public void setScaleY(double scaleY)
	{
		iScaleY = scaleY;
	}
	
	@Override
	public double getScaleY()
	{
		return iScaleY;
	}

	/**
	 * Set alignment of the graphics within this widget.
	 * Centering is only applied when preferred bounds are set; it is then done relative to these bounds.
	 * Otherwise the graphics are always drawn from the top left.
	 * @param alignment See ALIGNMENT_... defines.
	 */
	public void setAlignment(int alignment)
	{
		iAlignment = alignment;
	}
	
	/**
	 * Get the alignment. See setAlignment, ALIGNMENT_... defines.
	 * @return The alignment.
	 */
	public int getAlignment()
	{
		return iAlignment;
	}
	
	/**
	 * Set size of the graphics in its own coordinate system.
	 * @param size The size.
	 */
	public void setGraphicsSize(final Dimension size)
	{
		iGraphicsWidth = size.width;
		iGraphicsHeight = size.height;
	}
	
	/**
	 * Get size of the graphics in its own coordinate system.
	 * @return The size.
	 */
	public Dimension getGraphicsSize()
	{
		return new Dimension(iGraphicsWidth, iGraphicsHeight);
	}
	
	/**
	 * This will trigger a revalidate method invocation on this widget and
	 * the containing scene's validate method (which will handle the invocation
	 * of the revalidate methods of the other widgets).
	 */
	@Override
	public void revalidateImmediately()
	{
		revalidate();
		getScene().validate();
	}
	
	/**
	 * @return Always 0.
	 */
	@Override
	public double getAccelerator()
	{
		return 0f;
	}
	
	@Override
	protected void paintWidget()
	{
		Graphics2D g = getGraphics();
		// A snapshot is taken so the hints set below can be undone at the end and don't carry over
		// to widgets painted afterwards.
		RenderingHints prevRenderingHints = (RenderingHints)g.getRenderingHints().clone();
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
		// Save current transform to restore later on. It contains information about the current zoom factor
		// of the Scene, which is necessary for correct drawing.
		AffineTransform prevTransform = g.getTransform();
		// Subclasses can reset the graphics to this Scene transform to drop this widget's
		// centering and scale. It stays null until the first paint.
		iInitialTransform = prevTransform;
		if (iAlignment == ALIGNMENT_CENTER && isPreferredBoundsSet())
		{
			// Example: graphics 100x50 at scale 2 gives 200x100; with preferred bounds of 300x100
			// the offset is tx 50, ty 0. The offset is negative when the scaled graphics exceed
			// the bounds.
			double actualWidth = iGraphicsWidth * iScaleX;
			double actualHeight = iGraphicsHeight * iScaleY;
			Rectangle prefBounds = getPreferredBounds();
			double tx = (prefBounds.width - actualWidth) / 2;
			double ty = (prefBounds.height - actualHeight) / 2;
			g.translate(tx, ty);
		}
		// The scale comes after the translation, so tx and ty stay in unscaled widget units.
		g.scale(iScaleX, iScaleY);
		drawGraphics(g);
		// Restore transform.
		g.setTransform(prevTransform);
		// Both the transform and the hints are restored, so sibling widgets paint with the Scene's
		// own settings.
		g.setRenderingHints(prevRenderingHints);
	}
	
	/**
	 * Calculate area this widget should occupy, in Widget coordinate system.
	 * @return The area.
	 */
	protected Rectangle calculateClientArea()
	{
		// The size is truncated, not rounded: width 10 at scale 1.55 gives 15. Alignment and
		// preferred bounds do not affect this area.
		return new Rectangle(0, 0, (int)(iGraphicsWidth * iScaleX), (int)(iGraphicsHeight * iScaleY));
	}
	
	/**
	 * Sub classes implement this method to draw the graphics representation.
	 * @param g Same as in paintwidget method, but with extra properties set:
	 * - Drawing is done in the graphics coordinate system, with the content
	 *   placed at 0, 0; the scale (and centering, if applicable) of this widget
	 *   is already applied on top of the Scene's transform.
	 * - KEY_FRACTIONALMETRICS is on and KEY_STROKE_CONTROL is set to pure.
	 */
	protected abstract void drawGraphics(Graphics2D g);
}
