package com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo;

import java.awt.Window;

/**
 * Callbacks LoginWindow uses when the server needs another client build. setServerHost always
 * comes before showUpdateRequiredDialog.
 */
public interface UpdateHandler {
	/**
	 * This method is called when the host is known.
	 * 
	 * @param host
	 * 			  the host to set
	 */
	public void setServerHost(final String host) ;
	
	/**
	 * Set or reset the ignore updates flag.
	 * 
	 * @param ignoreUpdates
	 */
	public void setIgnoreUpdates(final boolean ignoreUpdates) ;
	
	/**
	 * Show a dialog to confirm that the update can be started. 
	 * 
	 * @param owner
	 * 			the window for modal dialog
	 * @return
	 * 			true if the update should be started immediately
	 */
	public boolean showUpdateRequiredDialog(final Window owner) ;

	/**
	 * Start the update.
	 * 
	 * @return
	 * 			true if successful
	 */
	public boolean startUpdate() throws Exception ;
	
	/**
	 * Quit the client application.
	 */
	public void quitClientApp() ;
}
