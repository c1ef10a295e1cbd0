/*
 * Draws an output pin of a workflow element as a small circle styled by channel type. When the
 * channel model carries feedback, the circle is swapped for a badge, and hovering or pinning shows
 * a floating feedback widget joined to the pin by a thin connection line. setLayers must run
 * before setModel, because setFeedback and the label code add children to the interaction and
 * feedback layers it stores. Model property changes flow through propertyChange into setFeedback
 * and setFeedbackPopupMenu. Hover arrives through notifyStateChanged for the pin and through a
 * scene-wide listener for the feedback widget, and both drive the fader and scaler animators and
 * setFeedbackVisible.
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
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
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
 * Represents an output channel pin of an element on the workflow.
 *
 */
public class WFE_TOutputChannelWidget extends WFE_IPinWidget {

  /**
   * Size in pixels of the drawn circle; half of each side sets the cycle length of the two
   * gradient paints below.
   */
  private static final Dimension           GRAPHICS_SIZE                 = new Dimension(10, 10);
  private static final Color               GRAPHICS_COLOR_DARK           = new Color(0x707b0b);
  private static final Color               GRAPHICS_COLOR_LIGHT          = new Color(0xdff673);
  private static final Color               GRAPHICS_COLOR_ERROR          = new Color(0xE90000);
  /**
   * Cyclic vertical gradient from dark to light that repeats every 5 pixels over the 10-pixel
   * height, giving banded shading.
   */
  private static final GradientPaint       GRAPHICS_PAINT_FIRST          = new GradientPaint(0, 0, GRAPHICS_COLOR_DARK, 0, (float) GRAPHICS_SIZE.height / 2f, GRAPHICS_COLOR_LIGHT, true);
  /**
   * Cyclic horizontal gradient from the dark color to the same color with zero alpha, laid over
   * the first paint so each 5-pixel band darkens at its left and fades out.
   */
  private static final GradientPaint       GRAPHICS_PAINT_SECOND         = new GradientPaint(0, 0, GRAPHICS_COLOR_DARK, (float) GRAPHICS_SIZE.width / 2f, 0, new Color(GRAPHICS_COLOR_DARK.getRed(), GRAPHICS_COLOR_DARK.getGreen(), GRAPHICS_COLOR_DARK.getBlue(), 0), true);
  private static final Color               FEEDBACK_WARNING_COLOR_LIGHT  = new Color(0xff9c15);
  private static final Color               FEEDBACK_OK_COLOR_LIGHT       = new Color(0xacbd3d);
  private static final Color               FEEDBACK_ERROR_COLOR_LIGHT    = new Color(0xf62f1a);
  /**
   * Scale bounds for the feedback badge: it grows to 1.15 on hover of the pin and returns to 1.0
   * when hover leaves the feedback widget.
   */
  private static final double              BADGE_SCALE_MIN               = 1.0;
  private static final double              BADGE_SCALE_MAX               = 1.15;
  private static final long                BADGE_SCALE_TIME              = 100;             // in ms
  /**
   * Scale bounds for the plain channel circle, applied only while there is no feedback and
   * workflow structure changes are allowed.
   */
  private static final double              GRAPHICS_SCALE_MIN            = 1.0;
  private static final double              GRAPHICS_SCALE_MAX            = 1.4;
  private static final int                 GRAPHICS_SCALE_TIME           = 100;             // in ms

  /**
   * The label fades from fully transparent to opaque over 250 ms each time it is shown.
   */
  private static final int                 LABEL_ALPHA_MIN               = 0;
  private static final int                 LABEL_ALPHA_MAX               = 255;
  private static final int                 LABEL_ALPHA_TIME              = 250;             // in ms

  private LabelWidget iLabelWidget;
  private ConnectionWidget iFeedbackConnectionWidget;
  private WFE_TFeedbackWidget iFeedbackWidget;
  /**
   * Shown while no feedback is attached; setFeedback swaps it with iBadgeWidget so only one of the
   * two is a child at a time.
   */
  private ChannelWidget iChannelWidget;
  private WFE_TFeedbackBadgeWidget iBadgeWidget;

