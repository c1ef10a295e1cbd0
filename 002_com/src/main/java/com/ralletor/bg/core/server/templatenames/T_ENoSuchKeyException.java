/*
 * Subclass of T_EException carrying an optional message and nothing more.
 */
package com.ralletor.bg.core.server.templatenames;

public class T_ENoSuchKeyException extends T_EException {

	public T_ENoSuchKeyException() {
		super();
	}

	public T_ENoSuchKeyException(String s) {
		super(s);
	}

}
