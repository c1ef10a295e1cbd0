package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;

import java.awt.Component;

import javax.swing.JTable;

/**
 * Table cell renderer for a source list kept in a table: shows the formatter's text of the value.
 */
public class BG_TSourceListTableCellRenderer extends BG_TDefaultTableCellRenderer {
	private BG_IFormatter mFormatter;

	public BG_TSourceListTableCellRenderer(BG_IFormatter inFormatter) {
		mFormatter = inFormatter;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		// The formatted text, not the value, goes on to the default renderer; null shows as empty
		// text.
		String text = (value == null) ? "" : mFormatter.getString(value);
		return super.getTableCellRendererComponent(table, text, isSelected, hasFocus, row, column);
	}
}
