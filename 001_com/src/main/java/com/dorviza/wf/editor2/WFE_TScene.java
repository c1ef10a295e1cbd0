/*
 * Renders a workflow model as a NetBeans Visual Library scene. The attach methods build a widget
 * for each node, pin, edge, feedback, operation and sticky note through the widget factory, place
 * it on one of eight stacked layers, wire the shared hover, select, move, edit, connect and
 * reconnect actions, and register the widget as a property listener on its model; the detach
 * methods remove those listeners. Privilege and view-option changes rewire the actions on widgets
 * that already exist. Drag-and-drop, edit requests and sticky-note moves become scene-listener
 * callbacks or undoable edits. The inner viewport layout and scroll pane UI size the scrollbars
 * from the visible area joined with the zoomed content bounds, and setEdgeFactory must run before
 * pins and edges are attached if they are to receive connect and reconnect actions.
 */
package com.dorviza.wf.editor2;

import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TFocusColor;
import com.dorviza.wf.editor2.action.WFE_TEdgeMultiReconnectDecorator;
import com.dorviza.wf.editor2.action.WFE_TEdgeMultiReconnectProvider;
import com.dorviza.wf.editor2.action.WFE_TEdgeReconnectDecorator;
import com.dorviza.wf.editor2.action.WFE_TEdgeReconnectProvider;
import com.dorviza.wf.editor2.action.WFE_TEdgeTargetHoverAction;
import com.dorviza.wf.editor2.action.WFE_TNodeMoveProvider;
import com.dorviza.wf.editor2.action.WFE_TNodeMoveStrategy;
import com.dorviza.wf.editor2.action.WFE_TPanAction;
import com.dorviza.wf.editor2.action.WFE_TPinConnectDecorator;
import com.dorviza.wf.editor2.action.WFE_TPinConnectProvider;
import com.dorviza.wf.editor2.action.WFE_TRectangularSelectDecorator;
import com.dorviza.wf.editor2.action.WFE_TRectangularSelectProvider;
import com.dorviza.wf.editor2.action.WFE_TSelectAction;
import com.dorviza.wf.editor2.action.WFE_TSelectProvider;
import com.dorviza.wf.editor2.action.WFE_TZoomToRectangleAction;
import com.dorviza.wf.editor2.anchor.WFE_TFanAnchor;
import com.dorviza.wf.editor2.graph.WFE_IGraphPinScene;
import com.dorviza.wf.editor2.loc.WFE_TLoc;
import com.dorviza.wf.editor2.model.WFE_IEdge;
import com.dorviza.wf.editor2.model.WFE_IEdgeFactory;
import com.dorviza.wf.editor2.model.WFE_INode;
import com.dorviza.wf.editor2.model.WFE_IOutput;
import com.dorviza.wf.editor2.model.WFE_IPin;
import com.dorviza.wf.editor2.model.WFE_TFeedback;
import com.dorviza.wf.editor2.model.WFE_TOperation;
import com.dorviza.wf.editor2.model.WFE_TOutput;
import com.dorviza.wf.editor2.model.WFE_TStickyNote;
import com.dorviza.wf.editor2.model.WFE_TToken;
import com.dorviza.wf.editor2.privileges.WFE_IPrivileges;
import com.dorviza.wf.editor2.widget.WFE_IEdgeWidget;
import com.dorviza.wf.editor2.widget.WFE_IElementWidget;
import com.dorviza.wf.editor2.widget.WFE_INodeWidget;
import com.dorviza.wf.editor2.widget.WFE_IPinWidget;
import com.dorviza.wf.editor2.widget.WFE_IWidgetFactory;
import com.dorviza.wf.editor2.widget.WFE_TFeedbackWidget;
import com.dorviza.wf.editor2.widget.WFE_TOperationWidget;
import com.dorviza.wf.editor2.widget.WFE_TStickyNoteWidget;
import com.dorviza.wf.editor2.widget.WFE_TWFNodeWidget;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.BoundedRangeModel;
import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.JScrollBar;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.plaf.ScrollPaneUI;
import javax.swing.plaf.basic.BasicScrollPaneUI;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import org.netbeans.api.visual.action.ActionFactory;
import org.netbeans.api.visual.action.ConnectorState;
import org.netbeans.api.visual.action.EditProvider;
import org.netbeans.api.visual.action.HoverProvider;
import org.netbeans.api.visual.action.MoveProvider;
import org.netbeans.api.visual.action.WidgetAction;
import org.netbeans.api.visual.anchor.AnchorFactory;
import org.netbeans.api.visual.widget.EventProcessingType;
import org.netbeans.api.visual.widget.LayerWidget;
import org.netbeans.api.visual.widget.Widget;

/**
 * This class implements a scene graph,
 * which includes general methods to handle sticky notes, tokens, edges
 */
public class WFE_TScene extends WFE_IGraphPinScene {

	/**
	 * Caps the scene's maximum bounds and sizes the background widget that carries the pan and
	 * zoom-to-rectangle actions.
	 */
	private static final Rectangle MAX_BOUNDS = new Rectangle(0, 0, 16384, 16384);

	// Actions
	private static final int ALLOWED_ACTIONS = 
		DnDConstants.ACTION_COPY | DnDConstants.ACTION_LINK;
	
	// Graphics
	private WFE_IWidgetFactory iWidgetFactory = null;
	/**
	 * The layer index sets both stacking and role: 0 holds pin anchor widgets, 1 holds edges and
	 * the connect interaction, 3 pins, 4 nodes, 6 feedback, and 7 sticky notes, rectangle
	 * selection and node-move feedback. All eight layers are created in the constructor.
	 */
	private LayerWidget[] iLayers = new LayerWidget[8];
	
	// Actions
	private WidgetAction iNodeMoveAction;
	/**
	 * A single edit action shared by every node widget; its provider turns an edit gesture into
	 * editNode callbacks on the scene listeners.
	 */
	private WidgetAction iNodeEditAction = 
		ActionFactory.createEditAction(new WFE_TNodeEditProvider());
	
	/**
	 * Both fields stay null until setEdgeFactory runs, so widgets attached before that get no
	 * connect or reconnect action.
	 */
	private WidgetAction iPinConnectAction = null;
	private WidgetAction iEdgeReconnectAction = null;
	
	/**
	 * Added to the scene only while workflow structure changes are allowed;
	 * notifyPrivilegesChanged adds or removes it when that permission flips.
	 */
	private WidgetAction iAcceptAction = new WFE_TAcceptAction();
	private WidgetAction iSelectAction = new WFE_TSelectAction(new WFE_TSelectProvider(this),true);
	/**
	 * Runs during field initialization, while iHoverAction is still null, so the helper creates
	 * the hover action, adds it to the scene's own actions and returns it. The same instance is
	 * later shared by nodes, pins, notes, feedback and operations.
	 */
	private WidgetAction iHoverAction = createJComponentAwareObjectHoverAction();
	
	/**
	 * The pin handler casts this to WFE_TEdgeTargetHoverAction and disables it while an Alt-hover
	 * highlight is shown.
	 */
	private WidgetAction iEdgeTargetHoverAction = 
		new WFE_TEdgeTargetHoverAction(this);
	/**
	 * Assigned at the end of the constructor; its providers are built around the enclosing scene.
	 */
	private WidgetAction iEdgeMultiReconnectAction;
	
	private WFE_TPanAction iPanAction = new WFE_TPanAction();
	private WFE_TZoomToRectangleAction iZoomToRectangleAction = new WFE_TZoomToRectangleAction();
	
	/**
	 * Set only by createScrollPaneUI, and updateScrollbars dereferences it, so the scroll pane UI
	 * must be created first.
	 */
	private WFE_TScrollPaneUI iScrollPaneUI;

	/**
	 * Callbacks run in registration order. Duplicates are not filtered, so a listener added twice
	 * is called twice.
	 */
	private ArrayList<WFE_ISceneListener> iListeners = 
		new ArrayList<WFE_ISceneListener>();

	/**
	 * One handler instance is registered on every attached pin and removed again in
	 * detachPinWidget.
	 */
	private PinPropertyChangeHandler iPinPropertyChangeHandler = 
		new PinPropertyChangeHandler();
	
	// Notes
	private boolean iStickyNotesVisible = true;
	
