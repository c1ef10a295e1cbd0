/*
 * Fallback view options in which the operation queue is never collapsed.
 */
package com.dorviza.wf.editor2.graph;

import com.dorviza.wf.editor2.WFE_IViewOptions;

class WFE_TDefaultViewOptions implements WFE_IViewOptions {

    public boolean isOperationQueueCollapsed() {
        return false;
    }

}
