/*
 * Holds an inner feedback component widget at an offset and forwards most setters and getters to
 * it. Pinning moves the inner widget between a loose offset, shifted right by the channel width,
 * and the left edge. This widget moves the opposite way by the same amount, so the content keeps
 * its scene position; scrollbars are then refreshed and "pinned" is fired to this widget's own
 * listeners. A mouse press raises and pins the widget, hiding the model detaches it, and once
 * detached it unpins and clears any selected items.
 */
package com.dorviza.wf.editor2.widget;

import com.dorviza.wf.editor2.graph.WFE_IGraphPinScene;
import com.dorviza.wf.editor2.model.WFE_IOutput;
import com.dorviza.wf.editor2.model.WFE_TFeedback;

import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Set;

import javax.swing.Action;
import javax.swing.JPopupMenu;

import org.netbeans.api.visual.action.ActionFactory;
import org.netbeans.api.visual.action.WidgetAction;
import org.netbeans.api.visual.widget.LayerWidget;
import org.netbeans.api.visual.widget.Scene;
import org.netbeans.api.visual.widget.Widget;

/**
 * This is the Widget representation of a Feedback inside the Graphical Scene.
 */
public class WFE_TFeedbackWidget extends WFE_IElementWidget {
    /**
     * Property name that setPinned fires to listeners registered through
     * addPropertyChangeListener.
     */
    public static final String PROPNAME_PINNED = "pinned";

    // 0 margin when pinned
    private static final Insets PINNED_INSETS = new Insets(0, 0, 0, 0);
    /**
     * Leaves a 29-pixel gap on the left, and isHitAt ignores presses in the upper and lower parts
     * of that gap.
     */
    private static final Insets LOOSE_INSETS = new Insets(0, WFE_IWidgetConstants.SIZE_CHANNEL_WIDGET.width, 0, 0);
    private FeedbackComponentWidget mFeedbackWidget;
    /**
     * Backs addPropertyChangeListener and firePropertyChange, which currently carry only the
     * pinned property.
     */
    private PropertyChangeSupport mPropertyChangeSupport = new PropertyChangeSupport(this);

    public WFE_TFeedbackWidget(Scene inScene) {
        super(inScene);

        mFeedbackWidget = new FeedbackComponentWidget(inScene);
        mFeedbackWidget.setPreferredLocation(new Point(LOOSE_INSETS.left, LOOSE_INSETS.top));
        addChild(mFeedbackWidget);

        // The press handler returns the adapter's default state, so the same press still reaches
        // the move action added after it.
        getActions().addAction(new MousePressedHandler());
        getActions().addAction(ActionFactory.createMoveAction());
    }

    public void setTitle(String inFeedbackTitle) {
        mFeedbackWidget.setTitle(inFeedbackTitle);
    }

    public void setFeedback(WFE_TFeedback inFeedback) {
        mFeedbackWidget.setFeedback(inFeedback);
        revalidate();
    }

    public void setPinned(boolean inPinned) {
        // Returns early when the state is unchanged, so no event fires and the widget is not
        // shifted twice.
        if (isPinned() == inPinned) {
            return;
        }

        mFeedbackWidget.setPinned(inPinned);

        Point oldPreferedLocation = mFeedbackWidget.getPreferredLocation();
        Point preferredLocation;
        if (inPinned) {
            // Only x differs between the states; both use LOOSE_INSETS.top, which is 0.
            preferredLocation = new Point(PINNED_INSETS.left, LOOSE_INSETS.top);
        } else {
            preferredLocation = new Point(LOOSE_INSETS.left, LOOSE_INSETS.top);
        }

        if (!preferredLocation.equals(oldPreferedLocation)) {
            Point p = getPreferredLocation();
            // If no preferred location is set yet, only the inner widget moves.
            if (p != null) {
                // Pinning moves the inner widget from (29, 0) to (0, 0), so this widget moves
                // right by 29 and the content stays where it was on screen; unpinning reverses the
                // shift.
                p.translate(oldPreferedLocation.x - preferredLocation.x, oldPreferedLocation.y - preferredLocation.y);
                setPreferredLocation(p);
            }
        }

        mFeedbackWidget.setPreferredLocation(preferredLocation);

        // update scroll position
        ((WFE_IGraphPinScene) getScene()).updateScrollbars();

        // The old value is the negation of the new one, which holds because the early return
        // guarantees the state flipped.
        firePropertyChange(PROPNAME_PINNED, !inPinned, inPinned);
    }

