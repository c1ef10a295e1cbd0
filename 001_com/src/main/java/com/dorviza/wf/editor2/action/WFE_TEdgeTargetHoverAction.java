package com.dorviza.wf.editor2.action;

import com.dorviza.wf.editor2.graph.WFE_IGraphPinScene;
import com.dorviza.wf.editor2.model.WFE_IEdge;
import com.dorviza.wf.editor2.model.WFE_IPin;
import com.dorviza.wf.editor2.widget.WFE_IEdgeWidget;
import com.dorviza.wf.editor2.widget.WFE_IPinWidget;

import java.awt.Point;
import java.util.List;
import java.util.Set;

import org.netbeans.api.visual.action.WidgetAction;
import org.netbeans.api.visual.model.ObjectSceneEvent;
import org.netbeans.api.visual.model.ObjectSceneEventType;
import org.netbeans.api.visual.model.ObjectSceneListener;
import org.netbeans.api.visual.model.ObjectState;
import org.netbeans.api.visual.widget.Widget;

/**
 * This action shows the label of the source pin for edges "hit" at the target, the control point that serves
 * as the connection to the non-anchored target
 */
public class WFE_TEdgeTargetHoverAction extends WidgetAction.Adapter implements ObjectSceneListener
{
	/**
	 * The last mouseMove event ID being processed. Used to avoid processing
	 * the same event twice.
	 */
	private long iEventID = Integer.MIN_VALUE;
	
	/**
	 * The previously hovered edge whose target hover status was set
	 */
	private WFE_IEdge iPrevEdge = null;

	/**
	 * The previously hovered pin whose label was shown on final control point MouseEnter
	 */
	private WFE_IPin iPrevPin = null;

	/**
	 * The associated graph scene.
	 */
	private WFE_IGraphPinScene iScene;
	
	/**
	 * The currently enabled status for this action.
	 */
	private boolean iEnabled = true;
	
	/**
	 * Constructs the hover action for the given scene.
	 * 
	 * @param scene
	 *            The associated graph scene object.
	 */
    public WFE_TEdgeTargetHoverAction( WFE_IGraphPinScene scene )
    {
        iScene = scene;
        // Only removals are watched, so a cached edge can be dropped when it leaves the scene.
        iScene.addObjectSceneListener(this, new ObjectSceneEventType[] {ObjectSceneEventType.OBJECT_REMOVED} );
    }

	/**
	 * Handles the MOUSE MOVE interaction on a widget.
	 * @param widget   The widget
	 * @param event    The event to use
	 *
	 * @return ACTION INDICATOR
	 */
    @Override
    public State mouseMoved(Widget widget, WidgetMouseEvent event)
    {
		if( !iEnabled )
			return State.REJECTED;
		
		// SANITY: If an intermediate mouseMoved event, ignore it

		long currEventID = event.getEventID();
		// The same mouse event can reach this action on more than one widget. Each event ID is
		// handled once. The starting value only means that nothing has been handled yet.
		if( currEventID != iEventID )
		{
			// If not processing the same event ID, update for the current event

			iEventID = currEventID;
			Object obj = iScene.findObject(widget);

			// If not hovering over an edge, clear the previous edge's hover status

			if( iScene.isEdge(obj) )
			{
				Point mousePt = event.getPoint();
				WFE_IEdgeWidget edge = (WFE_IEdgeWidget)widget;
				int index = edge.getControlPointHitAt(mousePt);
				List<Point> cp = edge.getControlPoints();

				// If hovering over the target control point of a different edge, replace the previous
				// hover state; otherwise clear it

				if( cp != null && index == cp.size() - 1 )		// Hit target control point
				{
					// Hovering the same edge again changes nothing, so no repeated notifications
					// are sent.
					if( edge.getModel() != iPrevEdge )
					{
						WFE_IEdge edgeModel = edge.getModel();
						WFE_IPin sourcePin = iScene.getEdgeSource(edgeModel);
						// The previous edge and pin must be reset before the new ones are cached.
						// Otherwise their state would be lost and never cleared.
						clearPrevious();
						// Notify the edge widget that its target hover status HAS changed
						edge.notifyTargetHoverChanged(true);
						WFE_IPinWidget pinWidget = (WFE_IPinWidget)iScene.findWidget(sourcePin);
						pinWidget.setLabelVisible(true);
	
						// Cache previous widget and pin
	
						iPrevEdge = edgeModel;
						iPrevPin = sourcePin;
					}
				}
				else
					clearPrevious();
			}
			else
				clearPrevious();
		}
		
		// Always REJECTED, so other actions on the widget still get the mouse move.
		return State.REJECTED;
	}
	
	/**
	 * Clears the previous edge and pin if non-null
	 */
	private void clearPrevious()
	{
		if( iPrevEdge != null )
		{
			Widget edgeWidget = iScene.findWidget(iPrevEdge);
			
			// The edge or pin widget may already be gone, for example after removal. Only the
			// cached references are then dropped.
			if( edgeWidget != null )
			{
				// Notify the edge widget that its target hover status HAS CHANGED (NOT == TRUE!)
				
				((WFE_IEdgeWidget)edgeWidget).notifyTargetHoverChanged(false);
			}
			
			iPrevEdge = null;
		}
		if( iPrevPin != null )
		{
			WFE_IPinWidget pinWidget = (WFE_IPinWidget)iScene.findWidget(iPrevPin);
			if( pinWidget != null )
			{
				pinWidget.setLabelVisible(false);
			}
			
			iPrevPin = null;
		}		
	}

	/**
     * Not interested in focus changes.
     */
	@Override
    public void focusChanged(ObjectSceneEvent objectsceneevent, Object obj, Object obj1) {}

	/**
     * Not interested in highlight changes.
     */
	@Override
    public void highlightingChanged(ObjectSceneEvent objectsceneevent, Set<Object> set, Set<Object> set1) {}

	/**
     * Not interested in scene addition.
     */
	@Override
    public void objectAdded(ObjectSceneEvent objectsceneevent, Object obj) {}

	/**
	 * Not interested in object removal if the object is not the cached edge.
	 * If it is cached, need to clear any retained state
     */
	@Override
    public void objectRemoved(ObjectSceneEvent objectsceneevent, Object obj)
    { 
    	// Identity test against the cached edge model. Any other removed object is ignored.
    	if( obj == iPrevEdge )
    	{
    		clearPrevious();
    	}
    }

	/**
     * Not interested in object state changed.
     */
	@Override
    public void objectStateChanged(ObjectSceneEvent objectsceneevent, Object obj, ObjectState objectstate, ObjectState objectstate1) {}

	/**
     * Not interested in selection changes.
     */
	@Override
    public void selectionChanged(ObjectSceneEvent objectsceneevent, Set<Object> set, Set<Object> set1) {}

	/**
     * Not interested in hover changes.
     */
	@Override
    public void hoverChanged(ObjectSceneEvent objectsceneevent, Object obj, Object obj1) {}

	/**
	 * Sets the enabled status for this action. Clears any previous
	 * hover state when disabled.
	 * 
	 * @param enabled
	 *            The enabled status.
	 */
    public void setEnabled(boolean enabled)
    {
    	iEnabled = enabled;
    	// Disabling also hides any label the action had shown.
    	if( !iEnabled )
    		clearPrevious();
    }
}
