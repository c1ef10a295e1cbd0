/*
 * Renders a table cell as the formatter's text with the imager's icon; a null value shows empty
 * text and the imager's prototype image.
 */
package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;

import java.awt.Component;

import javax.swing.JTable;

/**
 * Table cell renderer that shows the formatter's text and the imager's image of the value.
 */
public class BG_TTextTableRenderer extends BG_TDefaultTableCellRenderer {
	private BG_IFormatter mFormatter;
	private BG_IImager mImager;

	public BG_TTextTableRenderer(BG_IFormatter inFormatter, BG_IImager inImager) {
		mFormatter = inFormatter;
		mImager = inImager;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		String text = (value == null) ? "" : mFormatter.getString(value);
		super.getTableCellRendererComponent(table, text, isSelected, hasFocus, row, column);
		// The icon is set on every call because the one renderer paints all cells; with no imager
		// it is cleared.
		setIcon(mImager == null ? null : value == null ? mImager.getPrototypeImage() : mImager.getImage(value));
		return this;
	}
}
