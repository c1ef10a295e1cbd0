package com.dorviza.wf.editor2.model;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

/**
 * Keeps its own listener list instead of PropertyChangeSupport, so events go straight to every
 * listener.
 */
public abstract class WFE_IOutput {
    public static final String PROPNAME_SELECTED = "outputselected" ;
    public static final String PROPNAME_REJECTED = "outputrejected" ;
    private boolean mSelected ;
    private boolean mRejected ;
    private ArrayList<PropertyChangeListener> iPropertyChangeListeners = new ArrayList<PropertyChangeListener> () ;
    public abstract String getName () ;
    public abstract int getCount () ;

    public void setSelected (boolean inSelected) {
    // Unchanged values return early, so listeners only ever see real transitions.
    if (inSelected == isSelected ()) { return ; } ;
	boolean oldSelected = isSelected () ;
	mSelected = inSelected ;
	PropertyChangeEvent pce = new PropertyChangeEvent (this, PROPNAME_SELECTED, oldSelected, mSelected) ;
	firePropertyChangeEvent (pce) ;
    }

    public void setRejected (boolean inRejected) {
    if (inRejected == isRejected ()) { return ; } ;
	boolean oldRejected = isRejected () ;
	mRejected = inRejected ;
	PropertyChangeEvent pce = new PropertyChangeEvent (this, PROPNAME_REJECTED, oldRejected, mRejected) ;
	firePropertyChangeEvent (pce) ;
    }

    public boolean isSelected () {
	return mSelected ;
    }

    public boolean isRejected () {
	return mRejected ;
    }

    /**
       Adds the specified PropertyChangeListener to the list.
       @param inPCL the PropertyChangeListener to be added.
     */
    public void addPropertyChangeListener (PropertyChangeListener inPCL) {
	// Duplicates are kept: a listener added twice is called twice per event, and one remove drops
	// one occurrence.
	iPropertyChangeListeners.add (inPCL) ;
    }

    /**
       Removes a PropertyChangeListener from the list.
       @param inPCL the PropertyChangeListener to be removed.
     */
    public void removePropertyChangeListener (PropertyChangeListener inPCL) {
	iPropertyChangeListeners.remove (inPCL) ;
    }

    /**
     * Removes all PropertyChangeListeners from the list.
     */
    public void clearPropertyChangeListeners () {
	iPropertyChangeListeners.clear();
    }


    /**
       Returns all registered PropertyChangeListeners.
       @return all of the PropertyChangeListeners added
       or an empty array if no listeners have
       been added
     */
    public PropertyChangeListener[] getPropertyChangeListeners () {
	return iPropertyChangeListeners.toArray (new PropertyChangeListener[iPropertyChangeListeners.size ()]) ;
    }

    protected void firePropertyChangeEvent (PropertyChangeEvent inPCE) {
	// Listeners run in the order they were added, on the calling thread.
	for (PropertyChangeListener pcl : iPropertyChangeListeners) {
	    pcl.propertyChange (inPCE) ;
	} ;
    }

}
