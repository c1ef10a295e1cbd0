/*
 * Wraps a text pane in a non-scrolling pane bordered like a text field, with buttons at the right
 * of the text. addButton puts a button both in the list the layout reads and among the children;
 * ButtonsLayout adds the visible buttons' width to the preferred size, then narrows the viewport
 * and lines the buttons up after it.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneLayout;
import javax.swing.UIManager;

/**
 * Scroll pane for a text pane that looks like a text field, with buttons (added with
 * addButton) inside its border at the right of the text.
 */
public class BG_TTextPaneScrollPane extends JScrollPane {
	private ArrayList<JButton> mButtons = new ArrayList<JButton>();

	public BG_TTextPaneScrollPane(JTextPane inTextPane) {
		super(inTextPane, VERTICAL_SCROLLBAR_NEVER, HORIZONTAL_SCROLLBAR_NEVER);
		setLayout(new ButtonsLayout());
		setBorderPainted(true);
	}

	public void addButton(JButton inButton) {
		mButtons.add(inButton);
		add(inButton);
		// Revalidating reruns the layout so the viewport gives up room for the new button.
		revalidate();
	}

	public void setBorderPainted(boolean inPainted) {
		setBorder(inPainted ? UIManager.getBorder("TextField.border") : null);
	}

	private int getButtonsWidth() {
		int width = 0;
		for (JButton button : mButtons) {
			if (button.isVisible())
				width += button.getPreferredSize().width;
		}
		return width;
	}

	private class ButtonsLayout extends ScrollPaneLayout {
		@Override
		public Dimension preferredLayoutSize(Container parent) {
			Dimension size = super.preferredLayoutSize(parent);
			size.width += getButtonsWidth();
			for (JButton button : mButtons)
				size.height = Math.max(size.height, button.getPreferredSize().height + getInsets().top + getInsets().bottom);
			return size;
		}

		@Override
		public void layoutContainer(Container parent) {
			super.layoutContainer(parent);
			int buttonsWidth = getButtonsWidth();
			Rectangle view = viewport.getBounds();
			view.width = Math.max(0, view.width - buttonsWidth);
			viewport.setBounds(view);

			Insets insets = parent.getInsets();
			// Buttons start at the viewport's new right edge: a 200-pixel viewport with buttons 20
			// and 16 wide shrinks to 164, and the buttons sit at 164 and 184 from its left.
			int x = view.x + view.width;
			int height = parent.getHeight() - insets.top - insets.bottom;
			for (JButton button : mButtons) {
				if (!button.isVisible())
					continue;
				Dimension size = button.getPreferredSize();
				int h = Math.min(size.height, height);
				button.setBounds(x, insets.top + (height - h) / 2, size.width, h);
				x += size.width;
			}
		}
	}
}
