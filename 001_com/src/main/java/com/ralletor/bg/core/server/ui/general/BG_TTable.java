package com.ralletor.bg.core.server.ui.general;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class BG_TTable extends JTable
{
	// A convenience enumeration that is used by getSortOrder
	public static enum SortOrder
	{
		ASCENDING, DESCENDING, UNSORTED
	}

	private int mVisibleRowCount = -1;
	// Sort state per column
	private ArrayList<Boolean> mReversed = new ArrayList<Boolean>();
	// Sortable per column
	private ArrayList<Boolean> mSortable = new ArrayList<Boolean>();
	// Header icon per column
	private ArrayList<Icon> mHeaderIcons = new ArrayList<Icon>();
	// Header tooltip per column
	private ArrayList<String> mHeaderToolTipTexts = new ArrayList<String>();
	// Header alignment per column
	private ArrayList<Integer> mHeaderAlignment = new ArrayList<Integer>();
	// Columns cache to deal with invisible columns
	private ArrayList<TableColumn> mTableColumns = new ArrayList<TableColumn>();
	// Per column formatters
	private ArrayList<BG_IFormatter> mFormatters = new ArrayList<BG_IFormatter>();

	private int mSelectedColumn = -1;
	private FocusHandler mFocusHandler;
	private TableModelHandler mTableModelHandler = new TableModelHandler();

	/**
	 * Constructs a default <code>TTable</code> that is initialized with a
	 * default data model, a default column model, and a default selection
	 * model.
	 * 
	 * @see #createDefaultDataModel
	 * @see #createDefaultColumnModel
	 * @see #createDefaultSelectionModel
	 */
	public BG_TTable()
	{
		this(null, null, null);
	}

	/**
	 * Constructs a <code>TTable</code> that is initialized with
	 * <code>dm</code> as the data model, a default column model, and a default
	 * selection model.
	 * 
	 * @param dm
	 *          the data model for the table
	 * @see #createDefaultColumnModel
	 * @see #createDefaultSelectionModel
	 */
	public BG_TTable(TableModel dm)
	{
		this(dm, null, null);
	}

	/**
	 * Constructs a <code>TTable</code> that is initialized with
	 * <code>dm</code> as the data model, <code>cm</code> as the column model,
	 * and a default selection model.
	 * 
	 * @param dm
	 *          the data model for the table
	 * @param cm
	 *          the column model for the table
	 * @see #createDefaultSelectionModel
	 */
	public BG_TTable(TableModel dm, TableColumnModel cm)
	{
		this(dm, cm, null);
	}

	/**
	 * Constructs a <code>TTable</code> with <code>numRows</code> and
	 * <code>numColumns</code> of empty cells using
	 * <code>DefaultTableModel</code>. The columns are given names of the
	 * form "A", "B", "C", etc.
	 * 
	 * @param numRows
	 *          the number of rows the table holds
	 * @param numColumns
	 *          the number of columns the table holds
	 * @see DefaultTableModel
	 */
	public BG_TTable(int numRows, int numColumns)
	{
		this(new DefaultTableModel(numRows, numColumns));
	}

	/**
	 * Constructs a <code>TTable</code> to display the values in the
	 * <code>Vector</code> of <code>Vectors</code>, <code>rowData</code>, with
	 * column names, <code>columnNames</code>. The <code>Vectors</code>
	 * contained in <code>rowData</code> should contain the values for that row.
	 * In other words, the value of the cell at row 1, column 5 can be obtained
	 * with the following code: <blockquote>
	 * 
	 * <pre>
	 * ((Vector)rowData.elementAt(1)).elementAt(5);
	 * </pre>
	 * 
	 * </blockquote>
	 * 
	 * @param rowData
	 *          the data for the new table
	 * @param columnNames
	 *          names of each column
	 */
	public BG_TTable(Vector rowData, Vector columnNames)
	{
		this(new DefaultTableModel(rowData, columnNames));
	}

	/**
	 * Constructs a <code>TTable</code> that is initialized with
	 * <code>dm</code> as the data model, <code>cm</code> as the column model,
	 * and <code>sm</code> as the selection model. If any of the parameters are
	 * <code>null</code>, this method will initialize the table with the
	 * corresponding default model. The <code>autoCreateColumnsFromModel</code>
	 * flag is set to false if <code>cm</code> is non-null, otherwise it is set
	 * to true and the column model is populated with suitable
	 * <code>TableColumns</code> for the columns in <code>dm</code>.
	 * 
	 * @param dm
	 *          the data model for the table
	 * @param cm
	 *          the column model for the table
	 * @param sm
	 *          the row selection model for the table
	 * @see #createDefaultDataModel
	 * @see #createDefaultColumnModel
	 * @see #createDefaultSelectionModel
	 */
	public BG_TTable(TableModel dm, TableColumnModel cm, ListSelectionModel sm)
	{
		super(dm, cm, sm);
		// Row height includes the intercell spacing, so the extra vertical pixel of spacing is
		// added back to the row height. This keeps the cell content height unchanged.
		setIntercellSpacing(new Dimension(0, 1));
		setRowHeight(getRowHeight() + 1);
		setShowHorizontalLines(false);
		setShowVerticalLines(false);
		setFillsViewportHeight(true);

		getTableHeader().setReorderingAllowed(false);

		if (dm != null)
		{
			// This populates the per-column lists that the super constructor could not fill.
			setColumnCount(dm.getColumnCount());
			dm.addTableModelListener(mTableModelHandler);
		}

		// Register listener
		getTableHeader().addMouseListener(new HeaderMouseHandler());
		getColumnModel().addColumnModelListener(new ColumnModelHandler());
		addPropertyChangeListener("paintInactiveSelectionBackground", new PropertyChangeHandler());

		// By default, pressing enter does nothing
		getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false), "nop");

		if (BG_TSystem.MAC_OS_X)
			BG_TRepainter.repaintComponentOnWindowFocusChanges(getTableHeader());
	}

	public void setVisibleRowCount(int inRowCount)
	{
		mVisibleRowCount = inRowCount;
		// Invalidating lets layout pick up the new getPreferredScrollableViewportSize.
		invalidate();
	}

	public int getVisibleRowCount()
	{
		return mVisibleRowCount;
	}

	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		if (getTableHeader() != null)
			getTableHeader().setEnabled(enabled);
	}

	public void setSortable(int inModelColumnIndex, boolean inSortable)
	{
		mSortable.set(inModelColumnIndex, inSortable);
		// Deselecting with -1 passes the sortable check in selectColumnHeader.
		if (mSelectedColumn == inModelColumnIndex && !inSortable)
			selectColumnHeader(-1);
	}

	public SortOrder getSortOrder(int inModelColumnIndex)
	{
		// Sortable columns report ASCENDING or DESCENDING even when not selected.
		if (!isSortable(inModelColumnIndex))
			return SortOrder.UNSORTED;

		return mReversed.get(inModelColumnIndex).booleanValue() ? SortOrder.DESCENDING : SortOrder.ASCENDING;
	}

	public void toggleSortOrder(int inModelColumnIndex)
	{
		if (!isSortable(inModelColumnIndex))
			return;

		if (inModelColumnIndex == mSelectedColumn)
		{
			// Selected column: reverse the order and notify listeners
			boolean oldValue = mReversed.get(inModelColumnIndex).booleanValue();
			boolean sortInverted = !oldValue;
			mReversed.set(inModelColumnIndex, Boolean.valueOf(sortInverted));
			updateTableHeader();
			firePropertyChange("sortOrder",
					(oldValue ? SortOrder.DESCENDING : SortOrder.ASCENDING),
					(sortInverted ? SortOrder.DESCENDING : SortOrder.ASCENDING));
		}
		else
		{
			// For an unselected column the stored direction flips silently, with no repaint or
			// event. It takes effect once that column is selected.
			mReversed.set(inModelColumnIndex, Boolean.valueOf(!mReversed.get(inModelColumnIndex).booleanValue()));
		}
	}

	public void selectColumnHeader(int inModelColumnIndex)
	{
		if (inModelColumnIndex == mSelectedColumn)
			return;
		// A negative index clears the selection. An unsortable column cannot be selected.
		if (inModelColumnIndex >= 0 && !isSortable(inModelColumnIndex))
			return;

		int oldValue = mSelectedColumn;
		mSelectedColumn = inModelColumnIndex;
		updateTableHeader();
		// Old and new values are model column indexes.
		firePropertyChange("selectedColumnHeader", oldValue, mSelectedColumn);
	}

	public boolean isColumnHeaderSelected(int inModelColumnIndex)
	{
		return (getSelectedColumnHeader() == inModelColumnIndex);
	}

	public int getSelectedColumnHeader()
	{
		return mSelectedColumn;
	}

	public boolean isSortable(int inModelColumnIndex)
	{
		return mSortable.get(inModelColumnIndex).booleanValue();
	}

	public void setColumnHeaderIcon(int inModelColumnIndex, Icon inIcon)
	{
		mHeaderIcons.set(inModelColumnIndex, inIcon);
	}

	public void setColumnHeaderToolTipText(int inModelColumnIndex, String txt)
	{
		mHeaderToolTipTexts.set(inModelColumnIndex, txt);
	}

	public void setColumnHeaderAlignment(int inModelColumnIndex, int inAlignment)
	{
		mHeaderAlignment.set(inModelColumnIndex, inAlignment);
	}

	public void setColumnFormatter(int column, BG_IFormatter formatter)
	{
		mFormatters.set(column, formatter);
	}

	public void jumpTo(String searchText)
	{
		if (searchText == null || mSelectedColumn < 0)
			return;

		BG_IFormatter formatter = mFormatters.get(mSelectedColumn);
		int match = -1, partialMatch = -1;
		boolean sortReversed = mReversed.get(mSelectedColumn).booleanValue();
		// The loop walks model rows in the selected column's sort direction, so it expects the
		// rows to already be ordered by that column. Row indexes are used both as model and view
		// rows.
		for (int index = (sortReversed ? (getRowCount() - 1) : 0), end = (sortReversed ? -1 : getRowCount()); index != end;)
		{
			String text = formatter.getString(getModel().getValueAt(index, mSelectedColumn));
			// This records only the first row whose text sorts at or after the search text. For
			// example, with "apple", "banana", "cherry" and search "bz", no row has that prefix,
			// so "cherry" (row 2) is chosen.
			if (searchText.compareToIgnoreCase(text) <= 0 && partialMatch < 0)
				partialMatch = index;
			// A case-insensitive prefix match ends the search immediately.
			if (searchText.regionMatches(true, 0, text, 0, searchText.length()))
			{
				match = index;
				break;
			}

			if (sortReversed)
				index--;
			else
				index++;
		}
		// If there is neither a prefix match nor a later row, row 0 is selected.
		int selectIndex = (match >= 0 ? match : (partialMatch >= 0 ? partialMatch : 0));
		ensureRowIsVisible(selectIndex);
		getSelectionModel().setSelectionInterval(selectIndex, selectIndex);
	}

	public void ensureRowIsVisible(int row)
	{
		Rectangle cellBounds = getCellRect(row, 0, false);
		if (cellBounds != null)
		{
			cellBounds.x = getX();
			// A 1 px width keeps the horizontal scroll request minimal.
			cellBounds.width = 1;
			Rectangle dim = getVisibleRect();
			if (cellBounds.height < dim.height)
			{
				// This centres the row, rounded down to whole rows. For example, a 200 px view
				// with 20 px rows gives (180 / 2 / 20) * 20 = 80, so the row lands four rows below
				// the top.
				int offset = ((dim.height - cellBounds.height) / 2 / getRowHeight()) * getRowHeight();
				cellBounds.y -= offset;
				cellBounds.height = dim.height;
			}
			scrollRectToVisible(cellBounds);
		}
	}

	/** Call-back method - Overridden to listen to the model's changes */
	public void setModel(TableModel dataModel)
	{
		// Remove old listener
		if (getModel() != null)
			getModel().removeTableModelListener(mTableModelHandler);

		// Let's the super do its job
		super.setModel(dataModel);

		if (dataModel != null)
		{
			// Reset column data if model not null
			setColumnCount(dataModel.getColumnCount());
			// Listens to model's changes
			dataModel.addTableModelListener(mTableModelHandler);
		}
	}

	public Dimension getPreferredScrollableViewportSize()
	{
		Dimension size = super.getPreferredScrollableViewportSize();
		if (getVisibleRowCount() > 0)
			size.height = getVisibleRowCount() * getRowHeight();
		return size;
	}

	/**
	 * Return a data structure that contains the column width and column order.
	 * 
	 * @return Object Hashtable structure, with 2 vectors (column width and
	 *         column order)
	 */
	public Object getPreferences()
	{
		Hashtable<String, Object> preferences = new Hashtable<String, Object>(2);
		int columnCount = getModel().getColumnCount();
		Vector<Integer> columnPosition = new Vector<Integer>(columnCount);
		Vector<Integer> columnWidth = new Vector<Integer>(columnCount);
		for (int i = 0; i < columnCount; i++)
		{
			columnPosition.addElement(-1);
			columnWidth.addElement(Integer.valueOf(50));
		}
		// Columns that were never shown have no cached TableColumn and keep position -1 and width
		// 50. Hidden but cached columns record their width with position -1.
		for (int modelIndex = 0; modelIndex < columnCount; modelIndex++)
		{
			TableColumn tableColumn = mTableColumns.get(modelIndex);
			if (tableColumn != null)
			{
				int viewIndex = convertColumnIndexToView(modelIndex);
				int width = tableColumn.getWidth();
				columnWidth.setElementAt(width, modelIndex);
				columnPosition.setElementAt(viewIndex, modelIndex);
			}
		}
		preferences.put("ColumnPositions", columnPosition);
		preferences.put("ColumnWidths", columnWidth);
		return preferences;
	}

	/**
	 * Set the specified preferences.
	 */
	public void setPreferences(Object inPreferences)
	{
		if (inPreferences == null || !(inPreferences instanceof Hashtable<?, ?>))
			return;
		// Preferences saved for a different column set are ignored
		Hashtable<String, Object> preferences = (Hashtable<String, Object>) inPreferences;
		Vector<Integer> columnPosition = (Vector<Integer>) preferences.get("ColumnPositions");
		Vector<Integer> columnWidth = (Vector<Integer>) preferences.get("ColumnWidths");
		// Both vectors must match the model's current column count, otherwise nothing is applied.
		if (columnPosition.size() != columnWidth.size() || columnPosition.size() != getModel().getColumnCount())
			return;
		int visibleColumnCount = 0;
		for (int modelIndex = 0; modelIndex < columnPosition.size(); modelIndex++)
		{
			int viewIndex = convertColumnIndexToView(modelIndex);
			int desiredViewIndex = (columnPosition.elementAt(modelIndex)).intValue();
			int desiredWidth = (columnWidth.elementAt(modelIndex)).intValue();
			TableColumn tableColumn = mTableColumns.get(modelIndex);
			if (tableColumn != null)
			{
				// addColumn appends at the view end, so the final order is fixed by the move loop
				// below.
				if (desiredViewIndex != -1)
				{
					// Add column if not present
					if (viewIndex == -1)
						addColumn(tableColumn);
					visibleColumnCount++;
				}
				else
				{
					// Remove column if present
					if (viewIndex != -1)
						removeColumn(tableColumn);
				}
				// Set width in anyway, including independantly previous or new visibility state
				tableColumn.setPreferredWidth(desiredWidth);
			}
		}
		int[] viewIndexToModelIndex = new int[visibleColumnCount];
		for (int modelIndex = 0; modelIndex < columnPosition.size(); modelIndex++)
		{
			int position = (columnPosition.elementAt(modelIndex)).intValue();
			// A position at or beyond the visible count is dropped instead of overflowing the
			// array.
			if (position != -1 && position < viewIndexToModelIndex.length)
				viewIndexToModelIndex[position] = modelIndex;
		}
		// Columns are moved into place from view index 0 upward. For example, positions [1, -1, 0]
		// give the map [2, 0]: model 2 moves to view 0, then model 0 moves to view 1.
		for (int viewIndex = 0; viewIndex < visibleColumnCount; viewIndex++)
		{
			int oldIndex = convertColumnIndexToView(viewIndexToModelIndex[viewIndex]);
			if (oldIndex >= 0)
				getColumnModel().moveColumn(oldIndex, viewIndex);
		}
	}

	protected void processMouseEvent(MouseEvent e)
	{
		switch (e.getID())
		{
		case MouseEvent.MOUSE_PRESSED:
		{
			int row = rowAtPoint(e.getPoint());
			// A press below the last row clears the row selection, except while a cell is being
			// edited.
			if (row < 0 && getSelectedRowCount() > 0 && getCellEditor() == null)
			{
				clearSelection();
				repaint();
			}
			break;
		}
		}
		super.processMouseEvent(e);
	}

	private void setColumnCount(int inColumnCount)
	{
		// This method is reached through the setModel override while the JTable constructor is
		// still running, before the field initializers have run. The lists are still null then, so
		// the call is skipped; the constructor repeats it once the fields exist.
		if (mReversed == null)
			return;

		// Every per-column setting is reset on a structure change, including sort direction, icons
		// and formatters. Only a selected column that is still in range survives.
		mReversed.clear();
		mSortable.clear();
		mHeaderIcons.clear();
		mHeaderToolTipTexts.clear();
		mHeaderAlignment.clear();
		mTableColumns.clear();
		mFormatters.clear();
		if (mSelectedColumn >= inColumnCount)
			mSelectedColumn = -1;

		mReversed.ensureCapacity(inColumnCount);
		mSortable.ensureCapacity(inColumnCount);
		mHeaderIcons.ensureCapacity(inColumnCount);
		mHeaderToolTipTexts.ensureCapacity(inColumnCount);
		mHeaderAlignment.ensureCapacity(inColumnCount);
		mTableColumns.ensureCapacity(inColumnCount);
		mFormatters.ensureCapacity(inColumnCount);

		for (int index = 0; index < inColumnCount; index++)
			mReversed.add(Boolean.valueOf(false));
		for (int index = 0; index < inColumnCount; index++)
			mSortable.add(Boolean.valueOf(true));

		for (int index = 0; index < inColumnCount; index++)
			mHeaderIcons.add(null);
		for (int index = 0; index < inColumnCount; index++)
			mHeaderToolTipTexts.add(null);
		for (int index = 0; index < inColumnCount; index++)
			mHeaderAlignment.add(Integer.valueOf(SwingConstants.LEADING));
		// The cache holds columns currently in the view; columns not in the view are stored as
		// null until columnAdded fills them in.
		for (int index = 0; index < inColumnCount; index++)
		{
			int viewIndex = convertColumnIndexToView(index);
			TableColumn tableColumn = null;
			if (viewIndex != -1)
				tableColumn = getColumnModel().getColumn(viewIndex);
			mTableColumns.add(tableColumn);
		}

		// Add a custom renderer class for the header to support more features.
		if (BG_TSystem.MAC_OS_X)
		{
			for (int index = 0; index < getColumnModel().getColumnCount(); index++)
			{
				TableColumn tableColumn = getColumnModel().getColumn(index);
				TableCellRenderer headerRenderer = tableColumn.getHeaderRenderer();
				if (headerRenderer == null)
					headerRenderer = getTableHeader().getDefaultRenderer();
				// The instanceof check prevents wrapping an already wrapped renderer a second
				// time.
				if (!(headerRenderer instanceof DelegateHeaderRenderer))
					tableColumn.setHeaderRenderer(new DelegateHeaderRenderer(headerRenderer));
			}
		}
		else
		{
			for (int index = 0; index < getColumnModel().getColumnCount(); index++)
				getColumnModel().getColumn(index).setHeaderRenderer(new HeaderRenderer());
		}

		// Add a default formatter
		BG_IFormatter formatter = new BG_TDefaultFormatter();
		// One formatter instance is shared by all columns.
		for (int index = 0; index < inColumnCount; index++)
			mFormatters.add(formatter);
	}

	private void updateTableHeader()
	{
		if (BG_TSystem.MAC_OS_X)
		{
			if (getTableHeader() != null)
			{
				// On Mac OS X the selected view column and direction are passed to the header as
				// client properties. -1 means no selection.
				int selectedViewColumnIndex = convertColumnIndexToView(mSelectedColumn);
				boolean reversed = (mSelectedColumn < 0 ? false : mReversed.get(mSelectedColumn).booleanValue());
				getTableHeader().putClientProperty("JTableHeader.selectedColumn", selectedViewColumnIndex);
				getTableHeader().putClientProperty("JTableHeader.sortDirection", (reversed ? "descending" : "ascending"));
				if (selectedViewColumnIndex >= 0)
				{
					TableColumn tableColumn = getColumnModel().getColumn(selectedViewColumnIndex);
					TableCellRenderer headerRenderer = tableColumn.getHeaderRenderer();
					if (!(headerRenderer instanceof DelegateHeaderRenderer))
						tableColumn.setHeaderRenderer(new DelegateHeaderRenderer(headerRenderer));
				}
				getTableHeader().repaint();
			}
		}
		else
		{
			if (getTableHeader() != null)
				getTableHeader().repaint();
		}
	}

	private class TableModelHandler implements TableModelListener
	{
		public void tableChanged(TableModelEvent e)
		{
			// Only HEADER_ROW events, which signal structure changes, reset the column state. Row
			// data changes are ignored here.
			if (e.getFirstRow() == TableModelEvent.HEADER_ROW && getModel() != null)
				setColumnCount(getModel().getColumnCount());
		}
	}

	private class ColumnModelHandler implements TableColumnModelListener
	{
		// Whenever a new column is added, its header renderer is set to the
		// custom one, so that columns not shown initially also get the header
		// features
		public void columnAdded(TableColumnModelEvent e)
		{
			if (BG_TSystem.MAC_OS_X)
			{
				TableColumn tableColumn = getColumnModel().getColumn(e.getToIndex());
				TableCellRenderer headerRenderer = tableColumn.getHeaderRenderer();
				if (headerRenderer == null && getTableHeader() != null)
					headerRenderer = getTableHeader().getDefaultRenderer();
				if (!(headerRenderer instanceof DelegateHeaderRenderer))
					tableColumn.setHeaderRenderer(new DelegateHeaderRenderer(headerRenderer));
			}
			else
			{
				getColumnModel().getColumn(e.getToIndex()).setHeaderRenderer(new HeaderRenderer());
			}

			TableColumn tableColumn = getColumnModel().getColumn(e.getToIndex());
			int modelIndex = convertColumnIndexToModel(e.getToIndex());
			// The size check skips columns added before the per-column lists have been resized to
			// the new model.
			if (modelIndex < mTableColumns.size())
				mTableColumns.set(modelIndex, tableColumn);
			updateTableHeader();
		}

		public void columnMarginChanged(ChangeEvent e)
		{}

		public void columnMoved(TableColumnModelEvent e)
		{
			updateTableHeader();
		}

		public void columnRemoved(TableColumnModelEvent e)
		{
			if (e.getFromIndex() == mSelectedColumn)
				mSelectedColumn = -1;
			updateTableHeader();
		}

		public void columnSelectionChanged(ListSelectionEvent e)
		{}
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
			int selectedRowCount = getSelectedRowCount();
			// With one selected row only that row is repainted, across the full width; with none,
			// nothing is repainted.
			if (selectedRowCount == 1)
			{
				// Optimize table repaint by just repainting the selected row
				Rectangle cellRect = getCellRect(getSelectedRow(), 0, false);
				cellRect.x = 0;
				cellRect.width = getWidth();
				repaint(cellRect);
			}
			else if (selectedRowCount > 1)
			{
				repaint();
			}
		}
	}

	private class HeaderMouseHandler extends MouseAdapter
	{
		private boolean mAcceptMouseEvent;

		public void mousePressed(MouseEvent e)
		{
			if (!isEnabled())
				return;
			mAcceptMouseEvent = true;
			if (e.isPopupTrigger())
			{
				mAcceptMouseEvent = false;
				return;
			}
			// Only a plain left button press with no modifier keys or other buttons can lead to a
			// sort click.
			if (e.getModifiersEx() != MouseEvent.BUTTON1_DOWN_MASK)
			{
				mAcceptMouseEvent = false;
				return;
			}
		}

		public void mouseClicked(MouseEvent e)
		{
			if (!isEnabled())
				return;
			if (!mAcceptMouseEvent)
				return;
			if (e.isPopupTrigger())
				return;
			// Double clicks neither sort nor select.
			if (e.getClickCount() > 1)
				return;
			int viewColumnIndex = getTableHeader().columnAtPoint(e.getPoint());
			// A click outside any column yields -1, which clears the header selection.
			int modelColumnIndex = convertColumnIndexToModel(viewColumnIndex);
			// A click on the selected column reverses its order. A click on any other column
			// selects it, and selectColumnHeader ignores unsortable columns.
			if (modelColumnIndex >= 0 && modelColumnIndex == mSelectedColumn)
				// sorting column is selected, simply reverse
				toggleSortOrder(mSelectedColumn);
			else
				// Select new column
				selectColumnHeader(modelColumnIndex);
		}
	}

	private class PropertyChangeHandler implements PropertyChangeListener
	{
		@Override
		public void propertyChange(PropertyChangeEvent evt)
		{
			if (evt.getPropertyName().equals("paintInactiveSelectionBackground"))
			{
				if (((Boolean) evt.getNewValue()).booleanValue())
				{
					// The focus handler and the window-focus repaint registration are created
					// once. The listener is re-added each time the property turns true and removed
					// when it turns false.
					if (mFocusHandler == null)
					{
						mFocusHandler = new FocusHandler();
						BG_TRepainter.repaintComponentOnWindowFocusChanges(BG_TTable.this);
					}
					addFocusListener(mFocusHandler);
				}
				else
				{
					if (mFocusHandler != null)
						removeFocusListener(mFocusHandler);
				}
			}
		}
	}

	private class HeaderRenderer extends DefaultTableCellRenderer
	{
		private static final long serialVersionUID = 1L;

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			JLabel component = null;
			if (getTableHeader() != null && getTableHeader().getDefaultRenderer() != null)
				component = (JLabel) getTableHeader().getDefaultRenderer().getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			else
				component = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			int columnModelIndex = convertColumnIndexToModel(column);
			Icon headerIcon = mHeaderIcons.get(columnModelIndex);
			// A custom icon replaces the header text and the sort arrow.
			if (headerIcon != null)
			{
				component.setIcon(headerIcon);
				component.setText(null);
			}
			else if (columnModelIndex == mSelectedColumn)
			{
				if (mReversed.get(columnModelIndex).booleanValue())
					component.setIcon(UIManager.getIcon("Table.descendingSortIcon"));
				else
					component.setIcon(UIManager.getIcon("Table.ascendingSortIcon"));
			}
			else
			{
				component.setIcon(null);
			}

			component.setToolTipText(mHeaderToolTipTexts.get(columnModelIndex));
			// The text sits left of the icon.
			component.setHorizontalTextPosition(SwingConstants.LEFT);
			component.setHorizontalAlignment(mHeaderAlignment.get(columnModelIndex).intValue());
			component.setEnabled(BG_TTable.this.isEnabled());
			return component;
		}
	}

	private class DelegateHeaderRenderer extends DefaultTableCellRenderer
	{
		private TableCellRenderer mDelegate;

		public DelegateHeaderRenderer(TableCellRenderer inDelegate)
		{
			mDelegate = inDelegate;
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			JLabel header = (JLabel) mDelegate.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			int columnModelIndex = convertColumnIndexToModel(column);
			int headerAlignment = mHeaderAlignment.get(columnModelIndex).intValue();
			Icon headerIcon = mHeaderIcons.get(columnModelIndex);
			Border border = header.getBorder();
			// A reused header label may already carry this adapter; its inner IconBorder is
			// updated instead of nesting another border.
			if (border instanceof BorderAdapter)
			{
				IconBorder iconBorder = (IconBorder) ((BorderAdapter) border).getInsideBorder();
				iconBorder.setIcon(headerIcon);
				iconBorder.setSelected(isColumnHeaderSelected(columnModelIndex));
			}
			else
			{
				header.setBorder(new BorderAdapter(header.getBorder(), new IconBorder(headerIcon, isColumnHeaderSelected(columnModelIndex))));
			}
			header.setToolTipText(mHeaderToolTipTexts.get(columnModelIndex));
			header.setHorizontalAlignment(headerAlignment);
			header.setEnabled(BG_TTable.this.isEnabled());
			// The icon is painted by the border, so the text is blanked to avoid overlapping it.
			if (headerIcon != null)
				header.setText("");
			return header;
		}
	}

	/**
	 * This subclass marks the compound borders this table installs so the renderer can recognize
	 * them.
	 */
	private class BorderAdapter extends CompoundBorder
	{
		public BorderAdapter(Border outsideBorder, Border insideBorder)
		{
			super(outsideBorder, insideBorder);
		}
	}

	private class IconBorder extends AbstractBorder
	{
		private Icon mIcon;
		private boolean mSelected;

		public IconBorder(Icon inIcon, boolean inSelected)
		{
			mIcon = inIcon;
			mSelected = inSelected;
		}

		public void setIcon(Icon inIcon)
		{
			if (mIcon == inIcon)
				return;
			mIcon = inIcon;
			BG_TTable.this.repaint();
		}

		public void setSelected(boolean inSelected)
		{
			if (mSelected == inSelected)
				return;
			mSelected = inSelected;
			// The insets depend on the selection, so layout is redone, whereas setIcon only
			// repaints.
			BG_TTable.this.revalidate();
			BG_TTable.this.repaint();
		}

		public Insets getBorderInsets(Component c)
		{
			return getBorderInsets(c, new Insets(0, 0, 0, 0));
		}

		public Insets getBorderInsets(Component c, Insets insets)
		{
			insets.top = 0;
			insets.left = 4;
			insets.bottom = 0;
			insets.right = 4;
			// The 10 extra pixels on the right reserve room beside a selected header.
			if (mSelected)
				insets.right += 10;
			return insets;
		}

		public void paintBorder(Component c, Graphics g, int inX, int inY, int width, int height)
		{
			if (mIcon != null)
			{
				Insets insets = getBorderInsets(c);
				// The icon is centred within the insets. For example, with width 100, selected
				// insets 4/14 and a 16 px icon: 4 + (100 - 4 - 14 - 16 + 1) / 2 = 37.
				int x = inX + insets.left + Math.max(0, width - insets.left - insets.right - mIcon.getIconWidth() + 1) / 2;
				int y = inY + Math.max(0, height - mIcon.getIconHeight() + 1) / 2;
				mIcon.paintIcon(c, g, x, y);
			}
			super.paintBorder(c, g, inX, inY, width, height);
		}
	}
}
