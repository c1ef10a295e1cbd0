/*
 * Supplies list cells with each task proxy's small icon, and returns a blank 20 by 20 transparent
 * image as the prototype image.
 */
package com.dorviza.webcenter.wfe.ui.list;

import com.ralletor.bg.core.server.ui.general.BG_IImager;
import com.dorviza.webcenter.wfe.ui.wfeditor.WCWF_ITaskProxy;

import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

public class WCWF_TTicketSmallTaskIconImager implements BG_IImager
{
	/**
	 * Created once for the class and returned by every call to getPrototypeImage.
	 */
	private final static ImageIcon mPrototypeImage= new ImageIcon(new BufferedImage(20, 20, BufferedImage.TYPE_INT_ARGB));

	public ImageIcon getImage(Object inObject)
	{
		return ((WCWF_ITaskProxy)inObject).getSmallIcon();
	}

	public ImageIcon getPrototypeImage() 
	{
		return mPrototypeImage;
	}
}
