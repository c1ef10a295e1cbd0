/*
 * Returns an ARGB copy of an image with every red, green and blue value halved, giving a darker
 * version for a selected state. The source is drawn into a new buffer, each pixel's colour bands
 * are packed into one int and shifted right together, and then the values are unpacked back into
 * their bands.
 */
package com.dorviza.wf.editor2.widget;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

class ImageConversions
{

    private ImageConversions()
    {
    }
    
    public static Image createSelectedImage(Image inImage)
    {
        BufferedImage image = new BufferedImage(inImage.getWidth(null), inImage
            .getHeight(null),
                                                BufferedImage.TYPE_INT_ARGB);

        // The source must be fully loaded, because getWidth and getHeight are read with no
        // observer.
        image.getGraphics().drawImage(inImage, 0, 0, null);
        
        WritableRaster raster = image.getRaster();
        int[] pixel = new int[raster.getNumBands()];
        int width = image.getWidth();
        int height = image.getHeight();

        for (int y = 0; y < height; y++)
        {
            for (int x = 0; x < width; x++)
            {
                pixel = raster.getPixel(x, y, pixel);
                // Packs band 2 high and band 0 low, and the unpacking below uses the same order,
                // so every band returns to its own slot. Band 3, alpha, is not touched.
                int rgb = (pixel[2] << 16) | (pixel[1] << 8) | pixel[0];
                // Clearing the low bit of each byte stops the shift from carrying one channel's
                // bit into the next. For example, bands 200, 100 and 51 become 100, 50 and 25.
                rgb = rgb & 0xFEFEFE;
                rgb = rgb >> 1;
                pixel[2] = rgb >> 16;
                pixel[1] = (rgb >> 8) & 0xFF;
                pixel[0] = rgb & 0xFF;
                
                raster.setPixel(x,y,pixel);
                
            }
        }

        return image;
    }

}
