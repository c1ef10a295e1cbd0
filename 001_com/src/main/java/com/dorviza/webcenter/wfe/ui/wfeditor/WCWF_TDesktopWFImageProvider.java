/*
 * Supplies workflow editor images and cursors on the desktop, loading each by name through
 * BG_TImageIcon.LoadImageFor and taking the AWT image from the returned icon. Each image getter
 * that finds a null image prints a message to standard output and still returns null, so callers
 * must cope with a missing image. The two zoom cursors use loaded images with hotspot (6,6), and
 * getImageIcon always returns null.
 */
package com.dorviza.webcenter.wfe.ui.wfeditor;

import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.dorviza.webcenter.wfe.ui.WCWF_TWFImageProvider;

import java.awt.Cursor;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;

import javax.swing.ImageIcon;

public class WCWF_TDesktopWFImageProvider extends WCWF_TWFImageProvider {

	@Override
	public Image getCloseFeedbackImage() {
		// For example, "close_button" names the resource; if its image is null, the message is
		// printed and null is returned.
		Image retval = BG_TImageIcon.LoadImageFor("close_button").getImage();
		if(retval == null)
		{
			System.out.println("Close FeedbackImage is null");
		}
		return retval;
	}

	@Override
	public Image getWarningImage() {
		Image retval = BG_TImageIcon.LoadImageFor("warning").getImage();
		if(retval == null)
		{
			System.out.println("Close Warning Image is null");
		}
		return retval;
	}

	@Override
	public Image getOperationImage() {
		Image retval = BG_TImageIcon.LoadImageFor("task_file").getImage();
		if(retval == null)
		{
			System.out.println("Operation Image");
		}
		return retval;
	}

	@Override
	public Image getOperationOnHoldImage() {
		Image retval = BG_TImageIcon.LoadImageFor("task_file_hold").getImage();
		if(retval == null)
		{
			System.out.println("Operation on Hold is null");
		}
		return retval;
	}

	@Override
	public Image getOperationOnHoldUntilImage() {
		// Same pattern as the other getters, with the resource name "task_file_hold_until".
		Image retval = BG_TImageIcon.LoadImageFor("task_file_hold_until").getImage();
		if(retval == null)
		{
			System.out.println("Operation on Hold until is null");
		}
		return retval;
	}

	@Override
	public Image getEditStickyNoteImage() {
		Image retval = BG_TImageIcon.LoadImageFor("sticky-note-edit").getImage();
		if(retval == null)
		{
			System.out.println("Sticky note image is null");
		}
		return retval;
	}

	@Override
	public Image getCloseStickyNoteImage() {
		Image retval = BG_TImageIcon.LoadImageFor("sticky-note-close").getImage();
		if(retval == null)
		{
			System.out.println("Close Sticky note is null");
		}
		return retval;
	}

	@Override
	public Image getDoneEditingStickyNoteImage() {
		Image retval = BG_TImageIcon.LoadImageFor("sticky-note-ok").getImage();
		if(retval == null)
		{
			System.out.println("Done editing Stickynote is null");
		}
		return retval;
	}

	@Override
	public Image getResizeStickyNoteImage() {
		Image retval = BG_TImageIcon.LoadImageFor("sticky-note-resize").getImage();
		if(retval == null)
		{
			System.out.println("get Resize Sticky note is null");
		}
		return retval;
	}

	@Override
	public Insets getOperationImageInsets() {
		// Insets order is top, left, bottom, right, so only the bottom (2) and right (6) padding
		// is nonzero.
		return new Insets(0, 0, 2, 6);
	}

	@Override
	public Cursor getZoomInCursor() {
		// The image goes straight into createCustomCursor, and the null check that follows looks
		// at the returned cursor, not at the image.
		Cursor retval = Toolkit.getDefaultToolkit().createCustomCursor(BG_TImageIcon.LoadImageFor("cursor_zoom_in").getImage(),new Point(6,6), "zoom in");
		if(retval == null)
		{
			System.out.println("Get zoom in cursor is null");
		}
		return retval;
	}

	@Override
	public Cursor getZoomOutCursor() {
		// Built like the zoom in cursor from "cursor_zoom_out", with the same hotspot.
		Cursor retval = Toolkit.getDefaultToolkit().createCustomCursor(BG_TImageIcon.LoadImageFor("cursor_zoom_out").getImage(),new Point(6,6), "zoom in");
		if(retval == null)
		{
			System.out.println("Get zoom in cursor is null");
		}
		return retval;
	}

	@Override
	public ImageIcon getImageIcon(String image) {

		// No icon lookup by name here; after printing, the result is always null.
		System.out.println("Get Image ICON");
		return null;
	}
}
