/*
 * Workflow node for the data-splitter construct, with optional page grouping by regular
 * expression. When grouping is on, toXML registers a filter resource holding the pattern with the
 * resource manager and writes only a reference to it into the action element. fromXML follows that
 * reference back through the manager. The setters fire no events.
 */
package com.dorviza.wf.editor2.model;

import org.jdom.Element;

public class WFE_TDataSplitter extends WFE_TWFNode
	{
	// Samples for regexp
	public static final String[] REGEXP_SAMPLES = new String[]
		{
		"(.*)",
		".*_pag([0-9]+).*?"
		};
	
	// Split page group
	private boolean mGroupViaRegexp = false;
	/**
	 * New splitters start with the first sample pattern, even while grouping is off.
	 */
	private String mGroupRegexp = REGEXP_SAMPLES[0];
	
	public Element toXML(WFE_IResourceManager resourceManager)
		{
		Element state = super.toXML(resourceManager);
		Element action = state.getChild("action");
		action.setAttribute("class", "wfconstruct-datasplitter");
	
		// Page group
		if (mGroupViaRegexp)
			{
			// Filter explaining how to do the page-grouping
			Element myfilter = new Element("resource");
			Element filtertype = new Element("filter");
			filtertype.setAttribute("type", "groupperregexp");
			Element regexp = new Element("regexp");
			regexp.setText(mGroupRegexp);
			filtertype.addContent(regexp);
			myfilter.addContent(filtertype);
			// The returned reference is the text that fromXML later resolves through getResource,
			// so loading needs a manager that holds the same resources.
			String resourceRef = resourceManager.addResource(this, myfilter);
			
			// Filter referencing that filter
			Element action_filter = new Element("filter");
			Element ref = new Element("resourceref");
			ref.setText(resourceRef);
			action_filter.addContent(ref);
			action.addContent(action_filter);
			}
		
		return state;
		}

	public void fromXML(Element stateElm, WFE_IResourceManager resourceManager)
		{
		super.fromXML(stateElm, resourceManager);
		
		// Initialize defaults
		mGroupViaRegexp = false;
		// Resetting first stops values from an earlier load from surviving. With no filter, the
		// pattern is cleared rather than set to the first sample.
		mGroupRegexp = "";
		
		// Page Group
		Element actionElm = stateElm.getChild("action");
		Element actionFilterElm = actionElm.getChild("filter");
		if (actionFilterElm != null)
			{
			Element ref = actionFilterElm.getChild("resourceref");
			String refid = ref.getText();
			Element filter = resourceManager.getResource(refid).getChild("filter");
			String type = filter.getAttributeValue("type");
			// Only the first filter child of the action is read, and any other filter type leaves
			// grouping off.
			if ("groupperregexp".equals(type))
				{
				mGroupViaRegexp = true;
				mGroupRegexp = filter.getChild("regexp").getText();
				}
			}
		}

	public boolean isGroupViaRegexp()
		{ return mGroupViaRegexp; }
	public void setGroupViaRegexp(boolean v)
		{ mGroupViaRegexp = v; }

	public String getGroupRegexp()
		{ return mGroupRegexp; }
	public void setGroupRegexp(String v)
		{ mGroupRegexp = v; }

	
	public String getParamPanelClassName()
		{ return "com.dorviza.wf.editor2.param.WFE_TDataSplitterParamPanel"; }
	}
