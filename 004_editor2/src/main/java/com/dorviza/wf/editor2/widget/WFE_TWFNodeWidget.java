/*
 * Draws one workflow node in a graph scene and keeps its satellite widgets placed around it. The
 * node image is the only direct child. The name label, name highlight, parameter list, operation
 * queue and landing zone go into scene layers through setLayers, and layoutDependentWidgets
 * positions them in scene coordinates from the node's preferred location. setModel reads image,
 * tooltip, name and parameters from a WFE_TWFNode, and propertyChange reapplies whichever part the
 * model reports as changed. A feedback object's tokens and operations fill the queue, and three
 * listener classes keep the queue in step afterwards. dispose detaches the layered widgets, the
 * scene listener and the feedback.
 */
package com.dorviza.wf.editor2.widget;

import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TFocusColor;
import com.dorviza.wf.editor2.action.general.WFE_TTextAreaInplaceEditorProvider;
import com.dorviza.wf.editor2.animator.WFE_TBouncer;
import com.dorviza.wf.editor2.animator.WFE_TScaler;
import com.dorviza.wf.editor2.graph.WFE_IGraphPinScene;
import com.dorviza.wf.editor2.loc.WFE_TLoc;
import com.dorviza.wf.editor2.model.WFE_IElement;
import com.dorviza.wf.editor2.model.WFE_IPin;
import com.dorviza.wf.editor2.model.WFE_TFeedback;
import com.dorviza.wf.editor2.model.WFE_TOperation;
import com.dorviza.wf.editor2.model.WFE_TToken;
import com.dorviza.wf.editor2.model.WFE_TWFNode;
import com.dorviza.wf.editor2.widget.general.WFE_TMultiLineLabelWidget;
import com.dorviza.wf.editor2.widget.general.WFE_TScalableImageWidget;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;

import javax.swing.UIManager;
import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import org.netbeans.api.visual.action.ActionFactory;
import org.netbeans.api.visual.action.TextFieldInplaceEditor;
import org.netbeans.api.visual.action.WidgetAction;
import org.netbeans.api.visual.layout.LayoutFactory;
import org.netbeans.api.visual.model.ObjectState;
import org.netbeans.api.visual.widget.LabelWidget;
import org.netbeans.api.visual.widget.LayerWidget;
import org.netbeans.api.visual.widget.Scene;
import org.netbeans.api.visual.widget.Widget;

public class WFE_TWFNodeWidget extends WFE_INodeWidget
{
  
  /**
   * The maximum width for the name label. The label will be split in lines to
   * fit within this width.
   */
  private static final int MAX_NAME_WIDTH = 100;
  
  /**
   * The vertical gap between the image and the name.
   */
  private static final int IMAGE_NAME_VGAP = 3;
  /**
   * The vertical gap between input channels.
   */
  private static final int INPUT_CHANNELS_VGAP = 0;
  /**
   * The amount of horizontal overlap between input channels and node's image.
   */
  private static final int INPUT_CHANNELS_HINSET = -8;
  /**
   * The vertical gap between output channels.
   */
  private static final int OUTPUT_CHANNELS_VGAP = -3;
  /**
   * The amount of horizontal overlap between output channels and node's image.
   */
  private static final int OUTPUT_CHANNELS_HINSET = -7;
  
  /**
   * Hover scale in notifyStateChanged is max divided by actual on each axis; with both at 40 it
   * evaluates to 1.0.
   */
  private static final Dimension IMAGE_ACTUAL_SIZE = new Dimension(40, 40);
  private static final Dimension IMAGE_MAX_SIZE = new Dimension(40, 40);
  
  /**
   * Derived from iImage and rebuilt each time iImage changes, so a selection swap in
   * notifyStateChanged only exchanges images and never converts.
   */
  private Image iSelectedImage;
  private Image iImage;
  /**
   * Current feedback whose token and feedback operations populate the queue; null means the queue
   * is empty and no listeners are attached.
   */
  private WFE_TFeedback iFeedback;
  private WFE_TScalableImageWidget iImageWidget;
  private WFE_TMultiLineLabelWidget iNameWidget;
  /**
   * None of these four widgets, nor the name label, is a child of this widget; setLayers puts them
   * into scene layers and layoutDependentWidgets positions them in scene coordinates.
   */
  private NameSelectionWidget iNameSelectionWidget;
  private QueueWidget iQueueWidget;
  private WFE_TLandingZoneWidget iLandingZoneWidget;
  private ParamsWidget iParamsWidget;
  
  /**
   * Single long-lived instances, so setFeedback and TokenHandler can remove exactly the listener
   * object they added earlier.
   */
  private TokenHandler mTokenHandler = new TokenHandler();
  private TokenOperationHandler mTokenOperationHandler  = new TokenOperationHandler();
  private FeedbackOperationHandler mFeedbackOperationHandler = new FeedbackOperationHandler();
  
  /**
   * Handles changes in the graph's active state, changing the colors and
   * fonts to inactive state appropriately.
   */
  private ActiveChangeHandler iActiveChangeHandler = new ActiveChangeHandler();
  
  
  /**
   * The bouncer that controls the bounce effect.
   */
  private WFE_TBouncer iBouncer = null;
  
