package com.dorviza.wf.editor2.widget.general;

import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import org.netbeans.api.visual.widget.Scene;

/**
 *	Scalable image widget. The image is scaled to the graphical size, the scaling and the zoom factor of the scene
 *	and drawn at the proper location. The scaled image is cached as long as the size doesn't change.
 */
public class WFE_TScalableImageWidget extends WFE_IGraphicsWidget
{
	/**
	 *	Constructor
	 *	@param aScene			scene to which this widget belongs
	 */
	public WFE_TScalableImageWidget(Scene aScene)
	{
		this(aScene, 0, 0);
	}

	/**
	 *	Constructor
	 *	@param aScene			scene to which this widget belongs
	 *	@param aGWidth			graphical width (i.e. image size)
	 *	@param aGHeight			graphical height
	 */
	public WFE_TScalableImageWidget(Scene aScene, int aGWidth, int aGHeight)
	{
		this(aScene, aGWidth, aGHeight, null);
	}

	/**
	 *	Constructor
	 *	@param aScene			scene to which this widget belongs
	 *	@param aGWidth			graphical width (i.e. image size)
	 *	@param aGHeight			graphical height
	 *	@param aImage			image
	 */
	public WFE_TScalableImageWidget(Scene aScene, int aGWidth, int aGHeight, Image aImage)
	{
		super(aScene, aGWidth, aGHeight);
		setImage(aImage);
	}

	/**
	 *	Sets the image. The widget is revalidated (layout and size may change).
	 *	@param aImage		the new image; null to clear the image
	 */
	public void setImage(Image aImage)
	{
		if (aImage == null)
		{
			iImage = null;
		}
		else
		{
			// The image is copied into an ARGB buffer, so its size must already be known. AWT
			// reports -1 while an image is still loading, and BufferedImage rejects sizes that are
			// not positive.
			int w = aImage.getWidth(null);
			int h = aImage.getHeight(null);
			iImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			Graphics2D graphics = iImage.createGraphics();
			graphics.drawImage(aImage, 0, 0, w, h, null);
			graphics.dispose();
		}

		// Drops the scaled copy so the next paint rescales from the new image.
		iCachedImage = null;
		revalidate();
	}

	/**
	 *	Returns the image assigned to this widget.
	 */
	public Image getImage()
	{
		return iImage;
	}


	/**
	 *	Sets the composite to use when rendering the image. If set to null (the default), no composite will be set.
	 *  @param aComposite		composite to use; null if none shall be set
	 */
	public void setComposite(Composite aComposite)
	{
		iComposite = aComposite;
		revalidate();
	}

	/**
	 * Used by the animator to indicate that the image is being animated. While animated, the size of the
	 * previous drawing is reused as long as one of the dimensions hasn't changed.
	 */
	public void setBeingAnimated(boolean aBeingAnimated)
	{
		iBeingAnimated = aBeingAnimated;
	}