  /**
   * Set by setLayers; the interaction layer holds the label and the feedback connection line, and
   * the feedback layer holds the feedback widget while it is shown.
   */
  private LayerWidget       iInteractionLayer;
  private LayerWidget       iFeedbackLayer;
  /**
   * Current feedback; compared by identity in setFeedback to skip repeated assignments.
   */
  private WFE_TFeedback iFeedback;

  private WFE_TForegroundFader iForegroundFader;
  private WFE_TScaler          iChannelScaler;
  private WFE_TScaler          iBadgeScaler;
  /**
   * Created and registered for hover-change events only on the first non-null feedback, then kept
   * for later feedback values.
   */
  private ObjectSceneListener  iFeedbackHoverHandler;

  /**
   * Builds the children and animators; only the channel circle becomes a child here, while the
   * label is added to a layer on hover and the badge replaces the circle when feedback arrives.
   */
  public WFE_TOutputChannelWidget(Scene iScene) {
    super(iScene);
    setPreferredBounds(new Rectangle(WFE_IWidgetConstants.SIZE_CHANNEL_WIDGET));

    iLabelWidget = new LabelWidget(iScene);
    iLabelWidget.setUseGlyphVector(true);
    // Label font is two points smaller than the scene default.
    iLabelWidget.setFont(getScene().getDefaultFont().deriveFont(getScene().getDefaultFont().getSize2D() - 2f));
    iChannelWidget = new ChannelWidget(iScene);
    iChannelWidget.setPreferredBounds(new Rectangle(WFE_IWidgetConstants.SIZE_CHANNEL_WIDGET));
    iChannelWidget.setAlignment(1);
    iBadgeWidget = new WFE_TFeedbackBadgeWidget(iScene);
    iBadgeWidget.setPreferredBounds(new Rectangle(WFE_IWidgetConstants.SIZE_CHANNEL_WIDGET));
    iBadgeWidget.setAlignment(1);
    iForegroundFader = new WFE_TForegroundFader(iLabelWidget);
    iChannelScaler = new WFE_TScaler(iChannelWidget);
    iBadgeScaler = new WFE_TScaler(iBadgeWidget);

    addChild(iChannelWidget);

    getActions().addAction(new SlowMotionAction());
  }

  /**
   * Picks fixed slots from the scene's layer array, index 7 as the interaction layer and index 6
   * as the feedback layer, so the array needs at least eight entries.
   */
  @Override
  public void setLayers(LayerWidget[] iLayers) {
    iInteractionLayer = iLayers[7];
    iFeedbackLayer = iLayers[6];
  }

  /**
   * Expects a WFE_TOutputChannel, since the cast fails with ClassCastException for any other
   * model. Copies name and type into the label, circle and badge, then applies the channel's
   * feedback.
   */
  @Override
  public void setModel(WFE_IElement iModel) {
    super.setModel(iModel);

    WFE_TOutputChannel lChannel = (WFE_TOutputChannel) iModel;

    iLabelWidget.setLabel(lChannel.getName());
    iChannelWidget.setType(lChannel.getType());
    iBadgeWidget.setType(lChannel.getType());

    setFeedback(lChannel.getFeedback());
  }

