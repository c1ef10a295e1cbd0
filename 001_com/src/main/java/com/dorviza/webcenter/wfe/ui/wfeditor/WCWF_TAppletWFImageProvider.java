/*
 * Supplies workflow editor images and cursors inside an applet by loading PNG files from an icons
 * location relative to the applet's document base. Every image and cursor getter goes through the
 * one private loader, and the two zoom cursors are built from loaded images with their hotspot at
 * (6,6).
 */
package com.dorviza.webcenter.wfe.ui.wfeditor;

import com.dorviza.webcenter.wfe.ui.WCWF_TWFImageProvider;

import java.awt.Cursor;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JApplet;

public class WCWF_TAppletWFImageProvider extends WCWF_TWFImageProvider {

	JApplet iApplet;

	public WCWF_TAppletWFImageProvider(JApplet inApplet) {
		super();
		iApplet = inApplet;
	}

	/**
	 * Resolves "icons" against the document base, then asks the applet for the name with ".png"
	 * appended, so "warning" requests "warning.png"; a malformed URL prints the stack trace and
	 * returns null.
	 */
	private Image LoadImageFor(String img) {
		Image i = null;
		try {
			i = iApplet.getImage(new URL(iApplet.getDocumentBase(), "icons"),
					img + ".png");
		} catch (MalformedURLException ex) {
			ex.printStackTrace();
		}
		return i;
	}

	public Image getCloseFeedbackImage() {
		return LoadImageFor("close_button");
	}

	public Image getWarningImage() {
		return LoadImageFor("warning");
	}

	public Image getOperationImage() {
		return LoadImageFor("task_file");
	}

	public Image getOperationOnHoldImage() {
		return LoadImageFor("task_file_hold");
	}

	public Image getOperationOnHoldUntilImage() {
		return LoadImageFor("task_file_hold_until");
	}

	public Image getEditStickyNoteImage() {
		return LoadImageFor("sticky-note-edit");
	}

	public Image getCloseStickyNoteImage() {
		return LoadImageFor("sticky-note-close");
	}

	public Image getDoneEditingStickyNoteImage() {
		return LoadImageFor("sticky-note-ok");
	}

	public Image getResizeStickyNoteImage() {
		return LoadImageFor("sticky-note-resize");
	}

	/**
	 * Insets order is top, left, bottom, right, so only the bottom (2) and right (6) padding is
	 * nonzero.
	 */
	public Insets getOperationImageInsets() {
		return new Insets(0, 0, 2, 6);
	}

	public Cursor getZoomInCursor() {
		// The point (6,6) is the cursor's hotspot inside the image.
		return Toolkit.getDefaultToolkit().createCustomCursor(
				LoadImageFor("cursor_zoom_in"), new Point(6, 6), "zoom in");
	}

	public Cursor getZoomOutCursor() {
		return Toolkit.getDefaultToolkit().createCustomCursor(
				LoadImageFor("cursor_zoom_out"), new Point(6, 6), "zoom in");
	}

	@Override
	public ImageIcon getImageIcon(String image) {
		// No icon lookup by name here; always null.
		return null;
	}

}
