/*
 * A Swing panel that shows a route table model in a JTable with add, remove, up and down buttons
 * beside or below it. Button clicks, the Delete key and selection changes all go through shared
 * listeners that read the current selection and call the model's add, delete and move methods. A
 * monitor-mode flag, set by runningInMonitorMode, makes the output column read-only, disables the
 * buttons and makes each handler return early. The last row of the table is never removed or moved
 * by these controls, and nothing is moved below it.
 */
package com.dorviza.wf.ui.plugin.param;

import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.dorviza.webcenter.wfe.shared.Loc;
import com.dorviza.wf.ui.plugin.model.WCWF_TWCRouteTableModel;
import com.dorviza.wf.ui.plugin.route.WFE_IRouteCellWrapper;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Richt op de parameters van de routes. Voegt ook een 'add', 'remove', 'down' en
 * 'up' button toe.
 * Voor details zie 'WCWF_TWCRouteTableModel' klasse.
 */
public class WCWF_TWCRouteTable extends JPanel {

	////////////////////////////////////
	//  attributes
	////////////////////////////////////
	
	private static final long serialVersionUID = 1L;
	/**
	 * Supplies both the table data and the renderers and editors installed per column in addTable.
	 */
	private WCWF_TWCRouteTableModel mModel;
	private JTable mTable;
	private JButton mAddButton;
	private JButton mRemoveButton;
	private JButton mUpButton;
	private JButton mDownButton;
	/**
	 * One listener serves all four buttons and tells them apart by event source.
	 */
	private OutputButtonListener mOBListener = new OutputButtonListener();
	/**
	 * Recomputes the enabled state of the buttons from the selection; runningInMonitorMode also
	 * calls it directly to refresh them.
	 */
	private ListSelectionListener mListListener = new OutputListListener();
	
	/**
	 * Kept as a field so runningInMonitorMode can unbind and rebind the same instance under the
	 * "delete" key.
	 */
	private DeleteAction mDeleteAction = new DeleteAction();

	/**
	 * When true, column 1 is read-only and every button, key and selection handler returns without
	 * acting.
	 */
	private boolean mMonitorMode = false;
	

	////////////////////////////////////
	//  constructor(s)
	////////////////////////////////////
	
	public WCWF_TWCRouteTable(WCWF_TWCRouteTableModel inModel, boolean isEnabled) 
	{
		super();
		mModel = inModel;
		setOpaque(false);
		setLayout(new GridBagLayout());
		// addTable must run before addButtons and both before runningInMonitorMode, which touches
		// the table's action map and every button.
		addTable();
		addButtons();
		
		runningInMonitorMode(!isEnabled);
	}
	
	////////////////////////////////////
	//  methods
	////////////////////////////////////
	
