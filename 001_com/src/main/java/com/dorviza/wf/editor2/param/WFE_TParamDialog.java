/*
 * Modal dialog that hosts one parameter panel. setWFNodeParamPanel installs the panel, chooses its
 * insets, sizes the dialog to at least 400×300 and centers it. showModal then blocks and returns
 * the option that closed it. yes and cancel ask the panel first and close only if it agrees. The
 * dialog's OK action is handed to the panel, and toggling that action's enabled state enables or
 * disables the yes button. A panel must be set before yes, cancel or dispose run, since each of
 * them uses it.
 */
package com.dorviza.wf.editor2.param;

import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.dorviza.wf.editor2.loc.WFE_TLoc;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class WFE_TParamDialog extends BG_TOptionDialog
{
	public static final int OPTION_OK = 0;

	public static final int OPTION_CANCEL = 1;

	private static final Dimension MINIMUM_SIZE = new Dimension( 400, 300 );

	private WFE_TAbstractParamPanel iParamPanel = null;

	private Action iOKAction;

	private OKActionPropertyChangeHandler iOKActionPropertyChangeHandler;

	/**
	 * Stays -1 unless yes or cancel has completed.
	 */
	private int iOption = -1;

	/**
	 * Captured in init before any panel can change the insets, so panels can be swapped back to
	 * the defaults.
	 */
	private Insets iSystemInsets;


	public WFE_TParamDialog( Dialog inOwner )
	{
		super(inOwner);

		init();
	}


	public WFE_TParamDialog( Frame inOwner )
	{
		super(inOwner);

		init();
	}


	public void setWFNodeParamPanel( WFE_TAbstractParamPanel inParamPanel )
	{
		if ( inParamPanel.useSystemInsets() )
			setContentInsets( iSystemInsets );
		else setContentInsets( new Insets( 0, 0, 0, 0 ) );

		iParamPanel = inParamPanel;
		iParamPanel.setOKAction( iOKAction );
		setContent( iParamPanel );
		pack();
		Dimension size = getSize();
		System.out.println( "param dialog size: " + size );
		// Only a dimension that is too small is raised: a packed size of 350×500 becomes 400×500.
		if ( size.width < MINIMUM_SIZE.width || size.height < MINIMUM_SIZE.height )
		{
			if ( size.width < MINIMUM_SIZE.width )
			{
				size.width = MINIMUM_SIZE.width;
			}
			if ( size.height < MINIMUM_SIZE.height )
			{
				size.height = MINIMUM_SIZE.height;
			}
			setSize( size );
		}
		setLocationRelativeTo( null ); // center on screen
	}


	@Override
	public void dispose()
	{
		iParamPanel.dispose();
		// Removes the listener that init registered on the action.
		iOKAction.removePropertyChangeListener( iOKActionPropertyChangeHandler );
		super.dispose();
	}


	public int showModal()
	{
		// For a modal dialog, setVisible returns only once the dialog is hidden, so the option
		// read next reflects how it closed.
		setModal( true );
		setVisible( true );
		return iOption;
	}


	public int getOptionExt()
	{
		return iOption;
	}


	@Override
	public void yes()
	{
		// Sending FOCUS_LOST lets components that commit their edits on focus loss do so before
		// notifyOK reads their values.
		Component focusOwner = getFocusOwner();
		if ( focusOwner != null )
		{
			focusOwner
					.dispatchEvent( new FocusEvent( focusOwner, FocusEvent.FOCUS_LOST ) );
		}

		// A false result keeps the dialog open and leaves the option unchanged.
		boolean closeDialog = iParamPanel.notifyOK();

		if ( closeDialog )
		{
			iOption = OPTION_OK;
			super.yes();
		}
	}


	@Override
	public void cancel()
	{
		boolean closeDialog = iParamPanel.notifyCancel();

		if ( closeDialog )
		{
			iOption = OPTION_CANCEL;
			super.cancel();
		}
	}


	private void init()
	{
		getYesButton().setVisible( true );
		getYesButton().setText( WFE_TLoc.translate( "wfedit.btn.ok" ) );
		getCancelButton().setVisible( true );

		iSystemInsets = getContentInsets();

		iOKActionPropertyChangeHandler = new OKActionPropertyChangeHandler();
		// Performing the action does nothing; it serves only as a shared enabled flag that panels
		// can switch.
		iOKAction = new AbstractAction() {

			@Override
			public void actionPerformed( ActionEvent e )
			{
			}
		};
		iOKAction.addPropertyChangeListener( iOKActionPropertyChangeHandler );
		setMinimumSize( MINIMUM_SIZE );
	}

	private class OKActionPropertyChangeHandler implements PropertyChangeListener
	{

		public void propertyChange( PropertyChangeEvent evt )
		{
			if ( "enabled".equals( evt.getPropertyName() ) )
			{
				// The "enabled" property of an Action carries a Boolean value.
				getYesButton().setEnabled( (Boolean) evt.getNewValue() );
			}
		}
	}
}
