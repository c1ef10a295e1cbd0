/*
 * Start-state element that adds nothing beyond its type name.
 */
package com.dorviza.wf.eng;

class WF_TWFInputCond extends WF_TWFProcessControlElement {
	WF_TWFInputCond() {
		super("start-state");
	}
}
