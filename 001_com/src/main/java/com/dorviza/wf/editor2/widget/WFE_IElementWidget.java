package com.dorviza.wf.editor2.widget;

import com.dorviza.wf.editor2.model.WFE_IElement;

import java.awt.Point;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.netbeans.api.visual.action.WidgetAction;
import org.netbeans.api.visual.widget.LayerWidget;
import org.netbeans.api.visual.widget.Scene;
import org.netbeans.api.visual.widget.Widget;

/**
 * Base class for all widgets represeting WFE_IElement
 */
public abstract class WFE_IElementWidget extends Widget implements PropertyChangeListener
{
    
    private WFE_IElement iModel = null;

    /**
     * Creates a new instance, supplying the scene to which this node is to be added to the superclass.
     * @param inScene The scene to which this element is added.
     */
    protected WFE_IElementWidget(Scene inScene)
    {
        super(inScene);
    }

    /**
     * Sets the model element represented by this widget.
     * @param inElement The new model element
     */
    public void setModel(WFE_IElement inElement)
    {
        // inElement must not be null. Location and visibility are copied once. This does not
        // register as a listener, so propertyChange only runs if the caller adds it.
        iModel = inElement;
        
        setPreferredLocation(inElement.getPreferredLocation());
        setVisible(inElement.isVisible());
    }
    
    /**
     * Returns the model element represented by this widget.
     * @return The model element represented by this widget. Maybe null.
     */
    public WFE_IElement getModel()
    {
        return iModel;
    }

    /**
     * Callback method that notifies of changes in the model.
     * Updates the widget's location or visibility based on the change.
     * @param inEvent The property change event.
     */
    public void propertyChange(PropertyChangeEvent inEvent)
    {
        // The property name must not be null; PropertyChangeEvent allows a null name, which would
        // throw here.
        if (inEvent.getPropertyName().equals("preferredLocation"))
        {
            setPreferredLocation((Point) inEvent.getNewValue());
        }
        else if (inEvent.getPropertyName().equals("visible"))
        {
            // A null new value throws NullPointerException on unboxing.
            setVisible((Boolean) inEvent.getNewValue());
        }
    }
    
    public void setPopupMenuAction(WidgetAction wa)
    {
        // Adds on every call, so calling twice installs the action twice.
        getActions().addAction(wa);
    }
    
    public abstract void setLayers(LayerWidget[] inLayers);

}
