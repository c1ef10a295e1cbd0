package com.dorviza.wf.editor2.widget;

import java.awt.Color;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;

/**
 * Round gradient from a center color at (cx, cy) to an outer color at the distance given by the
 * length of <code>radius</code>; beyond it the outer color.
 */
public class WFE_TRoundGradientPaint implements Paint {

	private RadialGradientPaint iPaint;

	public WFE_TRoundGradientPaint(double cx, double cy, Color center, Point2D radius, Color outer) {
		// Only the length of radius counts, not its direction. (3, 4) gives a radius of 5.
		float r = (float) radius.distance(0, 0);
		// Fractions 0 and 1 run center to outer. RadialGradientPaint's default no-cycle mode fills
		// beyond r with the outer color, and it throws IllegalArgumentException for a radius of 0.
		iPaint = new RadialGradientPaint(new Point2D.Double(cx, cy), r, new float[] { 0f, 1f },
			new Color[] { center, outer });
	}

	public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds,
			AffineTransform xform, RenderingHints hints) {
		return iPaint.createContext(cm, deviceBounds, userBounds, xform, hints);
	}

	public int getTransparency() {
		return iPaint.getTransparency();
	}
}
