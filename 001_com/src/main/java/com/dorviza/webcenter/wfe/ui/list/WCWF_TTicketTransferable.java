/*
 * Transferable that carries a list of task proxies under one flavor built on the task proxy
 * interface. The single-ticket constructor wraps its argument in a new list, while the list
 * constructor keeps the caller's list. The data is handed out as a proxy array.
 */
package com.dorviza.webcenter.wfe.ui.list;

import com.dorviza.webcenter.wfe.ui.wfeditor.WCWF_ITaskProxy;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;

public class WCWF_TTicketTransferable implements Transferable
{
	/**
	 * Package-visible and shared by every instance, so equality checks against it match across
	 * transferables.
	 */
	static final DataFlavor ticketProxyFlavor = new  DataFlavor(WCWF_ITaskProxy.class, null);

	private ArrayList<WCWF_ITaskProxy> mTickets;

	private ArrayList<DataFlavor> mFlavors = new ArrayList<DataFlavor>();

	public WCWF_TTicketTransferable(WCWF_ITaskProxy inTicket) 
	{
		mTickets = new ArrayList<WCWF_ITaskProxy>();
		mTickets.add(inTicket);
		mFlavors.add(ticketProxyFlavor);
	}
	
	public WCWF_TTicketTransferable(ArrayList<WCWF_ITaskProxy> inTickets) 
	{
		// Stored as given and not copied, so later changes to the caller's list show up in the
		// transfer.
		mTickets = inTickets;
		mFlavors.add(ticketProxyFlavor);
	}

	public ArrayList<WCWF_ITaskProxy> getTickets()
	{
		return mTickets;
	}

	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException,IOException 
	{
		if(flavor.equals(ticketProxyFlavor)) 
		{
			// Builds a new array on every call; any other flavor throws
			// UnsupportedFlavorException.
			return mTickets.toArray(new WCWF_ITaskProxy[mTickets.size()]);
		}
		else
		{
			throw new UnsupportedFlavorException(flavor);
		}
	}

	public DataFlavor[] getTransferDataFlavors() 
	{
		DataFlavor[] flavors = new DataFlavor[mFlavors.size()];
		return mFlavors.toArray(flavors);
	}

	public boolean isDataFlavorSupported(DataFlavor flavor) 
	{
		// Uses DataFlavor equality, so only a flavor equal to the ticket proxy flavor is reported
		// as supported.
		return mFlavors.contains(flavor);
	}
}
