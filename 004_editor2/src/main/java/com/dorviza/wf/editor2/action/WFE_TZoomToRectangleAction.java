/*
 * Adds a zoom tool to a Visual Library scene that works only while a keyboard binding has switched
 * it on. installKeyBindings registers activate and deactivate actions for menu-shortcut+Space and
 * for menu-shortcut+Alt+Space. These actions set the active flag and the view's cursor. While the
 * tool is active, a left press with the menu-shortcut modifier locks the mouse to this action and
 * records the start point in scene coordinates. Later drags either turn the gesture into a
 * rectangle selection drawn by ZoomWidget or cancel a zoom-out. The release then zooms by √2
 * around the release point, or fits the dragged rectangle to the visible area, and clears the
 * gesture state.
 */
package com.dorviza.wf.editor2.action;

import com.ralletor.bg.core.server.ui.general.BG_TKeyboardBindings;
import com.dorviza.wf.editor2.graph.WFE_IGraphPinScene;
import com.dorviza.wf.editor2.loc.WFE_TLoc;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;

import org.netbeans.api.visual.action.WidgetAction;
import org.netbeans.api.visual.widget.Scene;
import org.netbeans.api.visual.widget.Widget;

public class WFE_TZoomToRectangleAction extends WidgetAction.Adapter {

    private static final int MENU_SHORTCUT_KEY_MASK =
            Toolkit.getDefaultToolkit ().getMenuShortcutKeyMask ();

    /**
     * Converts the old-style shortcut mask from the toolkit into its extended "down" form, because
     * the key bindings use extended masks: CTRL_MASK becomes CTRL_DOWN_MASK, and any other value
     * becomes META_DOWN_MASK.
     */
    private static final int MENU_SHORTCUT_KEY_DOWN_MASK = MENU_SHORTCUT_KEY_MASK == InputEvent.CTRL_MASK
            ? InputEvent.CTRL_DOWN_MASK : InputEvent.META_DOWN_MASK;

    /**
     * ZOOM_IN and ZOOM_OUT are set on press. ZOOM_TO_RECTANGLE replaces ZOOM_IN once the drag
     * passes the threshold. INVALID replaces ZOOM_OUT in the same case, and a release in that mode
     * changes nothing.
     */
    private enum Mode {
        NONE, ZOOM_IN, ZOOM_TO_RECTANGLE, ZOOM_OUT, INVALID
    }

    /**
     * Threshold in screen pixels. mouseDragged turns it into scene units by dividing by the
     * current zoom factor.
     */
    private static final int MINIMUM_DRAG_DISTANCE = 10;
    private static final Color FILL_COLOR = new Color (120, 120, 120, 80);
    private static final Color BORDER_COLOR = new Color (0, 0, 0, 80);
    private Cursor mZoomInCursor;
    private Cursor mZoomOutCursor;
    /**
     * Set by the key actions and checked by mousePressed, so gestures start only while a zoom
     * binding is held active.
     */
    private boolean mActive;
    private Component mView;
    private BG_TKeyboardBindings iKeyboardBindings;

    private Widget mZoomWidget;

    /**
     * Holds the press point as x/y in scene coordinates and the signed offset to the latest drag
     * point as width/height. It is null whenever no gesture is in progress, which mouseDragged and
     * mouseReleased use as their guard.
     */
    private Rectangle mZoomSceneRectangle;
    private Mode mMode;
    private Action iActivated = new ActivateAction ();
    private Action iDeactivated = new DeactivateAction ();

    private Action iZoomOutActivated = new ActivateZoomOutAction ();
    private Action iZoomOutDeactivated = new DeactivateZoomOutAction ();

    /**
     * CONSTRUCTORS
     */
    public WFE_TZoomToRectangleAction () {
        mActive = false;
        mMode = Mode.NONE;
        mZoomInCursor = WFE_TLoc.getImageProvider().getZoomInCursor();
        mZoomOutCursor = WFE_TLoc.getImageProvider().getZoomOutCursor();
    }


    @Override
    public State mousePressed (Widget widget, WidgetMouseEvent event) {
        if (isActive () && event.getButton () == MouseEvent.BUTTON1) {
            // The menu-shortcut test reads the old-style modifiers, while the Alt test below reads
            // the extended modifiers, matching the form of each mask constant.
            if ((event.getModifiers () & MENU_SHORTCUT_KEY_MASK) == MENU_SHORTCUT_KEY_MASK) {
                mZoomSceneRectangle = new Rectangle (widget.convertLocalToScene (event.getPoint ()));
                if ((event.getModifiersEx () & MouseEvent.ALT_DOWN_MASK) == MouseEvent.ALT_DOWN_MASK) {
                    mMode = Mode.ZOOM_OUT;
                } else {
                    mMode = Mode.ZOOM_IN;
                }
                // Locking the state routes the following drag and release events to this action on
                // the same widget.
                return State.createLocked (widget, this);
            }
        }
        return State.REJECTED;
    }

