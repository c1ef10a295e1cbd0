/*
 * A separator that reports its own sizes. On macOS it paints a single translucent 1-pixel line
 * centred inside its insets. Elsewhere it clips and shifts the graphics so the inherited painting
 * falls in the middle of the area inside the insets. Minimum size equals preferred size, and the
 * maximum stretches without limit along the separator's length.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JSeparator;

public class BG_TSeparator extends JSeparator {

	/**
	 * Black at alpha 100 out of 255.
	 */
	private static final Color DEFAULT_COLOR =  new Color(0, 0, 0, 100);
	
	private static final long serialVersionUID = 1L;

	public BG_TSeparator() {
		this(JSeparator.HORIZONTAL);
	}
	
	public BG_TSeparator(int orientation) {
		super(orientation);
	}
    
	@Override
	public Dimension getMinimumSize() {
		return getPreferredSize();
	}
	
	@Override
	public Dimension getPreferredSize() {
		// On macOS the preferred size is 1 pixel thick and 0 long, plus the border insets. A
		// horizontal separator with 2-pixel top and bottom insets gives 0×5.
		if (BG_TSystem.MAC_OS_X) {
			Dimension size;
			
			if (getOrientation() == JSeparator.HORIZONTAL)
				size = new Dimension(0, 1);
			else
				size = new Dimension(1, 0);
			
			if (getBorder() != null) {
				Insets insets = getBorder().getBorderInsets(this);
				
				size.width += insets.left + insets.right;
				size.height += insets.top + insets.bottom;
			}
			
			return size;
		}
		else {
			Dimension size = super.getPreferredSize();
			
			if (getBorder() != null) {
				Insets insets = getBorder().getBorderInsets(this);
				
				size.width += insets.left + insets.right;
				size.height += insets.top + insets.bottom;
			}
			
			return size;
		}
	}
	
	@Override
	public Dimension getMaximumSize() {
		// Starts from the inherited preferred size, so no border insets are added here. Only the
		// length is made unbounded.
		Dimension size = super.getPreferredSize();
		
		if (getOrientation() == JSeparator.HORIZONTAL)
			size.width = Integer.MAX_VALUE;
		else
			size.height = Integer.MAX_VALUE;
		
		return size;
	}
	
	@Override
	protected void paintComponent(Graphics g) {
		if (BG_TSystem.MAC_OS_X) {
			Insets insets = getInsets();
			
			g.setColor(DEFAULT_COLOR);
			if (getOrientation() == JSeparator.HORIZONTAL)
				g.fillRect(insets.left, insets.top + ((getHeight() - insets.top - insets.bottom) / 2), getWidth() - insets.left - insets.right, 1);
			else
				g.fillRect(insets.left + ((getWidth() - insets.left - insets.right) / 2), insets.top, 1, getHeight() - insets.top - insets.bottom);
		}
		else {
			Insets insets = getInsets();
			
			if (getOrientation() == JSeparator.HORIZONTAL) {
				g.clipRect(insets.left, 0, getWidth() - insets.left - insets.right, getHeight());
				// The origin moves to the middle of the inner height. With height 10 and insets of
				// 2 and 2, that is 2 + (10 − 4) / 2 = 5.
				g.translate(0, insets.top + ((getHeight() - insets.top - insets.bottom) / 2));
			}
			else {
				g.clipRect(0, insets.top, getWidth(), getHeight() - insets.top - insets.bottom);
				g.translate(insets.left + ((getWidth() - insets.left - insets.right) / 2), 0);
			}
			
			super.paintComponent(g);
		}
	}
}
