/*
 * Makes a one-pixel line border for tables and a titled border whose only line is a one-pixel rule
 * along its top, lighter than the table line.
 */
package com.ralletor.bg.core.server.ui.general.borders;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

/**
 * Borders of the toolkit: the line around tables, and a title over a separator line.
 */
public class BG_TBorderFactory {
	private static final Color sTableBorderColor = new Color(0x8e, 0x8e, 0x8e);
	private static final Color sTitleLineColor = new Color(0xc0, 0xc0, 0xc0);

	private BG_TBorderFactory() {
	}

	public static Border createTableBorder() {
		return BorderFactory.createLineBorder(sTableBorderColor);
	}

	public static Border createTitledBorder(String inTitle) {
		// The title sits at the leading end of that top rule.
		return BorderFactory.createTitledBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, sTitleLineColor), inTitle,
				TitledBorder.LEADING, TitledBorder.TOP);
	}
}
