/*
 * Dialog for a publishable's public parameter; callers add an action listener, wait for the sOK
 * command, then read getPublicParameter.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.ticket.AT_TPublicParameter;

import java.awt.Frame;
import java.awt.event.ActionListener;

import javax.swing.JDialog;

public class TGFS_TEditPublicParameterDialog extends JDialog
{
	public static String sOK = "ok";
	
	public TGFS_TEditPublicParameterDialog( Frame f, TGFS_IPublishable publishable )
	{
	}

	public synchronized void addActionListener( ActionListener l )
	{
	}
	
	public AT_TPublicParameter getPublicParameter()
	{
		return null;
	}
}
