/*
 * Turns a press on a task table row into drag-to-place. When a selection starts, the listener
 * remembers the row, clears the selection, swaps the cursor for the task's icon and turns off row
 * selection. On mouse release, if the pointer is inside the workflow view's visible area, that
 * task is added there as a node. The listener then resets. setWFHandler must be called before any
 * release that follows a started drag.
 */
package com.dorviza.webcenter.wfe.ui.list;

import com.dorviza.webcenter.wfe.ui.wfeditor.WCWF_ITaskProxy;
import com.dorviza.webcenter.wfe.ui.wfeditor.WCWF_TWCWorkflowHandler;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionListener implements ListSelectionListener, MouseListener{
  JTable table;

  /**
   * The value -1 means no drag is in progress.
   */
  int currentrow = -1;
  WCWF_TWCWorkflowHandler iWFHandler;

    // It is necessary to keep the table since it is not possible
  // to determine the table from the event's source
  SelectionListener(JTable table) {
    this.table = table;
    table.getSelectionModel().addListSelectionListener(this);
    // With single selection, getSelectedRow refers to the only selected row.
    table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    // Both row and column selection events reach this listener, and the currentrow guard lets only
    // the first one start a drag.
    table.getColumnModel().getSelectionModel().addListSelectionListener(this);
    System.out.println(table.getSelectionModel());
    table.addMouseListener( this );
  }

  public void setWFHandler( WCWF_TWCWorkflowHandler wfHandler ) {
      iWFHandler = wfHandler;
  }
  public void valueChanged(ListSelectionEvent e) {
    // If cell selection is enabled, both row and column change events are fired
    if( currentrow < 0 ) {
      // getValueIsAdjusting is true while the user is still pressing or dragging, so a drag starts
      // from a mouse press rather than from a change made in code.
      if( e.getValueIsAdjusting()) {
        int selectedrow = table.getSelectedRow();
        if( selectedrow >= 0 ) {
            currentrow = table.getSelectedRow();
            System.out.println("Start selecting: " + currentrow);
            // Clearing the selection fires another event, but currentrow is already set, so that
            // event is ignored.
            table.clearSelection();

            WCWF_ITaskProxy o =
                    (WCWF_ITaskProxy) table.getModel().getValueAt(currentrow, 0);
        // The hotspot is the icon's centre. A 32x24 icon gives (16, 12).
        Point hotspot = new Point( o.getIcon().getIconWidth()/2, o.getIcon().getIconHeight()/2);
        
        Cursor c = table.getToolkit().createCustomCursor(transpImage( o.getIcon().getImage() ), hotspot, "DragImage" );
        table.setCursor(c);
        // Row selection stays off during the drag so rows are not highlighted while the pointer
        // moves.
        table.setRowSelectionAllowed( false );
      }
      }
    }
    
  }


    

    /**
     * Copies the image into an ARGB buffer of the same size over a fully transparent background.
     */
    public static BufferedImage transpImage( Image bgImage) {
        int xoffset = 0;
        // Create a buffered image with an alpha channel
        BufferedImage retval = new BufferedImage(bgImage.getWidth( null ), bgImage.getHeight( null ), BufferedImage.TYPE_INT_ARGB );

        // Copy image to buffered image
        Graphics2D g = retval.createGraphics();

        // clearRect fills with this transparent colour, so the pixels the image leaves unpainted
        // stay see-through in the cursor.
        g.setBackground(new Color( 0,0,0,0) );

        g.clearRect(0, 0, bgImage.getWidth( null ), bgImage.getHeight( null ));
        // Paint the image onto the buffered image
        g.drawImage( bgImage, xoffset, 0, null );
        g.dispose();

        return retval;
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
        if( currentrow >= 0 ) {
            Point pt = e.getLocationOnScreen();
            // The event is relative to the table, so the screen point is converted into the view's
            // coordinates before the visibility test.
            SwingUtilities.convertPointFromScreen( pt, iWFHandler.getView() );
            
            Rectangle visRect = iWFHandler.getView().getVisibleRect();
            // A drop outside the view's visible area adds nothing.
            if( visRect.contains( pt ) ) {
                WCWF_ITaskProxy o = (WCWF_ITaskProxy) table.getModel().getValueAt(currentrow, 0);
                iWFHandler.addNode( new WCWF_ITaskProxy[]{o}, pt, true );
            }
        }
        // The reset runs on every release, whether or not a drag was in progress.
        currentrow = -1;
        table.clearSelection();

        Cursor c = Cursor.getDefaultCursor();
        table.setCursor(c);
        table.setRowSelectionAllowed(true);
    }

    public void mousePressed(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }
}