    @Override
    public State mouseDragged (Widget widget, WidgetMouseEvent event) {

        if (mZoomSceneRectangle != null) {
            Point lp = widget.convertLocalToScene (event.getPoint ());
            mZoomSceneRectangle.width = lp.x - mZoomSceneRectangle.x;
            mZoomSceneRectangle.height = lp.y - mZoomSceneRectangle.y;
        } else {
            return State.REJECTED;
        }

        if (mMode.equals (Mode.ZOOM_IN)) {
            // Example: at zoom 2.0 the threshold is 10 / 2.0 = 5 scene units. Moving 6 units in
            // either axis switches to rectangle mode and adds the overlay to the pressed widget.
            double dd = MINIMUM_DRAG_DISTANCE / widget.getScene ().getZoomFactor ();
            if (Math.abs (mZoomSceneRectangle.width) > dd || Math.abs (mZoomSceneRectangle.height) > dd) {
                mMode = Mode.ZOOM_TO_RECTANGLE;
                mZoomWidget = new ZoomWidget (widget.getScene ());
                widget.addChild (mZoomWidget);
            }
        }

        // Reached only if the mode is still ZOOM_OUT. A zoom-in gesture that just switched to
        // ZOOM_TO_RECTANGLE is not affected by this check.
        if (mMode.equals (Mode.ZOOM_OUT)) {
            double dd = MINIMUM_DRAG_DISTANCE / widget.getScene ().getZoomFactor ();
            if (Math.abs (mZoomSceneRectangle.width) > dd || Math.abs (mZoomSceneRectangle.height) > dd) {
                mMode = Mode.INVALID;
            }
        }

        if (mZoomWidget != null)
            mZoomWidget.repaint ();
        return State.createLocked (widget, this);
    }

    @Override
    public State mouseReleased (Widget widget, WidgetMouseEvent event) {

        if (mZoomSceneRectangle != null) {

            if (mMode.equals (Mode.ZOOM_IN)) {
                WFE_IGraphPinScene scene = (WFE_IGraphPinScene) widget.getScene();
                // Adding the offset moves the point to where the mouse was released. Example:
                // press at (100,50), release at (104,52) gives centre (104,52). The zoom grows by
                // √2, so 1.0 becomes about 1.414, and two clicks double it.
                mZoomSceneRectangle.x += mZoomSceneRectangle.width;
                mZoomSceneRectangle.y += mZoomSceneRectangle.height;
                Point center = new Point (mZoomSceneRectangle.x, mZoomSceneRectangle.y);
                double zoomFactor = Math.sqrt (2.0);
                scene.setZoomFactorEx (widget.getScene ().getZoomFactor () * zoomFactor);
                scene.centerOn (center);
            }

            else if (mMode.equals (Mode.ZOOM_OUT)) {
                WFE_IGraphPinScene scene = (WFE_IGraphPinScene) widget.getScene();
                mZoomSceneRectangle.x += mZoomSceneRectangle.width;
                mZoomSceneRectangle.y += mZoomSceneRectangle.height;
                Point center = new Point (mZoomSceneRectangle.x, mZoomSceneRectangle.y);
                double zoomFactor = Math.sqrt (2.0);
                // Zoom-out uses the same centre rule but multiplies by 1/√2, so zoom 2.0 becomes
                // about 1.414.
                zoomFactor = 1.0 / zoomFactor;
                scene.setZoomFactorEx (widget.getScene ().getZoomFactor () * zoomFactor);
                scene.centerOn (center);
            }

            else if (mMode.equals (Mode.ZOOM_TO_RECTANGLE)) {

                WFE_IGraphPinScene scene = (WFE_IGraphPinScene) widget.getScene();
                // Uses the midpoint of the dragged rectangle, which works for negative width and
                // height too. Example: x=100 and width=-40 give a centre x of 80.
                mZoomSceneRectangle.x = (int) (mZoomSceneRectangle.x + mZoomSceneRectangle.width / 2.0);
                mZoomSceneRectangle.y = (int) (mZoomSceneRectangle.y + mZoomSceneRectangle.height / 2.0);
                Point center = new Point (mZoomSceneRectangle.x, mZoomSceneRectangle.y);
                final int width = scene.getView ().getVisibleRect ().width;
                final int height = scene.getView ().getVisibleRect ().height;

                // Finds the extra factor that fits the selection into the visible view on its
                // tighter axis. Example: an 800×600 view, a 200×100 scene rectangle and zoom 1.0
                // give min(800/200, 600/100) = 4, so the new zoom is 4.0.
                double zoomFactor = Math.min (width
                                / (Math.abs ((mZoomSceneRectangle.width)) * scene.getZoomFactor ()),
                        height / (Math.abs ((mZoomSceneRectangle.height)) * scene.getZoomFactor ()));

                scene.setZoomFactorEx (widget.getScene ().getZoomFactor () * zoomFactor);
                scene.centerOn (center);
            }

        }

        // Cleanup runs on every release whatever the mode. It removes the overlay from the widget
        // it was added to, and returning REJECTED ends the lock.
        mZoomSceneRectangle = null;
        if (mZoomWidget != null) {
            mZoomWidget.getParentWidget ().removeChild (mZoomWidget);
            mZoomWidget = null;
        }
        return State.REJECTED;
    }

