/*
 * An operation with a status and a list of outputs, which keeps its own PropertyChangeSupport and
 * routes listener registration and the inherited firePropertyChange through it, so status and
 * output changes reach the listeners registered here.
 */
package com.dorviza.wf.editor2.model;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;

public class WFE_TOperation extends WFE_IElement {
	
	public static final String PROPNAME_STATUS = "status";
	public static final String PROPNAME_OUTPUTS = "outputs";

	private ArrayList<WFE_TOutput> mOutputs = new ArrayList<WFE_TOutput>();
	private WFE_TStatus mStatus;
	private PropertyChangeSupport mPropertyChangeListeners = new PropertyChangeSupport(this);

	public void setStatus(WFE_TStatus inStatus){
		WFE_TStatus oldStatus = mStatus;
		mStatus = inStatus;
		// PropertyChangeSupport skips the event when old and new values are equal and non-null, so
		// setting the same status object again notifies nobody.
		firePropertyChange(PROPNAME_STATUS, oldStatus, mStatus);
	}

	public void setOutputs(ArrayList<WFE_TOutput> inOutputs){
		// Stores the caller's list itself, and the event reports the previous list as the old
		// value.
		ArrayList<WFE_TOutput> oldOutputs = mOutputs;
		mOutputs = inOutputs;
		firePropertyChange(PROPNAME_OUTPUTS, oldOutputs, inOutputs);
	}
	
	public ArrayList<WFE_TOutput> getOutputs(){
		return mOutputs;
	}
	
	public WFE_TStatus getStatus(){
		return mStatus;
	}
	
	@Override
	public boolean isSelectable(){
		return true;
	}
	
	@Override
	public String getWidgetClassName(){
		return "com.dorviza.wf.editor2.widget.WFE_TOperationWidget";
	}

	@Override
	public void addPropertyChangeListener(PropertyChangeListener l) {
        	mPropertyChangeListeners.addPropertyChangeListener(l);
	}

	@Override
	public void removePropertyChangeListener(PropertyChangeListener l) {
        	mPropertyChangeListeners.removePropertyChangeListener(l);
	}

	@Override
	protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
		mPropertyChangeListeners.firePropertyChange(propertyName, oldValue, newValue);
	}
}
