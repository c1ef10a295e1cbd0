package com.ralletor.bg.core.server.ui.general.smartnames;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.BG_TListTable;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSourceListTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTable;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;
import com.ralletor.bg.core.server.utl.SortVector;
import com.ralletor.bg.core.server.utl.StringCompareCaseInsensitive;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

public class SN_TDlg extends BG_TOptionDialog
{

	/** The "All" category */
	private static final String sAllCat = Loc.translate ( "templates.categories.all" );

	/** Keeps track of opened modeless dialog on a per owner basis. */
	private static Hashtable<Window, SN_TDlg> sDialogs = new Hashtable<Window, SN_TDlg> ();

	/** One model at a time */
	private SN_TModel iModel = null;

	/** List of categories */
	private BG_TTable iCategoryList;

	/** List of SmartNames */
	private BG_TListTable iSmartNameList;

	/** Category list data model. */
	private CategoryListModel iCategoryListModel;

	/** SmartName list data model. */
	private SmartNameListModel iSmartNameListModel;

	/** The bag that contains each category and its related SmartName. */
	private CategoryBag iCategoryBag;

	/** To display optional template description. */
	private JTextArea iTADescription;

	/** List listener. */
	private ListSelectionHandler iLSL = new ListSelectionHandler ();

	/** Model listener. */
	private SmartNameModelHandler iSNML = new SmartNameModelHandler ();

	/** The selected SmartName, if any. */
	private SmartName iSmartName = null;


	/**
	 * Retrieves the template chooser dialog previously created for the given
	 * owner. This method should only be used for modeless dialogs and should be
	 * used to avoid creating duplicates dialogs for the same owner.
	 *
	 * @param owner the owner of the template chooser dialog to retrieve
	 *
	 * @return the template chooser dialog previously created, <i>null</i> if no
	 *         such dialog exists at the moment
	 */
	public static SN_TDlg getDialog (Window owner)
	{
		return sDialogs.get (owner);
	}

	/**
	 * Displays and returns a modeless dialog assigned to the given owner.
	 *
	 * @param owner the owner of the dialog
	 *
	 * @param model the template model
	 *
	 * @return the modeless template chooser dialog
	 */
	public static SN_TDlg showDialog (Window owner, SN_TModel model)
	{
		SN_TDlg dialog;
		if ( owner instanceof Dialog )
		{
			dialog = new SN_TDlg ( ( Dialog ) owner, false, model );
		} else
		{
			dialog = new SN_TDlg ( ( Frame ) owner, false, model );
		}
		// A second call for the same owner replaces the registry entry without checking for an
		// open dialog, so callers check getDialog first to avoid duplicates.
		sDialogs.put (owner, dialog);
		dialog.addWindowListener (new WindowClosedHandler ());
		dialog.setVisible (true);
		return dialog;
	}

	/**
	 * Construct a template chooser dialog.
	 *
	 * @param par the parent dialog
	 *
	 * @param modal whether the template chooser dialog is modal
	 *
	 * @param model the template model
	 */
	public SN_TDlg (Dialog par, boolean modal, SN_TModel model)
	{
		super (par, Loc.translate ( "templates.title" ), modal);
		// Disposing on close makes windowClosed fire, which is what clears the per owner registry
		// entry.
		setDefaultCloseOperation (DISPOSE_ON_CLOSE);
		if ( ! modal )
		{
			// Only modeless dialogs get the small window style.
			getRootPane ().putClientProperty ( "Window.style", "small" );
		}
		// The model must be set before build, because build calls buildSmartNames, which reads it
		// at once.
		iModel = model;
		iModel.addSNModelListener (iSNML);
		build ();
	}

	/**
	 * Construct a template chooser dialog.
	 *
	 * @param par the parent frame
	 *
	 * @param modal whether the template chooser dialog is modal
	 *
	 * @param model the template model
	 */
	public SN_TDlg (Frame par, boolean modal, SN_TModel model)
	{
		super (par, Loc.translate ( "templates.title" ), modal);
		setDefaultCloseOperation (DISPOSE_ON_CLOSE);
		if ( ! modal )
		{
			getRootPane ().putClientProperty ( "Window.style", "small" );
		}
		iModel = model;
		iModel.addSNModelListener (iSNML);
		build ();
	}

