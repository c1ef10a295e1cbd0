package com.dorviza.wf.editor2;

/**
 * View options of the workflow scene.
 */
public interface WFE_IViewOptions {

	/**
	 * @return <code>true</code> when the operation queues of the nodes are shown collapsed
	 */
	public boolean isOperationQueueCollapsed();
}
