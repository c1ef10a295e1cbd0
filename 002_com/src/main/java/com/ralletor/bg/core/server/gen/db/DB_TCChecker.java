/*
 * Runs database check statements listed in an XML file. run parses the file through DB_TDB, takes
 * the root's child named by iElm, and turns each statement element that passes the dbms and
 * enabled filters into a TRS. Statements marked newthread="1" go to a list run on a new thread;
 * the rest run in order on the calling thread after that thread is started. Each TRS logs and
 * swallows its own failure, so one bad statement does not stop the rest of its list. If parsing
 * fails part way, statements collected before the failure still run.
 */
package com.ralletor.bg.core.server.gen.db;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;

public class DB_TCChecker implements Runnable
{
    private static Logger sLogger = Logger.getLogger(DB_TCChecker.class);

    private DB_TDB iDB;
    private String iXML;
    private String iElm;

    
    public DB_TCChecker(DB_TDB db, String xml, String elm)
    {
        iDB = db;
        iXML = xml;
        iElm = elm;
    }


    public void run()
    {
        List<TRS> rsLst1 = null;
        List<TRS> rsLst2 = null;
        try
        {
            Document jdoc = iDB.ParseDBXmlFile(iXML);
            Element el = jdoc.getRootElement();
            Element ws = el.getChild(iElm);
            // If no child named iElm exists, ws is null, and the resulting NullPointerException is
            // caught below, so nothing runs.
            List stms = ws.getChildren();
            for(Iterator it = stms.iterator(); it.hasNext(); )
            {
                el = (Element)(it.next());
                Attribute dbmsAttr = el.getAttribute("dbms");
                // Elements without a dbms attribute apply to every DBMS; otherwise the value must
                // match GetDBMS ignoring case.
                if(dbmsAttr != null &&
                        ! dbmsAttr.getValue().equalsIgnoreCase(iDB.GetDBMS()) )
                    continue;
                    
                Attribute enb = el.getAttribute("enabled");
                    // Only the value "0" disables a statement; a missing or any other value keeps
                    // it.
                    if(enb != null && "0".equalsIgnoreCase(enb.getValue()) ) continue; 
                    
                Attribute thr = el.getAttribute("newthread");
                // Only the value "1" moves a statement to the background list.
                boolean nthr = thr != null && "1".equalsIgnoreCase(thr.getValue());
                    
                TRS rs = new TRS(iDB, el.getText());
                if(nthr)
                {
                    if(rsLst2 == null) rsLst2 = new ArrayList<TRS>(8);
                    rsLst2.add(rs);
                }
                else
                {
                    if(rsLst1 == null) rsLst1 = new ArrayList<TRS>(8);
                    rsLst1.add(rs);
                }
            }
        }
        catch(Throwable t)
        {
                sLogger.error("Problem"
                    + " checking Database consistency from: " + iXML, t);
        }
        if(rsLst2 != null)
        {
            // The background thread is not joined, so run may return before those statements
            // finish.
            Thread t = new Thread(new TRSLst(rsLst2));
            t.start();
        }
        if(rsLst1 != null)
        {
            new TRSLst(rsLst1).run();
        }
    }

    private static class TRSLst implements Runnable
    {
        private List<TRS> iLst;

        TRSLst(List<TRS> lst)
        {
            iLst = lst;
        }


        public void run()
        {
            // Statements in one list run one after another in document order.
            for(TRS rs_ : iLst) rs_.run();
        }
        
    }

    private static class TRS implements Runnable
    {
        private DB_TDB iDB;
        private String iStm;


        TRS(DB_TDB db, String stm)
        {
            iDB = db;
            iStm = stm;
        }
        
        
        public void run()
        {
            sLogger.info("Running DBCC: " + iStm);
            try
            {
                int rt = iDB.RunStatement(iStm);
                // Only a positive count of affected records is logged.
                if(rt > 0)
                {
                    sLogger.info("Records adapted: " + rt);
                }
            }
            catch(Throwable t)
            {
                String url = iDB.GetDBUrl();
                int idx = url != null ? url.toLowerCase().indexOf("password")
                                                                    : -1;
                if(idx > 0) url = url.substring(0, idx);
                sLogger.error("Problem"
                    + " checking Database consistency for " + url, t);
            }
        }
    }

}