  /**
   * The scaler that controls the image scaling.
   */
  private WFE_TScaler iScaler;
  
  
  /**
   * Creates a new node widget.
   * @param pScene the scene that owns this widget
   */
  public WFE_TWFNodeWidget( Scene pScene )
  {
    super( pScene );
    
    // The image is created at its actual size, but its preferred bounds are fixed at the maximum
    // size so a hover scale-up stays inside the laid-out area.
    iImageWidget = new WFE_TScalableImageWidget( pScene, IMAGE_ACTUAL_SIZE.width, IMAGE_ACTUAL_SIZE.height );
    iImageWidget.setPreferredBounds( new Rectangle( 0, 0, IMAGE_MAX_SIZE.width, IMAGE_MAX_SIZE.height ) );
    iImageWidget.setAlignment( 1 );
    
    iNameWidget = new WFE_TMultiLineLabelWidget( pScene, MAX_NAME_WIDTH );
    
    iNameSelectionWidget = new NameSelectionWidget( pScene );
    
    iQueueWidget = new QueueWidget( pScene );
    
    iLandingZoneWidget = new WFE_TLandingZoneWidget( pScene );
    // The landing zone starts left of the image by one channel width less the 8 px overlap, so it
    // also covers the input channels; its width, IMAGE_MAX_SIZE.width - x, makes its right edge
    // meet the image's right edge at 40.
    int x = -WFE_IWidgetConstants.SIZE_CHANNEL_WIDGET.width - INPUT_CHANNELS_HINSET;
    iLandingZoneWidget.setPreferredBounds( new Rectangle(
      x, 0, IMAGE_MAX_SIZE.width - x, IMAGE_MAX_SIZE.height ) );
    
    iParamsWidget = new ParamsWidget( pScene );
    
    // Lets the user rename the node in place on the name label; the text area is limited to the
    // same width the label wraps to.
    iNameWidget.getActions().addAction(
      ActionFactory.createInplaceEditorAction(
        new WFE_TTextAreaInplaceEditorProvider( new WFNodeNameInplaceEditor(), MAX_NAME_WIDTH ) ) );
    
    // Only the image becomes a child here; the other widgets need layers, and setLayers supplies
    // them later.
    addChild( iImageWidget );
    
    ((WFE_IGraphPinScene) getScene()).addPropertyChangeListener( "active", iActiveChangeHandler );
    
    // The scaler animates the image widget's scale factors; notifyStateChanged drives it on hover
    // changes.
    iScaler = new WFE_TScaler( iImageWidget );
  }
  
  
  public void setModel( WFE_IElement pModel )
  {
    super.setModel( pModel );
    
    // The model must be a WFE_TWFNode; any other element type fails this cast.
    WFE_TWFNode wfnode = (WFE_TWFNode) pModel;
    
    // A broken node shows its broken image, and the selected variant is derived from whichever
    // image was chosen.
    iImage = wfnode.isBroken() ? wfnode.getBrokenImage() : wfnode.getImage();
    iSelectedImage = BG_TImageConversions.createSelectedImage( iImage );
    
    iImageWidget.setImage( iImage );
    iImageWidget.setToolTipText( wfnode.getToolTipText() );
    iNameWidget.setLabel( wfnode.getName() );
    
    iLandingZoneWidget.setNode( wfnode );
    
    iParamsWidget.setParams( wfnode.getVisibleParams() );
    
    // Places every dependent widget now that the label, image and parameters have their real
    // sizes.
    layoutDependentWidgets( wfnode.getPreferredLocation() );
  } // setModel
  
  
  public void propertyChange( PropertyChangeEvent pEvent )
  {
    super.propertyChange( pEvent );
    
    // The location event carries the new point itself; the other branches read the location back
    // from the source node.
    if ( pEvent.getPropertyName().equals( "preferredLocation" ) ) {
      layoutDependentWidgets( (Point) pEvent.getNewValue() );
    } else if ( pEvent.getPropertyName().equals( "outputChannels" ) ) {
      layoutDependentWidgets( ((WFE_TWFNode) pEvent.getSource()).getPreferredLocation() );
    } else if ( pEvent.getPropertyName().equals( "warningPolicy" ) ) {
      layoutDependentWidgets( ((WFE_TWFNode) pEvent.getSource()).getPreferredLocation() );
    } else if ( pEvent.getPropertyName().equals( "name" ) ) {
      iNameWidget.setLabel( (String) pEvent.getNewValue() );

      layoutDependentWidgets( ((WFE_TWFNode) pEvent.getSource()).getPreferredLocation() );
    } else if ( pEvent.getPropertyName().equals( "requiresattention" ) ) {
      // The new value is unboxed to boolean, which starts or stops the bounce animation.
      setRequiresAttention( (Boolean) pEvent.getNewValue() );
    } else if ( pEvent.getPropertyName().equals( "feedback" ) ) {
      setFeedback( (WFE_TFeedback) pEvent.getNewValue() );
    } else if ( pEvent.getPropertyName().equals( "visibleParams" ) ) {
      iParamsWidget.setParams( (String[][]) pEvent.getNewValue() );
      layoutDependentWidgets( ((WFE_TWFNode) pEvent.getSource()).getPreferredLocation() );
    } else if ( pEvent.getPropertyName().equals( "broken" ) ) {
      WFE_TWFNode wfnode = (WFE_TWFNode) pEvent.getSource();
      // The same selection-aware refresh as the "image" branch: rebuild both images and show the
      // one that matches the current selection state.
      iImage = ((Boolean) pEvent.getNewValue()).booleanValue() ? wfnode.getBrokenImage() : wfnode.getImage();
      iSelectedImage = BG_TImageConversions.createSelectedImage( iImage );
      
      if ( getState().isSelected() ) {
        iImageWidget.setImage( iSelectedImage );
      } else {
        iImageWidget.setImage( iImage );
      }
      layoutDependentWidgets( wfnode.getPreferredLocation() );
    } else if ( pEvent.getPropertyName().equals( "image" ) ) {
      WFE_TWFNode wfnode = (WFE_TWFNode) pEvent.getSource();
      // The event value replaces the image directly, even if the node is currently broken.
      iImage = (Image) pEvent.getNewValue();
      iSelectedImage = BG_TImageConversions.createSelectedImage( iImage );
      
      if ( getState().isSelected() ) {
        iImageWidget.setImage( iSelectedImage );
      } else {
        iImageWidget.setImage( iImage );
      }
      layoutDependentWidgets( wfnode.getPreferredLocation() );
    } else if ( pEvent.getPropertyName().equals( "toolTipText" ) ) {
      WFE_TWFNode wfnode = (WFE_TWFNode) pEvent.getSource();
      String tooltip = (String) pEvent.getNewValue();
      iImageWidget.setToolTipText( tooltip );
    }
  } // propertyChange
  
  
  /**
   * These three setters add to the same action chain, so the order of the calls decides the order
   * in which the actions see events.
   */
  public void setSelectAction( WidgetAction pAction )
  {
    getActions().addAction( pAction );
  }
  
  
  public void setMoveAction( WidgetAction pAction )
  {
    getActions().addAction( pAction );
  }
  
  
  public void setEditAction( WidgetAction pAction )
  {
    getActions().addAction( pAction );
  }
  
  
  /**
   * The array needs at least six entries; name highlight, name and parameters go to layer 2, the
   * queue to layer 5 and the landing zone to layer 0. The highlight is added before the name so
   * the name paints over it.
   */
  public void setLayers( LayerWidget[] pLayers )
  {
    pLayers[ 2 ].addChild( iNameSelectionWidget );
    pLayers[ 2 ].addChild( iNameWidget );
    
    pLayers[ 2 ].addChild( iParamsWidget );
    pLayers[ 5 ].addChild( iQueueWidget );
    pLayers[ 0 ].addChild( iLandingZoneWidget );
  }
  
  
  /**
   * Channels are not attached as child widgets; layoutChannels positions them through their models
   * instead.
   */
  public void addPinWidget( WFE_IPinWidget pPinWidget )
  {
  }
  
  
  /**
   * Set's the feedback this widget handles.
   * 
   * @param pFeedback - the feedback
   */
  public void setFeedback( WFE_TFeedback pFeedback )
  {
    // Detach everything from the previous feedback and empty the queue first, so its later events
    // cannot add or remove operations here.
    if ( iFeedback != null ) {
      iFeedback.removeTokenListener( mTokenHandler );
      iFeedback.removeOperationListener( mFeedbackOperationHandler );
      for ( WFE_TToken token : iFeedback.getTokens() ) {
        token.removeOperationListener( mTokenOperationHandler );
      }
      iQueueWidget.clearOperations();
    }
    
    iFeedback = pFeedback;
    
    if ( iFeedback != null ) {
      // Fill the queue with each token's operations, then the feedback's own operations. Because
      // addOperation inserts at index 0, operations added later end up first among the queue's
      // children.
      WFE_TToken[] tokens = iFeedback.getTokens();
      for ( int i = 0, count = tokens.length; i < count; i++ ) {
        for ( WFE_TOperation op : tokens[ i ].getOperations() ) {
          iQueueWidget.addOperation( op );
        }
      }
      for ( WFE_TOperation op : iFeedback.getOperations() ) {
        iQueueWidget.addOperation( op );
      }
    } else {
      iQueueWidget.clearOperations();
    }
    // Validate once so the queue's new size is known before layout relies on it.
    getScene().validate();
    
    // Install handlers as last so they won't be called because of adding
    // initial token/operations.
    if ( iFeedback != null ) {
      iFeedback.addTokenListener( mTokenHandler );
      iFeedback.addOperationListener( mFeedbackOperationHandler );
      for ( WFE_TToken token : iFeedback.getTokens() ) {
        token.addOperationListener( mTokenOperationHandler );
      }
    }
  } // setFeedback
  
  
  /**
   * Switches the queue between its collapsed and expanded layouts; see QueueWidget.setCollapsed.
   */
  public void setOperationQueueCollapsed( boolean pCollapsed )
  {
    iQueueWidget.setCollapsed( pCollapsed );
  }
  
  
  @Override
  public void dispose()
  {
    // These widgets live in scene layers rather than under this widget, so removing this widget
    // alone would leave them behind.
    iNameWidget.removeFromParent();
    iNameSelectionWidget.removeFromParent();
    iLandingZoneWidget.removeFromParent();
    iParamsWidget.removeFromParent();
    iQueueWidget.removeFromParent();
    
    ((WFE_IGraphPinScene) getScene()).removePropertyChangeListener( "active", iActiveChangeHandler );
    // Passing null unregisters all feedback and token listeners and clears the queue. Clearing
    // attention stops and drops any running bouncer.
    setFeedback( null );
    setRequiresAttention( false );
  }
  
  
  protected void notifyStateChanged( ObjectState pOldState, ObjectState pNewState )
  {
    // Is it a selection state change?
    if ( pOldState.isSelected() != pNewState.isSelected() ) {
      // Swap in the precomputed selected version of the image.
      if ( pNewState.isSelected() ) {
        // Show the precomputed selected image and choose the name colors from the look and feel
        // when the scene is active, or from the inactive focus colors otherwise.
        iImageWidget.setImage( iSelectedImage );
        
        if ( ((WFE_IGraphPinScene) getScene()).isActive() ) {
          iNameSelectionWidget.setColor( UIManager.getColor( "Table.selectionBackground" ) );
          iNameWidget.setFontColor( UIManager.getColor( "Table.selectionForeground" ) );
        } else {
          iNameSelectionWidget.setColor( BG_TFocusColor.getInactiveSelectionBackground() );
          iNameWidget.setFontColor( BG_TFocusColor.getInactiveSelectionForeground() );
        }
        iNameSelectionWidget.setSelected( true );
        
        // Raise the highlight, then the name, then the node, so within their layers the name
        // paints over its highlight.
        iNameSelectionWidget.bringToFront();
        iNameWidget.bringToFront();
        bringToFront();
      } else {
        iImageWidget.setImage( iImage );
        iNameWidget.setFontColor( UIManager.getColor( "Table.foreground" ) );
        iNameSelectionWidget.setSelected( false );
      }
    } // if
    
    // Is it a hover state change?
    if ( pOldState.isHovered() != pNewState.isHovered() ) {
      // A new value for hover or non hover. Start the scaling process
      // then.
      
      if ( pNewState.isHovered() ) {
        // The target scale is the ratio of maximum to actual image size on each axis.
        double hoverScaleX = IMAGE_MAX_SIZE.width / (double) IMAGE_ACTUAL_SIZE.width;
        double hoverScaleY = IMAGE_MAX_SIZE.height / (double) IMAGE_ACTUAL_SIZE.height;
        
        // The animation starts from the widget's current scale, so a hover change that interrupts
        // a running animation continues from where it is.
        iScaler.setParams( iImageWidget.getScaleX(), iImageWidget.getScaleY(), hoverScaleX, hoverScaleY );
        iScaler.start( 100 );
      } else {
        // Leaving hover animates back to the unscaled size of 1.0 on both axes.
        iScaler.setParams( iImageWidget.getScaleX(), iImageWidget.getScaleY(), 1.0, 1.0 );
        iScaler.start( 100 );
      }
    } // if
  } // notifyStateChanged
  
  
  /**
   * Paints the children translated to this widget's bounds.
   */
  protected void paintChildren()
  {
    // Children are drawn translated by this widget's bounds origin. The saved transform is
    // restored afterwards so later painting is not shifted.
    Graphics2D g = getGraphics();
    AffineTransform transform = g.getTransform();
    
    Rectangle bounds = getBounds();
    g.translate( bounds.x, bounds.y );
    
    super.paintChildren();
    
    g.setTransform( transform );
  }
  
  
  /**
   * Returns the image widget.
   * 
   * @return image widget
   */
  protected WFE_TScalableImageWidget getImageWidget()
  {
    return iImageWidget;
  }
  
  
  /**
   * Returns the name widget.
   * 
   * @return name widget
   */
  protected WFE_TMultiLineLabelWidget getNameWidget()
  {
    return iNameWidget;
  }
  
  
  /**
   * Layouts the various dependent widgets.
   */
  protected void layoutDependentWidgets( Point pLocation )
  {
    // All positions below are scene coordinates derived from pLocation, the node image's top-left
    // corner.
    WFE_TWFNode node = (WFE_TWFNode) getModel();
    // Layout the channels

    // Is it the input channels now?
    int x = pLocation.x - WFE_IWidgetConstants.SIZE_CHANNEL_WIDGET.width - INPUT_CHANNELS_HINSET;
    // Input channels start one channel width left of the image, pulled 8 px back over it by the
    // negative inset.
    int y = pLocation.y;
    layoutChannels( node.getInputChannels(), new Point( x, y ), INPUT_CHANNELS_VGAP );
    
    // Layout the image and the name, centering the name under the image.
    Rectangle imageBounds = iImageWidget.getPreferredBounds();
    Rectangle nameBounds = iNameWidget.getPreferredBounds();
    
    // Centers the name under the image; for example, a 40 px image and a 60 px name give x =
    // pLocation.x + 20 - 30 = pLocation.x - 10.
    x = pLocation.x + imageBounds.width / 2 - nameBounds.width / 2;
    // The name starts 3 px below the image's bottom edge.
    y = pLocation.y + imageBounds.height + IMAGE_NAME_VGAP;
    iNameWidget.setPreferredLocation( new Point( x, y ) );
    iNameWidget.setLayout( LayoutFactory.createVerticalFlowLayout(
        LayoutFactory.SerialAlignment.CENTER, 0 ) );
      
    // Layout the node's parameters
    x = pLocation.x + imageBounds.width / 2 - iParamsWidget.getPreferredBounds().width / 2;
    // Parameters are centered the same way and start 1 px below the name.
    y = y + nameBounds.height + 1;
    iParamsWidget.setPreferredLocation( new Point( x, y ) );
      
    // Layout the queue
    layoutQueueWidget( pLocation );
    
    // Is it the output channels now?
    x = pLocation.x + imageBounds.width + OUTPUT_CHANNELS_HINSET;
    // Output channels start 7 px inside the image's right edge, at pLocation.x + 33 for a 40 px
    // image.
    y = pLocation.y;
    // Get channels bounds so we can check them against the name
    Rectangle chanelsBounds = layoutChannels( node.getOutputChannels(), new Point( x, y ), OUTPUT_CHANNELS_VGAP );
    
    // Do the output channels overlap the name? If so, align the name's right
    // edge with the image's right edge and right-align its lines.
    Rectangle fakeBounds = new Rectangle( new Point( iNameWidget.getPreferredLocation() ), new Dimension( nameBounds.getSize() ) );
    // The name rectangle is built from copies so the intersection test cannot alter the label's
    // own point or size.
    if ( chanelsBounds != null && chanelsBounds.intersects( fakeBounds ) ) {
      // Right-aligns the name with the image: for a 60 px name, x = pLocation.x - 20 and its right
      // edge lands at pLocation.x + 40.
      x = pLocation.x - ( nameBounds.width - imageBounds.width );
      y = pLocation.y + imageBounds.height + IMAGE_NAME_VGAP;
      iNameWidget.setPreferredLocation( new Point( x, y ) );
      iNameWidget.setLayout( LayoutFactory.createVerticalFlowLayout( LayoutFactory.SerialAlignment.RIGHT_BOTTOM, 0 ) );
    }
    
    // Layout the name selection shape
    int hmargin = 0;
    
    // Take the margin directly from the name label
    if ( iNameWidget.getChildren().iterator().hasNext() ) {
      // The highlight margin is half the first line's height, for example 7 px for a 14 px line;
      // with no lines it stays 0.
      hmargin = iNameWidget.getChildren().iterator().next().getPreferredBounds().height / 2;
    }
    // Take the layout of the name widget to know where to place the selection widget
    Point loc = iNameWidget.getPreferredLocation();
    // The highlight widget is widened by the margin on both sides, so its location shifts left by
    // that margin.
    loc.x -= hmargin;
    
    Dimension dim = iNameWidget.getPreferredBounds().getSize();
    dim.width += 2 * hmargin;
    
    iNameSelectionWidget.setPreferredLocation( loc );
    iNameSelectionWidget.setPreferredSize( dim );
    
    // Set the selection shape
    int yy = 0;
    // One rectangle per line, stacked from y = 0 in the highlight's own coordinates, each padded
    // by twice the margin. The outline of their union gives a ragged shape when lines differ in
    // width.
    List<Rectangle> rectangles = new ArrayList<Rectangle>();
    for ( Widget child : iNameWidget.getChildren() ) {
      Rectangle bounds = child.getPreferredBounds();
      bounds.width += 2 * hmargin;
      // Validation runs before each child's location is read, so the location reflects the label's
      // current layout.
      getScene().validate();
      Point location = child.getLocation();
      location.x -= 1;
      location.y = yy;
      yy += bounds.height;
      rectangles.add( new Rectangle( location, bounds.getSize() ) );
    }
    // setShape also repaints and revalidates the highlight widget.
    iNameSelectionWidget.setShape( BG_TShapeFactory.createOutline( rectangles ) );
    
    // Layout the landing zone
    iLandingZoneWidget.setPreferredLocation( pLocation );
  } // layoutDependentWidgets
  
  
  /**
   * Layouts the specified channels starting at the specified position and
   * placing them with specified gap.
   * @param pChannels the channels to layout
   * @param pLocation the position for the topmost channel
   * @param pGap the vertical gap between channels
   * @return the bounds of the visible channels, or <code>null</code> if none
   */
  private Rectangle layoutChannels( Collection<? extends WFE_IPin> pChannels, Point pLocation, int pGap )
  {
    // The result stays null when no channel is visible; the caller treats that as "no overlap".
    Rectangle result = null;
    
    Point pos = new Point( pLocation );
    // Layout the channels
  for ( WFE_IPin chan : pChannels ) {
      // Every channel gets a location, but only visible ones move the cursor down, so a hidden
      // channel shares the slot of the next visible one.
      chan.setPreferredLocation( new Point( pos ) );
      if ( chan.isVisible() ) {
        Rectangle bounds = new Rectangle( new Point( pos ), WFE_IWidgetConstants.SIZE_CHANNEL_WIDGET );
        
        if ( result == null ) {
          result = bounds;
        } else {
          // Rectangle.add grows the result to the union of all visible channel rectangles.
          result.add( bounds );
        }
        
        // Each step is the channel height plus the gap; the output gap of -3 makes consecutive
        // output channels overlap by 3 px.
        pos.y += WFE_IWidgetConstants.SIZE_CHANNEL_WIDGET.height + pGap;
      }
    }
    
    return result;
  } // layoutChannels
  
  
  private void layoutQueueWidget( Point pLocation )
  {
    Rectangle queuebounds = iQueueWidget.getPreferredBounds();
    int x = pLocation.x + 4;
    // The queue sits directly above the node: its bottom edge is on pLocation.y, and it is offset
    // 4 px to the right. It must be re-placed whenever its height changes.
    int y = pLocation.y - queuebounds.height;
    iQueueWidget.setPreferredLocation( new Point( x, y ) );
  }
  
  
  /**
   * Invoked to set the "requiresAttention" property of this node.
   * 
   * @param pRequiresAttention
   *          <code>true</code> if this node requires attention,
   *          <code>false</code> otherwise.
   */
  private void setRequiresAttention( boolean pRequiresAttention )
  {
    // Repeated true calls keep the existing bouncer, and repeated false calls do nothing, so at
    // most one animation runs.
    if ( pRequiresAttention ) {
      if ( iBouncer == null ) {
        iBouncer = new WFE_TBouncer( this );
        iBouncer.setRepeats( true );
        // The bouncer repeats until setRequiresAttention(false) or dispose stops it.
        iBouncer.setMaximumBounceHeight( 26 );
        iBouncer.start( 750 );
      }
    } else {
      if ( iBouncer != null ) {
        iBouncer.stop();
        iBouncer = null;
      }
    }
  } // setRequiresAttention
  
  
  /**
   * A handler of the WFE_TToken events.
   */
  private class TokenHandler implements WFE_TFeedback.TokenListener
  {
    public void tokensAdded( WFE_TToken[] pTokens )
    {
      // Operations are queued before the operation listener is attached, matching setFeedback, so
      // their initial operations are not also delivered as events.
      for ( WFE_TToken token : pTokens ) {
        for ( WFE_TOperation op : token.getOperations() ) {
          iQueueWidget.addOperation( op );
        }
      }
      getScene().validate();
      for ( WFE_TToken token : pTokens ) {
        token.addOperationListener( mTokenOperationHandler );
      }
    }
    
