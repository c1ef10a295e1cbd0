/*
 * Reports database alerts twice: first as a framed block of log lines, then as an alert broadcast
 * through a new EB_TSender on the bg.server host (default localhost). The description and URL are
 * passed through Securify before they are stored, so text from the first "pass" onward never
 * reaches the log or the event. Errors while sending are logged and swallowed, and the connection
 * is cancelled in every case.
 */
package com.ralletor.bg.core.server.gen.db;

import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TStreamException;
import com.ralletor.bg.core.server.eventbroker.EB_TSender;

import java.util.Vector;

import org.apache.log4j.Logger;

class DB_TBSAlerter implements DB_IAlerter
{
    private static Logger sLogger = Logger.getLogger(DB_TBSAlerter.class);

    private String iDBDesc = "BS db";
    private String iDBUrl;
    private String iLineSep;


    DB_TBSAlerter(String desc)
    {
        SetDescription(desc);
        iLineSep = System.getProperty("line.separator");
    }


    void SetDescription(String v)
    {
        // A null description keeps the default "BS db".
        if(v != null) iDBDesc = Securify(v);
    }


    void SetDBUrl(String v)
    {
        // A null URL clears the field, so no URL line is logged or prepended to the message.
        iDBUrl = Securify(v);
    }


    // Cuts off everything from the password part onward
    private String Securify(String v)
    {
        String retval = v;
        int idx = v != null ? v.toLowerCase().indexOf("pass") : -1;
        if(idx >= 0) retval = v.substring(0, idx) + "...";
        return retval;
    }


    @Override
    public void SendAlert(String alerter,
                            String subj, Vector subjArgs,
                            String msg, Vector msgArgs,
                            Exception e)
    {
        sLogger.info("ALERT =================");
        if(iDBDesc != null)
              sLogger.info(iDBDesc);
        if(iDBUrl != null)
              sLogger.info(iDBUrl);
        if(msg != null)
              sLogger.info(msg);
        if(msgArgs != null)
              sLogger.info(BG_THumanReadableOutputStream.AsString(msgArgs));
        if(e != null)
              sLogger.info("", e);
        sLogger.info("=======================");
        EB_TSender eb = null;
        try
        {
            // Falls back to a generic subject when none is given.
            String sub =  subj != null ? subj : "Database problem ";
            // Message body is description, then URL, each ending in the platform line separator,
            // followed by msg alone or msg combined with the exception.
            String mesg = iDBDesc != null ? iDBDesc + iLineSep : "";
            if(iDBUrl != null) mesg = mesg + iDBUrl + iLineSep;
            mesg = mesg + ( e == null ? msg :
                               BG_TStreamException.MessageFrom(msg, e) );
            // A fresh connection is opened for each alert rather than kept between calls.
            eb = new EB_TSender(System.getProperty("bg.server", "localhost"));
            eb.Alert(alerter, sub, subjArgs,
                       mesg, msgArgs);
            sLogger.info("Alert sent for " + sub);
        }
        catch(Exception exc)
        {
            sLogger.error("Problem sending alert: ", exc);
        }
        finally
        {
            // eb is still null if the EB_TSender constructor threw, so the check avoids a
            // NullPointerException here.
            if(eb != null) eb.CancelConnection();
        }
    }
}
