/*
 * Base for context-menu actions: a Swing AbstractAction that also receives item events. It has a
 * switch that freezes its enabled state, and a per-element toggle value that is null unless a
 * subclass overrides it.
 */
package com.dorviza.wf.editor2.model;

import java.awt.event.ItemListener;

import javax.swing.AbstractAction;

/**
 * This interface is for action triggered through a context-menu.
 *
 */
public abstract class WFE_IContextAction
		extends AbstractAction
		implements ItemListener
{

	private boolean iIgnored = false;

	// ------------------------------------------------------------------------------------
	// Enabling changes are skipped while the action is ignored
	@Override
	public void setEnabled(boolean pFlag)
	{
		if (!iIgnored)
		{
			super.setEnabled(pFlag);
		}
	}

	// ------------------------------------------------------------------------------------
	public void setIgnored(boolean pFlag)
	{
		// Clearing the flag does not replay the enable changes dropped while it was set; the
		// action keeps the state it had when ignoring began.
		iIgnored = pFlag;
	}

	// ------------------------------------------------------------------------------------
	public Boolean getToggleValue(WFE_IElement pContext)
	{ return null;}

	// ------------------------------------------------------------------------------------
	public abstract boolean isMultipleSelectionSupported();

}
