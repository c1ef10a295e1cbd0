/*
 * Shows a user-supplied TableModel through a private adapter that filters and sorts its rows,
 * keeping a list that maps each view row to a model row. Sorting follows the
 * "selectedColumnHeader" and "sortOrder" property changes: the selected column's comparator and
 * the descending flag are passed to the adapter, which rebuilds the mapping. The adapter also
 * listens to the user model and rebuilds the mapping on every change. Around each rebuild it saves
 * the selection as model indices and restores it. When the selected column has a matcher, a key
 * listener is attached that turns typed text into a binary search over the sorted rows.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

public class BG_TListTable extends BG_TTable
{
  private static final long serialVersionUID = 1L;

  /**
   * Created anew by each setModel call, so a filter or comparator given to an earlier model does
   * not carry over.
   */
  private BG_TTableModel mModelAdapter;

  /**
   * Indexed by model column; a null entry leaves the adapter with no comparator, so that column's
   * rows stay in model order.
   */
  private ArrayList<Comparator<Object>> mComparators;
  
  /**
   * A non-null entry enables type-to-find while its column is the selected header.
   */
  private ArrayList<Comparator<Object>> mMatchers;
  
  /**
   * One shared instance, so removeKeyListener can detach the same object that addKeyListener
   * attached.
   */
  private KeyListener mKeyboardSearchHandler = new KeyboardSearchHandler();
  
  public BG_TListTable(TableModel inModel)
  {
    // Must run before setColumnCount, which writes into the adapter that setModel creates.
    setModel(inModel);

    addPropertyChangeListener(new SortingChangedHandler());
  
    setColumnCount(1);
  }
  
  public void setColumnCount(int inCount)
  {
    // Both lists are rebuilt with inCount null entries, which drops every comparator and matcher
    // set before; set them after this call.
    mComparators = new ArrayList<Comparator<Object>>(inCount);
    
    for(int index = 0;index<inCount;index++)
    {
      mComparators.add(null);
    }
    
    mMatchers = new ArrayList<Comparator<Object>>(inCount);
    
    for(int index = 0;index<inCount;index++)
    {
      mMatchers.add(null);
    }
  
    mModelAdapter.setColumnCount(inCount);
  }

  public void setColumnName(int inIndex,String inName)
  {
    getColumnModel().getColumn(inIndex).setHeaderValue(inName);
  }

  /*
   * Use mModelAdapter.mUserModel as given by view client.
   * Render mModelAdapter.mRowMapper to view.
   */
  public void setModel(TableModel inModel)
  {
    mModelAdapter = new BG_TTableModel(inModel);
    
    super.setModel(mModelAdapter);
  }
  
  public void setRowHeight(int rowHeight)
  {
    int oldRowHeight = getRowHeight();
    
    //Rowheight is initialized to zero.
    Point oldLocation = getLocation();
    
    super.setRowHeight(rowHeight);

    // Skips scaling when the old height is zero, which would otherwise divide by zero.
    if (oldRowHeight != 0)
    {
      // Scales y so the same row stays at the top; e.g. y -160 with height 16 changed to 20
      // becomes -200.
      setLocation(oldLocation.x,oldLocation.y * rowHeight / oldRowHeight);
    }
  }
    
  public void setFilter(BG_IFilter inFilter)
  {
    mModelAdapter.setFilter(inFilter);
  }
  
  public void setComparator(int inModelColumnIndex,Comparator<Object> inComparator)
  {
    mComparators.set(inModelColumnIndex,inComparator);
    
    // Applied at once only for the current sort column; otherwise the comparator is stored until
    // that column's header is selected.
    if (getSelectedColumnHeader() == inModelColumnIndex)
    {
      mModelAdapter.setComparator(mComparators.get(inModelColumnIndex),
          getSortOrder(inModelColumnIndex).equals(SortOrder.DESCENDING));
    }
  }
  
  public void setMatcher(int inModelColumnIndex,Comparator<Object> inMatcher)
  {
    mMatchers.set(inModelColumnIndex,inMatcher);
    
    // As with comparators, the key listener changes only when this column is the selected header.
    if (getSelectedColumnHeader() == inModelColumnIndex)
    {
      if (mMatchers.get(inModelColumnIndex) != null)
      {
        addKeyListener(mKeyboardSearchHandler);
      }
      else
      {
        removeKeyListener(mKeyboardSearchHandler);
      }
    }
  }
  
  public int getPreferredColumnWidth(int inIndex)
  {
    int preferredColumnWidth = 0;
    
    TableColumn column = getColumnModel().getColumn(inIndex);
    
    TableCellRenderer headerRenderer = column.getHeaderRenderer();
    
    // The header counts only when the column has its own header renderer.
    if (headerRenderer != null)
    {
      Component headerComponent =  headerRenderer.getTableCellRendererComponent(this,column.getHeaderValue(),false,false,0,0);
      
      preferredColumnWidth = headerComponent.getPreferredSize().width;
    }
    
    TableCellRenderer cellRenderer = null;
    
    Component cellComponent = null;

    cellRenderer = getCellRenderer(0,inIndex);
    
    // Rendering a null value at row 0 gives the empty-cell width, so a table with no rows still
    // gets a width.
    cellComponent = cellRenderer.getTableCellRendererComponent(this,null,false,false,0,inIndex);
    
    preferredColumnWidth = Math.max(preferredColumnWidth,cellComponent.getPreferredSize().width);
    
    // Renders every view row, so the cost grows with the row count.
    for (int rowIndex = 0; rowIndex < getRowCount(); rowIndex++)
    {
      cellRenderer = getCellRenderer(rowIndex,inIndex);
      
      cellComponent = cellRenderer.getTableCellRendererComponent(this,getValueAt(rowIndex,inIndex),false,false,rowIndex,inIndex);
    
      preferredColumnWidth = Math.max(preferredColumnWidth,cellComponent.getPreferredSize().width);
    }

    return preferredColumnWidth;
  }
  
  public int getPreferredRowHeight()
  {
    int preferredRowHeight = 0;
    
    TableCellRenderer cellRenderer = null;
    
    Component cellComponent = null;
    
    // Only null values are rendered, so the height reflects empty cells and not actual content.
    for (int colIndex = 0; colIndex < getColumnCount(); colIndex++)
    {
      cellRenderer = getCellRenderer(0,colIndex);
      
      cellComponent = cellRenderer.getTableCellRendererComponent(this,null,false,false,0,colIndex);
    
      preferredRowHeight = Math.max(preferredRowHeight,cellComponent.getPreferredSize().height);
    }
    
    return preferredRowHeight;
  }
  
  public Point getPopupLocation(MouseEvent event)
  {
    if ((event != null) && (event.isPopupTrigger()) && (event.getSource() == this))
    {
      int selectedRow = rowAtPoint(event.getPoint());
      
      // A right-click inside the current selection keeps a multi-row selection; a click on another
      // row replaces it with that row.
      if (selectedRow != -1)
      {
        if (!getSelectionModel().isSelectedIndex(selectedRow))
        {
          getSelectionModel().setSelectionInterval(selectedRow,selectedRow);
        }
      }
      else if (!getSelectionModel().isSelectionEmpty())
      {
        getSelectionModel().clearSelection();
      }
    }
    
    return super.getPopupLocation(event);
  }
  
  public boolean isCellEditable(int row,int column)
  {
    // A column is editable only when it has its own cell editor set.
    return getColumnModel().getColumn(column).getCellEditor() != null;
  }
  
  public int convertToModel(int inViewRowIndex) 
  {
    return mModelAdapter.mRowMapper.get(inViewRowIndex);
  }
  
  public int convertToView(int inModelRowIndex) 
  {
    // Returns -1 when the model row is filtered out; the lookup is a linear search of the mapper.
    return mModelAdapter.mRowMapper.indexOf(inModelRowIndex);
  }

  /**
   * Keeps the user model's row order untouched and presents a filtered, sorted view of it through
   * mRowMapper.
   */
  private class BG_TTableModel extends AbstractTableModel
  {
    private static final long serialVersionUID = 1L;

    // Use mUserModel as given by view client.
    private TableModel mUserModel;

    private BG_IFilter mFilter;

    private Comparator<Object> mComparator;

    private boolean mReversed = false;

    // Render mRowMapper to view
    private ArrayList<Integer> mRowMapper;

    // default value until setColumnCount is called.
    int mColumnCount = 1;

    private BG_TTableModel(TableModel inUserModel)
    {
      mUserModel = inUserModel;

      // Built before the listener is added, so getRowCount is valid right after construction.
      updateRowMapper();

      mUserModel.addTableModelListener(new TableModelListener()
      {
        public void tableChanged(TableModelEvent e)
        {
          switch (e.getType())
          {
          case TableModelEvent.DELETE:
          {
            // Saved before updateRowMapper, so view rows go through the old mapper and give model
            // indices from before the deletion; those are shifted below.
            int[] savedSelection = saveSelection();

            updateRowMapper();
            fireTableDataChanged();

            // unselect deleted rows
            int beginIndex = e.getFirstRow();
            int endIndex = e.getLastRow();
            // E.g. deleting rows 2..3 gives offset 2: a saved 5 becomes 3, a saved 3 becomes -1
            // and is dropped on restore.
            int offset = endIndex - beginIndex + 1;

            for (int index = 0; index < savedSelection.length; index++)
            {
              if (savedSelection[index] > endIndex)
              {
                savedSelection[index] -= offset;
              }
              else if (savedSelection[index] >= beginIndex)
              {
                savedSelection[index] = -1;
              }
            }

            restoreSelection(savedSelection);
          }
          break;

          case TableModelEvent.INSERT:
          {
            int[] savedSelection = saveSelection();

            updateRowMapper();
            fireTableDataChanged();

            // shift selected rows that lie at or after the insertion point
            int beginIndex = e.getFirstRow();
            int endIndex = e.getLastRow();
            int offset = endIndex - beginIndex + 1;

            for (int index = 0; index < savedSelection.length; index++)
            {
              // E.g. inserting rows 4..5 moves a saved 4 to 6 and leaves a saved 3 as it is.
              if (savedSelection[index] >= beginIndex)
              {
                savedSelection[index] += offset;
              }
            }

            restoreSelection(savedSelection);
          }
          break;

          case TableModelEvent.UPDATE:
          {
            // A whole-table event, such as one with last row Integer.MAX_VALUE or first row -1 for
            // the header, fails this test.
            if ((e.getFirstRow() >= 0) && (e.getLastRow() < mUserModel.getRowCount()))
            {
              int[] savedSelection = saveSelection();

              updateRowMapper();
              fireTableDataChanged();

              restoreSelection(savedSelection);
            }
            else
            {
              // The updated range is outside the rows of the model: the selection is not restored.
              updateRowMapper();
              fireTableDataChanged();
            }
          }
          break;

          default:
          {
            updateRowMapper();
            fireTableDataChanged();
          }
          break;
          }
        }
      });
    }

    public void setColumnCount(int inCount)
    {
      mColumnCount = inCount;

      // Lets the table rebuild its columns for the new count.
      fireTableStructureChanged();
    }

    public void setComparator(Comparator<Object> inComparator, boolean inReversed)
    {
      mComparator = inComparator;
      mReversed = inReversed;

      // Restoring by model index keeps the same records selected under the new order; records now
      // filtered out lose their selection.
      int[] savedSelection = saveSelection();

      updateRowMapper();
      fireTableDataChanged();

      restoreSelection(savedSelection);
    }

    public void setFilter(BG_IFilter inFilter)
    {
      mFilter = inFilter;

      int[] savedSelection = saveSelection();

      updateRowMapper();
      fireTableDataChanged();

      restoreSelection(savedSelection);
    }

    /**
     * @see javax.swing.table.TableModel#getRowCount()
     */
    public int getRowCount()
    {
      return mRowMapper.size();
    }

    /**
     * @see javax.swing.table.TableModel#getColumnCount()
     */
    public int getColumnCount()
    {
      // The same count is used for every row.
      return mColumnCount;
    }

    /**
     * @see javax.swing.table.TableModel#getValueAt(int, int)
     */
    public Object getValueAt(int rowIndex, int columnIndex)
    {
      // Every view column reads column 0 of the user model at the mapped row, so columns differ
      // only in how their renderers show that value.
      return mUserModel.getValueAt(mRowMapper.get(rowIndex), 0);
    }

    /**
     * E.g. values b, a, c at model rows 0, 1, 2 with an ascending comparator give [1, 0, 2], and
     * [2, 0, 1] when reversed.
     */
    private void updateRowMapper()
    {
      int rowCount = mUserModel.getRowCount();

      mRowMapper = new ArrayList<Integer>(rowCount);

      for (int index = 0; index < rowCount; index++)
      {
        // The filter sees only the column-0 value of each row.
        if ((mFilter == null) || mFilter.include(mUserModel.getValueAt(index,0)))
        {
          mRowMapper.add(index);
        }
      }

      if (mComparator != null)
      {
        // Collections.sort is stable, so equal values keep their model order before any reversal.
        Collections.sort(mRowMapper,new Comparator<Object>() 
        {
          public int compare(Object o1,Object o2)
          {
            return mComparator.compare(mUserModel.getValueAt((Integer) o1,0),mUserModel.getValueAt((Integer) o2,0));
          }
        });
      }

      // Runs after sorting, so ties also end up in reverse order; with no comparator it reverses
      // plain model order.
      if (mReversed)
      {
        Collections.reverse(mRowMapper);
      }
    }

    /**
     * Must be called while mRowMapper still matches the rows the table shows, i.e. before
     * updateRowMapper.
     */
    private int[] saveSelection()
    {
      int[] selectedRows = getSelectedRows();
      int[] selectedModels = new int[selectedRows.length];

      for (int index = 0; index < selectedRows.length; index++)
      {
        selectedModels[index] = mRowMapper.get(selectedRows[index]);
      }

      return selectedModels;
    }

    private void restoreSelection(int[] inSelectedModels)
    {
      // An empty saved list leaves the table's selection as it is.
      if (inSelectedModels.length == 0)
      {
        // Do not clear the selection.
        return;
      }

      if (inSelectedModels.length == 1)
      {
        // One saved row is found with a single indexOf instead of building the full lookup array.
        int selectedRow = mRowMapper.indexOf(inSelectedModels[0]);

        if (selectedRow != -1)
        {
          setRowSelectionInterval(selectedRow,selectedRow);
        }
      }

      else
      {
        // Inverse of mRowMapper, sized to the user model's current row count, so each lookup is
        // constant time.
        int[] modelIndexToRowIndex = new int[mUserModel.getRowCount()];

        for (int index = 0; index < modelIndexToRowIndex.length; index++)
        {
          modelIndexToRowIndex[index] = -1;
        }

        for (int index = 0; index < mRowMapper.size(); index++)
        {
          modelIndexToRowIndex[mRowMapper.get(index)] = index;
        }

        for (int index = 0; index < inSelectedModels.length; index++)
        {
          int selectedModel = inSelectedModels[index];

          // Skips the -1 markers and indices past the end after rows were removed.
          if ((selectedModel >= 0) && (selectedModel < modelIndexToRowIndex.length))
          {
            int selectedRow = modelIndexToRowIndex[inSelectedModels[index]];

            if (selectedRow != -1)
            {
              // Adds to the current selection rather than replacing it.
              addRowSelectionInterval(selectedRow,selectedRow);
            }
          }
        }
      }
    }
  }

  /**
   * Reacts to the two sorting properties: header selection chooses the column, sort order chooses
   * the direction.
   */
  private class SortingChangedHandler implements PropertyChangeListener
  {
    public void propertyChange(PropertyChangeEvent evt)
    {
      if (evt.getPropertyName().equals("selectedColumnHeader"))
      {
        // A negative old value means no column was selected, so there is no listener to detach.
        if ((Integer) evt.getOldValue() >= 0)
        {
          if (mMatchers.get((Integer) evt.getOldValue()) != null)
          {
            removeKeyListener(mKeyboardSearchHandler);
          }
        }
        
        if ((Integer) evt.getNewValue() >= 0)
        {
          // A negative new value skips this block, so the rows keep their current order.
          sort((Integer) evt.getNewValue(),getSortOrder((Integer) evt.getNewValue()).equals(SortOrder.DESCENDING));
          
          if ((Integer) evt.getNewValue() >= 0)
          {
            if (mMatchers.get((Integer) evt.getNewValue()) != null)
            {
              addKeyListener(mKeyboardSearchHandler);
            }
          }
        }
      }
      else if (evt.getPropertyName().equals("sortOrder"))
      {
        // Re-sorts the current column when only the direction changed.
        sort(getSelectedColumnHeader(),((SortOrder) evt.getNewValue()).equals(SortOrder.DESCENDING));
      }
    }

    /**
     * A negative index removes the comparator and the reversal, returning the rows to model order.
     */
    private void sort(int inIndex,boolean inReversed)
    {
      if (inIndex < 0)
      {
        mModelAdapter.setComparator(null,false);
      }
      else
      {
        mModelAdapter.setComparator(mComparators.get(inIndex),getSortOrder(getSelectedColumnHeader()).equals(SortOrder.DESCENDING));
      }
    }
  }

  /**
   * Collects printable keys typed within a second of each other into a prefix and selects the
   * first row the selected column's matcher puts at or after it.
   */
  private class KeyboardSearchHandler extends KeyAdapter
  {
    private String mKeyboardInput = "";

    private long mKeyboardInputTime = 0;

    public void keyPressed(KeyEvent e)
    {
      if (e.getKeyChar() == KeyEvent.CHAR_UNDEFINED)
      {
        return;
      }

      if (e.isAltDown() || e.isControlDown() || e.isMetaDown())
      {
        return;
      }
      
      // Treats the key code as a character, so codes such as Enter (10), Backspace (8), Tab (9)
      // and Escape (27) are rejected.
      if (Character.isISOControl(e.getKeyCode()))
      {
        return;
      }
      //Navigation keys
      if (isNavigationKey(e) && (e.getKeyCode() != KeyEvent.VK_SPACE))
      {
        return;
      }
      //The Action performed key bindings.
      if (isActionKey(e) && (e.getKeyCode() != KeyEvent.VK_SPACE))
      {
        return;
      }

      // The key is valid.
      long currentTime = e.getWhen();
      // Reset input
      if (currentTime > mKeyboardInputTime + 1000)
      {
        mKeyboardInput = "";
      }

      mKeyboardInput += e.getKeyChar();

      // Ignore space if it is the first character.
      if (e.getKeyCode() == KeyEvent.VK_SPACE && mKeyboardInput.length() == 1)
      {
        mKeyboardInput = "";
        return;
      }

      mKeyboardInputTime = currentTime;

      if (handleKeyboardSearch(mKeyboardInput))
      {
        // Consuming the event keeps the key from also being handled as normal input.
        e.consume();
      }
    }

    /**
     * Returns false without selecting when there are no rows, no sort column, or no matcher for
     * it.
     */
    private boolean handleKeyboardSearch(String input)
    {
      if (getRowCount() == 0)
      {
        return false;
      }

      if (getSelectedColumnHeader() < 0)
      {
        return false;
      }

      if (mMatchers.get(getSelectedColumnHeader()) == null)
      {
        return false;
      }

      // Follows the sort direction so the binary search reads the rows in the same order the
      // adapter sorted them.
      boolean inverse = getSortOrder(getSelectedColumnHeader()).equals(SortOrder.DESCENDING);

      int selectedItem = lowerBound(mModelAdapter, inverse, mMatchers.get(getSelectedColumnHeader()), input);

      if (selectedItem < 0)
      {
        selectedItem = getRowCount() - 1;
      }

      // Scrolls before selecting, so the matched row is shown.
      ensureRowIsVisible(selectedItem);
      getSelectionModel().setSelectionInterval(selectedItem,selectedItem);

      return true;
    }

    private boolean isNavigationKey(KeyEvent event)
    {
      InputMap inputMap = getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
      KeyStroke key = KeyStroke.getKeyStrokeForEvent(event);

      if (inputMap != null && inputMap.get(key) != null)
      {
        return true;
      }

      return false;
    }

    private boolean isActionKey(KeyEvent event)
    {
      InputMap inputMap = getInputMap(JComponent.WHEN_FOCUSED);
      KeyStroke key = KeyStroke.getKeyStrokeForEvent(event);

      if (inputMap != null && inputMap.get(key) != null)
      {
        return true;
      }

      return false;
    }

    /**
     * Binary search over the adapter's view rows, comparing each value with the input through the
     * matcher; when every row compares less, it returns the last row.
     */
    private int lowerBound(AbstractTableModel model, boolean inverse,Comparator<Object> comparator, Object object)
    {
      int first = 0;
      int last = getRowCount() - 1;

      while (first < last)
      {
        if (inverse)
        {
          // Rounds half up; with first 1 and last 2, rounding down would give half 1 and set first
          // to 1 forever.
          int half = (last + first + 1) / 2;

          // In descending order, rows after a smaller value are also smaller, so the search keeps
          // the last row not less than the input; e.g. cat, bee, ant with only ant smaller gives
          // row 1.
          if (comparator.compare(model.getValueAt(half, 0), object) < 0)
          {
            last = half - 1;
          }
          else
          {
            first = half;
          }
        }
        else
        {
          int half = (last + first) / 2;

          if (comparator.compare(model.getValueAt(half, 0), object) < 0)
          {
            // In ascending order the result is the first row not less than the input; e.g. ant,
            // bee, cat with only ant smaller gives row 1.
            first = half + 1;
          }
          else
          {
            last = half;
          }
        }
      }

      return first;
    }
  }
}
