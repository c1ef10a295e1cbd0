/*
 * Carries one change of a workflow node to the WFE_IWFNodeListener methods: the operation code,
 * the node, and whether it was a user operation.
 */
package com.dorviza.wf.editor2;

import com.dorviza.wf.editor2.model.WFE_TWFNode;

import java.util.EventObject;

/**
 * A node was added (0), updated (1) or removed (2).
 */
public class WFE_TWFNodeEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Holds the code given to the constructor as is; the range 0 to 2 is not checked.
	 */
	private int iOperation;
	private WFE_TWFNode iWFNode;
	private boolean iUserOperation;

	public WFE_TWFNodeEvent(Object source, int operation, WFE_TWFNode node, boolean isUserOperation) {
		super(source);
		iOperation = operation;
		iWFNode = node;
		iUserOperation = isUserOperation;
	}

	/**
	 * @return 0 added, 1 updated, 2 removed
	 */
	public int getOperation() {
		return iOperation;
	}

	public WFE_TWFNode getWFNode() {
		return iWFNode;
	}

	public boolean isUserOperation() {
		return iUserOperation;
	}
}
