/*
 * Hashtable-backed option store that reports each change to property change listeners, whose
 * support object is created on first registration; it supplies no public parameters model.
 */
package com.ralletor.bg.core.server.ui.tgf;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Hashtable;

public class TGF_TSimpleOptionsModel implements TGF_IOptions
{
	private Hashtable iOptions = new Hashtable( 5 );

	private PropertyChangeSupport iPCS;

	public Object setOption( String key, Object value )
    {
		Object retval = null;

		// A null value removes the key, because Hashtable rejects null values; the previous value
		// is returned either way.
		if ( value == null )
		{
			retval = iOptions.remove( key );
		}
		else
		{
			retval = iOptions.put( key, value );
		}
		
		if ( iPCS != null )
		{
			// Fires with the key as the property name; PropertyChangeSupport skips the event when
			// old and new values are equal and non-null.
			iPCS.firePropertyChange( key, retval, value );
		}

		return retval;
    }

	public Object getOption( String key )
    {
		return iOptions.get( key );
    }

	@Override
    public TGFS_TPublicParametersModel getPublicParametersModel()
    {
		return null;
    }
	
	public void addPropertyChangeListener( PropertyChangeListener listener )
	{
		if ( iPCS == null )
		{
			iPCS = new PropertyChangeSupport( this );
		}
		
		iPCS.addPropertyChangeListener( listener );
	}

	public void removePropertyChangeListener( PropertyChangeListener listener )
	{
		if ( iPCS != null )
		{
			iPCS.removePropertyChangeListener( listener );
		}
	}
}
