/*
 * A pin widget for an input channel that grows taller while hovered, when its pin has more than
 * one edge, and shrinks back when the hover ends or Alt is pressed. The growth and shrinking are
 * animated through a resizer. One Handler instance serves as widget action, key event dispatcher
 * and ancestor listener. Through it, Alt changes seen in mouse moves or key events update the
 * shared iAltDown flag and the model's "altHovered" client property. Changes of the model's
 * "feedback" property go to setFeedback, which treats the "@Terminus" channel differently from all
 * other channels.
 */
package com.dorviza.wf.editor2.widget;

import com.dorviza.wf.editor2.animator.WFE_TResizer;
import com.dorviza.wf.editor2.graph.WFE_IGraphPinScene;
import com.dorviza.wf.editor2.model.WFE_IEdge;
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

import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import org.netbeans.api.visual.action.WidgetAction;
import org.netbeans.api.visual.model.ObjectScene;
import org.netbeans.api.visual.model.ObjectState;
import org.netbeans.api.visual.widget.LayerWidget;
import org.netbeans.api.visual.widget.Scene;
import org.netbeans.api.visual.widget.Widget;

public class WFE_TInputChannelWidget extends WFE_IPinWidget {

	/**
	 * Vertical room for each edge beyond the first in fanOut: 10 + 4 = 14 pixels of extra height
	 * per edge.
	 */
	private static final int ARROW_HEIGHT = 10;
	private static final int ARROW_VGAP = 4;


	private WFE_TResizer iResizer = new WFE_TResizer(this);
	private Handler iHandler = new Handler();
	/**
	 * Last Alt state seen by the handler; while it is true, a hovered widget is kept at its base
	 * size instead of fanned out.
	 */
	private boolean iAltDown = false;



    /**
     * The handler is added as a widget action so it sees mouse moves, and as an ancestor listener
     * on the view when the scene already has one, so the key dispatcher can be dropped when the
     * view leaves its hierarchy.
     */
    public WFE_TInputChannelWidget(Scene s) {
        super(s);
        setPreferredBounds(new Rectangle(WFE_IWidgetConstants.SIZE_CHANNEL_WIDGET));
		getActions().addAction(iHandler);
        if (s.getView() != null) {
        	s.getView().addAncestorListener(iHandler);
        }
    }

	@Override
	public void setLayers(LayerWidget[] layers) {
	}

    public void setFeedback(WFE_TFeedback feedback) {

    	// The cast requires the model to be a WFE_TChannel; a different model type throws
    	// ClassCastException here.
    	WFE_TChannel inputChannel = (WFE_TChannel)getModel();

    	// A "@Terminus" channel hands its feedback to a ghost output channel of its pin node; any
    	// other channel only detaches the feedback's widget.
    	if (inputChannel.getID().equals("@Terminus")){
    		if (feedback != null) {
    			// Node
    			WFE_TWFNode node = (WFE_TWFNode) ((WFE_IGraphPinScene)getScene()).getPinNode(inputChannel);
    			// Checked only when assertions are enabled; with them off, any existing output
    			// channels are simply replaced by the single ghost channel.
    			assert (node.getOutputChannels().isEmpty());

    			// the feedback is carried by a ghost output channel named after the node
    			WFE_TGhostOutputChannel ghostOutputChannel = new WFE_TGhostOutputChannel();
    			ghostOutputChannel.setName(node.getName());
    			ghostOutputChannel.setType(inputChannel.getType());

    			ArrayList<WFE_TOutputChannel> ghostOutputChannels = new ArrayList<WFE_TOutputChannel> ();
                ghostOutputChannels.add(ghostOutputChannel);
    			node.setOutputChannels(ghostOutputChannels);
    			ghostOutputChannel.setFeedback(feedback);
    		}
    		else{
    			// Node
    			WFE_TWFNode node = (WFE_TWFNode) ((WFE_IGraphPinScene)getScene()).getPinNode(inputChannel);
    			// Here the feedback is null, so each output channel has its feedback cleared, the
    			// list is emptied, and the node's own feedback is set to null as well.
    			assert (node.getOutputChannels().size() == 1);
				for (WFE_TOutputChannel outputChannel : node.getOutputChannels()) {
					outputChannel.setFeedback(feedback);
				}
				// the ghost output channels are removed only after their feedback was cleared
				node.setOutputChannels(new ArrayList<WFE_TOutputChannel>());
    			node.setFeedback(feedback);
    		}

    	}
    	else{
    		// A null feedback does nothing on this path; a non-null one is looked up as a widget
    		// in the object scene and detached from its parent.
    		if (feedback != null){
    			WFE_TFeedbackWidget feedbackWidget = (WFE_TFeedbackWidget)((ObjectScene)getScene()).findWidget(feedback);
    			feedbackWidget.removeFromParent();
    		}
    	}

    }


	@Override
    public void setLabelVisible(boolean flag) {
    }


	/**
	 * Only the hover action is installed; connect actions are ignored by the empty overrides
	 * around it.
	 */
	@Override
    public void setHoverAction(WidgetAction wa) {
        getActions().addAction(wa);
    }


	@Override
    public void setConnectAction(WidgetAction wa) {
    }


