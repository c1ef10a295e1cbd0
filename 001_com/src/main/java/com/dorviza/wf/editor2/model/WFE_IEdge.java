/*
 * Abstract base for edge model elements, adding nothing to WFE_IElement.
 */
package com.dorviza.wf.editor2.model;

public abstract class
WFE_IEdge extends WFE_IElement{

    public
    WFE_IEdge (){

    }
}
