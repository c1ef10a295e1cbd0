package com.dorviza.wf.editor2.widget;

import com.dorviza.wf.editor2.model.WFE_IEdge;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.netbeans.api.visual.action.WidgetAction;
import org.netbeans.api.visual.widget.ConnectionWidget;
import org.netbeans.api.visual.widget.Scene;

/**
 * 
 * A class representing an edge in a simple directed graph rendered with the Netbeans visual library
 */
public abstract class WFE_IEdgeWidget extends ConnectionWidget implements PropertyChangeListener
{
	/**
	 * Values accepted by setStyle.
	 */
	public enum Style
	{
		NORMAL, HIGHLIGHTED, SELECTED, TEMPORARY
	};

	private WFE_IEdge iModel = null;

	private boolean iTargetAnchorShapeVisible = true;
	
	/**
	 * Creates a edge widget
	 * @param inScene The scene that will maintain this edge
	 */
	protected WFE_IEdgeWidget(Scene inScene)
	{
		super(inScene);
	}
		
	/**
	 * Sets the action that is to be called when a reconnect of this edge is initiated.
	 * @param a The action to be set
	 */
	public abstract void setReconnectAction(WidgetAction a);
	
    /**
     * Does nothing here; subclasses that handle multi reconnect override it.
     */
    public void setMultiReconnectAction(WidgetAction multiReconnectAction)
    {
    }
    
	public abstract void removeReconnectAction(WidgetAction a);
    public void removeMultiReconnectAction(WidgetAction multiReconnectAction)
    {
    }

	/**
	 * Sets the edge's style
	 * @param inStyle
	 */
	public abstract void setStyle(Style inStyle);

	/**
	 * Only stores the model; unlike WFE_IElementWidget it does not copy visibility or location.
	 */
	public void setModel(WFE_IEdge inElement)
	{
		iModel = inElement;
	}

	public WFE_IEdge getModel()
	{
		return iModel;
	}

	/**
	 * If a property change indictating the "visible" property was set, updates
	 * widget's visibility
	 * 
	 * @param inEvent
	 */
	public void propertyChange(PropertyChangeEvent inEvent)
	{
		// Only "visible" is handled. Its new value must be a non-null Boolean, or unboxing throws
		// NullPointerException.
		if ("visible".equals(inEvent.getPropertyName()))
		{
			setVisible( ((Boolean) inEvent.getNewValue()).booleanValue());
		}
	}

	public abstract void notifyTargetHoverChanged(boolean inIsHovering);
	public abstract void setTargetHoverAction(WidgetAction a);

	/**
	 * Only stored here; reading it is left to subclasses.
	 */
	public boolean isTargetAnchorShapeVisible()
    {
        return iTargetAnchorShapeVisible;
    }
	
	public void setTargetAnchorShapeVisible(boolean b)
    {
        iTargetAnchorShapeVisible = b;
    }	
}
