/*
 * Uses one Swing component as both the table cell renderer and the table cell editor for a public
 * parameter. Both paths style the component from the table, push the cell value into it through
 * update, and return that same component. The edited result is not read from the component
 * directly: getCellEditorValue delegates to launch, which subclasses implement to produce the
 * value.
 */
package com.ralletor.bg.core.server.ui.tgf;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public abstract class TGFS_TAbstractPublishableEditor extends AbstractCellEditor implements TableCellRenderer, TableCellEditor
{
	/**
	 * Shared by every rendered cell and by the editor, so update has to set all value-dependent
	 * state for each cell.
	 */
	private final JComponent iEditorComponent;

	public TGFS_TAbstractPublishableEditor( JComponent editorComponent )
    {
	    iEditorComponent = editorComponent;
    }
	
	public JComponent getEditorComponent()
	{
		return iEditorComponent;
	}
	
	// --- abstract methods ---
	
	protected abstract void update( Object value );
	
	protected abstract Object launch();

	// --- TableCellRenderer methods ---
	
	@Override
    public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column )
    {
		TableCellHelper.prepareTableCellRendererComponent( iEditorComponent, table, isSelected, hasFocus, row, column );

		update( value );
		
		return iEditorComponent;
    }

	// --- TableCellEditor methods ---
	
	@Override
    public Component getTableCellEditorComponent( JTable table, Object value, boolean isSelected, int row, int column )
    {
		// Ends any edit in progress through AbstractCellEditor, notifying its listeners, before
		// the component is reused for the new cell.
		stopCellEditing();

		TableCellHelper.prepareTableCellEditorComponent( iEditorComponent, table, isSelected, row, column );

		update( value );

		return iEditorComponent;
    }

	@Override
    public final Object getCellEditorValue()
    {
		// Each call runs launch again; no result is cached.
		return launch();
    }

	
	// --- help classes/methods
	/**
	 * Prepares the editor component's colors, font and border for use in a table cell.
	 */
	private static class TableCellHelper
	{
		protected static Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);
	
		private static final Border SAFE_NO_FOCUS_BORDER = new EmptyBorder(1, 1, 1, 1);
	
		private static Border getNoFocusBorder()
		{
			// Under a security manager the private constant is used instead of the mutable static
			// field.
			if (System.getSecurityManager() != null)
			{
				return SAFE_NO_FOCUS_BORDER;
			}
			else
			{
				return noFocusBorder;
			}
		}

		public static void prepareTableCellEditorComponent( JComponent editor, JTable table, boolean isSelected, int row, int column )
		{
			// Editors share the renderer styling, with hasFocus passed as true.
			prepareTableCellRendererComponent( editor, table, isSelected, true, row, column );
		}

		public static void prepareTableCellRendererComponent( JComponent renderer, JTable table, boolean isSelected, boolean hasFocus, int row, int column )
		{
			renderer.setOpaque(true);
	
			renderer.setBorder(getNoFocusBorder());
			
			// Colors are copied only when the table has an explicitly set background; otherwise
			// the component keeps its own colors.
			if ( table.isBackgroundSet() )	
			{
				if (isSelected)
				{
					renderer.setForeground(table.getSelectionForeground());
					renderer.setBackground(table.getSelectionBackground());
				}
				else
				{
					renderer.setForeground(table.getForeground());
					renderer.setBackground(table.getBackground());
				}
			}
	
			renderer.setFont(table.getFont());
	
			renderer.setBorder(getNoFocusBorder());
		}
	}
}
