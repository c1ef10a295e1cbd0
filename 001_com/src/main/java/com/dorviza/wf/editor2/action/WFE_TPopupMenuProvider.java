/*
 * Builds a right-click menu from the context actions of the element behind the clicked widget,
 * returning null when the element offers none.
 */
package com.dorviza.wf.editor2.action;

import com.dorviza.wf.editor2.graph.WFE_IGraphPinScene;
import com.dorviza.wf.editor2.model.WFE_IContextAction;
import com.dorviza.wf.editor2.model.WFE_IElement;
import com.dorviza.wf.editor2.widget.WFE_IElementWidget;

import java.awt.Point;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.netbeans.api.visual.action.PopupMenuProvider;
import org.netbeans.api.visual.widget.Widget;

public class WFE_TPopupMenuProvider implements PopupMenuProvider
{
    private WFE_IGraphPinScene iScene;

    public WFE_TPopupMenuProvider(WFE_IGraphPinScene scene)
    {
        iScene = scene;
    }

    @Override
    public JPopupMenu getPopupMenu(Widget widget, Point localLocation)
    {
        JPopupMenu retval = null;

        WFE_IElementWidget w = (WFE_IElementWidget) widget;

        WFE_IElement e = w.getModel();

        WFE_IContextAction[] contextActions = e.getContextActions();
        if (contextActions.length <= 0)
            return null;
        retval = new JPopupMenu();
        for (WFE_IContextAction ac : contextActions)
        {
        	// A null entry in the action array stands for a separator.
        	if (ac == null)
        		retval.addSeparator();
        	else
	        	if (ac.getToggleValue(e) != null)
	        	{
	        		Boolean toggleValue = ac.getToggleValue(e);
	        		JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem(ac);
	        		// Icons taken from the action are cleared, so items show text only.
	        		menuItem.setIcon(null);
	        		menuItem.setSelected(toggleValue);
	        		menuItem.addItemListener(ac);
	        		retval.add(menuItem);
	        	}
	        	else
	        	{
		            JMenuItem menuItem = new JMenuItem(ac);
		            menuItem.setIcon(null);
	            
		            retval.add(menuItem);
	        	}
        }
        
        return retval;
    }
}
