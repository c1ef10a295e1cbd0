/*
 * Static hook that takes a T_TName template; its body does nothing.
 */
package com.ralletor.bg.core.server.elm.job;

import com.ralletor.bg.core.server.templatenames.T_TName;

public class J_TJobWrapper {
	
	public static void DefineTemplate(T_TName template) {
	}
	

}
