/*
 * A token with its own ID, the IDs that came before it and a clone ID, plus outputs, related
 * operations and visible, stranded and attention flags. Changes to the stranded and attention
 * flags go to PropertyChangeListeners, which is how a feedback learns that a token needs
 * attention. Adding or removing an operation goes to OperationListeners kept in an
 * EventListenerList, while outputs and visibility change without any event.
 */
package com.dorviza.wf.editor2.model;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;

import javax.swing.event.EventListenerList;

public class WFE_TToken{
	
	public static final String PROPNAME_REQUIRES_ATTENTION = "requiresattention";
	public static final String PROPNAME_STRANDED = "stranded";

	private String mID;
	private String[] mPreviousIDs;
	private String mCloneID;
	private ArrayList<WFE_TOutput> mOutputs = new ArrayList<WFE_TOutput>();
	private ArrayList<WFE_TOperation> mOperations = new ArrayList<WFE_TOperation>();
	private PropertyChangeSupport mPropertyChangeListeners = new PropertyChangeSupport(this);
	private EventListenerList mListeners = new EventListenerList();
	private boolean mVisible = true;
	private boolean mStranded = false;
	private boolean mRequiresAttention = false;

	/**
	 * The three IDs are fixed here; the class offers no setter for them.
	 */
	public WFE_TToken(String inID, String[] inPreviousIDs, String inCloneID){
		mID = inID;
		mPreviousIDs = inPreviousIDs;
		mCloneID = inCloneID;
	}

	public void setOutputs(ArrayList<WFE_TOutput> inOutputs){
		mOutputs = inOutputs;
	}
	
	public ArrayList<WFE_TOutput> getOutputs(){
		return mOutputs;
	}

	public void addOperation(WFE_TOperation inOperation){
		// The operation is stored before the event, so listeners already find it in getOperations.
		mOperations.add(inOperation);
		fireOperationEvent(new OperationEvent(this, inOperation, OperationEvent.ADDED));
	}
	
	public void removeOperation(WFE_TOperation inOperation) {
		// The REMOVED event fires even when the operation was not in the list.
		mOperations.remove(inOperation);
		fireOperationEvent(new OperationEvent(this, inOperation, OperationEvent.REMOVED));		
	}
	
	public void setVisible(boolean visible){
		// No event fires for visibility changes.
		mVisible = visible;
	}
	
	public void setStranded(boolean stranded) {
		// Returning early when the value is unchanged spares listeners an event that changes
		// nothing; the old value is the negation because the flag can only flip.
		if (mStranded == stranded) {
			return;
		}
		mStranded = stranded;
		firePropertyChange(PROPNAME_STRANDED, !stranded, stranded);
	}
	
	public void setRequiresAttention(boolean requiresAttention) {
		if (mRequiresAttention == requiresAttention) {
			return;
		}
		mRequiresAttention = requiresAttention;
		// The booleans are boxed as Boolean, which is what the feedback's handler compares against
		// Boolean.TRUE.
		firePropertyChange(PROPNAME_REQUIRES_ATTENTION, !requiresAttention, requiresAttention);		
	}
	
	
	public String getID(){
		return mID;
	}
	
	public String[] getPreviousIDs() {
		return mPreviousIDs;//return the list of the identifiers previous to the current token
	}

	public String getCloneID(){
		return mCloneID;
	}
	
	public ArrayList<WFE_TOperation> getOperations(){
		return mOperations;//return the list of operations which are related to the current token
	}
	
	public boolean isVisible(){
		return mVisible;
	}
	
	public boolean isStranded() {
		return mStranded;
	}
	
	public boolean isRequiringAttention() {
		return mRequiresAttention;
	}
	
	public void addPropertyChangeListener(PropertyChangeListener l) {
        	mPropertyChangeListeners.addPropertyChangeListener(l);
	}

	public void addOperationListener(OperationListener l) {
		mListeners.add(OperationListener.class, l);
	}

	public void removePropertyChangeListener(PropertyChangeListener l) {
        	mPropertyChangeListeners.removePropertyChangeListener(l);
	}

	public void removeOperationListener(OperationListener l) {
		mListeners.remove(OperationListener.class, l);
	}

	protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
		mPropertyChangeListeners.firePropertyChange(propertyName, oldValue, newValue);
	}

	protected void fireOperationEvent(OperationEvent e) {
		Object[]listeners = mListeners.getListenerList();
        	// Pairs of class and listener are walked from the end, so the newest listener hears
        	// first, and the class check skips entries of other listener types.
        	for (int i = listeners.length-2; i>=0; i-=2) {
            	if (listeners[i]==OperationListener.class) {
                	switch (e.getType()) {
                		case OperationEvent.ADDED:
                			((OperationListener)listeners[i+1]).operationAdded(e.getOperation());
                			break;
                		case OperationEvent.REMOVED:
                			((OperationListener)listeners[i+1]).operationRemoved(e.getOperation());
                			break;
                	}
            	}
		}
	}

	//--------------------------------------------------------------------------
	// public class OperationEvent
	//--------------------------------------------------------------------------

	public static class OperationEvent extends EventObject {
		/**
		 * These values choose the listener method in fireOperationEvent; any other type notifies
		 * nobody.
		 */
		public static final int ADDED 	 = 0;
		public static final int REMOVED 	 = 1;

		private WFE_TOperation mOperation;
		private int mType;
		
		public OperationEvent(Object source, WFE_TOperation operation, int type) {
			super(source);
			mOperation = operation;
			mType = type;
		}
		
		public WFE_TOperation getOperation(){
			return mOperation;
		}
		
		public int getType(){
			return mType;
		}
	}

	//--------------------------------------------------------------------------
	// public interface OperationListener
	//--------------------------------------------------------------------------

	public interface OperationListener extends EventListener {
		public void operationAdded(WFE_TOperation operation);
		public void operationRemoved(WFE_TOperation operation);
	}		
}
