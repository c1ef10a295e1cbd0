/*
 * A Swing table cell editor that edits string cells with an SN_TTextField built from the given
 * SN_TModel, shown in a bordered panel. Editing starts only on a double left click and never on a
 * key press. getTableCellEditorComponent loads the cell value into the field. stopCellEditing,
 * called by the Enter key handler or by the table, copies the field's model string into mValue,
 * which getCellEditorValue returns. When empty values are not allowed, an empty or null string
 * leaves mValue at the value the edit began with.
 */
package com.ralletor.bg.core.server.ui.general.smartnames;

import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTextPaneScrollPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.table.TableCellEditor;

public class SN_TTableCellEditor extends AbstractCellEditor
		implements TableCellEditor
{
	/**
	 * When false, stopCellEditing ignores an empty or null model string, so the cell keeps its
	 * previous value.
	 */
	private boolean mAllowEmptyValue = true;

	private SN_TTextField mTextField;

	private JPanel mContainer;

	/**
	 * Set from the cell when editing starts and replaced on commit; this is what the table reads
	 * back.
	 */
	private String mValue;

	public SN_TTableCellEditor(SN_TModel inTemplateModel)
	{
		mTextField = new SN_TTextField(inTemplateModel);
		mTextField.setFocusCycleRoot(false);
		mTextField.setOpaque(false);
		mTextField.setFont(UIManager.getFont("Table.font"));

		BG_TTextPaneScrollPane scrollpane = mTextField.GetScrollPane();
		scrollpane.setBorderPainted(false);
		scrollpane.getViewport().setOpaque(false);
		scrollpane.setOpaque(false);

		mContainer = new EditorComponent();
		mContainer.setBorder(new EditorBorder());
		mContainer.setLayout(new BorderLayout());
		mContainer.add(scrollpane);
		mTextField.addKeyListener(new KeyHandler());
	}

	public void setAllowEmptyValue(boolean inAllowEmptyValue)
	{
		this.mAllowEmptyValue = inAllowEmptyValue;
	}

	public void setIllegalCharacterSet(char[] set)
	{
		mTextField.DefineIllegalCharacters(set);
	}

	public Object getCellEditorValue()
	{
		return mValue;
	}

	public boolean isCellEditable(EventObject inEvent)
	{
		if (inEvent instanceof MouseEvent)
		{
			// For example, a single left click or a right double click returns false.
			return (((MouseEvent) inEvent).getButton() == MouseEvent.BUTTON1)
					&& (((MouseEvent) inEvent).getClickCount() == 2);
		}
		else if (inEvent instanceof KeyEvent)
		{
			// Typing into a selected cell never starts editing.
			return false;
		}
		else
		{
			return super.isCellEditable(inEvent);
		}
	}

	public boolean stopCellEditing()
	{
		String theString = mTextField.getModelString();
		if ((!mAllowEmptyValue) && (theString == null || theString.length() == 0))
		{
			// keep the previous value when empty values are not allowed
			return super.stopCellEditing();
		}
		else
		{
			mValue = theString;
			return super.stopCellEditing();
		}
	}

	public Component getTableCellEditorComponent(
			JTable table, Object value,
			boolean isSelected,
			int row, int column)
	{
		// The cast requires cell values to be a String or null.
		mValue = (String) value;
		mTextField.setText(mValue);
		// Focus traversal from the field leads back to the table.
		mTextField.setNextFocusableComponent(table);
		return mContainer;
	}

	// - INNER CLASSES
	// * *****************************************************************************

	private class KeyHandler extends KeyAdapter
	{
		/**
		 * Code 10 is KeyEvent.VK_ENTER, and stopCellEditing runs before the event reaches the
		 * adapter.
		 */
		public void keyPressed(KeyEvent e)
		{
			// Enter commits the edit
			if (10 == e.getKeyCode()) stopCellEditing();
			super.keyPressed(e);
		}
	}

	private class EditorComponent extends JPanel
	{
		/**
		 * Focus requested on the panel goes to the text field, so typed keys land in the editor.
		 */
		public void requestFocus()
		{
			mTextField.requestFocus();
		}
	}

	private class EditorBorder implements Border
	{
		public Insets getBorderInsets(Component c)
		{
			// The left inset is 7 pixels on macOS and 4 elsewhere, which keeps the text off the
			// border.
			if (BG_TSystem.MAC_OS_X) { return new Insets(0, 7, 0, 0); }
			return new Insets(0, 4, 0, 0);
		}

		public boolean isBorderOpaque()
		{
			return true;
		}

		public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
		{
			g.setColor(Color.WHITE);
			g.fillRect(x, y, width, height);
			g.setColor(Color.GRAY);
			// Width - 1 and height - 1 keep the one-pixel outline inside the component bounds.
			g.drawRect(x, y, width - 1, height - 1);
		}
	}
}
