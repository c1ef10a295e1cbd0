/*
 * A channel that can be the target of an edge but never its source; its edges are transitions,
 * drawn by the input channel widget.
 */
package com.dorviza.wf.editor2.model;

public class WFE_TInputChannel extends WFE_TChannel{

	public WFE_TInputChannel() {
		super();
	}
	
	@Override
	public boolean isPotentialEdgeSource(){
		return false;
	}
	
	@Override
	public boolean isPotentialEdgeTarget(){
		return true;
	}

	@Override
	public Class<? extends WFE_IEdge> getCorrespondingEdgeType(){
		return WFE_TTransition.class;
	}
	
	@Override
	public String getWidgetClassName(){
		return "com.dorviza.wf.editor2.widget.WFE_TInputChannelWidget";
	}

}
