package com.dorviza.wf.editor2;

import java.util.EventListener;

/**
 * Listens to the nodes added to, updated in and removed from the workflow.
 */
public interface WFE_IWFNodeListener extends EventListener {

	/**
	 * Which kind of node change happened is given by the method that is called.
	 */
	public void wfNodeAdded(WFE_TWFNodeEvent e);

	public void wfNodeUpdated(WFE_TWFNodeEvent e);

	public void wfNodeRemoved(WFE_TWFNodeEvent e);
}
