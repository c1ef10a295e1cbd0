/*
 * Builds the widget for each editor model by reflection. Each typed create method hands the model
 * to one shared helper and casts its result to the widget type the caller expects. The helper
 * loads the class the model names, using the model's own class loader, and calls a public
 * one-argument constructor whose parameter type accepts the given scene.
 */
package com.dorviza.wf.editor2;

import com.dorviza.wf.editor2.model.WFE_IEdge;
import com.dorviza.wf.editor2.model.WFE_IElement;
import com.dorviza.wf.editor2.model.WFE_INode;
import com.dorviza.wf.editor2.model.WFE_IPin;
import com.dorviza.wf.editor2.model.WFE_TFeedback;
import com.dorviza.wf.editor2.model.WFE_TOperation;
import com.dorviza.wf.editor2.model.WFE_TStickyNote;
import com.dorviza.wf.editor2.widget.WFE_IEdgeWidget;
import com.dorviza.wf.editor2.widget.WFE_INodeWidget;
import com.dorviza.wf.editor2.widget.WFE_IPinWidget;
import com.dorviza.wf.editor2.widget.WFE_IWidgetFactory;
import com.dorviza.wf.editor2.widget.WFE_TFeedbackWidget;
import com.dorviza.wf.editor2.widget.WFE_TOperationWidget;
import com.dorviza.wf.editor2.widget.WFE_TStickyNoteWidget;

import java.lang.reflect.Constructor;

import org.netbeans.api.visual.widget.Scene;

/**
 * Creates for each model the widget of the class that the model names in getWidgetClassName().
 * The widget class has a public constructor taking the scene (or a subclass of Scene).
 */
public class WFE_TDefaultWidgetFactory implements WFE_IWidgetFactory {

	public WFE_INodeWidget createNodeWidget(WFE_INode inNode, Scene inScene) throws Throwable {
		// A null from the helper passes through the cast, so callers get null when the model names
		// no widget class; an instance of another type fails here with a ClassCastException.
		return (WFE_INodeWidget) createWidget(inNode, inScene);
	}

	public WFE_IPinWidget createPinWidget(WFE_IPin inPin, Scene inScene) throws Throwable {
		return (WFE_IPinWidget) createWidget(inPin, inScene);
	}

	public WFE_IEdgeWidget createEdgeWidget(WFE_IEdge inEdge, Scene inScene) throws Throwable {
		return (WFE_IEdgeWidget) createWidget(inEdge, inScene);
	}

	public WFE_TFeedbackWidget createFeedbackWidget(WFE_TFeedback inFeedback, Scene inScene) throws Throwable {
		return (WFE_TFeedbackWidget) createWidget(inFeedback, inScene);
	}

	public WFE_TOperationWidget createOperationWidget(WFE_TOperation inOperation, Scene inScene) throws Throwable {
		return (WFE_TOperationWidget) createWidget(inOperation, inScene);
	}

	public WFE_TStickyNoteWidget createStickyNoteWidget(WFE_TStickyNote inStickyNote, Scene inScene) throws Throwable {
		return (WFE_TStickyNoteWidget) createWidget(inStickyNote, inScene);
	}

	/**
	 * @return the widget, or <code>null</code> when the model names no widget class
	 */
	private Object createWidget(WFE_IElement inModel, Scene inScene) throws Throwable {
		String className = inModel.getWidgetClassName();
		if (className == null)
			return null;
		// Loading through the model's class loader finds widget classes that sit beside the
		// model's class.
		Class<?> cl = Class.forName(className, true, inModel.getClass().getClassLoader());
		// Takes the first fitting constructor in the order getConstructors returns; constructors
		// with any other number of parameters are skipped.
		for (Constructor<?> c : cl.getConstructors()) {
			Class<?>[] types = c.getParameterTypes();
			// isInstance tests the actual scene object, so a constructor declared for Scene fits
			// any scene, while one declared for a subclass fits only scenes of that subclass.
			if (types.length == 1 && types[0].isInstance(inScene))
				return c.newInstance(inScene);
		}
		// Reached only when no constructor fits; the message is the widget class name followed by
		// the scene's class name in parentheses.
		throw new NoSuchMethodException(className + "(" + inScene.getClass().getName() + ")");
	}
}
