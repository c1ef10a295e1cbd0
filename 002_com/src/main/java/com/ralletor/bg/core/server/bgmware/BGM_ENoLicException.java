package com.ralletor.bg.core.server.bgmware;

/** Exception for a missing license
 */
public class BGM_ENoLicException extends Exception
{
    /**
     * The message is passed unchanged to Exception as the detail message.
     */
    public BGM_ENoLicException(String aMsg) {
	super(aMsg);
    }
}