	/**
	 * Layers are added as children in index order, so a higher index comes later in the child
	 * list. The privilege check below dereferences getPrivileges() directly, so the base scene
	 * must already supply privileges when this constructor runs.
	 */
	public WFE_TScene(WFE_IWidgetFactory widgetFactory) {
		
		this.iWidgetFactory = widgetFactory;
		
		setOpaque(false);
		setMaximumBounds(MAX_BOUNDS);
		
		// Key events go to the focused widget and then to its parents, so keyboard handling
		// depends on the view having focus; ViewMouseHandler requests focus on every mouse press.
		setKeyEventProcessingType(EventProcessingType.FOCUSED_WIDGET_AND_ITS_PARENTS);
	
		for (int i = 0; i<iLayers.length; i++) {
			iLayers[i] = new LayerWidget(this);
			addChild(iLayers[i]);
		}

		// The move provider gets layer 7 for its drag feedback, and the strategy wraps the same
		// provider instance.
		WFE_TNodeMoveProvider moveProvider = new WFE_TNodeMoveProvider(this,iLayers[7]);
		iNodeMoveAction = ActionFactory.createMoveAction(
			new WFE_TNodeMoveStrategy(moveProvider), moveProvider);
		
		// Create some actions
		//
		getActions().addAction(iEdgeTargetHoverAction);
		// The accept action is installed only if structure changes are allowed at construction
		// time; later changes are handled in notifyPrivilegesChanged.
		if (getPrivileges().areWorkflowStructureChangesAllowed())
			getActions().addAction(iAcceptAction);
		
		// Scene background: pan and zoom-to-rectangle actions
	    Widget satelliteView = new Widget(this);
	    // The background widget spans MAX_BOUNDS, so pan and zoom-to-rectangle gestures are picked
	    // up anywhere on the scene, not only over content.
	    satelliteView.setPreferredBounds(MAX_BOUNDS);
	    addChild(satelliteView);

	    satelliteView.getActions().addAction(iPanAction);
	    satelliteView.getActions().addAction(iZoomToRectangleAction);
	    	    		
		// Scene: select action
		getActions().addAction(iSelectAction);
		
		// Layer 7: creates the rectangle selection
		getActions().addAction(ActionFactory.createRectangularSelectAction(
			new WFE_TRectangularSelectDecorator(this),
			iLayers[7],
			new WFE_TRectangularSelectProvider() ) );

		// Ties output selection to transition and token highlighting; see
		// WFE_TTransitionHighlightHandler.
		addTokenSceneListener(new WFE_TTransitionHighlightHandler());
		
		// NOTE: Ugly way to DISABLE 'exited' mouse events on Mac OS X
		getPriorActions().addAction (new WidgetAction.Adapter() {
			// Prior actions see events before any widget does. Returning CONSUMED on Mac OS X
			// stops the exit event at this point, while REJECTED on other systems lets normal
			// processing continue.
			public WidgetAction.State mouseExited (Widget widget, WidgetAction.WidgetMouseEvent event) {
				if (BG_TSystem.MAC_OS_X) {
					return WidgetAction.State.CONSUMED; 
				} else {
					return WidgetAction.State.REJECTED;
				}
			}
		});
		
		iEdgeMultiReconnectAction = new MultiReconnectAction();
	}
	
	/**
	 * nr must be between 0 and 7; any other value throws ArrayIndexOutOfBoundsException.
	 */
	public LayerWidget getLayer(int nr) {
		return iLayers[nr];
	}
	
	/**
	 * Builds the connect action, whose interaction runs on layer 1, and a reconnect action that
	 * shares the same pin connect provider, so connect and reconnect apply the same rules. Only
	 * widgets attached afterwards, or rewired by a privilege change, receive these actions.
	 * Calling it again replaces the fields but leaves earlier widgets holding the old actions.
	 */
	public void setEdgeFactory(WFE_IEdgeFactory edgeFactory) {
		WFE_TPinConnectProvider pinConnectProvider =
			new WFE_TPinConnectProvider(this, edgeFactory);
		iPinConnectAction = ActionFactory.createConnectAction(
			new WFE_TPinConnectDecorator(this, pinConnectProvider,iWidgetFactory), 
			iLayers[1], 
			pinConnectProvider);
		
		WFE_TEdgeReconnectProvider edgeReconnectProvider =
			new WFE_TEdgeReconnectProvider(this, pinConnectProvider);
		iEdgeReconnectAction = ActionFactory.createReconnectAction(
			new WFE_TEdgeReconnectDecorator(this, edgeReconnectProvider),
			edgeReconnectProvider );
	}
	
	public void addSceneListener(WFE_ISceneListener sceneListener) {
		iListeners.add(sceneListener);
	}
	
	// ---------------------
	// JCOMPONENT RELATED
	// ---------------------
	
	/** 
	 * Creates the main view (JComponent)
	 */
	public JComponent createView() {
		// The base class creates the component. The listeners added here move focus to the view on
		// a click, install key bindings once the view sits in a window, and refresh the active
		// look on focus or frame activation.
		JComponent component = super.createView();
		
		component.addMouseListener(new ViewMouseHandler());
		component.addAncestorListener(new ViewAncestorHandler());
		component.addFocusListener(new WFE_TFocusHandler());
		// Listens for the "Frame.active" property so the scene's active look follows the
		// containing frame.
		component.addPropertyChangeListener(
			"Frame.active", new WFE_TActiveFrameChangeHandler() );
		
		return component;
	}
	
	
	/** 
	 * Creates the layout for the view  
	 */
	public LayoutManager createViewportLayout() {
		// Returns a new layout on each call; see WFE_TViewportLayout for how the view size and
		// position are clamped.
		return new WFE_TViewportLayout();
	}
	 
	/** 
	 * Creates the Scroll pane UI
	 */
	public ScrollPaneUI createScrollPaneUI() {
		// The instance is kept so updateScrollbars can compute ranges by the scene's own rules
		// before the inherited update runs.
		iScrollPaneUI = new WFE_TScrollPaneUI();
		return iScrollPaneUI;
	 }
	 
	 /**
	  * The scene's UI sets the bar ranges first, then the inherited update runs.
	  */
	 public void updateScrollbars() {
		 iScrollPaneUI.updateScrollbars();
		 super.updateScrollbars();
	 }
	 
	 /**
	  * Sets sticky notes visible/non visible
	  * 
	  * @param aBool If <code>true</code>, make all notes visible
	  */
	 public void setStickyNotesVisible (boolean aBool) {
		 
		 // The early return on an unchanged value means listeners never receive a property change
		 // whose old and new values are equal.
		 if (aBool==iStickyNotesVisible) return;
		 iStickyNotesVisible = aBool;
		 
		 // Only notes that already have a widget are toggled; notes attached later read
		 // iStickyNotesVisible in attachStickyNoteWidget.
		 Collection<WFE_TStickyNote> aNotes = getStickyNotes ();
		 for (Iterator iter = aNotes.iterator (); iter.hasNext ();) {
			 WFE_TStickyNote a = (WFE_TStickyNote) iter.next ();
			 Widget aWidget = findWidget (a);
			 if (aWidget!=null) aWidget.setVisible (aBool);
		 }
		 
		 this.validate();
		 this.repaint ();
		 
		 // The old value is the negation of the new one, because the early return guarantees a
		 // real change: setStickyNotesVisible(false) after true fires true to false.
		 firePropertyChange ("stickyNotesVisible", !iStickyNotesVisible, iStickyNotesVisible);
	 }
	 
	 /**
	  * Return whether sticky notes are visible
	  * @return Are sticky notes visible?
	  */
	 public boolean areStickyNotesVisible () {
		 return iStickyNotesVisible;
	 }
	 
	// ----------------
	// NOTE HANDLING
	// ----------------
	 
	protected Widget attachStickyNoteWidget(WFE_TStickyNote note) {
		// Any Throwable from the factory or from setup is printed and swallowed, so the caller may
		// receive null or a widget whose setup stopped partway.
		WFE_TStickyNoteWidget stickyNoteWidget = null;
		try {
			stickyNoteWidget = iWidgetFactory.createStickyNoteWidget(note, this);
			// Notes go on layer 7, and setLayers also hands them all eight layers.
			iLayers[7].addChild(stickyNoteWidget);
			stickyNoteWidget.setLayers(iLayers);
			stickyNoteWidget.setModel (note);
			
			stickyNoteWidget.getActions ().addAction(iHoverAction);
			// Note moves use their own provider with no strategy; it writes the model location and
			// records an undoable edit on release.
			stickyNoteWidget.getActions ().addAction(
				ActionFactory.createMoveAction( null, new WFE_TStickyNoteMoveProvider()));
			
			// A new note follows the current global visibility flag.
			stickyNoteWidget.setVisible (iStickyNotesVisible);
			
			// Dynamic property changes
			note.addPropertyChangeListener (stickyNoteWidget);
		} catch (Throwable xpe) {
			xpe.printStackTrace();
		}

		return stickyNoteWidget;
	}
	 
