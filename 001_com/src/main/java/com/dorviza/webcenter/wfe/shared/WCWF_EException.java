/*
 * Exception carrying an integer error code next to its message, built either directly or from an
 * XML document with code and message children.
 */
package com.dorviza.webcenter.wfe.shared;

import org.jdom.Document;

public class WCWF_EException extends Exception {

    int iErrorCode = -1;

    public WCWF_EException(Document msg) {

        // Integer.parseInt throws NumberFormatException when the code child is missing or not a
        // whole number, so no exception object is built.
        this(Integer.parseInt(msg.getRootElement().getChildText("code")), msg.getRootElement().getChildText("message"));
    }

    public WCWF_EException(int errorNumber, String message) {
        super(message);
        iErrorCode = errorNumber;
    }

    public WCWF_EException(int errorNumber, Throwable cause) {
        super(cause);
        iErrorCode = errorNumber;
    }

    public WCWF_EException(int errorNumber, String message, Throwable cause) {
        super(message, cause);
        iErrorCode = errorNumber;
    }

    public int getErrorCode() {
        return iErrorCode;
    }

    @Override
    public String toString() {
        return "WebCenter error, number: " + iErrorCode + " message: " + getMessage();
    }

}
