/*
 * Base checked exception for template name errors, with an optional message.
 */
package com.ralletor.bg.core.server.templatenames;

public class T_EException extends Exception {

	public T_EException() {
		super();
	}

	public T_EException(String s) {
		super(s);
	}

}
