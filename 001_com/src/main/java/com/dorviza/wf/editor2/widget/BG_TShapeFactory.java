/*
 * Builds a closed, rounded outline around a vertical stack of line rectangles and returns null for
 * an empty list. The rectangles are first normalised in place: interior ones take the full
 * horizontal span, and the first and last are widened toward whichever side lies within their own
 * height of that span. The path then starts near the top right, runs down the right edges, crosses
 * the bottom, and climbs back up the left edges. Wherever adjacent edges differ by at least the
 * corner radius, a quadratic curve, straight run and second curve form the step; smaller
 * differences are drawn as straight lines.
 */
package com.dorviza.wf.editor2.widget;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;

class BG_TShapeFactory
{
	// Builds a rounded outline around a stack of line rectangles: down the right side, then back up the left side.
	public static Shape createOutline(ArrayList<Rectangle> lines)
	{
		GeneralPath shape = null;

		if (!lines.isEmpty())
		{
			shape = new GeneralPath();

			// Mutates the caller's Rectangle objects.
			normalizeRectangles(lines);

			ListIterator<Rectangle> linesIt = lines.listIterator();
			Rectangle l1 = null;
			Rectangle l2 = linesIt.next();

			// One radius, half the first line's height, serves for all lines; a height of 16 gives
			// 8.
			float corner = l2.height / 2.0f;
			float x = l2.x + l2.width - corner;
			float y = l2.y;
			shape.moveTo(x, y);
			float xc = x + corner;
			float yc = y;
			x = xc;
			y = yc + corner;

			shape.quadTo(xc, yc, x, y);

			while (linesIt.hasNext())
			{
				l1 = l2;
				l2 = linesIt.next();

				// Right edge steps inward by at least the radius: curve in along the upper line's
				// bottom, run left, then curve down onto the lower line.
				if ((l1.x + l1.width) >= (l2.x + l2.width + corner))
				{
					xc = x;
					yc = (l1.y + l1.height);
					x = xc - corner;
					y = yc;
					shape.quadTo(xc, yc, x, y);
					x = l2.x + l2.width + corner;
					shape.lineTo(x, y);
					xc = l2.x + l2.width;
					x = l2.x + l2.width;
					y = l2.y + corner;
					shape.quadTo(xc, yc, x, y);
				}
				else if ((l2.x + l2.width) >= (l1.x + l1.width + corner))
				{
					// Right edge steps outward by at least the radius, mirroring the inward case.
					xc = x;
					yc = (l1.y + l1.height);
					x = xc + corner;
					y = yc;
					shape.quadTo(xc, yc, x, y);
					x = l2.x + l2.width - corner;
					shape.lineTo(x, y);
					xc = l2.x + l2.width;
					x = l2.x + l2.width;
					y = l2.y + corner;
					shape.quadTo(xc, yc, x, y);
				}
				else
				{
					// Right edges closer than the radius, e.g. 100 and 95 with radius 8, keep the
					// current x, so the outline goes straight down.
					y = l2.y + corner;
					shape.lineTo(x, y);
				}
			}

			// Rounds the bottom-right and bottom-left corners of the last line.
			xc = l2.x + l2.width;
			yc = l2.y + l2.height;
			x = xc - corner;
			y = yc;

			shape.quadTo(xc, yc, x, y);

			x = l2.x + corner;

			shape.lineTo(x, y);

			xc = l2.x;
			yc = l2.y + l2.height;
			x = l2.x;
			y = l2.y + l2.height - corner;
			shape.quadTo(xc, yc, x, y);

			// Walks the list backward so the left side is drawn bottom to top.
			linesIt = lines.listIterator(lines.size());

			l1 = null;
			l2 = linesIt.previous();

			while (linesIt.hasPrevious())
			{
				l1 = l2;
				l2 = linesIt.previous();

				// Lower line's left edge lies at least the radius left of the upper one: curve
				// along the lower line's top, run right, then curve up.
				if (l1.x <= (l2.x - corner))
				{
					xc = x;
					yc = l1.y;
					x = xc + corner;
					y = yc;
					shape.quadTo(xc, yc, x, y);
					x = l2.x - corner;
					shape.lineTo(x, y);
					xc = l2.x;
					x = l2.x;
					y = (l2.y + l2.height - corner);
					shape.quadTo(xc, yc, x, y);
				}
				else if (l2.x <= (l1.x - corner))
				{
					xc = l1.x;
					yc = l1.y;
					x = xc - corner;
					y = yc;
					shape.quadTo(xc, yc, x, y);
					x = l2.x + corner;
					shape.lineTo(x, y);
					xc = l2.x;
					x = l2.x;
					y = (l2.y + l2.height - corner);
					shape.quadTo(xc, yc, x, y);
				}
				else
				{
					// Left edges closer than the radius keep the current x.
					y = l2.y + l2.height - corner;
					shape.lineTo(x, y);
				}
			}

			// Rounds the top-left corner, ending where the path began so closePath adds no visible
			// segment.
			xc = l2.x;
			yc = l2.y;
			x = l2.x + corner;
			y = l2.y;
			shape.quadTo(xc, yc, x, y);

			shape.closePath();
		}

		return shape;
	}

	private static void normalizeRectangles(ArrayList<Rectangle> lines)
	{
		// Zero or one rectangle is left as given.
		if (lines.size() < 2)
		{
			return;
		}

		int minX = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;

		Iterator<Rectangle> linesIt = lines.iterator();

		while (linesIt.hasNext())
		{
			Rectangle line = linesIt.next();

			minX = Math.min(minX, line.x);
			maxX = Math.max(maxX, line.x + line.width);
		}

		enlargeRectangle(lines.get(0), minX, maxX);
		enlargeRectangle(lines.get(lines.size() - 1), minX, maxX);

		int width = maxX - minX;

		for (int index = 1; index < (lines.size() - 1); index++)
		{
			Rectangle line = lines.get(index);
			line.x = minX;
			line.width = width;
		}
	}

	private static void enlargeRectangle(Rectangle line, int minX, int maxX)
	{
		// A side counts as near the span edge when within the line's own height of it.
		int threshold = line.height;
		int left = line.x;
		int right = line.x + line.width;

		boolean adjustRightSide = false;
		
		if (right >= (maxX - threshold))
		{
			adjustRightSide = true;
		}

		boolean adjustLeftSide = false;
		
		if (left <= (minX + threshold))
		{
			adjustLeftSide = true;
		}

		// Exactly one side near, yet left and right insets differ by under 2 pixels, marks a
		// centred line, which is widened on both sides.
		if (adjustLeftSide != adjustRightSide)
		{
			int epsilon = 2;
			
			int leftInset = left - minX;
			int rightInset = maxX - right;
			
			if (Math.abs(leftInset - rightInset) < epsilon)
			{
				adjustLeftSide = true;
				adjustRightSide = true;
			}
		}

		if (adjustLeftSide && adjustRightSide)
		{
			line.x = minX;
			line.width = maxX - minX;
		}
		else if (adjustLeftSide)
		{
			int newWidth = line.width + (line.x - minX);
			line.x = minX;
			line.width = newWidth;
		}
		else if (adjustRightSide)
		{
			// Left edge stays put and the right edge moves out to maxX; e.g. x=5 with maxX 100
			// gives width 95.
			int newWidth = maxX - line.x;
			line.x = maxX - newWidth;
			line.width = newWidth;
		}
	}
}