	/**
	 * Returns the currently selected SmartName, <i>null</i> if none.
	 *
	 * @return the selected SmartName
	 */
	public SmartName getSmartName ()
	{
		return iSmartName;
	}

	/**
	 * Changes the model to be used.
	 *
	 * @param model the model
	 */
	public void setModel (SN_TModel model)
	{
		if ( model == iModel )
		{
			return;
		}
		// The category is kept by value, not by row, because the rebuild below selects row 0. If
		// the new model lacks that category, the selection ends up cleared.
		Object category = getSelectedCategoryValue ();
		if ( iModel != null )
		{
			iModel.removeSNModelListener (iSNML);
		}
		iModel = model;
		if ( iModel != null )
		{
			iModel.addSNModelListener (iSNML);
		}
		buildSmartNames ();
		selectCategoryValue (category);
	}

	@Override
	public Dimension getPreferredSize ()
	{
		// A modal dialog is 600 by 640. A modeless one is 400 by 480.
		if ( isModal () )
		{
			return new Dimension (600, 640);
		} else
		{
			return new Dimension (400, 480);
		}
	}

	@Override
	public void setEnabled (boolean enabled)
	{
		super.setEnabled (enabled);
		// Enabling the dialog also enables Yes, whatever the current selection.
		getYesButton ().setEnabled (enabled);
	}

	/**
	 * clear the selections
	 */
	public void clearselection ()
	{
		if ( iSmartNameList != null )
		{
			iSmartNameList.clearSelection ();
		}
		if ( iCategoryList != null )
		{
			iCategoryList.clearSelection ();
		}
	}

	@Override
	public void show ()
	{
		if ( isModal () )
		{
			getCancelButton ().setVisible (true);
			// A modal dialog shows the regular-size Yes button next to Cancel.
			getYesButton ().putClientProperty ( "JComponent.sizeVariant", null );
		}
		super.show ();
	}

	@Override
	public void yes ()
	{
		if ( iSmartName == null )
		{
			Msg.error (this, Loc.translate ( "templates.warning.select" ));
		} else
		{
			validate (iSmartName);
		}
		// A modal dialog always closes. A modeless one closes unless its root pane has
		// Window.alternate set to TRUE, and this holds whether or not anything was inserted.
		if ( isModal () || ! Boolean.TRUE.equals (getRootPane ().getClientProperty ( "Window.alternate" )) )
		{
			super.yes ();
		}
	}

	@Override
	public void cancel ()
	{
		// Clearing the selection lets a caller of a modal dialog tell cancel from yes, because
		// getSmartName then returns null.
		iSmartName = null;
		super.cancel ();
	}

	/**
	 * Frees allocated resources.
	 */
	public void BGFree ()
	{
		// The model listener is removed first, so no model event reaches the fields nulled below.
		// After this the dialog must not be shown or given a model again.
		if ( iModel != null )
		{
			iModel.removeSNModelListener (iSNML);
		}
		BG_TFree.BGFree (getContentPane ());
		if ( iSmartNameList != null )
		{
			iSmartNameList.getSelectionModel ().removeListSelectionListener (iLSL);
			// The same handler is also registered as a mouse listener and must be removed from
			// both.
			iSmartNameList.removeMouseListener (iLSL);
			iSmartNameList = null;
		}
		if ( iCategoryBag != null )
		{
			iCategoryBag.BGFree ();
			iCategoryBag = null;
		}
		if ( iSmartNameListModel != null )
		{
			iSmartNameListModel.BGFree ();
			iSmartNameListModel = null;
		}
		if ( iCategoryList != null )
		{
			iCategoryList.getSelectionModel ().removeListSelectionListener (iLSL);
			iCategoryList = null;
		}
		if ( iCategoryListModel != null )
		{
			iCategoryListModel = null;
		}
		iTADescription = null;
		iSmartName = null;
	}