    public void setFeedbackPopupMenu(JPopupMenu inPopup) {
        mFeedbackWidget.setFeedbackPopupMenu(inPopup);
    }

    public void setFeedbackAction(Action inAction) {
        mFeedbackWidget.setDefaultAction(inAction);
    }

    public void setFillColor(Color inColor) {
        mFeedbackWidget.setFillColor(inColor);
    }

    public void setStrokeColor(Color inColor) {
        mFeedbackWidget.setStrokeColor(inColor);
    }

    public boolean isPinned() {
        return mFeedbackWidget.isPinned();
    }

    public Set<WFE_IOutput> getSelectedPacketItems() {
        return mFeedbackWidget.getSelectedPacketItems();
    }

    public JPopupMenu getFeedbackPopupMenu() {
        return mFeedbackWidget.getFeedbackPopupMenu();
    }

    public void addCloseButtonActionListener(ActionListener inListener) {
        mFeedbackWidget.addCloseButtonActionListener(inListener);
    }

    public void addPropertyChangeListener(PropertyChangeListener inListener) {
        mPropertyChangeSupport.addPropertyChangeListener(inListener);
    }

    @Override
    public void setLayers(LayerWidget[] inLayers) {
    }

    @Override
    public boolean isHitAt(Point inLocalLocation) {
        // if the drag is in the tail part, ignore it
        if ((inLocalLocation.x < WFE_IWidgetConstants.SIZE_CHANNEL_WIDGET.width)
                && (inLocalLocation.y < 2
                || inLocalLocation.y > 2 + WFE_IWidgetConstants.SIZE_CHANNEL_WIDGET.height)) {
            // Within the left 29 pixels, points above y 2 or below y 22 are misses; for example
            // (10, 30) misses, while (10, 10) goes on to the default test.
            return false;
        }
        return super.isHitAt(inLocalLocation);
    }

    @Override
    public void propertyChange(PropertyChangeEvent inEvent) {
        super.propertyChange(inEvent);
        // Only a change of "visible" to false detaches the widget; every event still reaches the
        // superclass handler first.
        if (inEvent.getPropertyName().equals("visible")
                && ((Boolean) inEvent.getNewValue()).equals(Boolean.FALSE)) {
            removeFromParent();
        }
    }

    @Override
    protected void notifyRemoved() {
        // Acts only once there is no parent. Unpinning fires "pinned" if the widget was pinned,
        // and a non-empty selection is cleared and the now-empty set is passed to the scene, all
        // before the superclass runs.
        if (getParentWidget() == null) {
            // once detached, unpin the widget and clear any selected items
            setPinned(false);
            boolean emptySelection = mFeedbackWidget.getSelectedPacketItems().isEmpty();
            if (!emptySelection) {
                mFeedbackWidget.clearSelection();
                ((WFE_IGraphPinScene) this.getScene()).setSelectedOutputs(getSelectedPacketItems());
            }
        }
        super.notifyRemoved();
    }

    /**
     * Protected, so subclasses can fire further properties through the same listener list.
     */
    protected void firePropertyChange(String inPropertyName, Object inOldValue, Object inNewValue) {
        mPropertyChangeSupport.firePropertyChange(inPropertyName, inOldValue, inNewValue);
    }

    /**
     * Action to make sure that the selected feedback widget is brought to the front.
     */
    private class MousePressedHandler extends WidgetAction.Adapter {
        @Override
        public State mousePressed(Widget inWidget, WidgetMouseEvent inEvent) {
            // Raises this widget among its siblings and puts the inner Swing component at z-order
            // 0, the front of its container, before pinning.
            bringToFront();
            Component component = mFeedbackWidget.getComponent();
            component.getParent().setComponentZOrder(component, 0);
            component.repaint();
            setPinned(true);
            return super.mousePressed(inWidget, inEvent);
        }
    }
}
