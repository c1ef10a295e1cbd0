/*
 * Base for context-menu actions on elements that also receive item state changes. While the ignore
 * flag is set, setEnabled calls are dropped, which freezes the enabled state.
 */
package com.dorviza.wf.editor2.model;

import java.awt.event.ItemListener;

import javax.swing.AbstractAction;

public abstract class WFE_IContextAction extends AbstractAction implements ItemListener {
    
    private boolean iIgnored = false;
    
    public WFE_IContextAction() {
        // do nothing
    }
    
    @Override
    public void setEnabled(boolean b) {
        if (!iIgnored)
            super.setEnabled(b);
    }

    public void setIgnored(boolean b) {
        this.iIgnored=b;
    }

    /**
     * Default: no toggle state for any element.
     */
    public Boolean getToggleValue(WFE_IElement e) {
        return null;
    }

    public abstract boolean isMultipleSelectionSupported();
}
