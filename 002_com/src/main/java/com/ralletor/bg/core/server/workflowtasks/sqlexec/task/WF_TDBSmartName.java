/*
 * Derives one string from the first row of a SQL query run on a named external database, turning
 * each column into text and joining the texts with a separator. The setters supply the connection
 * handler, database name, statement and separator before Calculate runs. Calculate validates
 * these, borrows a connection, executes the query and hands the first row to a TRecordsObserver,
 * which formats it. It then rethrows any error the observer recorded, returns the observer's
 * string, and always returns a borrowed connection to the handler.
 */
package com.ralletor.bg.core.server.workflowtasks.sqlexec.task;

import com.ralletor.bg.core.server.gen.db.DB_TConnHandler;
import com.ralletor.bg.core.server.gen.db.DB_TRecordsObserver;
import com.ralletor.bg.core.server.templatenames.T_TName;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.GregorianCalendar;
import java.util.Observable;
import java.util.Observer;

import javax.xml.datatype.DatatypeFactory;

public class WF_TDBSmartName
{
    private DB_TConnHandler iDBConnHandler;
    private String iExtDB;
    private String iSelectStm;
    private String iSeparator;


    public WF_TDBSmartName() {
    }

    public void setDBConnHandler(DB_TConnHandler v) {
        this.iDBConnHandler = v;
    }

    public void setExtDB(String v) {
        this.iExtDB = v;
    }

    public void setStm(String v) {
        this.iSelectStm = v;
    }

    public void setSeparator(String v) {
        this.iSeparator = v;
    }


    public String
    Calculate() throws Exception
    {
        String retval = null;
        if( iExtDB == null )
            throw new Exception("db unspecified");
        if( iSelectStm == null )
            throw new Exception("missing sql statement");
        // The statement is rejected unless T_TName.IsFullyResolved accepts it, so it is never sent
        // with names still unresolved.
        if( !T_TName.IsFullyResolved(iSelectStm) )
            throw new Exception("unresolved sql statement:"+iSelectStm);

        Connection conn = null;
        try {
            conn = iDBConnHandler.BorrowConnection(iExtDB);
        }
        catch( Throwable t ) {
            // Because the borrow threw, conn is still null when it is given up here.
            iDBConnHandler.GiveUpConnection(iExtDB,conn);
            throw new Exception("Problem connecting to "+iExtDB,t);
        }
        if( conn == null )
            throw new Exception("Problem connecting to "+iExtDB);

        Statement stm = null;
        try {
            stm = conn.createStatement();
            TRecordsObserver obs = new TRecordsObserver(iSeparator);
            ResultSet rs = stm.executeQuery(iSelectStm);
            // Only the first row is formatted; with no rows the observer never runs, WhenDone
            // returns null, and Calculate returns null.
            if(rs.next()) {
                obs.update(null, rs);
            }
            rs.close();
            // The observer catches its own errors, so they are rethrown here; the catch below
            // wraps that rethrow, like any other failure, with the statement text.
            Exception exc = obs.isExcOccured();
            if( exc != null )
                throw exc;
            retval = obs.WhenDone();
            stm.close();
            // Setting stm to null after the close keeps the finally block from closing it a second
            // time.
            stm = null;
        }
        catch( Throwable t ) {
            throw new Exception("Problem during execution of:"+iSelectStm,t);
        }
        finally {
            if( stm != null )
                try { stm.close(); } catch( Throwable _t_ ) { }
            stm = null;
            // This runs on every path after a successful borrow, including failed queries, so the
            // connection always goes back to the handler.
            if( conn != null )
                iDBConnHandler.ReturnConnection(iExtDB,conn);
            conn = null;
        }
        return retval;
    }

    /**
     * It is called directly with a null Observable instead of being registered with one, and it
     * keeps the formatted row and any error until Calculate reads them.
     */
    private static class TRecordsObserver implements Observer {
        private ResultSetMetaData iRSMD;
        private DatatypeFactory iDatatypeFactory;
        private Exception iExc;
        private String iSeparator;
        private String iResult;

        TRecordsObserver(String separator) {
            this.iSeparator = separator;
        }

        Exception isExcOccured() {
            return iExc;
        }

        String WhenDone() {
            return iResult;
        }

        private void update(String result)
        {
            this.iResult = result;
        }

        public void update(Observable o, Object arg)
        {
            StringBuffer buf = new StringBuffer(100);
            try {
                ResultSet rs = (ResultSet)arg;
                // The metadata is fetched once, from the first result set passed in, and reused
                // for later calls.
                if( iRSMD == null )
                    iRSMD = rs.getMetaData();
                final int nrCols = iRSMD.getColumnCount();
                String txt = "";
                for(int i = 1; i <= nrCols; i++ ){
                    String nam = iRSMD.getColumnLabel(i);

                    // cut the column label at the first newline or space
                    int idx = nam.indexOf( '\n' );
                    if( idx > 0 )
                        nam = nam.substring(0,idx);
                    idx = nam.indexOf( ' ' );
                    if( idx > 0 )
                        nam = nam.substring(0,idx);


                    Object val = rs.getObject(i);
                    if( val != null ) {
                        // A Date, including JDBC date and time subclasses, becomes XML Schema text
                        // through XMLGregorianCalendar in the default time zone; if the factory
                        // cannot be created, toString is used and creation is tried again on the
                        // next Date.
                        if (val instanceof java.util.Date) {
                            if (iDatatypeFactory == null) {
                                try {
                                    iDatatypeFactory = DatatypeFactory.newInstance();
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                }
                            }
                            if (iDatatypeFactory != null) {
                                GregorianCalendar cal = new GregorianCalendar();
                                cal.setTime((java.util.Date) val);
                                javax.xml.datatype.XMLGregorianCalendar xmlCal = iDatatypeFactory.newXMLGregorianCalendar(cal);
                                txt = xmlCal.toXMLFormat();
                            } else {
                                txt = val.toString();
                            }
                        } else if (val instanceof java.sql.Blob) {
                            java.sql.Blob blob = (java.sql.Blob) val;
                            // The length is cast to int, and the bytes are read from position 1
                            // because JDBC blob positions start at 1; they are then
                            // Base64-encoded.
                            int len = (int) blob.length();
                            byte[] bytes = blob.getBytes(1, len);
                            txt = com.dorviza.utl.mime.Base64.encodeBytes(bytes);
                        } else if (val instanceof java.sql.Clob) {
                            java.sql.Clob clob = (java.sql.Clob) val;
                            txt = DB_TRecordsObserver.ReadStringFromReader(clob.getCharacterStream(), true);
                        } else {
                            txt = val.toString();
                        }
                    }
                    else
                        txt = "null";

                    // The separator goes before every column except the first, so 1, "x" and NULL
                    // with "|" give "1|x|null".
                    if( i > 1 )
                        buf.append(iSeparator);
                    buf.append(txt);
                }
            }
            catch( Exception exc ) {
                // A failure stops the loop, but the partial buffer is still stored below;
                // Calculate throws iExc, so that partial text is not returned.
                iExc = exc;
            }
            update(buf.toString());
        }

    }
}