    public void tokensRemoved( WFE_TToken[] pTokens )
    {
      // Operations are removed from the queue first; then the token's listener is detached so
      // later changes to it are ignored.
      for ( WFE_TToken token : pTokens ) {
        for ( WFE_TOperation op : token.getOperations() ) {
          iQueueWidget.removeOperation( op );
        }
      }
      getScene().validate();
      for ( WFE_TToken token : pTokens ) {
        token.removeOperationListener( mTokenOperationHandler );
      }
    }
  }
  
  
  private class TokenOperationHandler implements WFE_TToken.OperationListener
  {
    public void operationAdded( WFE_TOperation pOperation )
    {
      // Each single operation change on a token revalidates the scene so the queue's new height
      // takes effect.
      iQueueWidget.addOperation( pOperation );
      getScene().validate();
    }
    
    public void operationRemoved( WFE_TOperation pOperation )
    {
      iQueueWidget.removeOperation( pOperation );
      getScene().validate();
    }
  }
  
  
  private class FeedbackOperationHandler implements WFE_TFeedback.OperationListener
  {
    /**
     * Handles operations attached to the feedback itself rather than to one of its tokens; the
     * operation arrives wrapped in an event.
     */
    public void operationAdded( WFE_TFeedback.OperationEvent pEvent )
    {
      iQueueWidget.addOperation( pEvent.getOperation() );
      getScene().validate();
    }
    
