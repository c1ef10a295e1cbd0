package com.dorviza.wf.editor2.model;

/**
 * A pin is a connection point of an edge, such as an input or output
 * channel of a node.<br>
 * 
 */

abstract public class
WFE_IPin extends WFE_IElement {

    public WFE_IPin () {
    }

    /**
	 * Whether this pin can be the source of an WFE_IEdge.
	 * 
	 * @return true if it can be the source
	 */
    public abstract boolean isPotentialEdgeSource ();

    /**
	 * Whether this pin can be the target of an WFE_IEdge.
	 * 
	 * @return true if it can be the target
	 */
    public abstract boolean isPotentialEdgeTarget ();

    /**
	 * Gets the corresponding edge type.
	 * 
	 * @return the edge type
	 */
    public abstract Class<? extends WFE_IEdge> getCorrespondingEdgeType ();

    /**
     * Subclasses keep the feedback; WFE_TChannel fires a feedback property change on every set.
     */
    public abstract void setFeedback (WFE_TFeedback inFeedback);

    public abstract WFE_TFeedback getFeedback ();
}