  /**
   * An identical feedback returns at once. Otherwise the old feedback is torn down first: the
   * badge is swapped back for the circle, the feedback widget hidden, and the connection line
   * removed and dropped. A non-null new feedback then swaps in the badge, configures the scene's
   * feedback widget and line, and adds listeners.
   */
  public void setFeedback(WFE_TFeedback iFeedback) {
    if (this.iFeedback == iFeedback)
      return;

    if (this.iFeedback != null) {
      removeChild(iBadgeWidget);
      addChild(iChannelWidget);
      // Hides the previously found feedback widget, since iFeedbackWidget still refers to the old
      // one at this point.
      setFeedbackVisible(false);

      if (iFeedbackConnectionWidget != null)
        iFeedbackConnectionWidget.removeFromParent();
      iFeedbackConnectionWidget = null;
    }

    this.iFeedback = iFeedback;
    // The badge gets the new value even when it is null, so it is cleared on removal.
    iBadgeWidget.setFeedback(iFeedback);

    if (iFeedback != null) {
      WFE_TOutputChannel lChannel = (WFE_TOutputChannel) getModel();

      addChild(iBadgeWidget);
      removeChild(iChannelWidget);

      // Border and line color follow the channel type: OK, WARNING and ERROR map to their light
      // feedback colors.
      Color lWidgetColor = null;
      if (lChannel.getType() == WFE_TChannel.Type.OK)
        lWidgetColor = FEEDBACK_OK_COLOR_LIGHT;
      else if (lChannel.getType() == WFE_TChannel.Type.WARNING)
        lWidgetColor = FEEDBACK_WARNING_COLOR_LIGHT;
      else if (lChannel.getType() == WFE_TChannel.Type.ERROR)
        lWidgetColor = FEEDBACK_ERROR_COLOR_LIGHT;

      // The feedback widget is looked up in the object scene by the feedback object, so the scene
      // must already hold a widget for it, and the cast expects a WFE_TFeedbackWidget.
      iFeedbackWidget = (WFE_TFeedbackWidget) ((ObjectScene) getScene ()).findWidget(iFeedback);
      iFeedbackWidget.setTitle(lChannel.getName());
      iFeedbackWidget.setBorderColor(lWidgetColor);
      iFeedbackWidget.setFeedbackPopupMenu(lChannel.getFeedbackPopupMenu());
      iFeedbackWidget.setFeedbackAction(lChannel.getFeedbackAction());
      // An unpinned feedback widget stays hidden until the pin is hovered; a pinned one keeps its
      // current layer state.
      if (!iFeedbackWidget.isPinned())
        setFeedbackVisible(false);
      iFeedbackWidget.setFeedback(iFeedback);

      // The line starts out null after any teardown above, so it is built here; its color is the
      // type color at alpha 128 of 255, and its source anchor stays on this pin.
      if (iFeedbackConnectionWidget == null) {
        iFeedbackConnectionWidget = new ConnectionWidget(getScene());
        iFeedbackConnectionWidget.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_ROUND));
        iFeedbackConnectionWidget.setForeground(new Color(lWidgetColor.getRed(), lWidgetColor.getGreen(), lWidgetColor.getBlue(), 128));
        iFeedbackConnectionWidget.setSourceAnchor(new WFE_TRectangularAnchor(this, 0));
      }
      iFeedbackConnectionWidget.setTargetAnchor(new WFE_TRectangularAnchor(iFeedbackWidget, 0));
      // The line joins the interaction layer but stays hidden unless the feedback widget is
      // pinned; pin changes toggle it through FeedbackWidgetPinnedHandler.
      iInteractionLayer.addChild(iFeedbackConnectionWidget);
      if (!iFeedbackWidget.isPinned())
        iFeedbackConnectionWidget.setVisible(false);

