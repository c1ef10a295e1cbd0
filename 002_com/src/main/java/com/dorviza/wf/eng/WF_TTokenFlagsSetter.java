package com.dorviza.wf.eng;

public class WF_TTokenFlagsSetter extends WF_TWFProcessControlElement {
	private boolean iSetFlagWaitProcessedW1 = false;
	private boolean iSetFlagHandleAsap = false;
	
	protected WF_TTokenFlagsSetter() {
		super("tokenflagssetter");
	}
	
	protected void setFlagWaitProcessedW1(boolean v) {
		iSetFlagWaitProcessedW1 = v;
	}
	
	protected void setFlagHandleAsap(boolean v) {
		iSetFlagHandleAsap = v;
	}
	
	protected void setTokenFlags(WF_TTaskExecution tskExec, int mask, int val) {
		tskExec.setUsrTokenFlags(mask, val); // This call has the effect that the token's user flags will be masked with the mask and set with the indicated value
	}
	
	@Override
	protected void Execute(final WF_TTaskExecution tskExec) {
		tskExec.setFlag(WF_TTaskExecution.sFlagNoExecedEv);
		if (iSetFlagWaitProcessedW1) {
			tskExec.setFlag(WF_TTaskExecution.sFlagWaitProcessedW1);
		}
		if (iSetFlagHandleAsap) {
			tskExec.setFlag(WF_TTaskExecution.sFlagHandleAsap);
		}
		MoveTokenDataTo(tskExec, WF_TTaskExecution.sDefaultOutChannel);
		
		final WF_TWFToken tk = tskExec.getWFToken(); // not consumed yet
		
		// Consumed only after its data has been moved to the OK channel.
		tk.setConsumed();
	}
}
