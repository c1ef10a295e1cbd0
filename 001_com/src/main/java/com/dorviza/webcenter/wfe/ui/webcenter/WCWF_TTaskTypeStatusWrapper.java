/*
 * One task type status parsed from a task_type_status_view element. It holds the element's own id,
 * the name, status id and display order from the wc_status child, and the deleted flag from the
 * task_type_status child. Statuses sort by that display order and convert to workflow editor
 * output channels that carry the status id and name.
 */
package com.dorviza.webcenter.wfe.ui.webcenter;

import com.dorviza.wf.editor2.model.WFE_TChannel;
import com.dorviza.wf.editor2.model.WFE_TOutputChannel;

import java.io.Serializable;

import org.jdom.Element;

public class WCWF_TTaskTypeStatusWrapper implements Comparable<WCWF_TTaskTypeStatusWrapper>, Serializable
{
	public static final int sTypeOk = 0;
	public static final int sTypeWarning = 1;
	public static final int sTypeError = 2;
	
	/*
	<task_type_status_view id="00001_000018">
<task_type_status id="00001_000018">
	<display_order>1</display_order>
	<tasktype_id>00001_000011</tasktype_id>
	<deleted>0</deleted>
</task_type_status>
<wc_status id="00001_00000002">
	<status_name>Accepted</status_name>
	<display_order>2</display_order>
	<deleted>0</deleted>
</wc_status>
</task_type_status_view>

*/
	public WCWF_TTaskTypeStatusWrapper(Element el)
	{
		iID = el.getAttributeValue("id");
		// A missing wc_status or task_type_status child throws NullPointerException during
		// construction.
		iName = el.getChild("wc_status").getChildText("status_name");
		iStatusID = el.getChild("wc_status").getAttributeValue("id");
		// Order comes from the display_order of wc_status, not from that of task_type_status.
		iOrder = Integer.parseInt(el.getChild("wc_status").getChildText("display_order"));

		// TODO, the statuses should become operation with result codes. The task types should define the status names themselves. Currently we treat everything as "ok"
		iType = sTypeOk;

		// Only the exact text 1 marks a status as deleted.
		iIsDeleted = el.getChild("task_type_status").getChildText("deleted").equals("1");
	}

	public WFE_TOutputChannel getOutputChannel()
	{
		WFE_TOutputChannel oc = new WFE_TOutputChannel();
		oc.setID(iStatusID);
		oc.setName(iName);
		// iType is always sTypeOk after construction, so the OK branch is the one taken; any other
		// value sets no channel type.
		switch (iType)
		{
			case sTypeOk:
				oc.setType(WFE_TChannel.Type.OK);
				break;
			case sTypeWarning:
				oc.setType(WFE_TChannel.Type.WARNING);
				break;
			case sTypeError:
				oc.setType(WFE_TChannel.Type.ERROR);
				break;
		}
		return oc;
	}

	public String getID()
	{
		return iID;
	}
	
	public String getStatusID()
	{
		return iStatusID;
	}
	
	public String getName()
	{
		return iName;
	}
	
	public int getOrder()
	{
		return iOrder; 
	}
	
	public int getType()
	{
		return iType;
	}
	
	
	public boolean isDeleted()
	{
		return iIsDeleted;
	}

	public int compareTo(WCWF_TTaskTypeStatusWrapper o) 
	{
		// Ascending by display order; for example, orders 1 and 3 give -2.
		return iOrder - o.getOrder();
	}
	
	private String iID;
	private String iStatusID;
	private String iName;
	private int iType;
	private boolean iIsDeleted;
	private int iOrder;
}
