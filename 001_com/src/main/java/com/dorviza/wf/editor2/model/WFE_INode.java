package com.dorviza.wf.editor2.model;

/**
 * an extended WFE_IElement
 *
 */
public abstract class WFE_INode extends WFE_IElement {

    /**
    Sets the feedback from workflow execution on this node.
    <p>
        
     @param inFeedback The feedback.
     */

    public abstract void setFeedback (WFE_TFeedback inFeedback);
    
    /**
     * Counterpart of setFeedback; where the feedback is kept is left to subclasses.
     */
    public abstract WFE_TFeedback getFeedback ();

}
