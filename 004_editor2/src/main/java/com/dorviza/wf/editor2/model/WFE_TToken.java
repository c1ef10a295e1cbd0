/*
 * Models one token, identified by an ID, the IDs it came from and a clone ID, and holds outputs,
 * attached operations and flags for visible, stranded and requires-attention. Changes to the
 * stranded and requires-attention flags are announced through a PropertyChangeSupport, which is
 * how WFE_TFeedback tracks attention. Operation additions and removals go to OperationListeners
 * kept in an EventListenerList. Changes to outputs and visibility fire nothing.
 */
package com.dorviza.wf.editor2.model;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;

import javax.swing.event.EventListenerList;

public class WFE_TToken
{
    /**
     * WFE_TFeedback's handler compares incoming property names against this constant.
     */
    public static final String PROPNAME_REQUIRES_ATTENTION = "requiresattention";
    public static final String PROPNAME_STRANDED = "stranded";

    private String mID;
    private String[] mPreviousIDs;
    private String mCloneID;
    private ArrayList<WFE_TOutput> mOutputs = new ArrayList<WFE_TOutput>();
    private ArrayList<WFE_TOperation> mOperations =
        new ArrayList<WFE_TOperation>();
    private PropertyChangeSupport mPropertyChangeListeners =
        new PropertyChangeSupport(this);
    private EventListenerList mListeners = new EventListenerList();
    private boolean mVisible = true;
    private boolean mStranded = false;
    private boolean mRequiresAttention = false;

    public WFE_TToken(String aID, String[] somePreviousIDs, String aCloneID)
    {
        mID = aID;
        // The array reference is stored as given and returned by getPreviousIDs, so later changes
        // to it show through.
        mPreviousIDs = somePreviousIDs;
        mCloneID = aCloneID;
    }

    public void setOutputs(ArrayList<WFE_TOutput> someOutputs)
    {
        // Replaces the list without firing any event.
        mOutputs = someOutputs;
    }

    public ArrayList<WFE_TOutput> getOutputs()
    {
        return mOutputs;
    }

    public void addOperation(WFE_TOperation anOperation)
    {
        // There is no duplicate check: adding the same operation twice holds it twice and fires
        // two ADDED events.
        mOperations.add(anOperation);
        fireOperationEvent(new OperationEvent(this, anOperation,
                                              OperationEvent.ADDED));
    }

    public void removeOperation(WFE_TOperation anOperation)
    {
        // ArrayList.remove drops only the first equal entry and returns quietly if there is none,
        // yet REMOVED fires either way.
        mOperations.remove(anOperation);
        fireOperationEvent(new OperationEvent(this, anOperation,
                                              OperationEvent.REMOVED));
    }

    public void setVisible(boolean aVisible)
    {
        // Visibility changes fire no property change, unlike the stranded and attention flags.
        mVisible = aVisible;
    }

    public void setStranded(boolean aStranded)
    {
        // Unchanged values return early, so each event is a real flip and the old value can be
        // written as the negation of the new one; both are boxed to Boolean for the event.
        if (mStranded == aStranded)
        {
            return;
        }
        mStranded = aStranded;
        firePropertyChange(PROPNAME_STRANDED, !aStranded, aStranded);
    }

    public void setRequiresAttention(boolean aRequiresAttention)
    {
        if (mRequiresAttention == aRequiresAttention)
        {
            return;
        }
        // The WFE_TFeedback handler reacts to this event: true raises the feedback's flag at once,
        // while false makes the feedback rescan all its sources.
        mRequiresAttention = aRequiresAttention;
        firePropertyChange(PROPNAME_REQUIRES_ATTENTION, !aRequiresAttention,
                           aRequiresAttention);
    }

    public String getID()
    {
        return mID;
    }

    public String[] getPreviousIDs()
    {
        return mPreviousIDs;
    }

    public String getCloneID()
    {
        return mCloneID;
    }

    /**
     * Returns the live list; changing it directly fires no OperationEvent.
     */
    public ArrayList<WFE_TOperation> getOperations()
    {
        return mOperations;
    }

    public boolean isVisible()
    {
        return mVisible;
    }

    public boolean isStranded()
    {
        return mStranded;
    }

    public boolean isRequiringAttention()
    {
        return mRequiresAttention;
    }

    public void addPropertyChangeListener(PropertyChangeListener aListener)
    {
        mPropertyChangeListeners.addPropertyChangeListener(aListener);
    }

    public void addOperationListener(OperationListener aListener)
    {
        mListeners.add(OperationListener.class, aListener);
    }

    public void removePropertyChangeListener(PropertyChangeListener aListener)
    {
        mPropertyChangeListeners.removePropertyChangeListener(aListener);
    }

    public void removeOperationListener(OperationListener aListener)
    {
        mListeners.remove(OperationListener.class, aListener);
    }

    protected void firePropertyChange(String propertyName, Object oldValue,
                                      Object newValue)
    {
        mPropertyChangeListeners.firePropertyChange(propertyName, oldValue,
            newValue);
    }

    protected void fireOperationEvent(OperationEvent aEvent)
    {
        Object[] listeners = mListeners.getListenerList();
        // Class/listener pairs are walked from the end, so later-registered listeners are told
        // first; entries of other classes are skipped.
        for (int i = listeners.length - 2; i >= 0; i -= 2)
        {
            if (listeners[i] == OperationListener.class)
            {
                switch (aEvent.getType())
                {
                    // These listeners get only the operation, not the event, unlike
                    // WFE_TFeedback's OperationListener.
                    case OperationEvent.ADDED:
                        ((OperationListener) listeners[i + 1])
                            .operationAdded(aEvent.getOperation());
                        break;
                    case OperationEvent.REMOVED:
                        ((OperationListener) listeners[i + 1])
                            .operationRemoved(aEvent.getOperation());
                        break;
                }
            }
        }
    }

    /**
     * Despite the shared name, this is separate from WFE_TFeedback.OperationListener: its methods
     * take the operation itself.
     */
    public static interface OperationListener
        extends EventListener
    {
        public void operationAdded(WFE_TOperation aOperation);
        public void operationRemoved(WFE_TOperation aOperation);
    };

    public static class OperationEvent
        extends EventObject
    {
        /**
         * Type codes that fireOperationEvent's switch maps to operationAdded and operationRemoved.
         */
        public static final int ADDED = 0;
        public static final int REMOVED = 1;

        private WFE_TOperation mOperation;
        private int mType;

        public OperationEvent(Object aSource, WFE_TOperation aOperation,
                              int aType)
        {
            super(aSource);
            mOperation = aOperation;
            mType = aType;
        }

        public WFE_TOperation getOperation()
        {
            return mOperation;
        }

        public int getType()
        {
            return mType;
        }
    }
}
