/*
 * Edits a node's rows of attribute name/value pairs in a two-column table whose model reads and
 * writes the node directly. Column 0 picks an attribute from the node's attribute list through a
 * combo. Column 1 edits the value, either with a combo of the allowed values or with a text field
 * whose name model depends on the attribute type. drawComponents lays out the table with +/-
 * buttons below it; add and remove change the node and then fire table events so the view
 * refreshes. The constructor builds the table and scroll pane that drawComponents places.
 */
package com.dorviza.wf.ui.plugin.param;

import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.general.BG_TTextPaneScrollPane;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TLabel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTextField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.WCWF_TSmartCombo;
import com.dorviza.webcenter.wfe.shared.Loc;
import com.dorviza.webcenter.wfe.ui.list.WCWF_TActions;
import com.dorviza.wf.route.WCWF_TProjectAttributeWrapper;
import com.dorviza.wf.ui.plugin.model.WCWF_TWCAutoNode;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractCellEditor;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;

public class WCWF_TMultiAttributesPanel extends JPanel {

	final WCWF_TWCAutoNode iNode;
	/**
	 * All selectable attributes, fetched once in the constructor; its length is the most rows the
	 * + button allows.
	 */
	WCWF_TProjectAttributeWrapper[] attributes;
	JTable table;
	JScrollPane scroll;
	TGC_TComboBox combo;
	JButton add;
	JButton remove;

	public WCWF_TMultiAttributesPanel(WCWF_TWCAutoNode iNode) {
		this.iNode = iNode;
		// creating the combo box for selection the name of attributes.
		attributes = iNode.getAttributeList();
		// ids and locs are parallel arrays: the combo shows locs[s] as the label for ids[s].
		Vector<WCWF_TProjectAttributeWrapper> ids = new Vector<WCWF_TProjectAttributeWrapper>(
				attributes.length);
		String[] locs = new String[attributes.length];
		for (int s = 0; s < attributes.length; s++) {
			ids.add(attributes[s]);
			locs[s] = attributes[s].getLocName();
		}
		combo = new TGC_TComboBox(null, null, ids, locs);

		// The model keeps no copy of its own; each row count, value and change goes straight to
		// iNode.
		table = new JTable(new AbstractTableModel() {

			@Override
			public Object getValueAt(int rowIndex, int columnIndex) {
				if (columnIndex == 0)
					return iNode.attributeAtIndex(rowIndex);
				return iNode.attributeValueAtIndex(rowIndex);
			}

			@Override
			public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
				// Column 0 only accepts wrapper values and fires a row update only when the node
				// reports that it accepted the change. If the node throws, the translated
				// exception message is shown instead.
				if (columnIndex == 0) {
					// changing attribute.
					if (aValue instanceof WCWF_TProjectAttributeWrapper) {
						WCWF_TProjectAttributeWrapper wrapper = (WCWF_TProjectAttributeWrapper) aValue;
						try {
							if (iNode.setAttributeAtIndex(rowIndex, wrapper)) {
								AbstractTableModel model = (AbstractTableModel) table
										.getModel();
								model.fireTableRowsUpdated(rowIndex, rowIndex);
							}
						} catch (Exception e) {
							// show message that attribute cannot be changed.
							JOptionPane.showMessageDialog(
									WCWF_TMultiAttributesPanel.this, Loc
											.translate(e.getMessage()));
							e.printStackTrace();
						}
					}
				} else
					iNode.setAttributeValueAtIndex(rowIndex, (String) aValue);
			}

			@Override
			public int getRowCount() {
				return iNode.getNumberOfAttributes();
			}

			@Override
			public int getColumnCount() {
				return 2;
			}

			// The column class is taken from row 0's value, and it decides which of the default
			// editors and renderers registered below the cells use.
			@Override
			public Class getColumnClass(int c) {
				return getValueAt(0, c).getClass();
			}

			@Override
			public boolean isCellEditable(int rowIndex, int columnIndex) {
				return true; // user can choose attribute name & value.
			}

			@Override
			public String getColumnName(int column) {
				if (column == 0)
					return iNode.getColumnName();
				return "Value";
			}
		});

