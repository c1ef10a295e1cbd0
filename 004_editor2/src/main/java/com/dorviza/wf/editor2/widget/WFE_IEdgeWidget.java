package com.dorviza.wf.editor2.widget;

import com.dorviza.wf.editor2.model.WFE_IEdge;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.netbeans.api.visual.action.WidgetAction;
import org.netbeans.api.visual.widget.ConnectionWidget;
import org.netbeans.api.visual.widget.Scene;

/**
 * Base class for connection widgets that hold an edge model. It mirrors the model's "visible"
 * property, stores a flag for the target anchor shape, and leaves reconnect, style and
 * target-hover behaviour to subclasses.
 */
public abstract class WFE_IEdgeWidget extends ConnectionWidget implements PropertyChangeListener{

	private WFE_IEdge 					  iModel = null;
	private boolean iTargetAnchorShapeVisible = true;

	protected WFE_IEdgeWidget(Scene scene) {
		super(scene);
	}

	public abstract void setReconnectAction(WidgetAction action);

	public abstract void removeReconnectAction(WidgetAction action);

	/**
	 * The multi-reconnect hooks do nothing here, so subclasses that have no such action need not
	 * override them.
	 */
	public void setMultiReconnectAction(WidgetAction action) {
	}

	public void removeMultiReconnectAction(WidgetAction action) {
	}

	/**
	 * Visual states that subclasses apply through setStyle.
	 */
	public static enum Style {
		NORMAL,
		HIGHLIGHTED,
		TEMPORARY
	}

	public abstract void setStyle(Style style);

	public void setModel(WFE_IEdge model) {
		iModel = model;
	}

	public WFE_IEdge getModel() {
		return iModel;
	}

	/**
	 * Only the "visible" property is handled, and its new value must be a Boolean. Any other
	 * property is ignored.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		if ("visible".equals(evt.getPropertyName())) {
			setVisible((Boolean) evt.getNewValue());
		}
	}

	public abstract void notifyTargetHoverChanged(boolean hover);
	public abstract void setTargetHoverAction(WidgetAction action);

	/**
	 * The flag is only stored and returned here.
	 */
	public boolean isTargetAnchorShapeVisible() {
		return iTargetAnchorShapeVisible;
	}

	public void setTargetAnchorShapeVisible(boolean targetAnchorShapeVisible) {
		iTargetAnchorShapeVisible = targetAnchorShapeVisible;
	}
}