	/*
	 * Een tabel wordt toegevoegd in een scroll pane
	 */
	private void addTable() {
		// Anonymous subclass so editability can depend on the monitor flag at call time rather
		// than on the model.
		mTable = new JTable() {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean isCellEditable(int row, int column) {
				if(column==1 && mMonitorMode) //column 1 is output
					return false;
				else 
					return true;
			}
		};
		// The column lookups below assume the model exposes at least two columns, index 0 for the
		// rule and 1 for the output.
		mTable.setModel(mModel);
		
		/*
		 * Delete key 
		 */
		mTable.getActionMap().put("delete", mDeleteAction); 
		// Binds the Delete key, when the table has focus, to the "delete" action name registered
		// just above.
		mTable.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE,0), "delete"); 
		
		/*
		 * Selecteerbaar
		 */
		mTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		// Selection changes drive the button states through OutputListListener.
		mTable.getSelectionModel().addListSelectionListener(mListListener);
		
		/*
		 * Geen karakteristieken van een tabel
		 */
		mTable.setShowHorizontalLines(false);
		mTable.setShowVerticalLines(false);
		mTable.setRowSelectionAllowed(true);
		mTable.setColumnSelectionAllowed(false);
		// Column reordering is blocked because the renderers and editors are attached by fixed
		// column index.
		mTable.getTableHeader().setReorderingAllowed(false);
		
		/*
		 * een bijhorende cell editor en renderer voor elke kolom.
		 */
		mTable.getColumnModel().getColumn(0).setCellRenderer(mModel.getRuleCellRenderer());
		// Column 0 is the rule column; column 1 below is the output column.
		mTable.getColumnModel().getColumn(0).setCellEditor(mModel.getRuleCellEditor());
		mTable.getColumnModel().getColumn(0).setMaxWidth(2000);
		mTable.getColumnModel().getColumn(1).setCellRenderer(mModel.getOutputCellRenderer());
		mTable.getColumnModel().getColumn(1).setCellEditor(mModel.getOutputCellEditor());
		mTable.getColumnModel().getColumn(1).setMaxWidth(1000);

		/*
		 * editeren stopt bij focusverlies
		 */
		mTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		
		/*
		 * zichtbare hoogte van ongeveer 10 rijen
		 */
		mTable.setPreferredScrollableViewportSize(new Dimension(100,10*(mTable.getRowHeight())));
		
		// Wraps the table's built-in Tab action ("selectNextColumnCell") so Tab can first move
		// focus inside a multi-part cell editor.
		mTable.getActionMap().put("selectNextColumnCell", new FocusAction(mTable.getActionMap().get("selectNextColumnCell")));
		
		/*
		 * Scroll pane over tabel 
		 */
		BG_TScrollPane theScrollPane = new BG_TScrollPane(mTable);
		// Matches the empty viewport area below the last row to the table colour.
		theScrollPane.getViewport().setBackground(mTable.getBackground());
		// Clicks in the scroll pane outside the rows clear the selection, see
		// TableScrollViewListener.
		theScrollPane.addMouseListener(new TableScrollViewListener());
		GridBagConstraints gbConst = new GridBagConstraints();
		gbConst.fill = GridBagConstraints.BOTH;
		gbConst.weightx = 1;
		gbConst.weighty = 1;
		// The table spans a 5 by 5 block of grid cells so the buttons can be placed at column 5 or
		// row 5 next to it.
		gbConst.gridheight = 5;
		gbConst.gridwidth = 5;
		add(theScrollPane, gbConst);
	}
	
	
	/**
	 * Switches between read-only monitoring and editing; the constructor calls it with the inverse
	 * of its isEnabled argument.
	 */
	public void runningInMonitorMode(boolean inMode)
	{
		mMonitorMode = inMode;
		
		if(inMode)
		{
			mAddButton.setEnabled(false);
			mRemoveButton.setEnabled(false);
			mUpButton.setEnabled(false);
			mDownButton.setEnabled(false);
			
			// Putting null removes the "delete" key from the action map, so the Delete key binding
			// no longer finds an action.
			mTable.getActionMap().put("delete", null); // empty action key
			
		}
		else
		{
			// The listener ignores its event, so passing null simply recomputes the button states
			// from the current selection.
			mListListener.valueChanged(null);
			mTable.getActionMap().put("delete", mDeleteAction); // action key
		}
	}
	
	/*
	 * Voeg de knoppen toe
	 */
	private void addButtons() 
	{
		/*
		 *  create
		 */
		mAddButton = new JButton(Loc.translate("wfui.route.panel.add"));
		mAddButton.addActionListener(mOBListener);
		mRemoveButton = new JButton(Loc.translate("wfui.route.panel.remove"));
		mRemoveButton.addActionListener(mOBListener);
		// Remove, up and down start disabled because nothing is selected yet; the selection
		// listener enables them.
		mRemoveButton.setEnabled(false);
		mUpButton = new JButton(Loc.translate("wfui.route.panel.up"));
		mUpButton.addActionListener(mOBListener);
		mUpButton.setEnabled(false);
		mDownButton = new JButton(Loc.translate("wfui.route.panel.down"));
		mDownButton.addActionListener(mOBListener);
		mDownButton.setEnabled(false);
		
		// On Mac the buttons become an icon-only segmented bar below the table; elsewhere they
		// stack as text buttons to its right.
		if(BG_TSystem.MAC_OS_X)
		{
			Box theBox = Box.createHorizontalBox() ;
			theBox.setBorder(BorderFactory.createLineBorder(Color.gray));
			// These client properties are read by the Mac look and feel to draw the buttons as one
			// segmented control.
			mAddButton.putClientProperty("JButton.buttonType", "segmentedGradient");
			mAddButton.putClientProperty("JButton.segmentPosition", "middle");
			mAddButton.setIcon(BG_TImageIcon.LoadImageFor("mac_plus"));
			mAddButton.setText(null); 
			mRemoveButton.putClientProperty("JButton.buttonType", "segmentedGradient");
			mRemoveButton.putClientProperty("JButton.segmentPosition", "middle");
			mRemoveButton.setIcon(BG_TImageIcon.LoadImageFor("mac_min"));
			mRemoveButton.setText(null); 
			mUpButton.putClientProperty("JButton.buttonType", "segmentedGradient");
			mUpButton.putClientProperty("JButton.segmentPosition", "middle");
			mUpButton.setIcon(BG_TImageIcon.LoadImageFor("mac_up"));
			mUpButton.setText(null); 
			mDownButton.putClientProperty("JButton.buttonType", "segmentedGradient");
			mDownButton.putClientProperty("JButton.segmentPosition", "only");
			mDownButton.setIcon(BG_TImageIcon.LoadImageFor("mac_down"));
			mDownButton.setText(null); 
			
			theBox.add(mAddButton);
			theBox.add(mRemoveButton);
			theBox.add(mUpButton);
			theBox.add(mDownButton);

			GridBagConstraints gbConst = new GridBagConstraints();
			// Row 5 lies just below the 5-row block taken by the scroll pane.
			gbConst.insets = new Insets(10,0,0,0);
			gbConst.gridx = 0;
			gbConst.gridy = 5;
			add(theBox,gbConst);
		}
		else
		{
			GridBagConstraints gbConst = new GridBagConstraints();
			gbConst.insets = new Insets(0,10,6,0);
			gbConst.anchor = GridBagConstraints.NORTH;
			gbConst.fill = GridBagConstraints.HORIZONTAL;
			// Column 5 lies just right of the 5-column block taken by the scroll pane; rows 0 to 3
			// stack the buttons.
			gbConst.gridx = 5;
			gbConst.gridy = 0;
			add(mAddButton, gbConst);
			gbConst.gridy = 1;
			add(mRemoveButton, gbConst);
			gbConst.gridy = 2;
			add(mUpButton, gbConst);
			gbConst.gridy = 3;
			add(mDownButton, gbConst);		
		}	
	}
	
	/**
	 * Called by the remove button and the Delete key; the model removes all selected indices in
	 * one call.
	 */
	private void deleteSelectedRows()
	{
		int[] rows = mTable.getSelectedRows();
		
		// Keeps at least two rows: with 5 rows, up to 3 selected rows are deleted, and a 4-row
		// selection does nothing.
		if(rows.length > mModel.getRowCount()-2)
			return;
		mModel.deleteValueAt(rows);
	}
	
	private void addRow()
	{
		int[] rows = mTable.getSelectedRows();
		int insertion = -1;
		// With a selection the new row goes directly after the first selected row, e.g. selection
		// {2,4} inserts at 3; without one, -1 is passed and the model chooses the position.
		if(rows.length>0)
			insertion = rows[0]+1;
		// The model returns the index it actually used, which is then selected and focused so the
		// user can edit it.
		int index = mModel.addValueAt(insertion);
		mTable.getSelectionModel().clearSelection();
		mTable.changeSelection(index,0,false,false);
		mTable.requestFocus();
	}
	
	private void moveSelectedRowUp()
	{
		int[] rows = mTable.getSelectedRows();
		// Moving applies only to a single selected row; multi-selections are ignored.
		if(rows.length == 1)
		{
			if(mModel.moveRowUp(rows[0]))
			{
				ListSelectionModel theModel = mTable.getSelectionModel();
				theModel.clearSelection();
				// The selection follows the moved row, and only when the model reports the move
				// succeeded.
				theModel.addSelectionInterval(rows[0]-1, rows[0]-1);
				mTable.setSelectionModel(theModel);
				updateUI();
			}
		}
	}
	
	private void moveSelectedRowDown()
	{
		int[] rows = mTable.getSelectedRows();
		if(rows.length == 1)
		{
			// Same as moving up, with the selection following to the next row.
			if(mModel.moveRowDown(rows[0]))
			{
				ListSelectionModel theModel = mTable.getSelectionModel();
				theModel.clearSelection();
				theModel.addSelectionInterval(rows[0]+1, rows[0]+1);
				mTable.setSelectionModel(theModel);
				updateUI();
			}
		}
	}
	
	////////////////////////////////////
	//  inner class
	////////////////////////////////////
	
	/*
	 * Acties op de knoppen
	 */
	private class OutputButtonListener implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			// Guard repeats the disabled-button state in case an event arrives during monitor
			// mode.
			if(mMonitorMode)
				return;
			Object source = e.getSource();
			if(source == mAddButton)
			{
				addRow();
			}			
			else if(source == mRemoveButton)
			{
				deleteSelectedRows();
			}
			else if(source == mDownButton)
			{
				moveSelectedRowDown();
			}
			else if(source == mUpButton)
			{
				moveSelectedRowUp();
			}
		}
	}
	
	private class OutputListListener implements ListSelectionListener
	{
		
		@Override
		public void valueChanged(ListSelectionEvent e) 
		{
			if(mMonitorMode)
				return;
			int[] rows = mTable.getSelectedRows();
			mAddButton.setEnabled(true);
			// With 4 rows (0 to 3), up is enabled only for rows 1 and 2 and down only for rows 0
			// and 1, so the last row never moves and nothing moves below it.
			mUpButton.setEnabled(rows.length == 1 && rows[0]>0 && rows[0]<mTable.getRowCount()-1);
			mDownButton.setEnabled(rows.length == 1 && rows[0]<mTable.getRowCount()-2);
			// Enabled only if the last row is not selected and fewer than rowCount minus 1 rows
			// are selected, e.g. with 4 rows {0,1} allows removal but {0,1,2} does not; this
			// matches the check in deleteSelectedRows.
			mRemoveButton.setEnabled(rows.length>0 && rows[rows.length-1]!=mTable.getRowCount()-1 && rows.length<mTable.getRowCount() - 1);
		}
	}
	
	/**
	 * Handler for the Delete key; unlike the remove button it checks the selection itself because
	 * key presses bypass the button's enabled state.
	 */
	private class DeleteAction extends AbstractAction
	{
		private static final long serialVersionUID = 1L;

		@Override
		public void actionPerformed(ActionEvent ev) {
			
			if(mMonitorMode)
				return;
			//forbid deletion of last item
			int[] rows = mTable.getSelectedRows();
			// A selection including the last row is ignored entirely rather than deleting the
			// other rows.
			if(rows.length > 0 && rows[rows.length-1]!=mTable.getRowCount()-1)
				deleteSelectedRows();
		}
	
	}
	
	/**
	 * Tab handler that, while a cell is being edited, asks the cell wrapper to move focus to its
	 * next inner component before leaving the cell.
	 */
	private class FocusAction extends AbstractAction 
	{
		private static final long serialVersionUID = 1L;

		private Action mOldTabAction;
		
		public FocusAction(Action inTabAction)
		{
			mOldTabAction = inTabAction;
		}
		
		@Override
		public void actionPerformed(ActionEvent e) 
		{
			if(mTable.isEditing())
			{
				Component compFocusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
				// The focused component may sit directly in the wrapper or one container deeper,
				// so both the parent and the grandparent are checked.
				if(compFocusOwner !=null && compFocusOwner.getParent() instanceof WFE_IRouteCellWrapper)
				{
					WFE_IRouteCellWrapper theCellWrapper = (WFE_IRouteCellWrapper)compFocusOwner.getParent();
					// A null result means the wrapper had no next component, so the default Tab
					// action moves on to the next cell.
					if(theCellWrapper.moveFocusToNextComponent(compFocusOwner)==null)
						mOldTabAction.actionPerformed(e);
				}
				else if(compFocusOwner !=null && compFocusOwner.getParent()!=null && compFocusOwner.getParent().getParent() instanceof WFE_IRouteCellWrapper)
				{
					WFE_IRouteCellWrapper theCellWrapper = (WFE_IRouteCellWrapper)compFocusOwner.getParent().getParent();
					if(theCellWrapper.moveFocusToNextComponent(compFocusOwner)==null)
						mOldTabAction.actionPerformed(e);
				}
				else
				{
					// Focus is not inside a route cell wrapper, so Tab keeps its default table
					// behaviour.
					mOldTabAction.actionPerformed(e);
				}
			}
			else
			{
				mOldTabAction.actionPerformed(e);
			}
		}
	
	}
	
	private class TableScrollViewListener extends MouseAdapter
	{
		@Override
		public void mouseReleased(MouseEvent e)
		{
			// Clearing the selection fires OutputListListener, which leaves only the add button
			// enabled.
			mTable.getSelectionModel().clearSelection();
			mTable.getParent().requestFocus();
			mTable.repaint();
		}
	}

}
