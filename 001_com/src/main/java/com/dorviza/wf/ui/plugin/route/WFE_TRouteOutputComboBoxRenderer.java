/*
 * Renders output-name entries in a combo box list as labels with a status icon: the localized
 * error output gets the error icon and every other name gets the ok icon. One label is built per
 * distinct value and cached, so later calls only recolor it for the selection state.
 */
package com.dorviza.wf.ui.plugin.route;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import java.awt.Component;
import java.util.Hashtable;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.border.EmptyBorder;

class WFE_TRouteOutputComboBoxRenderer implements ListCellRenderer
{
    private static final long serialVersionUID = 1L;

    private Icon okIcon     = BG_TImageIcon.LoadImageFor ("output_state_ok");
    private Icon errIcon    = BG_TImageIcon.LoadImageFor ("output_state_error");
	/**
	 * Keyed by the list value, with one label per distinct name; nothing here removes entries.
	 */
	private Hashtable<Object, JLabel> mCache    = new Hashtable<Object, JLabel>();   
	
    @Override
    public Component getListCellRendererComponent (JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
    {
        JLabel label = mCache.get(value);
    	if (label == null)
    	{
            label = new JLabel (value.toString ());
            label.setOpaque(true);
            label.setBorder(new EmptyBorder (1, 2, 1, 1));
            label.setFont (list.getFont());
            
            if (value!= null)
            {
		        // Values are expected to be strings. The comparison with the translated error text
		        // decides the icon, so a name equal to that text is shown as the error output.
		        String theValue = (String)value;
                if (theValue.equals (Loc.translate("route.outputs.error")))
                {
                    label.setIcon (errIcon);
                }
                else
                {
                    label.setIcon (okIcon);
                }
                label.setText (theValue);
            }
            mCache.put(value, label);
        }
        // Colors are set on every call, cached or not, because one cached label is reused for both
        // the selected and unselected states.
        if (isSelected)
        {
            label.setBackground (list.getSelectionBackground ());
            label.setForeground (list.getSelectionForeground ());
        }
        else
        {
            label.setBackground (list.getBackground ());
            label.setForeground (list.getForeground ());
        }

        return label;
    }
}
