/*
 * Drag support for a ticket table. Starting a drag packs the proxies of all selected rows into a
 * ticket transferable, and the drag image is the first ticket's icon.
 */
package com.dorviza.webcenter.wfe.ui.list;

import com.ralletor.bg.core.server.ui.general.BG_TTransferHandler;
import com.dorviza.webcenter.wfe.ui.wfeditor.WCWF_ITaskProxy;

import java.awt.datatransfer.Transferable;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JTable;

public class WCWF_TTicketTransferHandler extends BG_TTransferHandler
{

	private static final long serialVersionUID = 1L;

	private JTable mTable;

	public WCWF_TTicketTransferHandler(JTable inTable) 
	{
		mTable = inTable;
	}

	public int getSourceActions(JComponent c) 
	{
		// Offers copy, move and link as the allowed drop actions.
		return COPY_OR_MOVE | LINK;
	}

	protected Transferable createTransferable(JComponent c)
	{
		int[] selectedRows = mTable.getSelectedRows();
		ArrayList<WCWF_ITaskProxy> tickets = new ArrayList<WCWF_ITaskProxy>();
		for (int index = 0; index < selectedRows.length; index++) 
		{
			// Reads column 1 of the table's model for each selected row, in the order
			// getSelectedRows returns them.
			tickets.add((WCWF_ITaskProxy)mTable.getModel().getValueAt(selectedRows[index], 1)); 
		}
		return new WCWF_TTicketTransferable(tickets);
	}

	@Override
	public Icon getVisualRepresentation(Transferable t) 
	{
		WCWF_TTicketTransferable transferable = (WCWF_TTicketTransferable)t;
		// An empty selection gives no drag image.
		if (!transferable.getTickets().isEmpty())
		{
			return transferable.getTickets().get(0).getIcon();
		}
		else
		{
			return null;
		}
	}
	
	

}
