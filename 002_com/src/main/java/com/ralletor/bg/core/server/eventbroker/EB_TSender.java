/*
 * Sends events to the "EventBroker" service as "Broadcast" RPCs, each carrying a Hashtable event.
 * CreateAlertEvent builds the alert table, and ConfigAlertEvent can add flag entries to it before
 * it is sent. Each instance owns one client, which the caller closes with CancelConnection when
 * done.
 */
package com.ralletor.bg.core.server.eventbroker;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;

import java.net.InetAddress;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class EB_TSender
{
    private BGM_TClient iClient;


    public EB_TSender() throws Exception
    {
        // Uses the bg.server system property as the host, falling back to localhost when it is not
        // set.
        Connect(System.getProperty("bg.server", "localhost"));
    }


    public EB_TSender(String host) throws Exception
    {
        Connect(host);
    }


    private void Connect(String host) throws Exception
    {
        iClient = new BGM_TClient(host, "EventBroker");
    }


    public void CancelConnection()
    {
        if(iClient != null) iClient.CancelConnection();
    }


    public void Broadcast(Hashtable event) throws Exception
    {
        iClient.RPC("Broadcast", event);
    }


    public void Alert(String alerter, String subject, String msg) throws Exception
    {
        // Passing null argument vectors means the SubjectArgs and MsgArgs keys are left out of the
        // event.
        Alert(alerter, subject, null, msg, null);
    }


    public void Alert(String alerter, String subject, Vector subjArgs,
                        String msg, Vector msgArgs) throws Exception
    {
        iClient.RPC("Broadcast",
                            CreateAlertEvent(alerter,subject,subjArgs,msg,msgArgs));
    }


    public static Hashtable CreateAlertEvent(String alerter,
                                                String subject, Vector subjArgs,
                                                String msg, Vector msgArgs)
    {
        // Hashtable rejects null values, so subject and msg must be non-null or put throws
        // NullPointerException; the optional fields are added only when present.
        Hashtable event = new Hashtable(6);
        event.put("Type", "Alert");
        event.put("Subject", subject);
        event.put("Msg", msg);
        if(alerter != null) event.put("Alerter", alerter);
        if(subjArgs != null) event.put("SubjectArgs", subjArgs);
        if(msgArgs != null) event.put("MsgArgs", msgArgs);
        event.put("Created", new Date());
        String thisHost = null;
        // A failed host name lookup is ignored and the Host key is simply omitted.
        try
        {
            thisHost = InetAddress.getLocalHost().getHostName();
        }
        catch(Throwable t){}
        if(thisHost != null) event.put("Host", thisHost);
        return event;
    }


    public static void ConfigAlertEvent(Hashtable alert, Boolean gui, Boolean mail)
    {
        // Leaves AdminsOnly unset by passing null for it.
        ConfigAlertEvent(alert, gui, mail, null);
    }


    public static void ConfigAlertEvent(Hashtable alert, Boolean gui, Boolean mail, Boolean adminsOnly)
    {
        // A null flag leaves any existing entry untouched; alert itself must be non-null.
        if(gui != null) alert.put("2GUI", gui);
        if(mail != null) alert.put("Mail", mail);
        if(adminsOnly != null)
              alert.put("AdminsOnly", adminsOnly);
    }


}
