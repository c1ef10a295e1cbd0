package com.ralletor.bg.core.server.ui.general;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.border.EmptyBorder;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * Tree cell renderer for a BG_TSourceList: category rows (the children of the hidden
 * root) show their text as a bold header, item rows the imager's image and the
 * formatter's text. A null value stands for a row of prototype size.
 */
public class BG_TSourceListRenderer extends JLabel implements TreeCellRenderer {
	private static final Color sCategoryColor = new Color(112, 126, 140);

	private BG_IFormatter mFormatter;
	private BG_IImager mImager;

	public BG_TSourceListRenderer(BG_IFormatter inFormatter, BG_IImager inImager) {
		mFormatter = inFormatter;
		mImager = inImager;
		setOpaque(false);
		setIconTextGap(5);
		setBorder(new EmptyBorder(2, 2, 2, 4));
	}

	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
			boolean expanded, boolean leaf, int row, boolean hasFocus) {
		// A null value gets no path, so it is drawn as an item row of prototype size.
		TreePath path = (value == null) ? null : tree.getPathForRow(row);
		// Two path elements are the root plus one of its children. The root is hidden, so these
		// rows are the category headers.
		boolean category = (path != null) && (path.getPathCount() <= 2);
		Font font = tree.getFont();

		if (category) {
			setFont(font.deriveFont(Font.BOLD));
			setForeground(sCategoryColor);
			setText(mFormatter.getString(value).toUpperCase());
			setIcon(null);
		}
		else {
			// Selected items are drawn bold and white only on Mac OS X.
			boolean emphasized = selected && BG_TSystem.MAC_OS_X;
			setFont(emphasized ? font.deriveFont(Font.BOLD) : font);
			setForeground(emphasized ? Color.WHITE : tree.getForeground());
			// A space rather than empty text keeps the height of a text line.
			setText(value == null ? " " : mFormatter.getString(value));
			if (mImager == null)
				setIcon(null);
			else
				setIcon(value == null ? mImager.getPrototypeImage() : mImager.getImage(value));
		}
		setEnabled(tree.isEnabled());
		return this;
	}
}
