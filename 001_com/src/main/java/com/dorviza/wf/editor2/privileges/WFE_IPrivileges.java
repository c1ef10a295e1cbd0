/*
 * Lets editor code ask whether workflow structure or parameter edits are permitted.
 */
package com.dorviza.wf.editor2.privileges;

public interface WFE_IPrivileges
{
	public abstract boolean areWorkflowStructureChangesAllowed();
	public abstract boolean areParameterChangedAllowed();
};
