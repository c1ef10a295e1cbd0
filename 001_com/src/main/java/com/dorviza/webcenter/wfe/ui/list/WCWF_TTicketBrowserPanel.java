/*
 * Builds a two-part browser for workflow tasks, with a category chooser and search field above a
 * single-column task table. The category combo box and the category list share one model, so a
 * choice in either one updates the other. Any change in category or search text rebuilds the
 * table's filter through updateFilter. Task data come in through setTasks, setWorkflowNodes and
 * setAutomaticTasks, which each load the table model and then refresh the category model from it.
 * getAction hands out actions, built on first request, that toggle the icon size or reload the
 * task list.
 */
package com.dorviza.webcenter.wfe.ui.list;

import com.ralletor.bg.core.server.ui.general.BG_IFilter;
import com.ralletor.bg.core.server.ui.general.BG_TListTable;
import com.ralletor.bg.core.server.ui.general.BG_TResizeGripper;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSearchField;
import com.ralletor.bg.core.server.ui.general.BG_TSplitPane;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTextTableRenderer;
import com.dorviza.webcenter.wfe.shared.Loc;
import com.dorviza.webcenter.wfe.ui.WCWF_EException;
import com.dorviza.webcenter.wfe.ui.webcenter.WCWF_TTaskTypeViewWrapper;
import com.dorviza.webcenter.wfe.ui.wfeditor.WCWF_ITaskProxy;
import com.dorviza.webcenter.wfe.ui.wfeditor.WCWF_TWCWorkflowHandler;
import com.dorviza.wf.ui.WCWF_TApplication;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.Collator;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class WCWF_TTicketBrowserPanel extends JPanel
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * These are the keys that getAction accepts; any other name yields null.
	 */
	public static final String TOGGLE_ICON_SIZE_ACTION = "toggleIconSize";
	public static final String REFRESH_TASK_LIST_ACTION = "refreshTaskList";

	/**
	 * Each action is built on its first request in getAction and then reused, so every caller gets
	 * the same instance.
	 */
	private Action mToggleIconSizeAction;
	private Action mRefreshTaskAction;

	/**
	 * The combo box and the list below both use mTaskCategoriesModel, so they show the same
	 * categories, and the selection handlers keep their choices in step.
	 */
	private JComboBox mCategoryPopup;
	private JList mCategoryList;

	private WCWF_TTaskCategoryComboBoxModel mTaskCategoriesModel;
	private BG_TSearchField mFilterSearchField;
	private BG_TListTable mTicketTable;
	private WCWF_TTicketTableModel mTicketTableModel;
	private WCWF_TWCWorkflowHandler mWFHandler;
	private SelectionListener mSelListener;
	
	BG_TScrollPane scrollableTicketTable;
	
	WCWF_TActions iActions;

	/**
	 * Wires the models to the views and lays out the panel. It installs the first filter before it
	 * registers any listener, so that filter comes from an empty search text and whatever item the
	 * combo box has selected at that moment.
	 */
	public WCWF_TTicketBrowserPanel(WCWF_TTicketMonitor inTicketMonitor, WCWF_TActions actions)
	{
		iActions=actions;
		mTicketTableModel = new WCWF_TTicketTableModel(inTicketMonitor);
		mTaskCategoriesModel = new WCWF_TTaskCategoryComboBoxModel();
		mCategoryPopup = new JComboBox(mTaskCategoriesModel);
		mCategoryPopup.setMinimumSize(mCategoryPopup.getPreferredSize());
		mCategoryPopup.setMaximumRowCount(20);

		// The popup starts hidden, but it still drives filtering, because updateFilter reads the
		// category from its selected item.
		mCategoryPopup.setVisible(false);

		mCategoryList = new JList(mTaskCategoriesModel);
		mCategoryList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		mFilterSearchField = new BG_TSearchField();
		mFilterSearchField.setMaximumSize(null);

		mTicketTable = new BG_TListTable(mTicketTableModel);
		// The table shows one column and no header row; column 0 gets the renderer and comparator
		// set below.
		mTicketTable.setTableHeader(null);
		mTicketTable.selectColumnHeader(0);
		mTicketTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		mTicketTable.setBorder(new EmptyBorder(0, 0, 0, 0));

		// This is the default icon imager. ToggleIconSizeAction later replaces the renderer and
		// picks the small-icon imager when its button is selected.
		mTicketTable.getColumnModel().getColumn(0).setCellRenderer(new BG_TTextTableRenderer(new WCWF_TUniversalTicketTaskNameFormatter(), new WCWF_TTicketTaskIconImager()));
		mTicketTable.setComparator(0, new TicketComparator());
		// Row height is derived from the renderer just installed, and it must be recomputed
		// whenever that renderer changes.
		mTicketTable.setRowHeight(mTicketTable.getPreferredRowHeight());
		// The preferred viewport is 200 pixels wide and twelve rows tall, so a 20-pixel row gives
		// 240 pixels. The task setters later reset it to 200 by 100.
		mTicketTable.setPreferredScrollableViewportSize(new Dimension(200, 12 * mTicketTable.getRowHeight()));
		mSelListener = new SelectionListener(mTicketTable);

		scrollableTicketTable = new BG_TScrollPane(mTicketTable);
		scrollableTicketTable.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

		// On macOS only, the lower right corner of the table's scroller gets a resize gripper.
		if (BG_TSystem.MAC_OS_X)
		{
			scrollableTicketTable.setLowerRightCornerPolicy(1);
			scrollableTicketTable.setCorner(ScrollPaneConstants.LOWER_RIGHT_CORNER, new BG_TResizeGripper());
		}
		scrollableTicketTable.setBorder(new EmptyBorder(0, 0, 0, 0));
		mTicketTable.setInheritsPopupMenu(true);

		JScrollPane scrollableCategoriesList = new BG_TScrollPane(mCategoryList);
		scrollableCategoriesList.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scrollableCategoriesList.setMinimumSize(new Dimension(30, 54));

		BG_TAutomaticCardPane categoriesAutoPanel = new BG_TAutomaticCardPane(mCategoryPopup, scrollableCategoriesList);

		JPanel borderedSearchField = new JPanel();
		borderedSearchField.setLayout(new BoxLayout(borderedSearchField, BoxLayout.PAGE_AXIS));
		borderedSearchField.setBorder(new EmptyBorder(5, 0, 0, 0));
		borderedSearchField.add(mFilterSearchField);

		JPanel categoriesPanel = new JPanel();
		categoriesPanel.setLayout(new BorderLayout());
		categoriesPanel.setBorder(new EmptyBorder(5, 10, 5, 10));
		categoriesPanel.add(categoriesAutoPanel, BorderLayout.CENTER);
		categoriesPanel.add(borderedSearchField, BorderLayout.SOUTH);

		JPanel filteredTicketTable = new JPanel(new BorderLayout());
		filteredTicketTable.add(scrollableTicketTable, BorderLayout.CENTER);

		// The split is vertical, with categories and search field on top and the task table
		// underneath. Continuous layout repaints the panes while the divider is dragged.
		BG_TSplitPane splitter = new BG_TSplitPane(JSplitPane.VERTICAL_SPLIT);
		splitter.setBorder(new EmptyBorder(0, 0, 0, 0));
		splitter.setContinuousLayout(true);
		splitter.setTopComponent(categoriesPanel);
		splitter.setBottomComponent(filteredTicketTable);
		setLayout(new BorderLayout());
		add(splitter, BorderLayout.CENTER);

		// All visible containers and the table viewport get the same background, so the area reads
		// as one surface; only the shade differs between macOS and other systems.
		if (BG_TSystem.MAC_OS_X)
		{
			Color sourceListColor = new Color(218, 225, 231);
			setBackground(sourceListColor);
			categoriesPanel.setBackground(sourceListColor);
			mTicketTable.setBackground(sourceListColor);
			scrollableTicketTable.getViewport().setBackground(sourceListColor);
			borderedSearchField.setBackground(sourceListColor);
			filteredTicketTable.setBackground(sourceListColor);
		} else {
			Color sourceListColor = new Color(233, 239, 251);
			setBackground(sourceListColor);
			categoriesPanel.setBackground(sourceListColor);
			mTicketTable.setBackground(sourceListColor);
			scrollableTicketTable.getViewport().setBackground(sourceListColor);
			borderedSearchField.setBackground(sourceListColor);
			filteredTicketTable.setBackground(sourceListColor);
		}

		// This runs before the listeners are added, so the table has a filter when first shown and
		// the setup steps do not trigger any handler.
		updateFilter();
		mCategoryPopup.addActionListener(new CategoryChangedHandler());
		mCategoryList.getSelectionModel().addListSelectionListener(new CategorySelectionChangedHandler());
		mFilterSearchField.getDocument().addDocumentListener(new FilterChangedHandler());
	}

	public void initPopup()
	{
	}
	
	/**
	 * Stores the handler and also passes it to the selection listener built in the constructor.
	 */
	public void setWorkflowHandler(WCWF_TWCWorkflowHandler inHandler)
	{
		mWFHandler=inHandler;
		mSelListener.setWFHandler(inHandler);
	}

	/**
	 * Loads tasks without forcing them; see the two-argument form.
	 */
	public void setTasks(Vector<WCWF_TTaskTypeViewWrapper> inTasks)
	{
		setTasks(inTasks, false);
	}
	
	public WCWF_TTicketTableModel getTableModel()
	{
		return mTicketTableModel;
	}

	/**
	 * Clears the table model first, so no earlier tasks survive, and passes force on to the model.
	 * It then rebuilds the category model from the table model's current contents, so the category
	 * views match the table, and resets the viewport to 200 by 100 pixels.
	 */
	public void setTasks(Vector<WCWF_TTaskTypeViewWrapper> inTasks, boolean force)
	{
		mTicketTableModel.clearTasks();
		mTicketTableModel.setTasks(inTasks, force);

		mTaskCategoriesModel.setTickets(mTicketTableModel);

		mTicketTable.setPreferredScrollableViewportSize(new Dimension(200, 100));
	}

	/**
	 * Unlike setTasks, this does not call clearTasks first. It hands the nodes to the table model,
	 * then rebuilds the categories and resets the viewport size.
	 */
	public void setWorkflowNodes(WCWF_TApplication[] inWorkflowNodes)
	{
		mTicketTableModel.setWorkflowNodes(inWorkflowNodes);
		mTaskCategoriesModel.setTickets(mTicketTableModel);

		mTicketTable.setPreferredScrollableViewportSize(new Dimension(200, 100));
	}

	/**
	 * Follows the same sequence as setWorkflowNodes, but for automatic tasks: model first, then
	 * categories, then viewport size.
	 */
	public void setAutomaticTasks(WCWF_ITaskProxy[] inAutomaticTasks)
	{
		mTicketTableModel.setAutomaticTasks(inAutomaticTasks);
		mTaskCategoriesModel.setTickets(mTicketTableModel);

		mTicketTable.setPreferredScrollableViewportSize(new Dimension(200, 100));
	}

	/**
	 * Names must match exactly, and inActionName must not be null because equals is called on it.
	 * Each action is created once and cached in its field.
	 */
	public Action getAction(String inActionName)
	{
		if (inActionName.equals(TOGGLE_ICON_SIZE_ACTION)) {
			if (mToggleIconSizeAction == null) {
				mToggleIconSizeAction = new ToggleIconSizeAction();
			}
			return mToggleIconSizeAction;
		} else if (inActionName.equals(REFRESH_TASK_LIST_ACTION)) {
			if (mRefreshTaskAction == null) {
				mRefreshTaskAction = new RefreshTaskAction();
			}
			return mRefreshTaskAction;
		}
		return null;
	}

	@Override
	public boolean requestFocusInWindow()
	{
		return mFilterSearchField.requestFocusInWindow();
	}

	/**
	 * Disposes of the table model and drops it. A second call finds the field null and does
	 * nothing.
	 */
	public void dispose()
	{
		if (mTicketTableModel != null) {
			mTicketTableModel.dispose();
			mTicketTableModel = null;
		}
	}

	/**
	 * Builds a fresh filter from the current category and search text and installs it on the
	 * table. There is no category restriction (null) when nothing is selected, when the item's
	 * value is the empty string, or when it is "categories.All"; otherwise the item's value is the
	 * category ID to match.
	 */
	private void updateFilter()
	{
		String category = null;
		// The category is read from the combo box, which shares its model with the list, so
		// choices made in the list also reach this point.
		BG_TLocalizedObject selectedItem = (BG_TLocalizedObject) mCategoryPopup.getSelectedItem();
		if ((selectedItem != null) && !((String)selectedItem.get()).equals("") && !((String)selectedItem.get()).equals("categories.All"))
		{
			category = (String)selectedItem.get();
		}

		String searchString = mFilterSearchField.getText();
		final String cat = category;
		
		mTicketTable.setFilter(new BG_IFilter()
		{
			// A new WCWF_TTicketFilter is made for each filter installed, and the anonymous
			// wrapper passes every include call to it. For example, the text "mail send" with
			// category "wctasks" keeps only tasks in that category whose names match both
			// patterns.
			private WCWF_TTicketFilter mFilter = new WCWF_TTicketFilter(searchString, cat);
			@Override
			public boolean include(Object inObject)
			{
				return mFilter.include(inObject);
			}
		});
	}

	/**
	 * Runs when the combo box fires an action: it refilters the table, then selects the same item
	 * in the list and scrolls it into view.
	 */
	private class CategoryChangedHandler implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			updateFilter();
			mCategoryList.setSelectedValue(mTaskCategoriesModel.getSelectedItem(), true);
		}
	}

	/**
	 * Copies a list selection into the shared model only when it differs from the model's current
	 * item. The chain of model change, combo action and list selection therefore ends on the
	 * second pass instead of repeating. An empty list selection is ignored, so the model keeps its
	 * item.
	 */
	private class CategorySelectionChangedHandler implements ListSelectionListener
	{
		@Override
		public void valueChanged(ListSelectionEvent e)
		{
			if ((mCategoryList.getSelectedValue() != null) && ((mTaskCategoriesModel.getSelectedItem() == null) || !mTaskCategoriesModel.getSelectedItem().equals(mCategoryList.getSelectedValue())))
			{
				mTaskCategoriesModel.setSelectedItem(mCategoryList.getSelectedValue());
			}

		}
	}

	/**
	 * Every insert, removal or attribute change in the search text rebuilds the filter, so the
	 * table follows each keystroke.
	 */
	private class FilterChangedHandler implements DocumentListener
	{
		@Override
		public void changedUpdate(DocumentEvent e)
		{
			updateFilter();
		}
		
		@Override
		public void insertUpdate(DocumentEvent e)
		{
			updateFilter();
		}
		
		@Override
		public void removeUpdate(DocumentEvent e)
		{
			updateFilter();
		}
	}

	/**
	 * Orders tasks by name. It first compares the lower-cased names and uses the collator only
	 * when those are equal.
	 */
	private class TicketComparator implements Comparator<Object>
	{
		private HashMap<String, Integer> mApplicationOrder = new HashMap<String, Integer>();
		/**
		 * PRIMARY strength ignores differences in case and accents, so names that tie after
		 * lower-casing also tie here.
		 */
		private Collator mCollator = Collator.getInstance();
		
		public TicketComparator()
		{
			mCollator.setStrength(Collator.PRIMARY);
			int i = 0;
			mApplicationOrder.put("bsroute", i++);
			mApplicationOrder.put("wfconstruct-tokenmarker", i++);
			mApplicationOrder.put("wfconstruct-markedtokenselector", i++);
			mApplicationOrder.put("wfconstruct-datasplitter", i++);
			mApplicationOrder.put("wfconstruct-datacollector", i++);
			mApplicationOrder.put("fork", i++);
			mApplicationOrder.put("join", i++);
			mApplicationOrder.put("errorstop", i++);
			mApplicationOrder.put("end-state", i++);
			mApplicationOrder.put("warning", i++);
			mApplicationOrder.put("errorcontinue", i++);
		}

		/**
		 * Both arguments are cast to WCWF_ITaskProxy. For example, "Alpha" against "beta" compares
		 * "alpha" with "beta", which is negative, so Alpha sorts first. "Mail" against "mail" ties
		 * after lower-casing and goes to the collator, which also finds them equal. If either
		 * argument is null the result is 0.
		 */
		public int compare(Object o1, Object o2)
		{
			WCWF_ITaskProxy task1 = (WCWF_ITaskProxy) o1;
			WCWF_ITaskProxy task2 = (WCWF_ITaskProxy) o2;

			if ((task2 != null) && (task1 != null))
			{
				int comparison = ((WCWF_ITaskProxy) o1).getName().toLowerCase().compareTo(((WCWF_ITaskProxy) o2).getName().toLowerCase());
				if (comparison != 0) {
					return comparison;
				} else {
					return mCollator.compare(((WCWF_ITaskProxy) o1).getName(), ((WCWF_ITaskProxy) o2).getName());
				}
			}

			return 0;
		}
	}

	/**
	 * Switches column 0 between the small-icon imager and the default one. The event source must
	 * be an AbstractButton, and its selected state picks the imager. Row height is then recomputed
	 * so that rows fit the new renderer.
	 */
	private class ToggleIconSizeAction extends AbstractAction
	{
		private static final long serialVersionUID = 1L;

		ToggleIconSizeAction()
		{
			putValue(NAME, Loc.translate("tgf.action.useSmallTaskIcons"));
		}

		public void actionPerformed(ActionEvent e)
		{
			mTicketTable.getColumnModel().getColumn(0).setCellRenderer(new BG_TTextTableRenderer(new WCWF_TUniversalTicketTaskNameFormatter(), ((AbstractButton) e.getSource()).getModel().isSelected() ? new WCWF_TTicketSmallTaskIconImager() : new WCWF_TTicketTaskIconImager()));
			mTicketTable.setRowHeight(mTicketTable.getPreferredRowHeight());
		}
	}
	
	/**
	 * Reloads the whole task list. It calls resetStaticVariables on the actions object, fetches
	 * all actions with force set, and replaces the table contents with the result. If either call
	 * throws WCWF_EException, the stack trace is printed and the table keeps its current tasks.
	 */
	private class RefreshTaskAction extends AbstractAction
	{
		private static final long serialVersionUID = 1L;

		RefreshTaskAction()
		{
			putValue(NAME, Loc.translate("tasklist.popup.refresh"));
		}

		public void actionPerformed(ActionEvent e)
		{
			try
			{
				iActions.resetStaticVariables();
				Vector<WCWF_TTaskTypeViewWrapper> tasks=iActions.getAllActions(true);
				setTasks(tasks, true);
			} catch (WCWF_EException ex) {
				ex.printStackTrace();
			}
		}
	}
}
