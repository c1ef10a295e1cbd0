/*
 * A table header renderer that shows each column's sort direction as an arrow beside its text.
 * Columns registered through setIconHeader show a fixed icon instead of text. Sort state lives in
 * iCurCols as SortedCol entries keyed by model column index, so reordering columns in the view
 * doesn't move the arrow. Lookups depend on SortedCol.equals comparing only the id. The selection
 * methods either flip a column's direction from its previous state or set it explicitly. DOWN
 * counts as ascending in IsAscending and draws B2T, and UP draws T2B.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Component;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

public class BG_TSortTableHeaderRenderer extends DefaultTableCellRenderer {
	private static final int NONE = 0;
	private static final int DOWN = 1;
	private static final int UP = 2;
	private static BG_TImageIcon T2B = new BG_TImageIcon("listdir_top_to_bot");
	private static BG_TImageIcon B2T = new BG_TImageIcon("listdir_bot_to_top");
	
	private Vector iCurCols;
	/**
	 * Parallel to iIconHeaders: the entry at index i in one belongs with the entry at index i in
	 * the other.
	 */
	private Vector iIconHeaderIndexes = new Vector();
	private Vector iIconHeaders = new Vector();
	
	class SortedCol {
		short   iColID;
		int		iCurState;	
		
		SortedCol(short col) {
			iColID = col;
			iCurState = BG_TSortTableHeaderRenderer.NONE;
		}
		SortedCol(short col, int state) {
			iColID = col;
			iCurState = state;
		}
		public short getColID() {return iColID;}
		public int getState() {return iCurState;}
		public void setState(int state) {iCurState = state;}
		/**
		 * Compares only the column id, so contains and indexOf find a column whatever its state.
		 * The argument must be a SortedCol or the cast throws.
		 */
		public boolean equals(Object col) {
			if (iColID == ((SortedCol)col).getColID()) {
				return true;
			}	
			return false;
		}
	}
	
	public BG_TSortTableHeaderRenderer() {
		iCurCols = new Vector();
		setIconTextGap(5);
		setHorizontalTextPosition(JLabel.LEFT);
		setBorder(new javax.swing.border.CompoundBorder(
						javax.swing.UIManager.getBorder("TableHeader.cellBorder"),
						new javax.swing.border.EmptyBorder(0, 4, 0, 4)
						));
		
			
	}
	
    public Component getTableCellRendererComponent(
            JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column){
		
		// The view column is turned into a model index so that icon headers and sort state follow
		// the column after it has been dragged.
		Short modelIndex = new Short((short)table.convertColumnIndexToModel(column));
		// Icon headers take precedence over sort state and are centred with no text.
		if (iIconHeaderIndexes.contains(modelIndex)) {
			setIcon((BG_TImageIcon)iIconHeaders.elementAt(iIconHeaderIndexes.indexOf(modelIndex)));
			setText(null);
			setHorizontalAlignment(JLabel.CENTER);
		} else {
			SortedCol col = new SortedCol(modelIndex.shortValue());
			if (iCurCols.contains(col)) {				
				int index = iCurCols.indexOf(col);
				SortedCol curcol = ((SortedCol)iCurCols.elementAt(index));
				int curstate = curcol.getState();
				if (curstate == BG_TSortTableHeaderRenderer.UP) {
					setIcon(T2B);					
				} else if (curstate == BG_TSortTableHeaderRenderer.DOWN) {
					setIcon(B2T);					
				} else {
					setIcon(null);					
				}
			} else {				
				setIcon(null);				
			}
			col = null;
			setText((value == null) ? "" : value.toString());
			setHorizontalAlignment(JLabel.LEFT);
		}

		
        // The header's colours and font are copied on each call because this shared component is
        // reused for every header cell.
        JTableHeader header = table.getTableHeader();
        if (header != null) {
            setForeground(header.getForeground());
            setBackground(header.getBackground());
            setFont(header.getFont());
        }

        return this;
    }
	
	/**
	 * Adding the same column twice appends both entries, but indexOf returns the first, so the
	 * earlier icon is the one shown.
	 */
	public void setIconHeader(short col, BG_TImageIcon icon) {
		iIconHeaderIndexes.addElement(new Short(col));
		iIconHeaders.addElement(icon);
	}
	
	
	public void SetPressedColumn(int col) {
		
	}	
	
	public void ClearSelectedColumns() {
		iCurCols.removeAllElements();
	}
	
	// only works with last state but is enuf
	public void SetSelectedColumns(short[] cols) {
		Vector newcurcols = new Vector();
		for (int i=0;i<cols.length;i++) {
			SortedCol col = new SortedCol(cols[i]);
			if (iCurCols.contains(col)) {
				int index = iCurCols.indexOf(col);
				SortedCol curcol = ((SortedCol)iCurCols.elementAt(index));
				int curstate = curcol.getState();
				if (curstate == BG_TSortTableHeaderRenderer.DOWN) {
					col.setState(BG_TSortTableHeaderRenderer.UP);
				} else {
					col.setState(BG_TSortTableHeaderRenderer.DOWN);
				}
			} else {				
				col.setState(BG_TSortTableHeaderRenderer.DOWN);
			}
			newcurcols.addElement(col);
		}
		iCurCols = newcurcols;
	}
	
	/**
	 * Flips the given column the same way as the multi-column version, then keeps it as the only
	 * sorted column.
	 */
	public void SetSelectedColumn(int colid) {
		SortedCol col = new SortedCol((short)colid);
		int index = -1;
		if (iCurCols.contains(col)) {
			index = iCurCols.indexOf(col);
			SortedCol curcol = ((SortedCol)iCurCols.elementAt(index));
			col.setState(curcol.getState() == BG_TSortTableHeaderRenderer.DOWN ? BG_TSortTableHeaderRenderer.UP : BG_TSortTableHeaderRenderer.DOWN );
		} else {				
			col.setState(BG_TSortTableHeaderRenderer.DOWN);
		}
		iCurCols.removeAllElements();
		iCurCols.addElement(col);
	}
	
	/**
	 * ascent[i] set to true maps to DOWN. ascent must be at least as long as cols, or the loop
	 * throws.
	 */
	public void SetSelectedColumns(short[] cols,boolean[] ascent) {
		Vector newcurcols = new Vector();
		for (int i=0;i<cols.length;i++) {						
			SortedCol col = new SortedCol(cols[i], ascent[i] ? BG_TSortTableHeaderRenderer.DOWN : BG_TSortTableHeaderRenderer.UP);
			newcurcols.addElement(col);
		}
		iCurCols = newcurcols;
	}	
	
	public void SetSelectedColumn(int colid,boolean asc) {
		iCurCols.removeAllElements();
		SortedCol col = new SortedCol((short)colid, asc ? BG_TSortTableHeaderRenderer.DOWN : BG_TSortTableHeaderRenderer.UP );
		iCurCols.addElement(col);		
	}
		
	/**
	 * A column with no sort state counts as ascending.
	 */
	public boolean IsAscending(int colid) {
		SortedCol col = new SortedCol((short)colid);
		if (iCurCols.contains(col)) {
			int index = iCurCols.indexOf(col);
			SortedCol curcol = ((SortedCol)iCurCols.elementAt(index));
			return curcol.getState() == BG_TSortTableHeaderRenderer.DOWN ? true : false;					
		} else {				
			return true;
		}
		
	}
	
	/**
	 * Returns NONE for a column that has no entry.
	 */
	int GetState(int colid) {
		SortedCol col = new SortedCol((short)colid);
		if (iCurCols.contains(col)) {
			int index = iCurCols.indexOf(col);
			SortedCol curcol = ((SortedCol)iCurCols.elementAt(index));
			return curcol.getState();
		} else {				
			return BG_TSortTableHeaderRenderer.NONE;
		}
	
	}
	
}
