package com.dorviza.wf.editor2.model;

/**
 * Neither edge source nor target, so no transition attaches here. The null widget class name means
 * it has no widget of its own.
 */
public class WFE_TInternalChannel extends WFE_TChannel{

	public WFE_TInternalChannel(){
		super();
	}
	
	@Override
	public boolean isPotentialEdgeSource(){
		return false;
	}
	
	@Override
	public boolean isPotentialEdgeTarget(){
		return false;
	}
	
	/**
	 * The InternalChannel does not keep feedback; a given feedback only has its
	 * visible property set to false.
	 */
	@Override
	public void setFeedback(WFE_TFeedback feedback){
		if(feedback != null)
			feedback.setVisible(false);
	}
	
	/**
	 * The InternalChannel never contains feedback.
	 */
	@Override
	public WFE_TFeedback getFeedback(){
		return null;
	}
	
	@Override
	public Class<? extends WFE_IEdge> getCorrespondingEdgeType(){
		return WFE_TTransition.class;
	}
	
	@Override
	public String getWidgetClassName(){
		return null;
	}

}