    public void operationRemoved( WFE_TFeedback.OperationEvent pEvent )
    {
      iQueueWidget.removeOperation( pEvent.getOperation() );
      getScene().validate();
    }
  }
  
  
  /**
   * Handles setting the appropriate colors and fonts for the selection when
   * the graph's active state changes.
   */
  private class ActiveChangeHandler implements PropertyChangeListener
  {
    public void propertyChange( PropertyChangeEvent pEvent )
    {
      // Uses the same color rules as notifyStateChanged, with the event's Boolean giving the new
      // active state; an unselected node only resets the name's text color.
      if ( getState().isSelected() ) {
        if ( ((Boolean) pEvent.getNewValue()).booleanValue() ) {
          iNameSelectionWidget.setColor( UIManager.getColor( "Table.selectionBackground" ) );
          iNameWidget.setFontColor( UIManager.getColor( "Table.selectionForeground" ) );
        } else {
          iNameSelectionWidget.setColor( BG_TFocusColor.getInactiveSelectionBackground() );
          iNameWidget.setFontColor( BG_TFocusColor.getInactiveSelectionForeground() );
        }
      } else {
        iNameWidget.setFontColor( UIManager.getColor( "Table.foreground" ) );
      }
    }
  } // ActiveChangeHandler
  
  
  private class WFNodeNameInplaceEditor implements TextFieldInplaceEditor
  {
    public boolean isEnabled( Widget pWidget )
    {
      // Renaming is always allowed for any widget.
      return true;
    }
    
