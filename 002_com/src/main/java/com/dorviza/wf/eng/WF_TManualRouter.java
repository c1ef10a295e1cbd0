/*
 * Routes a token to the channel named by the first active trigger and consumes it. Without
 * triggers, or when that trigger is the boot trigger, the token is left unconsumed.
 */
package com.dorviza.wf.eng;

class WF_TManualRouter extends WF_TWFProcessControlElement{

	//Constructors
	WF_TManualRouter(){
		super("manualrouter");
	}
	//Methods
	protected void Execute(WF_TTaskExecution tskExec){
		tskExec.setFlag(WF_TTaskExecution.sFlagNoExecedEv);
		String[] triggers = tskExec.getActTriggers();
		if (triggers != null){
			String outChannel = triggers[0];
			if (!tskExec.isBootTrigger(outChannel)){
				MoveTokenDataTo(tskExec, outChannel);
				WF_TWFToken tk = tskExec.getWFToken();
				tk.setConsumed();
			}
		}
	}
	//-------------------------------------------------------------------------------------
}//class WF_TManualRouter
