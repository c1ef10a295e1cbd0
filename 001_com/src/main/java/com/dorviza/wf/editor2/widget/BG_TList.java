/*
 * A JList that keeps its selection painted and repainted across focus and window-focus changes,
 * and that, on a popup-trigger click, selects the row under the mouse, or clears the selection on
 * empty space, before computing the popup location.
 */
package com.dorviza.wf.editor2.widget;

import com.ralletor.bg.core.server.ui.general.BG_TRepainter;

import java.awt.Point;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;

import javax.swing.JList;

class BG_TList extends JList
{
	private static final long serialVersionUID = 1L;

	public BG_TList()
	{
		putClientProperty("paintInactiveSelectionBackground", true);
		BG_TRepainter.repaintComponentOnWindowFocusChanges(this);

		addFocusListener(new FocusHandler());
	}

	@Override
	public Point getPopupLocation(MouseEvent event)
	{
		if ((event != null) && event.isPopupTrigger() && (event.getSource() == this))
		{
			// locationToIndex maps a point to the nearest row, so -1 comes only when there is no
			// row to map to.
			int index = locationToIndex(event.getPoint());

			if (index != -1)
			{
				// A row that is already selected keeps the whole existing multi-selection, so a
				// popup can act on all selected rows.
				if (!getSelectionModel().isSelectedIndex(index))
				{
					getSelectionModel().setSelectionInterval(index, index);
				}
			}
			else
			{
				if (!getSelectionModel().isSelectionEmpty())
				{
					getSelectionModel().clearSelection();
				}
			}
		}

		return super.getPopupLocation(event);
	}

	private class FocusHandler implements FocusListener
	{
		public void focusGained(FocusEvent ev)
		{
			repaintSelectedRows();
		}

		public void focusLost(FocusEvent ev)
		{
			repaintSelectedRows();
		}

		private void repaintSelectedRows()
		{
			// Repaints the entire list, not just the selected rows.
			repaint();
		}
	}
}
