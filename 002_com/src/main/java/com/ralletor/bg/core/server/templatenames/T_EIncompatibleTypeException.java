/*
 * Thrown by type handlers when a value's class cannot be formatted.
 */
package com.ralletor.bg.core.server.templatenames;

public class T_EIncompatibleTypeException extends T_EException {

	public T_EIncompatibleTypeException() {
		super();
	}

	public T_EIncompatibleTypeException(String s) {
		super(s);
	}

}
