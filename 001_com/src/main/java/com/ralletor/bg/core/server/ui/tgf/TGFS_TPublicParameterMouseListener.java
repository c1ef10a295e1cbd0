/*
 * Opens a public parameter popup for one publishable. Both press and release are checked because
 * the popup trigger arrives on different events on different platforms, and the menu is shown only
 * if it has entries.
 */
package com.ralletor.bg.core.server.ui.tgf;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

public class TGFS_TPublicParameterMouseListener extends MouseAdapter
{
	private TGFS_IPublishable iPublishable;

	public TGFS_TPublicParameterMouseListener( TGFS_IPublishable obj )
	{
		iPublishable = obj;
	}

	public void mousePressed( MouseEvent e )
	{
		if ( e.isPopupTrigger() )
		{
			showPublicParameterPopup( e );
		}
	}

	public void mouseReleased( MouseEvent e )
	{
		if ( e.isPopupTrigger() )
		{
			showPublicParameterPopup( e );
		}
	}

	private void showPublicParameterPopup( MouseEvent ev )
	{
		JPopupMenu popup = new TGFS_TPublicParameterPopupMenu( iPublishable );
	
		if ( popup.getComponentCount() > 0 )
		{
			popup.show( ev.getComponent(), ev.getX(), ev.getY() );
		}
	}
}
