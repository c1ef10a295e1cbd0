package com.ralletor.bg.core.server.ui.general.focusrenderers;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTable;
import javax.swing.table.TableModel;

/**
 *  A JTable that repaints itself whenever it gains or loses focus, so that
 *  renderers such as BG_TDefaultTableCellRenderer can show the focus state.
 */
public class BG_TTable extends JTable
{
	public BG_TTable()
	{
		super();
		addFocusListener(new FocusHandler());
	}
	
	public BG_TTable(TableModel inData)
	{
		super(inData);
		addFocusListener(new FocusHandler());
	}
	
	/**
	 * Cell colors depend on whether the table is focused, so the whole table is repainted on both
	 * gain and loss.
	 */
	class FocusHandler implements FocusListener
	{
		public void focusGained(FocusEvent inEvent)
		{
			repaint();
		}
	
		public void focusLost(FocusEvent inEvent)
		{
			repaint();
		}
	}
}
