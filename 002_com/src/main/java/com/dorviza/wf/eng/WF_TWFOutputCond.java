package com.dorviza.wf.eng;

class WF_TWFOutputCond extends WF_TWFProcessControlElement {
	private String iOutputContextDefinition;
	
	void setOutputContextDefinition(String outCtxt) {
		iOutputContextDefinition = outCtxt;
	}
	
	String getOutputContextDefinition() {
		return iOutputContextDefinition;
	}
	
	/**
	 * Consumes the token without moving its data to any channel, so nothing flows on from an end
	 * state.
	 */
	@Override
	protected void Execute(WF_TTaskExecution tskExec) {
		// Set noExecEv flag (so no Task-Execed event will be produced)
		tskExec.setFlag(WF_TTaskExecution.sFlagNoExecedEv);
		WF_TWFToken tk = tskExec.getWFToken();
		tk.setConsumed();
		// Only the end-state-errorstop type stops the workflow; other end states just consume the
		// token.
		if ("end-state-errorstop".equals(getType()))
			tskExec.setFlag(WF_TTaskExecution.sFlagStopWF); // Stop WF
	}
}
