/*
 * Base class for widgets bound to an element model. setModel copies the model's location and
 * visibility once, and later changes of the "preferredLocation" and "visible" properties come in
 * through propertyChange.
 */
package com.dorviza.wf.editor2.widget;

import com.dorviza.wf.editor2.model.WFE_IElement;

import java.awt.Point;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.netbeans.api.visual.action.WidgetAction;
import org.netbeans.api.visual.widget.LayerWidget;
import org.netbeans.api.visual.widget.Scene;
import org.netbeans.api.visual.widget.Widget;

public abstract class WFE_IElementWidget extends Widget implements PropertyChangeListener {

  private WFE_IElement iModel = null;

  protected WFE_IElementWidget(Scene scene) {
    super(scene);
  }

  /**
   * A null element fails on the first model call. Changes made to the model after this call arrive
   * only through propertyChange.
   */
  public void setModel(WFE_IElement element) {
    iModel = element;
    setPreferredLocation(element.getPreferredLocation());
    setVisible(element.isVisible());
  }

  public abstract void setLayers(LayerWidget[] layers);

  public WFE_IElement getModel() {
    return iModel;
  }

  public void propertyChange(PropertyChangeEvent evt) {
    // The property name must not be null, and the new value must be a Point or a Boolean to match
    // the name.
    if (evt.getPropertyName().equals("preferredLocation")) {
      setPreferredLocation((Point)evt.getNewValue());
    } else if (evt.getPropertyName().equals("visible")) {
      setVisible((Boolean) evt.getNewValue());
    }
  }

  /**
   * The action is added, not replaced, so each call adds another action.
   */
  public void setPopupMenuAction(WidgetAction action) {
    getActions().addAction(action);
  }

}
