/*
 * Wraps a Swing JComponent in a NetBeans Visual Library widget, so the component can be shown and
 * used inside a scene without sitting in a Swing container. The widget takes the component's
 * preferred size, paints the component straight onto the scene graphics with an optional
 * Composite, and turns hover, mouse and key input into AWT events sent to the component. On a
 * press, a private dispatcher locks onto the widget, so the drags and the release of that gesture
 * come back to it, and it emits enter/exit events as the pointer crosses the widget bounds. Key
 * strokes are resolved through the component's UI maps, then its own focused maps, and the bound
 * action is run directly.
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

class WFE_TJComponentWidget extends Widget implements WFE_ICompositable {

	/**
	 * The component is never added to a parent here, so this widget alone sizes it, paints it and
	 * feeds it events.
	 */
	private JComponent iComponent;
	/**
	 * Null means painting uses whatever composite the scene graphics already has.
	 */
	private Composite iComposite = null;
	/**
	 * When false, presses and drags are rejected, so the scene's other actions handle them;
	 * releases are still forwarded to the component.
	 */
	private boolean iConsumeMouseEvents = true;

	public WFE_TJComponentWidget(Scene aScene, JComponent aComponent) {
		super(aScene);
		iComponent = aComponent;
		// Added before the hover action, so the dispatcher is offered each event first and can
		// lock the chain on a press.
		getActions().addAction(new WidgetActionDispatcher());
		getActions().addAction(aScene.createWidgetHoverAction());
	}

	@Override
	public void setComposite(Composite aComposite) {
		iComposite = aComposite;
		revalidate();
	}

	public boolean isConsumeMouseEvents() {
    	return iConsumeMouseEvents;
    }

	public void setConsumeMouseEvents(boolean aConsumeMouseEvents) {
    	iConsumeMouseEvents = aConsumeMouseEvents;
    }

	/**
	 * The client area sits at the origin with the preferred size: a preferred size of 120x24 gives
	 * Rectangle(0,0,120,24).
	 */
	@Override protected Rectangle calculateClientArea() {
		return new Rectangle(iComponent.getPreferredSize());
	}

	@Override protected void notifyStateChanged(ObjectState aPreviousState, ObjectState aState) {
		// Only a change in hover matters; selection or focus changes return here without a
		// repaint.
		if(aPreviousState.isHovered() == aState.isHovered())
			return;
		MouseEvent event;
		if(aState.isHovered())
			event = new MouseEvent(iComponent, MouseEvent.MOUSE_ENTERED, System.currentTimeMillis(), 0, 0, 0, 0, false);
		else
			event = new MouseEvent(iComponent, MouseEvent.MOUSE_EXITED, System.currentTimeMillis(), 0, 0, 0, 0, false);
		// The synthetic enter/exit events carry no modifiers and location (0,0).
		iComponent.dispatchEvent(event);
		repaint();
	}

	@Override protected void paintWidget() {
		// The size is set on every paint because no layout manager sizes the unparented component.
		iComponent.setSize(getBounds().getSize());
		Graphics2D g = getGraphics();
		// The hints are cloned, and the composite is saved, so both can be restored after painting
		// and do not leak into later painting on the same Graphics2D.
		RenderingHints oldHints = (RenderingHints)g.getRenderingHints().clone();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		Composite oldComposite = g.getComposite();
		if(iComposite != null)
			g.setComposite(iComposite);
		iComponent.paint(g);
		g.setRenderingHints(oldHints);
		g.setComposite(oldComposite);
	}

	// also supports configurable disabling of mouse event support
	// also does NOT call repaint at every drag step
	private class WidgetActionDispatcher extends WidgetAction.LockedAdapter {

		/**
		 * Widget that received the press; non-null means a gesture is in progress and the action
		 * is locked.
		 */
		private Widget iSourceWidget = null;
		/**
		 * Records that an EXITED was sent during the gesture, so ENTERED and EXITED alternate
		 * instead of repeating at every step.
		 */
		private boolean iMouseExited = false;

		@Override protected boolean isLocked() {
			return iSourceWidget != null;
		}

		@Override public State mousePressed(Widget aWidget, WidgetMouseEvent aEvent) {
			// A second press while locked keeps the lock and sends no extra press to the
			// component.
			if(isLocked())
				return State.createLocked(aWidget, this);
			if(iConsumeMouseEvents) {
				iSourceWidget = aWidget;
				iComponent.dispatchEvent(toMouseEvent(iComponent, MouseEvent.MOUSE_PRESSED, aEvent));
				repaint();
				return State.createLocked(aWidget, this);
			} else
				return State.REJECTED;
		}

		@Override public State mouseReleased(Widget aWidget, WidgetMouseEvent aEvent) {
			// The release point first goes through move, to send any pending enter/exit, and the
			// lock is cleared only if this widget was the pressed source.
			boolean bb = move(aWidget, aEvent.getPoint());
			if(bb)
				cancel();
			iComponent.dispatchEvent(toMouseEvent(iComponent, MouseEvent.MOUSE_RELEASED, aEvent));
			repaint();
			if(iConsumeMouseEvents)
				return bb ? State.CONSUMED : State.REJECTED;
			else
				return State.REJECTED;
		}

		@Override public State mouseDragged(Widget aWidget, WidgetMouseEvent aEvent) {
			if(iConsumeMouseEvents)
				return move(aWidget, aEvent.getPoint()) ? State.createLocked(aWidget, this) : State.REJECTED;
			else
				return State.REJECTED;
		}

		private void cancel() {
			iSourceWidget = null;
			iMouseExited = false;
		}

		/**
		 * Returns false when aWidget is not the pressed source, otherwise true. The point is in
		 * widget coordinates; with bounds 100x20, (105,10) is outside and sends one EXITED, then
		 * (50,10) sends ENTERED, and the edges x=100 or y=20 still count as inside.
		 */
		private boolean move(Widget aWidget, Point aPoint) {
			if(iSourceWidget != aWidget)
				return false;
			Rectangle b = aWidget.getBounds();
			boolean out = aPoint.x < 0  ||  aPoint.x > b.width  ||  aPoint.y < 0  ||  aPoint.y > b.height;
			if(! out) {
				if(iMouseExited) {
					iComponent.dispatchEvent(new MouseEvent(iComponent, MouseEvent.MOUSE_ENTERED, System.currentTimeMillis(), 0, 0, 0, 0, false));
					repaint();
					iMouseExited = false;
				}
			} else
				if(! iMouseExited) {
					iComponent.dispatchEvent(new MouseEvent(iComponent, MouseEvent.MOUSE_EXITED, System.currentTimeMillis(), 0, 0, 0, 0, false));
					repaint();
					iMouseExited = true;
				}
			return true;
		}

		@Override public State keyPressed(Widget aWidget, WidgetKeyEvent aEvent) {
			return handleKeyEvent(toKeyEvent(iComponent, KeyEvent.KEY_PRESSED, aEvent));
		}

		public State keyReleased(Widget aWidget, WidgetKeyEvent aEvent) {
			return handleKeyEvent(toKeyEvent(iComponent, KeyEvent.KEY_RELEASED, aEvent));
		}

		public State keyTyped(Widget aWidget, WidgetKeyEvent aEvent) {
			return handleKeyEvent(toKeyEvent(iComponent, KeyEvent.KEY_TYPED, aEvent));
		}

		private State handleKeyEvent(KeyEvent aEvent) {
			// The UI input and action maps are tried first, falling back to the component's own
			// WHEN_FOCUSED maps.
			InputMap uiInputMap = SwingUtilities.getUIInputMap(iComponent, JComponent.WHEN_FOCUSED);
			ActionMap uiActionMap = SwingUtilities.getUIActionMap(iComponent);
			KeyStroke keyStroke = KeyStroke.getKeyStrokeForEvent(aEvent);
			if(keyStroke == null)
				return State.REJECTED;
			Object actionBinding = uiInputMap != null ? uiInputMap.get(keyStroke) : null;
			if(actionBinding == null) {
				// Both maps are replaced together, so the binding key and the action come from the
				// same pair.
				uiInputMap = iComponent.getInputMap(JComponent.WHEN_FOCUSED);
				uiActionMap = iComponent.getActionMap();
				actionBinding = uiInputMap.get(keyStroke);
				if(actionBinding == null)
					return State.REJECTED;
			}
			Action action = uiActionMap != null ? uiActionMap.get(actionBinding) : null;
			if(action == null)
				return State.REJECTED;
			// The command string is the keystroke's character, and the modifiers combine the
			// extended and older masks.
			ActionEvent ev = new ActionEvent(iComponent, ActionEvent.ACTION_PERFORMED, "" + keyStroke.getKeyChar(), aEvent.getWhen(), aEvent.getModifiersEx() | aEvent.getModifiers());
			action.actionPerformed(ev);
			repaint();
			// CHAIN_ONLY marks the event as handled but still lets later actions in the chain see
			// it.
			return State.CHAIN_ONLY;
		}

	}

	/**
	 * The widget-local point is copied unchanged as the component-relative location.
	 */
	private static MouseEvent toMouseEvent(Component c, int id, WidgetAction.WidgetMouseEvent e) {
		return new MouseEvent(c, id, e.getWhen(), e.getModifiersEx() | e.getModifiers(), e.getPoint().x, e.getPoint().y, e.getClickCount(), e.isPopupTrigger(), e.getButton());
    }

	private static KeyEvent toKeyEvent(Component c, int id, WidgetAction.WidgetKeyEvent e) {
		return new KeyEvent(c, id, e.getWhen(), e.getModifiersEx() | e.getModifiers(), e.getKeyCode(), e.getKeyChar(), e.getKeyLocation());
    }

}
