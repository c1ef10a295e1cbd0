/*
 * Draws an output pin of a workflow node as a small glyph colored by channel type. When the
 * channel carries feedback, the glyph is swapped for a badge that is linked by a line to a
 * floating feedback widget. setModel copies the name and type from the output channel model and
 * passes its feedback to setFeedback, which finds the feedback widget in the object scene, builds
 * the connection line and wires the close, pin and popup listeners. Hover changes arrive through
 * notifyStateChanged, which scales the glyph or badge and shows either the label or the feedback
 * widget on its layer. setLayers must run before any feedback or hover handling, because both use
 * the layer fields it sets.
 */
package com.dorviza.wf.editor2.widget;

import com.dorviza.wf.editor2.animator.WFE_TForegroundFader;
import com.dorviza.wf.editor2.animator.WFE_TScaler;
import com.dorviza.wf.editor2.graph.WFE_IGraphPinScene;
import com.dorviza.wf.editor2.model.WFE_IElement;
import com.dorviza.wf.editor2.model.WFE_TChannel;
import com.dorviza.wf.editor2.model.WFE_TFeedback;
import com.dorviza.wf.editor2.model.WFE_TOutputChannel;
import com.dorviza.wf.editor2.widget.general.WFE_IGraphicsWidget;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Set;

import javax.swing.Action;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.netbeans.api.visual.action.WidgetAction;
import org.netbeans.api.visual.model.ObjectScene;
import org.netbeans.api.visual.model.ObjectSceneEvent;
import org.netbeans.api.visual.model.ObjectSceneEventType;
import org.netbeans.api.visual.model.ObjectSceneListener;
import org.netbeans.api.visual.model.ObjectState;
import org.netbeans.api.visual.widget.ConnectionWidget;
import org.netbeans.api.visual.widget.LabelWidget;
import org.netbeans.api.visual.widget.LayerWidget;
import org.netbeans.api.visual.widget.Scene;
import org.netbeans.api.visual.widget.Widget;

/**
 * Exactly one of the channel glyph or the feedback badge is a child of this widget: the glyph when
 * there is no feedback, the badge otherwise; the label is never a child and is only placed on the
 * interaction layer.
 */
public class WFE_TOutputChannelWidget extends WFE_IPinWidget {

    /**
     * The glyphs, the gradient centre and the warning mark layout are all measured against this 10
     * by 10 box.
     */
    private static final Dimension GRAPHICS_SIZE  = new Dimension(10, 10);
    private static final Color     GRAPHICS_COLOR_DARK       = new Color(112, 123, 11);
    private static final Color     GRAPHICS_COLOR_LIGHT      = new Color(182, 200, 18);
    private static final Color     GRAPHICS_COLOR_ERROR      = new Color(233, 0, 0);
    /**
     * Built once from the size, with centre (5, 5) in the light color and a second point (0, 5) in
     * the dark color; ChannelWidget paints it for every type other than ERROR and WARNING.
     */
    private static final Paint     GRAPHICS_DOT              = new WFE_TRoundGradientPaint(GRAPHICS_SIZE.width / 2.0f, GRAPHICS_SIZE.height / 2.0f, GRAPHICS_COLOR_LIGHT,
                                                                                                                            new Point2D.Double(0, GRAPHICS_SIZE.width / 2.0f), GRAPHICS_COLOR_DARK);
    /**
     * Feedback colors by channel type: the LIGHT variant fills the feedback widget and, at alpha
     * 128, draws the connection line; the DARK variant is its stroke; WARNING light also fills the
     * warning glyph.
     */
    private static final Color     FEEDBACK_OK_COLOR_DARK    = new Color(112, 123, 11);
    private static final Color     FEEDBACK_OK_COLOR_LIGHT   = new Color(172, 189, 61);
    private static final Color     FEEDBACK_ERROR_COLOR_DARK = new Color(172, 42, 29);
    private static final Color     FEEDBACK_ERROR_COLOR_LIGHT= new Color(246, 47, 26);
    private static final Color     FEEDBACK_WARNING_COLOR_DARK = new Color(215, 106, 0);
    private static final Color     FEEDBACK_WARNING_COLOR_LIGHT= new Color(255, 156, 21);

