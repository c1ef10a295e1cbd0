/*
 * Mouse-press action that asks a SelectProvider whether and how to select the pressed widget. Left
 * and middle presses select, inverting the selection when the menu-shortcut modifier is held. A
 * right press, if trapped, selects without inversion and without asking permission. Handled
 * presses return CHAIN_ONLY and all others REJECTED.
 */
package com.dorviza.wf.editor2.action;

import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import org.netbeans.api.visual.action.SelectProvider;
import org.netbeans.api.visual.action.WidgetAction;
import org.netbeans.api.visual.widget.Widget;

public class WFE_TSelectAction extends WidgetAction.Adapter
{
    private static final int MENU_SHORTCUT_KEY_MASK = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();

    private SelectProvider iProvider;

    private boolean iTrapRightClick;

    public WFE_TSelectAction(SelectProvider provider, boolean trapRightClick)
    {
        iProvider = provider;

        iTrapRightClick = trapRightClick;
    }

    @Override
    public WidgetAction.State mousePressed(Widget widget, WidgetAction.WidgetMouseEvent event)
    {
        Point localLocation = event.getPoint();

        if ((event.getButton() == MouseEvent.BUTTON1) || (event.getButton() == MouseEvent.BUTTON2))
        {
            int mask = InputEvent.CTRL_DOWN_MASK;

            // The toolkit reports an old-style mask, so it is compared with META_MASK. The test
            // below needs the extended DOWN masks that getModifiersEx returns, so Meta replaces
            // Ctrl where Meta is the menu shortcut key.
            if (MENU_SHORTCUT_KEY_MASK == InputEvent.META_MASK)
                mask = InputEvent.META_DOWN_MASK;

            boolean invertSelection = (event.getModifiersEx() & mask) != 0;

            if (iProvider.isSelectionAllowed(widget, localLocation, invertSelection))
            {
                iProvider.select(widget, localLocation, invertSelection);

                return WidgetAction.State.CHAIN_ONLY;
            }
        }

        else if (iTrapRightClick && (event.getButton() == MouseEvent.BUTTON3))
        {
            iProvider.select(widget, localLocation, false);

            return WidgetAction.State.CHAIN_ONLY;
        }
        
        return WidgetAction.State.REJECTED;
    }
}