      if (iFeedbackHoverHandler == null) {
        iFeedbackHoverHandler = new FeedbackHoverHandler();
        ((ObjectScene) getScene ()).addObjectSceneListener(iFeedbackHoverHandler, new ObjectSceneEventType[] {ObjectSceneEventType.OBJECT_HOVER_CHANGED});
      }
      // Each non-null assignment adds these three listeners to the feedback widget and its popup
      // menu.
      iFeedbackWidget.addCloseButtonActionListener(new FeedbackWidgetClosedHandler());
      iFeedbackWidget.addPropertyChangeListener(new FeedbackWidgetPinnedHandler());
      iFeedbackWidget.getFeedbackPopupMenu().addPopupMenuListener(new FeedbackPopupMenuClosedHandler());
    }
  }

  /**
   * Showing places the feedback widget at this pin's scene location lifted by 2 pixels, e.g. a pin
   * at scene (100, 50) puts it at (100, 48), and adds it to the feedback layer; hiding removes it.
   * Uses iFeedbackWidget, so setFeedback must have found one first.
   */
  public void setFeedbackVisible(boolean iVisible) {
    if (iVisible) {
      Point iLocation = getParentWidget().convertLocalToScene(getLocation());
      iLocation.y -= 2;
      iFeedbackWidget.setPreferredLocation(iLocation);
      iFeedbackLayer.addChild(iFeedbackWidget);
    } else {
      iFeedbackLayer.removeChild(iFeedbackWidget);
    }
    getScene().validate();
  }

  /**
   * Visibility is judged by membership in the feedback layer rather than by a separate flag.
   */
  public boolean isFeedbackVisisble() {
    return iFeedbackLayer.getChildren().contains(iFeedbackWidget);
  }

  /**
   * The label is placed 4 pixels in from the pin's right edge and 4 pixels below its top in scene
   * coordinates, e.g. a pin at scene (100, 50) with preferred width W gets the label at (96 + W,
   * 54).
   */
  @Override
  public void setLabelVisible(boolean iVisible) {
    if (iVisible) {
      Point pivot = getParentWidget().convertLocalToScene(this.getLocation());
      pivot.x = pivot.x + this.getPreferredBounds().width - 4;
      pivot.y = pivot.y + 4;

      /**
       * Ensure the label is on top
       */
      iInteractionLayer.removeChild(iLabelWidget);
      iInteractionLayer.addChild(iLabelWidget);

      iLabelWidget.setPreferredLocation(pivot);
      // Restarts the fade from transparent, so every showing fades in again.
      iForegroundFader.setParams(LABEL_ALPHA_MIN, LABEL_ALPHA_MAX);
      iForegroundFader.start(LABEL_ALPHA_TIME);
    } else {
      iInteractionLayer.removeChild(iLabelWidget);
    }
  }

  /**
   * Hover and connect actions are appended to the action chain after SlowMotionAction.
   */
  @Override
  public void setHoverAction(WidgetAction iAction) {
    getActions().addAction(iAction);
  }

  @Override
  public void setConnectAction(WidgetAction iAction) {
    getActions().addAction(iAction);
  }

  @Override
  public void removeConnectAction(WidgetAction iAction) {
    getActions().removeAction(iAction);
  }

  /**
   * Forwarded to the current feedback widget when one exists, then stored by the superclass.
   */
  @Override
  public void setFeedbackPopupMenu(JPopupMenu iMenu) {
    if (iFeedbackWidget != null)
      iFeedbackWidget.setFeedbackPopupMenu(iMenu);
    super.setFeedbackPopupMenu(iMenu);
  }

  @Override
  public void setFeedbackAction(Action iAction) {
    if (iFeedbackWidget != null)
      iFeedbackWidget.setFeedbackAction(iAction);
    super.setFeedbackAction(iAction);
  }

  /**
   * Acts only when the hover flag flips. Without feedback, hovering shows the label and, if
   * workflow structure changes are allowed, grows the circle. With unpinned feedback, it shows the
   * feedback widget, hands scene hover to it and grows the badge. Leaving hides the label and
   * shrinks the circle under the same privilege test.
   */
  @Override
  protected void notifyStateChanged(ObjectState iPrevState, ObjectState iNewState) {
    if (iPrevState.isHovered() != iNewState.isHovered()) {

      if (iNewState.isHovered()) {
        if (iFeedback == null && ((WFE_IGraphPinScene)getScene()).getPrivileges().areWorkflowStructureChangesAllowed()) {
          // Scaling starts from the circle's current scale rather than from the minimum.
          iChannelScaler.setParams(iChannelWidget.getScaleX(), iChannelWidget.getScaleY(), GRAPHICS_SCALE_MAX, GRAPHICS_SCALE_MAX);
          iChannelScaler.start(GRAPHICS_SCALE_TIME);
        }
        if (iFeedback == null)
          setLabelVisible(true);
        if (iFeedback != null && iFeedbackWidget != null && !iFeedbackWidget.isPinned()) {
          // Moving scene hover to the feedback widget's object means the later hover-off event for
          // it reaches FeedbackHoverHandler, which hides it and shrinks the badge.
          setFeedbackVisible(true);
          ((ObjectScene)getScene()).setHoveredObject(((ObjectScene)getScene()).findObject(iFeedbackWidget));
          iBadgeScaler.setParams(iBadgeWidget.getScaleX(), iBadgeWidget.getScaleY(), BADGE_SCALE_MAX, BADGE_SCALE_MAX);
          iBadgeScaler.start(BADGE_SCALE_TIME);
        }
      } else {
          // The badge is not shrunk here; FeedbackHoverHandler does that when hover leaves the
          // feedback widget.
          setLabelVisible(false);
          if (iFeedback == null && ((WFE_IGraphPinScene)getScene()).getPrivileges().areWorkflowStructureChangesAllowed()) {
          iChannelScaler.setParams(iChannelWidget.getScaleX(), iChannelWidget.getScaleY(), GRAPHICS_SCALE_MIN, GRAPHICS_SCALE_MIN);
          iChannelScaler.start(GRAPHICS_SCALE_TIME);
        }
      }
    }
  }

  /**
   * After the superclass handling, a "feedback" event re-applies feedback and a
   * "feedbackpopupmenu" event forwards the menu; other property names are left to the superclass.
   */
  @Override
  public void propertyChange(PropertyChangeEvent iEvent) {
    super.propertyChange(iEvent);

    if (iEvent.getPropertyName().equals("feedback"))
      setFeedback((WFE_TFeedback) iEvent.getNewValue());
    else if (iEvent.getPropertyName().equals("feedbackpopupmenu"))
      setFeedbackPopupMenu((JPopupMenu) iEvent.getNewValue());
  }

  private class SlowMotionAction extends WidgetAction.Adapter {

    @Override
    public WidgetAction.State mouseMoved(Widget iWidget, WidgetAction.WidgetMouseEvent iEvent) {
      if (iEvent.isShiftDown())
      // do nothing
      ;
      return super.mouseMoved(iWidget, iEvent);
    }
  }

  /**
   * Paints the 10 by 10 pin circle, whose look depends on the channel type; setType revalidates so
   * the new look is laid out and painted.
   */
  private static class ChannelWidget extends WFE_IGraphicsWidget {

    private WFE_TChannel.Type iType   = WFE_TChannel.Type.OK;
    /**
     * Outline of the "!" glyph, built from the first font seen and reused on later paints.
     */
    private GlyphVector       iCachedGlyphVector;

    public ChannelWidget(Scene iScene) {
      super(iScene, GRAPHICS_SIZE.width, GRAPHICS_SIZE.height);
    }

    public void setType(WFE_TChannel.Type iType) {
      this.iType = iType;
      revalidate();
    }

    @Override
    protected void drawGraphics(Graphics2D gr) {
      // The caller's paint is saved here and restored at the end.
      Paint lPaint = gr.getPaint();

      if (iType.equals(WFE_TChannel.Type.ERROR)) {
        gr.setPaint(GRAPHICS_COLOR_ERROR);
        gr.fillOval(0, 0, GRAPHICS_SIZE.width, GRAPHICS_SIZE.height);
        gr.setPaint(Color.WHITE);
        // Draws a white cross from two 8 by 2 rounded bars centered on the circle, scaled to 80
        // percent and set at 45 and then -45 degrees.
        gr.translate(GRAPHICS_SIZE.width / 2.0, GRAPHICS_SIZE.height / 2.0);
        gr.scale(0.8, 0.8);
        gr.rotate(Math.PI / 4.0);
        gr.fillRoundRect(-4, -1, 8, 2, 2, 2);
        gr.rotate(-Math.PI / 2.0);
        gr.fillRoundRect(-4, -1, 8, 2, 2, 2);
      } else if (iType.equals(WFE_TChannel.Type.WARNING)) {
        gr.setPaint(FEEDBACK_WARNING_COLOR_LIGHT);
        gr.fillOval(0, 0, GRAPHICS_SIZE.width, GRAPHICS_SIZE.height);
        Rectangle2D labelBounds = gr.getFontMetrics().getStringBounds("!", gr);
        if (iCachedGlyphVector == null) {
          // An identity transform keeps the cached outline independent of the current graphics
          // transform, while the antialiasing and fractional-metrics settings are copied over.
          iCachedGlyphVector = gr.getFont().createGlyphVector(new FontRenderContext(
                  new AffineTransform(),
                  gr.getFontRenderContext().isAntiAliased(),
                  gr.getFontRenderContext().usesFractionalMetrics()),
              "!");
        }
        gr.setPaint(Color.WHITE);
        // The glyph is centered horizontally by its string width and its baseline sits 1 pixel
        // above the bottom, e.g. a glyph 3 pixels wide starts at x = 3.5.
        gr.fill(iCachedGlyphVector.getOutline((float)(GRAPHICS_SIZE.width - labelBounds.getWidth()) / 2f, (float)(GRAPHICS_SIZE.height - 1.0)));
      } else {
        // OK and any other type: the banded vertical gradient overlaid by the fading horizontal
        // one.
        gr.setPaint(GRAPHICS_PAINT_FIRST);
        gr.fillOval(0, 0, GRAPHICS_SIZE.width, GRAPHICS_SIZE.height);
        gr.setPaint(GRAPHICS_PAINT_SECOND);
        gr.fillOval(0, 0, GRAPHICS_SIZE.width, GRAPHICS_SIZE.height);
      }

      gr.setPaint(lPaint);
    }
  }

  /**
   * Listens scene-wide and reacts only when hover leaves the object of the current feedback
   * widget; the other callbacks do nothing.
   */
  private class FeedbackHoverHandler implements ObjectSceneListener {

    @Override
    public void focusChanged(ObjectSceneEvent iEvent, Object iPreviousFocusedObject, Object iNewFocusedObject) {
    }

    @Override
    public void objectAdded(ObjectSceneEvent iEvent, Object iAddedObject) {
    }

    @Override
    public void objectRemoved(ObjectSceneEvent iEvent, Object iRemovedObject) {
    }

    @Override
    public void selectionChanged(ObjectSceneEvent iEvent, Set<Object> iPreviousSelection, Set<Object> iNewSelection) {
    }

    @Override
    public void highlightingChanged(ObjectSceneEvent iEvent, Set<Object> iPreviousHighlighting, Set<Object> iNewHighlighting) {
    }

    @Override
    public void hoverChanged(ObjectSceneEvent iEvent, Object iPreviousObject, Object iNewObject) {
      // When hover leaves the feedback widget, it is hidden if unpinned and either its popup menu
      // is closed or no packet items are selected, and the badge scales back to 1.0 in every case.
      if (iPreviousObject == ((ObjectScene)getScene ()).findObject(iFeedbackWidget)) {
        if (!iFeedbackWidget.isPinned() && (!iFeedbackWidget.getFeedbackPopupMenu().isVisible() || iFeedbackWidget.getSelectedPacketItems().isEmpty()))
          setFeedbackVisible(false);
        iBadgeScaler.setParams(iBadgeWidget.getScaleX(), iBadgeWidget.getScaleY(), BADGE_SCALE_MIN, BADGE_SCALE_MIN);
        iBadgeScaler.start(BADGE_SCALE_TIME);
      }
    }

    @Override
    public void objectStateChanged(ObjectSceneEvent iEvent, Object iChangedObject, ObjectState iPreviousState, ObjectState iNewState) {
    }
  }

  /**
   * The close button unpins the feedback widget before hiding it, so later hovers of the pin can
   * show it again.
   */
  private class FeedbackWidgetClosedHandler implements ActionListener {

    @Override
    public void actionPerformed(ActionEvent iEvent) {
      iFeedbackWidget.setPinned(false);
      setFeedbackVisible(false);
      getScene().validate();
      getScene().repaint();
    }
  }

  private class FeedbackWidgetPinnedHandler implements PropertyChangeListener {

    @Override
    public void propertyChange(PropertyChangeEvent iEvent) {
      if (iEvent.getPropertyName().equals("pinned"));
      // Shows the connection line when the new value is Boolean.TRUE and hides it for any other
      // value.
      if (iFeedbackConnectionWidget != null)
        iFeedbackConnectionWidget.setVisible(iEvent.getNewValue().equals(Boolean.TRUE));
    }
  }

  /**
   * Hides the unpinned feedback widget once its popup menu closes, unless the scene's hovered
   * object is the feedback itself.
   */
  private class FeedbackPopupMenuClosedHandler implements PopupMenuListener {

    /**
     * Hiding is queued with SwingUtilities.invokeLater, so it runs on the event dispatch thread
     * after the current popup-menu event.
     */
    private void hideFeedbackWidget() {
      if (!iFeedbackWidget.isPinned() && isFeedbackVisisble()) {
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

    @Override
    public void popupMenuWillBecomeVisible(PopupMenuEvent iEvent) {
      // do nothing
    }

    @Override
    public void popupMenuWillBecomeInvisible(PopupMenuEvent iEvent) {
      if (((WFE_IGraphPinScene)getScene()).getHoveredObject() != iFeedback)
        hideFeedbackWidget();
    }

    @Override
    public void popupMenuCanceled(PopupMenuEvent iEvent) {
      if (((WFE_IGraphPinScene)getScene()).getHoveredObject() != iFeedback)
        hideFeedbackWidget();
    }
  }
}