    /**
     * On hover the badge grows to 1.15 and the plain glyph to 1.4, and both return to 1.0; each
     * value is handed to start() as its run time.
     */
    private static final double BADGE_SCALE_MIN     = 1.0;
    private static final double BADGE_SCALE_MAX     = 1.15;
    private static final long   BADGE_SCALE_TIME    = 100;

    private static final double GRAPHICS_SCALE_MIN  = 1.0;
    private static final double GRAPHICS_SCALE_MAX  = 1.4;
    private static final int GRAPHICS_SCALE_TIME    = 100;

    /**
     * Each time the label is shown, its foreground alpha runs from fully transparent to opaque.
     */
    private static final int LABEL_ALPHA_MIN        = 0;
    private static final int LABEL_ALPHA_MAX        = 255;
    private static final int LABEL_ALPHA_TIME       = 250;

    private LabelWidget iLabelWidget;
    private ConnectionWidget iFeedbackConnectionWidget;
    /**
     * Looked up from the scene in setFeedback and null until a feedback has been set, which is why
     * setFeedbackPopupMenu and setFeedbackAction check it.
     */
    private WFE_TFeedbackWidget iFeedbackWidget;
    private ChannelWidget iChannelWidget;
    private WFE_TFeedbackBadgeWidget iBadgeWidget;
    /**
     * Both layers stay null until setLayers runs.
     */
    private LayerWidget iInteractionLayer;
    private LayerWidget iFeedbackLayer;

    /**
     * Compared by identity in setFeedback, so passing the same object again does nothing.
     */
    private WFE_TFeedback iFeedback;
    private WFE_TForegroundFader iForegroundFader;
    private WFE_TScaler iChannelScaler;
    private WFE_TScaler iBadgeScaler;

    /**
     * Created and registered with the scene on the first non-null feedback; later feedbacks reuse
     * the same handler.
     */
    private ObjectSceneListener iFeedbackHoverHandler;

    public WFE_TOutputChannelWidget(final Scene inScene) {
        super(inScene);
        setPreferredBounds(new Rectangle(WFE_IWidgetConstants.SIZE_CHANNEL_WIDGET));

        iLabelWidget = new LabelWidget(inScene);
        iLabelWidget.setUseGlyphVector(true);
        // The label font is two points smaller than the scene default.
        iLabelWidget.setFont(getScene().getDefaultFont().deriveFont(getScene().getDefaultFont().getSize2D() - 2.0f));

        iChannelWidget = new ChannelWidget(inScene);
        iChannelWidget.setPreferredBounds(new Rectangle(WFE_IWidgetConstants.SIZE_CHANNEL_WIDGET));
        iChannelWidget.setAlignment(1);

        iBadgeWidget = new WFE_TFeedbackBadgeWidget(inScene);
        iBadgeWidget.setPreferredBounds(new Rectangle(WFE_IWidgetConstants.SIZE_CHANNEL_WIDGET));
        iBadgeWidget.setAlignment(1);

        // One fader for the label and one scaler for each of the glyph and the badge; all three
        // are reused on every hover.
        iForegroundFader = new WFE_TForegroundFader(iLabelWidget);
        iChannelScaler = new WFE_TScaler(iChannelWidget);
        iBadgeScaler = new WFE_TScaler(iBadgeWidget);

        // Only the glyph is attached at first; setFeedback swaps in the badge.
        this.addChild(iChannelWidget);

        getActions().addAction(new SlowMotionAction());
    }

    /**
     * Expects an array with at least eight entries: index 7 becomes the interaction layer for the
     * label and the connection line, and index 6 the feedback layer for the floating feedback
     * widget.
     */
    public void setLayers(final LayerWidget[] byLayerWidget) {
        iInteractionLayer = byLayerWidget[7];
        iFeedbackLayer = byLayerWidget[6];
    }

