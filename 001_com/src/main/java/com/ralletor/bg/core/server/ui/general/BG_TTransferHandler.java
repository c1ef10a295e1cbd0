/*
 * Before each drag starts, paints the data's visual representation into an image the size of the
 * icon and hands it to the drag as its image.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Graphics;
import java.awt.datatransfer.Transferable;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * Transfer handler that shows its getVisualRepresentation of the dragged data as drag image.
 */
public class BG_TTransferHandler extends TransferHandler {
	@Override
	public void exportAsDrag(JComponent comp, InputEvent e, int action) {
		Transferable transferable = createTransferable(comp);
		Icon icon = (transferable == null) ? null : getVisualRepresentation(transferable);
		// A BufferedImage cannot be made with a zero width or height, so empty icons get no image.
		if (icon != null && icon.getIconWidth() > 0 && icon.getIconHeight() > 0) {
			BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
			Graphics g = image.createGraphics();
			icon.paintIcon(comp, g, 0, 0);
			g.dispose();
			setDragImage(image);
		}
		else
			setDragImage(null);
		super.exportAsDrag(comp, e, action);
	}
}
