/*
 * Stacks a widget's children as a visual queue. Only the last mVisibleQueueCount children in child
 * order are shown; the earlier ones are hidden with zero-size bounds. Every shown child is
 * stretched to the widest visible child's preferred width and placed lower than the one before it,
 * by a fixed step or by the child's own height. With the default count of 3, the shown children
 * are also shifted right by 2 px per queue position, which gives a stacked-card look.
 */
package com.dorviza.wf.editor2.widget;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Collection;

import org.netbeans.api.visual.layout.Layout;
import org.netbeans.api.visual.widget.Widget;

class QueueLayout implements Layout
{

    /**
     * At most this many children are shown. Any value above 3 also turns off the horizontal
     * offset.
     */
    private int mVisibleQueueCount = 3;

    /**
     * A step of 0 or more is the vertical distance between shown children. A negative step stacks
     * them by each child's height instead.
     */
    private double mStep = 3; 
    
    public QueueLayout()
    {
    }

    public void setStep(double inStep)
    {
        mStep = inStep;
    }
    
    public void setVisibleQueueCount(int inVisibleQueueCount)
    {
        mVisibleQueueCount = inVisibleQueueCount;
    }

    /* (non-Javadoc)
     * @see org.netbeans.api.visual.layout.Layout#layout(org.netbeans.api.visual.widget.Widget)
     */
    @Override
    public void layout(Widget widget)
    {
        Collection<Widget> children = widget.getChildren();
        
        // Determine maximum width
        int max = 0;
        // Only visible children count towards the width. Because this layout sets visibility
        // itself, this reflects the result of the previous pass.
        for (Widget child : children)
        {
            if (!child.isVisible())
                continue;
            
            Rectangle preferredBounds = child.getPreferredBounds();
            int childWidth = preferredBounds.width;
            if (childWidth > max)
                max = childWidth;
        }
        
        // Counts down from the last position, so the first child gets size-1 and the last child
        // gets 0. A child is shown when this is below the visible count, which selects the tail of
        // the list.
        int index = children.size() - 1;
        
        // Layout all children in a visual queue
        double pos = 0;
        for (Widget child : children)
        {
            Rectangle preferredBounds = child.getPreferredBounds();
            int x = preferredBounds.x;
            int y = preferredBounds.y;
            int width = preferredBounds.width;
            int height = preferredBounds.height;
            
            // Subtracting the preferred bounds' origin puts each child's top-left at the layout
            // position, regardless of how the child draws around its origin.
            int lx = -x;
            int ly = (int)pos - y;
            width = max;
            if (index < mVisibleQueueCount)
            {
                // For example, with five children and a count of 3: children 0 and 1 are hidden,
                // and children 2, 3 and 4 land at x offsets 4, 2 and 0 and y 0, 3 and 6.
                int offset = 2 * index;
                if (mVisibleQueueCount > 3)
                    offset = 0;
                
                child.setVisible(true);
                child.resolveBounds(new Point(lx + offset, ly), new Rectangle(x, y, width, height));
                if (mStep >= 0)
                    pos += mStep;
                else
                    pos += height;
            }
            else
            {
                child.setVisible(false);
                // Hidden children keep a location but get zero-size bounds, so they take no space.
                child.resolveBounds(new Point(lx, ly), new Rectangle(x, y, 0, 0));
            }
            
            --index;
        }

    }

    /* (non-Javadoc)
     * @see org.netbeans.api.visual.layout.Layout#requiresJustification(org.netbeans.api.visual.widget.Widget)
     */
    @Override
    public boolean requiresJustification(Widget widget)
    {
        // Children are placed entirely in layout, so no justification pass is needed.
        return false;
    }

    /* (non-Javadoc)
     * @see org.netbeans.api.visual.layout.Layout#justify(org.netbeans.api.visual.widget.Widget)
     */
    @Override
    public void justify(Widget widget)
    {
    }

}