    /**
     * The model must be a WFE_TOutputChannel, or the cast throws ClassCastException. The feedback
     * is applied last because setFeedback reads the channel back through getModel for its type,
     * name and menu.
     */
    @Override
    public void setModel(final WFE_IElement inModel) {
        super.setModel(inModel);
        final WFE_TOutputChannel oc = (WFE_TOutputChannel) inModel;
        iLabelWidget.setLabel(oc.getName());
        iChannelWidget.setType(oc.getType());
        iBadgeWidget.setType(oc.getType());

        setFeedback(oc.getFeedback());
    }

    /**
     * Replacing the feedback first tears down the old state: the badge goes back to the glyph, the
     * feedback widget is hidden and the line is removed. A non-null feedback then rebuilds it,
     * while null leaves only the plain glyph.
     */
    public void setFeedback(final WFE_TFeedback inFeedback) {
        if (iFeedback == inFeedback) {
            return;
        }
        if (iFeedback != null) {
            this.removeChild(iBadgeWidget);
            this.addChild(iChannelWidget);
            setFeedbackVisible(false);
            // Dropping the line means the next feedback gets a new one, colored for that channel's
            // type.
            iFeedbackConnectionWidget.removeFromParent();
            iFeedbackConnectionWidget = null;
        }
        iFeedback = inFeedback;
        // The badge receives the new value even when it is null.
        iBadgeWidget.setFeedback(inFeedback);

        if (inFeedback != null) {
            final WFE_TOutputChannel outputChannel = (WFE_TOutputChannel) getModel();

            this.addChild(iBadgeWidget);
            this.removeChild(iChannelWidget);

            // For example, a WARNING channel gets fill (255, 156, 21) and stroke (215, 106, 0).
            Color fillColor = null;
            if (outputChannel.getType() == WFE_TChannel.Type.OK) {
                fillColor = FEEDBACK_OK_COLOR_LIGHT;
            } else if (outputChannel.getType() == WFE_TChannel.Type.WARNING) {
                fillColor = FEEDBACK_WARNING_COLOR_LIGHT;
            } else if (outputChannel.getType() == WFE_TChannel.Type.ERROR) {
                fillColor = FEEDBACK_ERROR_COLOR_LIGHT;
            }

            Color strokeColor = null;
            if (outputChannel.getType() == WFE_TChannel.Type.OK) {
                strokeColor = FEEDBACK_OK_COLOR_DARK;
            } else if (outputChannel.getType() == WFE_TChannel.Type.WARNING) {
                strokeColor = FEEDBACK_WARNING_COLOR_DARK;
            } else if (outputChannel.getType() == WFE_TChannel.Type.ERROR) {
                strokeColor = FEEDBACK_ERROR_COLOR_DARK;
            }

            // The feedback widget belongs to the scene and is not created here; findWidget maps
            // the feedback object to it, and the casts assume an ObjectScene that holds a
            // WFE_TFeedbackWidget for it.
            iFeedbackWidget = (WFE_TFeedbackWidget) ((ObjectScene) getScene()).findWidget(inFeedback);
            iFeedbackWidget.setTitle(outputChannel.getName());
            iFeedbackWidget.setStrokeColor(strokeColor);
            iFeedbackWidget.setFillColor(fillColor);
            iFeedbackWidget.setFeedbackPopupMenu(outputChannel.getFeedbackPopupMenu());
            iFeedbackWidget.setFeedbackAction(outputChannel.getFeedbackAction());
            // An unpinned widget starts hidden and appears only on hover; a pinned one is left
            // where it is.
            if (!iFeedbackWidget.isPinned()) {
                setFeedbackVisible(false);
            }
            iFeedbackWidget.setFeedback(inFeedback);

            // After a teardown this field is null, so each new feedback gets a fresh line; its
            // source is this pin with zero gap.
            if (iFeedbackConnectionWidget == null) {
                iFeedbackConnectionWidget = new ConnectionWidget(getScene());
                iFeedbackConnectionWidget.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_ROUND));
                // The line uses the fill color at alpha 128, for example (246, 47, 26, 128) for
                // ERROR.
                iFeedbackConnectionWidget.setForeground(new Color(fillColor.getRed(), fillColor.getGreen(), fillColor.getBlue(), 128));
                // WFE_TRectangularAnchor narrows this widget's bounds by 4 on the left and on the
                // right, so the line starts at the drawn glyph rather than at the empty padding.
                iFeedbackConnectionWidget.setSourceAnchor(new WFE_TRectangularAnchor(this, 0));
            }
            // The target anchor is set every time because the feedback widget can differ from the
            // previous one.
            iFeedbackConnectionWidget.setTargetAnchor(new WFE_TRectangularAnchor(iFeedbackWidget, 0));
            iInteractionLayer.addChild(iFeedbackConnectionWidget);
            // The line is shown only while the feedback widget is pinned;
            // FeedbackWidgetPinnedHandler changes its visibility later.
            if (!iFeedbackWidget.isPinned()) {
                iFeedbackConnectionWidget.setVisible(false);
            }

