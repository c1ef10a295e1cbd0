package com.dorviza.wf.editor2.widget;

import com.dorviza.wf.editor2.model.WFE_TOutputChannel;

/**
 * Placeholder output channel that can only act as an edge source.
 *
 */
class WFE_TGhostOutputChannel extends WFE_TOutputChannel {
    public WFE_TGhostOutputChannel() {
        setName("OK");
        setID("@gost");
    }

    /**
     * Always a source and never a target, so edges can start here but never end here.
     */
    @Override
    public boolean isPotentialEdgeSource() {
        return true;
    }

    @Override
    public boolean isPotentialEdgeTarget() {
        return false;
    }
}
