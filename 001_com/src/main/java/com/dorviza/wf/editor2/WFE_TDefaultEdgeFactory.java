package com.dorviza.wf.editor2;

import com.dorviza.wf.editor2.model.WFE_IEdge;
import com.dorviza.wf.editor2.model.WFE_IEdgeFactory;

/**
 * Creates an edge of the class that the source pin asks for.
 */
public class WFE_TDefaultEdgeFactory implements WFE_IEdgeFactory {

	public WFE_IEdge createEdge(Class<? extends WFE_IEdge> edgeClass) throws Throwable {
		// The edge class needs an accessible no-argument constructor. Any failure is thrown to the
		// caller.
		return edgeClass.getDeclaredConstructor().newInstance();
	}
}
