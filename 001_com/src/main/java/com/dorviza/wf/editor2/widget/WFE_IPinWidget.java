package com.dorviza.wf.editor2.widget;

import com.dorviza.wf.editor2.model.WFE_IElement;

import java.awt.Point;
import java.beans.PropertyChangeEvent;

import javax.swing.Action;
import javax.swing.JPopupMenu;

import org.netbeans.api.visual.action.WidgetAction;
import org.netbeans.api.visual.widget.Scene;
import org.netbeans.api.visual.widget.Widget;

/**
 * This is an abstract class with all functions that are common to the different implementations of the pin widget
 *
 */
public abstract class WFE_IPinWidget extends WFE_IElementWidget
{
	private static final boolean DEBUG= false;

	private Widget iAnchorWidget;
	
	protected WFE_IPinWidget(Scene scene)
	{
		super(scene);
		// The anchor widget is only created here, not added as a child; it shares the scene but
		// must be placed in a layer elsewhere.
		iAnchorWidget = new Widget(scene);
		// Whenever this widget is revalidated, the dependency copies its preferred bounds to the
		// anchor, so both keep the same rectangle.
		addDependency(new WD());
	}

	public abstract void setHoverAction(WidgetAction inAction);

	public abstract void setConnectAction(WidgetAction inAction);

	public abstract void removeConnectAction(WidgetAction inAction);

	public void setFeedbackPopupMenu(JPopupMenu inPopup)
	{
		// empty implementation, override if needed
	}

	public void setFeedbackAction(Action inAction)
	{
		// empty implementation, override if needed
	}

	public void dispose()
	{
		// empty implementation, override if needed
	}

	/**
	 * Returns a widget on the same rectangle as this widget.<br/>
	 * Its bounds, location and visibility are kept in sync with this widget and its model,
	 * so other widgets can anchor to it.
	 *
	 * @return an anchor widget for this widget
	 */
	public Widget getAnchorWidget()
	{
		return iAnchorWidget;
	}
	
	@Override
	public void setModel(WFE_IElement inModel)
	{
		super.setModel(inModel);
		// Bounds come from this widget, but location and visibility come from the model. Later
		// changes to those two arrive through propertyChange.
		iAnchorWidget.setPreferredBounds(getPreferredBounds());
		iAnchorWidget.setPreferredLocation(inModel.getPreferredLocation());
		iAnchorWidget.setVisible(inModel.isVisible());
	}

	public abstract void setLabelVisible(boolean inVisible);

	@Override
	public void propertyChange(PropertyChangeEvent inEvent)
	{
		super.propertyChange(inEvent);

		// Only location and visibility are mirrored here, since bounds follow through the
		// dependency. The new values must be a Point and a non-null Boolean, or the casts fail.
		if (inEvent.getPropertyName().equals("preferredLocation"))
		{
			iAnchorWidget.setPreferredLocation( (Point) inEvent.getNewValue() );
			
		}
		else
		if (inEvent.getPropertyName().equals("visible"))
		{
			iAnchorWidget.setVisible( (Boolean) inEvent.getNewValue() );
		}
	}
	
	/**
	 * The dependency used by the anchor widget to sync bounds with this widget.
	 */
	private class WD implements Widget.Dependency
	{
		public void revalidateDependency()
		{
			iAnchorWidget.setPreferredBounds(getPreferredBounds());
		}
	}
}
