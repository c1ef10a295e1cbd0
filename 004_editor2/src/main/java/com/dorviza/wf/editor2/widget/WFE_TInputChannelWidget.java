/*
 * Input pin widget for a channel that grows downward while hovered if more than one edge is found
 * for its pin, and shrinks back to the base channel size when the hover ends or Alt is held. Both
 * changes are animated by WFE_TResizer. The inner Handler is at once a widget action for mouse
 * moves, a global key event dispatcher for the Alt state while hovered, and an ancestor listener
 * on the scene view that drops the dispatcher when the view is removed. Hover plus Alt is mirrored
 * into the model's "altHovered" client property. A "feedback" property change calls setFeedback:
 * for the "@Terminus" channel it adds or removes a ghost output channel on the pin node that
 * carries the feedback, and for other channels a non-null feedback has its widget detached.
 */
package com.dorviza.wf.editor2.widget;

import com.dorviza.wf.editor2.animator.WFE_TResizer;
import com.dorviza.wf.editor2.graph.WFE_IGraphPinScene;
import com.dorviza.wf.editor2.model.WFE_IPin;
import com.dorviza.wf.editor2.model.WFE_TChannel;
import com.dorviza.wf.editor2.model.WFE_TFeedback;
import com.dorviza.wf.editor2.model.WFE_TOutputChannel;
import com.dorviza.wf.editor2.model.WFE_TWFNode;

import java.awt.Dimension;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import org.netbeans.api.visual.action.WidgetAction;
import org.netbeans.api.visual.model.ObjectScene;
import org.netbeans.api.visual.model.ObjectState;
import org.netbeans.api.visual.widget.LayerWidget;
import org.netbeans.api.visual.widget.Scene;
import org.netbeans.api.visual.widget.Widget;