	// -------------------
	// FEEDBACK HANDLING
	// ------------------
	
	@Override
	protected Widget attachFeedbackWidget(WFE_IPin inputPin, WFE_TFeedback feedback) {
		WFE_TFeedbackWidget feedbackWidget = null;
		try {
			// Feedback widgets go on layer 6 and get only the shared hover action, with no select
			// or move action.
			feedbackWidget = iWidgetFactory.createFeedbackWidget(feedback, this);
			iLayers[6].addChild(feedbackWidget);
			feedbackWidget.setModel(feedback);
			feedbackWidget.getActions().addAction(iHoverAction);
			feedback.addPropertyChangeListener(feedbackWidget);
		} catch (Throwable xpe) {
			xpe.printStackTrace();
		}
		return feedbackWidget;		
	}
	 
	// -----------------------
	// OPERATION HANDLING
	// -----------------------
	
	@Override
	protected Widget attachOperationWidget(WFE_TOperation operation) {
		WFE_TOperationWidget operationWidget = null;
		try {
			// Operation widgets are not added to any layer here. They receive all layers via
			// setLayers and get both the hover and the select action.
			operationWidget = iWidgetFactory.createOperationWidget(operation, this);
			operationWidget.setLayers(iLayers);
			operationWidget.setModel(operation);
			operationWidget.getActions().addAction(iHoverAction);
			operationWidget.getActions().addAction(iSelectAction);
			operation.addPropertyChangeListener(operationWidget);
		} catch (Throwable xpe) {
			xpe.printStackTrace();
		}
		return operationWidget;		
	}
	
	// -------------------
	// ANCHOR HANDLING
	// -------------------
	
	@Override
	protected void attachEdgeSourceAnchor(WFE_IEdge edge, WFE_IPin oldSourcePin, WFE_IPin sourcePin) {
		// Only a pin that can be an edge source gets an anchor; otherwise the edge keeps whatever
		// source anchor it had. The center anchor sits on the pin's separate anchor widget on
		// layer 0, not on the pin widget itself.
		if ((sourcePin != null) && sourcePin.isPotentialEdgeSource()) {
			WFE_IPinWidget widget = (WFE_IPinWidget) findWidget(sourcePin);
			WFE_IEdgeWidget edgeWidget = (WFE_IEdgeWidget) findWidget(edge);
			edgeWidget.setSourceAnchor(AnchorFactory.createCenterAnchor(
				widget.getAnchorWidget()));
		}
	}

	/**
	 * Targets use a fan anchor built on the pin widget and the scene, unlike the center anchor
	 * used for sources. Only pins flagged as potential targets are anchored.
	 */
	@Override
	protected void attachEdgeTargetAnchor(WFE_IEdge edge, WFE_IPin oldTargetPin, WFE_IPin targetPin) {
		if ((targetPin != null) && targetPin.isPotentialEdgeTarget()) {
			WFE_IPinWidget widget = (WFE_IPinWidget) findWidget(targetPin);
			WFE_IEdgeWidget edgeWidget = (WFE_IEdgeWidget) findWidget(edge);
				edgeWidget.setTargetAnchor(new WFE_TFanAnchor(widget,this));
		}
	}
	
	// ----------------------
	// Channel functionality
	// ----------------------
	
	/**
	 * @param edge
	 * @return edgeWidget
	 */
	@Override
	protected Widget attachEdgeWidget(WFE_IEdge edge) {
		// Edges go on layer 1. The target-hover and multi-reconnect actions are set on every edge,
		// the reconnect action only once setEdgeFactory has created it.
		WFE_IEdgeWidget edgeWidget = null;
		try {
			edgeWidget = iWidgetFactory.createEdgeWidget(edge, this);
			iLayers[1].addChild(edgeWidget);
			edgeWidget.setModel(edge);
			edgeWidget.setTargetHoverAction(iEdgeTargetHoverAction);
			edgeWidget.setMultiReconnectAction(iEdgeMultiReconnectAction);
			if (iEdgeReconnectAction != null) {
				edgeWidget.setReconnectAction(iEdgeReconnectAction);
			}
			edge.addPropertyChangeListener(edgeWidget);
		} catch (Throwable xpe) {
			xpe.printStackTrace();
		}
		return edgeWidget;
	}
	
	@Override
	protected Widget attachNodeWidget(WFE_INode node) {
		WFE_INodeWidget nodeWidget = null;
		try {
			// Node widgets go on layer 4. The select, edit and move actions are handed over
			// through setters rather than added to the widget's action chain, so the node widget
			// decides where they apply.
			nodeWidget = iWidgetFactory.createNodeWidget(node, this);
			iLayers[4].addChild(nodeWidget); // Custom widget
			nodeWidget.setLayers(iLayers);
			nodeWidget.setModel(node);
			nodeWidget.getActions().addAction(iHoverAction);
			nodeWidget.setSelectAction(iSelectAction);
			nodeWidget.setEditAction(iNodeEditAction);
			nodeWidget.setMoveAction(iNodeMoveAction);

			// Dynamic property changes
			node.addPropertyChangeListener(nodeWidget);

		} catch (Throwable xpe) {
			xpe.printStackTrace();
		}
		return nodeWidget;
	}
	
	@Override
	protected Widget attachPinWidget(WFE_INode node, WFE_IPin pin) {
		WFE_IPinWidget pinWidget = null;
		try {
			// A null widget from the factory means the pin gets no visual: the method returns
			// before any layer, listener or node-widget registration.
			pinWidget = iWidgetFactory.createPinWidget(pin, this);
			
			if (pinWidget==null) return null;

			iLayers[3].addChild(pinWidget);
			// The anchor widget lives on layer 0, apart from the pin widget on layer 3. Edges
			// anchor to it, and detachPinWidget removes it explicitly.
			iLayers[0].addChild(pinWidget.getAnchorWidget());
			pinWidget.setLayers(iLayers);
			pinWidget.setModel(pin);
			pinWidget.setHoverAction(iHoverAction);
			
			// Decides whether the pin starts with the connect action; later permission changes are
			// applied to existing pins by notifyPrivilegesChanged.
			if (((iPinConnectAction!=null) && (getPrivileges()==null)) ||
				getPrivileges().areWorkflowStructureChangesAllowed()) {
				    pinWidget.setConnectAction(iPinConnectAction);

			}

			// Dynamic property changes
			pin.addPropertyChangeListener(pinWidget);

			// The shared handler copies pin visibility to the pin's edges and drives the Alt-hover
			// highlight.
			pin.addPropertyChangeListener(iPinPropertyChangeHandler);
			// Add widget to the node widget and keep track
			WFE_INodeWidget nodeWidget = 
				(WFE_INodeWidget) findWidget(node);
			// The node's widget must already exist. If findWidget(node) returns null this throws,
			// and the catch prints the error, leaving the pin widget on its layers but not linked
			// to the node.
			nodeWidget.addPinWidget(pinWidget);
						
		} catch (Throwable xpe) {
			xpe.printStackTrace();
		}
		return pinWidget;
	}
	 
	 
	// ---------------
	// DETACHERS
	// ---------------
	@Override
	protected void detachNodeWidget(WFE_INode node, Widget widget) {
		// The base detach runs first. The node then stops notifying the widget, and the widget is
		// disposed.
		super.detachNodeWidget(node, widget);
		node.removePropertyChangeListener((WFE_INodeWidget) widget);
		((WFE_INodeWidget) widget).dispose();
	}

	@Override
	protected void detachPinWidget(WFE_IPin pin, Widget widget) {
		// Both listeners added in attachPinWidget are removed. The anchor widget is taken off
		// layer 0 separately because it is not a child of the pin widget.
		super.detachPinWidget(pin, widget);
		pin.removePropertyChangeListener((WFE_IPinWidget) widget);
		pin.removePropertyChangeListener(iPinPropertyChangeHandler);
		if (widget != null) {
			((WFE_IPinWidget) widget).getAnchorWidget().removeFromParent();
			((WFE_IPinWidget) widget).dispose();
		}
	}

