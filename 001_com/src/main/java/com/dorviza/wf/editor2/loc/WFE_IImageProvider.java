/*
 * Contract for supplying the editor's images, operation image insets and cursors: close feedback,
 * warning, operation and hold states, sticky note controls and zoom in and out cursors. WFE_TLoc
 * holds one such provider for global lookup.
 */
package com.dorviza.wf.editor2.loc;

import java.awt.Cursor;
import java.awt.Image;
import java.awt.Insets;

public interface
    WFE_IImageProvider{

    public Image getCloseFeedbackImage();

    public Image getWarningImage();

    public Image getOperationImage();

    public Image getOperationOnHoldImage();

    public Image getOperationOnHoldUntilImage();

    public Image getEditStickyNoteImage();

    public Image getCloseStickyNoteImage();

    public Image getDoneEditingStickyNoteImage();

    public Image getResizeStickyNoteImage();

    public Insets getOperationImageInsets();

    public Cursor getZoomInCursor();

    public Cursor getZoomOutCursor();

}
