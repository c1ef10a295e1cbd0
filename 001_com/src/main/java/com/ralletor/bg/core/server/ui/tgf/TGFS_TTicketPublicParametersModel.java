package com.ralletor.bg.core.server.ui.tgf;

/**
 * All the methods that are needed on the TGF_Server side for the functionality
 * to publish parameters into the Ticket Generator.
 *
 */
public class TGFS_TTicketPublicParametersModel
{
	/**
	 * clearPublicParameters passes null here to empty the ticket model.
	 */
	public void setRoot( String root )
    {
    }
}