		table.getSelectionModel().setSelectionMode(
				ListSelectionModel.SINGLE_SELECTION);
		// These class-keyed editors match getColumnClass: wrapper cells edit through the attribute
		// combo, and String cells through AttributeValueEditor.
		table.setDefaultEditor(WCWF_TProjectAttributeWrapper.class,
				new DefaultCellEditor(combo));
		table.setDefaultEditor(String.class, new AttributeValueEditor());
		table.setDefaultRenderer(String.class, new AttributeValueRenderer());
		table.setCellSelectionEnabled(false);
		table.setRowSelectionAllowed(true);
		// A row height of 30 gives the text-field and combo editors room to display.
		table.setRowHeight(30); // for component rendering.
		scroll = new JScrollPane(table);
	}

	/**
	 * Rebuilds the layout on each call: the scroll pane gets all the extra space (weights 1), and
	 * the button row sits beneath it at gridy 1 with no vertical weight.
	 */
	public void drawComponents() {
		removeAll();
		setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1;
		gbc.weighty = 1;
		add(scroll, gbc);

		JPanel buttons = new JPanel();
		gbc = new GridBagConstraints();
		gbc
				.gridx = 0;
		gbc
				.gridy = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.WEST;
		add(buttons, gbc);
		add = new JButton("+");
		buttons.add(add);
		add.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				add();
			}
		});
		remove = new JButton("-");
		buttons.add(remove);
		remove.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				remove();
			}
		});
		// When the node offers no attributes, both buttons start disabled because there is nothing
		// to add or remove.
		if (iNode.getAttributeList().length <= 0) {
			add
					.setEnabled(false);
			remove
					.setEnabled(false);
		}
	}

	/**
	 * Any edit in progress is committed first, so its value lands on the node before the rows
	 * change. The insert event names the last index: going from 2 rows to 3 fires row 2. With 4
	 * attributes available, adding the 4th row disables +.
	 */
	private void add() {
		if (table.isEditing())
			table.getCellEditor().stopCellEditing();
		iNode.addAttribute();
		if (table != null) {
			AbstractTableModel model = (AbstractTableModel) table.getModel();
			model.fireTableRowsInserted(iNode.getNumberOfAttributes() - 1,
					iNode.getNumberOfAttributes() - 1);
		}
		if (iNode.getNumberOfAttributes() == attributes.length)
			add
					.setEnabled(false);
		remove
				.setEnabled(true);
	}

	/**
	 * Only the selected row is removed. Its pending edit is cancelled rather than committed
	 * because the row is going away. Afterwards + is always re-enabled, and - is disabled once no
	 * rows remain.
	 */
	private void remove() {
		if (table.getSelectedRowCount() > 0) {
			int row = table.getSelectedRow();
			if (table.isEditing())
				table.getCellEditor().cancelCellEditing();
			iNode.removeAttribute(row);
			AbstractTableModel model = (AbstractTableModel) table.getModel();
			model.fireTableRowsDeleted(row, row);
		}
		if (iNode.getNumberOfAttributes() == 0)
			remove
					.setEnabled(false);
		add
				.setEnabled(true);
	}

	/**
	 * Commits a pending cell edit so that a value still being typed reaches the node when OK is
	 * pressed.
	 */
	public void notifyOK() {
		if (table.isEditing())
			table.getCellEditor().stopCellEditing();
	}

	//////////////////////////////////////////////////////////////
	// component creation
	//////////////////////////////////////////////////////////////
	class AttributeValueEditor extends AbstractCellEditor implements
			TableCellEditor {

		/**
		 * Holds the component built most recently by getTableCellEditorComponent;
		 * getCellEditorValue reads the result back from it.
		 */
		JComponent newComponent;

		@Override
		public Object getCellEditorValue() {
			// The value is read according to the editor's kind: the combo's selected item, or the
			// model string of the text field inside the scroll pane. Any other component yields
			// "".
			if (newComponent instanceof WCWF_TSmartCombo) {
				WCWF_TSmartCombo combo = (WCWF_TSmartCombo) newComponent;
				return combo.getCombo().getSelectedItem();
			} else if (newComponent instanceof BG_TTextPaneScrollPane) {
				Component c = ((BG_TTextPaneScrollPane) newComponent)
						.getViewport().getView();
				if (c instanceof SN_TTextField) {
					String str = ((SN_TTextField) c).getModelString();
					return str;
				} else
					return ""; // shouldn't happen
			} else
				return ""; // shouldn't happen
		}

		@Override
		public Component getTableCellEditorComponent(JTable table,
				Object value, boolean isSelected, int row, int column) {
			// An attribute whose restricted set has more than one entry gets a combo of those
			// strings, with each string as both id and label. A null, empty or one-entry set gets
			// a free text field instead.
			WCWF_TProjectAttributeWrapper attr = iNode.attributeAtIndex(row);
			T_TName tname = tnameForRow(row);
			SN_TModel model = new SN_TModel(tname);
			List<String> rSet = attr.getRestrictedSet();
			if ((rSet != null)
					&& (rSet.size() > 1)) {
				Vector<String> ids = new Vector<String>(rSet.size());
				String[] locs = new String[rSet.size()];
				for (int j = 0; j < rSet.size(); j++) {
					ids.add(rSet.get(j));
					locs[j] = rSet.get(j);
				}
				newComponent = new WCWF_TSmartCombo(null, null, ids, locs,
						model.GetTName());
				((WCWF_TSmartCombo) newComponent).getCombo().setSelectedItem(
						value);
				((WCWF_TSmartCombo) newComponent)
						.setIllegalCharacterSet(new char[0]);
			} else {
				SN_TTextField tf = new SN_TTextField(model, true, true);
				if (value != null)
					tf.setText(value.toString());
				tf.SetSNEnabled(true);
				// The text field is editable only while the application's actions are in setup
				// mode.
				boolean isEnabled = iNode.getContext().getApplicationHandler().iActions.sMode == WCWF_TActions.sSetupMode;
				tf.setEnabled(isEnabled);
				newComponent = tf.GetScrollPane();
			}
			return newComponent;
		}

	}

	/**
	 * Attributes of type "DATETIME" use the node's date name, and all others use its general name.
	 * The editor and the renderer both call this, so a row is shown and edited with the same name
	 * model.
	 */
	private T_TName tnameForRow(int row) {
		WCWF_TProjectAttributeWrapper attr = iNode.attributeAtIndex(row);
		T_TName tname;
		if (attr.getType().equals("DATETIME"))
			tname = iNode.getDateTName();
		else
			tname = iNode.getTName();
		return tname;
	}

	/**
	 * The default renderer works out the cell text, and only that text is copied into a new
	 * SN_TLabel built from the row's name model; the label that is returned is the new one.
	 */
	class AttributeValueRenderer extends DefaultTableCellRenderer {
		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			JLabel origlabel = (JLabel) super.getTableCellRendererComponent(
					table, value, isSelected, hasFocus, row, column);
			SN_TLabel label = new SN_TLabel(new SN_TModel(tnameForRow(row)));
			label
					.setText(origlabel.getText());
			return label;
		}
	}
}