    public String getText( Widget pWidget )
    {
      return ((WFE_TWFNode) getModel()).getName();
    }
    
    public void setText( Widget pWidget, String pText )
    {
      // Null, blank or unchanged text ends the edit with no rename and no undo entry; "  Foo " is
      // stored as "Foo".
      if ( pText == null ) {
        return;
      }

      pText = pText.trim();
      if ( pText.length() <= 0 ) {
        return;
      }

      final String oldName = ( (WFE_TWFNode) getModel() ).getName();
      if ( pText.equals( oldName ) ) {
        return;
      }
      
      final String newName = pText;
      
      // Do the actual rename
      ((WFE_TWFNode) getModel()).setName( pText );
      
      // Create and dispatch the edit
      final RenameEdit edit = new RenameEdit( oldName, newName );
      // The rename is applied before the edit is fired, so the recorded edit already describes a
      // completed change, as undo managers expect.
      final UndoableEditEvent editEvent = new UndoableEditEvent( getScene(), edit );
      ((WFE_IGraphPinScene) getScene()).fireUndoableEditEvent( editEvent );
    } // setText
    
    
    /**
     * Keeps both names so undo and redo can set the node's name directly without recomputing it.
     */
    private class RenameEdit extends AbstractUndoableEdit
    {
      
      private String mOldName;
      private String mNewName;
      
      
      public RenameEdit( String pOldName, String pNewName )
      {
        mOldName = pOldName;
        mNewName = pNewName;
      }
      
      
      public String getPresentationName()
      {
        // The undo and redo menus show this localized name.
        return WFE_TLoc.translate( "wfedit.action.renameNode" );
      }
      
      
      public void undo() throws CannotUndoException
      {
        // super.undo throws CannotUndoException when the edit cannot be undone in its current
        // state, so the name is left untouched in that case; redo behaves the same way.
        super.undo();
        ((WFE_TWFNode) getModel()).setName( mOldName );
      }
      
      
      public void redo() throws CannotRedoException
      {
        super.redo();
        ((WFE_TWFNode) getModel()).setName( mNewName );
      }
      
    }
    
  } // WFNodeNameInplaceEditor
  
  
  /**
   * A widget for the node name highlighting. The node name is liable to flow
   * to a second line, making its bounds non rectangular. The specified shape
   * is painted as the background of this widget. This widget must be
   * positioned to compensate that.
   */
  private class NameSelectionWidget extends Widget
  {
    
