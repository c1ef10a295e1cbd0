/*
 * Scroll pane with four extras. It puts an inert one-column table header in the upper right
 * corner, and it can paint an overlay border over everything it contains. It can also force a
 * fixed preferred width. On TIGER, LEOPARD and SNOW_LEOPARD it can switch to a layout that keeps
 * the lower right corner visible when only one scrollbar shows. On Mac OS X it also installs a
 * table border.
 */
package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.ScrollPaneLayout;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;

/**
 * Resolves LookAndFeel specific on various platforms.
 *
 */
public class BG_TScrollPane extends JScrollPane
{
    private static final long serialVersionUID = 1L;

    /**
     * Policy values for setLowerRightCornerPolicy. With the first, the corner shows only when both
     * scrollbars are visible; with the second, it shows when either one is.
     */
    public final static int LOWER_RIGHT_CORNER_WHEN_BOTH_SCROLLBARS_VISIBLE = 0;
    public final static int LOWER_RIGHT_CORNER_WHEN_ANY_SCROllBAR_VISIBLE = 1;

    /**
     * A value of zero or less leaves the superclass width unchanged.
     */
    private int mPreferredWidth = -1;
    private Border mOverlayBorder;

    public BG_TScrollPane()
    {
        super();
        initialize();
    }

    public BG_TScrollPane(Component view)
    {
        super(view);
        // The viewport takes the view's background, so space not covered by the view matches it. A
        // null view therefore fails here.
        getViewport().setBackground(view.getBackground());
        initialize();
    }

    public BG_TScrollPane(Component view, int vsbPolicy, int hsbPolicy)
    {
        super(view, vsbPolicy, hsbPolicy);
        getViewport().setBackground(view.getBackground());
        initialize();
    }

    public BG_TScrollPane(int vsbPolicy, int hsbPolicy)
    {
        super(vsbPolicy, hsbPolicy);
        initialize();
    }

    /**
     * On systems other than TIGER, LEOPARD and SNOW_LEOPARD this does nothing. There, any value
     * other than the "any scrollbar" constant restores the default layout.
     */
    public void setLowerRightCornerPolicy(int policy)
    {
        if (BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD) {
            if (policy == LOWER_RIGHT_CORNER_WHEN_ANY_SCROllBAR_VISIBLE) {
                setLayout(new BG_TScrollPaneLayout());
            } else {
                setLayout(new ScrollPaneLayout.UIResource());
            }
        }
    }

    public void setOverlayBorder(Border inBorder)
    {
        // Setting the same instance again skips the repaint.
        if (inBorder == mOverlayBorder) {
            return;
        }

        mOverlayBorder = inBorder;

        repaint();
    }

    public void setPreferredWidth(int inPreferredWidth)
    {
        mPreferredWidth = inPreferredWidth;
        // Invalidating makes the next validation pick up the new width.
        invalidate();
    }

    @Override
    public Dimension getPreferredSize()
    {
        Dimension size = super.getPreferredSize();
        if (mPreferredWidth > 0) {
            size.width = mPreferredWidth;
        }
        return size;
    }

    @Override
    public void paint(Graphics g)
    {
        // The overlay is painted after the children and scrollbars, across the full bounds, so it
        // lies on top of them.
        super.paint(g);

        if (mOverlayBorder != null) {
            mOverlayBorder.paintBorder(this, g, 0, 0, getWidth(), getHeight());
        }
    }

    private void initialize()
    {
        // The header has one empty column, so the corner above the vertical scrollbar looks like
        // part of a table header.
        DefaultTableColumnModel columnModel = new DefaultTableColumnModel();
        columnModel.addColumn(new TableColumn());
        JTableHeader header = new JTableHeader(columnModel);
        header.setReorderingAllowed(false);

        // All mouse and motion listeners are stripped, so clicks and drags on the corner do
        // nothing.
        MouseMotionListener[] motionListeners = header.getMouseMotionListeners();
        for (int index = 0; index < motionListeners.length; index++) {
            header.removeMouseMotionListener(motionListeners[index]);
        }

        MouseListener[] listeners = header.getMouseListeners();
        for (int index = 0; index < listeners.length; index++) {
            header.removeMouseListener(listeners[index]);
        }

        setCorner(ScrollPaneConstants.UPPER_RIGHT_CORNER, header);

        if (BG_TSystem.MAC_OS_X) {
            setBorder(BG_TBorderFactory.createTableBorder());
        }
    }

    // ### Private nested classes ###

    private class BG_TScrollPaneLayout extends ScrollPaneLayout
    {
        private static final long serialVersionUID = 1L;

        public void layoutContainer(Container parent)
        {
            super.layoutContainer(parent);

            // With only the vertical scrollbar visible, it is shortened by its own width to make
            // room for a square corner just below it. For example, a 15 by 200 bar becomes 15 by
            // 185, with a 15 by 15 corner at y plus 185.
            if (vsb != null && vsb.isVisible() && (hsb == null || !hsb.isVisible())) {
                vsb.setSize(vsb.getWidth(), vsb.getHeight() - vsb.getWidth());
                if (lowerRight != null) {
                    Rectangle bounds = vsb.getBounds();
                    lowerRight.setVisible(true);
                    lowerRight.setSize(bounds.width, bounds.width);
                    lowerRight.setLocation(bounds.x, bounds.y + bounds.height);
                }
            }

            // The same happens for a lone horizontal scrollbar: it loses its height in width, and
            // the square corner sits at its right end.
            if (hsb != null && hsb.isVisible() && (vsb == null || !vsb.isVisible())) {
                hsb.setSize(hsb.getWidth() - hsb.getHeight(), hsb.getHeight());
                if (lowerRight != null) {
                    Rectangle bounds = hsb.getBounds();
                    lowerRight.setVisible(true);
                    lowerRight.setSize(bounds.height, bounds.height);
                    lowerRight.setLocation(bounds.x + bounds.width, bounds.y);
                }
            }
        }
    }
}