	/**
	 *	Draws the image.
	 */
	protected void drawGraphics(Graphics2D aGraphics)
	{
		if (iImage == null)
		{
			return;
		}

		// Target size in device pixels, e.g. 40 * zoom 2.0 * scale 1.5 = 120.
		double zf = getScene().getZoomFactor();
		int w = (int)(getGraphicsSize().width * zf * getScaleX());
		int h = (int)(getGraphicsSize().height * zf * getScaleY());
		
		if (getAlignment() == WFE_IGraphicsWidget.ALIGNMENT_CENTER)
		{
			// round odd sizes up to even ones
			if ((w % 2) != 0)
			{
				w++;
			}
			if ((h % 2) != 0)
			{
				h++;
			}
		}

		// when being animated and one of the dimensions is unchanged, the size from the previous run is used
		BufferedImage img;
		// While animated, if only one dimension changed, both previous dimensions are reused. This
		// avoids rescaling on every frame.
		if ((iBeingAnimated) && ((w == iPrevSize.width) || (h == iPrevSize.height)))
		{
			w = iPrevSize.width;
			h = iPrevSize.height;
		}

		// nothing to draw for an empty target size
		if ((w <= 0) || (h <= 0))
		{
			return;
		}

		// The cached copy is reused only for an identical size.
		if ((w == iPrevSize.width) && (h == iPrevSize.height) && (iCachedImage != null))
		{
			img = (BufferedImage)iCachedImage;
		}
		else
		{
			img = getScaledInstance(iImage, w, h, RenderingHints.VALUE_INTERPOLATION_BILINEAR, true);
		}

		// set correct transform
		aGraphics.setTransform(iInitialTransform);
		if (getAlignment() == WFE_IGraphicsWidget.ALIGNMENT_CENTER)
		{
			Rectangle bounds = getBounds();
			// Centers on the actual widget bounds, and the image is then drawn around this point.
			aGraphics.translate(bounds.width / 2.0, bounds.height / 2.0);
		}

		// the image is already scaled by the zoom factor; undo the zoom of the transform
		aGraphics.scale(1.0 / zf, 1.0 / zf);

		// composite
		Composite prevComp = aGraphics.getComposite();
		if (iComposite != null)
		{
			aGraphics.setComposite(iComposite);
		}

		// render image at the appropriate location 
		if (getAlignment() == WFE_IGraphicsWidget.ALIGNMENT_CENTER)
		{
			aGraphics.drawImage(img, -(w / 2), -(h / 2), w, h, null);
		}
		else
		{
			aGraphics.drawImage(img, 0, 0, w, h, null);
		}
		// Remembered for the cache check and the animation size reuse.
		iPrevSize.width = w;
		iPrevSize.height = h;

		iCachedImage = img;
		
		aGraphics.setComposite(prevComp);
	}

	/**
	 *	The routine does progressive scaling when downscaling in high quality mode. When scaling up, the image
	 *  is scaled in a single step.
	 *
	 *  @param aImgSrc			image to scale
	 *	@param aTargetWidth
	 *	@param aTargetHeight
	 *	@param aHint			scaling algorithm (see RenderingHints.VALUE_INTERPOLATION_xxx)	
	 *	@param aHiQuality		if true, achieve highest possible quality
	 */
	public BufferedImage getScaledInstance(BufferedImage aImgSrc, int aTargetWidth, int aTargetHeight, Object aHint, boolean aHiQuality)
	{
		// Opaque sources are scaled without alpha; all others keep an alpha channel.
		int type = aImgSrc.getTransparency() == BufferedImage.OPAQUE ?
				BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB;
		BufferedImage ret = (BufferedImage)aImgSrc;
		int w,h;
		if ((aTargetWidth > aImgSrc.getWidth()) || (aTargetHeight > aImgSrc.getHeight()))
		{
			aHiQuality = false;
		}

		if (aHiQuality)
		{
			// Use multi-step technique: start with original size, then
			// scale down in multiple passes with drawImage()
			// until the target size is reached
			w = aImgSrc.getWidth();
			h = aImgSrc.getHeight();
		} 
		else
		{
			// Use one-step technique: scale directly from original
			// size to target size with a single drawImage() call
			w = aTargetWidth;
			h = aTargetHeight;
		}

		do
		{
			if (aHiQuality && (w > aTargetWidth))
			{
				w /= 2;
				if (w < aTargetWidth)
				{
					w = aTargetWidth;
				}
			}

			if (aHiQuality && (h > aTargetHeight))
			{
				h /= 2;
				if (h < aTargetHeight)
				{
					h = aTargetHeight;
				}
			}

			BufferedImage tmp = new BufferedImage(w, h, type);
			Graphics2D g2 = tmp.createGraphics();
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, aHint);

			g2.drawImage(ret, 0, 0, w, h, null);
			g2.dispose();

			ret = tmp;
		}
		while ((w != aTargetWidth) || (h != aTargetHeight));

		return ret;
	}

	private BufferedImage iImage = null;
	private BufferedImage iCachedImage = null;
	private Composite iComposite = null;
	private boolean iBeingAnimated = false;
	private Dimension iPrevSize = new Dimension(-1, -1);
};