	@Override
	protected void detachEdgeWidget(WFE_IEdge edge, Widget widget) {
		// Edges, feedback, operations and notes only drop their model listener; unlike nodes and
		// pins, their widgets are not disposed here.
		super.detachEdgeWidget(edge, widget);
		edge.removePropertyChangeListener((WFE_IEdgeWidget) widget);
	}

	@Override
	protected void detachFeedbackWidget(WFE_TFeedback feedback, Widget widget) {
		super.detachFeedbackWidget(feedback, widget);
		feedback.removePropertyChangeListener((WFE_TFeedbackWidget) widget);
	}

	@Override
	protected void detachOperationWidget(WFE_TOperation operation, Widget widget) {
		super.detachOperationWidget(operation, widget);
		operation.removePropertyChangeListener((WFE_TOperationWidget) widget);
	}

	@Override
	protected void detachStickyNoteWidget(WFE_TStickyNote note, Widget widget) {
		super.detachStickyNoteWidget(note, widget);
		note.removePropertyChangeListener((WFE_TStickyNoteWidget) widget);
	}

	/**
	 * Listens on every attached pin. A "visible" change is copied to the pin's edges. An
	 * "altHovered" change switches the target-hover action off and highlights one set of the pin's
	 * edges and their source pin labels, then switches it back on when the flag clears.
	 */
	private class PinPropertyChangeHandler implements PropertyChangeListener {
	    
		/**
		 * The edges currently highlighted by an Alt-hover, or null when there are none. They are
		 * kept so the next hover or the release can undo exactly what was highlighted.
		 */
		private Collection<WFE_IEdge> mAltHoveredEdges = null;


		public void propertyChange(PropertyChangeEvent evt) {
			
			WFE_IPin pin = (WFE_IPin)evt.getSource();
			
			if ("visible".equals(evt.getPropertyName())) {
				
				// The new value must be a Boolean. Each edge found is set to that value, so hiding
				// a pin hides its edges.
				Collection<WFE_IEdge> edgesForPin = findPinEdges(pin, true, true);
				for (WFE_IEdge e : edgesForPin) {
					e.setVisible((Boolean)evt.getNewValue());
				}
			} else if ("altHovered".equals(evt.getPropertyName())) {

				Boolean bAlt = (Boolean)evt.getNewValue();

				// A null new value is treated like false and clears the highlight.
				if (bAlt != null && bAlt) {

					((WFE_TEdgeTargetHoverAction) iEdgeTargetHoverAction).setEnabled(false);
					// Clearing first means moving the Alt-hover from one pin to another never
					// leaves the earlier pin's edges marked.
					resetAltHoveredEdges();

					// This query passes different flags to findPinEdges than the visibility case
					// above.
					mAltHoveredEdges = findPinEdges(pin, false, true);
					for (WFE_IEdge e : mAltHoveredEdges) {

						((WFE_IEdgeWidget)findWidget(e)).notifyTargetHoverChanged(true);

						// Each highlighted edge also shows the label of its source pin;
						// resetAltHoveredEdges hides that label again.
						WFE_IPin sourcePin = getEdgeSource(e);
						((WFE_IPinWidget)findWidget(sourcePin)).setLabelVisible(true);
					}

				} else {
					resetAltHoveredEdges();
					((WFE_TEdgeTargetHoverAction) iEdgeTargetHoverAction).setEnabled(true);
				}
			}
		}

		private void resetAltHoveredEdges() {
			// Edges whose widget is already gone are skipped, so detaching an edge during an
			// Alt-hover does not break the reset.
			if (mAltHoveredEdges != null) {
				for (WFE_IEdge e : mAltHoveredEdges) {

					Widget widget = findWidget(e);
					if (widget != null) {

						((WFE_IEdgeWidget)widget).notifyTargetHoverChanged(false);

						WFE_IPin sourcePin = getEdgeSource(e);
						((WFE_IPinWidget)findWidget(sourcePin)).setLabelVisible(false);
					}
				}
				// Setting the field to null makes a second reset a no-op.
				mAltHoveredEdges = null;
			}
		}
	}

	
	// --------------
	// Highlighters
	// --------------
	
	// ----------------------
	// successor / Ancestors
	// ----------------------
	private class WFE_TTransitionHighlightHandler 
	    extends TokenSceneAdapter {
		/**
		 * @param oldSelection
		 * @param selection
		 */
		public void selectionChanged(Set<WFE_IOutput> oldSelection, Set<WFE_IOutput> selection) {
			// If only one output is selected, (de)highlight all transitions
			// and tokens that led to it
			HashSet<WFE_TToken> highLightedTokens = new HashSet<WFE_TToken>();
			// Only a single selected output triggers highlighting. An empty selection or several
			// outputs clear both the highlighted edges and the highlighted tokens.
			Set<WFE_IOutput> newSelection = selection;
			if (newSelection.size() == 1) {
				Set<Object> highLightedEdges = new HashSet<Object>();
				// The selected output must be a WFE_TOutput; any other implementation throws
				// ClassCastException.
				WFE_TOutput output = (WFE_TOutput) newSelection.iterator().next();
				// Used as a stack: each round takes the last token, so the walk goes depth-first
				// back through the previous IDs. For example, if output token T3 has previous T2,
				// whose previous is T1, the rounds visit T3, T2 and T1, highlighting all three
				// tokens plus the edges from T2's pin to T3's pin and from T1's pin to T2's pin.
				ArrayList<WFE_TToken> pendingTokens = new ArrayList<WFE_TToken>();
				WFE_TToken token = getOutputToken(output);
				if (token != null)
					pendingTokens.add(token);
				while (!pendingTokens.isEmpty()) {
					token = pendingTokens.get(pendingTokens.size()-1);
					pendingTokens.remove(token);
					highLightedTokens.add(token);
					// A clone is highlighted but not walked, so its own predecessors are not
					// followed.
					if (token.getCloneID() != null) {
						// Also highlight the clone
						WFE_TToken cloneToken = getToken(token.getCloneID());
						if (cloneToken != null)
							highLightedTokens.add(cloneToken);
					}
					WFE_IPin targetPin = getTokenPin(token);
					ArrayList<WFE_TToken> previousTokens = new ArrayList<WFE_TToken>();
					// Previous IDs that resolve to no token are skipped silently.
					for (String id: token.getPreviousIDs()) {
						WFE_TToken previousToken = getToken(id);
						if (previousToken != null)
							previousTokens.add(previousToken);						
					}
					// A token with no known predecessors ends that branch and contributes no
					// edges.
					if (previousTokens.isEmpty())
						continue;
					for (WFE_TToken prev: previousTokens) {
						WFE_IPin outputPin = getTokenPin(prev);
						// Edges are looked up only when both pins are known; a token without a pin
						// highlights itself but links no edge.
						if ((outputPin != null) && (targetPin != null))
							highLightedEdges.addAll(findEdgesBetween(outputPin,targetPin));
					}
					pendingTokens.addAll(previousTokens);
				}
				setHighlightedObjects(highLightedEdges);
			} else {
				setHighlightedObjects(Collections.<Object>emptySet());
			}
			// Tokens are set in both branches. For an empty or multiple selection the set is
			// empty, which clears any earlier highlight.
			setHighlightedTokens(highLightedTokens);
			validate();
		}
	}

	// =============================
	// Object specific ACTIONS
	// =============================
		
	final class WFE_TAcceptAction extends WidgetAction.Adapter {

		public WFE_TAcceptAction() {
		}

		/**
		 * Drag enter, drag over and drop-action changes all run the same check, so acceptance is
		 * re-evaluated and the listeners are notified at every pointer position.
		 */
		public State dragEnter(Widget widget, WidgetDropTargetDragEvent event) {
			return handleDragEvent(widget, event);
		}

		public State dragOver(Widget widget, WidgetDropTargetDragEvent event) {
			return handleDragEvent(widget, event);
		}

		public State dropActionChanged(Widget widget, WidgetDropTargetDragEvent event) {
			return handleDragEvent(widget, event);
		}