    /**
     * mShape is in this widget's local coordinates, as built by layoutDependentWidgets; mColor is
     * applied only while mSelected is true.
     */
    private boolean mSelected;
    private Shape mShape;
    private Color mColor;
    
    
    public NameSelectionWidget( Scene pScene )
    {
      super( pScene );
    }
    
    
    /**
     * Sets the selection state and repaints when it changes.
     * 
     * @param pSelected
     */
    public void setSelected( boolean pSelected )
    {
      // Repaints only on an actual change.
      if ( mSelected == pSelected ) {
        return;
      }
      
      mSelected = pSelected;
      repaint();
    }
    
    
    /**
     * @return <code>true</code> if this object is selected, <code>false</code>
     *         otherwise.
     */
    public boolean isSelected()
    {
      return mSelected;
    }
    
    
    /**
     * Sets the selection color.
     * 
     * @param pColor
     */
    public void setColor( Color pColor )
    {
      mColor = pColor;
      // The parent is repainted because the highlight is drawn into the layer.
      if ( getParentWidget() != null ) {
        getParentWidget().repaint();
      }
    }
    
    
    /**
     * Set's the shape to fill with selection color.
     * 
     * @param pShape
     *          the <code>Shape</code> filled the <code>Color</code> set by
     *          {@link #setColor(Color)}. The shape is drawn relative to this
     *          parent's location.
     */
    public void setShape( Shape pShape )
    {
      mShape = pShape;
      if ( getParentWidget() != null ) {
        getParentWidget().repaint();
      }
      // Revalidates too, because a new shape follows a change in the name's layout.
      revalidate();
    }
    
    
    protected void paintWidget()
    {
      if ( mShape != null ) {
        // Draws on a copy of the scene graphics, so the color settings below do not leak into
        // later painting.
        Graphics2D g = (Graphics2D) getScene().getGraphics().create();
        
        // Semi-transparent white background behind the name
        g.setColor( new Color( 0xff, 0xff, 0xff, 164 ) );
        g.fill( mShape );
        
        // Do not draw the selection if we're not selected
        if ( isSelected() ) {
          g.setColor( mColor );
          g.fill( mShape );
        }
      }
      super.paintWidget();
    } // paintWidget
    
  } // NameSelectionWidget
  
