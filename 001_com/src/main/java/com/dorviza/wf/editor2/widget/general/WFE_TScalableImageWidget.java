package com.dorviza.wf.editor2.widget.general;

import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.image.BufferedImage;

import org.netbeans.api.visual.widget.Scene;

/**
 * Widget to display a scalable image.
 * The image is resampled every time the scale changes, which creates the best quality image, but can be CPU intensive.
 */
public class WFE_TScalableImageWidget extends WFE_IGraphicsWidget
{
	private BufferedImage	iImage = null;
	private BufferedImage	iCachedImage = null;
	private Composite		iComposite = null;
	private boolean			iBeingAnimated = false;
	private Dimension		iPrevSize = new Dimension(-1, -1);	// Size of the latest render, to determine when a re-render is necessary.
	
	public WFE_TScalableImageWidget(Scene scene)
	{
		this(scene, 0, 0, null);
	}

	public WFE_TScalableImageWidget(Scene scene, int graphicsWidth, int graphicsHeight)
	{
		this(scene, graphicsWidth, graphicsHeight, null);
	}
	
	public WFE_TScalableImageWidget(Scene scene, int graphicsWidth, int graphicsHeight, Image img)
	{
		super(scene, graphicsWidth, graphicsHeight);
		setImage(img);
	}
	
	public void setImage(Image img)
	{
		if (img == null)
			iImage = null;
		else
		{
			int w = img.getWidth(null);
			int h = img.getHeight(null);
			// The image must already be loaded. Otherwise getWidth(null) returns -1, and
			// BufferedImage rejects non-positive sizes.
			iImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = iImage.createGraphics();
			g.drawImage(img, 0, 0, w, h, null);
			g.dispose();
		}
		// Clearing the cache forces a rescale on the next paint, even if the size is unchanged.
		iCachedImage = null;
		revalidate();
	}
	
	public Image getImage()
	{
		return iImage;
	}
	
	/**
	 * Set the composite for the image. Use this instead of the transparency level.
	 * @param c The composite. Null means no composite.
	 */
	public void setComposite(Composite c)
	{
		iComposite = c;
		revalidate();
	}
	
	/**
	 * Set being animated state of this widget.
	 * If being animated, this is an optimization to prevent this widget from
	 * re-rendering on every small change of the size. @see drawGraphics.
	 * @param b Boolean.
	 */
	public void setBeingAnimated(boolean b)
	{
		iBeingAnimated = b;
	}
	
	/**
	 * Draws the image resampled to the size it occupies on screen, reusing the previously
	 * rendered image when the size hasn't changed.
	 * If being animated is true, the previous size (and thus the cached image) is also reused
	 * as long as either the width or the height is unchanged.
	 * @param g Same as in paintwidget method, but with extra properties set, see drawGraphics.
	 */
	@Override
	protected void drawGraphics(Graphics2D g)
	{
		if (iImage == null)
			return;
		double zoomFactor = getScene().getZoomFactor();
		// The size in device pixels, e.g. 40 x zoom 1.5 x scale 0.5 gives 30.
		int w = (int)(getGraphicsSize().width * zoomFactor * getScaleX());
		int h = (int)(getGraphicsSize().height * zoomFactor * getScaleY());
		if (getAlignment() == ALIGNMENT_CENTER)
		{
			// Even sizes make -w/2 exact. For example, 31 becomes 32 and is drawn from -16.
			if (w % 2 != 0)
				w++;
			if (h % 2 != 0)
				h++;
		}
		// Both dimensions fall back to the previous ones, so the cached image can be reused.
		if (iBeingAnimated && (w == iPrevSize.width || h == iPrevSize.height))
		{
			// If being animated and either dimension is unchanged, just use the previous size.
			w = iPrevSize.width;
			h = iPrevSize.height;
		}
		// A zero or negative size draws nothing and also keeps invalid sizes away from
		// BufferedImage.
		if (w <= 0 || h <= 0)
			return;
		BufferedImage bi;
		if (w == iPrevSize.width && h == iPrevSize.height && iCachedImage != null)
			bi = iCachedImage;
		else
			bi = getScaledInstance(iImage, w, h, RenderingHints.VALUE_INTERPOLATION_BILINEAR, true);
		// This drops the base class centering and scale, because w and h already include the
		// scale.
		g.setTransform(iInitialTransform);
		if (getAlignment() == ALIGNMENT_CENTER)
		{
			Rectangle bounds = getBounds();
			// The translation is applied before the 1/zoom scale, so it is in Scene units.
			double tx = bounds.width / 2d;
			double ty = bounds.height / 2d;
			g.translate(tx, ty);
		}
		// Reverse current zoom factor, because this is just a 1:1 nearest-pixel drawImage call.
		g.scale(1.0 / zoomFactor, 1.0 / zoomFactor);
		Composite prevComposite = g.getComposite();
		if (iComposite != null)
			g.setComposite(iComposite);
		if (getAlignment() == ALIGNMENT_CENTER)
			g.drawImage(bi, -w / 2, -h / 2, w, h, null);
		else
			g.drawImage(bi, 0, 0, w, h, null);
		iPrevSize.width = w;
		iPrevSize.height = h;
		iCachedImage = bi;
		g.setComposite(prevComposite);
	}
	
	/**
	 * Scale an image to the target size. With higherQuality, downscaling is done
	 * in multiple halving passes.
	 */
	public BufferedImage getScaledInstance(BufferedImage img,
												int targetWidth,
												int targetHeight,
												Object hint,
												boolean higherQuality)
	{
		int type = (img.getTransparency() == Transparency.OPAQUE) ?
												BufferedImage.TYPE_INT_RGB : 
												BufferedImage.TYPE_INT_ARGB;
		BufferedImage ret = img;
		// Halving can never reach a larger target, so upscaling always takes a single pass.
		if (targetWidth > img.getWidth() || targetHeight > img.getHeight())
			higherQuality = false;
		int w, h;
		if (higherQuality) {
			// Use multi-step technique: start with original size, then
			// scale down in multiple passes with drawImage()
			// until the target size is reached
			w = img.getWidth();
			h = img.getHeight();
		} else {
			// Use one-step technique: scale directly from original
			// size to target size with a single drawImage() call
			w = targetWidth;
			h = targetHeight;
		}
		// The loop runs at least once, so a copy is produced even when the size already matches.
		do {
			if (higherQuality && w > targetWidth) {
				w /= 2;
				// Clamping makes the last pass land exactly on the target, e.g. 400 gives 200,
				// then 100, then 75 for a target of 75.
				if (w < targetWidth) {
					w = targetWidth;
				}
			}
			if (higherQuality && h > targetHeight) {
				h /= 2;
				if (h < targetHeight) {
					h = targetHeight;
				}
			}
			BufferedImage tmp = new BufferedImage(w, h, type);
			Graphics2D g2 = tmp.createGraphics();
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, hint);
			g2.drawImage(ret, 0, 0, w, h, null);
			g2.dispose();
			ret = tmp;
		} while (w != targetWidth || h != targetHeight);
		return ret;
	}
}
