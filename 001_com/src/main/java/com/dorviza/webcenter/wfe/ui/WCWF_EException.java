/*
 * Exception that carries a numeric error code next to its message, built either directly or from
 * an XML reply document.
 */
package com.dorviza.webcenter.wfe.ui;

import org.jdom.Document;

public class WCWF_EException extends Exception {

    int iErrorCode = -1;

    public WCWF_EException(Document msg)
    {
        // Reads the "code" and "message" children of the root. A missing or non-numeric code
        // throws NumberFormatException.
        this(Integer.parseInt(msg.getRootElement().getChildText("code")), msg.getRootElement().getChildText("message"));
    }

    public WCWF_EException(int errorNumber, String message)
    {
        super(message);
        iErrorCode = errorNumber;
    }

    public int getErrorCode()
    {
        return iErrorCode;
    }

    @Override
    public String toString()
    {
        return "WebCenter error, number: " + iErrorCode + " message: " + getMessage();
    }
}
