/*
 * Renders a Swing component inside a visual-library scene by sizing it to the widget bounds and
 * painting it into the scene graphics, optionally through a Composite. Widget hover, mouse and key
 * events are turned into synthetic AWT events or action calls for the component. The inner
 * dispatcher records the widget that took a press as the lock owner. It tracks whether a drag has
 * left that widget, to send exit and enter events, and clears the lock on a release over the
 * owner. Key events are matched against the component's UI input map first and its own
 * WHEN_FOCUSED map second, and the bound action is called directly.
 */
package com.dorviza.wf.editor2.widget;

import java.awt.Component;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.netbeans.api.visual.action.WidgetAction;
import org.netbeans.api.visual.model.ObjectState;
import org.netbeans.api.visual.widget.Scene;
import org.netbeans.api.visual.widget.Widget;

/**
 * Paints a Swing component and forwards mouse and key events to it.
 * A WidgetAction.LockedAdapter keeps all events of a press dispatched to the component.
 */
class WFE_TJComponentWidget extends Widget implements WFE_ICompositable {
    
	private JComponent iComponent;
    /**
     * Null means the graphics' current composite is used unchanged when painting.
     */
    private Composite iComposite = null;
    /**
     * When false, presses are rejected and no lock is taken, though releases are still forwarded
     * to the component.
     */
    private boolean iConsumeMouseEvents = true;

    /**
     * Creates a swing component widget. The component is not added to the view; it is only painted by the widget.
     * @param scene the related scene
     * @param component the Swing component
     */
    public WFE_TJComponentWidget (Scene scene, JComponent component) {
        super (scene);
        iComponent = component;
        getActions ().addAction (new WidgetActionDispatcher());
        getActions ().addAction (scene.createWidgetHoverAction ());
    }

    public void setComposite (Composite c) {
        iComposite = c;
        revalidate ();
    }

    public boolean isConsumeMouseEvents () {
        return iConsumeMouseEvents;
    }

    public void setConsumeMouseEvents (boolean consumeMouseEvents) {
        iConsumeMouseEvents = consumeMouseEvents;
    }

    /**
     * The client area is the component's preferred size at origin 0,0; paintWidget later resizes
     * the component to the widget's actual bounds.
     */
    protected Rectangle calculateClientArea () {
        return new Rectangle (iComponent.getPreferredSize ());
    }

    /**
     * Hover changes are mirrored as enter or exit events at 0,0 with no modifiers, then repainted,
     * since the component is not in the view and paints only through this widget.
     */
    protected void notifyStateChanged (ObjectState previousState, ObjectState state) {
        if (previousState.isHovered () != state.isHovered ()) {
            MouseEvent event;
            if (state.isHovered ())
                event = new MouseEvent (iComponent, 504, System.currentTimeMillis (), 0, 0, 0, 0, false); // MOUSE_ENTERED
            else
                event = new MouseEvent (iComponent, 505, System.currentTimeMillis (), 0, 0, 0, 0, false); // MOUSE_EXITED
            iComponent.dispatchEvent (event);
            repaint ();
        }
    }

    protected void paintWidget () {
        iComponent.setSize (getBounds ().getSize ());
        Graphics2D g = getGraphics ();
        // Hints and composite are saved and restored so the bilinear hint and iComposite do not
        // carry over to later painting on the same graphics.
        RenderingHints prevRenderingHints = (RenderingHints) g.getRenderingHints().clone();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        Composite prevComposite = g.getComposite();
        if (iComposite != null)
            g.setComposite (iComposite);
        iComponent.paint (g);
        g.setRenderingHints(prevRenderingHints);
        g.setComposite(prevComposite);
    }

    
    // ----------------
    // ACTION
    
    private class WidgetActionDispatcher  extends WidgetAction.LockedAdapter {

        /**
         * The widget that took the press; non-null means the dispatcher is locked. iMouseExited
         * records whether the drag pointer is currently outside that widget.
         */
        private Widget iSourceWidget = null;
        private boolean iMouseExited = false;

        protected boolean isLocked () {
            return iSourceWidget != null;
        }

        public State mousePressed (Widget widget, WidgetMouseEvent event) {
            // A press while already locked keeps the lock without forwarding a second press.
            if (isLocked())
                return State.createLocked (widget, this);

            if (iConsumeMouseEvents) {
                iSourceWidget = widget;
                iComponent.dispatchEvent (toMouseEvent (iComponent, 501, event)); // MOUSE_PRESSED
                repaint ();
                return State.createLocked (widget, this);
            } else
                return State.REJECTED;
        }

        public State mouseReleased (Widget widget, WidgetMouseEvent event) {
            Point point = event.getPoint ();
            // move is true only for the press owner and also sends a last exit or enter event if
            // the pointer crossed the bounds; only the owner's release ends the lock.
            boolean state = move (widget, point);
            if (state)
                cancel();

            // The release is forwarded even when this widget did not take the press or mouse
            // consumption is off, but it is reported as CONSUMED only for the owner with
            // consumption on.
            iComponent.dispatchEvent (toMouseEvent (iComponent, 502, event)); // MOUSE_RELEASED
            repaint ();

            if (iConsumeMouseEvents)
                return state ? State.CONSUMED : State.REJECTED;
            else
                return State.REJECTED;
        }