            // Listens only for hover changes, so that when the pointer leaves the feedback widget
            // it can be hidden again.
            if (iFeedbackHoverHandler == null) {
                iFeedbackHoverHandler = new FeedbackHoverHandler();
                ((ObjectScene) getScene()).addObjectSceneListener(iFeedbackHoverHandler, ObjectSceneEventType.OBJECT_HOVER_CHANGED);
            }
            iFeedbackWidget.addCloseButtonActionListener(new FeedbackWidgetClosedHandler());
            iFeedbackWidget.addPropertyChangeListener(new FeedbackWidgetPinnedHandler());
            iFeedbackWidget.getFeedbackPopupMenu().addPopupMenuListener(new FeedbackPopupMenuClosedHandler());
        }
    }

    /**
     * Showing adds the feedback widget to the feedback layer at this pin's scene position, and
     * hiding removes it; both need a feedback widget and setLayers. validate applies the layout at
     * once.
     */
    public void setFeedbackVisible(final boolean inVisible) {
        if (inVisible) {
            // The feedback widget is placed on a layer, so translate to scene coordinates
            final Point location = this.getParentWidget().convertLocalToScene(this.getLocation());
            // The widget sits 2 pixels above the pin: a pin at scene point (120, 40) places it at
            // (120, 38).
            location.y -= 2;
            iFeedbackWidget.setPreferredLocation(location);
            iFeedbackLayer.addChild(iFeedbackWidget);
        } else {
            iFeedbackLayer.removeChild(iFeedbackWidget);
        }
        getScene().validate();
    }

    /**
     * Visibility is read from layer membership rather than a flag, so it matches the last add or
     * remove on the layer.
     */
    public boolean isFeedbackVisisble() {
        return iFeedbackLayer.getChildren().contains(iFeedbackWidget);
    }

    @Override
    public void setLabelVisible(final boolean inVisible) {
        if (inVisible) {
            // The label is placed on a layer, so translate to scene coordinates
            final Point location = this.getParentWidget().convertLocalToScene(this.getLocation());
            // The label sits right of the pin, 4 pixels inside its preferred width and 4 pixels
            // down; with a width of 20 and the pin at (100, 50), it lands at (116, 54).
            location.x += getPreferredBounds().width - 4;
            location.y += 4;
            // Removing before adding keeps a single copy and moves the label to the end of the
            // layer's children, so it paints above the earlier ones.
            iInteractionLayer.removeChild(iLabelWidget);
            iInteractionLayer.addChild(iLabelWidget);
            iLabelWidget.setPreferredLocation(location);

            // The fade restarts from fully transparent on every show.
            iForegroundFader.setParams(LABEL_ALPHA_MIN, LABEL_ALPHA_MAX);
            iForegroundFader.start(LABEL_ALPHA_TIME);
        } else {
            // The label is a child of the layer
            iInteractionLayer.removeChild(iLabelWidget);
        }
    }

    /**
     * Hover and connect actions are appended to the same action chain, so the order of the calls
     * sets their order in it.
     */
    public void setHoverAction(final WidgetAction inAction) {
        this.getActions().addAction(inAction);
    }

    public void setConnectAction(final WidgetAction inAction) {
        this.getActions().addAction(inAction);
    }

    public void removeConnectAction(final WidgetAction inAction) {
        this.getActions().removeAction(inAction);
    }

    @Override
    public void setFeedbackPopupMenu(final JPopupMenu inPopupMenu) {
        // Popup menu can be set before the widget is created, so check for null
        if (iFeedbackWidget != null) {
            iFeedbackWidget.setFeedbackPopupMenu(inPopupMenu);
        }
        super.setFeedbackPopupMenu(inPopupMenu);
    }

    @Override
    public void setFeedbackAction(final Action inAction) {
        // Action can be set before the widget is created, so check for null
        if (iFeedbackWidget != null) {
            iFeedbackWidget.setFeedbackAction(inAction);
        }
        super.setFeedbackAction(inAction);
    }

    /**
     * Acts only when the hover flag flips. On enter without feedback, the glyph scales to 1.4 if
     * the scene allows structure changes, and the label fades in. On enter with feedback, an
     * unpinned feedback widget appears, becomes the hovered object and the badge scales to 1.15.
     * On leave, the label is removed and the glyph scales back; the badge and feedback widget are
     * handled in FeedbackHoverHandler.
     */
    @Override
    protected void notifyStateChanged(final ObjectState inPrevious, final ObjectState inLive) {
        if (inPrevious.isHovered() != inLive.isHovered()) {
            if (inLive.isHovered()) {
                // track: scale up small channels
                if ((iFeedback == null) && ((WFE_IGraphPinScene) getScene()).getPrivileges().areWorkflowStructureChangesAllowed()) {
                    // Scaling starts from the current scale rather than 1.0, so a hover that ends
                    // mid-animation reverses from where it stopped.
                    iChannelScaler.setParams(iChannelWidget.getScaleX(), iChannelWidget.getScaleY(), GRAPHICS_SCALE_MAX, GRAPHICS_SCALE_MAX);
                    iChannelScaler.start(GRAPHICS_SCALE_TIME);
                }

                // track: fade in all channel labels
                if (iFeedback == null) {
                    setLabelVisible(true);
                }

                // track: fade in available feedback widgets
                if ((iFeedback != null) && (iFeedbackWidget != null) && !iFeedbackWidget.isPinned()) {
                    setFeedbackVisible(true);
                    ((ObjectScene) getScene()).setHoveredObject(((ObjectScene) getScene()).findObject(iFeedbackWidget));

                    iBadgeScaler.setParams(iBadgeWidget.getScaleX(), iBadgeWidget.getScaleY(), BADGE_SCALE_MAX, BADGE_SCALE_MAX);
                    iBadgeScaler.start(BADGE_SCALE_TIME);
                }
            } else {
                // track: fade out all channel labels
                setLabelVisible(false);

                // track: scale down small channels
                if ((iFeedback == null) && ((WFE_IGraphPinScene) getScene()).getPrivileges().areWorkflowStructureChangesAllowed()) {
                    iChannelScaler.setParams(iChannelWidget.getScaleX(), iChannelWidget.getScaleY(), GRAPHICS_SCALE_MIN, GRAPHICS_SCALE_MIN);
                    iChannelScaler.start(GRAPHICS_SCALE_TIME);
                }
            }
        }
    }

    /**
     * Follows model changes: "feedback" replaces the feedback through setFeedback and
     * "feedbackpopupmenu" forwards the menu; other names reach only the base class.
     */
    @Override
    public void propertyChange(final PropertyChangeEvent inEvent) {
        super.propertyChange(inEvent);

        if (inEvent.getPropertyName().equals("feedback")) {
            WFE_TOutputChannelWidget.this.setFeedback((WFE_TFeedback) inEvent.getNewValue());
        } else if (inEvent.getPropertyName().equals("feedbackpopupmenu")) {
            WFE_TOutputChannelWidget.this.setFeedbackPopupMenu((JPopupMenu) inEvent.getNewValue());
        }
    }

    private class SlowMotionAction extends WidgetAction.Adapter {
        @Override
        public State mouseMoved(Widget widget, WidgetMouseEvent event) {
            if (event.isShiftDown()) {
            }
            return super.mouseMoved(widget, event);
        }
    }

    /**
     * Paints the 10 by 10 glyph for the channel type; the type defaults to OK, so the gradient dot
     * shows until setType is called.
     */
    private static class ChannelWidget extends WFE_IGraphicsWidget {
        private WFE_TChannel.Type iType = WFE_TChannel.Type.OK;
        private GlyphVector iCachedGlyphVector;

        public ChannelWidget(final Scene inScene) {
            super(inScene, GRAPHICS_SIZE.width, GRAPHICS_SIZE.height);
        }

        public void setType(final WFE_TChannel.Type inType) {
            iType = inType;
            revalidate();
        }

        @Override
        protected void drawGraphics(final Graphics2D inGraphics) {

            // The paint is saved here and restored at the end, so the caller's paint is unchanged
            // after the glyph is drawn.
            final Paint prevPaint = inGraphics.getPaint();
            if (iType.equals(WFE_TChannel.Type.ERROR)) {
                // draw an x in a red circle
                inGraphics.setPaint(GRAPHICS_COLOR_ERROR);
                inGraphics.fillOval(0, 0, GRAPHICS_SIZE.width, GRAPHICS_SIZE.height);

                inGraphics.setPaint(Color.WHITE);
                final double tx = GRAPHICS_SIZE.width / 2.0;
                final double ty = GRAPHICS_SIZE.height / 2.0;
                // For the cross, the origin moves to the centre (5, 5) and the drawing shrinks to
                // 80%. An 8 by 2 bar is drawn at 45 degrees, then again at -45 degrees, since the
                // second rotate takes 90 degrees off the first.
                inGraphics.translate(tx, ty);
                inGraphics.scale(0.8, 0.8);
                inGraphics.rotate(Math.PI / 4);
                inGraphics.fillRoundRect(-4, -1, 8, 2, 2, 2);
                inGraphics.rotate(-Math.PI / 2);
                inGraphics.fillRoundRect(-4, -1, 8, 2, 2, 2);
            } else if (iType.equals(WFE_TChannel.Type.WARNING)) {
                // draw an ! in an orange circle
                inGraphics.setPaint(FEEDBACK_WARNING_COLOR_LIGHT);
                inGraphics.fillOval(0, 0, GRAPHICS_SIZE.width, GRAPHICS_SIZE.height);

                final Rectangle2D bounds = inGraphics.getFontMetrics().getStringBounds("!", inGraphics);
                // The glyph vector is built once, with an identity transform and the current
                // antialias and fractional-metrics settings, and is then reused on every paint.
                if (iCachedGlyphVector == null) {
                    iCachedGlyphVector = inGraphics.getFont().createGlyphVector(new FontRenderContext(new AffineTransform(),
                                                                                                      inGraphics.getFontRenderContext().isAntiAliased(),
                                                                                                      inGraphics.getFontRenderContext().usesFractionalMetrics()), "!");
                }

                inGraphics.setPaint(Color.WHITE);
                // The mark is centred by its string width, with its baseline at y = 9; for
                // example, a mark 3 wide is drawn from x = 3.5.
                inGraphics.fill(iCachedGlyphVector.getOutline(((float) (GRAPHICS_SIZE.width - bounds.getWidth()) / 2.0f), (float) (GRAPHICS_SIZE.height - 1.0)));
            } else {
                inGraphics.setPaint(GRAPHICS_DOT);
                inGraphics.fillOval(0, 0, GRAPHICS_SIZE.width, GRAPHICS_SIZE.height);
            }
            inGraphics.setPaint(prevPaint);

        }
    }

    /**
     * Reacts only when the hover leaves this pin's feedback widget, found by comparing with the
     * scene object mapped to that widget.
     */
    private class FeedbackHoverHandler implements ObjectSceneListener {

        @Override
        public void hoverChanged(final ObjectSceneEvent inEvent, final Object inPreviousHoveredObject, final Object inNewHoveredObject) {
            if (inPreviousHoveredObject == ((ObjectScene) WFE_TOutputChannelWidget.this.getScene()).findObject(iFeedbackWidget)) {
                // The widget stays shown while pinned, or while its popup menu is open and packet
                // items are selected; otherwise it is hidden.
                if ((!iFeedbackWidget.isPinned())
                    && ((!iFeedbackWidget.getFeedbackPopupMenu().isVisible()) || (iFeedbackWidget.getSelectedPacketItems().isEmpty()))) {
                    WFE_TOutputChannelWidget.this.setFeedbackVisible(false);
                }
                // The badge always shrinks back to 1.0 here, even when the widget stays shown.
                iBadgeScaler.setParams(iBadgeWidget.getScaleX(), iBadgeWidget.getScaleY(), BADGE_SCALE_MIN, BADGE_SCALE_MIN);
                iBadgeScaler.start(BADGE_SCALE_TIME);
            }
        }

        @Override
        public void objectAdded(final ObjectSceneEvent inEvent, final Object inAddedObject) {
        }

        @Override
        public void objectRemoved(final ObjectSceneEvent inEvent, final Object inRemovedObject) {
        }

        @Override
        public void objectStateChanged(final ObjectSceneEvent inEvent, final Object inChangedObject, final ObjectState inPreviousState, final ObjectState inNewState) {
        }

        @Override
        public void selectionChanged(final ObjectSceneEvent inEvent, final Set<Object> inPreviousSelection, final Set<Object> inNewSelection) {
        }

        @Override
        public void focusChanged(final ObjectSceneEvent inEvent, final Object inPreviousFocusedObject, final Object inNewFocusedObject) {
        }

        @Override
        public void highlightingChanged(final ObjectSceneEvent inEvent, final Set<Object> inPreviousHighlighting, final Set<Object> inNewHighlighting) {
        }
    }

    /**
     * Unpins before hiding, so later hovers show and hide the widget again as an unpinned one.
     */
    private class FeedbackWidgetClosedHandler implements ActionListener {

        @Override
        public void actionPerformed(final ActionEvent inEvent) {
            iFeedbackWidget.setPinned(false);
            setFeedbackVisible(false);
            getScene().validate();
            getScene().repaint();
        }
    }

    private class FeedbackWidgetPinnedHandler implements PropertyChangeListener {

        @Override
        public void propertyChange(final PropertyChangeEvent inEvent) {
            if (inEvent.getPropertyName().equals("pinned")) {
            }
            // The line is shown only when the new value is Boolean.TRUE; the null check skips
            // events that arrive after setFeedback has dropped the line.
            if (iFeedbackConnectionWidget != null) {
                iFeedbackConnectionWidget.setVisible(inEvent.getNewValue().equals(Boolean.TRUE));
            }
        }
    }

    /**
     * When the feedback popup closes or is cancelled while the scene hover is not on the feedback
     * object, an unpinned, visible feedback widget is hidden.
     */
    private class FeedbackPopupMenuClosedHandler implements PopupMenuListener {

        @Override
        public void popupMenuWillBecomeVisible(final PopupMenuEvent inEvent) {
        }

        @Override
        public void popupMenuWillBecomeInvisible(final PopupMenuEvent inEvent) {
            if (((WFE_IGraphPinScene) getScene()).getHoveredObject() != iFeedback) {
                hideFeedbackWidget();
            }
        }

        @Override
        public void popupMenuCanceled(final PopupMenuEvent inEvent) {
            if (((WFE_IGraphPinScene) getScene()).getHoveredObject() != iFeedback) {
                hideFeedbackWidget();
            }
        }

        /**
         * Hiding is deferred with invokeLater, so it runs after the current popup event has been
         * handled on the event thread.
         */
        private void hideFeedbackWidget() {
            if ((!iFeedbackWidget.isPinned()) && isFeedbackVisisble()) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        setFeedbackVisible(false);
                        getScene().validate();
                        getScene().repaint();
                    }
                });
            }
        }
    }
}