	/**
	 * Builds the dialog's user interface.
	 */
	private void build ()
	{
		iCategoryListModel = new CategoryListModel ();
		iSmartNameListModel = new SmartNameListModel ();
		// Category list.
		iCategoryList = new BG_TTable (iCategoryListModel);
		iCategoryList.getSelectionModel ().addListSelectionListener (iLSL);
		iCategoryList.setSelectionMode (ListSelectionModel.SINGLE_SELECTION);
		// Rows are 4 px taller than the table's default.
		iCategoryList.setRowHeight (iCategoryList.getRowHeight () + 4);
		// rendering of the items
		iCategoryList.getColumnModel ().getColumn (0).setCellRenderer (new CategoryRenderer ());
		iCategoryList.getColumnModel ().getColumn (0).setHeaderValue ( Loc.translate ( "templates.header.category" ) );
		iCategoryList.putClientProperty ( "paintInactiveSelectionBackground", Boolean.TRUE );
		// The category order comes from the bag, so sorting by header click is turned off. The
		// list is not focusable, so keyboard focus stays on the SmartName list.
		iCategoryList.setSortable (0, false);
		iCategoryList.setFocusable (false);
		// SmartName list.
		iSmartNameList = new BG_TListTable (iSmartNameListModel);
		iSmartNameList.selectColumnHeader (0);
		iSmartNameList.getColumnModel ().getColumn (0).setCellRenderer (new SmartNameRenderer ());
		iSmartNameList.getColumnModel ().getColumn (0).setHeaderValue ( Loc.translate ( "templates.header.smartname" ) );
		iSmartNameList.setSelectionMode (ListSelectionModel.SINGLE_SELECTION);
		iSmartNameList.getSelectionModel ().addListSelectionListener (iLSL);
		iSmartNameList.addMouseListener (iLSL);
		iSmartNameList.putClientProperty ( "paintInactiveSelectionBackground", Boolean.TRUE );
		iSmartNameList.setMatcher (0, new SmartNameMatcher ());
		// Refresh action.
		RefreshAction refresh = new RefreshAction ();
		InputMap imap = iSmartNameList.getInputMap (JComponent.WHEN_IN_FOCUSED_WINDOW);
		// Refresh answers the menu shortcut plus R anywhere in the window. F5 is added only off
		// macOS.
		imap.put ( (KeyStroke) refresh.getValue (Action.ACCELERATOR_KEY), "refresh" );
		if ( ! BG_TSystem.MAC_OS_X )
		{
			imap.put ( KeyStroke.getKeyStroke (KeyEvent.VK_F5, 0), "refresh" );
		}
		iSmartNameList.getActionMap ().put ("refresh", refresh);
		// Scroll bars.
		BG_TScrollPane catList = new BG_TScrollPane (iCategoryList);
		// The category column is 150 px wide and never scrolls sideways.
		catList.setPreferredWidth (150);
		catList.setHorizontalScrollBarPolicy (JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		JScrollPane templList = new BG_TScrollPane (iSmartNameList);
		// Description area and scroll bars.
		iTADescription = new JTextArea (3, 20);
		iTADescription.setOpaque (false);
		iTADescription.setLineWrap (true);
		iTADescription.setWrapStyleWord (true);
		iTADescription.setEditable (false);
		iTADescription.putClientProperty ( "JComponent.sizeVariant", "small" );
		final JScrollPane scrollableDescription = new JScrollPane (iTADescription);
		scrollableDescription.getViewport ().setOpaque (false);
		scrollableDescription.setOpaque (false);
		// Build main dialog.
		JPanel splitter = new JPanel (new BorderLayout (7, 7));
		splitter.add (catList, BorderLayout.WEST);
		splitter.add (templList, BorderLayout.CENTER);
		JPanel top = new JPanel (new BorderLayout ());
		top.add (splitter, BorderLayout.CENTER);
		top.add (scrollableDescription, BorderLayout.SOUTH);
		setContent (top);

		// Button.
		JButton refreshButton = new JButton (refresh);
		if ( ! isModal () )
		{
			refreshButton.putClientProperty ( "JComponent.sizeVariant", "small" );
			getYesButton ().putClientProperty ( "JComponent.sizeVariant", "small" );
			getYesButton ().setText (Loc.translate (  "templates.button.insert" ));
		}
		// Yes stays disabled until the selection handler sees an acceptable SmartName.
		getYesButton ().setEnabled (false);
		getYesButton ().setVisible (true);
		addActionButton (refreshButton);
		if ( isModal () )
		{
			getCancelButton ().setVisible (true);
		}
		// Create the borders
		if ( BG_TSystem.MAC_OS_X )
		{
			splitter.setBorder (new EmptyBorder (10, 10, 0, 10));
			scrollableDescription.setBorder (BG_TBorderFactory.createTitledBorder (
			        Loc.translate (  "templates.title.description" )));
		} else
		{
			splitter.setBorder (new EmptyBorder (7, 7, 0, 7));
			scrollableDescription.setBorder (new CompoundBorder (new EmptyBorder (2, 5, 5, 5),
			        BG_TBorderFactory.createTitledBorder (Loc.translate (  "templates.title.description" ))));
		}
		if ( ! isModal () )
		{
			setContentInsets (new Insets (0, 0, 0, 0));
			setOptionPaneInsets (new Insets (0, 5, 5, 5));
		} else
		{
			Insets contentInsets = getContentInsets ();
			Insets optionPaneInsets = getOptionPaneInsets ();
			contentInsets.top = optionPaneInsets.top;
			// The content sits 5 px inside the option pane on the left and right, with no bottom
			// gap. For example, an option pane left inset of 12 gives a content left inset of 7.
			contentInsets.left = optionPaneInsets.left - 5;
			contentInsets.bottom = 0;
			contentInsets.right = optionPaneInsets.right - 5;
			setContentInsets (contentInsets);
		}
		// Packing comes before loading the data, so the preferred size does not depend on the list
		// contents.
		pack ();
		buildSmartNames ();
		if ( ! isModal () )
		{
			getRootPane ().getInputMap (JComponent.WHEN_IN_FOCUSED_WINDOW).put (
			        KeyStroke.getKeyStroke (KeyEvent.VK_W, Toolkit.getDefaultToolkit ().getMenuShortcutKeyMask ()),
			        "close");
		}
		getRootPane ().getInputMap (JComponent.WHEN_IN_FOCUSED_WINDOW).put (KeyStroke.getKeyStroke (KeyEvent.VK_ESCAPE, 0), "close");
		// Escape closes the dialog in both modes. Menu shortcut plus W closes it only when
		// modeless.
		getRootPane ().getActionMap ().put ("close", new CloseWindowAction ());
		// This overrides the table's own Enter binding while the SmartName list has focus.
		iSmartNameList.getInputMap (JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put (KeyStroke.getKeyStroke (KeyEvent.VK_ENTER, 0, false), "nop");

		iSmartNameList.requestFocusInWindow ();
	}

	/**
	 * Validates a SmartName. In a modeless dialog the selected SmartName is
	 * inserted through the model.
	 * 
	 * @param templ the selected SmartName
	 */
	private void validate (SmartName templ)
	{
		if ( templ == null )
		{
			Msg.error (
			        this, 
			        Loc.translate ( "templates.error.select" ) 
			);
		} else
		{
			{
				// A modal dialog inserts nothing itself. Its caller reads getSmartName after it
				// closes.
				if ( ! isModal () )
				{
					iModel.InsertSN (templ);
				}
			}
		}
	}

	/**
	 * Builds, sorts and relists dynamically the SmartNames.
	 */
	private void buildSmartNames ()
	{
		// If the model returns null, the bag and both lists keep their previous contents.
		SortVector snames = iModel.GetSmartNames ();
		if ( snames != null )
		{
			if ( iCategoryBag == null )
			{
				iCategoryBag = new CategoryBag ();
			} else
			{
				iCategoryBag.clear ();
			}
			Enumeration<?> en = snames.elements ();
			while ( en.hasMoreElements () )
			{
				SmartName data = (SmartName) en.nextElement ();
				iCategoryBag.addCategory (data);
			}
			iCategoryBag.sort ();
			iSmartNameListModel.changed ();
			iCategoryListModel.changed ();
			// Every rebuild resets the category to the first sorted row. The category selection
			// handler then loads that row's SmartNames.
			iCategoryList.getSelectionModel ().setSelectionInterval (0, 0);
		}
	}

	/**
	 * Returns the selected catergory value.
	 *
	 * @return the selected catergory value
	 */
	private Object getSelectedCategoryValue ()
	{
		// Read the current category.
		Object category = null;
		int selectedRow = iCategoryList.getSelectedRow ();
		if ( selectedRow >= 0 )
		{
			category = iCategoryList.getModel ().getValueAt (selectedRow, 0);
		}
		return category;
	}

	/**
	 * Selects the specified category and warrant its visibility whenever
	 * possible
	 *
	 * @param inCategory the selected category, might be unavailable
	 */
	private void selectCategoryValue (Object inCategory)
	{
		int categoryIndex = -1;
		if ( inCategory != null )
		{
			int categoryCount = iCategoryListModel.getRowCount ();
			for ( int index = 0; index < categoryCount; index ++ )
			{
				// Every row in range holds a non-null String, so equals is safe to call here.
				if ( iCategoryListModel.getValueAt (index, 0).equals (inCategory) )
				{
					categoryIndex = index;
					break;
				}
			}
		}
		if ( categoryIndex >= 0 )
		{
			iCategoryList.getSelectionModel ().setSelectionInterval (categoryIndex, categoryIndex);
			iCategoryList.ensureRowIsVisible (categoryIndex);
		} else
		{
			iCategoryList.clearSelection ();
		}

	}


	/**
	 * A simple categories list model. Needs to reread the data box whenever
	 * data has changed.
	 */
	private class CategoryListModel extends AbstractTableModel
	{
		/**
		 * Called whenever the model has changed.
		 */
		public void changed ()
		{
			fireTableDataChanged ();
		}

		// ----
		// AbstractTableModel overwritten methods.
		//
		@Override
		public int getRowCount ()
		{
			if ( iCategoryBag == null )
			{
				return 0;
			} else
			{
				return iCategoryBag.size ();
			}
		}

		@Override
		public int getColumnCount ()
		{
			return 1;
		}

		@Override
		public Object getValueAt (int rowIndex, int columnIndex)
		{
			if ( iCategoryBag == null )
			{
				return null;
			} else
			{
				return iCategoryBag.getElementAt (rowIndex);
			}
		}
	}

	/**
	 * A simple SmartName list data model, with a method for finding the
	 * position of a given entry.
	 */
	private class SmartNameListModel extends AbstractTableModel
	{
		/** The model data content. */
		private SortVector iData = null;

		/**
		 * Changes the data content.
		 *
		 * @param data the new data content
		 */
		public void setData (SortVector data)
		{
			// This does not notify the table. Callers must follow it with changed().
			iData = data;
		}

		/**
		 * Checks whether the data content holds a given template.
		 *
		 * @param temp the template to check
		 *
		 * @return the index position of the template in the data content,
		 *         <i>-1</i> if not
		 */
		public int contains (SmartName temp)
		{
			// Returns -1 when there is no data. Entries are compared with equals.
			if ( iData == null )
			{
				return - 1;
			}
			int result = - 1;
			for ( int i = 0; i < iData.size (); i ++ )
			{
				SmartName templ = (SmartName) iData.elementAt (i);
				if ( templ.equals (temp) )
				{
					result = i;
					break;
				}
			}
			return result;
		}

		/**
		 * Called whenever the model has changed.
		 */
		public void changed ()
		{
			fireTableDataChanged ();
		}

		/**
		 * Frees allocated resources.
		 */
		public void BGFree ()
		{
			if ( iData != null )
			{
				iData.clear ();
			}
			iData = null;
		}

		// ----
		// AbstractTableModel overwritten methods.
		//
		@Override
		public int getRowCount ()
		{
			if ( iData == null )
			{
				return 0;
			}
			return iData.size ();
		}

		@Override
		public int getColumnCount ()
		{
			return 1;
		}

		@Override
		public Object getValueAt (int rowIndex, int columnIndex)
		{
			if ( iData == null )
			{
				return null;
			} else
			{
				// Out of range rows read as null, which the renderer shows as empty.
				if ( rowIndex >= 0 && rowIndex < iData.size () )
				{
					return iData.elementAt (rowIndex);
				} else
				{
					return null;
				}
			}
		}
	}

	/**
	 * Model events listener methods implementations.
	 */
	private class SmartNameModelHandler implements SN_IModelListener
	{
		@Override
		public void SmartNameSelected (SmartName templ)
		{
			// The SmartName is selected only if it is in the category shown now. Otherwise the
			// event is ignored.
			int index = iSmartNameListModel.contains (templ);
			if ( index != - 1 )
			{
				iSmartNameList.getSelectionModel ().setSelectionInterval (index, index);
				iSmartNameList.ensureRowIsVisible (index);
			}
		}

		@Override
		public void SmartNameInserted (SmartName sn, int id)
		{
		}

		/**
		 * The argument is not used. The model is asked again, and the list is repainted so the
		 * renderer re-greys URL rows.
		 */
		@Override
		public void URLAllowed (boolean allowed)
		{
			iSmartName = null;
			boolean enabled = false;
			int selectedRow = iSmartNameList.getSelectedRow ();
			if ( selectedRow >= 0 )
			{
				iSmartName = ( SmartName ) iSmartNameList.getModel ().getValueAt (
				        selectedRow, 0);
			}
			if ( iSmartName != null )
			{
				if ( iSmartName.getType () != T_TName.sURL )
				{
					enabled = true;
				} else
				{
					enabled = iModel.IsURLAllowed ();
				}
				getYesButton ().setEnabled (enabled);
			} else
			{
				getYesButton ().setEnabled (false);
			}
			iSmartNameList.repaint ();
		}
		@Override
		public void TNameChanged(T_TName tname) 
		{
			// A new name set rebuilds the bag and moves the category selection back to the first
			// row.
			buildSmartNames();
		}
	}

	/**
	 * List selection events listener methods implementations.
	 */
	private class ListSelectionHandler extends MouseAdapter implements ListSelectionListener
	{
		@Override
		public void valueChanged (ListSelectionEvent ev)
		{
			// Intermediate drag events are ignored, so the lists are reloaded once per final
			// selection.
			if ( ev.getValueIsAdjusting () )
			{
				return;
			}
			Object source = ev.getSource ();
			// Category list selection.
			if ( source == iCategoryList.getSelectionModel () )
			{
				String cat = null;
				int selectedRow = iCategoryList.getSelectedRow ();
				if ( selectedRow >= 0 )
				{
					// Category values are always the Strings stored by the bag.
					cat = (String) iCategoryListModel.getValueAt (selectedRow, 0);
				}
				if ( cat == null )
				{
					iSmartNameListModel.setData (null);
				} else
				{
					iSmartNameListModel.setData (iCategoryBag.getCategory (cat));
				}
				iSmartNameListModel.changed ();
				// Switching category drops the SmartName selection and the description, so a
				// SmartName from the old category can never be validated.
				iSmartNameList.clearSelection ();
				iSmartName = null;
				iTADescription.setText ("");
			} else if ( source == iSmartNameList.getSelectionModel () )
			{ // SmartName selection.
				boolean enabled = false;
				iSmartName = null;
				int selectedRow = iSmartNameList.getSelectedRow ();
				if ( selectedRow >= 0 )
				{
					iSmartName = ( SmartName ) iSmartNameList.getModel ().getValueAt (
					        selectedRow, 0);
				}
				if ( iSmartName != null )
				{
					// URL SmartNames are accepted only while the model allows URLs. All other
					// types are always accepted.
					if ( iSmartName.getType () != T_TName.sURL )
					{
						enabled = true;
					} else
					{
						enabled = iModel.IsURLAllowed ();

					}
					String description = iSmartName.getDescription ();
					if ( description != null )
					{
						iTADescription.setText (description);
					} else
					{
						iTADescription.setText ("");
					}
					getYesButton ().setEnabled (enabled);
				} else
				{
					getYesButton ().setEnabled (false);
					iTADescription.setText ("");
				}
			}
		}

		@Override
		public void mouseClicked (MouseEvent ev)
		{
			// Only a left double-click inserts, and only when Yes is enabled, so a disallowed URL
			// item cannot be inserted this way.
			if ( ev.getButton () == MouseEvent.BUTTON1 && ev.getClickCount () == 2 )
			{
				// Insert template directly.
				if ( getYesButton ().isEnabled () )
				{
					getYesButton ().doClick ();
				}
			}
		}

	}

	/**
	 * A class to build all categories and their content.
	 */
	private class CategoryBag
	{
		/** The list of sorted categories. */
		private SortVector iCategoriesSorted = new SortVector (new StringCompareCaseInsensitive ());

		/** The categories and their related elements. */
		private Hashtable<String, SortVector> iCategories = new Hashtable<String, SortVector> ();
		/**
		 * Constructs a new category bag.
		 */
		public CategoryBag ()
		{
		}

		/**
		 * Adds a new SmartName: we add it in the proper category.
		 *
		 * @param inSmartName the new SmartName to add
		 */
		public void addCategory (SmartName inSmartName)
		{
			// A SmartName without a category goes under "misc".
			String category = inSmartName.getCategory ();
			if ( category == null )
			{
				category = "misc";
			}
			// Categories are keyed by their translated label. When the translation returns the key
			// itself, the raw name is used, so "foo" with no entry is listed as "foo". Two raw
			// names with the same label share one entry.
			String loc = SN_TLoc.translate (  "templates.categories." + category); 
			if ( loc.equals ( "templates.categories." + category ) )
			{
				loc = category;
			} 
			// category exists already. Adds the SmartName to the list.
			if ( iCategoriesSorted.contains (loc) )
			{
				SortVector templates = iCategories.get (loc);
				templates.addElement (inSmartName);
				// Each category vector is re-sorted after every add, so it is always in
				// SmartNameCompare order.
				templates.Sort ();
			} else
			{
				// Create a new category and its string entries.
				SortVector templates = new SortVector (new SmartName.SmartNameCompare ());
				templates.addElement (inSmartName);
				iCategories.put (loc, templates);
				iCategoriesSorted.addElement (loc);
			}
			// Add the template to the "all" category, create it if not existent
			// yet.
			if ( iCategoriesSorted.contains (sAllCat) )
			{
				SortVector alltemplates = iCategories.get (sAllCat);
				alltemplates.addElement (inSmartName);
				alltemplates.Sort ();
			} else
			{
				SortVector alltemplates = new SortVector (new SmartName.SmartNameCompare ());
				alltemplates.addElement (inSmartName);
				iCategoriesSorted.addElement (sAllCat);
				iCategories.put (sAllCat, alltemplates);
			}
		}

		/**
		 * Sorts the categories.
		 */
		public void sort ()
		{
			// Only the category names are sorted here, case-insensitively. Each category's
			// contents are already kept sorted.
			iCategoriesSorted.Sort ();
		}

		/**
		 * Returns the category text at index
		 *
		 * @param i the index of the desired category
		 *
		 * @return the category text
		 */
		public String getElementAt (int i)
		{
			if ( i >= 0 && i < iCategoriesSorted.size () )
			{
				return (String) iCategoriesSorted.elementAt (i);
			} else
			{
				return null;
			}
		}

		/**
		 * Returns the category at loc.
		 *
		 * @param loc the category entry
		 *
		 * @return the corresponding category.
		 */
		public SortVector getCategory (String loc)
		{
			return iCategories.get (loc);
		}

		/**
		 * Returns the categories list size.
		 *
		 * @return the categories list size
		 */
		public int size ()
		{
			return iCategoriesSorted.size ();
		}

		/**
		 * Clears the category list.
		 */
		public void clear ()
		{
			iCategoriesSorted.removeAllElements ();
			iCategories.clear ();
		}

		/**
		 * Frees allocated resources.
		 */
		public void BGFree ()
		{
			iCategoriesSorted.removeAllElements ();
			iCategoriesSorted = null;
			iCategories.clear ();
			iCategories = null;
		}
	}

	/**
	 * Category renderer that follows the table's enabled state.
	 */
	private class CategoryRenderer extends BG_TSourceListTableCellRenderer
	{
		/**
		 * Constructor.
		 */
		public CategoryRenderer ()
		{
			super (new CategoryFormatter ());
		}

		// ----
		// BG_TSourceListTableCellRenderer overwritten method.
		//
		@Override
		public Component getTableCellRendererComponent (JTable table, Object value, boolean isSelected,
		        boolean hasFocus, int row, int column)
		{
			Component component = super.getTableCellRendererComponent (table, value, isSelected, hasFocus, row, column);
			component.setEnabled (table.isEnabled ());
			return component;
		}
	}

	/**
	 * Category formatter class.
	 */
	private class CategoryFormatter implements BG_IFormatter
	{
		@Override
		public String getString (Object inObject)
		{
			return (String) inObject;
		}
	}

	/**
	 * SmartName formatter.
	 */
	private class SmartNameFormatter implements BG_IFormatter
	{
		@Override
		public String getString (Object inObject)
		{
			String text;
			if ( inObject == null )
			{
				text = "";
			} else
			{
				text = SN_TLoc.translate ( ( ( SmartName ) inObject ).getLoc () );
			}
			return text;
		}
	}

	/**
	 * SmartName matcher class.
	 */
	private class SmartNameMatcher implements Comparator<Object>
	{
		private SmartNameFormatter mFormatter = new SmartNameFormatter ();

		@Override
		public int compare (Object o1, Object o2)
		{
			// Matching compares the displayed, translated text with the typed string, ignoring
			// case. The second argument must be a String.
			return String.CASE_INSENSITIVE_ORDER.compare (mFormatter.getString (o1), (String) o2);
		}
	}

	/**
	 * SmartName renderer that greys out URL SmartNames when URLs are not
	 * allowed.
	 */
	private class SmartNameRenderer extends BG_TDefaultTableCellRenderer
	{
		// ----
		// BG_TDefaultTableCellRenderer renderer overwritten method.
		//
		@Override
		public Component getTableCellRendererComponent (JTable table, Object value, boolean isSelected,
		        boolean hasFocus, int row, int column)
		{
			SmartName smartName = (SmartName) value;
			String text;
			if ( smartName == null )
			{
				text = "";
			} else
			{
				text = SN_TLoc.translate (  smartName.getLoc () );
			}
			super.getTableCellRendererComponent (table, text, isSelected, hasFocus, row, column);
			// A selected row is always drawn enabled so it stays readable. Unselected URL rows are
			// greyed while URLs are not allowed.
			if ( isSelected )
			{
				setEnabled (true);
			} else
			{
				boolean enabled = false;
				// An empty cell is drawn enabled.
				if ( smartName == null || smartName.getType () != T_TName.sURL )
				{
					enabled = true;
				} else
				{
					enabled = iModel.IsURLAllowed ();
				}
				setEnabled (enabled);
			}

			return this;
		}
	}

	/**
	 * Refresh action.
	 */
	private class RefreshAction extends AbstractAction
	{

		/**
		 * Constructs a new refresh action.
		 */
		public RefreshAction ()
		{
			putValue (Action.NAME, Loc.translate (  "templates.button.refresh" ) );
			// The menu shortcut mask is Command on macOS and Control elsewhere.
			putValue (Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke (KeyEvent.VK_R, Toolkit.getDefaultToolkit ()
			        .getMenuShortcutKeyMask ()));
		}

		// ----
		// AbstractAction overwritten methods.
		//

		@Override
		public void actionPerformed (ActionEvent e)
		{
			BGUtilities.setGlobalBusyOn (SN_TDlg.this);
			// The category is captured before the reload and restored after it, because a rebuild
			// moves the selection back to the first row.
			Object category = getSelectedCategoryValue ();
			T_TName  tname = iModel.GetTName ();
			tname.RecallVariableSets ( Finder.getConfigServer () );
			// The dialog's model listener rebuilds the lists when TNameChanged is delivered.
			iModel.SetTName ( tname );
			selectCategoryValue (category);
			BGUtilities.setGlobalBusyOff (SN_TDlg.this);
		}
	}

	/**
	 * The way to close the dialog gracefully.
	 *
	 */
	private class CloseWindowAction extends AbstractAction
	{
		@Override
		public void actionPerformed (ActionEvent e)
		{
			if ( isModal () )
			{
				if ( getCancelButton ().isVisible () && getCancelButton ().isEnabled () )
				{
					// The cancel button's own handling is used, with a 100 ms visible press, and
					// only when that button is shown and enabled.
					getCancelButton ().doClick (100);
				}
			} else
			{
				// A modeless dialog has no cancel button to click, so it cancels directly.
				cancel ();
			}
		}
	}

	/**
	 * Forgets a dialog in the per owner registry once it is closed.
	 *
	 */
	private static class WindowClosedHandler extends WindowAdapter
	{
		/**
		 * Removes the closed dialog from the per owner registry.
		 */
		@Override
		public void windowClosed (WindowEvent e)
		{
			Object source = e.getSource ();
			if ( source instanceof SN_TDlg )
			{
				SN_TDlg dialog = (SN_TDlg) source;
				// The registry is keyed by owner, so closing a dialog frees its owner's slot for
				// the next showDialog call.
				sDialogs.remove (dialog.getOwner ());
				if ( dialog.iModel != null )
				{
					// Detaching the listener here keeps a closed dialog from receiving model
					// events.
					dialog.iModel.removeSNModelListener (dialog.iSNML);
				}
			}
		}
	}


}
