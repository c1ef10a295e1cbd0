/*
 * Builds one closed outline with rounded corners around a top-to-bottom stack of rectangles, such
 * as the rows of a highlight. The rectangles are first normalized in place, so that nearby left
 * and right edges line up and small steps are not drawn. The path then traces the right side
 * downward, the bottom edge of the last rectangle, and the left side upward, and closes along the
 * top.
 */
package com.dorviza.wf.editor2.widget;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.ListIterator;

class BG_TShapeFactory 
{
	private BG_TShapeFactory ()
	{
		;
	}
	
	public static Shape createOutline (ArrayList<Rectangle> rectangles)
	{
		// An empty list yields null rather than a path, so callers must handle a missing shape.
		if(rectangles.isEmpty ())
		{
			return null;
		}
		
		GeneralPath outline = new GeneralPath ();
		
		// This rewrites x and width of the caller's rectangles.
		normalizeRectangles (rectangles);
		
		final ListIterator<Rectangle> itr = rectangles.listIterator ();
		Rectangle prev = null;
		Rectangle r = itr.next ();
		// Half the first rectangle's height is used as the radius for every corner; a height of 16
		// gives a radius of 8. All x values are shifted left by half a pixel.
		final float roundRadius = ((float) r.height) / 2;

		float currentX = (float) r.x - 0.5f + (float) r.width - roundRadius;
		float currentY = (float) r.y;
		outline.moveTo (currentX, currentY);

		currentX = currentX + roundRadius;
		outline.quadTo (currentX, currentY, currentX, (float) r.y + roundRadius);

		// right side, top to bottom
		while (itr.hasNext ()) 
		{
			prev = r;
			r = itr.next ();
			// The right edge steps inward by at least one radius. For example, with a previous
			// right edge of 100, a current one of 80 and a radius of 8, the path curves onto the
			// previous bottom, runs left to 87.5 and curves down.
			if (prev.x + prev.width >= r.x + r.width + roundRadius) 
			{
				currentY = (float) prev.y + (float) prev.height;
				outline.quadTo (currentX, currentY, currentX - roundRadius, currentY);
				outline.lineTo ((float) r.x - 0.5f + (float) r.width + roundRadius, currentY);
				currentX = (float) r.x - 0.5f + (float) r.width;
				outline.quadTo (currentX, currentY, currentX, (float) r.y + roundRadius);
			} 
			else if (r.x + r.width >= prev.x + prev.width + roundRadius) 
			{
				currentY = (float) prev.y + (float) prev.height;
				outline.quadTo (currentX, currentY, currentX + roundRadius, currentY);
				outline.lineTo ((float) r.x - 0.5f + (float) r.width - roundRadius, currentY);
				currentX = (float) r.x - 0.5f + (float) r.width;
				outline.quadTo (currentX, currentY, currentX, (float) r.y + roundRadius);
			} 
			else 
			{
				// Edges within one radius count as aligned, so the line continues down at the
				// earlier x.
				outline.lineTo (currentX, (float) r.y + roundRadius);
			}

		}

		// Bottom edge of the last rectangle, with a rounded corner at each end.
		currentX = (float) r.x - 0.5f + (float) r.width;
		currentY = (float) r.y + (float) r.height;
		outline.quadTo (currentX, currentY, currentX - roundRadius, currentY);
		outline.lineTo ((float) r.x - 0.5f + roundRadius, currentY);
		currentX = (float) r.x - 0.5f;
		outline.quadTo (currentX, currentY, currentX, (float) r.y + (float) r.height - roundRadius);

		// left side, bottom to top
		final ListIterator<Rectangle> itr2 = rectangles.listIterator (rectangles.size ());
		r = itr2.previous ();
		while (itr2.hasPrevious ()) 
		{
			prev = r;
			r = itr2.previous ();

			// The lower rectangle reaches at least one radius further left than the upper one, so
			// the outline steps right.
			if (prev.x <= r.x - roundRadius) 
			{
				currentY = (float) prev.y;
				outline.quadTo (currentX, currentY, currentX + roundRadius, currentY);
				outline.lineTo ((float) r.x - 0.5f - roundRadius, currentY);
				currentX = (float) r.x - 0.5f;
				outline.quadTo (currentX, currentY, currentX, (float) r.y + (float) r.height - roundRadius);
			} 
			else if (r.x <= prev.x - roundRadius) 
			{
				currentY = (float) prev.y;
				outline.quadTo ((float) prev.x - 0.5f, currentY, (float) prev.x - 0.5f - roundRadius, currentY);
				outline.lineTo ((float) r.x - 0.5f + roundRadius, currentY);
				currentX = (float) r.x - 0.5f;
				outline.quadTo (currentX, currentY, currentX, (float) r.y + (float) r.height - roundRadius);
			} 
			else 
			{
				outline.lineTo (currentX, (float) r.y + (float) r.height - roundRadius);
			}
		}

		// Top-left corner of the first rectangle; closePath then joins back to the starting point
		// on the top edge.
		outline.quadTo ((float) r.x - 0.5f, (float) r.y, (float) r.x - 0.5f + roundRadius, (float) r.y);

		outline.closePath ();

		return outline;

	}
	
