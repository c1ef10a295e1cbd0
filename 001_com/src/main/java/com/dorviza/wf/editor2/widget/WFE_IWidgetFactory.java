/*
 * Declares one creation method per kind of scene element, each taking the model object and the
 * scene the widget will live in and returning the matching widget type. Every method may throw any
 * Throwable, so callers have to catch broadly.
 */
package com.dorviza.wf.editor2.widget;

import com.dorviza.wf.editor2.model.WFE_IEdge;
import com.dorviza.wf.editor2.model.WFE_INode;
import com.dorviza.wf.editor2.model.WFE_IPin;
import com.dorviza.wf.editor2.model.WFE_TFeedback;
import com.dorviza.wf.editor2.model.WFE_TOperation;
import com.dorviza.wf.editor2.model.WFE_TStickyNote;

import org.netbeans.api.visual.widget.Scene;

/**
 * Factory class for creating customized widgets.
 */
public interface WFE_IWidgetFactory
{
	/**
	 * Node and pin widgets are returned as abstract base types, leaving the choice of concrete
	 * class to the implementation.
	 */
	public WFE_INodeWidget createNodeWidget(WFE_INode inNode, Scene inScene) throws Throwable;
	
	public WFE_IPinWidget createPinWidget(WFE_IPin inPin, Scene inScene) throws Throwable;
	
	public WFE_IEdgeWidget createEdgeWidget(WFE_IEdge inEdge, Scene inScene) throws Throwable;

	public WFE_TFeedbackWidget createFeedbackWidget(WFE_TFeedback inFeedback, Scene inScene) throws Throwable;

	public WFE_TOperationWidget createOperationWidget(WFE_TOperation inOperation, Scene inScene) throws Throwable;

	public WFE_TStickyNoteWidget createStickyNoteWidget(WFE_TStickyNote inStickyNote, Scene inScene) throws Throwable;
}
