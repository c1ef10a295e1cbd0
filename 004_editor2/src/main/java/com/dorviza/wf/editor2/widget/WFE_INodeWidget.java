/*
 * Abstract node widget that adds, on top of the element widget, the hooks a concrete node must
 * supply: select, move and edit actions, pin attachment and disposal.
 */
package com.dorviza.wf.editor2.widget;

import org.netbeans.api.visual.action.WidgetAction;
import org.netbeans.api.visual.widget.Scene;

public abstract class WFE_INodeWidget extends WFE_IElementWidget {

	protected WFE_INodeWidget(Scene scene) {
		super(scene);
	}

	public abstract void setSelectAction(WidgetAction action);

	public abstract void setMoveAction(WidgetAction action);

	public abstract void setEditAction(WidgetAction action);

	public abstract void addPinWidget(WFE_IPinWidget pin);

	public abstract void dispose();

}
