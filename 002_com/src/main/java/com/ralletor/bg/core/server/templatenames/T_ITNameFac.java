package com.ralletor.bg.core.server.templatenames;

/**
 * The two key constants differ in capitalization. Use the constants rather than retyping the
 * strings.
 */
public interface T_ITNameFac {
	public static final String sEMail = "email";
	public static final String sLocation = "Location";

	/**
	 * creates a new fully loaded T_TName
	 * 
	 * @param vduId
	 *            configuration name of the T_TName
	 * @param userData may be null
	 *            input data, later on referenced by the method UserData(),
	 *            e.g. a T-TEMail
	 * @return A fully loaded T-TName
	 */
	T_TName MakeTName(String vduId, Object userData);
}
