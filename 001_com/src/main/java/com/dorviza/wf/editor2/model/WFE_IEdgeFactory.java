/*
 * Creates an edge instance of a requested edge class; creation may throw.
 */
package com.dorviza.wf.editor2.model;

public interface
WFE_IEdgeFactory{

    public WFE_IEdge
        createEdge (Class< ? extends WFE_IEdge> inClass) throws Throwable;
}
