/*
 * Before a popup menu is placed, makes a right-click select the row under the cursor. An existing
 * multi-selection is kept when the clicked row is already part of it.
 */
package com.dorviza.wf.editor2.widget;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JList;

class BG_TList extends JList 
{

	private static final long serialVersionUID = 1L;

	@Override
	@SuppressWarnings({"rawtypes", "unchecked"})
	public Point getPopupLocation (MouseEvent event) 
	{
		// Only popup-trigger events from this list change the selection; all other events go
		// straight to the default placement.
		if(event==null  ||  !event.isPopupTrigger ()  ||  event.getSource ()!=this)
		{
			return super.getPopupLocation (event);
		}
		
		// JList returns the nearest cell here, or -1 only when there is no cell at all.
		int row = locationToIndex (event.getPoint ());
		if (row != -1) 
		{
			if (!getSelectionModel ().isSelectedIndex (row)) 
			{
				getSelectionModel ().setSelectionInterval (row, row);
			}
		} 
		else if (!getSelectionModel ().isSelectionEmpty ()) 
		{
			getSelectionModel ().clearSelection ();
		}

		return super.getPopupLocation (event);
	}

}
