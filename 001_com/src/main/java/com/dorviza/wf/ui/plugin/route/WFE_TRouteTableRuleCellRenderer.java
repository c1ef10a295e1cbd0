/*
 * Renders and edits route rule cells by asking a layout factory for the layout that fits each rule
 * and attribute, then delegating the component to it. A selected and focused cell triggers editing
 * after the current event. An editor whose component is a WFE_IRouteCellWrapper gets its initial
 * focus the same deferred way. decorateForRendering is the styling helper the route layouts and
 * renderers share: table colors, a small empty border, selection colors and a dashed focus border.
 */
package com.dorviza.wf.ui.plugin.route;

import com.dorviza.wf.route.WFR_TRouteAttribute;
import com.dorviza.wf.route.WFR_TRouteRule;

import java.awt.Color;
import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class WFE_TRouteTableRuleCellRenderer extends AbstractCellEditor implements TableCellEditor, TableCellRenderer
{
	private static final long serialVersionUID = 1L;
	private WFR_TRouteAttribute mAttribute;
	private WFR_TRouteRule mRule = null;
	/**
	 * Asked for a layout on each render and edit call.
	 */
	private WFE_IRouteLayoutFactory mLayoutFactory; 
	
	public WFE_TRouteTableRuleCellRenderer(WFR_TRouteAttribute inAttribute, WFE_IRouteLayoutFactory inLayoutFactory)
	{
		mAttribute = inAttribute;
		mLayoutFactory = inLayoutFactory;
	}

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
    	if (!(value instanceof WFR_TRouteRule))
    	{
    		System.out.println("WFE_TRouteTableCellRenderer: We expect rules as values!");
    		return null;
    	}
	    final JTable theTable= table;
	    final int theRow = row;
	    final int theCol = column;
	    // Queued before the layout renders, but run only after this method returns, because
	    // invokeLater posts it to the event queue.
	    if (hasFocus && isSelected)
	    {
		    // start editing the focused, selected cell
		    Runnable theRunnable = new Runnable ()
		    {
		    	@Override
		    	public void run() 
		    	{
		    		theTable.editCellAt (theRow, theCol);
		    	}
		    };
		    SwingUtilities.invokeLater(theRunnable);
	    }
    	WFR_TRouteRule theRule = (WFR_TRouteRule)value;
    	WFE_IRouteRuleLayout theLayout = mLayoutFactory.getRuleLayout(theRule, mAttribute);
		return theLayout.renderTableCell(table, theRule, isSelected, hasFocus);
    }
    
    
    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
    {
    	if (!(value instanceof WFR_TRouteRule))
    	{
    		System.out.println("WFE_TRouteTableCellRenderer: We expect rules as values!");
    		return null;
    	}
    	mRule = (WFR_TRouteRule)value;
    	
    	WFE_IRouteRuleLayout theLayout = mLayoutFactory.getRuleLayout(mRule, mAttribute);
    	// The edit component comes from the same layout as rendering, so with a caching layout the
    	// editor can be the very component drawn in the cell.
    	Component theWrapper = theLayout.editTableCell(table, mRule, isSelected);
    	if (theWrapper instanceof WFE_IRouteCellWrapper)
    	{
    		final WFE_IRouteCellWrapper theCellWrapper = (WFE_IRouteCellWrapper)theWrapper;
		    Runnable theInitialFocusRunnable = new Runnable()
		    {
		        @Override
		        public void run()
		        {
		        	theCellWrapper.requestInitialFocus ();
		        }
		    };
		    // Deferred so the focus request runs after the table has added the returned editor
		    // component.
		    SwingUtilities.invokeLater(theInitialFocusRunnable);
    	}

    	return theWrapper;
    }
    
    @Override
    public Object getCellEditorValue()
    {
    	return mRule;
    }
    
    
	/**
	 * Borders are created on first use and then shared by every decorated component.
	 */
	private static Border theEmptyBorder = null;
	private static Border theFocusBorder = null;
    
	public static void decorateForRendering(JComponent inComp, JTable inTable, boolean isSelected, boolean hasFocus)
	{
	    // Opaque so the background set below is actually painted.
	    inComp.setOpaque (true);
	    inComp.setBackground(inTable.getBackground());
	    inComp.setForeground(inTable.getForeground());
	    
	    if (theEmptyBorder == null)
	    	theEmptyBorder = BorderFactory.createEmptyBorder(1, 3, 1, 3);
    	// The empty border is set first and is replaced by the focus border only when focused;
    	// unselected cells keep the table colors.
    	inComp.setBorder(theEmptyBorder);
	    if (isSelected)
	    {
	    	inComp.setBackground(inTable.getSelectionBackground ());
	    	inComp.setForeground(inTable.getSelectionForeground());
	    }
	    if (hasFocus)
	    {
	    	if (theFocusBorder == null)
	    		theFocusBorder = new CompoundBorder(new DashBorder(Color.BLACK), BorderFactory.createEmptyBorder(0, 2, 0, 2));
	    	inComp.setBorder(theFocusBorder);
	    }
	}
}
