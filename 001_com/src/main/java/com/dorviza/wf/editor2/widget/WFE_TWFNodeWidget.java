/*
 * Renders one workflow node on a NetBeans Visual Library scene: an image widget is its only child,
 * and a name label, selection backdrop, info label, parameter list, operation queue and landing
 * zone live on separate scene layers. Since those satellites are not children,
 * layoutDependentWidgets recomputes all their positions from the node's preferred location
 * whenever setModel or propertyChange sees a change. setFeedback and the nested handlers mirror
 * feedback tokens and operations into the queue widget through listeners. Selection, hover and
 * scene activity recolor the name and swap or scale the image, and renames go through an inplace
 * editor that fires undoable edits. dispose detaches the listeners and satellite widgets.
 */
package com.dorviza.wf.editor2.widget;

import com.ralletor.bg.core.server.ui.general.BG_TSystem;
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
import java.awt.event.KeyEvent;
import java.awt.geom.AffineTransform;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;

import javax.swing.UIManager;
import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import org.netbeans.api.visual.action.ActionFactory;
import org.netbeans.api.visual.action.InplaceEditorProvider;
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
	 * Wrap width given to the text area inplace editor for the name; the label widgets are built
	 * with a literal 100.
	 */
	private static final int					MAX_NAME_WIDTH					= 100;
	/**
	 * Vertical pixels between the image bottom and the top of the name label.
	 */
	private static final int					IMAGE_NAME_VGAP					= 3;

	/**
	 * Input channels stack with no gap; with the negative inset, x = refLoc.x - channelWidth + 8,
	 * so they overlap the image's left edge by 8 pixels.
	 */
	private static final int					INPUT_CHANNELS_VGAP				= 0;
	private static final int					INPUT_CHANNELS_HINSET			= -8;
	/**
	 * Output channels overlap each other by 3 pixels vertically and start 7 pixels inside the
	 * image's right edge.
	 */
	private static final int					OUTPUT_CHANNELS_VGAP			= -3;
	private static final int					OUTPUT_CHANNELS_HINSET			= -7;

	/**
	 * Actual size and maximum size are both 40x40, so the hover scale factors in
	 * notifyStateChanged work out to 40 / 40 = 1.0.
	 */
	private static final Dimension				IMAGE_ACTUAL_SIZE				= new Dimension(40, 40);
	private static final Dimension				IMAGE_MAX_SIZE					= new Dimension(40, 40);

	/**
	 * Feedback currently mirrored into the queue; this widget's handlers are registered on it and
	 * on each of its tokens, and it is null when there is none.
	 */
	private WFE_TFeedback						iFeedback;

	private WFE_TScalableImageWidget				iImageWidget;
	private WFE_TMultiLineLabelWidget				iNameWidget;
	private WFE_TMultiLineLabelWidget				iInfoWidget;
	private NameSelectionWidget					iNameSelectionWidget;
	private QueueWidget							iQueueWidget;
	private WFE_TLandingZoneWidget				iLandingZoneWidget;
	private ParamsWidget						iParamsWidget;

	/**
	 * iImage is the model's normal or broken image and iSelectedImage is derived from it; both are
	 * always reassigned together, so a selection change only has to swap them.
	 */
	private Image								iSelectedImage;
	private Image								iImage;

	/**
	 * Handler instances are kept in fields so the exact objects that were added can be removed
	 * again in setFeedback, dispose and setModel.
	 */
	private TokenHandler						mTokenHandler					= new TokenHandler();
	private TokenOperationHandler				mTokenOperationHandler			= new TokenOperationHandler();
	private FeedbackOperationHandler			mFeedbackOperationHandler		= new FeedbackOperationHandler();
	private ActiveChangeHandler					iActiveChangeHandler			= new ActiveChangeHandler();
	private EditUndoneRedoneHandler				mEditUndoneRedoneHandler		= new EditUndoneRedoneHandler();

	/**
	 * iBouncer exists only while the node requires attention; iUndoRedoBouncer is created on the
	 * first undo or redo and then reused.
	 */
	private WFE_TBouncer								iBouncer						= null;
	private WFE_TBouncer								iUndoRedoBouncer				= null;
	private WFE_TScaler								iScaler;


	public WFE_TWFNodeWidget(Scene s)
	{
		super(s);

		// The image widget is created at the actual size, but its preferred bounds use the maximum
		// size, which the layout code reads.
		iImageWidget = new WFE_TScalableImageWidget(s, IMAGE_ACTUAL_SIZE.width, IMAGE_ACTUAL_SIZE.height);
		iImageWidget.setPreferredBounds(new Rectangle(0, 0, IMAGE_MAX_SIZE.width, IMAGE_MAX_SIZE.height));
		iImageWidget.setAlignment(1);
		iNameWidget = new WFE_TMultiLineLabelWidget(s, 100);
		iInfoWidget = new WFE_TMultiLineLabelWidget(s, 100);
		iNameSelectionWidget = new NameSelectionWidget(s);
		iQueueWidget = new QueueWidget(s);
		iLandingZoneWidget = new WFE_TLandingZoneWidget(s);
		// Landing zone spans the input channels and the image
		{
			// x = -channelWidth + 8, so the zone starts at the left edge of the input channels and
			// is 40 - x pixels wide, reaching the image's right edge; these bounds are relative,
			// and layoutDependentWidgets places the zone at the node location.
			int x = -WFE_IWidgetConstants.SIZE_CHANNEL_WIDGET.width - INPUT_CHANNELS_HINSET;
			iLandingZoneWidget.setPreferredBounds(new Rectangle(x, 0, IMAGE_MAX_SIZE.width - x, IMAGE_MAX_SIZE.height));
		}
		iParamsWidget = new ParamsWidget(s);

		// One editor action instance serves both mouse activation on the name label and keyboard
		// activation through WFNodeRenameAction, which opens the same editor through this action's
		// controller.
		WidgetAction inplaceEditorAction = ActionFactory.createInplaceEditorAction(new WFE_TTextAreaInplaceEditorProvider(new WFNodeNameInplaceEditor(), MAX_NAME_WIDTH));
		iNameWidget.getActions().addAction(inplaceEditorAction);
		getActions().addAction(new WFNodeRenameAction(inplaceEditorAction));

		// Only the image is a real child; the other widgets join scene layers in setLayers, so
		// they do not follow this widget and must be placed by layoutDependentWidgets.
		addChild(iImageWidget);

		((WFE_IGraphPinScene)getScene()).addPropertyChangeListener("active", iActiveChangeHandler);

		// Each time the name label revalidates, the backdrop's visibility is matched to the
		// label's.
		iNameWidget.addDependency(new Dependency()
		{
			public void revalidateDependency()
			{
				iNameSelectionWidget.setVisible(iNameWidget.isVisible());
			}
		});

		iScaler = new WFE_TScaler(iImageWidget);
	}

	/**
	 * The model must be a non-null WFE_TWFNode, because it is cast and dereferenced right away.
	 * The undo/redo listener is moved from the previous node to the new one, so only the current
	 * node triggers the undo/redo bounce.
	 */
	public void setModel(WFE_IElement model)
	{
		WFE_TWFNode oldNode = (WFE_TWFNode)getModel();
		if (oldNode != null)
		{
			oldNode.removeEditUndoneRedoneListener(mEditUndoneRedoneHandler);
		}

		super.setModel(model);

		WFE_TWFNode node = (WFE_TWFNode)model;

		iImage = node.isBroken() ? node.getBrokenImage() : node.getImage();
		// The selected variant is computed once per image change rather than on every selection.
		iSelectedImage = BG_TImageConversions.createSelectedImage(iImage);
		iImageWidget.setImage(iImage);
		iImageWidget.setToolTipText(node.getToolTipText());
		iNameWidget.setLabel(node.getName());		
		iLandingZoneWidget.setNode(node);
		iParamsWidget.setParams(node.getVisibleParams());

		// Runs after the name label and params are filled, because the layout reads their
		// preferred bounds.
		layoutDependentWidgets(node.getPreferredLocation());

		if (node != null)
		{
			node.addEditUndoneRedoneListener(mEditUndoneRedoneHandler);
		}

	}

	/**
	 * Dispatches on the property name. Each branch that changes size or content lays out again
	 * from the node's current preferred location, except "preferredLocation", which uses the
	 * event's new value directly.
	 */
	public void propertyChange(PropertyChangeEvent e)
	{
		super.propertyChange(e);

		if (e.getPropertyName().equals("preferredLocation"))
		{
			layoutDependentWidgets((Point)e.getNewValue());
		}
		else if (e.getPropertyName().equals("outputChannels") || e.getPropertyName().equals("warningPolicy"))
		{
			layoutDependentWidgets(((WFE_TWFNode)e.getSource()).getPreferredLocation());
		}
		else if (e.getPropertyName().equals("name"))
		{
			iNameWidget.setLabel((String)e.getNewValue());
			layoutDependentWidgets(((WFE_TWFNode)e.getSource()).getPreferredLocation());
		}
		else if (e.getPropertyName().equals("requiresattention"))
		{
			// Starts or stops the repeating attention bounce; the new value is unboxed, so it must
			// be a non-null Boolean.
			setRequiresAttention((Boolean)e.getNewValue());
		}
		else if (e.getPropertyName().equals("feedback"))
		{
			setFeedback((WFE_TFeedback)e.getNewValue());
		}
		else if (e.getPropertyName().equals("visibleParams"))
		{
			iParamsWidget.setParams((String[][])e.getNewValue());
			layoutDependentWidgets(((WFE_TWFNode)e.getSource()).getPreferredLocation());
		}
		else if (e.getPropertyName().equals("broken"))
		{
			WFE_TWFNode node = (WFE_TWFNode)e.getSource();
			
			// Chooses the broken or normal image, then shows whichever variant matches the current
			// selection, so no state event is needed to correct it.
			boolean broken = (Boolean)e.getNewValue();
			iImage = broken ? node.getBrokenImage() : node.getImage();
			iSelectedImage = BG_TImageConversions.createSelectedImage(iImage);
			if (getState().isSelected())
			{
				iImageWidget.setImage(iSelectedImage);
			}
			else
			{
				iImageWidget.setImage(iImage);
			}
			layoutDependentWidgets(node.getPreferredLocation());
		}
		else if (e.getPropertyName().equals("image"))
		{
			WFE_TWFNode node = (WFE_TWFNode)e.getSource();
			// Same as the broken case, but the image comes from the event rather than from the
			// node.
			iImage = (Image)e.getNewValue();
			iSelectedImage = BG_TImageConversions.createSelectedImage(iImage);
			if (getState().isSelected())
			{
				iImageWidget.setImage(iSelectedImage);
			}
			else
			{
				iImageWidget.setImage(iImage);
			}
			layoutDependentWidgets(node.getPreferredLocation());
		}
		else if (e.getPropertyName().equals("toolTipText"))
		{
			String toolTipText = (String)e.getNewValue();			
			iImageWidget.setToolTipText(toolTipText);
		}
	}

	/**
	 * These setters append to the action chain, so call order sets the order in which actions see
	 * events, and calling one twice adds the action twice.
	 */
	public void setSelectAction(WidgetAction selectAction)
	{
		getActions().addAction(selectAction);
	}

	public void setMoveAction(WidgetAction moveAction)
	{
		getActions().addAction(moveAction);
	}

	public void setEditAction(WidgetAction editAction)
	{
		getActions().addAction(editAction);
	}

	/**
	 * The array needs at least six entries: index 2 holds the name, backdrop, info and params
	 * widgets, index 5 holds the queue and index 0 holds the landing zone.
	 */
	public void setLayers(LayerWidget[] layers)
	{
		layers[2].addChild(iNameSelectionWidget);
		layers[2].addChild(iNameWidget);
		layers[2].addChild(iInfoWidget);
		layers[2].addChild(iParamsWidget);
		layers[5].addChild(iQueueWidget);
		layers[0].addChild(iLandingZoneWidget);
	}

	/**
	 * Pin widgets are not attached here; channel positions are set directly on the model pins by
	 * layoutChannels.
	 */
	public void addPinWidget(WFE_IPinWidget pinWidget)
	{
	}

	/**
	 * Order: detach listeners from the old feedback and its tokens, clear the queue, fill it from
	 * each token's operations and then from feedback-level operations, validate, and only then
	 * attach listeners. A null feedback just leaves the queue empty, and passing the same feedback
	 * again rebuilds the queue.
	 */
	public void setFeedback(WFE_TFeedback feedback)
	{
		if (iFeedback != null)
		{
			iFeedback.removeTokenListener(mTokenHandler);
			iFeedback.removeOperationListener(mFeedbackOperationHandler);
			for (WFE_TToken token: iFeedback.getTokens())
			{
				token.removeOperationListener(mTokenOperationHandler);
			}
		}
		iFeedback = feedback;
		iQueueWidget.clearOperations();
		if (feedback != null)
		{
			for (WFE_TToken token: feedback.getTokens())
			{
				for (WFE_TOperation operation: token.getOperations())
				{
					iQueueWidget.addOperation(operation);
				}
			}

			for (WFE_TOperation operation: feedback.getOperations())
			{
				iQueueWidget.addOperation(operation);
			}
		}

		getScene().validate();

		if (feedback != null)
		{
			feedback.addTokenListener(mTokenHandler);
			feedback.addOperationListener(mFeedbackOperationHandler);
			for (WFE_TToken token: feedback.getTokens())
			{
				token.addOperationListener(mTokenOperationHandler);
			}
		}
	}

	public void setOperationQueueCollapsed(boolean collapsed)
	{
		iQueueWidget.setCollapsed(collapsed);
	}

	/**
	 * Satellite widgets sit on other layers, so they must be removed explicitly;
	 * setRequiresAttention(false) stops and drops the attention bouncer.
	 */
	public void dispose()
	{
		iNameWidget.removeFromParent();
		iInfoWidget.removeFromParent();
		iNameSelectionWidget.removeFromParent();
		iLandingZoneWidget.removeFromParent();
		iParamsWidget.removeFromParent();
		iQueueWidget.removeFromParent();

		if (iFeedback != null)
		{
			iFeedback.removeTokenListener(mTokenHandler);
			iFeedback.removeOperationListener(mFeedbackOperationHandler);
			for (WFE_TToken token: iFeedback.getTokens())
			{
				token.removeOperationListener(mTokenOperationHandler);
			}
		}
		setRequiresAttention(false);

		((WFE_IGraphPinScene)getScene()).removePropertyChangeListener("active", iActiveChangeHandler);

		WFE_TWFNode node = (WFE_TWFNode)getModel();
		if (node != null)
		{
			node.removeEditUndoneRedoneListener(mEditUndoneRedoneHandler);
		}
	}

	// Override Widget
	protected void notifyStateChanged(ObjectState previousState, ObjectState state)
	{
		// Reacts only to transitions of selection or hover, not to every state notification.
		if (previousState.isSelected() != state.isSelected())
		{
			if (state.isSelected())
			{
				iImageWidget.setImage(iSelectedImage);
				// In an active scene, table selection colors from UIManager are used; otherwise
				// the inactive focus colors are used, the same choice ActiveChangeHandler makes
				// when activity changes.
				if (((WFE_IGraphPinScene)getScene()).isActive())
				{
					iNameSelectionWidget.setColor(UIManager.getColor("Table.selectionBackground"));
					iNameWidget.setFontColor(UIManager.getColor("Table.selectionForeground"));
				}
				else
				{
					iNameSelectionWidget.setColor(BG_TFocusColor.getInactiveSelectionBackground());
					iNameWidget.setFontColor(BG_TFocusColor.getInactiveSelectionForeground());
				}
				iNameSelectionWidget.setSelected(true);
				// Raises the backdrop, then the name, then the node, so the name ends up drawn
				// above its backdrop.
				iNameSelectionWidget.bringToFront();
				iNameWidget.bringToFront();
				bringToFront();
			}
			else
			{
				iImageWidget.setImage(iImage);
				iNameWidget.setFontColor(UIManager.getColor("Table.foreground"));
				iNameSelectionWidget.setSelected(false);
			}
		}

		if (previousState.isHovered() != state.isHovered())
		{
			if (state.isHovered())
			{
				// Hovering targets the max/actual ratio and leaving returns to 1.0, each starting
				// from the image's current scale, so an animation interrupted midway continues
				// smoothly.
				double sx = (double)IMAGE_MAX_SIZE.width / IMAGE_ACTUAL_SIZE.width;
				double sy = (double)IMAGE_MAX_SIZE.height / IMAGE_ACTUAL_SIZE.height;
				iScaler.setParams(iImageWidget.getScaleX(), iImageWidget.getScaleY(), sx, sy);
				iScaler.start(100);
			}
			else
			{
				iScaler.setParams(iImageWidget.getScaleX(), iImageWidget.getScaleY(), 1.0, 1.0);
				iScaler.start(100);
			}
		}
	}

	/**
	 * Children paint in scene coordinates, so the graphics are shifted by this widget's bounds
	 * origin, and the previous transform is restored afterwards so later painting is unaffected.
	 */
	protected void paintChildren()
	{
		Graphics2D g = getGraphics();

		// child widget paint methods actually paint in screen cords,
		// compensate for parent widget location
		AffineTransform previousTransform = g.getTransform();
		g.translate(getBounds().x, getBounds().y);

		super.paintChildren();

		g.setTransform(previousTransform);
	}

	protected WFE_TScalableImageWidget getImageWidget()
	{
		return iImageWidget;
	}

	protected WFE_TMultiLineLabelWidget getNameWidget()
	{
		return iNameWidget;
	}

	protected WFE_TMultiLineLabelWidget getInfoWidget()
	{
		return iInfoWidget;
	}

	/**
	 * Every position derives from refLoc and preferred bounds. Example with refLoc (100,50) and a
	 * 40x40 image: an 80-wide name gets x = 100 + 20 - 40 = 80 and y = 50 + 40 + 3 = 93; info
	 * follows at 93 + nameHeight + 1, and params follow below info.
	 */
	protected void layoutDependentWidgets(Point refLoc)
	{
		WFE_TWFNode node = (WFE_TWFNode)getModel();

		// Input channels start one channel width left of refLoc, moved 8 pixels back toward the
		// image.
		int x = refLoc.x - WFE_IWidgetConstants.SIZE_CHANNEL_WIDGET.width - INPUT_CHANNELS_HINSET;
		int y = refLoc.y;
		layoutChannels(node.getInputChannels(), new Point(x, y), INPUT_CHANNELS_VGAP);

		Rectangle imageBounds = iImageWidget.getPreferredBounds();
		Rectangle nameBounds = iNameWidget.getPreferredBounds();

		// Entirely based on preferred bounds, not on actual bounds
		x = refLoc.x + imageBounds.width / 2 - nameBounds.width / 2;
		y = refLoc.y + imageBounds.height + IMAGE_NAME_VGAP;
		iNameWidget.setPreferredLocation(new Point(x, y));
		iNameWidget.setLayout(LayoutFactory.createVerticalFlowLayout(LayoutFactory.SerialAlignment.CENTER, 0));

		Rectangle infoBounds = iInfoWidget.getPreferredBounds();
		x = refLoc.x + imageBounds.width / 2 - infoBounds.width / 2;
		y += nameBounds.height + 1;
		iInfoWidget.setPreferredLocation(new Point(x, y));
		iInfoWidget.setLayout(LayoutFactory.createVerticalFlowLayout(LayoutFactory.SerialAlignment.CENTER, 0));

		// Use the params width only once every param label has bounds
		int paramsWidth = 0; 
		boolean doit = true;
		for ( Widget child : iParamsWidget.getChildren() )
		{
			if (child.getBounds() == null)
			{
				doit = false;
				break;
			}
		}
		if ( doit )
		{
			paramsWidth = iParamsWidget.getPreferredBounds().width;
		}
		x = refLoc.x + imageBounds.width / 2 - paramsWidth / 2;
		y += infoBounds.height + 1;
		iParamsWidget.setPreferredLocation(new Point(x, y));

		// Placed before the output channels; the queue depends only on refLoc and its own height.
		layoutQueueWidget(refLoc);

		x = refLoc.x + imageBounds.width + OUTPUT_CHANNELS_HINSET;
		y = refLoc.y;
		// The union of the visible output channels, or null if none are visible, is used for the
		// overlap tests below.
		Rectangle channelSceneBounds = layoutChannels(node.getOutputChannels(), new Point(x, y), OUTPUT_CHANNELS_VGAP);

		// Relocate name and info widgets to the left if they would intersect with channels widgets
		Rectangle nameSceneBounds = new Rectangle(new Point(iNameWidget.getPreferredLocation()), new Dimension(nameBounds.getSize()));
		if (channelSceneBounds != null && channelSceneBounds.intersects(nameSceneBounds))
		{
			x = refLoc.x - (nameBounds.width - imageBounds.width);
			y = refLoc.y + imageBounds.height + IMAGE_NAME_VGAP;
			iNameWidget.setPreferredLocation(new Point(x, y));
			iNameWidget.setLayout(LayoutFactory.createVerticalFlowLayout(LayoutFactory.SerialAlignment.RIGHT_BOTTOM, 0));
		}
		// Same overlap test for info; y is rebuilt as directly under the name because the earlier
		// y is no longer current.
		Rectangle infoSceneBounds = new Rectangle(new Point(iInfoWidget.getPreferredLocation()), new Dimension(infoBounds.getSize()));
		if (channelSceneBounds != null && channelSceneBounds.intersects(infoSceneBounds))
		{
			x = refLoc.x - (infoBounds.width - imageBounds.width);
			y = refLoc.y + imageBounds.height + IMAGE_NAME_VGAP + nameBounds.height + 1;
			iInfoWidget.setPreferredLocation(new Point(x, y));
			iInfoWidget.setLayout(LayoutFactory.createVerticalFlowLayout(LayoutFactory.SerialAlignment.RIGHT_BOTTOM, 0));
		}

		// Half the first line's height pads the backdrop on each side; a 14-pixel line gives 7
		// pixels left and right, or 14 in total. With no lines, no padding is added.
		int offset = 0;
		if (iNameWidget.getChildren().iterator().hasNext())
		{
			offset = iNameWidget.getChildren().iterator().next().getPreferredBounds().height / 2;
		}
		Point nameSelectionLocation = iNameWidget.getPreferredLocation();
		nameSelectionLocation.x -= offset;
		Dimension nameSelectionDimension = iNameWidget.getPreferredBounds().getSize();
		nameSelectionDimension.width += 2 * offset;
		iNameSelectionWidget.setPreferredLocation(nameSelectionLocation);
		iNameSelectionWidget.setPreferredSize(nameSelectionDimension);

		// One rectangle per name line, stacked from y = 0 and widened by the padding. The scene is
		// validated inside the loop so getLocation reflects the current layout, and each x is
		// moved one pixel left before the outline shape is built.
		int ys = 0;
		ArrayList<Rectangle> lines = new ArrayList<Rectangle>();
		for (Widget widget: iNameWidget.getChildren())
		{
			Rectangle lineBounds = widget.getPreferredBounds();
			lineBounds.width += 2 * offset;
			getScene().validate();
			Point lineLocation = widget.getLocation();
			lineLocation.x--;
			lineLocation.y = ys;
			ys += lineBounds.height;
			lines.add(new Rectangle(lineLocation, lineBounds.getSize()));
		}
		iNameSelectionWidget.setShape(BG_TShapeFactory.createOutline(lines));

		// The zone's bounds have a negative x, so placing it at refLoc lets it extend left over
		// the input channels.
		iLandingZoneWidget.setPreferredLocation(refLoc);
	}

	// Place channel widgets, return scene bounds of used channels
	private Rectangle layoutChannels(Collection<? extends WFE_IPin> channels, Point refLoc, int vgap)
	{
		Rectangle sceneBounds = null;
		Point loc = new Point(refLoc);

		for (WFE_IPin ch: channels)
		{
			ch.setPreferredLocation(new Point(loc));
			if (ch.isVisible())
			{
				Rectangle r = new Rectangle(new Point(loc), WFE_IWidgetConstants.SIZE_CHANNEL_WIDGET);
				if (sceneBounds == null)
				{
					sceneBounds = r;
				}
				else
				{
					sceneBounds.add(r);
				}
				loc.y += WFE_IWidgetConstants.SIZE_CHANNEL_WIDGET.height + vgap;
			}
		}

		return sceneBounds;
	}

	/**
	 * The queue's bottom edge sits on the image's top edge, 4 pixels right of the node location,
	 * so it grows upward as operations are added.
	 */
	private void layoutQueueWidget(Point refLoc)
	{
		Rectangle queueBounds = iQueueWidget.getPreferredBounds();

		int x = refLoc.x + 4;
		int y = refLoc.y - queueBounds.height;
		iQueueWidget.setPreferredLocation(new Point(x, y));
	}

	/**
	 * Idempotent in both directions: a second start keeps the running bouncer, and stopping with
	 * none running does nothing.
	 */
	private void setRequiresAttention(boolean requiresAttention)
	{
		if (requiresAttention)
		{
			if (iBouncer == null)
			{
				iBouncer = new WFE_TBouncer(this);
				iBouncer.setRepeats(true);
				iBouncer.setMaximumBounceHeight(26);
				iBouncer.start(750);
			}
		}
		else
		{
			if (iBouncer != null)
			{
				iBouncer.stop();
				iBouncer = null;
			}
		}
	}

	/**
	 * Paints a translucent white backdrop (alpha 164) in the outline shape whenever a shape is
	 * set, then fills the same shape with the selection color over it when selected.
	 */
	private class NameSelectionWidget extends Widget
	{
		private boolean										mSelected;
		private Shape										mShape;
		private Color										mColor;

		public NameSelectionWidget(Scene s)
		{
			super(s);
		}

		/**
		 * Repaints only on an actual change.
		 */
		public void setSelected(boolean selected)
		{
			if (mSelected == selected)
			{
				return;
			}

			mSelected = selected;
			repaint();
		}

		public boolean isSelected()
		{
			return mSelected;
		}

		/**
		 * The color is only read while painting, so a repaint is requested through the parent when
		 * the widget is attached.
		 */
		public void setColor(Color color)
		{
			mColor = color;
			if (getParentWidget() != null)
			{
				getParentWidget().repaint();
			}
		}

		public void setShape(Shape shape)
		{
			mShape = shape;
			if (getParentWidget() != null)
			{
				getParentWidget().repaint();
			}
			revalidate();
		}

		@Override
		protected void paintWidget()
		{
			if (mShape != null)
			{
				Graphics2D g = (Graphics2D)getScene().getGraphics().create();
				g.setColor(new Color(0xFF, 0xFF, 0xFF, 164));
				g.fill(mShape);
				if (isSelected())
				{
					g.setColor(mColor);
					g.fill(mShape);
				}
			}
			super.paintWidget();
		}
	}

	/**
	 * Maps each operation to the operation widget the scene creates for it. Collapsed mode uses a
	 * default QueueLayout and hides phases; expanded mode uses step -1.0 with no limit on the
	 * visible count.
	 */
	private class QueueWidget extends Widget
	{
		private boolean													mCollapsed				= false;
		
		private Hashtable<WFE_TOperation, WFE_TOperationWidget>			mOperationWidgets		= new Hashtable<WFE_TOperation, WFE_TOperationWidget>();

		public QueueWidget(Scene scene)
		{
			super(scene);
			
			QueueLayout decollapsedQueueLayout = new QueueLayout();
			decollapsedQueueLayout.setStep(-1.0);
			decollapsedQueueLayout.setVisibleQueueCount(Integer.MAX_VALUE);
			setLayout(decollapsedQueueLayout);
		}

		public void setCollapsed(boolean inCollapsed)
		{
			if (inCollapsed == mCollapsed)
			{
				return;
			}
			
			mCollapsed = inCollapsed;
			
			if (inCollapsed)
			{
				setLayout(new QueueLayout());
			}
			else
			{
				QueueLayout decollapsedQueueLayout = new QueueLayout();
				decollapsedQueueLayout.setStep(-1.0);
				decollapsedQueueLayout.setVisibleQueueCount(Integer.MAX_VALUE);
				setLayout(decollapsedQueueLayout);
			}

			// Phase visibility of existing widgets follows the new mode, just as addOperation sets
			// it for new ones.
			for (WFE_TOperationWidget operationWidget: mOperationWidgets.values())
			{
				operationWidget.setPhaseVisible(!mCollapsed);
			}
			
			revalidate();
			getScene().validate();
			// getModel here is the enclosing widget's model; a new layout changes the queue
			// height, so the queue is re-anchored above the image.
			layoutQueueWidget(getModel().getPreferredLocation());
		}

		public void addOperation(WFE_TOperation inOperation)
		{
			WFE_TOperationWidget operationWidget = (WFE_TOperationWidget)((WFE_IGraphPinScene)getScene()).addOperation(inOperation);
			operationWidget.setOperation(inOperation);
			operationWidget.setPhaseVisible(!mCollapsed);
			mOperationWidgets.put(inOperation, operationWidget);
			// Index 0 puts the newest operation first among the children.
			addChild(0, operationWidget);
			operationWidget.revalidate();
			getScene().validate();
			layoutQueueWidget(getModel().getPreferredLocation());
		}

		/**
		 * The scene handles the widget for the operation; here only the mapping is dropped and the
		 * queue is laid out and anchored again.
		 */
		public void removeOperation(WFE_TOperation inOperation)
		{
			((WFE_IGraphPinScene)getScene()).removeOperation(inOperation);
			mOperationWidgets.remove(inOperation);

			revalidate();
			getScene().validate();
			layoutQueueWidget(getModel().getPreferredLocation());
		}

		public void clearOperations()
		{
			// An empty queue returns early, so no revalidation or validation runs.
			if (mOperationWidgets.isEmpty())
			{
				return;
			}

			for (WFE_TOperationWidget operationWidget: mOperationWidgets.values())
			{
				removeChild(operationWidget);
			}
			mOperationWidgets.clear();

			revalidate();
			getScene().validate();
		}
	}

	/**
	 * Each param pair becomes one label reading "name: value"; for example {"a","1"} shows "a: 1".
	 */
	private class ParamsWidget extends Widget
	{
		public ParamsWidget(Scene scene)
		{
			super(scene);
			setMinimumSize(new Dimension(5, 5)); // make widget always visible
			setLayout(LayoutFactory.createVerticalFlowLayout(LayoutFactory.SerialAlignment.LEFT_TOP, 1));
		}

		public void setParams(String[][] params)
		{
			// A null array leaves the existing labels in place; each row must hold at least two
			// entries.
			if (params == null)
			{
				return;
			}
			removeChildren();
			for (int i = 0; i < params.length; i++)
			{
				LabelWidget lw = new LabelWidget(getScene());
				lw.setOpaque(true);
				lw.setBackground(new Color(0xFF, 0xFF, 0xFF, 164));
				lw.setForeground(new Color(87, 134, 190));
				lw.setFont(getScene().getFont().deriveFont(10.0f));
				String s = params[i][0] + ": " + params[i][1];
				lw.setLabel(s);
				addChild(lw);
			}

			revalidate();
			getScene().validate();
		}
	}

	/**
	 * Added tokens first contribute their existing operations to the queue and then get the
	 * operation listener for later ones; removal mirrors this, taking out their operations before
	 * detaching.
	 */
	private class TokenHandler implements WFE_TFeedback.TokenListener
	{
		public void tokensAdded(WFE_TToken[] tokens)
		{
			for (WFE_TToken token: tokens)
			{
				for (WFE_TOperation operation: token.getOperations())
				{
					iQueueWidget.addOperation(operation);
				}
			}
			getScene().validate();

			for (WFE_TToken token: tokens)
			{
				token.addOperationListener(mTokenOperationHandler);
			}
		}

		public void tokensRemoved(WFE_TToken[] tokens)
		{
			for (WFE_TToken token: tokens)
			{
				for (WFE_TOperation operation: token.getOperations())
				{
					iQueueWidget.removeOperation(operation);
				}
			}
			getScene().validate();
			
			for (WFE_TToken token: tokens)
			{
				token.removeOperationListener(mTokenOperationHandler);
			}
		}
	}	
	
	/**
	 * Tracks operations added to or removed from individual tokens.
	 */
	private class TokenOperationHandler implements WFE_TToken.OperationListener
	{
		public void operationAdded(WFE_TOperation operation)
		{
			iQueueWidget.addOperation(operation);
			getScene().validate();
		}

		public void operationRemoved(WFE_TOperation operation)
		{
			iQueueWidget.removeOperation(operation);
			getScene().validate();
		}
	}

	/**
	 * Tracks operations held directly by the feedback rather than by a token.
	 */
	private class FeedbackOperationHandler implements WFE_TFeedback.OperationListener
	{
		public void operationAdded(WFE_TFeedback.OperationEvent e)
		{
			iQueueWidget.addOperation(e.getOperation());
			getScene().validate();
		}

		public void operationRemoved(WFE_TFeedback.OperationEvent e)
		{
			iQueueWidget.removeOperation(e.getOperation());
			getScene().validate();
		}
	}

	/**
	 * The new value must be a Boolean. Selected nodes switch between active and inactive selection
	 * colors, and unselected ones get the normal table foreground.
	 */
	private class ActiveChangeHandler implements PropertyChangeListener
	{
		public void propertyChange(PropertyChangeEvent evt)
		{
			if (getState().isSelected())
			{
				if ((Boolean)evt.getNewValue())
				{
					iNameSelectionWidget.setColor(UIManager.getColor("Table.selectionBackground"));
					iNameWidget.setFontColor(UIManager.getColor("Table.selectionForeground"));
				}
				else
				{
					iNameSelectionWidget.setColor(BG_TFocusColor.getInactiveSelectionBackground());
					iNameWidget.setFontColor(BG_TFocusColor.getInactiveSelectionForeground());
				}
			}
			else
			{
				iNameWidget.setFontColor(UIManager.getColor("Table.foreground"));
			}
		}
	}

	private class WFNodeRenameAction extends WidgetAction.Adapter
	{
		private WidgetAction										mInplaceEditorAction;

		public WFNodeRenameAction(WidgetAction inInplaceEditorAction)
		{
			mInplaceEditorAction = inInplaceEditorAction;
		}

		@Override
		public State keyPressed(Widget widget, WidgetKeyEvent event)
		{
			boolean openEditor = false;
			if (BG_TSystem.MAC_OS_X)
			{
				if (event.getKeyChar() == KeyEvent.VK_ENTER)
				{
					openEditor = true;
				}
			}
			else
			{
				if (event.getKeyCode() == KeyEvent.VK_F2)
				{
					openEditor = true;
				}
			}

			if (openEditor)
			{
				InplaceEditorProvider.EditorController editorController = ActionFactory.getInplaceEditorController(mInplaceEditorAction);
				// If the editor opens, the locked state routes further events to the editor
				// action; otherwise the key is rejected for other actions.
				if (editorController.openEditor(iNameWidget))
				{
					return State.createLocked(WFE_TWFNodeWidget.this, mInplaceEditorAction);
				}
			}
			return State.REJECTED;
		}
	}

	private class WFNodeNameInplaceEditor implements TextFieldInplaceEditor
	{
		public String getText(Widget widget)
		{
			return ((WFE_TWFNode)getModel()).getName();
		}

		public boolean isEnabled(Widget widget)
		{
			return true;
		}

		/**
		 * Null input, input that is blank after trimming, and an unchanged name are ignored.
		 * Otherwise the trimmed text, for example "  Foo " becoming "Foo", is set and an undoable
		 * edit holding the old and new names is fired.
		 */
		public void setText(Widget widget, String text)
		{
			if (text == null)
			{
				return;
			}
			text = text.trim();
			if (text.length() <= 0)
			{
				return;
			}

			String oldText = ((WFE_TWFNode)getModel()).getName();
			if (text.equals(oldText))
			{
				return;
			}

			((WFE_TWFNode)getModel()).setName(text);

			RenameEdit edit = new RenameEdit(oldText, text);
			UndoableEditEvent event = new UndoableEditEvent(getScene(), edit);
			((WFE_IGraphPinScene)getScene()).fireUndoableEditEvent(event);
		}

		/**
		 * undo and redo call super first, which throws if the edit is not in a valid state, before
		 * the name is set on the current model.
		 */
		private class RenameEdit extends AbstractUndoableEdit
		{
			private String											mOldName;
			private String											mNewName;

			public RenameEdit(String inOldName, String inNewName)
			{
				mOldName = inOldName;
				mNewName = inNewName;
			}

			public String getPresentationName()
			{
				return WFE_TLoc.translate("wfedit.action.renameNode");
			}

			public void undo() throws CannotUndoException
			{
				super.undo();

				((WFE_TWFNode)getModel()).setName(mOldName);
			}

			public void redo() throws CannotRedoException
			{
				super.redo();

				((WFE_TWFNode)getModel()).setName(mNewName);
			}
		}
	}
	
	/**
	 * Both undo and redo select only this node and play a single 10-pixel bounce, reusing one
	 * bouncer instance.
	 */
	private class EditUndoneRedoneHandler implements WFE_TWFNode.EditUndoneRedoneListener
	{
		public void editUndone()
		{
			selectWFNode((WFE_TWFNode)getModel());

			if (iUndoRedoBouncer == null)
			{
				iUndoRedoBouncer = new WFE_TBouncer(WFE_TWFNodeWidget.this);
				iUndoRedoBouncer.setRepeats(false);
				iUndoRedoBouncer.setMaximumBounceHeight(10);
			}
			iUndoRedoBouncer.start(150);
		}
		
		public void editRedone()
		{
			selectWFNode((WFE_TWFNode)getModel());

			if (iUndoRedoBouncer == null)
			{
				iUndoRedoBouncer = new WFE_TBouncer(WFE_TWFNodeWidget.this);
				iUndoRedoBouncer.setRepeats(false);
				iUndoRedoBouncer.setMaximumBounceHeight(10);
			}
			iUndoRedoBouncer.start(150);
		}
		
		/**
		 * The selection set holds only this node, so any other selection is replaced.
		 */
		private void selectWFNode(WFE_TWFNode node)
		{
			HashSet<WFE_TWFNode> nodes = new HashSet<WFE_TWFNode>();
			nodes.add(node);
			((WFE_IGraphPinScene)getScene()).setSelectedObjects(nodes);
		}
	}
}
