/*
 * Decides what a click may select and applies it. The scene background or a selectable element is
 * allowed. Selecting moves focus to the clicked object, or to null for the background, and then
 * suggests that object or an empty set.
 */
package com.dorviza.wf.editor2.action;

import com.dorviza.wf.editor2.graph.WFE_IGraphPinScene;
import com.dorviza.wf.editor2.model.WFE_IElement;

import java.awt.Point;
import java.util.Collections;

import org.netbeans.api.visual.action.SelectProvider;
import org.netbeans.api.visual.widget.Widget;

public class WFE_TSelectProvider implements SelectProvider
{
    private WFE_IGraphPinScene iScene;

    public WFE_TSelectProvider(WFE_IGraphPinScene scene)
    {
        iScene = scene;
    }

    @Override
    public boolean isAimingAllowed(Widget widget, Point localLocation, boolean invertSelection)
    {
        return false;
    }

    @Override
    public boolean isSelectionAllowed(Widget widget, Point localLocation, boolean invertSelection)
    {
        Object object = iScene.findObject(widget);

        // The scene itself always qualifies, so a background click can reach select. Because &&
        // binds tighter than ||, the cast runs only when an object was found.
        return (widget == iScene) || (object != null) && ((WFE_IElement) object).isSelectable();
    }

    @Override
    public void select(Widget widget, Point localLocation, boolean invertSelection)
    {
        Object object = iScene.findObject(widget);

        iScene.setFocusedObject(object);

        if (object != null)
        {
            // A plain click on an object that is already selected leaves the whole current
            // selection, including other selected objects, unchanged.
            if (!invertSelection && iScene.getSelectedObjects().contains(object))
                return;

            iScene.userSelectionSuggested(Collections.singleton(object), invertSelection);
        }

        else
        {
            // Where no object is mapped, as on the scene itself, an empty set is suggested.
            iScene.userSelectionSuggested(Collections.emptySet(), invertSelection);
        }
    }
}
