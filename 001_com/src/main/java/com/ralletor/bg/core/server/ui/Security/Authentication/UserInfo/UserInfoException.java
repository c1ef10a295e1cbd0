package com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo;

/**
 * A failed logon: the message is a localisation key, the parameters (if any) fill it in.
 */
public class UserInfoException extends Exception {
	/**
	 * Null when made with the message alone.
	 */
	private Object[] iParameters;

	public UserInfoException(String inMessage) {
		super(inMessage);
	}

	public UserInfoException(String inMessage, String inParameter) {
		// A single parameter becomes a one-element array.
		this(inMessage, new Object[] { inParameter });
	}

	public UserInfoException(String inMessage, Object[] inParameters) {
		super(inMessage);
		iParameters = inParameters;
	}

	public Object[] getParameters() {
		return iParameters;
	}
}
