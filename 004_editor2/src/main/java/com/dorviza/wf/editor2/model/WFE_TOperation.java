/*
 * Models one operation with a status and an output list, and reports each replacement of either as
 * a property change through a PropertyChangeSupport. Events fire only in the setters, so changes
 * made inside the current WFE_TStatus object or output list send no event.
 */
package com.dorviza.wf.editor2.model;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;

public class WFE_TOperation
    extends WFE_IElement
{
    public static final String PROPNAME_STATUS = "status";
    public static final String PROPNAME_OUTPUTS = "outputs";

    private ArrayList<WFE_TOutput> mOutputs = new ArrayList<WFE_TOutput>();
    private WFE_TStatus mStatus;
    private PropertyChangeSupport mPropertyChangeListeners =
        new PropertyChangeSupport(this);

    public void setStatus(WFE_TStatus aStatus)
    {
        WFE_TStatus oldValue = mStatus;
        mStatus = aStatus;
        // PropertyChangeSupport skips the event when old and new are equal and non-null, so
        // passing in the current status object again notifies nobody.
        firePropertyChange(PROPNAME_STATUS, oldValue, mStatus);
    }

    public void setOutputs(ArrayList<WFE_TOutput> someOutputs)
    {
        Object oldValue = mOutputs;
        // The caller's list is stored as given, and the replaced list is reported as the old
        // value.
        mOutputs = someOutputs;
        firePropertyChange(PROPNAME_OUTPUTS, oldValue, mOutputs);
    }

    public ArrayList<WFE_TOutput> getOutputs()
    {
        // Returns the live list; editing it fires nothing.
        return mOutputs;
    }

    public WFE_TStatus getStatus()
    {
        return mStatus;
    }

    public boolean isSelectable()
    {
        return true;
    }

    public String getWidgetClassName()
    {
        return "com.dorviza.wf.editor2.widget.WFE_TOperationWidget";
    }

    public void addPropertyChangeListener(PropertyChangeListener aListener)
    {
        mPropertyChangeListeners.addPropertyChangeListener(aListener);
    }

    public void removePropertyChangeListener(PropertyChangeListener aListener)
    {
        mPropertyChangeListeners.removePropertyChangeListener(aListener);
    }

    protected void firePropertyChange(String propertyName, Object oldValue,
                                      Object newValue)
    {
        mPropertyChangeListeners.firePropertyChange(propertyName, oldValue,
            newValue);
    }
}
