/*
 * Shows and edits the output name of each route rule in a table column. Rendering reuses a cached
 * WFE_TRouteOutputWrapper per rule, registers the change listener the first time a rule is seen,
 * and starts editing when a cell is both selected and focused. Editing builds a fresh editable
 * combo box listing each distinct output name of the attribute's rules, with the localized error
 * output last. actionPerformed writes the chosen name back to the edited rule, and that rule is
 * the editor value.
 */
package com.dorviza.wf.ui.plugin.route;

import com.ralletor.bg.core.server.Localization.Loc;
import com.dorviza.wf.route.WFR_TRouteAttribute;
import com.dorviza.wf.route.WFR_TRouteRule;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.AbstractCellEditor;
import javax.swing.Box;
import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class WFE_TRouteTableOutputCellRenderer extends AbstractCellEditor implements TableCellEditor, TableCellRenderer, ActionListener
{    
    /**
     * A rule's presence here also marks that mListener was registered on it, so registration
     * happens once per rule for this instance.
     */
    private Hashtable<WFR_TRouteRule, WFE_TRouteOutputWrapper> mRenderCache = new Hashtable<WFR_TRouteRule, WFE_TRouteOutputWrapper>();   
	private static final long serialVersionUID = 1L;
	private WFR_TRouteAttribute mAttribute;
	private WFR_TRouteRule mRule = null;
    private JComboBox mOutputBox = null;
    private WFR_TRouteRule.WFR_TRouteRuleChanged mListener =  null;
	
	public WFE_TRouteTableOutputCellRenderer(WFR_TRouteAttribute inAttribute, WFR_TRouteRule.WFR_TRouteRuleChanged inListener)
	{
		mAttribute = inAttribute;
		mListener = inListener; 
	}

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
    	// Non-rule values are logged to standard output and produce a null component.
    	if (!(value instanceof WFR_TRouteRule))
    	{
    		System.out.println("WFE_TRouteTableCellRenderer: We expect rules as values!");
    		return null;
    	}
    	WFR_TRouteRule theRule = (WFR_TRouteRule)value;
    	WFE_TRouteOutputWrapper theOutputWrapper = mRenderCache.get(theRule);
		if (theOutputWrapper == null)
		{
			theOutputWrapper = new WFE_TRouteOutputWrapper (theRule);
			theRule.registerListener(mListener);
			// The row height is fitted to the wrapper once, when it is first created; for example,
			// a preferred height of 22 with a row margin of 1 gives a row of 23.
			table.setRowHeight(row, theOutputWrapper.getBox().getPreferredSize().height + table.getRowMargin());
			mRenderCache.put(theRule, theOutputWrapper);
		}
		else
		{
			// Existing wrappers are refreshed so a name changed elsewhere shows up on repaint.
			theOutputWrapper.update ();
		}
    	
		Box theBox = theOutputWrapper.getBox();
	    WFE_TRouteTableRuleCellRenderer.decorateForRendering(theBox, table, isSelected, hasFocus);
	    
	    final JTable theTable = table;
	    final int theRow = row;
	    final int theCol = column;
	    // editCellAt is posted with invokeLater, so it runs on the event thread after this
	    // rendering call has returned.
	    if (hasFocus && isSelected)
	    {
		    // start editing the focused, selected cell
		    Runnable theRunnable = new Runnable ()
		    {
		    	@Override
		    	public void run() 
		    	{
		    		theTable.editCellAt (theRow, theCol);
		    	}
		    };
		    SwingUtilities.invokeLater(theRunnable);
	    }
		return theBox;
    }
    
    
    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
    {
    	if (!(value instanceof WFR_TRouteRule))
    	{
    		System.out.println("WFE_TRouteTableCellRenderer: We expect rules as values!");
    		return null;
    	}
    	mRule = (WFR_TRouteRule)value;
    	
    	String theOutputName = mRule.getOutputName();
		// A new combo box is built on every edit, so the choices reflect the attribute's current
		// rules.
		mOutputBox = new JComboBox ();
		mOutputBox.removeAllItems();
	    // Each distinct output name is added once and the error name is skipped; for example,
	    // rules named A, B, A, Error give A and B, with Error appended below.
	    for (int i=0;i<mAttribute.getRulesCount ();i++)
	    {
	    	if (!contains(mOutputBox.getModel(), mAttribute.getRule (i).getOutputName()) 
	    		&& !mAttribute.getRule (i).getOutputName().equals(Loc.translate("route.outputs.error")))
	    	{
	    		mOutputBox.addItem(mAttribute.getRule (i).getOutputName());
	    	}
	    }
		mOutputBox.addItem(Loc.translate("route.outputs.error"));
	    
	    // Editable so a new output name can be typed in as well as picked.
	    mOutputBox.setEditable(true);
	    // The selection is made before the action listener is added, so this initial selection
	    // does not write back to the rule.
	    mOutputBox.setSelectedItem(theOutputName);
	    mOutputBox.setRenderer(new WFE_TRouteOutputComboBoxRenderer ());
	    mOutputBox.addActionListener(this);
	    
	    Box theBox = Box.createHorizontalBox();
	    theBox.add(mOutputBox);

	    WFE_TRouteTableRuleCellRenderer.decorateForRendering(theBox, table, true, true);
	    Runnable theInitialFocusRunnable = new Runnable()
	    {
	        @Override
	        public void run()
	        {
	        	// The cast relies on the combo box editor being a text field. Placing the caret at
	        	// 0 and moving it to the end selects the whole text.
	        	JTextField theTextField = (JTextField)mOutputBox.getEditor().getEditorComponent();
	            theTextField.requestFocusInWindow();
	            theTextField.setCaretPosition(0);
	            if (theTextField.getText() != null)
	            {
	                theTextField.moveCaretPosition(theTextField.getText().length());
	            }
	        }
	    };
	    SwingUtilities.invokeLater(theInitialFocusRunnable);

	    return theBox;
    }
    
    @Override
    public Object getCellEditorValue()
    {
    	// Returns the rule itself; any name change has already been applied by actionPerformed.
    	return mRule;
    }
    
	/**
	 * Called if the combo box changes.
	 */
	@Override
	public void actionPerformed(ActionEvent inEvent)
	{
		if (mRule != null)
		{
			// Events from any other source are ignored, as are events before an edit has set
			// mRule.
			if (inEvent.getSource() == mOutputBox)
			{
				mRule.setOutputName((String)mOutputBox.getSelectedItem());
			}
		}
	}

	@SuppressWarnings("unchecked")
	private boolean contains (ComboBoxModel model, Object o) 
	{
	    int size = model.getSize();
	    for (int i=0;i<size;i++) 
	    {
	        Object obj = model.getElementAt(i);
	        // Equality, not identity, so the same name string coming from different rules counts
	        // once.
	        if (obj.equals(o))
	            return true;
	    }
	    return false;
	}
}
