/*
 * Makes a darker copy of an image, intended as the selected look: every RGB channel is halved and
 * alpha is kept as it is.
 */
package com.dorviza.wf.editor2.widget;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

class ImageConversions {
  private ImageConversions() {
  }

  public static Image createSelectedImage(Image normalImage) {
    BufferedImage selected;
    // Drawing into a TYPE_INT_ARGB copy gives four bands in R, G, B, A order, so indices 0 to 2 of
    // the pixel array are the colour channels.
    selected = new BufferedImage(normalImage.getWidth(null), normalImage.getHeight(null), BufferedImage.TYPE_INT_ARGB);
    selected.getGraphics().drawImage(normalImage, 0, 0, null);

    WritableRaster raster = selected.getRaster();
    int[] pixels = new int[raster.getNumBands()];
    int w = selected.getWidth();
    int h = selected.getHeight();
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {

        pixels = raster.getPixel(x, y, pixels);

        // Packs the channels as B<<16 | G<<8 | R. The mask then clears each channel's low bit so
        // the shift cannot carry into the channel below, so 255 becomes 127.
        int newRgb = 0;
        newRgb += pixels[2];
        newRgb <<= 8;

        newRgb += pixels[1];
        newRgb <<= 8;

        newRgb += pixels[0];

        // halve every colour channel, keeping the alpha band as it is
        newRgb &= 0xfefefe;
        newRgb >>= 1;

        // Unpacks in the same order. No mask is needed for the last channel because it is all that
        // remains after two shifts.
        pixels[0] = newRgb & 0xff;
        newRgb >>= 8;
        pixels[1] = newRgb & 0xff;
        newRgb >>= 8;
        pixels[2] = newRgb;

        raster.setPixel(x, y, pixels);

      }
    }

    return selected;
  }
}
