/*
 * Privileges used while monitoring a workflow. Structure changes are never allowed. Parameter
 * changes are allowed only while the monitored workflow is not a referenced one. The flag can be
 * set at construction, copied from another instance, or changed later through the setter.
 */
package com.dorviza.wf.editor2.privileges;

public class WFE_TMonitorPrivileges implements WFE_IPrivileges 
{
	private boolean mMonitoringReferencedWorkflow = false;
	
	public WFE_TMonitorPrivileges ()
	{
		this (false);
	}
	
	public WFE_TMonitorPrivileges (boolean monitoringReferencedWorkflow)
	{
		mMonitoringReferencedWorkflow = monitoringReferencedWorkflow;
	}
	
	/**
	 * Copies only the referenced-workflow flag; passing null throws a NullPointerException on the
	 * field access.
	 */
	public WFE_TMonitorPrivileges (WFE_TMonitorPrivileges monitoringPrivileges)
	{
		mMonitoringReferencedWorkflow = monitoringPrivileges.mMonitoringReferencedWorkflow;
	}
	
	public void setMonitoringReferencedWorkflow (boolean referenced)
	{
		mMonitoringReferencedWorkflow = referenced;
	}
	
	public boolean isMonitoringReferencedWorkflow ()
	{
		return mMonitoringReferencedWorkflow;
	}

	@Override
	public boolean areWorkflowStructureChangesAllowed () 
	{
		return false;
	}

	@Override
	public boolean areParameterChangedAllowed () 
	{
		return !isMonitoringReferencedWorkflow ();
	}

}