	@Override
    public void removeConnectAction(WidgetAction wa) {
    }


    /**
     * On hover entry with more than one edge from findPinEdges, the dispatcher is removed and
     * re-added so it is registered once, and the widget fans out over 250 unless Alt is down. On
     * hover exit, the dispatcher is removed and the widget fans in.
     */
    protected void notifyStateChanged (ObjectState previousState, ObjectState state) {
        if (previousState.isHovered() != state.isHovered()) {
            if (state.isHovered()) {
            	WFE_IGraphPinScene s = (WFE_IGraphPinScene)getScene();
    			Collection<WFE_IEdge> edges = s.findPinEdges((WFE_IPin)getModel(), false, true);
    			if (edges.size() > 1) {
                	// expand BRICK
    				KeyboardFocusManager keyboardManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
					keyboardManager.removeKeyEventDispatcher(iHandler);
					keyboardManager.addKeyEventDispatcher(iHandler);
    				if (!iAltDown) {
                		fanOut(250);
    				}
    			}
    			// "altHovered" is written on every hover entry, even when the pin has one edge or
    			// none.
    			if (iAltDown) {
    				getModel().putClientProperty("altHovered", Boolean.TRUE);
    			} else {
    				getModel().putClientProperty("altHovered", Boolean.FALSE);
    			}
            } else {
        		KeyboardFocusManager keyboardManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        		keyboardManager.removeKeyEventDispatcher(iHandler);
                fanIn(250);
                getModel().putClientProperty("altHovered", Boolean.FALSE);
            }
        }
    }



	/// PROPERTY  CHANGED
	@Override
	public void propertyChange(PropertyChangeEvent e) {
	    super.propertyChange(e);

		// The cast in the next line requires the new value to be a WFE_TFeedback or null.
		if (e.getPropertyName().equals("feedback")) {
			setFeedback ((WFE_TFeedback)e.getNewValue());
		}

	}



	// KEY DISPATCHER
	private class Handler extends WidgetAction.Adapter
	implements KeyEventDispatcher, AncestorListener {

		public boolean dispatchKeyEvent(KeyEvent e) {
			update(e.isAltDown());
			// Returning false leaves the key event to its normal delivery; the dispatcher only
			// observes the Alt state.
			return false;
		}

		@Override
		public WidgetAction.State mouseMoved(Widget widget, WidgetMouseEvent event) {
			update(event.isAltDown());
			// REJECTED lets the other actions of the widget still receive the mouse move.
			return WidgetAction.State.REJECTED;
		}

		/**
		 * Acts only when the Alt state changes, and resizes only while hovered. For example, a
		 * hovered widget with 3 edges collapses to base size when Alt goes down, and grows back by
		 * 28 pixels when Alt is released, each over 100.
		 */
		private void update(boolean altDown) {
			if (iAltDown != altDown) {
				iAltDown = altDown;
				if (getState().isHovered()) {
					if (iAltDown) {
						fanIn(100);
	    				getModel().putClientProperty("altHovered", Boolean.TRUE);
					} else {
	            		fanOut(100);
	    				getModel().putClientProperty("altHovered", Boolean.FALSE);
					}
				}
			}
		}

		public void ancestorAdded(AncestorEvent event) {
		}

		/**
		 * Removing the dispatcher here stops key events from reaching a widget whose view has left
		 * its hierarchy.
		 */
		public void ancestorRemoved(AncestorEvent event) {
	 		KeyboardFocusManager keyboardManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
			keyboardManager.removeKeyEventDispatcher(iHandler);
		}

		public void ancestorMoved(AncestorEvent event) {
		}

	}


	@Override
	public void dispose() {
		KeyboardFocusManager keyboardManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		keyboardManager.removeKeyEventDispatcher(iHandler);
        if (getScene().getView() != null) {
        	getScene().getView().removeAncestorListener(iHandler);
        }
	}

	///////////////////
	// Helper method //
	///////////////////

	private void fanIn(long time) {
		Dimension resizeEnd = new Dimension(WFE_IWidgetConstants.SIZE_CHANNEL_WIDGET.width, WFE_IWidgetConstants.SIZE_CHANNEL_WIDGET.height);
		iResizer.setParams(getPreferredBounds().getSize(), resizeEnd);
		iResizer.start(time);
	}


    private void fanOut(long time) {
    	// expand BRICK
    	WFE_IGraphPinScene s = (WFE_IGraphPinScene)getScene();
		Collection<WFE_IEdge> edges = s.findPinEdges((WFE_IPin)getModel(), false, true);
		if (edges.size() > 1) {
    		// With 3 edges: (10 + 4) * (3 - 1) = 28 pixels are added to the base height; with one
    		// edge or none, no animation starts and the size stays as it is.
    		int growthY = (ARROW_HEIGHT+ARROW_VGAP)*(edges.size()-1);
    		Dimension resizeEnd = new Dimension(WFE_IWidgetConstants.SIZE_CHANNEL_WIDGET.width, WFE_IWidgetConstants.SIZE_CHANNEL_WIDGET.height+growthY);
    		iResizer.setParams(getPreferredBounds().getSize(), resizeEnd);
    		iResizer.start(time);
    	}
    }

}
