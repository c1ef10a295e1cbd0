package com.dorviza.wf.editor2.model;

import java.awt.Point;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Hashtable;

/**

Model of a <b>vGraph Element</b>.
<p>

This class is the base of all vGraph model elements. It holds a preferred location,
a visibility flag, a tool tip text, a list of context actions and client properties.<p>

<h3>Change support</h3>
Changes to the preferred location, the visibility, the tool tip text and the client
properties are reported to the registered PropertyChangeListeners.
<p>

 */

public abstract class
WFE_IElement{

    /**
     * These names are the event names that listeners match on.
     */
    public final static String
        PROPNAME_PREFERRED_LOCATION = "preferredLocation";

    public final static String
        PROPNAME_VISIBLE = "visible";

    public final static String
        PROPNAME_TOOLTIP_TEXT = "toolTipText";

    /**
 * element settings
 */
    private Point
        iPreferredLocation = null;

    private boolean
        iVisible = true;

    private String
        iToolTipText;

    /**
     * Kept in insertion order; adding or removing actions fires no property events.
     */
    private ArrayList<WFE_IContextAction>
        iContextActions = new ArrayList<WFE_IContextAction>();
    /**
 * The property change support. Fires PropertyChangeEvents
 * <code>visible</code>, <code>preferredLocation</code> and
 * <code>toolTipText</code>.
 */
    private PropertyChangeSupport
        iPropertyChangeSupport = new PropertyChangeSupport (this);
    /**
 * Returns the class name of the widget representation for this WFE_IElement
 * object.
 *
 * @return the widget class name
 */
    public abstract String
        getWidgetClassName ();
    /**
 * Adds a PropertyChangeListener to the listener list.
 *
 * @param inPCL
 *            the PropertyChangeListener to be added.
 */
    public void
        addPropertyChangeListener (PropertyChangeListener inPCL){

        iPropertyChangeSupport.addPropertyChangeListener (inPCL);
    }

    /**
 * Returns all registered PropertyChangeListeners.
 *
 * @return all of the PropertyChangeListeners added or an empty array if no
 *         listeners have been added.
 */
    public PropertyChangeListener[]
        getPropertyChangeListeners (){

        return iPropertyChangeSupport.getPropertyChangeListeners ();
    }

    /**
 * Removes a PropertyChangeListener from the listener list.
 *
 * @param inPCL
 *            the PropertyChangeListener to be removed.
 */
    public void
        removePropertyChangeListener (PropertyChangeListener inPCL){

        iPropertyChangeSupport.removePropertyChangeListener (inPCL);
    }

    /**
 * Sets the preferred location of the widget representation in graph
 * coordinates and fires a PropertyChangeEvent.
 *
 * @param inPreferredLocation
 *            The preferred location in graph coordinates
 */
    public void
        setPreferredLocation (Point inPreferredLocation){

        // PropertyChangeSupport drops the event when old and new are equal and non-null, so
        // setting an equal Point notifies nobody; null to null still fires.
        Object
            oldPreferredLocation = iPreferredLocation;
        iPreferredLocation = inPreferredLocation;
        PropertyChangeEvent
            event = new PropertyChangeEvent (this, PROPNAME_PREFERRED_LOCATION, oldPreferredLocation, inPreferredLocation);
        firePropertyChangeEvent (event);
    }

    /**
 * Specifies whether or not the model item is currently visible in the data
 * model and fires a PropertyChangeEvent.
 *
 * @param inVisible
 *            <code>true</code> if the node is visible.
 */
    public void
        setVisible (boolean inVisible){

        // Boxed into Booleans, so setVisible(true) on a visible element fires nothing because both
        // values are equal.
        Object
            oldVisible = iVisible;
        iVisible = inVisible;
        PropertyChangeEvent
            event = new PropertyChangeEvent (this, PROPNAME_VISIBLE, oldVisible, inVisible);
        firePropertyChangeEvent (event);
    }

    /**
     * A null text is accepted; setting an equal non-null text fires no event.
     */
    public void
        setToolTipText (String inToolTipText){

        String
            oldToolTipText = iToolTipText;
        iToolTipText = inToolTipText;
        PropertyChangeEvent
            event = new PropertyChangeEvent (this, PROPNAME_TOOLTIP_TEXT, oldToolTipText, inToolTipText);
        firePropertyChangeEvent (event);
    }

    /**
 * Returns the position where the widget itself should be located. This is a
 * value as desired from the data model.
 *
 * @return Desired coordinates.
 */
    public Point
        getPreferredLocation (){

        return iPreferredLocation;
    }

    /**
 * Returns whether or not the model item is currently visible.
 *
 *
 * @return A <code>boolean</code> value; <code>true</code> if the item is
 *         visible.
 */
    public boolean
        isVisible (){

        return iVisible;
    }

    public String
        getToolTipText (){

        return iToolTipText;
    }

    public void
        addContextAction (WFE_IContextAction ac){

        // Duplicates are allowed; the same action added twice is listed twice.
        iContextActions.add (ac);
    }

    public void
        removeContextAction (int index){

        // Removes by position; an index outside the list throws IndexOutOfBoundsException.
        iContextActions.remove (index);
    }
    
    public WFE_IContextAction[]
        getContextActions (){

        // Returns a new array, so changing it does not touch the stored list.
        return iContextActions.toArray (new WFE_IContextAction[iContextActions.size ()]);
    }
    
    public void
        clearContextActions (){

        iContextActions.clear ();
    }
    
    /**
       Returns whether or not the model is selectable.
       Subclasses may override this.
       <p>

       @return True if the element is selectable, false otherwise
     */
    public boolean
        isSelectable (){

        // Default is false; only subclasses that override this can be selected.
        return false;
    }


    /**
    Stores the client property <code>inPropertyName</code>. A null value removes
    the property. A PropertyChangeEvent named after the key is fired when the
    stored value changes.
    @param inPropertyName should not be null.
    @param inValue the new value, or null to remove the property.
    @see WFE_IElement#getClientProperty
     */
    public final void
        putClientProperty (Object inPropertyName, Object inValue)
    {

        // Removing from an element that never stored a property returns without creating the
        // table.
        if (inValue==null && iClientProperties == null) { return; }
        Hashtable<Object, Object>
            properties = getClientProperties ();
        Object
            oldValue = properties.get (inPropertyName);
        // Three cases: store the value, remove an existing entry, or return silently when removing
        // a key that is absent.
        if (inValue!=null){

            properties.put (inPropertyName, inValue);
        }else if (oldValue!=null){

            properties.remove (inPropertyName);
        }else{

            return;
        }
        // The event name is the key's toString; putting a value equal to the stored one fires
        // nothing.
        firePropertyChange (inPropertyName.toString (), oldValue, inValue);
    }


    /**
     * Returns the client property “inPropertyName” or null if no client
     * property key was specified as such.
     * @param inPropertyName should not be null.
     */
    public final Object
        getClientProperty (Object inPropertyName){

        // Returns null before anything was stored; reads never create the table.
        if (iClientProperties==null) return null;
        return iClientProperties.get (inPropertyName);
    }

    private Hashtable<Object, Object>
        iClientProperties = null;

    private Hashtable<Object, Object>
        getClientProperties (){

        // Created on first store, so elements without client properties carry no table.
        if (iClientProperties==null) iClientProperties = new Hashtable<Object, Object> ();
        return iClientProperties;
    }

    /**
     * Both helpers go through PropertyChangeSupport, which skips events whose old and new values
     * are equal and non-null.
     */
    protected void firePropertyChangeEvent (PropertyChangeEvent inPCE){

        iPropertyChangeSupport.firePropertyChange (inPCE);
    }
    protected void firePropertyChange (String inPropertyName, Object inOld, Object inNew){

        iPropertyChangeSupport.firePropertyChange (inPropertyName, inOld, inNew);
    }
}
