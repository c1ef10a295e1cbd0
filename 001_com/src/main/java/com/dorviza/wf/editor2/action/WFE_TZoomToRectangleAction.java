/*
 * Implements a modifier-gated zoom gesture for a NetBeans Visual Library scene. Key bindings on a
 * host view turn an active flag on or off and swap the view cursor. While the flag is set, a left
 * press with the menu shortcut key starts a gesture tracked in scene coordinates. On release, a
 * short click zooms in by √2 around the click point, or out by √2 if Alt is held. A longer drag
 * without Alt instead fits the dragged rectangle to the view and shows it as a shaded overlay; a
 * longer drag with Alt does nothing on release.
 */
package com.dorviza.wf.editor2.action;

import com.ralletor.bg.core.server.ui.general.BG_TKeyboardBindings;
import com.dorviza.wf.editor2.graph.WFE_IGraphPinScene;
import com.dorviza.wf.editor2.loc.WFE_TLoc;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Event;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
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

    private enum Mode {
        NONE, ZOOM_IN, ZOOM_TO_RECTANGLE, ZOOM_OUT, INVALID
    }

    /**
     * Legacy-style modifier mask, as tested against WidgetMouseEvent.getModifiers() in
     * mousePressed.
     */
    private static final int MENU_SHORTCUT_KEY_MASK = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
    /**
     * Extended-modifier form of the same key for the key bindings: CTRL_DOWN_MASK when the
     * shortcut key is Ctrl, META_DOWN_MASK otherwise.
     */
    private static final int MENU_SHORTCUT_KEY_DOWN_MASK = MENU_SHORTCUT_KEY_MASK == Event.CTRL_MASK ? KeyEvent.CTRL_DOWN_MASK : KeyEvent.META_DOWN_MASK;
    /**
     * Measured in view pixels; mouseDragged converts it to scene units.
     */
    private static final int MINIMUM_DRAG_DISTANCE = 10;
    private static final Color FILL_COLOR = new Color(120, 120, 120, 80);
    private static final Color BORDER_COLOR = new Color(0, 0, 0, 80);

    private Action iActivated = new ActivateAction();
    private Action iDeactivated = new DeactivateAction();
    private Action iZoomOutActivated = new ActivateZoomOutAction();
    private Action iZoomOutDeactivated = new DeactivateZoomOutAction();

    private Cursor mZoomInCursor;
    private Cursor mZoomOutCursor;
    private Component mView;
    private BG_TKeyboardBindings iKeyboardBindings;
    /**
     * Set and cleared by the key actions; mousePressed ignores presses while it is false.
     */
    private boolean mActive;
    private Widget mZoomWidget;
    /**
     * Anchor at x/y plus a signed drag offset in width/height, all in scene coordinates; null
     * means no gesture is in progress.
     */
    private Rectangle mZoomSceneRectangle;
    private Mode mMode;

    public WFE_TZoomToRectangleAction( )
    {
        mActive = false;
        mMode = Mode.NONE;

        // find cursors for zoom-in and zoom-out
        mZoomInCursor = WFE_TLoc.getImageProvider().getZoomInCursor();
        mZoomOutCursor = WFE_TLoc.getImageProvider().getZoomOutCursor();
    }

    /**
     * Only the first button with the full shortcut mask held starts a gesture. The rectangle
     * begins with zero size at the press point. Returning a locked state routes the following drag
     * and release events back to this action.
     */
    public State mousePressed(Widget widget, WidgetMouseEvent event) {
        if (isActive()
                && event.getButton() == MouseEvent.BUTTON1
                && (event.getModifiers() & MENU_SHORTCUT_KEY_MASK) == MENU_SHORTCUT_KEY_MASK) {
            mZoomSceneRectangle = new Rectangle(widget.convertLocalToScene(event.getPoint()));
            if ((event.getModifiersEx() & KeyEvent.ALT_DOWN_MASK) == KeyEvent.ALT_DOWN_MASK) {
                mMode = Mode.ZOOM_OUT;
            } else {
                mMode = Mode.ZOOM_IN;
            }
            return State.createLocked(widget, this);
        }
        return State.REJECTED;
    }

    public State mouseDragged(Widget widget, WidgetMouseEvent event) {
        if (mZoomSceneRectangle != null) {
            Point eventScenePoint = widget.convertLocalToScene(event.getPoint());
            mZoomSceneRectangle.width = eventScenePoint.x - mZoomSceneRectangle.x;
            mZoomSceneRectangle.height = eventScenePoint.y - mZoomSceneRectangle.y;
            if(mMode.equals(Mode.ZOOM_IN) )
            {
                // Converts the pixel threshold to scene units: at zoom 2.0, 10 pixels become 5
                // scene units.
                double minimumDragDistance = (double)MINIMUM_DRAG_DISTANCE / widget.getScene().getZoomFactor();
                if( (Math.abs(mZoomSceneRectangle.width) > minimumDragDistance  || Math.abs(mZoomSceneRectangle.height) > minimumDragDistance ))
                {
                    // Once the threshold is passed, the click turns into a rectangle zoom. The
                    // overlay is added as a child of the pressed widget.
                    mMode = Mode.ZOOM_TO_RECTANGLE;
                    mZoomWidget = new ZoomWidget(widget.getScene());
                    widget.addChild(mZoomWidget);
                }
            }
            if(mMode.equals(Mode.ZOOM_OUT) )
            {
                double minimumDragDistance = (double)MINIMUM_DRAG_DISTANCE / widget.getScene().getZoomFactor();
                if( (Math.abs(mZoomSceneRectangle.width) > minimumDragDistance  || Math.abs(mZoomSceneRectangle.height) > minimumDragDistance ))
                {
                    // A long drag while zooming out leaves INVALID, which matches no branch in
                    // mouseReleased, so the gesture ends without changing the zoom.
                    mMode = Mode.INVALID;
                }
            }

            // The overlay paints from mZoomSceneRectangle, so it must be repainted after every
            // size change.
            if (mZoomWidget != null) {
                mZoomWidget.repaint();
            }
            return State.createLocked(widget, this);
        }
        return State.REJECTED;
    }

    public State mouseReleased(Widget widget, WidgetMouseEvent event) {
        if(mZoomSceneRectangle != null)
        {
            if (mMode.equals(Mode.ZOOM_IN)) {
                WFE_IGraphPinScene scene = (WFE_IGraphPinScene)widget.getScene();
                // Adding the signed offset moves x/y from the press point to the release point,
                // and the scene is centred there.
                mZoomSceneRectangle.x += mZoomSceneRectangle.width;
                mZoomSceneRectangle.y += mZoomSceneRectangle.height;
                Point sceneCenter = new Point(mZoomSceneRectangle.x, mZoomSceneRectangle.y);
                // √2 ≈ 1.414; two clicks double the zoom factor.
                double scaleFactor = Math.sqrt(2.0);
                scene.setZoomFactorEx(widget.getScene().getZoomFactor() * scaleFactor);
                scene.centerOn(sceneCenter);
            }
            else if (mMode.equals(Mode.ZOOM_OUT)) {
                WFE_IGraphPinScene scene = (WFE_IGraphPinScene)widget.getScene();
                mZoomSceneRectangle.x += mZoomSceneRectangle.width;
                mZoomSceneRectangle.y += mZoomSceneRectangle.height;
                Point sceneCenter = new Point(mZoomSceneRectangle.x, mZoomSceneRectangle.y);
                // The reciprocal of the zoom-in factor, so one click in each mode restores the
                // original zoom.
                double scaleFactor = 1.0 / Math.sqrt(2.0);
                scene.setZoomFactorEx(widget.getScene().getZoomFactor() * scaleFactor);
                scene.centerOn(sceneCenter);
            }
            else if (mMode.equals(Mode.ZOOM_TO_RECTANGLE)) {
                WFE_IGraphPinScene scene = (WFE_IGraphPinScene)widget.getScene();
                // Centre of the selection. The signed width and height make this correct for drags
                // in either direction, e.g. x=100, width=-40 gives 80.
                mZoomSceneRectangle.x = (int) (mZoomSceneRectangle.x + mZoomSceneRectangle.width / 2.0);
                mZoomSceneRectangle.y = (int) (mZoomSceneRectangle.y + mZoomSceneRectangle.height / 2.0);
                Point sceneCenter = new Point(mZoomSceneRectangle.x, mZoomSceneRectangle.y);
                int visWidth = scene.getView().getVisibleRect().width;
                int visHeight = scene.getView().getVisibleRect().height;

                // Selection size in view pixels, the same units as the visible rectangle.
                double selWidth = Math.abs(mZoomSceneRectangle.width) * scene.getZoomFactor();
                double selHeight = Math.abs(mZoomSceneRectangle.height) * scene.getZoomFactor();
                double zoomFactorX = visWidth / selWidth;
                double zoomFactorY = visHeight / selHeight;
                // The smaller ratio makes the whole selection fit. With an 800×600 view and a
                // 100×50 scene-unit selection at zoom 1, the ratios are 8 and 12, so the new zoom
                // is 8. Zero selection height gives an infinite ratio for that axis, which min
                // then ignores.
                double scaleFactor = Math.min(zoomFactorX, zoomFactorY);
                scene.setZoomFactorEx(widget.getScene().getZoomFactor() * scaleFactor);
                scene.centerOn(sceneCenter);
            }
        }
        // Reached for every mode, so the gesture state and overlay never outlive a release.
        mZoomSceneRectangle = null;
        if (mZoomWidget != null) {
            mZoomWidget.getParentWidget().removeChild(mZoomWidget);
            mZoomWidget = null;
        }
        return State.REJECTED;
    }

    /**
     * Registers two Space chords, the shortcut key alone for zoom in and with Alt for zoom out.
     * Each chord gets an activate and a deactivate action. mView must be set here for those
     * actions to change the cursor.
     */
    public void installKeyBindings(InputMap inInputMap, ActionMap inActionMap, Component inView)
    {
        // install key bindings
        mView = inView;
        iKeyboardBindings = new BG_TKeyboardBindings(inInputMap, inActionMap);
        iKeyboardBindings.put(KeyEvent.VK_SPACE, MENU_SHORTCUT_KEY_DOWN_MASK, iActivated, iDeactivated);
        iKeyboardBindings.put(KeyEvent.VK_SPACE, MENU_SHORTCUT_KEY_DOWN_MASK | KeyEvent.ALT_DOWN_MASK, iZoomOutActivated, iZoomOutDeactivated);
    }

    public void uninstallKeyBindings()
    {
        // Clearing the view first makes any later key actions skip cursor changes.
        mView = null;
        if (iKeyboardBindings != null) {
            iKeyboardBindings.remove(KeyEvent.VK_SPACE, MENU_SHORTCUT_KEY_DOWN_MASK);
            iKeyboardBindings.remove(KeyEvent.VK_SPACE, MENU_SHORTCUT_KEY_DOWN_MASK | KeyEvent.ALT_DOWN_MASK);
        }

    }

    public void setActive(boolean b)
    {
        mActive = b;
    }

    public boolean isActive()
    {
        return mActive;
    }

    // private inner class for zoom
    private class ZoomWidget extends Widget
    {
        public ZoomWidget(Scene inScene) {
            super(inScene);
            // Sized to the scene's maximum bounds so the shading can cover the whole scene.
            setPreferredBounds(inScene.getMaximumBounds());
        }

        protected void paintWidget() {
            Rectangle zoomRectangle = new Rectangle(mZoomSceneRectangle);
            // Normalises a negative drag: x=100, width=-30 becomes x=70, width=30, as required by
            // the path and drawRect below.
            if (zoomRectangle.width < 0) {
                zoomRectangle.x = zoomRectangle.x + zoomRectangle.width;
                zoomRectangle.width = -zoomRectangle.width;
            }
            if (zoomRectangle.height < 0) {
                zoomRectangle.y = zoomRectangle.y + zoomRectangle.height;
                zoomRectangle.height = -zoomRectangle.height;
            }
            // With even-odd winding, the outer rectangle plus the inner one fills everything
            // except the selection, leaving it as an unshaded hole.
            GeneralPath path = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
            path.append(new Rectangle2D.Float(0f, 0f, getBounds().width, getBounds().height), false);
            path.append(new Rectangle2D.Float(zoomRectangle.x, zoomRectangle.y, zoomRectangle.width, zoomRectangle.height), false);

            Graphics2D g = getScene().getGraphics();
            g.setColor(FILL_COLOR);
            g.fill(path);
            g.setColor(BORDER_COLOR);
            // Scales the stroke by the inverse zoom so the border stays one view pixel wide, e.g.
            // 0.5 scene units at zoom 2.
            g.setStroke(new BasicStroke(1.0f / (float)getScene().getZoomFactor()));
            g.drawRect(zoomRectangle.x, zoomRectangle.y, zoomRectangle.width, zoomRectangle.height);

            super.paintWidget();
        }
    }

    private class ActivateAction extends AbstractAction {
        public void actionPerformed(ActionEvent e) {
            setActive(true);
            if (mView != null) {
                mView.setCursor(mZoomInCursor);
            }
        }
    }

    private class DeactivateAction extends AbstractAction {
        public void actionPerformed(ActionEvent e) {
            // Acts only while the zoom-in cursor is showing. If the cursor was changed in the
            // meantime, the active flag stays set.
            if (mView != null  &&  mView.getCursor().equals(mZoomInCursor)) {
                mView.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                setActive(false);
            }
        }
    }

    private class ActivateZoomOutAction extends AbstractAction {
        public void actionPerformed(ActionEvent e) {
            setActive(true);
            if (mView != null) {
                mView.setCursor(mZoomOutCursor);
            }
        }
    }

    private class DeactivateZoomOutAction extends AbstractAction {
        public void actionPerformed(ActionEvent e) {
            // Resets the cursor only if it is still the zoom-out cursor, but clears the active
            // flag in every case.
            if (mView != null  &&  mView.getCursor().equals(mZoomOutCursor)) {
                mView.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
            setActive(false);
        }
    }
}