public
class WFE_TInputChannelWidget
    extends WFE_IPinWidget
{
    /**
     * Each edge beyond the first adds 10 + 4 = 14 pixels of height when fanned out.
     */
    private static final int ARROW_HEIGHT = 10, ARROW_VGAP = 4;

    // ----- instance variables ------------------------------------------

    private Handler iHandler;
    private WFE_TResizer iResizer;
    private boolean iAltDown;


    // ----- constructors ------------------------------------------------

    public
    WFE_TInputChannelWidget(final Scene scene)
    {
        super(scene);
        iAltDown = false;
        iResizer = new WFE_TResizer(this);
        iHandler = this.new Handler();
        // Base size, the target of fanIn and the starting point for fanOut's extra height.
        this.setPreferredBounds(new Rectangle(WFE_IWidgetConstants.SIZE_CHANNEL_WIDGET));
        this.getActions().addAction(iHandler);
        // Lets the handler drop its key dispatcher when the scene view leaves its window
        // hierarchy.
        scene.getView().addAncestorListener(iHandler);
    }

    // ----- accessors ---------------------------------------------------

    public void
    setLayers(LayerWidget[] layers)
    {
        //- no layer managed for this widget
    }

    public void
    setFeedback(WFE_TFeedback   feedback)
    {
        final WFE_TChannel c = (WFE_TChannel) getModel();

        if (c.getID().equals("@Terminus"))
        {
            if (feedback != null)
            {
                final WFE_TWFNode node = (WFE_TWFNode) ((WFE_IGraphPinScene) getScene()).getPinNode(c);
                // A terminus node is expected to have no output channels before the ghost is
                // added.
                assert node.getOutputChannels().isEmpty();

                // The ghost takes the node's name and the channel's type, becomes the node's only
                // output channel, and only then receives the feedback.
                WFE_TGhostOutputChannel oc = new WFE_TGhostOutputChannel();
                oc.setName(node.getName());
                oc.setType(c.getType());
                List<WFE_TOutputChannel> ocs = new ArrayList<WFE_TOutputChannel>();
                ocs.add(oc);
                node.setOutputChannels(ocs);
                oc.setFeedback(feedback);
            }
            else
            {
                WFE_TWFNode node = (WFE_TWFNode) ((WFE_IGraphPinScene) getScene()).getPinNode(c);
                // Clearing expects exactly the one ghost channel added above; feedback is null in
                // this branch, so the ghost, the output list and the node's feedback are all
                // cleared.
                assert node.getOutputChannels().size() == 1;

                for (WFE_TOutputChannel oc : node.getOutputChannels())
                {
                    oc.setFeedback(feedback);
                }

                node.setOutputChannels(new ArrayList<WFE_TOutputChannel>());
                node.setFeedback(feedback);
            }
        }
        else
        {
            // For non-terminus channels a non-null feedback only detaches its feedback widget; a
            // null feedback changes nothing here.
            if (feedback != null)
            {
                ObjectScene s = (ObjectScene) getScene();
                WFE_TFeedbackWidget w = (WFE_TFeedbackWidget) s.findWidget(feedback);
                w.removeFromParent();
            }
        }
    }

    public void
    setLabelVisible(boolean     visible)
    {
        //- no label managed for this widget
    }

    public void
    setHoverAction(WidgetAction     hoverAction)
    {
        getActions().addAction(hoverAction);
    }

    public void
    setConnectAction(WidgetAction   acceptAction)
    {
        //- no connect action, only hover action
    }

    public void
    removeConnectAction(WidgetAction  acceptAction)
    {
        //- not managed
    }

    // ----- utility methods ---------------------------------------------

    protected void
    notifyStateChanged(ObjectState  oldState, ObjectState   state)
    {
        // Only hover transitions matter; other state changes leave size and properties alone.
        if (oldState.isHovered() != state.isHovered())
        {
            if (state.isHovered())
            {
                WFE_IGraphPinScene scene = (WFE_IGraphPinScene) getScene();
                Collection<?> edges = scene.findPinEdges((WFE_IPin) getModel(), false, true);

                // The Alt dispatcher is installed only while a pin with more than one edge is
                // hovered, so Alt is watched only then.
                if (edges.size() > 1)
                {
                    KeyboardFocusManager manager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
                    manager.removeKeyEventDispatcher(iHandler); //- ensure single entry
                    manager.addKeyEventDispatcher(iHandler);

                    // Alt already held at hover start keeps the pin collapsed.
                    if (!iAltDown)
                        fanOut(250);
                }

                // Set on every hover entry, whatever the edge count, so the property always
                // reflects the current Alt state.
                if (iAltDown)
                    getModel().putClientProperty("altHovered", Boolean.TRUE);
                else
                    getModel().putClientProperty("altHovered", Boolean.FALSE);
            }
            else
            {
                final KeyboardFocusManager m = KeyboardFocusManager.getCurrentKeyboardFocusManager();
                m.removeKeyEventDispatcher(iHandler);

                // Always shrinks on leave, even if never expanded; the resizer then runs from base
                // size to base size.
                fanIn(250);
                getModel().putClientProperty("altHovered", Boolean.FALSE);
            }
        }
    }

    public void
    propertyChange(PropertyChangeEvent  evt)
    {
        super.propertyChange(evt);
        if (evt.getPropertyName().equals("feedback"))
            setFeedback((WFE_TFeedback)evt.getNewValue());
    }

    public void
    dispose()
    {
        KeyboardFocusManager manager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        manager.removeKeyEventDispatcher(iHandler);
        getScene().getView().removeAncestorListener(iHandler);
    }

    private void
    fanIn(long duration)
    {
        Dimension toDim = new Dimension(WFE_IWidgetConstants.SIZE_CHANNEL_WIDGET.width,
                                        WFE_IWidgetConstants.SIZE_CHANNEL_WIDGET.height);
        // Starts from the current preferred size, so an interrupted fan-out shrinks from wherever
        // it reached.
        iResizer.setParams(getPreferredBounds().getSize(), toDim);
        iResizer.start(duration);
    }

    private void
    fanOut(long duration)
    {
        //- get number of connected edges
        WFE_IGraphPinScene scene = (WFE_IGraphPinScene) getScene();
        Collection<?> edges = scene.findPinEdges((WFE_IPin) getModel(), false, true);
        if (edges.size() > 1)
        {
            // With 3 edges the height grows by 2 × 14 = 28 pixels.
            int all_arrows_height = (edges.size()-1)*(ARROW_HEIGHT+ARROW_VGAP);
            Dimension toDim = new Dimension(WFE_IWidgetConstants.SIZE_CHANNEL_WIDGET.width,
                                            WFE_IWidgetConstants.SIZE_CHANNEL_WIDGET.height + all_arrows_height);
            iResizer.setParams(getPreferredBounds().getSize(), toDim);
            iResizer.start(duration);
        }
    }

    // ----- inner classes -----------------------------------------------

    private
    class Handler
        extends WidgetAction.Adapter
        implements KeyEventDispatcher, AncestorListener
    {
        // ----- KeyEventDispatcher and WidgetAction.Adapter methods ---------

        public boolean
        dispatchKeyEvent(KeyEvent   e)
        {
            // Returning false leaves the key event to normal dispatch, so watching Alt never
            // consumes keystrokes.
            update(e.isAltDown());
            return false;
        }

        public WidgetAction.State
        mouseMoved(Widget                       widget,
                     WidgetAction.WidgetMouseEvent  event)
        {
            update(event.isAltDown());
            // REJECTED lets other actions on the widget still handle the move.
            return WidgetAction.State.REJECTED;
        }

        // ----- utility methods ---------------------------------------------

        private void
        update(boolean alt)
        {
            // Only a change in the Alt state does anything, so repeated key or move events cost
            // nothing.
            if (iAltDown == alt) return;

            iAltDown = alt;
            if (getState().isHovered())
            {
                // While hovered, pressing Alt collapses quickly (100 ms) and releasing it fans out
                // again; fanOut itself skips pins with one edge or none.
                if (iAltDown)
                {
                    fanIn(100);
                    getModel().putClientProperty("altHovered", Boolean.TRUE);
                }
                else
                {
                    fanOut(100);
                    getModel().putClientProperty("altHovered", Boolean.FALSE);
                }
            }
        }

        // ----- AncestorListener methods ------------------------------------

        public void
        ancestorAdded(AncestorEvent event)
        {
            //- not interesting
        }

        public void
        ancestorRemoved(AncestorEvent event)
        {
            KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
            // Removes the global dispatcher so it does not stay registered after the view is gone.
            kfm.removeKeyEventDispatcher(iHandler);
        }

        public void
        ancestorMoved(AncestorEvent event)
        {
            //- not interesting
        }
    }
}
