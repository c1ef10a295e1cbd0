package com.ralletor.bg.core.server.ui.general.smartnames;

import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TFocusColor;

import java.awt.Color;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

/**
 * One instance renders every cell: all colours, text and icon are reset on each call, so no state
 * leaks from a previous cell.
 */
public class SN_TTableCellRenderer extends JScrollPane
		implements TableCellRenderer
{
	// - ATTRIBUTES
	// * *****************************************************************************

	protected SN_TLabel iLabel;

	// - CONSTRUCTORS
	// * *****************************************************************************

	/**
	 * Constructor
	 */
	public SN_TTableCellRenderer(SN_TModel model)
	{
		// Create components
		iLabel = new SN_TLabel(model);

		// Setup components
		iLabel.setOpaque(true);
		iLabel.setBorder(BG_TDefaultTableCellRenderer.DEFAULT_BORDER);
		iLabel.setFont(UIManager.getFont("Table.font"));
		setViewportView(iLabel);
		getViewport().setBorder(null);
		setBorder(null);
		setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
		// Fixes the preferred size computed at construction time, so later changes to the label
		// text do not change it.
		setPreferredSize(getPreferredSize());
		setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
	}

	public Component getTableCellRendererComponent(
			JTable table, Object value,
			boolean isSelected, boolean hasFocus,
			int row, int column)
	{
		// Configure the component using the table and its properties
		setComponentOrientation(table.getComponentOrientation());

		// Adjust text color to context
		Color foreground;
		Color background;
		if (isSelected)
		{
			// Honour the "paintInactiveSelectionBackground" client property:
			// when set and the table is not active, paint the selection with
			// the inactive selection colours.
			Boolean paintInactiveBackground = (Boolean) table.getClientProperty("paintInactiveSelectionBackground");
			// The client property must be a Boolean or absent, otherwise the cast throws.
			if ((paintInactiveBackground != null)
					&& paintInactiveBackground.booleanValue()
					&& !BG_TFocusColor.isActive(table)
					)
			{
				background = BG_TFocusColor.getInactiveSelectionBackground();
				foreground = BG_TFocusColor.getInactiveSelectionForeground();
			}
			else
			{
				foreground = table.getSelectionForeground();
				background = table.getSelectionBackground();
			}
		}
		else
		{
			foreground = table.getForeground();
			background = table.getBackground();
		}
		// Pane, viewport and label all get the same colours, so no area of the cell shows a
		// different colour.
		setBackground(background);
		iLabel.setBackground(background);
		getViewport().setBackground(background);
		setForeground(foreground);
		iLabel.setForeground(foreground);
		getViewport().setForeground(foreground);
		iLabel.setTemplateForeground(isSelected ? foreground : null);

		// Render the value
		if (value instanceof Icon)
		{
			iLabel.setIcon((Icon) value);
			iLabel.setText("");
		}
		else if (value instanceof JLabel)
		{
			iLabel.setIcon(((JLabel) value).getIcon());
			iLabel.setText(((JLabel) value).getText());
		}
		else
		{
			iLabel.setIcon(null);
			iLabel.setText(value == null ? "" : value.toString());
		}

		// Setup common inherited properties
		setEnabled(table.isEnabled());
		// Only the scroll pane gets the table font. The label keeps the Table.font set explicitly
		// in the constructor.
		setFont(table.getFont());

		// The scroll pane, not the label, is the component painted into the cell.
		return this;
	}

	/**
	 * Sets the horizontal alignment of the inner label.
	 */
	public void setHorizontalAlignment(int alignment)
	{
		iLabel.setHorizontalAlignment(alignment);
	}

	/**
	 * setEnabled performs setEnabled on the inner label only.
	 * 
	 * @param inEnabled the enabled state for the label
	 */
	public void setEnabled(boolean inEnabled)
	{
		// propagate down to the labels
		iLabel.setEnabled(inEnabled);
	}
}
