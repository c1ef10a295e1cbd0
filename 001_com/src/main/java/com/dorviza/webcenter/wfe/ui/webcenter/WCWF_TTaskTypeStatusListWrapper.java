/*
 * Task type status list parsed from a status_list element, with one status wrapper per
 * task_type_status_view child, sorted by wc_status display order. Completion statuses are found
 * lazily and cached: the status with one fixed ID, plus every status with a higher order when
 * forced. Progress is a status's position in the sorted list divided by the number of
 * non-completion statuses plus one.
 */
package com.dorviza.webcenter.wfe.ui.webcenter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jdom.Element;

public class WCWF_TTaskTypeStatusListWrapper implements Serializable
{
	/*
	 * <status_list>	<task_type_status_view id="00001_000018">
<task_type_status id="00001_000018">
<display_order>1</display_order>	<tasktype_id>00001_000011</tasktype_id>
<deleted>0</deleted>
</task_type_status><wc_status id="00001_00000002">
<status_name>Accepted</status_name>
<display_order>2</display_order>
<deleted>0</deleted>
</wc_status>
</task_type_status_view>
	 */
	
	public WCWF_TTaskTypeStatusListWrapper(Element el)
	{
		List<Element> statusses = el.getChildren("task_type_status_view");
		iStatusses = new ArrayList<WCWF_TTaskTypeStatusWrapper>();
		
		for (int i = 0; i < statusses.size(); i++)
		{
			WCWF_TTaskTypeStatusWrapper status = new WCWF_TTaskTypeStatusWrapper(statusses.get(i));
			iStatusses.add(status);
		}
		
		// Sorting by order here gives list positions their meaning in getProgress and
		// getCompletionStatusses.
		Collections.sort(iStatusses);
	}
	
	private ArrayList<WCWF_TTaskTypeStatusWrapper> iStatusses;
	public ArrayList<WCWF_TTaskTypeStatusWrapper> getStatusses()
	{
		return iStatusses;
	}
	
	private ArrayList<WCWF_TTaskTypeStatusWrapper> iCompletionStatusses;
	
	public boolean isCompletionStatus(WCWF_TTaskTypeStatusWrapper status)
	{
		return getCompletionStatusses().contains(status);
	}

	public boolean isCompletionStatus(String status)
	{
		// Calls the getter before reading the field, so the cache is filled first.
		for(int i = 0; i < getCompletionStatusses().size(); i++)
		{
			WCWF_TTaskTypeStatusWrapper wrap = iCompletionStatusses.get(i);
			if(wrap.getStatusID().equals(status))
			{
				return true;
			}
		}
		return false;
	}
	
	public boolean isCreatedStatus(String status)
	{
		// Compares against one fixed status ID; a null argument throws NullPointerException.
		return status.equals("00001_0000000001");
	}
	
	public boolean isCreatedStatus(WCWF_TTaskTypeStatusWrapper status)
	{
		return status.getStatusID().equals("00001_0000000001");
	}
	
	public WCWF_TTaskTypeStatusWrapper getStatusWrapper(String status)
	{
		for(int i = 0; i < iStatusses.size(); i++)
		{
			WCWF_TTaskTypeStatusWrapper wrap = iStatusses.get(i);
			if(wrap.getStatusID().equals(status))
			{
				return wrap;
			}
		}
		return null;
	}

	// Returns the relative progress of the specified task in a range from 0 to 100
	public int getProgress(WCWF_TTaskTypeStatusWrapper status)
	{
		// For example, five statuses with the fixed-ID status at index 3 and one after it give two
		// completion statuses and total 5 - 2 + 1 = 4; index 2 yields 200 / 4 = 50 and index 3
		// yields 75. A status not in the list has index -1, which gives a negative result.
		int i = iStatusses.indexOf(status);
		int total = iStatusses.size() - getCompletionStatusses().size() + 1;
		return (i * 100) / total;
	}

	// Returns the relative progress of the specified task in a range from 0 to 100
	public int getProgress(String status)
	{
		int total = iStatusses.size() - getCompletionStatusses().size() + 1;
		// Scanning stops after total entries, so a status past that point returns 0, the same as
		// one not found; with total 4, index 4 gives 0.
		for (int i = 0; i < total && i < iStatusses.size(); i++)
		{
			WCWF_TTaskTypeStatusWrapper wrap = iStatusses.get(i);
			if(wrap.getStatusID().equals(status))
			{
				return (i * 100) / total;
			}
		}
		return 0;
	}

	public ArrayList<WCWF_TTaskTypeStatusWrapper> getCompletionStatusses()
	{
		return getCompletionStatusses(true);
	}
	
	public ArrayList<WCWF_TTaskTypeStatusWrapper> getCompletionStatusses(boolean force)
	{
		// The list is built once, so force matters only on that first call; later calls return the
		// cached list whatever flag they pass.
		if(iCompletionStatusses == null)
		{
			iCompletionStatusses = new ArrayList<WCWF_TTaskTypeStatusWrapper>();

			int completedOrder = -1;

			for(int i = 0; i < iStatusses.size(); i++)
			{
				WCWF_TTaskTypeStatusWrapper status  = iStatusses.get(i);
				// Only the first status with this fixed ID is taken.
				if(status.getStatusID().equals("00001_0000000003"))
				{
					completedOrder = status.getOrder();
					iCompletionStatusses.add(status);
					break;
				}
			}

			// Without the fixed-ID status the cached list stays empty, so no status counts as a
			// completion status.
			if(completedOrder != -1)
			{
				for(int i = 0; i < iStatusses.size(); i++)
				{
					WCWF_TTaskTypeStatusWrapper status  = iStatusses.get(i);
					// Compares display orders, not list positions, so statuses with an order equal
					// to the fixed-ID status are not added.
					if(status.getOrder() > completedOrder  && force)
					{
						iCompletionStatusses.add(status);
					}
				}
			}
		}
		return iCompletionStatusses;
	}
}
