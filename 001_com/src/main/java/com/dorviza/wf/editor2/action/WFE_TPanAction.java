/*
 * Pans the scene view by scroll pane while Space is held: a plain left-button drag scrolls the
 * view with the mouse, and the wheel scrolls vertically, or horizontally with Shift. Key bindings
 * toggle the active flag and the hand cursor. A press locks the action and stores the pointer
 * position in screen coordinates, and each drag or release scrolls by the pointer's movement since
 * the last event.
 */
package com.dorviza.wf.editor2.action;

import com.ralletor.bg.core.server.ui.general.BG_TKeyboardBindings;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.netbeans.api.visual.action.WidgetAction;
import org.netbeans.api.visual.widget.Scene;
import org.netbeans.api.visual.widget.Widget;

public class WFE_TPanAction extends WidgetAction.Adapter {
	private Scene iScene;
	private JScrollPane iScrollPane;
	private Component iView;
	private Point iLastLocation;
	private boolean iActive = false;
	private Action iActivated = new ActivateAction();
	private Action iDeactivated = new DeactivateAction();
	private BG_TKeyboardBindings iKeyboardBindings;

	@Override
	public WidgetAction.State mousePressed(Widget widget, WidgetMouseEvent event) {
		// Panning starts only if the left button is the only button or modifier down and Space has
		// activated the action.
		if ((event.getButton() == MouseEvent.BUTTON1) && isActive() && (event.getModifiersEx() == InputEvent.BUTTON1_DOWN_MASK)) {
			iScene = widget.getScene();
			iScrollPane = findScrollPane(iScene.getView());
			if (iScrollPane != null) {
				iLastLocation = iScene.convertSceneToView(widget.convertLocalToScene(event.getPoint()));
				// Screen coordinates are used because view coordinates shift as the view scrolls,
				// which would distort the next delta.
				SwingUtilities.convertPointToScreen(iLastLocation, iScene.getView());
				return WidgetAction.State.createLocked(widget, this);
			}
		}
		return WidgetAction.State.REJECTED;
	}

	@Override
	public WidgetAction.State mouseReleased(Widget widget, WidgetMouseEvent event) {
		boolean state = pan(widget, event.getPoint());
		// Clearing the scroll pane makes later drags rejected until the next accepted press.
		iScrollPane = null;
		return state ? WidgetAction.State.createLocked(widget, this) : WidgetAction.State.REJECTED;
	}

	@Override
	public WidgetAction.State mouseDragged(Widget widget, WidgetMouseEvent event) {
		return pan(widget, event.getPoint()) ? WidgetAction.State.createLocked(widget, this) : WidgetAction.State.REJECTED;
	}

	public WidgetAction.State mouseWheelMoved(Widget widget, WidgetMouseWheelEvent event) {
		iScene = widget.getScene();
		JComponent view = iScene.getView();
		Rectangle viewVisRect = view.getVisibleRect();
		if (event.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL) {
			// Each wheel unit scrolls 10 pixels, so 3 units move the visible rectangle by 30.
			int totalScrollAmount = event.getUnitsToScroll() * 10;
			if (event.isShiftDown()) {
				viewVisRect.x += totalScrollAmount;
			} else {
				viewVisRect.y += totalScrollAmount;
			}

			view.scrollRectToVisible(viewVisRect);
			return WidgetAction.State.CONSUMED;
		}

		return WidgetAction.State.REJECTED;
	}

	public void installKeyBindings(InputMap inInputMap, ActionMap inActionMap, Component inView) {
		iView = inView;
		iKeyboardBindings = new BG_TKeyboardBindings(inInputMap, inActionMap);
		// Binds Space with no modifiers to the two actions; ActivateAction sets the flag and
		// DeactivateAction clears it.
		iKeyboardBindings.put(KeyEvent.VK_SPACE, 0, iActivated, iDeactivated);
	}

	public void uninstallKeyBindings() {
		iView = null;
		if (iKeyboardBindings != null) {
			iKeyboardBindings.remove(KeyEvent.VK_SPACE, 0);
		}
	}

	/**
	 * Walks up through JComponent parents and returns the first JScrollPane. It returns null when
	 * a parent is not a JComponent or the chain ends.
	 */
	private JScrollPane findScrollPane(javax.swing.JComponent component) {
		while (component != null) {
			if (component instanceof JScrollPane) {
				return (JScrollPane) component;
			}
			Container parentComponent = component.getParent();
			if (!(parentComponent instanceof javax.swing.JComponent)) {
				return null;
			}
			component = (javax.swing.JComponent) parentComponent;
		}
		return null;
	}

	private void setActive(boolean active) {
		iActive = active;
		if (iView != null) {
			if (iActive) {
				iView.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			} else if (iView.getCursor().equals(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR))) {
				iView.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
		}
	}

	private boolean isActive() {
		return iActive;
	}

	private boolean pan(Widget widget, Point newLocation) {
		// Panning needs an accepted press, the same scene and an active flag.
		if ((iScrollPane != null) && (iScene == widget.getScene()) && isActive()) {
			newLocation = iScene.convertSceneToView(widget.convertLocalToScene(newLocation));
			SwingUtilities.convertPointToScreen(newLocation, iScene.getView());
			JComponent view = iScene.getView();
			java.awt.Rectangle rectangle = view.getVisibleRect();
			// Example: last (500,300) and new (480,310) move the rectangle by (+20,-10), so the
			// content follows the pointer.
			rectangle.x += iLastLocation.x - newLocation.x;
			rectangle.y += iLastLocation.y - newLocation.y;
			view.scrollRectToVisible(rectangle);
			iLastLocation = newLocation;
			return true;
		}
		return false;
	}

	private class ActivateAction extends AbstractAction {
		public void actionPerformed(ActionEvent e) {
			setActive(true);
		}
	}

	private class DeactivateAction extends AbstractAction {
		public void actionPerformed(ActionEvent e) {
			setActive(false);
		}
	}

}
