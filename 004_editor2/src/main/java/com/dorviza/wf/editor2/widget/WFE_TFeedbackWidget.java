/*
 * Floating feedback panel attached to a channel. It wraps one FeedbackComponentWidget child and
 * hands title, feedback, menu, action, colour and selection calls to it. The pinned state lives in
 * the child. setPinned moves the child between a loose offset, which leaves a strip as wide as a
 * channel widget on the left, and a zero offset. It then shifts this widget by the difference so
 * the child keeps its place on screen. A mouse press raises and pins the panel; turning invisible
 * detaches it, and detaching unpins it and clears its selection. Changes to "pinned" are reported
 * through this widget's own PropertyChangeSupport.
 */
package com.dorviza.wf.editor2.widget;

import com.dorviza.wf.editor2.graph.WFE_IGraphPinScene;
import com.dorviza.wf.editor2.model.WFE_IOutput;
import com.dorviza.wf.editor2.model.WFE_TFeedback;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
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

public
class WFE_TFeedbackWidget
    extends WFE_IElementWidget
{
    public static final String PROPNAME_PINNED = "pinned";

    /**
     * Only the left values are used for positions; the loose left strip lines up with the input
     * pin area that isHitAt treats specially.
     */
    private static final Insets
        PINNED_INSETS = new Insets(0, 0, 0, 0),
        LOOSE_INSETS  = new Insets(0, WFE_IWidgetConstants.SIZE_CHANNEL_WIDGET.width, 0, 0);

    private FeedbackComponentWidget mFeedbackWidget;
    /**
     * firePropertyChange is overridden below to send events here, so listeners added through
     * addPropertyChangeListener receive "pinned".
     */
    private PropertyChangeSupport mPropertyChangeSupport = new PropertyChangeSupport(this);

    // ----- constructors ------------------------------------------------

    public 
    WFE_TFeedbackWidget(Scene   scene)
    {
        super(scene);
        mFeedbackWidget = new FeedbackComponentWidget(scene);
        // A new panel starts loose, offset right by the channel widget width.
        mFeedbackWidget.setPreferredLocation(new Point(LOOSE_INSETS.left, LOOSE_INSETS.top));
        this.addChild(mFeedbackWidget);
        // The press handler comes before the move action and returns the adapter's default result,
        // so the move action still receives the press and can drag.
        getActions().addAction(this.new MousePressedHandler());
        getActions().addAction(ActionFactory.createMoveAction());
    }

    // ----- accessors ---------------------------------------------------

    public void
    setTitle(String title)
    {
        mFeedbackWidget.setTitle(title);
    }

    public void
    setFeedback(WFE_TFeedback   feedback)
    {
        mFeedbackWidget.setFeedback(feedback);
        revalidate();
    }

    public void
    setPinned(boolean   pinned)
    {
        // An unchanged state returns early, so the event fired below always carries different old
        // and new values.
        if (isPinned() == pinned) return;

        mFeedbackWidget.setPinned(pinned);

        // The child's offset before the change, compared with the target offset to detect drift.
        Point localPinnedPos = mFeedbackWidget.getPreferredLocation();

        Point currentPinnedPos;
        // Pinned puts the child at left 0; both cases keep the loose top of 0.
        if (pinned)
            currentPinnedPos = new Point(PINNED_INSETS.left, LOOSE_INSETS.top);
         else
            currentPinnedPos = new Point(LOOSE_INSETS.left, LOOSE_INSETS.top);

        //- check drift
        if (!currentPinnedPos.equals(localPinnedPos))
        {
            final Point pinnedPos = getPreferredLocation();
            // With no preferred location set, only the child is moved.
            if (pinnedPos != null)
                {
                // Shifts this widget by the child's offset change so the child stays put on
                // screen: pinning moves the child from x = W to 0, so this widget moves right by
                // W.
                pinnedPos.translate(localPinnedPos.x - currentPinnedPos.x,
                                    localPinnedPos.y - currentPinnedPos.y);
                setPreferredLocation(pinnedPos);
                }
        }
        mFeedbackWidget.setPreferredLocation(currentPinnedPos);

        // Panel bounds change with pinning, so the scene's scrollbars are recomputed.
        WFE_IGraphPinScene scene = (WFE_IGraphPinScene) getScene();
        scene.updateScrollbars();
        // Old value is !pinned because the early return guaranteed a change.
        firePropertyChange(PROPNAME_PINNED, !pinned, pinned);
    }

    public void
    setFeedbackPopupMenu(JPopupMenu     menu)
    {
        mFeedbackWidget.setFeedbackPopupMenu(menu);
    }

    public void
    setFeedbackAction(Action    action)
    {
        mFeedbackWidget.setDefaultAction(action);
    }

    public void
    setBorderColor(Color    color)
    {
        mFeedbackWidget.setBorderColor(color);
    }

    public boolean
    isPinned()
    {
        return mFeedbackWidget.isPinned();
    }

    public Set<WFE_IOutput>
    getSelectedPacketItems()
    {
        return mFeedbackWidget.getSelectedPacketItems();
    }

    public JPopupMenu
    getFeedbackPopupMenu()
    {
        return mFeedbackWidget.getFeedbackPopupMenu();
    }

    public void
    addCloseButtonActionListener(ActionListener  actionListener)
    {
        mFeedbackWidget.addCloseButtonActionListener(actionListener);
    }

    public void
    addPropertyChangeListener(PropertyChangeListener    listener)
    {
        mPropertyChangeSupport.addPropertyChangeListener(listener);
    }

    // ----- utility methods ---------------------------------------------

    public void
    setLayers(LayerWidget[] layers)
    {
        //- ignore layer management
    }

    public boolean
    isHitAt(Point   localLocation)
    {
        // Inside the left strip only the band from y 2 to 2 plus the channel height counts as a
        // hit; above or below it, presses fall through to whatever lies beneath.
        if (    localLocation.x < WFE_IWidgetConstants.SIZE_CHANNEL_WIDGET.width
             && (localLocation.y < 2 || localLocation.y > 2+WFE_IWidgetConstants.SIZE_CHANNEL_WIDGET.height))
        {
            //- left strip outside the input pin widget area
            return false;
        }

        return super.isHitAt(localLocation);
    }

    public void
    propertyChange(PropertyChangeEvent  evt)
    {
        super.propertyChange(evt);

        // The new value is cast to Boolean, so a "visible" event must carry a Boolean.
        if (    evt.getPropertyName().equals("visible")
             && ((Boolean)evt.getNewValue()).equals(Boolean.FALSE))
        {
            removeFromParent();
        }
    }

    protected void
    notifyRemoved()
    {
        // Runs only when the panel has really lost its parent: it unpins, so a later display
        // starts loose, and drops any packet selection.
        if (this.getParentWidget() == null)
        {
            //- no longer attached to a parent

            setPinned(false);

            if (!mFeedbackWidget.getSelectedPacketItems().isEmpty())
            {
                mFeedbackWidget.clearSelection();
                WFE_IGraphPinScene scene = (WFE_IGraphPinScene) getScene();

                // The scene gets the selection as read after clearing, so it stops holding outputs
                // from the removed panel.
                scene.setSelectedOutputs(getSelectedPacketItems());
            }
        }
        super.notifyRemoved();
    }

    protected void
    firePropertyChange(String   propName,
                       Object   oldValue,
                       Object   newValue)
    {
        // PropertyChangeSupport skips events whose old and new values are equal and non-null.
        mPropertyChangeSupport.firePropertyChange(propName, oldValue, newValue);
    }

    // ----- inner classes -----------------------------------------------

    private
    class MousePressedHandler
        extends WidgetAction.Adapter
    {
        public WidgetAction.State
        mousePressed(Widget                 widget,
                     WidgetAction.WidgetMouseEvent  event)
        {
                // Raises the widget in the scene, then moves the child's Swing component to
                // z-order 0 so it paints above its sibling components.
                WFE_TFeedbackWidget.this.bringToFront();

                //- bring component to front of its container

                Component c = mFeedbackWidget.getComponent();
                Container cp = c.getParent();
                cp.setComponentZOrder(c, 0);
                c.repaint();

                // Any press on the panel pins it.
                setPinned(true);
            return super.mousePressed(widget, event);
        }
    }
}
