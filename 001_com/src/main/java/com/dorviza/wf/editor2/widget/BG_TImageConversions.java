/*
 * Returns a darkened ARGB copy of an image by drawing it into a new buffer and halving each colour
 * channel of every pixel while leaving alpha untouched.
 */
package com.dorviza.wf.editor2.widget;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

class BG_TImageConversions
{
	private BG_TImageConversions()
	{
	}
	
	public static Image createSelectedImage(Image inImage)
	{
		// The image must already be loaded: getWidth(null) and getHeight(null) return -1
		// otherwise, and the BufferedImage constructor rejects that size.
		BufferedImage image = new BufferedImage(inImage.getWidth(null), inImage.getHeight(null), BufferedImage.TYPE_INT_ARGB);
		image.getGraphics().drawImage(inImage, 0, 0, null);

		WritableRaster raster = image.getRaster();
		int[] pixel = new int[raster.getNumBands()];
		
		int width = image.getWidth();
		int height = image.getHeight();
		for (int y = 0; y < height; y++)
		{
			for (int x = 0; x < width; x++)
			{
				// Halve each colour channel to darken the pixel
				pixel = raster.getPixel(x, y, pixel);
				// For TYPE_INT_ARGB, bands 0 to 2 are red, green and blue and band 3 is alpha,
				// which is never modified here.
				int p = pixel[2] << 16 | pixel[1] << 8 | pixel[0];
				// The mask clears each channel's low bit so the shift cannot carry it into the
				// next channel, e.g. 0x81 becomes 0x40 and 0x01 becomes 0.
				p = (p & 0xFEFEFE) >> 1;
				pixel[2] = (p >> 16);
				pixel[1] = (p >> 8) & 0xFF;
				pixel[0] = p & 0xFF;
				raster.setPixel(x, y, pixel);
			}
		}

	    image.getGraphics().dispose();
		return image;
	}
}
