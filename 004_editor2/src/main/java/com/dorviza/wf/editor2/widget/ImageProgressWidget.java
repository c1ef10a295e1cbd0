/*
 * Draws an image widget, with an optional progress bar painted over the bottom of the image once
 * the image itself has been drawn.
 */
package com.dorviza.wf.editor2.widget;

import com.dorviza.wf.editor2.loc.WFE_TLoc;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Insets;

import org.netbeans.api.visual.widget.ImageWidget;
import org.netbeans.api.visual.widget.Scene;

class ImageProgressWidget extends ImageWidget {

  private final Insets IMAGE_INSETS             = WFE_TLoc.getImageProvider().getOperationImageInsets();

  private final int    PROGRESS_BAR_HEIGHT      = 3;

  /**
   * A negative value hides the bar, since paintWidget draws it only for values of 0 or more. The
   * value is read as a percentage.
   */
  private int          mProgress                = -1;

  public ImageProgressWidget(Scene scene) {
    super(scene);
  }

  public void setProgress(int progress) {
    // An unchanged value skips the repaint.
    if (progress == mProgress) {
      return;
    }
    mProgress = progress;
    repaint();
  }

  @Override
  protected void paintWidget() {
    super.paintWidget();
    Graphics2D g2 = getScene().getGraphics();

    if (mProgress >= 0) {
      g2.setColor(new Color(191, 191, 191));
      // The grey track starts 2 px inside the image insets, sits 2 px above the bottom inset and
      // is 3 px tall.
      g2.fillRect(IMAGE_INSETS.left + 2,
                  getBounds().height - IMAGE_INSETS.bottom - 2 - PROGRESS_BAR_HEIGHT,
                  getBounds().width - 2 - IMAGE_INSETS.left - IMAGE_INSETS.right - 2,
                  PROGRESS_BAR_HEIGHT);
      // The filled width scales the track width by the percentage, multiplying before dividing in
      // integers, so a 100 px track at 40 gives 40 px.
      int width = (getBounds().width - 2 - IMAGE_INSETS.left - IMAGE_INSETS.right - 2) * mProgress / 100;

      g2.setColor(new Color(87, 134, 190));
      g2.fillRect(IMAGE_INSETS.left + 2,
                  getBounds().height - IMAGE_INSETS.bottom - 2 - PROGRESS_BAR_HEIGHT,
                  width,
                  PROGRESS_BAR_HEIGHT);
    }
  }
}