  private class ParamsWidget extends Widget
  {
    
    public ParamsWidget( Scene pScene )
    {
      super( pScene );
      
      // The minimum size gives the widget a nonzero size even when it has no labels.
      setMinimumSize( new Dimension( 5, 5 ) );
      setLayout( LayoutFactory.createVerticalFlowLayout( LayoutFactory.SerialAlignment.LEFT_TOP, 1 ) );
    }
    
    
    public void setParams( String[][] pParamSettings )
    {
      // A null array keeps the labels already shown.
      if ( pParamSettings == null ) {
        return;
      }
      
      removeChildren();
      
      // Each row needs at least two entries and is shown as "name: value" on one label; any
      // further entries are not shown.
      for ( int i = 0; i < pParamSettings.length; i++ ) {
        final LabelWidget labelWidget = new LabelWidget( getScene() );
        
        labelWidget.setOpaque( true );
        labelWidget.setBackground( new Color( 0xff, 0xff, 0xff, 164 ) );
        labelWidget.setForeground( new Color( 87, 134, 190 ) );
        // Labels use a 10 pt variant of the scene font on the same translucent white backing as
        // the name highlight.
        labelWidget.setFont( getScene().getFont().deriveFont( 10f ) );
        labelWidget.setLabel( pParamSettings[ i ][ 0 ] + ": " + pParamSettings[ i ][ 1 ] );
        addChild( labelWidget );
      }
      
      revalidate();
      getScene().validate();
    } // setParams
    
  } // ParamsWidget
  
  
  private class QueueWidget extends Widget
  {
    
