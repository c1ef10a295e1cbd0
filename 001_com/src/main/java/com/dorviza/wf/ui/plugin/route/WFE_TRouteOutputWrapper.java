/*
 * Holds a read-only display of one rule's output name: a single-item combo box inside a horizontal
 * box, refreshed from the rule by update.
 */
package com.dorviza.wf.ui.plugin.route;

import com.dorviza.wf.route.WFR_TRouteRule;

import javax.swing.Box;
import javax.swing.JComboBox;

class WFE_TRouteOutputWrapper
{
    private Box mBoxLayout			 = null;
    private JComboBox mOutputDropDown = null;
    private WFR_TRouteRule mRule;

    public WFE_TRouteOutputWrapper(WFR_TRouteRule inRule)
    {
    	mRule = inRule;
    	String theName = mRule.getOutputName();

        mOutputDropDown = new JComboBox();
        mOutputDropDown.addItem(theName);
        mOutputDropDown.setSelectedItem (theName);
        mOutputDropDown.setRenderer(new WFE_TRouteOutputComboBoxRenderer ());

        
        mBoxLayout = Box.createHorizontalBox();
		mBoxLayout.add(mOutputDropDown);
    }

    public Box getBox ()
    {
    	return mBoxLayout;
    }
    
    public void update ()
    { 
        String theName = mRule.getOutputName();
        // The single item is replaced only when the rule's name differs from the shown one. Adding
        // to the emptied box makes that item the selected one.
        if (!mOutputDropDown.getSelectedItem().equals(theName))
        {
	        mOutputDropDown.removeAllItems ();
	        mOutputDropDown.addItem (theName);
        }
    }
}
