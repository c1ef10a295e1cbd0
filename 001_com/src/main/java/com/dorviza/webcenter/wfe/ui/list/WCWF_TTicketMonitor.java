/*
 * Supplies the task proxies that the ticket list shows, drawn from two sources: task types fetched
 * through the application handler's actions, wrapped as TaskProxy, and workflow applications,
 * wrapped as WorkflowControlTaskProxy. Both collections are built on first request and cached in
 * maps. getTicketProxy searches the application collection when the handler knows the ID as an
 * application, and the task collection otherwise. Task proxies are reused per wrapper through
 * mTaskProxies.
 */
package com.dorviza.webcenter.wfe.ui.list;

import com.dorviza.webcenter.wfe.shared.Loc;
import com.dorviza.webcenter.wfe.ui.WCWF_IViewContext;
import com.dorviza.webcenter.wfe.ui.webcenter.WCWF_TTaskTypeViewWrapper;
import com.dorviza.webcenter.wfe.ui.wfeditor.WCWF_ITaskProxy;
import com.dorviza.wf.ui.WCWF_TApplication;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.ImageIcon;

public class WCWF_TTicketMonitor
{
	private HashMap<String, WCWF_ITaskProxy> mGlobalTickets;
	private HashMap<String, WCWF_ITaskProxy> mWorkfowControls;
	/**
	 * Holds one proxy per wrapper and keeps it across refetches, so a rebuilt task map reuses
	 * existing proxy objects for equal wrappers.
	 */
	private HashMap<WCWF_TTaskTypeViewWrapper, TaskProxy> mTaskProxies = new HashMap<WCWF_TTaskTypeViewWrapper, TaskProxy>();
	private WCWF_IViewContext iContext;