		/**
		 * Always consumed, so the listeners are told whenever a drag leaves the scene.
		 */
		public State dragExit(Widget widget, WidgetDropTargetEvent event) {
			fireDragExit();
			return State.CONSUMED;
		}

		public State drop(Widget widget, WidgetDropTargetDropEvent event) {
			ConnectorState cs = ConnectorState.ACCEPT;
			
			// A drop is checked only against ALLOWED_ACTIONS, which requires the source to offer
			// copy or link; listener isDragAcceptable is not consulted here.
			int sourceActions = event.getSourceActions();
			if ((sourceActions & ALLOWED_ACTIONS) == 0)
				return State.REJECTED;
			
			if (cs == ConnectorState.ACCEPT) {
				int action = event.getDropAction();
				// A move request is accepted as a copy, so the drag source never sees a completed
				// move.
				if (action == DnDConstants.ACTION_MOVE)
					action = DnDConstants.ACTION_COPY;
				event.acceptDrop(action);
				// The drop point is converted from widget-local to scene coordinates before it
				// reaches the listeners.
				fireAcceptDrop(event.getTransferable(), action, widget.convertLocalToScene(event.getPoint()));
				return State.CONSUMED;
			}
			if (cs == ConnectorState.REJECT_AND_STOP) {
				event.rejectDrop();
				return State.CONSUMED;
			}
			return State.REJECTED;
		}

		private State handleDragEvent(Widget widget, WidgetDropTargetDragEvent event) {
			ConnectorState cs = ConnectorState.ACCEPT;
						
			int sourceActions = event.getSourceActions();
			if ((sourceActions & ALLOWED_ACTIONS) == 0) {
				return State.REJECTED;
			}
			
			// Any listener can veto the drag; the point it receives is in scene coordinates.
			if (!fireIsDragAcceptable(event.getTransferable(),
			    widget.convertLocalToScene(event.getPoint())))
				return State.REJECTED;

			if (cs == ConnectorState.ACCEPT) {
				int action = event.getDropAction();
				if (action == DnDConstants.ACTION_MOVE)
					action = DnDConstants.ACTION_COPY;
				event.acceptDrag(action);
				fireAcceptDrag(event.getTransferable(), action, widget.convertLocalToScene(event.getPoint()));
				return State.CONSUMED;
			}
			if (cs == ConnectorState.REJECT_AND_STOP) {
				event.rejectDrag();
				return State.CONSUMED;
			}
			return State.REJECTED;
		}

	}

	
	// -------------------------
	// Handlers
	// -------------------------
	
	protected boolean fireIsDragAcceptable(Transferable transferable, Point point) {
		// Starts as true and stops at the first listener that answers false, so listeners after a
		// veto are not asked. With no listeners, every drag is acceptable.
		boolean acceptable = true;
		for (Iterator<WFE_ISceneListener> i = iListeners.iterator(); i.hasNext() && acceptable; ) {
			WFE_ISceneListener listener = i.next();
			// Each listener gets its own copy of the point, so one listener that moves it cannot
			// change what the next one sees; the other fire methods copy it the same way.
			acceptable = acceptable&& listener.isDragAcceptable(transferable, new Point(point));
		}
		return acceptable;
	}
	
	protected void fireAcceptDrag(Transferable transferable, int action, Point point) {
		for (Iterator iterator = iListeners.iterator(); iterator.hasNext();) {
			WFE_ISceneListener listener = (WFE_ISceneListener) iterator.next();
			listener.acceptDrag(transferable, action, new Point(point));
		}
	}
	
	protected void fireDragExit() {
		for (Iterator iterator = iListeners.iterator(); iterator.hasNext();) {
			WFE_ISceneListener listener = (WFE_ISceneListener) iterator.next();
			listener.dragExit();
		}
	}
	
	protected void fireAcceptDrop(Transferable transferable, int action, Point point) {
		for (Iterator iterator = iListeners.iterator(); iterator.hasNext();) {
			WFE_ISceneListener listener = (WFE_ISceneListener) iterator.next();
			listener.acceptDrop(transferable, action, new Point(point));
		}
	}
	
	/**
	 * Public entry for edit requests; the edit action on node widgets reaches the same listeners
	 * through fireEditNode.
	 */
	public void editNode(WFE_INode node) {
		fireEditNode(node);
	}

	protected void fireEditNode(WFE_INode node) {
		for (Iterator iterator = iListeners.iterator(); iterator.hasNext();) {
			WFE_ISceneListener listener = (WFE_ISceneListener) iterator.next();
			listener.editNode(node);
		}
	}
	
	@Override
	protected void notifyNodeAdded(WFE_INode node, Widget nodeWidget) {
		// A new workflow node widget starts with the operation-queue collapsed state from the
		// current view options; other node widget types are left as they are.
		super.notifyNodeAdded(node, nodeWidget);
		if (nodeWidget instanceof WFE_TWFNodeWidget)
			((WFE_TWFNodeWidget) nodeWidget).setOperationQueueCollapsed(
					getViewOptions().isOperationQueueCollapsed());	
	}

	@Override
	protected void notifyPrivilegesChanged(WFE_IPrivileges oldPrivileges, WFE_IPrivileges newPrivileges) {
		// Widgets are rewired only when the structure-change permission actually flips, and
		// oldPrivileges must not be null. The base class is notified afterwards in every case.
		if (oldPrivileges.areWorkflowStructureChangesAllowed() !=
			newPrivileges.areWorkflowStructureChangesAllowed()) {
			if (newPrivileges.areWorkflowStructureChangesAllowed()) {
			
				// Existing pins and edges get the connect, multi-reconnect and reconnect actions
				// back, and the scene accepts drops again. These are the actions built by
				// setEdgeFactory, so pins and edges become connectable only if it has run.
				for (WFE_IPin pin : getPins()) {
					WFE_IPinWidget pinWidget = (WFE_IPinWidget) findWidget(pin);
					if (pinWidget != null)
						pinWidget.setConnectAction(iPinConnectAction);
				}
				for (WFE_IEdge edge : getEdges()) {
					WFE_IEdgeWidget edgeWidget = 
						(WFE_IEdgeWidget) findWidget(edge);
					if (edgeWidget != null) {
						edgeWidget.setMultiReconnectAction(iEdgeMultiReconnectAction);
						edgeWidget.setReconnectAction(iEdgeReconnectAction);
					}
				}
				getActions().addAction(iAcceptAction);
			} else {
				// The same actions are removed so no new connection or reconnection can start, and
				// the scene stops accepting drops.
				for (WFE_IPin pin : getPins()) {
					WFE_IPinWidget pinWidget = (WFE_IPinWidget) findWidget(pin);
					if (pinWidget != null)
						pinWidget.removeConnectAction(iPinConnectAction);
				}
				for (WFE_IEdge edge : getEdges()) {
					WFE_IEdgeWidget edgeWidget = 
						(WFE_IEdgeWidget) findWidget(edge);
					if (edgeWidget != null) {
						edgeWidget.removeMultiReconnectAction(iEdgeMultiReconnectAction);
						edgeWidget.removeReconnectAction(iEdgeReconnectAction);
					}
				}
				getActions().removeAction(iAcceptAction);
			}
		}
		super.notifyPrivilegesChanged(oldPrivileges, newPrivileges);
	}
	
	@Override
	protected void notifyViewOptionsChanged(WFE_IViewOptions oldViewOptions, WFE_IViewOptions newViewOptions) {
		// The nodes are walked only when the collapsed flag changes, and a single validate after
		// the loop lays the scene out once.
		if (oldViewOptions.isOperationQueueCollapsed() 
		    != newViewOptions.isOperationQueueCollapsed()) {
			boolean collapsed = 
				newViewOptions.isOperationQueueCollapsed();
			for (WFE_INode node : getNodes()) {
				WFE_INodeWidget nodeWidget = 
					(WFE_INodeWidget) findWidget(node);
				if (nodeWidget instanceof WFE_TWFNodeWidget)
					((WFE_TWFNodeWidget) nodeWidget).setOperationQueueCollapsed(collapsed);	
			}
			validate();
		}
		super.notifyViewOptionsChanged(oldViewOptions, newViewOptions);
	}
	
	
	// ---------------------
	// Handlers
	// ---------------------
	private class WFE_TNodeEditProvider implements EditProvider {
		/**
		 * The widget must be a node widget whose model is a WFE_INode; attachNodeWidget attaches
		 * this provider only to node widgets.
		 */
		public void edit(Widget widget) {
			WFE_INode node = (WFE_INode)
				((WFE_INodeWidget) widget).getModel();
			fireEditNode(node);
		}
	}
	
