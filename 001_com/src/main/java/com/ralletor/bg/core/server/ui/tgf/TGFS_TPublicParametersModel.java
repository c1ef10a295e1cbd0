package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.ticket.AT_TPublicParameter;

import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.Icon;

/**
 * Defines all the methods on the TGF_Server side that are needed for the
 * public parameters functionality.
 *
 */
public abstract class TGFS_TPublicParametersModel
{
	/**
	 * Package-private flag that gates the public parameter menu entries.
	 */
	private boolean iInstalled = false;

	boolean isInstalled()
	{
		return iInstalled;
	}

	/**
	 * Marks this model as installed; public parameter menu entries are only
	 * offered while the model is installed.
	 */
	void install()
	{
		iInstalled = true;
	}

	/**
	 * Marks this model as no longer installed.
	 */
	void uninstall()
	{
		iInstalled = false;		
	}

	abstract TGFS_TTicketPublicParametersModel getTicketPublicParametersModel();

	public abstract void registerPublishable( TGFS_IPublishable publishable );

	public abstract void unregisterPublishable( TGFS_IPublishable publishable );
	
	public abstract List<TGFS_IPublishable> getRegisteredPublishables();

	public abstract void addPropertyChangeListener( PropertyChangeListener listener );

	public abstract void removePropertyChangeListener( PropertyChangeListener listener );
	
	protected abstract List<PropertyChangeListener> getPropertyChangeListeners();
	
	public abstract String getUniqueParameterName( String optionName );
	
	protected abstract String getDefaultGroupName();
	
	protected abstract Icon getDefaultGroupIcon();

	/**
	 * Called with the option name as parameterName by
	 * TGFS_TAbstractPublishable.createPublicParameter.
	 */
	public AT_TPublicParameter createPublicParameter( String parameterName, String displayName )
	{
		return new AT_TPublicParameter( parameterName, displayName );
	}
	
	public abstract AT_TPublicParameter getPublicParameter( String optionName );

	/**
	 * A null parameter unpublishes the option; deactivate and the unchecked make action rely on
	 * this.
	 */
	public abstract AT_TPublicParameter setPublicParameter( String optionName, AT_TPublicParameter parameter );

	/**
	 * Clears through the ticket model by setting its root to null. Does nothing without a ticket
	 * model, and registered publishables are left as they are.
	 */
	public void clearPublicParameters()
	{
		TGFS_TTicketPublicParametersModel model = getTicketPublicParametersModel();
		
		if ( model != null )
		{
			model.setRoot( null );
		}
	}
}
