/*
 * Starts and stops a Derby network server by reflection. It loads NetworkServerControl by class
 * name, so no Derby type appears in this code. The static factories set the JVM-wide
 * derby.system.home property, build an instance carrying the logger, and optionally call run() at
 * once in the caller's thread; otherwise the instance, being a Runnable, can be handed to a
 * thread. run() and stop() each create a fresh control object, and both log or print any failure
 * instead of throwing it.
 */
package com.ralletor.bg.core.server.gen.db;

import com.ralletor.bg.core.server.bgtypes.BG_TTree;

import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.Properties;

import org.apache.log4j.Logger;

public class DB_TDerbyServer implements Runnable
{

    private Logger iLogger;

    // ---------------------------------------------
    public static DB_TDerbyServer startDerbyServer(BG_TTree db, Logger logger, boolean st) throws Exception
    {
        // The directory comes from the configuration tree's "host" child and is passed on
        // unchanged as the Derby home folder.
        String dir = (String)db.GetDataOfChild("host", BG_TTree.sCFSSeparator);
        return startDerbyServer(dir, logger, st);
    }

    // ---------------------------------------------
    public static DB_TDerbyServer startDerbyServer(String folder, Logger logger, boolean st) throws Exception
    {
        // This changes a system property of the whole JVM, so it must happen before Derby starts;
        // with st false the property is still set even though nothing is started.
        Properties p = System.getProperties();
        p.put("derby.system.home", folder);
        if (logger != null){
            logger.info("Setting(0) derby.system.home to " + folder);
        }
        DB_TDerbyServer retval = new DB_TDerbyServer(logger);
        if (st){
            retval.run();
        }
        return retval;
    }

    // ---------------------------------------------
    public DB_TDerbyServer(Logger v)
    {
        iLogger = v;
    }

    // ---------------------------------------------------------
    public void run()
    {
        if (iLogger != null){
            iLogger.info("Starting Derby DB-Server ...");
        }
        try{
            Object server = CreateNetWorkServerControl();

            Class[] clArgs = new Class[1];
            clArgs[0] = PrintWriter.class;

            Object[] parArgs = new Object[1];
            parArgs[0] = null;
            
            // The start overload taking a PrintWriter is looked up explicitly and invoked with a
            // null argument.
            Method m = server.getClass().getMethod("start", clArgs);
            m.invoke(server, parArgs);
            if (iLogger != null){
                // The port in this message is read from derby.drda.portNumber and falls back to
                // 1527 for the text only; this code sets no port.
                iLogger.info("Derby DB-Server started  (" + System.getProperty("derby.drda.portNumber", "1527") + ").");
                String prop = "derby.system.home";
                iLogger.info(prop + " : " + System.getProperty(prop));
            }
        }catch(Throwable t){
            if (iLogger != null){
                iLogger.error("Problem starting Derby DB-Server.", t);
            }
            else{
                t.printStackTrace(System.out);
            }
        }
    }

    // ---------------------------------------------------------
    public void stop()
    {
        if (iLogger != null){
            iLogger.info("Stopping Derby DB-Server");
        }
        try{
            Object server = CreateNetWorkServerControl();
            // A new control object is used here, not the one from run(), so stopping needs no
            // state kept from an earlier start.
            Method m = server.getClass().getMethod("shutdown");
            m.invoke(server);

            if (iLogger != null){
                iLogger.info("Derby DB-Server stopped.");
            }
        }catch(Throwable t){
            if (iLogger != null){
                iLogger.error("Problem stopping Derby DB-Server.", t);
            }
            else{
                t.printStackTrace(System.out);
            }
        }
    }

    // ---------------------------------------------------------
    private Object CreateNetWorkServerControl() throws Exception
    {
        Class cl = Class.forName("org.apache.derby.drda.NetworkServerControl");
        return cl.newInstance();
    }
    
}
