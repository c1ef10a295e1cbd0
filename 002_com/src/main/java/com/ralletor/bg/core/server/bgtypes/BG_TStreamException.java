/*
 * An IOException type for stream encoding errors, with two static helpers that turn a throwable
 * into text: a full trace or a one-line summary.
 */
package com.ralletor.bg.core.server.bgtypes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.SQLException;

/**
 * Wrapper class to report stream exceptions <BR>
 * An IOException is assumed
 */
public class BG_TStreamException extends IOException {

    /**
     * Default constructor
     */
    public BG_TStreamException() {
        super();
    }

    /**
     * @param s
     *            message string
     */
    public BG_TStreamException(String s) {
        super(s);
    }

    /**
     * Stringify a stack trace
     */
    public static String MessageFrom(String s, Throwable e) {
        // The text goes into memory: the optional prefix, a newline, then the stack trace. For an
        // SQLException, it walks the getNextException chain and prints state, vendor code and
        // trace for each.
        ByteArrayOutputStream bA = new ByteArrayOutputStream();
        PrintWriter pW = new PrintWriter(new OutputStreamWriter(bA));
        if (s != null)
            pW.print(s);
        pW.println();
        if (e instanceof SQLException) {
            SQLException sqle = (SQLException) e;
            while (sqle != null) {
                pW.println("SQLState:" + sqle.getSQLState());
                pW.println("VendorCode:" + sqle.getErrorCode());
                sqle.printStackTrace(pW);
                if ((sqle = sqle.getNextException()) != null)
                    pW.println("NextSQLException:");
                else
                    pW.println("EndSQLException");
            }
        } else
            e.printStackTrace(pW);
        // Errors while closing are ignored. The bytes are turned back into a String with the
        // platform default charset.
        try {
            pW.flush();
            pW.close();
            bA.close();
        } catch (Throwable ee) {
        }
        return bA.toString();
    }

    /**
     * Short message: optional prefix, simple class name and exception message
     */
    public static String MessageFrom2(String s, Throwable e) {
        // With prefix "load" and an IOException with message "x", this gives "load:IOException:x".
        StringBuffer buf = new StringBuffer(200);
        if (s != null)
            buf.append(s).append(":");
        String clName = e.getClass().getName();
        // ind > 0 removes the package, so only the simple class name is kept.
        int ind = clName.lastIndexOf('.');
        buf.append(ind > 0 ? clName.substring(ind + 1) : clName);
        if (e.getMessage() != null)
            buf.append(":").append(e.getMessage());
        return buf.toString();
    }

}
