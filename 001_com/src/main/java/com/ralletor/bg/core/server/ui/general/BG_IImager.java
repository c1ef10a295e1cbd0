package com.ralletor.bg.core.server.ui.general;

import javax.swing.ImageIcon;

/**
 * Gives the image that shows an object of a list, table or tree; the prototype image
 * gives the size of a row.
 */
public interface BG_IImager {
	public ImageIcon getImage(Object inObject);

	/**
	 * Used for rows whose value is null, so they get the height of a real row.
	 */
	public ImageIcon getPrototypeImage();
}
