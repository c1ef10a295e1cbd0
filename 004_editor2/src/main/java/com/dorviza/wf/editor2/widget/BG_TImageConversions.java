/*
 * Produces a darkened ARGB copy of an image by halving the red, green and blue channels of every
 * pixel, while the alpha band passes through unchanged.
 */
package com.dorviza.wf.editor2.widget;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

class BG_TImageConversions 
{
	private BG_TImageConversions ()
	{
		;
	}
	
	public static Image createSelectedImage (Image image)
	{
        BufferedImage enabledImage = new BufferedImage(
            image.getWidth(null), image.getHeight(null), 
            BufferedImage.TYPE_INT_ARGB
        );
        // The source must be fully loaded, because getWidth(null) and getHeight(null) return -1
        // otherwise and the BufferedImage constructor then throws.
        enabledImage.getGraphics().drawImage(image, 0, 0, null);
        WritableRaster raster = enabledImage.getRaster();
        int pixel[] = new int[raster.getNumBands()];
    	int width = enabledImage.getWidth();
    	int height = enabledImage.getHeight();
        for (int y=0; y<height; y++)
        {
            for (int x=0; x<width; x++)
            {
            	pixel = raster.getPixel(x, y, pixel);
            	int value = pixel[0]<<16 | pixel[1]<<8 | pixel[2];
            	// Clearing the lowest bit of each channel stops the shift from carrying a bit into
            	// the next channel; for example (255,128,1) becomes 0xFE8000, then 0x7F4000, which
            	// is (127,64,0).
            	value &= 0x00FEFEFE;
            	value = value >> 1;  // /2
            	pixel[0] = value >> 16;
            	pixel[1] = (value >> 8)&0x000000FF;
            	pixel[2] = value & 0x000000FF;
            	raster.setPixel(x, y, pixel);
            }
        }
        enabledImage.getGraphics().dispose();
        
        return enabledImage;
	}

}