	/**
	 * Creates a new hover action for JComponent
	 */
	private WidgetAction createJComponentAwareObjectHoverAction() {
		// The null check makes repeated calls return the same instance, so the action is added to
		// the scene only once.
		if (iHoverAction == null) {
			iHoverAction = new WFE_THoverAction();
			getActions().addAction(iHoverAction);	
		}
		return iHoverAction;	
	}
	
	private class WFE_TObjectHoverProvider implements HoverProvider {
		public void widgetHovered(Widget widget) {
			// Hovering the bare scene passes null to findObject instead of the scene widget.
			if (WFE_TScene.this == widget)
				widget = null;
			setHoveredObject(findObject(widget));
		}
	}
	
	/**
	 * Shared by the scene and many widgets, so one event can reach several of them. The provider
	 * runs only when the event ID differs from the last one seen.
	 */
	private class WFE_THoverAction extends WidgetAction.Adapter {
		
		/**
		 * Long.MIN_VALUE marks that no event has been handled yet.
		 */
		private long eventID = Long.MIN_VALUE;
		private HoverProvider provider;
		
		public WFE_THoverAction() {
			provider = new WFE_TObjectHoverProvider();
		}

		public State mouseMoved (Widget widget, WidgetMouseEvent event) {
		    long eventID = event.getEventID ();
		    if (eventID != this.eventID) {
		      this.eventID = eventID;
		      provider.widgetHovered (widget);
		    }
		    // Returning REJECTED lets later actions on the same widget still handle the move.
		    return State.REJECTED;
		}

		/** 
		 * required since scene is a JComponent, mouseMoved event is not triggered for objects
		 * if they are not visible, going out of the JScrollPane for e.g.
		 */
		 public State mouseExited (Widget widget, WidgetMouseEvent event) {
			 
		    // Convert event point to scaled scene point
			 
		    Point p = widget.convertLocalToScene(event.getPoint());
		    // Scene coordinates are scaled by the zoom factor to get view coordinates, and the int
		    // fields truncate the product. For example, at zoom 2 the scene point (100,50) becomes
		    // (200,100).
		    Point p2 = new Point(p);
		    p2.x *= getZoomFactor();
		    p2.y *= getZoomFactor();
		    
			// The view's parent must be a JViewport; otherwise the cast throws.
			JViewport viewportPort = 
				(JViewport)WFE_TScene.this.getView().getParent();
			Point viewportLocation = viewportPort.getViewPosition();
			
			// The viewport's size is moved to the current view position, which gives the visible
			// part of the view in view coordinates. With view position (150,80) and a 400 by 300
			// viewport, the rectangle is (150,80,400,300); it contains (200,100), so that exit is
			// ignored.
			Rectangle ourVisibleScreenRect = 
				viewportPort.getBounds();
			ourVisibleScreenRect.setLocation(viewportLocation.x, viewportLocation.y);

			// An exit that lands inside the visible part is treated as moving onto another widget,
			// and hover is cleared only when the pointer leaves the visible area.
			if (ourVisibleScreenRect.contains(p2))
			    return State.REJECTED;
		    long eventID = event.getEventID ();
		    if (eventID != this.eventID) {
		      this.eventID = eventID;
		      provider.widgetHovered (null);
		    }
		    return State.REJECTED;
		  }
	}
	
	private class ViewMouseHandler extends MouseAdapter {
		
		public void mousePressed(MouseEvent ev) {
	        // A click gives the view keyboard focus, which key processing needs because key events
	        // go to the focused widget.
	        WFE_TScene.this.getView().requestFocusInWindow();
		}
	}
	
	private class ViewAncestorHandler implements AncestorListener {
		
		private JRootPane iRootPane = null;
		
