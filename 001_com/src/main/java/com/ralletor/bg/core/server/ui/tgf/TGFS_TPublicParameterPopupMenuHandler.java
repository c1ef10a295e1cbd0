/*
 * Entries are added under the same conditions the standalone popup menu uses: support allowed,
 * model present and installed, and a non-null option name. The items added are remembered in two
 * maps keyed by popup, so one handler can serve several menus and remove exactly what it put into
 * each.
 */
package com.ralletor.bg.core.server.ui.tgf;

import java.util.HashMap;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * PopupMenuListener that will add new menu entries for Public Parameters when
 * the menu pops up; the menu entries will be removed from the menu as soon as
 * it closes again (i.e. regardless, if an entry was selected or not). 
 */
public class TGFS_TPublicParameterPopupMenuHandler implements PopupMenuListener
{
	/**
	 * Per popup, the checkbox item this handler inserted; the second map holds the matching modify
	 * item.
	 */
	private HashMap<JPopupMenu, JMenuItem> iMakePublicParameterMenuItems;
	private HashMap<JPopupMenu, JMenuItem> iModifyPublicParameterMenuItems;
	private TGFS_TAbstractPublishable iPublishable;
	
	public TGFS_TPublicParameterPopupMenuHandler( TGFS_TAbstractPublishable publishable )
    {
		iPublishable = publishable;

		iMakePublicParameterMenuItems   = new HashMap<JPopupMenu, JMenuItem>( 3 );
		iModifyPublicParameterMenuItems = new HashMap<JPopupMenu, JMenuItem>( 3 );
    }
	
	@Override
	public void popupMenuWillBecomeVisible( PopupMenuEvent e )
	{
		TGFS_TPublicParametersModel model      = iPublishable.getPublicParametersModel();
		String                      optionName = iPublishable.getOptionName();
		boolean                     allowed    = iPublishable.getAllowPublicParameterSupport();

		if ( allowed && model != null && optionName != null && model.isInstalled() )
		{
			JPopupMenu popup = ( JPopupMenu )e.getSource();

			// A separator is added only when the menu already has entries, so an otherwise empty
			// menu does not start with one.
			if ( popup.getComponentCount() > 0 )
			{
				popup.addSeparator();
			}
			
			JMenuItem makePublicParameterMenuItem   = popup.add( new JCheckBoxMenuItem( TGFS_TPublicParameterPopupMenu.createMakePublicParameterAction( iPublishable ) ) );
			JMenuItem modifyPublicParameterMenuItem = popup.add( TGFS_TPublicParameterPopupMenu.createModifyPublicParameterAction( iPublishable ) );

			iMakePublicParameterMenuItems  .put( popup, makePublicParameterMenuItem   );
			iModifyPublicParameterMenuItems.put( popup, modifyPublicParameterMenuItem );
		}
	}

	@Override
	public void popupMenuWillBecomeInvisible( PopupMenuEvent e )
	{
		// If both this and popupMenuCanceled fire for one close, the second call finds no map
		// entries and changes nothing.
		removePublicParameterMenuItems( ( JPopupMenu )e.getSource() );
	}
	
	@Override
	public void popupMenuCanceled( PopupMenuEvent e )
	{
		removePublicParameterMenuItems( ( JPopupMenu )e.getSource() );
	}

	private void removePublicParameterMenuItems( JPopupMenu popup )
	{
		JMenuItem makePublicParameterMenuItem = iMakePublicParameterMenuItems.get( popup );
		
		if ( makePublicParameterMenuItem != null )
		{
			int i = popup.getComponentIndex( makePublicParameterMenuItem );
			
			// Also removes the separator directly above the checkbox; with two original items the
			// separator sits at index 2 and the checkbox at 3, so index 2 goes. i > 0 covers a
			// checkbox that sits first.
			if ( i > 0 && popup.getComponent( i - 1 ) instanceof JSeparator )
			{
				popup.remove( i - 1 );
			}
			
			popup.remove( makePublicParameterMenuItem );
			
			iMakePublicParameterMenuItems.remove( popup );
		}

		JMenuItem modifyPublicParameterMenuItem = iModifyPublicParameterMenuItems.get( popup );
		
		if ( modifyPublicParameterMenuItem != null )
		{
			popup.remove( modifyPublicParameterMenuItem );
			
			iModifyPublicParameterMenuItems.remove( popup );
		}
	}
}
