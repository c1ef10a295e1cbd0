/*
 * Paints a LineBorder in the given colour after setting a 1-unit dashed stroke, with equal
 * one-unit dashes and gaps, on a copy of the graphics context.
 */
package com.dorviza.wf.ui.plugin.route;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.border.LineBorder;

class DashBorder2 extends LineBorder {
    
    private static final long serialVersionUID = 1L;

    private static final float[] dashPattern = new float[] { 1 };

    private static final BasicStroke dashed = new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1f,
	    dashPattern, 0f);

    public DashBorder2(Color color) {
	super(color);
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
	// Working on a created copy, disposed at the end, leaves the caller's Graphics stroke
	// unchanged.
	Graphics2D g2d = (Graphics2D) g.create();
	g2d.setStroke(dashed);
	super.paintBorder(c, g2d, x, y, width, height);
	g2d.dispose();
    }
}