	    public void ancestorAdded(AncestorEvent event ) {
	    	// ancestorAdded can fire with no root pane available, and in that case no bindings are
	    	// installed.
	    	iRootPane = SwingUtilities.getRootPane(event.getComponent());

	    	if (iRootPane != null) {
	            // The bindings go into the root pane's WHEN_IN_FOCUSED_WINDOW map, so the pan and
	            // zoom keys work anywhere in the window, not only while the view has focus.
	            iPanAction.installKeyBindings(
	            	iRootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW),
	            	iRootPane.getActionMap(), iRootPane);
	            iZoomToRectangleAction.installKeyBindings(
	            	iRootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW),
	            	iRootPane.getActionMap(), iRootPane);
	    	}
	    }
	                                                                                                                 
	    public void ancestorRemoved(AncestorEvent event) {
	        // Uninstall runs only if a root pane was found when the view was added; the stored
	        // reference is kept rather than cleared.
	        if(iRootPane != null){
	            iPanAction.uninstallKeyBindings();
	            iZoomToRectangleAction.uninstallKeyBindings();
	        }
	    }
	    
	    public void ancestorMoved(AncestorEvent event) { }
	}
	
	private class WFE_TActiveFrameChangeHandler implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent ev) {
			// The active state comes from the view's focus colour state, and validate applies the
			// new look.
			setActive(BG_TFocusColor.isActive(WFE_TScene.this.getView()));
	        validate();
		}
	}
	
	private class WFE_TFocusHandler implements FocusListener {
		public void focusGained(FocusEvent ev) {
			setActive(BG_TFocusColor.isActive(WFE_TScene.this.getView()));
	        validate();
		}
		public void focusLost(FocusEvent ev) {
			// A temporary focus loss, such as focus moving to a popup, keeps the active look; only
			// a permanent loss recomputes it.
			if (!ev.isTemporary()) {
				setActive(BG_TFocusColor.isActive(WFE_TScene.this.getView()));
				validate();
			}
		}
	}
	
	// --------------
	// Move provider
	// --------------
	private class WFE_TStickyNoteMoveProvider implements MoveProvider {
		
	    /**
	     * The model location when the drag began. movementFinished reads it, so movementStarted
	     * must have run first.
	     */
	    private Point iFrom;
		
		/**
		 * Returns the original location
		 * 
		 */
		public Point getOriginalLocation(Widget widget) {
			// The location is read from the model rather than the widget, so the undo edit works
			// in model coordinates.
			return ((WFE_IElementWidget)widget).getModel().getPreferredLocation();	
		}
		
		/**
		 * Moves the sticky note widget
		 * 
		 */
		public void setNewLocation(Widget widget, Point location) {
	       ((WFE_IElementWidget)widget).getModel().setPreferredLocation(location);
		}
		
		/**
		 * mover started
		 */
		public void movementStarted(Widget widget) {
			iFrom = getOriginalLocation(widget);
		}
		
		/**
		 * mover finished
		 */
		public void movementFinished(Widget widget) {
			
			Point to = getOriginalLocation(widget);
			
			// For example, a note that started at (10,20) and ended at (40,15) gives an offset of
			// (30,-5).
			Point offset = new Point(to.x - iFrom.x, to.y - iFrom.y);

			// A click without movement records no undo edit.
			if (!(offset.x==0 && offset.y==0)) {
				
				WFE_TMoveStickyNoteEdit edit = new WFE_TMoveStickyNoteEdit(
					(WFE_TStickyNote)((WFE_IElementWidget)widget).getModel(),
					offset);
				
				// The edit is sent to undo listeners after the note has already moved; the edit
				// itself only reverses or reapplies the offset.
				UndoableEditEvent uevent = new UndoableEditEvent(WFE_TScene.this,edit);
				fireUndoableEditEvent(uevent);
			}
		}
	}
	
	// ----------------------------
	// Undoable action
	// ----------------------------
	private class WFE_TMoveStickyNoteEdit extends AbstractUndoableEdit {
		private WFE_TStickyNote mNote;
		private Point mOffset;
				
		/**
		 * The edit stores a relative offset rather than absolute positions, so undo and redo shift
		 * the note from wherever it currently is.
		 */
		public WFE_TMoveStickyNoteEdit(WFE_TStickyNote aNote, Point aOffset) {
			mNote = aNote;
			mOffset = aOffset;
		}
		
		public String getPresentationName () {
			return WFE_TLoc.translate("wfedit.action.move");
		}

	    public void undo() throws CannotUndoException {
	        // The base call throws CannotUndoException before anything moves if the edit cannot be
	        // undone, and it keeps undo and redo alternating.
	        super.undo();
	        Point p = mNote.getPreferredLocation();
	        // With an offset of (30,-5), a note at (40,15) returns to (10,20); redo adds the
	        // offset back.
	        p = new Point(p.x - mOffset.x, p.y - mOffset.y);
	        mNote.setPreferredLocation(p);
	        WFE_TScene.this.validate();
	    }
	    
	    public void redo() throws CannotRedoException {
	        super.redo();
	        Point p = mNote.getPreferredLocation();
	        p = new Point(p.x + mOffset.x, p.y + mOffset.y);
	        mNote.setPreferredLocation(p);
	        WFE_TScene.this.validate();
	    }
	}
	
	// ---------------------------
	// SCROLLPANE RELATED
	// ---------------------------
	/**
	 * Layout
	 */
	private class WFE_TViewportLayout implements LayoutManager, Serializable {

		private static final long serialVersionUID = 1L;

		public void addLayoutComponent(String name, Component comp) { }

		/**
		 * Sets the view to its preferred size, stretched to the viewport in each dimension a
		 * Scrollable view tracks. It then clamps the view position so the extent does not run past
		 * the view.
		 */
		public void layoutContainer(Container parent) {
			JViewport vp = (JViewport) parent;
			Component view = vp.getView();

			if (view == null) {
				return;
			}

			Scrollable scrollableView = null;
			if (view instanceof Scrollable) {
				scrollableView = (Scrollable) view;
			}

			Dimension viewPreferredSize = view.getPreferredSize();

			Dimension vpSize = vp.getSize();
			// The extent is the viewport size in view coordinates, and it is compared against the
			// view size below.
			Dimension extentSize = vp.toViewCoordinates(vpSize);

			Dimension viewSize = new Dimension(viewPreferredSize);

			if (scrollableView != null) {
				if (scrollableView.getScrollableTracksViewportWidth()) {
					viewSize.width = vpSize.width;
				}

				if (scrollableView.getScrollableTracksViewportHeight()) {
					viewSize.height = vpSize.height;
				}
			}

			Point viewPosition = vp.getViewPosition();

			// If the new viewport size would leave empty space to the
			// right of the view, right justify the view.
			//
			if (scrollableView != null && vp.getParent() != null 
				&& !vp.getParent().getComponentOrientation().isLeftToRight()) { 
				// In right-to-left layout, if the extent is wider than the view, x becomes
				// negative so the view is right-aligned; otherwise x is kept between 0 and the
				// view width minus the extent.
				if (extentSize.width > viewSize.width) {
					viewPosition.x = viewSize.width - extentSize.width; 
				}
				else {
					viewPosition.x = Math.max(0, Math.min(viewSize.width - extentSize.width, 
					                                      viewPosition.x));
				}
			} else {
				// For example, with a view width of 500, an extent of 400 and x at 300, the right
				// edge reaches 700, past 500, so x becomes 100. If the extent is wider than the
				// view, x becomes 0.
				if ((viewPosition.x + extentSize.width) > viewSize.width) {
					viewPosition.x = Math.max(0, viewSize.width - extentSize.width);
				}
			}
			// The same clamp applies vertically in both orientations.
			if ((viewPosition.y + extentSize.height) > viewSize.height) {
				viewPosition.y = Math.max(0, viewSize.height - extentSize.height);
			}
			
			// should we use the size of the JViewport instead of the view?
			if (scrollableView == null) {
				// A non-Scrollable view sitting at the origin is stretched to the viewport size
				// when the viewport is larger, so the view covers the whole viewport.
				if ((viewPosition.x == 0) &&  
					vpSize.width > viewPreferredSize.width) {
					viewSize.width = vpSize.width;
				}
				if ((viewPosition.y == 0) && 
					vpSize.height > viewPreferredSize.height) {
					viewSize.height = vpSize.height;
				}
			}

			// The position is set before the size.
			vp.setViewPosition(viewPosition);
			vp.setViewSize(viewSize);
		}

		public Dimension minimumLayoutSize(Container parent) {
			return new Dimension(4, 4);
		}
		
		/**
		 *  A reasonable default size for a View is it's preferred
		 *  size.
		 *
		 */
		public Dimension preferredLayoutSize(Container parent) {
			// A Scrollable view reports its own preferred viewport size and other views use their
			// preferred size; with no view the size is zero.
			Component view = ((JViewport) parent).getView();

			if (view == null) {
				return new Dimension(0, 0);
			} else if (view instanceof Scrollable) {
				return ((Scrollable) view).getPreferredScrollableViewportSize();
			} else {
				return view.getPreferredSize();
			}
		}

	    public void removeLayoutComponent(Component c) { }
	}
	
	/**
	 * ScrollpaneUI that works properly
	 */
	private class WFE_TScrollPaneUI extends BasicScrollPaneUI {

		/**
		 * One handler serves the viewport and both scrollbar models; see getMyHandler.
		 */
		private MyHandler iMyHandler = null;
		
		/**
		 * Compensate placement nr2
		 */
		private boolean iSetValueCalled = false;
		/**
		 * These two flags are true only while a scrollbar change is being pushed into the
		 * viewport. That push makes the viewport fire, which re-enters updateScrollbars; the flags
		 * make that nested pass keep the bars' current minimum and maximum, so the range does not
		 * shift during the drag.
		 */
		private boolean iHSBStateChanged = false;
		private boolean iVSBStateChanged = false;

		/**
		 * Unlike the inherited calculation, the ranges come from the visible rectangle joined with
		 * the scene's minimum bounds in view coordinates, so content outside the current view size
		 * can still be scrolled to.
		 */
		public void updateScrollbars() {
			JViewport viewport = scrollpane.getViewport();
			JScrollBar vsb = scrollpane.getVerticalScrollBar();
			JScrollBar hsb = scrollpane.getHorizontalScrollBar();
			JViewport rowHead = scrollpane.getRowHeader();
			JViewport colHead = scrollpane.getColumnHeader();
			boolean leftToRight = scrollpane.getComponentOrientation().isLeftToRight();

			if (viewport != null) {
				Dimension extentSize = viewport.getExtentSize();
				Dimension viewSize = viewport.getViewSize();
				Point viewPosition = viewport.getViewPosition();
				Rectangle innerScene  = WFE_TScene.this.calculateMinimumBounds();
				// The scene's minimum bounds converted to view coordinates, so they are already
				// zoomed.
				Rectangle viewSceneScaled = WFE_TScene.this.convertSceneToView(innerScene);

				Dimension viewportSize = viewport.getSize();
				Rectangle totalVisibleBoundsScaled = new Rectangle(viewPosition, viewportSize);
				totalVisibleBoundsScaled.add(viewSceneScaled);

				if (vsb != null) {
					int extent = extentSize.height;
					int maximum = viewSize.height;

					// The value is the view position clamped to the range from 0 to the view
					// height minus the extent.
					int value = Math.max(0, Math.min(viewPosition.y,
					                                 maximum - extent));

					// The minimum is the lower of the view position and the content top, but never
					// below 0. For example, with view y at 0, a viewport height of 300, and
					// content scaled from y 50 with height 1000, the joined rectangle spans 0 to
					// 1050, so the minimum is 0, the maximum 1050 and the extent 300.
					int min = Math.min(viewPosition.y, viewSceneScaled.y);
					if (min  < 0) {
						min = 0;
					}
					maximum = totalVisibleBoundsScaled.height + min;
					int vsbPortion = viewportSize.height;
					// The long cast keeps the sum from overflowing int. If the value plus the
					// visible height passes the maximum, the maximum grows so the thumb still
					// fits.
					if ((long)vsbPortion + value > maximum) {
						maximum = vsbPortion + value;
					}

					// During the nested pass triggered by a scrollbar change, the bar keeps its
					// existing range.
					if (iHSBStateChanged || iVSBStateChanged) {
						min = vsb.getMinimum();
						maximum = vsb.getMaximum();
					}

					vsb.setValues(value, vsbPortion, min, maximum);
				}
				if (hsb != null) {
					int extent = extentSize.width;
					int maximum = viewSize.width;

					int value;
					if (leftToRight) {
						value = Math.max(0, Math.min(viewPosition.x,
						                             maximum - extent));
					}
					else {
						// Right-to-left uses the bar's own value, measured from the right, because
						// the view position runs the other way.
						value = hsb.getValue();
						if (iSetValueCalled  &&
						    (maximum - value == viewPosition.x)) {
							value = Math.max(0, Math.min(maximum - extent,
							                             value));
							if (extent != 0) {
								iSetValueCalled = false;
							}
						}
						else {
							// When the extent is wider than the view, the bar sits at 0 and the
							// view is shifted left by the difference, which right-aligns it.
							if (extent > maximum) {
								value = 0;
								viewPosition.x = maximum - extent;
								viewport.setViewPosition(viewPosition);
							}
							else {
								// Otherwise the value mirrors the position: with a width of 500,
								// an extent of 400 and x at 20, the value is 80.
								value = Math.max(0, Math.min(maximum - extent,
								                             maximum - extent - viewPosition.x));
							}
						}
					}

					// The horizontal minimum and maximum follow the same rule as the vertical
					// ones.
					int min = Math.min(viewPosition.x, viewSceneScaled.x);
					if (min  < 0) {
						min = 0;
					}
					maximum = totalVisibleBoundsScaled.width + min;
					int hsbPortion = viewportSize.width;
					if ((long)hsbPortion + value > maximum) {
						maximum = hsbPortion + value;
					}

					if (iHSBStateChanged || iVSBStateChanged) {
						min = hsb.getMinimum();
						maximum = hsb.getMaximum();
					}

					hsb.setValues(value, hsbPortion, min, maximum);
				}
				// The row header follows the vertical view position and the column header the
				// horizontal one; in right-to-left layout the column header's x is clamped at 0.
				if (rowHead != null) {
					Point p = rowHead.getViewPosition();
					p.y = viewport.getViewPosition().y;
					p.x = 0;
					rowHead.setViewPosition(p);
				}
				if (colHead != null) {
					Point p = colHead.getViewPosition();
					if (leftToRight) {
						p.x = viewport.getViewPosition().x;
					} else {
						p.x = Math.max(0, viewport.getViewPosition().x);
					}
					p.y = 0;
					colHead.setViewPosition(p);
				}
			}
		}

		/**
		 * All three factory methods return the one shared handler, so viewport and scrollbar
		 * events meet in the same dispatcher.
		 */
		protected ChangeListener createViewportChangeListener() {
			return getMyHandler();
		}

		protected ChangeListener createHSBChangeListener() {
			return getMyHandler();
		}

		protected ChangeListener createVSBChangeListener() {
			return getMyHandler();
		}

		/**
		 * Syncing the pane with the viewport goes through updateScrollbars, so the custom ranges
		 * apply every time the viewport changes.
		 */
		protected void syncScrollPaneWithViewport() {
			updateScrollbars();
		}


		private MyHandler getMyHandler() {
			if (iMyHandler == null) {
				iMyHandler = new MyHandler();
			}
			return iMyHandler;
		}

		/**
		 * Handler
		 */
		class MyHandler implements ChangeListener  {

			/**
			 * Dispatches by event source, checking the viewport, then the horizontal bar model,
			 * then the vertical one; events from any other source are ignored.
			 */
			public void stateChanged(javax.swing.event.ChangeEvent event) {
				JViewport viewport = scrollpane.getViewport();

				if (viewport != null) {
					if (event.getSource() == viewport) {
						viewportStateChanged(event); 
					}
					else {
						JScrollBar hsb = scrollpane.getHorizontalScrollBar();
						if (hsb != null && event.getSource() == hsb.getModel()) {
							hsbStateChanged(viewport, event);
						}
						else { 
							JScrollBar vsb = scrollpane.getVerticalScrollBar();
							if (vsb != null && event.getSource() == vsb.getModel()) {
								vsbStateChanged(viewport, event);   
							} 
						}
					}
				}
			}

			private void vsbStateChanged(JViewport viewport, ChangeEvent changeEvent) {

				// The flag is set around setViewPosition so that the updateScrollbars call caused
				// by the resulting viewport event keeps the current range.
				iVSBStateChanged = true;

				BoundedRangeModel model = (BoundedRangeModel)(changeEvent.getSource());
				Point p = viewport.getViewPosition();
				p.y = model.getValue();
				viewport.setViewPosition(p);

				iVSBStateChanged = false;
			}

			private void hsbStateChanged(JViewport viewport, ChangeEvent changeEvent) {

				iHSBStateChanged = true;

				BoundedRangeModel model = (BoundedRangeModel)(changeEvent.getSource());

				Point p = viewport.getViewPosition();
				int value = model.getValue();
				// In left-to-right layout the bar value is used directly as the view x.
				if (scrollpane.getComponentOrientation().isLeftToRight()) {
					p.x = value;
				}
				else {
					int maximum = viewport.getViewSize().width; 
					int extent = viewport.getExtentSize().width;
					int max = p.x;
					// In right-to-left layout the value is counted from the right: with a view
					// width of 500, an extent of 400 and a value of 80, x is 20.
					p.x = maximum - extent - value;
					// A zero extent while the view was at its full width marks the value for
					// updateScrollbars to keep.
					if (extent == 0 && value != 0 && max == maximum) {
						iSetValueCalled = true;
					}
					else if (extent != 0 && max < 0 && p.x == 0) {
						// When the view was at a negative x and the mirrored position comes out as
						// 0, the bar value is used as x.
						p.x += value;
					}
				}
				viewport.setViewPosition(p);

				iHSBStateChanged = false;
			}

			private void viewportStateChanged(ChangeEvent changeEvent) {

				syncScrollPaneWithViewport();
			}
		}
	}

	/**
	 * Handles multi reconnections edges with same source
	 */
	private class MultiReconnectAction extends WidgetAction.LockedAdapter {

		/**
		 * The standard reconnect action does the actual work; this wrapper only gates it on the
		 * Alt key and redirects its lock to itself.
		 */
		private WidgetAction mDelegate; 
		/**
		 * Set when the delegate locks onto the pressed widget, and cleared when the delegate
		 * consumes a release or a key press.
		 */
		private boolean mLocked = false;

		public MultiReconnectAction() {
			WFE_TEdgeMultiReconnectProvider multiReconnectProvider =
				new WFE_TEdgeMultiReconnectProvider(WFE_TScene.this);
			mDelegate = ActionFactory.createReconnectAction(
				new WFE_TEdgeMultiReconnectDecorator(
					WFE_TScene.this, multiReconnectProvider),
					multiReconnectProvider);
		}

		@Override
		protected boolean isLocked() {
			return mLocked;
		}

		@Override
		public State mousePressed(Widget widget, WidgetMouseEvent event) {
			// While locked, presses are held by this wrapper without reaching the delegate.
			if (isLocked()) {
				return State.createLocked(widget, this);
			}
			// Without Alt the press is rejected, leaving it to the widget's other actions.
			if (!event.isAltDown()) {
				return State.REJECTED;
			}

			State state = mDelegate.mousePressed(widget, event);
			// When the delegate locks the widget, the lock is recreated with this wrapper as its
			// owner, so later events come here and are forwarded.
			if (state.getLockedWidget() == widget) {
				mLocked = true;
				state = State.createLocked(widget, this);
			}

			return state;
		}

		@Override
		public State mouseReleased(Widget widget, WidgetMouseEvent event) {
			State state = mDelegate.mouseReleased(widget, event);
			// A consumed release ends the gesture and unlocks.
			if (State.CONSUMED == state) {
				mLocked = false;
			}
			return state;
		}

		@Override
		public State mouseDragged(Widget widget, WidgetMouseEvent event) {
			State state = mDelegate.mouseDragged(widget, event);
			// A drag keeps the lock owned by this wrapper rather than the delegate.
			if (state.getLockedWidget() == widget) {
				state = State.createLocked(widget, this);
			}
			return state;
		}

		@Override
		public State keyPressed(Widget widget, WidgetKeyEvent event) {
			State state = mDelegate.keyPressed(widget, event);
			// A consumed key press ends the gesture and unlocks; otherwise a lock on the widget is
			// re-owned by this wrapper.
			if (State.CONSUMED == state) {
				mLocked = false;
			} else if (state.getLockedWidget() == widget) {
				state = State.createLocked(widget, this);
			}
			return state;
		}
	}
}
