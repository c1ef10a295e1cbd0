/*
 * Name and value accessors for a job parameter; both return null.
 */
package com.ralletor.bg.core.server.elm.job;

public class J_TJobParamWrapper {
	
	public String getName() {
		return null;
	}
	
	public String getValue() {
		return null;
	}
	

}
