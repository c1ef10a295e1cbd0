/*
 * Monitor-mode privileges that always refuse workflow structure changes and allow parameter
 * changes only while no referenced workflow is being monitored.
 */
package com.dorviza.wf.editor2.privileges;

public class WFE_TMonitorPrivileges implements WFE_IPrivileges
{	
	private boolean mMonitoringReferencedWorkflow = false;

	public WFE_TMonitorPrivileges()
	{
		this(false);
	}
	public WFE_TMonitorPrivileges(boolean inMonitoringReferencedWorkflow)
	{
		mMonitoringReferencedWorkflow = inMonitoringReferencedWorkflow;
	}
	/**
	 * Copies just the referenced-workflow flag, the only state this class holds.
	 */
	public WFE_TMonitorPrivileges (WFE_TMonitorPrivileges inOther)
	{
		mMonitoringReferencedWorkflow = inOther.mMonitoringReferencedWorkflow;
	}
	
	public void setMonitoringReferencedWorkflow( boolean inMonitoringReferencedWorkflow )
	{
		mMonitoringReferencedWorkflow = inMonitoringReferencedWorkflow;
	}
	public boolean isMonitoringReferencedWorkflow()
	{
		return mMonitoringReferencedWorkflow;
	}

	public boolean areWorkflowStructureChangesAllowed()
	{
		return false;
	}

	/**
	 * The default constructor leaves the flag false, so parameter changes start out allowed until
	 * setMonitoringReferencedWorkflow(true) is called.
	 */
	public boolean areParameterChangedAllowed()
	{
		return !isMonitoringReferencedWorkflow();
	}
};
