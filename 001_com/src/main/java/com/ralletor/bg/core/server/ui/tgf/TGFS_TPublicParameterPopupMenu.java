/*
 * Builds the context menu and actions for publishing an option as a public parameter. The menu
 * adds a checkbox that toggles publication and an item that opens the edit dialog, but only when
 * support is allowed, the model exists and is installed, and the option has a name; otherwise the
 * menu stays empty. The static factories let TGFS_TPublicParameterPopupMenuHandler put the same
 * actions into other popups. Each action reads the model when built and again when performed, and
 * writes results back through setPublicParameter.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ticket.AT_TPublicParameter;
import com.ralletor.bg.core.server.ui.general.BGUtilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;

public class TGFS_TPublicParameterPopupMenu extends JPopupMenu
{
	// --- public static methods

	public static Action createMakePublicParameterAction( TGFS_IPublishable inPublishable )
	{
		return new MakePublicParameterAction( inPublishable );
	}
	
	public static Action createModifyPublicParameterAction( TGFS_IPublishable inPublishable )
	{
		return new ModifyPublicParameterAction( inPublishable );
	}
	
	// --- ctor

	public TGFS_TPublicParameterPopupMenu( TGFS_IPublishable inPublishable )
    {
		TGFS_TPublicParametersModel model   = inPublishable.getPublicParametersModel();
		String                      optionName = inPublishable.getOptionName();
		
		boolean allowed = inPublishable.getAllowPublicParameterSupport();
		
		if ( allowed && model != null && optionName != null && model.isInstalled() )
		{
			add( new JCheckBoxMenuItem( createMakePublicParameterAction( inPublishable ) ) );
			add( createModifyPublicParameterAction( inPublishable ) );
		}
    }

		
	// --- inner classes

	private static class MakePublicParameterAction extends AbstractAction
	{
		private TGFS_IPublishable mPublishable;
	
		/**
		 * @param   inPublishable - publishable object on which the action works.
		 */
		public MakePublicParameterAction( TGFS_IPublishable inPublishable ) 
		{
			mPublishable = inPublishable;
			
			TGFS_TPublicParametersModel m = inPublishable.getPublicParametersModel();
			String                      option = inPublishable.getOptionName();
			
			boolean allowed = inPublishable.getAllowPublicParameterSupport();
			
			super.putValue( AbstractAction.NAME                 , Loc.translate( "tgc.men.MakeParameterPublic" ) );
			// The checkbox starts ticked exactly when the model already holds a parameter for this
			// option; the model must be non-null here.
			super.putValue( AbstractAction.SELECTED_KEY   , m.getPublicParameter( option ) != null ? Boolean.TRUE : Boolean.FALSE );
			
			setEnabled( allowed );
		}

		/**
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 * 
		 * This method is called to perform the actual action.
		 */   
		public void actionPerformed( ActionEvent e ) 
		{  
			TGFS_TPublicParametersModel m        = mPublishable.getPublicParametersModel();
			String                      optionName = mPublishable.getOptionName();

			// By the time this runs, the checkbox item has written its new state into
			// SELECTED_KEY, so TRUE means it was just ticked and a new parameter is created and
			// stored, while unticking stores null.
			if ( getValue( AbstractAction.SELECTED_KEY ).equals( Boolean.TRUE ) )
			{
				AT_TPublicParameter parameter = mPublishable.createPublicParameter();
				m.setPublicParameter( optionName, parameter );
			}
			else
			{
				m.setPublicParameter( optionName, null );
			}
		}
	}

	private static class ModifyPublicParameterAction extends AbstractAction
	{
		private TGFS_IPublishable mPublishable;

		public ModifyPublicParameterAction( TGFS_IPublishable inPublishable ) 
		{
			mPublishable = inPublishable;

			TGFS_TPublicParametersModel m = inPublishable.getPublicParametersModel();
			String                      optionName = inPublishable.getOptionName();
			
			boolean allowed = inPublishable.getAllowPublicParameterSupport();
			
			super.putValue( AbstractAction.NAME, Loc.translate( "tgc.men.ModifyPublicParameter" ) );

			// Enabled only once a parameter is published for this option, so there is something to
			// modify.
			setEnabled( allowed && m.getPublicParameter( optionName ) != null );
		}

		public void actionPerformed( ActionEvent e ) 
		{
			// The event source must be a JComponent, as a menu item is; it is used to find the
			// owning frame and to place the dialog.
			JComponent source = ( JComponent )e.getSource();
			
			final TGFS_TEditPublicParameterDialog d = new TGFS_TEditPublicParameterDialog( BGUtilities.FrameForComponent( source ), mPublishable );
			
			d.addActionListener
			(
				new ActionListener()
				{
					@Override
                    public void actionPerformed( ActionEvent e )
                    {
						// Only the OK command writes back; the model and option name are read
						// again at that moment, and any other command leaves the model unchanged.
						if ( TGFS_TEditPublicParameterDialog.sOK.equals( e.getActionCommand() ) )
						{
							TGFS_TPublicParametersModel m = mPublishable.getPublicParametersModel();

							String option = mPublishable.getOptionName();
							
							m.setPublicParameter( option, d.getPublicParameter() );
						}
                    }
				}
			);
			
			d.pack();
			
			d.setLocationRelativeTo( source );
			
			d.setVisible( true );
		}
	}
}
