package com.dorviza.wf.editor2.widget;

import org.netbeans.api.visual.action.WidgetAction;
import org.netbeans.api.visual.widget.Scene;

/**
 * This is an abstract class with all functions that are common to the different implementations of the node widget
 *
 */
public abstract class WFE_INodeWidget extends WFE_IElementWidget
{
	protected WFE_INodeWidget(Scene scene)
	{
		super(scene);
	}

	public abstract void setSelectAction(WidgetAction inAction);

	public abstract void setMoveAction(WidgetAction inAction);
	
	public abstract void setEditAction(WidgetAction inAction);

	public abstract void addPinWidget(WFE_IPinWidget inPinWidget);

	/**
	 * Subclasses must implement this themselves; unlike the pin widget, no empty default is
	 * provided.
	 */
	public abstract void dispose();
}
