/*
 * Fallback privileges that permit everything: workflow structure changes and parameter changes are
 * always reported as allowed.
 */
package com.dorviza.wf.editor2.graph;

import com.dorviza.wf.editor2.privileges.WFE_IPrivileges;

class WFE_TDefaultPrivileges implements WFE_IPrivileges{

    public boolean areWorkflowStructureChangesAllowed() {
        return true;
    }
    public boolean areParameterChangedAllowed() {
        return true;
    }
}
