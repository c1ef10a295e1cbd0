/*
 * Base model for editor workflow elements: it stores a preferred location, visibility and tooltip,
 * a list of context-menu actions and a lazily created map of arbitrary client properties. Every
 * setter, and each change made through putClientProperty, reports the old and new value through
 * one shared PropertyChangeSupport, so views can follow the model by listening. Subclasses name
 * the widget class that renders them, and they may send their own events through the protected
 * fire methods.
 */
package com.dorviza.wf.editor2.model;

import java.awt.Point;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Hashtable;

/*
 Object model of workflow elements.
 */
public abstract class WFE_IElement
{
	public static final String PROPNAME_PREFERRED_LOCATION = "preferredLocation";
	public static final String PROPNAME_VISIBLE = "visible";
	public static final String PROPNAME_TOOLTIP_TEXT = "toolTipText";
	
	// my data
	private Point	iPreferredLocation = null;
	private boolean	iVisible;
	private String	iToolTipText;
	
	// my children
	private ArrayList<WFE_IContextAction> iContextActions = new ArrayList<WFE_IContextAction>();

	// my watchers
	private PropertyChangeSupport iPropertyChangeSupport = new PropertyChangeSupport(this);
	
	// infrastructure for generic client properties 
	private Hashtable<Object, Object> iClientProperties = null;
	
	// --------------------------------------------------------------------------------
	public WFE_IElement()
	{
		super();
		// Elements start visible; location and tooltip start as null.
		iVisible = true;
	}

	// ------------------------------------------------------------------------------------
	public abstract String getWidgetClassName();

	// -----------
	// -- watchers
	// -----------
	public void addPropertyChangeListener(PropertyChangeListener pListener)
	{
		iPropertyChangeSupport.addPropertyChangeListener(pListener);
	}

	// -----------
	public PropertyChangeListener[] getPropertyChangeListeners()
	{
		return iPropertyChangeSupport.getPropertyChangeListeners();
	}

	// -----------
	public void removePropertyChangeListener(PropertyChangeListener pListener)
	{
		iPropertyChangeSupport.removePropertyChangeListener(pListener);
	}

	// ----------
	// -- setters
	// ----------
	public void setPreferredLocation(Point pLocation)
	{
		Point oldLocation = iPreferredLocation;
		iPreferredLocation = pLocation;
		// PropertyChangeSupport drops the event when the old and new values are equal and
		// non-null, so setting an equal Point again notifies nobody.
		firePropertyChangeEvent(new PropertyChangeEvent(this, PROPNAME_PREFERRED_LOCATION, oldLocation, pLocation));
	}

	// -----------
	public void setVisible(boolean pVisible)
	{
		// The boolean values are boxed so the event can carry them. Calling setVisible(true) on an
		// element that is already visible fires nothing, since both values are equal.
		Boolean oldVisible = iVisible;
		iVisible = pVisible;
		firePropertyChangeEvent(new PropertyChangeEvent(this, PROPNAME_VISIBLE, oldVisible, pVisible));
	}
	
	// -----------
	public void setToolTipText(String pToolTipText)
	{
		String oldToolTipText = iToolTipText;
		iToolTipText = pToolTipText;
		firePropertyChangeEvent(new PropertyChangeEvent(this, PROPNAME_TOOLTIP_TEXT, oldToolTipText, pToolTipText));
	}

	// ----------
	// -- getters
	// ----------
	public Point getPreferredLocation()
	{
		return iPreferredLocation;
	}

	// -----------
	public boolean isVisible()
	{
		return iVisible;
	}
	
	// -----------
	public String getToolTipText()
	{
		return iToolTipText;
	}

	// --------------------------------
	// -- parent-child methods & getters
	// --------------------------------
	public void addContextAction(WFE_IContextAction pContextAction)
	{
		iContextActions.add(pContextAction);
	}

	// -----------
	public void removeContextAction(int pIndex)
	{
		// Throws IndexOutOfBoundsException unless pIndex is between 0 and the action count minus
		// one.
		iContextActions.remove(pIndex);
	}

	// -----------
	public WFE_IContextAction[] getContextActions()
	{
		// Returns a new array, so callers can walk it while actions are added or removed; the
		// action objects themselves are shared.
		return iContextActions.toArray(new WFE_IContextAction[iContextActions.size()]);
	}

	// -----------
	public void clearContextActions()
	{
		iContextActions.clear();
	}

	// ------------------------------------------------------------------------------------
	public boolean isSelectable()
	{
		return false;
	}

	// ------------------------------------------------------------------------------------
	public final void putClientProperty(Object key, Object value)
	{
		// Storing null means removal, and this early exit avoids creating the map when there is
		// nothing to remove.
		if (value == null && iClientProperties == null)
		{
			return;
		}

		// Keys must be non-null, because Hashtable throws NullPointerException for a null key.
		Hashtable<Object, Object> clientProperties = getClientProperties();

		// Do nothing if there is neither an old nor a new value.
		Object oldValue = clientProperties.get(key);
		if (value != null)
		{
			clientProperties.put(key, value);
		} else if (oldValue != null)
		{
			clientProperties.remove(key);
		} else
		{
			return;
		}
		// The key's toString() becomes the property name. Example: putClientProperty("color", x)
		// followed by putClientProperty("color", null) fires "color" from null to x, then from x
		// to null.
		firePropertyChange(key.toString(), oldValue, value);
	}

	// ------------------------------------------------------------------------------------
	public final Object getClientProperty(Object key)
	{
		if (iClientProperties == null)
		{
			return null;
		} else
		{
			return iClientProperties.get(key);
		}
	}

	// ------------------------------------------------------------------
	protected void firePropertyChangeEvent(PropertyChangeEvent pEvent)
	{
		iPropertyChangeSupport.firePropertyChange(pEvent);
	}

	// ------------------------------------------------------------------
	protected void firePropertyChange(String propertyName, Object oldValue, Object newValue)
	{
		iPropertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
	}

	// ------------------------------------------------------------------------------------
	private Hashtable<Object, Object> getClientProperties()
	{
		// The map is created on the first non-null write only, which is why getClientProperty
		// treats a null map as empty.
		if (iClientProperties == null)
		{
			iClientProperties = new Hashtable<Object, Object>();
		}
		return iClientProperties;
	}

}
