/*
 * Builds an array of specification wrappers from a specification list element, one per
 * task_type_specification_view child. Each spec is paired with an attribute that the actions
 * object creates from that view's attribute child. A null element gives an empty array, so
 * getSpecs never returns null.
 */
package com.dorviza.webcenter.wfe.ui.webcenter;

import com.dorviza.webcenter.wfe.ui.list.WCWF_TActions;
import com.dorviza.wf.route.WCWF_TProjectAttributeWrapper;

import java.io.Serializable;
import java.util.List;

import org.jdom.Element;

public class WCWF_TTaskTypeSpecificationViewWrapper implements Serializable
{
	
//		<task_type_specification_view id="00001_000202">
//		<attribute id="00001_0000200033">
//			<name>slahoekslatrechts</name>
//		</attribute>
//		<task_type_specification id="00001_000202">
//			<executionroute_specification_id>00001_0000200033</executionroute_specification_id>
//			<display_name></display_name>
//			<applies_to_input>0</applies_to_input>
//			<display_order>0</display_order>
//			<deleted>0</deleted>
//			<is_required>0</is_required>
//		</task_type_specification>
//		</task_type_specification_view>
	
	public WCWF_TTaskTypeSpecificationViewWrapper(Element el, WCWF_TActions actions)
	{
		if(el != null)
		{
			List<Element> children = el.getChildren("task_type_specification_view");
			iSpecs = new WCWF_TTaskTypeSpecificationWrapper[children.size()];
			actions.getAttributes();
			for(int i = 0; i < children.size(); i++)
			{
				Element child = children.get(i);
				Element attChild = child.getChild("attribute");
				Element specChild = child.getChild("task_type_specification");
				
				WCWF_TProjectAttributeWrapper att = actions.createAttribute(attChild);
	
				// Array positions follow the order of the children in the XML.
				iSpecs[i] = new WCWF_TTaskTypeSpecificationWrapper(specChild, att);
			}
			
		}
		else
		{
			iSpecs = new WCWF_TTaskTypeSpecificationWrapper[0];
		}
	}
	
	public WCWF_TTaskTypeSpecificationWrapper[] getSpecs()
	{
		return iSpecs;
	}
	

	/**
	 * Package-private, so classes in this package can read the array directly as well as through
	 * getSpecs.
	 */
	WCWF_TTaskTypeSpecificationWrapper[] iSpecs;
}