	/**
	 * Creates a new monitor on every call rather than returning a shared one. If construction
	 * throws, the stack trace is printed and null is returned.
	 */
	public static synchronized WCWF_TTicketMonitor getRegisteredInstance(WCWF_IViewContext context)
	{
		WCWF_TTicketMonitor monitor = null;
		try {
			monitor = new WCWF_TTicketMonitor(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return monitor;
	}

	public WCWF_TTicketMonitor(WCWF_IViewContext context)
	{
		iContext = context;
	}
	
	public Collection<WCWF_ITaskProxy> getGlobalTickets()
	{
		return getGlobalTickets(false);
	}
	
	/**
	 * Fetches the map on first use or when force is true. If fetching throws, an empty list is
	 * returned and the earlier cached map, which may be null, stays in place. The returned
	 * collection is a view of the cached map.
	 */
	public Collection<WCWF_ITaskProxy> getGlobalTickets(boolean force)
	{
		if ((mGlobalTickets == null) || force)
		{
			try
			{
				mGlobalTickets = retrieveGlobalTickets(false);
			} catch (Exception e) {
				e.printStackTrace();
				return new ArrayList<WCWF_ITaskProxy>();
			}
		}
		return mGlobalTickets.values();
	}

	/**
	 * Built once from the applications the handler reports, keyed by application type; later calls
	 * return the same values without asking the handler again. If two applications share a type,
	 * only the later proxy is kept.
	 */
	public Collection<WCWF_ITaskProxy> getWorkflowControls()
	{
		if (mWorkfowControls == null)
		{
			WCWF_TApplication[] workflowControls = iContext.getApplicationHandler().getApplications(false);
			mWorkfowControls = new HashMap<String, WCWF_ITaskProxy>(workflowControls.length);
			for (WCWF_TApplication workflowControl : workflowControls)
			{
				mWorkfowControls.put(workflowControl.getType(), new WorkflowControlTaskProxy(workflowControl.getType()));
			}
		}
		return mWorkfowControls.values();
	}

	/**
	 * Null or empty IDs give null. An ID the application handler knows is looked up among workflow
	 * controls, and any other ID among global tickets, whose keys are task type names. The getter
	 * calls fill the caches before the lookup.
	 */
	public WCWF_ITaskProxy getTicketProxy(String inID)
	{
		if ((inID == null) || (inID.length() == 0))
		{
			return null;
		} else if (iContext.getApplicationHandler().getApplication(inID) != null) {
			getWorkflowControls();
			if (mWorkfowControls != null)
			{
				return mWorkfowControls.get(inID);
			}
			return null;
		}
		getGlobalTickets();
		if (mGlobalTickets != null)
		{
			return mGlobalTickets.get(inID);
		}
		return null;
	}

	private HashMap<String, WCWF_ITaskProxy> retrieveGlobalTickets(boolean force) throws Exception
	{
		Vector<WCWF_TTaskTypeViewWrapper> tasks = iContext.getApplicationHandler().iActions.getAllActions(force);
		HashMap<String, WCWF_ITaskProxy> tickets = new HashMap<String, WCWF_ITaskProxy>();
		
		for(int index=0;index<tasks.size();index++)
		{
			WCWF_TTaskTypeViewWrapper task=tasks.get(index);
			// The key is the task type name, so when two tasks share a name only the later one
			// remains.
			tickets.put(task.getTaskType().getName(), getTaskProxy(task));
		}
		return tickets;
	}

	private TaskProxy getTaskProxy(WCWF_TTaskTypeViewWrapper inWrapper)
	{
		TaskProxy taskProxy = mTaskProxies.get(inWrapper);
		if (taskProxy == null)
		{
			taskProxy = new TaskProxy(inWrapper);
			mTaskProxies.put(inWrapper, taskProxy);
		}
		
		return taskProxy;
	}

	/**
	 * Adapts a task type wrapper. Icon, ID and name are read from the wrapper on every call, while
	 * the category ID is fixed to "wctasks".
	 */
	public static class TaskProxy implements WCWF_ITaskProxy
	{
		private static final long serialVersionUID = 1L;
		private WCWF_TTaskTypeViewWrapper mTaskWrapper;
		private String mCategoryName;
		
		public TaskProxy(WCWF_TTaskTypeViewWrapper inWrapper)
		{
			mTaskWrapper = inWrapper;
		}
		
		public WCWF_TTaskTypeViewWrapper getTaskWrapper()
		{
			return mTaskWrapper;
		}
		
		public ImageIcon getIcon()
		{
			return mTaskWrapper.getImageIcon();
		}
		
		public ImageIcon getSmallIcon()
		{
			return mTaskWrapper.getSmallImageIcon();
		}
		
		public String getID()
		{
			return mTaskWrapper.getTaskType().getID();
		}
		
		public String getName()
		{
			return mTaskWrapper.getTaskType().getName();
		}
		
		public String getCategoryID()
		{
			return "wctasks";
		}
		
		@Override
		public String getCategoryName()
		{
			// The translation is looked up once and then cached.
			if(mCategoryName==null)
			{
				mCategoryName=Loc.translate("wctasks");
			}
			return mCategoryName;
		}
		
		public String getDefaultTicketID()
		{
			return null;
		}
		
		public boolean isDeprecated()
		{
			boolean deprecated=false;
			
				return deprecated;
			
		}
	}
	
	/**
	 * Holds only the application ID and looks up the application through the handler on every
	 * call, so its values follow the handler's current state. Icon, small icon and category
	 * getters return null when the application is not found.
	 */
	private class WorkflowControlTaskProxy implements WCWF_ITaskProxy
	{
		private static final long serialVersionUID = 1L;
		private String mTaskID;
		private String mCategoryName;
		
		public WorkflowControlTaskProxy(String inTaskID)
		{
			mTaskID = inTaskID;
		}
		
		public ImageIcon getIcon()
		{
			ImageIcon icon = null;
			
			WCWF_TApplication app = iContext.getApplicationHandler().getApplication(mTaskID);
			if (app!=null)
			{
				icon = app.getIcon();
			}
			
			return icon;
		}
		
		public ImageIcon getSmallIcon()
		{
			ImageIcon icon = null;
			
			WCWF_TApplication app = iContext.getApplicationHandler().getApplication(mTaskID);
			if (app!=null)
			{
				icon = app.getSmallIcon();
			}
			
			return icon;
			
		}
		
		public String getID()
		{
			return mTaskID;
		}
		
		public String getName()
		{
			return iContext.getApplicationHandler().getApplication(mTaskID).getLocalizedName();
		}
		
		public String getCategoryID()
		{
			String category = null;
			
			WCWF_TApplication app = iContext.getApplicationHandler().getApplication(mTaskID);
			if (app!=null)
			{
				category = app.getCategory();
			}
			
			return category;
		}
		
		@Override
		public String getCategoryName()
		{
			// The value is cached only once it has been found; while the application is missing,
			// each call looks it up again.
			if (mCategoryName == null)
			{
				WCWF_TApplication app = iContext.getApplicationHandler().getApplication(mTaskID);
				if (app!=null)
				{
					mCategoryName = app.getLocalizedCategory();
				}
			}
			return mCategoryName;
		}
		
		public String getDefaultTicketID()
		{
			// Returns the control's own ID as its default ticket ID.
			return getID();
		}
		
		public boolean isDeprecated()
		{
			return false;
		}
	}
}
