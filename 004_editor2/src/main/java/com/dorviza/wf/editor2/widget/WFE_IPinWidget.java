/*
 * Base class for pin widgets. Each pin carries a separate plain anchor widget that follows the
 * pin's preferred bounds, location and visibility, copied on setModel, updated on property events,
 * and kept in step by a revalidation dependency. The feedback and dispose hooks do nothing here.
 */
package com.dorviza.wf.editor2.widget;

import com.dorviza.wf.editor2.model.WFE_IElement;

import java.awt.Point;
import java.beans.PropertyChangeEvent;

import javax.swing.Action;
import javax.swing.JPopupMenu;

import org.netbeans.api.visual.action.WidgetAction;
import org.netbeans.api.visual.widget.Scene;
import org.netbeans.api.visual.widget.Widget;

public abstract class WFE_IPinWidget extends WFE_IElementWidget {
  private final static boolean DEBUG = false;

  private Widget    iAnchorWidget;

  protected WFE_IPinWidget(Scene scene) {
    super(scene);
    // The anchor is created for the scene but is not added as a child here.
    iAnchorWidget = new Widget(scene);
    // The dependency runs each time this widget revalidates, copying its preferred bounds to the
    // anchor.
    addDependency(new WD());
  }

  public abstract void setHoverAction(WidgetAction action);

  public abstract void setConnectAction(WidgetAction action);

  public abstract void removeConnectAction(WidgetAction action);

  /**
   * Default no-ops that subclasses with feedback support can override.
   */
  public void setFeedbackPopupMenu(JPopupMenu popupMenu) {
  }

  public void setFeedbackAction(Action action) {

  }

  public void dispose() {
  }

  public Widget getAnchorWidget() {
    return iAnchorWidget;
  }

  public void setModel(WFE_IElement pin) {
    // The superclass sets this widget's location and visibility first, and the anchor then takes
    // the same bounds, location and visibility.
    super.setModel(pin);
    iAnchorWidget.setPreferredBounds(getPreferredBounds());
    iAnchorWidget.setPreferredLocation(pin.getPreferredLocation());
    iAnchorWidget.setVisible(pin.isVisible());
  }

  public abstract void setLabelVisible(boolean visible);

  public void propertyChange(PropertyChangeEvent evt) {
    // The pin is updated first, and then the anchor takes the same new value.
    super.propertyChange(evt);
    if (evt.getPropertyName().equals("preferredLocation")) {
      iAnchorWidget.setPreferredLocation((Point) evt.getNewValue());
    } else if (evt.getPropertyName().equals("visible")) {
      iAnchorWidget.setVisible((Boolean) evt.getNewValue());
    }
  }

  // keeps the anchor widget's bounds in step with the pin widget
  private class WD implements Widget.Dependency {
    public void revalidateDependency() {
      iAnchorWidget.setPreferredBounds(getPreferredBounds());
    }
  }
}
