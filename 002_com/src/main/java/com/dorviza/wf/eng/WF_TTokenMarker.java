package com.dorviza.wf.eng;

/**
 * Forwards token data unchanged on the OK channel and records the mark on the execution, without a
 * Task-Execed event.
 */
class WF_TTokenMarker extends WF_TWFProcessControlElement {
	private String iMark;
	
	WF_TTokenMarker() {
		super("tokenmarker");
	}
	
	void setMark(String v) {
		iMark = v;
	}
	
	@Override
	protected void Execute(WF_TTaskExecution tskExec) {
		// Set noExecEv flag (so no Task-Execed event will be produced)
		tskExec.setFlag(WF_TTaskExecution.sFlagNoExecedEv);

		MoveTokenDataTo(tskExec, WF_TTaskExecution.sDefaultOutChannel);

		// Service the task
		tskExec.setMark(iMark);
		WF_TWFToken tk = tskExec.getWFToken();
		tk.setConsumed();
	}
}
