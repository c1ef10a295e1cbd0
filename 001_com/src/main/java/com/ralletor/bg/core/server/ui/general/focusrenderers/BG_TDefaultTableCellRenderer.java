package com.ralletor.bg.core.server.ui.general.focusrenderers;

import com.ralletor.bg.core.server.ui.general.BG_TSystem;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;

/**
 *  This is an alternative implementation of DefaultTableCellRenderer
 *  that indicates focus loss to the user by turning the
 *  background color and foreground color to a different color,
 *  instead of just the background color.
 *  (Note that the BG_TTable class should be used in order to
 *   get this functionality).
 *  Install it as the cell renderer of each column:
 *
 *    TableColumnModel Model = inTable.getColumnModel();
 *
 *    final int NumColumns = Model.getColumnCount();
 *    for (int ColIndex = 0; ColIndex < NumColumns; ++ColIndex)
 *       Model.getColumn(ColIndex).setCellRenderer(new BG_TDefaultTableCellRenderer());
 *
 */
public class BG_TDefaultTableCellRenderer extends DefaultTableCellRenderer
{
	// Default border and alignment is different on Mac OS X.
	public static Border DEFAULT_BORDER;
	
	static
	{
		// Mac OS X
		if (BG_TSystem.MAC_OS_X)
			DEFAULT_BORDER = BorderFactory.createEmptyBorder(0,7,0,5);
		else
			// All other platforms
			DEFAULT_BORDER = BorderFactory.createEmptyBorder(0,4,0,2);
	}
	
  /**
   * Returns this same component for every cell, so each call must reset both colors, the border
   * and the enabled state, or values from the previous cell would carry over.
   */
  public Component getTableCellRendererComponent(JTable inTable, Object inValue,
		boolean inSelected, boolean inHasFocus, int inRow, int inColumn)
	{
 	  /**
 	   * Disabled for this L&F, it helps UI consistency and the focus indication
 	   * is made by selecting the row.
 	   */
 	  if (BG_TSystem.MAC_OS_X)
 	  	inHasFocus = false;

		// Call the default class to do most of the work.
		super.getTableCellRendererComponent(inTable, inValue, inSelected,
				inHasFocus, inRow, inColumn);

		if( inSelected )
		{
		  /**
		   * The inactive selector items are painted a bit lighter, to give the
		   * impression of no focus.
		   */
		  Boolean PaintInactiveSelectionBG = (Boolean)inTable.getClientProperty("paintInactiveSelectionBackground");
		  // Only tables whose "paintInactiveSelectionBackground" client property is Boolean TRUE
		  // get the lighter colors when unfocused; a missing or FALSE property keeps the normal
		  // selection colors.
		  if ( (PaintInactiveSelectionBG != null && PaintInactiveSelectionBG.booleanValue() == true) && BG_TFocusColor.isActive(inTable) == false )
		  {
		  	setBackground(BG_TFocusColor.getInactiveSelectionBackground());
		  	setForeground(BG_TFocusColor.getInactiveSelectionForeground());
		  }
		  else
		  {
		  	setForeground(inTable.getSelectionForeground());
		  	setBackground(inTable.getSelectionBackground());
		  }				
		}
		else
		{
			setForeground(inTable.getForeground());
			setBackground(inTable.getBackground());
		}
		
		// Set after the super call so it replaces the focus or no-focus border chosen there,
		// giving every cell the same padding.
		setBorder(DEFAULT_BORDER);
		setEnabled(inTable != null ? inTable.isEnabled(): true);
	
		return this;
	}
}
