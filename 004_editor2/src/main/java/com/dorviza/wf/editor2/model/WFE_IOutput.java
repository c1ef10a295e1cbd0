/*
 * Base model for a workflow output that can be marked selected or rejected; subclasses supply its
 * name and count. Both flags start false. Each setter fires an event only when the value actually
 * changes, and the event carries the old and new Boolean. Unlike the element model, it keeps its
 * own plain listener list and calls each listener directly, in the order they were added.
 */
package com.dorviza.wf.editor2.model;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

public abstract class WFE_IOutput
{
	public static final String	PROPNAME_SELECTED = "outputselected";
	public static final String	PROPNAME_REJECTED = "outputrejected";
	
	public WFE_IOutput()
	{super();}
	
	// properties
	private boolean	mSelected;
	private boolean	mRejected;

	// watchers
	private ArrayList<PropertyChangeListener> iPropertyChangeListeners = new ArrayList<PropertyChangeListener>();

	// -----------------------------------------------------------------------
	public abstract String getName();

	public abstract int getCount();

	// -----------------------------------------------------------------------
	public void setSelected(boolean pSelected)
	{
		// Example: setSelected(true) on an output that is already selected returns here and
		// notifies nobody; setSelected(false) on it fires PROPNAME_SELECTED from true to false.
		if(pSelected == isSelected())
		{return;}

		boolean oldValue = isSelected();
		mSelected = pSelected;
		firePropertyChangeEvent(new PropertyChangeEvent(this, PROPNAME_SELECTED, oldValue, mSelected));
	}

	// -----------------------------------------------------------------------
	public void setRejected(boolean pRejected)
	{
		if(pRejected == isRejected())
		{return;}

		boolean oldValue = isRejected();
		mRejected = pRejected;
		firePropertyChangeEvent(new PropertyChangeEvent(this, PROPNAME_REJECTED, oldValue, mRejected));
	}

	// -----------------------------------------------------------------------
	public boolean isSelected()
	{return mSelected;}

	// -----------------------------------------------------------------------
	public boolean isRejected()
	{return mRejected;}

	// -----------------------------------------------------------------------
	// -- watchers
	// -----------------------------------------------------------------------
	public void addPropertyChangeListener(PropertyChangeListener pListener)
	{
		// Duplicates are kept, so a listener added twice is called twice per event; remove drops
		// only the first occurrence.
		iPropertyChangeListeners.add(pListener);
	}

	// -----------------------------------------------------------------------
	public void removePropertyChangeListener(PropertyChangeListener pListener)
	{
		iPropertyChangeListeners.remove(pListener);
	}

	// -----------------------------------------------------------------------
	public void clearPropertyChangeListeners()
	{
		iPropertyChangeListeners.clear();
	}

	// -----------------------------------------------------------------------
	public PropertyChangeListener[] getPropertyChangeListeners()
	{
		return iPropertyChangeListeners.toArray(new PropertyChangeListener[iPropertyChangeListeners.size()]);
	}

	// -----------------------------------------------------------------------
	protected void firePropertyChangeEvent(PropertyChangeEvent pEvent)
	{
		// Listeners must not add or remove listeners inside propertyChange, because changing the
		// list during this loop makes its iterator throw ConcurrentModificationException. An
		// exception thrown by one listener stops the remaining ones.
		for (PropertyChangeListener watcher : iPropertyChangeListeners)
		{
			watcher.propertyChange(pEvent);
		}
	}
}