        public State mouseDragged (Widget widget, WidgetMouseEvent event) {
            // Drags are not forwarded as drag events; they only keep the lock and track crossings
            // of the bounds.
            if (iConsumeMouseEvents)
                return move (widget, event.getPoint ()) ? State.createLocked (widget, this) : State.REJECTED;
            else
                return State.REJECTED;
        }

        private void cancel () {
            iSourceWidget = null;
            iMouseExited = false;
        }

        /**
         * The bounds test is inclusive, so with a width of 100, x = 100 is inside and x = 101 is
         * outside. Only the first step outside sends an exit, and only the first step back sends
         * an enter, because iMouseExited flips each time.
         */
        private boolean move (Widget widget, Point point) {
            if (iSourceWidget != widget)
                return false;

            Rectangle widgetBounds = widget.getBounds ();
            if (point.x < 0 || point.x > widgetBounds.width  ||  point.y < 0 || point.y > widgetBounds.height) {
                if (! iMouseExited) {
                    iComponent.dispatchEvent (new MouseEvent (iComponent, 505, System.currentTimeMillis (), 0, 0, 0, 0, false)); // MOUSE_EXITED
                    repaint ();
                    iMouseExited = true;
                }
            } else {
                if (iMouseExited) {
                    iComponent.dispatchEvent (new MouseEvent (iComponent, 504, System.currentTimeMillis (), 0, 0, 0, 0, false)); // MOUSE_ENTERED
                    repaint ();
                    iMouseExited = false;
                }
            }

            return true;
        }
        
    	public WidgetAction.State keyPressed(Widget widget, WidgetAction.WidgetKeyEvent event) {
    		KeyEvent keyEvent = toKeyEvent (iComponent, KeyEvent.KEY_PRESSED, event);
    		return handleKeyEvent(keyEvent);
    	}

    	public WidgetAction.State keyReleased(Widget widget, WidgetAction.WidgetKeyEvent event) {
    		KeyEvent keyEvent = toKeyEvent (iComponent, KeyEvent.KEY_RELEASED, event);
			return handleKeyEvent(keyEvent);
    	}

    	public WidgetAction.State keyTyped(Widget widget, WidgetAction.WidgetKeyEvent event) {
    		KeyEvent keyEvent = toKeyEvent (iComponent, KeyEvent.KEY_TYPED, event);
			return handleKeyEvent(keyEvent);
    	}

		/**
		 * The UI action map is used with a UI input map binding; if the UI map has no binding,
		 * both maps switch to the component's own. A missing key stroke, binding or action gives
		 * REJECTED. Otherwise the action runs with the key char as command and the extended and
		 * old modifier masks combined, then the widget repaints.
		 */
		private WidgetAction.State handleKeyEvent(KeyEvent keyEvent) {    		 // prepare input & action maps
    		InputMap inputMap = SwingUtilities.getUIInputMap (iComponent, JComponent.WHEN_FOCUSED);
    		ActionMap actionMap = SwingUtilities.getUIActionMap (iComponent);

    		// look for a key binding and find assigned action
    		KeyStroke keyStroke = KeyStroke.getKeyStrokeForEvent (keyEvent);
    		if (keyStroke == null)
    			return State.REJECTED;

    		Object actionBinding = inputMap != null ? inputMap.get (keyStroke) : null;
    		if (actionBinding == null) {
    			inputMap = iComponent.getInputMap (JComponent.WHEN_FOCUSED);
    			actionMap = iComponent.getActionMap ();
    			actionBinding = inputMap.get (keyStroke);

    			if (actionBinding == null)
    				return State.REJECTED;
    		}

    		// perform action
    		javax.swing.Action action = actionMap.get (actionBinding);
    		if (action == null)
    			return State.REJECTED;
    		action.actionPerformed (new ActionEvent (iComponent, ActionEvent.ACTION_PERFORMED, "" + keyStroke.getKeyChar (), keyEvent.getWhen (), keyEvent.getModifiersEx() | keyEvent.getModifiers()));

    		repaint ();
    		return State.CHAIN_ONLY;
    	}
    	
    }

    
    // ----------------
    // UTILS
    
    private static MouseEvent toMouseEvent (Component source, int id, WidgetAction.WidgetMouseEvent event) {
        // Copies time, point, click count, popup trigger and button, combining the extended and
        // old modifier masks into one value.
        return new MouseEvent (source, id, event.getWhen (), event.getModifiersEx() | event.getModifiers(), event.getPoint ().x, event.getPoint ().y, event.getClickCount (), event.isPopupTrigger (), event.getButton ());
    }
    
    private static KeyEvent toKeyEvent(Component source, int id, WidgetAction.WidgetKeyEvent event) {
		return new KeyEvent (source, id, event.getWhen (), event.getModifiersEx() | event.getModifiers(), event.getKeyCode(), event.getKeyChar(), event.getKeyLocation());
	}    


}
