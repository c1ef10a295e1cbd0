package com.dorviza.wf.ui.plugin.model;

import com.dorviza.webcenter.wfe.shared.Loc;
import com.dorviza.wf.route.WFR_TRouteAttribute;
import com.dorviza.wf.route.WFR_TRouteRule;
import com.dorviza.wf.route.WFR_TRouteUnmatchedRule;
import com.dorviza.wf.ui.plugin.route.WCWF_TRouteLayoutFactory;
import com.dorviza.wf.ui.plugin.route.WCWF_TRouteTableRuleCellRenderer;
import com.dorviza.wf.ui.plugin.route.WFE_TRouteTableOutputCellRenderer;

import java.util.Arrays;

import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Two-column table of rules and their outputs; each row is one rule of the attribute.
 */
public class WCWF_TWCRouteTableModel extends AbstractTableModel implements WFR_TRouteRule.WFR_TRouteRuleChanged
{
    // TABLE PROPERTIES
    private static final long serialVersionUID = 1L;

    // DATA MEMBERS
    WFR_TRouteAttribute mAttribute = null;
    WCWF_TRouteLayoutFactory mFactory = null;
    WCWF_TRouteTableRuleCellRenderer mRuleRenderer = null;
    WFE_TRouteTableOutputCellRenderer mOutputRenderer = null;
    
    // CONSTRUCTORS
    
    public WCWF_TWCRouteTableModel(WFR_TRouteAttribute inAttribute, WCWF_TRouteLayoutFactory inFactory)
    {
        mAttribute = inAttribute;
        mFactory = inFactory;
        mRuleRenderer = new WCWF_TRouteTableRuleCellRenderer(mAttribute, mFactory);
        mOutputRenderer = new WFE_TRouteTableOutputCellRenderer(mAttribute, this);
    }
    
    // IMPLEMENTATIONS
    
    @Override
    public int getColumnCount()
    {
        // first column is rule, second is output
        return 2;
    }

    @Override
    public int getRowCount()
    {
        return mAttribute.getRulesCount();
    }

    /**
     * Both columns return the rule; the renderers pick what to show.
     */
    @Override
    public Object getValueAt(int inRowIndex, int inColIndex)
    {
        // the value is simply the corresponding rule object
        return mAttribute.getRule(inRowIndex);
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
    	super.setValueAt(aValue, rowIndex, columnIndex);
    }
    
    @Override
    public String getColumnName(int column)
    {
        if (column == 0)
        {
            // the name of the attribute (used as the name of the rule column)
            return mAttribute.getName();
        }
        else if (column == 1)
        {
            return Loc.translate("wfui.route.panel.output");
        }
        else
        {
            return super.getColumnName(column);
        }
    }
    
    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
        if (columnIndex == 0) // rule column
        {
            // editable unless the rule's layout reports it as read-only
            WFR_TRouteRule theRule = mAttribute.getRule(rowIndex);
            
            return !(mFactory.getRuleLayout(theRule, mAttribute).isReadOnly(theRule));
        }
        else // output column
        {
            // the output column is always editable
            return true;
        }
    }
    
    public void deleteValueAt(int[] rows)  {
		// Allows deleting at most count minus two rows: with 5 rules, up to 3 may go and 4 are
		// refused.
		if((rows.length > mAttribute.getRulesCount()-2)) {
			// There must be at least two output rules at all time
			JOptionPane.showMessageDialog(null,"At least two outputs must remain!");				
			return;
		}
	
    	// Sorts the caller's array in place, then removes from the highest index down so earlier
    	// removals don't shift later indices.
    	Arrays.sort(rows);
    	for (int i=rows.length-1; i>=0; i--) {
        	// Unmatched rules are never removed.
        	if (!(mAttribute.getRule(rows[i]) instanceof WFR_TRouteUnmatchedRule)) {
        		mAttribute.removeRule(rows[i]);
        		fireTableRowsDeleted(rows[i], rows[i]);
        	}
    	}
    }
    
    
	public int addValueAt(int row) {
		mAttribute.addRule(row);
		// A row outside 0 to count minus two is reported as count minus two: with 4 rules after
		// adding, row 7 or -1 becomes 2.
		if(row>=mAttribute.getRulesCount()-1 || row<0) row=mAttribute.getRulesCount()-2;
		fireTableRowsInserted(row, row);
		return row;
	}
	
	public boolean moveRowUp(int row) {
		// Events are fired only when the move succeeded, and they cover both swapped rows.
		if(mAttribute.moveRuleUp(row)) {
			fireTableRowsUpdated(row-1,row);
			return true;
		} else return false;
	}
	public boolean moveRowDown(int row) {
		if(mAttribute.moveRuleDown(row)) {
			fireTableRowsUpdated(row,row+1);
			return true;
		} else return false;
	}
	
	// LOCAL ACCESSORS
	
    /**
     * Returns the cell editor for rules
     * 
     * @return The rules cell editor
     */
    public TableCellEditor getRuleCellEditor()
    {
        return mRuleRenderer;
    }
    
    /**
     * Returns the cell renderer for rules
     * 
     * @return The rules cell renderer
     */
    public TableCellRenderer getRuleCellRenderer()
    {
        return mRuleRenderer;
    }
    
    /**
     * Returns the cell editor for outputs
     * 
     * @return The output column cell editor
     */
    public TableCellEditor getOutputCellEditor()
    {
        return mOutputRenderer;
    }

    /**
     * Returns the cell renderer for outputs
     * 
     * @return The output column cell renderer
     */
    public TableCellRenderer getOutputCellRenderer()
    {
        return mOutputRenderer;
    }
    
    // INTERFACE IMPLEMENTATIONS

    @Override
    public void ruleChanged(WFR_TRouteRule inRule)
    {
        int i = 0;
        
        for (i=0; i<mAttribute.getRulesCount(); i++)
        {
            // Matches by identity and refreshes only the output column of each matching row.
            if (mAttribute.getRule(i) == inRule)
            {
                fireTableCellUpdated(i, 1);
            }
        }
    }
}