    private boolean mCollapsed = false;
    /**
     * Maps each queued operation to its widget, so widgets can be found by operation. Hashtable
     * rejects null keys, so a null operation cannot be stored.
     */
    private Hashtable<WFE_TOperation, WFE_TOperationWidget> mOperationWidgets = new Hashtable<WFE_TOperation, WFE_TOperationWidget>();
    
    
    public QueueWidget( Scene pScene )
    {
      super( pScene );
      
      // The expanded layout uses step -1 and an unlimited visible count; the collapsed layout
      // keeps QueueLayout's defaults. setCollapsed rebuilds these same two configurations.
      QueueLayout layout = new QueueLayout();
      layout.setStep( -1 );
      layout.setVisibleQueueCount( Integer.MAX_VALUE );
      setLayout( layout );
    }
    
    
    public void setCollapsed( boolean pCollapsed )
    {
      // Does nothing when the state is unchanged, so no layout is rebuilt.
      if ( pCollapsed == mCollapsed ) {
        return;
      }
      
      mCollapsed = pCollapsed;
      
      if ( mCollapsed ) {
        setLayout( new QueueLayout() );
      } else {
        QueueLayout layout = new QueueLayout();
        layout.setStep( -1 );
        layout.setVisibleQueueCount( Integer.MAX_VALUE );
        setLayout( layout );
      }
      
      // Phase display follows the expanded state, and addOperation applies the same rule to new
      // widgets.
      for ( WFE_TOperationWidget opwidget : mOperationWidgets.values() ) {
        opwidget.setPhaseVisible( !mCollapsed );
      }
      
      revalidate();
      
      getScene().validate();
      
      // The queue's height has changed, and it is anchored above the node by its height, so it
      // must be re-placed.
      layoutQueueWidget( getModel().getPreferredLocation() );
    }
    
    
    public void addOperation( WFE_TOperation pOperation )
    {
      // The scene creates the operation widget, and it must be a WFE_TOperationWidget.
      WFE_TOperationWidget opWidget = (WFE_TOperationWidget) ((WFE_IGraphPinScene) getScene()).addOperation( pOperation );
      opWidget.setOperation( pOperation );
      opWidget.setPhaseVisible( !mCollapsed );
      mOperationWidgets.put( pOperation, opWidget );
      // Inserted at index 0, so the newest operation becomes the first child.
      addChild( 0, opWidget );
      
      opWidget.revalidate();
      getScene().validate();
      
      // Re-anchored because the added widget changes the queue's height.
      layoutQueueWidget( getModel().getPreferredLocation() );
    }
    
    
    public void removeOperation( WFE_TOperation pOperation )
    {
      ((WFE_IGraphPinScene) getScene()).removeOperation( pOperation );
      // Drops the mapping so setCollapsed and clearOperations no longer touch this widget.
      mOperationWidgets.remove( pOperation );
      
      revalidate();
      getScene().validate();
      
      layoutQueueWidget( getModel().getPreferredLocation() );
    }
    
    
    public void clearOperations()
    {
      // An empty queue returns early and skips the revalidation.
      if ( mOperationWidgets.isEmpty() ) {
        return;
      }
      
      for ( WFE_TOperationWidget opWidget : mOperationWidgets.values() ) {
        // Children are removed through the map, so only widgets added by addOperation are
        // detached.
        removeChild( opWidget );
      }
      mOperationWidgets.clear();
      
      revalidate();
      getScene().validate();
    }
    
  } // QueueWidget
  
} // WFE_TWFNodeWidget
