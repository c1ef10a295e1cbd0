/*
 * A channel that can be the source of an edge but never its target; its edges are transitions,
 * drawn by the output channel widget.
 */
package com.dorviza.wf.editor2.model;

public class WFE_TOutputChannel extends WFE_TChannel{

	public WFE_TOutputChannel() {
		super();
	}
	
	@Override
	public boolean isPotentialEdgeSource(){
		return true;
	}
	
	@Override
	public boolean isPotentialEdgeTarget(){
		return false;
	}

	@Override
	public Class<? extends WFE_IEdge> getCorrespondingEdgeType(){
		return WFE_TTransition.class;
	}
	
	@Override
	public String getWidgetClassName(){
		return "com.dorviza.wf.editor2.widget.WFE_TOutputChannelWidget";
	}

}
