/*
 * Workflow node for the data-collector construct, which adds an error output and an error policy
 * to the generic node. The policy controls whether that error output is visible. It is written as
 * an errorpolicy child of the action element and read back from there.
 */
package com.dorviza.wf.editor2.model;

import org.jdom.Element;

public class WFE_TDataCollector extends WFE_TWFNode
	{
	public static final String ERROR_POLICY_FAIL = "failonerrors";
	public static final String ERROR_POLICY_IGNORE = "ignoreerrors";
	
	private String iErrorPolicy = ERROR_POLICY_FAIL;
	
	public WFE_TDataCollector()
		{
		super();
		
		// Every collector has this Error output; policies only show or hide it and never remove
		// it.
		WFE_TOutputChannel outCh = new WFE_TOutputChannel();
		outCh.setID("Error");
		outCh.setName("");
		outCh.setType(WFE_TChannel.Type.ERROR);
		addOutputChannel(outCh);
		}

	public void setErrorPolicy(String v)
		{
		iErrorPolicy = v;
		// Hide the error output channel if there cannot be errors
		getOutputChannel("Error").setVisible(ERROR_POLICY_FAIL.equals(v));
		}

	public String getErrorPolicy()
		{ return iErrorPolicy; }

	
	public Element toXML(WFE_IResourceManager resourceManager)
		{
		// Relies on the parent writing an action child, which is extended here rather than
		// replaced.
		Element state = super.toXML(resourceManager);
		Element action = state.getChild("action");
		action.setAttribute("class", "wfconstruct-datacollector");
		
		Element errorPolicy = new Element("errorpolicy");
		errorPolicy.setText(iErrorPolicy);
		action.addContent(errorPolicy);
		
		return state;
		}
	

	public String getParamPanelClassName()
		{
		return "com.dorviza.wf.editor2.param.WFE_TDataCollectorParamPanel";
		}

	public void fromXML(Element stateElm, WFE_IResourceManager resourceManager)
		{
		super.fromXML(stateElm, resourceManager);
		
		// Set ErrorPolicy
		try
			{
			Element actionElm = stateElm.getChild("action");
			String errorPolicy = actionElm.getChildText("errorpolicy");
			// A missing errorpolicy child falls back to failonerrors. A missing action element
			// throws NullPointerException, which is swallowed below and leaves the policy and
			// channel visibility unchanged.
			setErrorPolicy(errorPolicy != null ? errorPolicy : ERROR_POLICY_FAIL);
			}
		catch (NullPointerException ex)
			{}
		
		}
	}
