/*
 * Table model that holds task proxies in a single column, where each row's value is the proxy
 * itself. Rows come from a ticket monitor. setTasks refills them from the monitor's global
 * tickets, setAutomaticTasks appends to them, and setWorkflowNodes replaces them with one proxy
 * per application type. Each change fires a full data-changed event. dispose drops the monitor
 * reference, and finalize asserts that dispose was called first.
 */
package com.dorviza.webcenter.wfe.ui.list;

import com.dorviza.webcenter.wfe.ui.wfeditor.WCWF_ITaskProxy;
import com.dorviza.wf.ui.WCWF_TApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

public class WCWF_TTicketTableModel extends AbstractTableModel
{

	private WCWF_TTicketMonitor mTicketMonitor;
	

	private ArrayList<WCWF_ITaskProxy> mTickets;

	public WCWF_TTicketTableModel(WCWF_TTicketMonitor inTicketMonitor) 
	{
		mTicketMonitor = inTicketMonitor;
		mTickets = new ArrayList<WCWF_ITaskProxy>();
	}

	public void clearTasks()
	{
		// Matches are collected first and removed in one pass, so the list is not changed while it
		// is being indexed; only monitor TaskProxy entries are removed and other proxies stay.
		Vector v = new Vector();
		
		for(int i = 0; i < mTickets.size(); i++)
		{
			Object object = mTickets.get(i);
			if(object instanceof WCWF_TTicketMonitor.TaskProxy)
			{
				v.add(object);
			}
		}
		
		mTickets.removeAll(v);
	}

	public void setTasks(Vector<?> inTasks)
	{
		setTasks(inTasks,false);
	}

	public void setTasks(Vector<?> inTasks, boolean force)
	{
		clearTasks();
		mTickets.ensureCapacity(inTasks.size()); 
		mTickets.ensureCapacity(mTicketMonitor.getGlobalTickets(force).size());
		// The force flag reaches the monitor only in the capacity call above; this loop fetches
		// with false.
		for (WCWF_ITaskProxy ticket : mTicketMonitor.getGlobalTickets(false))
		{
			mTickets.add(ticket);
		}
		fireTableDataChanged();
	}
	
	public void setAutomaticTasks(WCWF_ITaskProxy[] inTasks)
	{
		mTickets.addAll(Arrays.asList(inTasks));
		fireTableDataChanged();
	}

	/**
	 * decorates a list of WorkflowNodes 
	 */
	public void setWorkflowNodes(WCWF_TApplication[] inWorkflowNodes)
	{
		// Unlike setTasks, this clears every entry, including proxies that are not monitor
		// TaskProxy instances.
		mTickets.clear();
		for (WCWF_TApplication workflowControl : inWorkflowNodes)
		{
			mTickets.add(mTicketMonitor.getTicketProxy(workflowControl.getType()));
		}
		fireTableDataChanged();
	}

	public int getRowCount()
	{
		return mTickets.size();
	}

	public int getColumnCount()
	{
		return 1;
	}

	public Object getValueAt(int rowIndex, int columnIndex) 
	{
		// columnIndex is not used, so with a single column every cell is the row's proxy.
		return mTickets.get(rowIndex);
	}
	

	public void dispose()
	{
		if(mTicketMonitor != null)
		{
			mTicketMonitor = null;
		}
	}
	
	@Override
	protected void finalize() throws Throwable 
	{
		if(mTicketMonitor != null)
		{
			// The assertion fires only when assertions are enabled; either way the model then
			// disposes itself here.
			assert(false): "The WCWF_TTicketTableModel should always be disposed";
			dispose();
		}
		super.finalize();
	}	
}
