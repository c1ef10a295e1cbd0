/*
 * Turns objects into byte arrays and back using one shared BG_TOutputStream over a reusable buffer
 * and one shared BG_TInputStream whose source is replaced on each call. Each direction locks its
 * shared stream, so concurrent calls run one after another. When the system property
 * bgm.logmarshalin is set, each incoming array is also appended to log files before it is decoded.
 */
package com.ralletor.bg.core.server.bgtypes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Serializes objects to byte arrays and back
 */
public abstract class BG_TStreamer {

    // /////////////////////////////////////////////////////////////////////
    // Local Constants
    // /////////////////////////////////////////////////////////////////////
    private static final int sBufSize = 4 * 1024;

    // /////////////////////////////////////////////////////////////////////
    // Globals
    // /////////////////////////////////////////////////////////////////////
    private static String sLogIn;

    private static ByteArrayOutputStream sStreamer1;

    private static BG_TOutputStream sStreamer2;

    private static BG_TInputStream sInflater2;

    static {
        try {
            sLogIn = System.getProperty("bgm.logmarshalin", null);
            sStreamer1 = new ByteArrayOutputStream(sBufSize);
            sStreamer2 = new BG_TOutputStream(sStreamer1);
            // The reader starts on a one-byte array only so it can be built; Inflate gives it a
            // new source on each call.
            sInflater2 = new BG_TInputStream(new ByteArrayInputStream(
                    new byte[1]));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // /////////////////////////////////////////////////////////////////////
    // Outgoing Util
    // /////////////////////////////////////////////////////////////////////
    public static final byte[] Stream(Object x) throws IOException {
        // Reset, write and copy happen under one lock so another thread cannot clear the buffer in
        // between. toByteArray returns a copy, so the caller's array stays valid after reuse.
        synchronized (sStreamer1) {
            sStreamer1.reset();
            sStreamer2.WriteObject(x);
            return sStreamer1.toByteArray();
        }
    }

    // /////////////////////////////////////////////////////////////////////
    // Incoming Util
    // /////////////////////////////////////////////////////////////////////
    public static final Object Inflate(byte[] x) throws IOException {
        if (sLogIn != null)
            LogMarshalIn(x);
        synchronized (sInflater2) {
            sInflater2.SetInputStream(new ByteArrayInputStream(x));
            return sInflater2.ReadObject();
        }
    }

    // /////////////////////////////////////////////////////////////////////
    // Logging the marshaled in stuff
    // /////////////////////////////////////////////////////////////////////
    private static void LogMarshalIn(byte[] arg) {
        try {
            // The raw bytes are appended to a file named after the property value plus "raw". The
            // text log then gets a stack trace of the caller, a BG_TDataBlock rendering of the
            // bytes and a separator line.
            FileOutputStream fO = new FileOutputStream(sLogIn + "raw", true);
            fO.write(arg);
            fO.flush();
            fO.close();
            PrintWriter pW = new PrintWriter(new FileOutputStream(sLogIn, true),
                    true);
            new Exception("LogMarshalIn:").printStackTrace(pW);
            pW.println(new BG_TDataBlock(arg).toString());
            pW.println("=================================");
            pW.flush();
            pW.close();
        } catch (Exception e) {
            // Logging errors are printed and swallowed, so they never stop Inflate.
            e.printStackTrace();
        }

    }

}