    public void installKeyBindings (InputMap aInputMap, ActionMap aActionMap, Component aView) {
        mView = aView;
        iKeyboardBindings = new BG_TKeyboardBindings (aInputMap,aActionMap);
        // Registers the zoom-in pair for shortcut+Space, and the zoom-out pair for the same chord
        // with Alt added. mView is stored so the actions can change its cursor.
        iKeyboardBindings.put (KeyEvent.VK_SPACE,MENU_SHORTCUT_KEY_DOWN_MASK,iActivated,iDeactivated);
        iKeyboardBindings.put (KeyEvent.VK_SPACE,
                               MENU_SHORTCUT_KEY_DOWN_MASK | InputEvent.ALT_DOWN_MASK,
                               iZoomOutActivated,iZoomOutDeactivated);
    }

    public void uninstallKeyBindings () {
        // Clearing mView makes any later key action skip its cursor change. Both bindings are
        // removed only if installKeyBindings ran before.
        mView = null;
        if (iKeyboardBindings != null) {
            iKeyboardBindings.remove (KeyEvent.VK_SPACE,MENU_SHORTCUT_KEY_DOWN_MASK);
        }
        if (iKeyboardBindings != null) {
            iKeyboardBindings.remove (KeyEvent.VK_SPACE,
                                      MENU_SHORTCUT_KEY_DOWN_MASK | InputEvent.ALT_DOWN_MASK);
        }
    }

    public void setActive (boolean aActive) {
        mActive = aActive;
    }

    public boolean isActive () {
        return mActive;
    }

    /**
     * INTERNAL CLASSES
     */
    private class ZoomWidget extends Widget {

        public ZoomWidget (Scene aScene) {
            super (aScene);
            // The overlay takes the scene's maximum bounds, so its shading covers the whole scene
            // and not just the selection.
            setPreferredBounds (aScene.getMaximumBounds ());
        }

        @Override
        protected void paintWidget () {
            // Works on a copy so the signed drag offset stays intact. A negative width or height
            // from dragging up or left is flipped into a positive size: x=100 with width=-40
            // becomes x=60 with width=40.
            Rectangle sr = new Rectangle (mZoomSceneRectangle);
            if (sr.width < 0) {
                sr.x += sr.width;
                sr.width = -sr.width;
            }
            if (sr.height < 0) {
                sr.y += sr.height;
                sr.height = -sr.height;
            }

            // With the even-odd rule, the full-bounds rectangle and the selection rectangle cancel
            // where they overlap. The fill therefore shades everything outside the selection and
            // leaves the selection clear.
            GeneralPath gp = new GeneralPath (GeneralPath.WIND_EVEN_ODD);
            gp.append (new Rectangle2D.Float (0.0f, 0.0f, getBounds ().width, getBounds ().height),
                    false);
            gp.append (new Rectangle2D.Float ((float) sr.x, (float) sr.y, (float) sr.width,
                            (float) sr.height), false);

            Graphics2D gr = getScene ().getGraphics ();
            gr.setColor (FILL_COLOR);
            gr.fill (gp);
            gr.setColor (BORDER_COLOR);
            // Dividing the stroke width by the zoom factor keeps the border line the same width on
            // screen at any zoom.
            gr.setStroke (new BasicStroke (1.0f / (float) getScene ().getZoomFactor ()));
            gr.drawRect (sr.x, sr.y, sr.width, sr.height);
            super.paintWidget ();
        }
    }

    private class ActivateAction extends AbstractAction {

        @Override
        public void actionPerformed (ActionEvent aEvt) {
            setActive (true);
            if (mView != null) {
                mView.setCursor (mZoomInCursor);
            }
        }
    }

    private class DeactivateAction extends AbstractAction {

        @Override
        public void actionPerformed (ActionEvent aEvt) {
                // Deactivates only when the zoom-in cursor is showing. If the zoom-out cursor is
                // showing, this action leaves the tool active.
                if (mView != null && mView.getCursor ().equals (mZoomInCursor)) {
                    mView.setCursor (Cursor.getPredefinedCursor (Cursor.DEFAULT_CURSOR));
                    setActive (false);
                }
        }
    }

    private class ActivateZoomOutAction extends AbstractAction {

        @Override
        public void actionPerformed (ActionEvent aEvt) {
            setActive (true);
            if (mView != null) {
                mView.setCursor (mZoomOutCursor);
            }
        }
    }

    private class DeactivateZoomOutAction extends AbstractAction {

        @Override
        public void actionPerformed (ActionEvent aEvt) {
            // Restores the default cursor only over the zoom-out cursor, but unlike the zoom-in
            // pair it always clears the active flag.
            if (mView != null && mView.getCursor ().equals (mZoomOutCursor)) {
                mView.setCursor (Cursor.getPredefinedCursor (Cursor.DEFAULT_CURSOR));
            }
            setActive (false);
        }
    }
}
