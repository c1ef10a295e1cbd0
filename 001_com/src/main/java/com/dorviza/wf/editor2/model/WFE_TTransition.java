/*
 * Edge type that the channels name as their edge type, drawn by the transition widget.
 */
package com.dorviza.wf.editor2.model;

public class WFE_TTransition extends WFE_IEdge{
	
	
	public WFE_TTransition(){
		super();
	}

	//----------------------------------
	// Getters
	//----------------------------------
	
	@Override
	public String getWidgetClassName(){
		return "com.dorviza.wf.editor2.widget.WFE_TTransitionWidget";
	}

}
