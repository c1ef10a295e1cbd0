package com.ralletor.bg.core.server.ui.general.smartnames;

/**
*
*
*Listener that is notified of a change.
*
**/

public interface SN_ITextFieldListener
{
	/**
	 * Takes no argument, so listeners must read the field's current text themselves.
	 */
	public void Change();
}