	/**
	 * Repeats passes until one pass changes nothing. Each pass groups consecutive rectangles whose
	 * edges differ by less than eqFactor and widens the whole group to its outermost edge. For
	 * example, with a height of 10, eqFactor is 15, and right edges of 100, 90 and 104 all end up
	 * at 104.
	 */
	private static void normalizeRectangles (ArrayList<Rectangle> rectangles) 
	{
		if(rectangles.isEmpty ())
		{
			return;
		}
		
		boolean dirty = true;
		while (dirty) 
		{
			dirty = false;
			final ListIterator<Rectangle> itr = rectangles.listIterator ();
			final Rectangle r = itr.next ();

			// The threshold is 1.5 times the first rectangle's height, and it applies to every
			// row.
			final float eqFactor = 3.0f * (float) r.height / 2;

			int idxLeftMost = -1;
			int idxRightMost = -1;
			int rectCount = 0;
			int left = r.x;
			int right = r.x + r.width;

			while (itr.hasNext ()) 
			{
				final Rectangle next = itr.next ();

				boolean smallerRight = right >= next.x + next.width + eqFactor
						|| next.x + next.width >= right + eqFactor;
				
				boolean smallerLeft = left <= next.x - eqFactor
						|| next.x <= left - eqFactor;
				
				// When only one side shows a step, the other side must exceed the threshold by 3
				// more to count as a step too.
				if(smallerLeft  &&  !smallerRight)
				{
					smallerLeft = left <= next.x - eqFactor - 3
					|| next.x <= left - eqFactor - 3;
				}
				else if(!smallerLeft  &&  smallerRight)
				{
					smallerRight = right >= next.x + next.width + eqFactor + 3
					|| next.x + next.width >= right + eqFactor + 3;
				}

				if (smallerRight) 
				{
					if (idxLeftMost >= 0) 
					{
						// rectCount is the index of the rectangle before next, so the group being
						// closed runs from its start up to that rectangle and does not include
						// next.
						for (int i = idxLeftMost; i <= rectCount; i++) 
						{
							int diff = right - rectangles.get(i).x;
							if (diff != rectangles.get(i).width) 
							{
								rectangles.get(i).width = diff;
								dirty = true;
							}
						}
						idxLeftMost = -1;
					}
					right = next.x + next.width;
				} 
				else 
				{
					right = Math.max (right, (next.x + next.width));
					if (idxLeftMost < 0) 
					{
						idxLeftMost = rectCount;
					}
				}

				if (smallerLeft) 
				{
					if (idxRightMost >= 0) 
					{
						for (int i = idxRightMost; i <= rectCount; i++) 
						{
							if (left != rectangles.get(i).x) 
							{
								rectangles.get(i).width += rectangles.get(i).x - left;
								rectangles.get(i).x = left;
								dirty = true;
								
							}
						}
						idxRightMost = -1;
					}
					left = next.x;
				} 
				else 
				{
					left = Math.min (left, next.x);
					if (idxRightMost < 0) 
					{
						idxRightMost = rectCount;
					}
				}

				rectCount++;
			}

			// Closes any group still open at the end; here rectCount is the last index, so the
			// final rectangle is included.
			if (idxLeftMost >= 0) 
			{
				for (int i = idxLeftMost; i <= rectCount; i++) 
				{
					int diff = right - rectangles.get(i).x;

					if (diff != rectangles.get(i).width) 
					{
						rectangles.get(i).width = diff;
						dirty = true;
					}
				}
				idxLeftMost = -1;
			}
			if (idxRightMost >= 0) 
			{
				for (int i = idxRightMost; i <= rectCount; i++) 
				{
					if (left != rectangles.get(i).x) 
					{
						rectangles.get(i).width += rectangles.get(i).x - left;
						rectangles.get(i).x = left;
						dirty = true;
					}
				}
				idxRightMost = -1;
			}

		}
	}
}
