package com.ralletor.bg.core.server.ui.tgf;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPopupMenu;

/**
 * Change handler that will install a popup menu listener as soon as a new
 * popup menu is installed; in addition, the listener is taken off the 
 * previously installed popup menu. 
 */
public class TGFS_TPublicParameterPopupMenuChangeHandler implements PropertyChangeListener
{
	private TGFS_TPublicParameterPopupMenuHandler iPopupMenuHandler;
	
	/**
	 * One menu handler is shared by every popup menu this listener sees.
	 */
	public TGFS_TPublicParameterPopupMenuChangeHandler( TGFS_TAbstractPublishable publishable )
    {
		iPopupMenuHandler = new TGFS_TPublicParameterPopupMenuHandler( publishable );
    }

	public void propertyChange( PropertyChangeEvent evt )
    {
		// "componentPopupMenu" is the JComponent property set by setComponentPopupMenu. Moving the
		// listener from the old menu to the new one keeps only the current menu wired.
		if ( "popup".equals( evt.getPropertyName() ) || "componentPopupMenu".equals( evt.getPropertyName() ) )
		{
			Object oldValue = evt.getOldValue();
			
			if ( oldValue instanceof JPopupMenu )
			{
				( ( JPopupMenu )oldValue ).removePopupMenuListener( iPopupMenuHandler );
			}
			
			Object newValue = evt.getNewValue();
			if ( newValue instanceof JPopupMenu )
			{
				( ( JPopupMenu )newValue ).addPopupMenuListener( iPopupMenuHandler );
			}
		}
    }
}
