/*
 * Renders a table cell through the inherited smart-name renderer, then lets an optional formatter
 * set the label text and an optional imager set its icon from the cell value; when either helper
 * is null that part of the label is left as the superclass made it.
 */
package com.ralletor.bg.core.server.ui.general.smartnames;

import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_IImager;

import java.awt.Component;

import javax.swing.JTable;

public class SN_TTextTableCellRenderer	extends SN_TTableCellRenderer	{
	
	private BG_IFormatter	mFormatter;
	private BG_IImager		mImager;


	public SN_TTextTableCellRenderer(SN_TModel model, BG_IFormatter inFormatter)	{
		this(model, inFormatter, null);
	}


	public SN_TTextTableCellRenderer(SN_TModel model, BG_IFormatter inFormatter, BG_IImager inImager)	{
		super(model);
		mFormatter = inFormatter;
		mImager = inImager;
	}


	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)	{
		// The superclass gets null rather than the value, so the raw value is used only through
		// the formatter and imager below.
		Component component = super.getTableCellRendererComponent(table, null, isSelected, hasFocus, row, column);
		if (mFormatter != null)
			iLabel.setText(mFormatter.getString(value));

		if (mImager != null)
			iLabel.setIcon(mImager.getImage(value));

		return component;
	}

}
