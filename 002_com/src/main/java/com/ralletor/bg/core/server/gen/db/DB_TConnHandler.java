/*
 * Manages one JDBC connection pool per external database, built from configuration trees fetched
 * through a config proxy. ReInit loads the JDBC, DBMS and external-database trees and shuts down
 * pools for the databases that the comparison with the previous tree reports. BorrowConnection
 * creates a TConnectionPool for a database name on first use, and ReturnConnection and
 * GiveUpConnection hand connections back to it or discard them. When an entry has no explicit
 * jdbcurl, DbmsData2JdbcUrl fills the placeholders of the url template found via the entry's DBMS
 * and JDBC entries. A shared TJDBCHandler sets up each driver class once, and Wrap derives a
 * DB_TDB descriptor with host and database name.
 */
package com.ralletor.bg.core.server.gen.db;

import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.dorviza.utl.crypto.secdc;

import java.io.File;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class DB_TConnHandler
{
   private static Logger sLogger = Logger.getLogger(DB_TConnHandler.class);

   /**
    * Child keys of an external database entry that gives its JDBC settings directly; the presence
    * of jdbcurl selects this path over the DBMS-based one.
    */
   private static final String sJdbcType   = "jdbctype";
   private static final String sJdbcDriver = "jdbcdriver";
   private static final String sJdbcJar    = "jdbcjar";
   private static final String sJdbcUrl    = "jdbcurl";

   /**
    * Child keys of an external database entry that names a DBMS and its connection parts; their
    * values fill the URL template placeholders.
    */
   private static final String sDbmsDB   = "database";
   private static final String sDbmsDbms = "dbms";
   private static final String sDbmsHost = "host";
   private static final String sDbmsPort = "port";
   private static final String sDbmsUser = "user";
   private static final String sDbmsPw   = "password";

   /**
    * Pools keyed by external database name; this map is also the monitor that ReInit, Free,
    * BorrowConnection, ReturnConnection and GiveUpConnection synchronize on.
    */
   private Hashtable<String, TConnectionPool> iConnPerDB;
   private TJDBCHandler iJDBCHandler;
   private BG_TTree     iDBMSInfo;
   private BG_TTree     iExtDBs;
   private boolean      iInited   = false;
   private boolean      iVolatile = false;

   /**
    * Leaves the handler and all trees null, so ReInit must run before any lookup or borrow;
    * IsInited reports whether it has.
    */
   public DB_TConnHandler()
   {
      iConnPerDB = new Hashtable<String, TConnectionPool>(10);
   }

   /**
    * Starts initialized with the given trees and marks the handler volatile, which makes
    * BorrowConnection build pools with the (0, 0, 3) arguments.
    */
   public DB_TConnHandler(TJDBCHandler jdbcHandler, BG_TTree extDBs, BG_TTree dbmsInfo)
   {
      iConnPerDB = new Hashtable<String, TConnectionPool>(10);
      iJDBCHandler = jdbcHandler;
      iDBMSInfo = dbmsInfo;
      iExtDBs = extDBs;
      iInited = true;
      iVolatile = true;
   }

   public boolean IsInited()
   {
      return iInited;
   }

   public void ReInit(CFS_TProxy cfsProxy)
   {
      synchronized (iConnPerDB)
      {
         // Set before the fetch, so the handler reports as initialized even when the fetch below
         // throws.
         iInited = true;

         List<String> diffs = null;

         try
         {
            // The JDBC handler is created only once; later calls keep it and its record of drivers
            // already set up.
            if (iJDBCHandler == null)
            {
               iJDBCHandler = new TJDBCHandler();
               iJDBCHandler.setJDBCInfo((BG_TTree)cfsProxy.Get("/Resources/Java/JDBCS"));
            }

            BG_TTree tr = (BG_TTree)cfsProxy.Get("/Resources/DatabasesExternal");
            iDBMSInfo = (BG_TTree)cfsProxy.Get("/Resources/DBMS");
            // On the first call iExtDBs is null, so nothing is compared and no pool is released;
            // later the returned entries are used as pool keys below.
            if (iExtDBs != null) diffs = iExtDBs.resembles(tr);
            iExtDBs = tr;
         }
         catch (Throwable t)
         {
            // If a fetch throws, trees assigned before it stay set and diffs remains null, so no
            // pool is shut down.
            sLogger.error("Problem while fetching external databases info.", t);
         }

         if (diffs != null)
         {
            sLogger.info("ReInit-ing..." + diffs.size());
            for (String diff : diffs)
            {
               sLogger.warn("Difference found in " + diff);
            }

            // Removing the pool before shutting it down makes the next BorrowConnection for that
            // name build a fresh pool from the new tree.
            for (String extDb : diffs)
            {
               TConnectionPool pool = iConnPerDB.remove(extDb);
               if (pool != null)
               {
                  sLogger.info("Releasing possible connections towards " + extDb);
                  pool.ShutDown(-1);
               }
            }
         }
      }
   }

   /**
    * Shuts down every pool under the map lock and empties the map; exceptions are swallowed, and
    * BorrowConnection creates pools again on demand.
    */
   public void Free()
   {
      synchronized (iConnPerDB)
      {
         sLogger.debug("Free-ing...");
         try
         {
            Iterator<TConnectionPool> it = iConnPerDB.values().iterator();
            while (it.hasNext())
            {
               it.next().ShutDown(-1);
            }

            iConnPerDB.clear();
         }
         catch (Throwable e)
         {
         }
      }
   }

   /**
    * Returns Boolean.TRUE when a connection opens, Boolean.FALSE when the DBMS, JDBC entry or url
    * template cannot be resolved, and throws when connecting fails; the explicit jdbcurl path uses
    * the entry's own type, driver and jar.
    */
   public Object TestConnection(BG_TTree extDB) throws Exception
   {
      Object retval = null;

      String url = (String)extDB.GetDataOfChild(sJdbcUrl, BG_TTree.sCFSSeparator);

      if (url != null)
      {
         String typ = (String)extDB.GetDataOfChild(sJdbcType, BG_TTree.sCFSSeparator);
         String drv = (String)extDB.GetDataOfChild(sJdbcDriver, BG_TTree.sCFSSeparator);
         String jar = (String)extDB.GetDataOfChild(sJdbcJar, BG_TTree.sCFSSeparator);

         retval = TestConnection(typ, drv, jar, url);
      }
      else
      {
         String[] s = DbmsData2JdbcUrl(extDB, iJDBCHandler, iDBMSInfo, true);
         if (s != null)
         {
            retval = TestConnection(s[0], s[1], s[2], s[3]);
         }
         else
         {
            retval = Boolean.FALSE;
         }
      }

      return retval;
   }

   /**
    * Forces driver preparation, then opens a connection only to close it in the finally block; any
    * failure is logged and rethrown with the URL in the message.
    */
   public Object TestConnection(String typ, String drv, String jar, String url)
           throws Exception
   {
      Connection retval = null;

      try
      {
         iJDBCHandler.PrepareDriver(true, typ, drv, jar, url);
         retval = DriverManager.getConnection(url);
      }
      catch (Throwable t)
      {
         String msg = "Problem connecting to " + url;
         sLogger.error(msg, t);
         throw new Exception(msg, t);
      }
      finally
      {
         try
         {
            if (retval != null) retval.close();
            retval = null;
         }
         catch (Throwable e) {}
      }

      return Boolean.TRUE;
   }

   /**
    * Returns {JDBC entry name, driver class, jars, url}, or null when the dbms, its JDBC name,
    * that JDBC entry or its url template is missing. Absent database, host, port, user and
    * password become empty strings.
    */
   private static String[] DbmsData2JdbcUrl(BG_TTree extDB, TJDBCHandler jdbcHandler,
                                            BG_TTree dbmssInfo, boolean inclPw)
   {
      String dbms = (String)extDB.GetDataOfChild(sDbmsDbms, BG_TTree.sCFSSeparator);

      BG_TTree dbmsInfo = dbmssInfo.GetChild(dbms);
      if (dbmsInfo == null) return null;

      String jdbcNam = (String)dbmsInfo.GetDataOfChild("JDBC", BG_TTree.sCFSSeparator);
      if (jdbcNam == null) return null;

      BG_TTree jdbcInfo = jdbcHandler.getJDBCInfoFor(jdbcNam);
      if (jdbcInfo == null) return null;

      String url = (String)jdbcInfo.GetDataOfChild("url", BG_TTree.sCFSSeparator);
      if (url == null) return null;

      String dbName = (String)extDB.GetDataOfChild(sDbmsDB, BG_TTree.sCFSSeparator);
      if (dbName == null) dbName = "";

      String dbHost = (String)extDB.GetDataOfChild(sDbmsHost, BG_TTree.sCFSSeparator);
      if (dbHost == null) dbHost = "";

      String port = (String)extDB.GetDataOfChild(sDbmsPort, BG_TTree.sCFSSeparator);
      if (port == null) port = "";

      String usr = (String)extDB.GetDataOfChild(sDbmsUser, BG_TTree.sCFSSeparator);
      if (usr == null) usr = "";

      String pw;
      Object passwordValue = extDB.GetDataOfChild(sDbmsPw, BG_TTree.sCFSSeparator);

      // The password is stored either as a data block, passed through secdc.decrypt, or as a plain
      // string.
      if (passwordValue instanceof BG_TDataBlock)
      {
         pw = (secdc.decrypt(((BG_TDataBlock)passwordValue).GetData()));
      }
      else
      {
         pw = (String)extDB.GetDataOfChild(sDbmsPw, BG_TTree.sCFSSeparator);
      }

      if (pw == null) pw = "";

      String h = "@host@";
      String instance = null;

      String d = "@database@";
      String p = "@port@";
      String u = "@user@";
      String w = "@password@";

      String dbUrl = url;
      // With a @hostinst@ template the host value is inserted whole. Otherwise, for "MSSQLServer",
      // a host like "srv\inst" is split into host "srv" and suffix ";instance=inst"; a backslash
      // at position 0 or at the end leaves the host unchanged.
      int idx = dbUrl.indexOf("@hostinst@");
      if (idx >= 0)
      {
         h = "@hostinst@";
      }
      else
      {
         if (dbms.equals("MSSQLServer"))
         {
            int iii = dbHost.indexOf('\\');
            if (iii > 0 && dbHost.length() > iii + 1)
            {
               instance = ";instance=" + dbHost.substring(iii + 1);
               dbHost = dbHost.substring(0, iii);
            }
         }
      }

      // The port string is passed through DB_TDB.ConvertPort with the JDBC entry before it is
      // substituted.
      port = DB_TDB.ConvertPort(jdbcInfo, port);

      idx = dbUrl.indexOf(h);
      if (idx >= 0)
      {
         dbUrl = url.substring(0, idx) + dbHost + url.substring(idx + h.length());
      }
      url = dbUrl;
      idx = dbUrl.indexOf(p);
      if (idx >= 0)
      {
         dbUrl = url.substring(0, idx) + port + url.substring(idx + p.length());
      }
      url = dbUrl;
      idx = dbUrl.indexOf(d);
      if (idx >= 0)
      {
         dbUrl = url.substring(0, idx) + dbName + url.substring(idx + d.length());
      }
      // usr and pw were defaulted to "" above, so both substitutions always run; inclPw false
      // replaces @password@ with "", which CreateResource uses for log text.
      if (usr != null)
      {
         url = dbUrl;
         idx = dbUrl.indexOf(u);
         if (idx >= 0) dbUrl = url.substring(0, idx) + usr + url.substring(idx + u.length());
         if (pw != null)
         {
            url = dbUrl;
            idx = dbUrl.indexOf(w);
            if (idx >= 0)
               dbUrl = url.substring(0, idx) + (inclPw ? pw : "") + url.substring(idx + w.length());
         }
      }

      // The instance suffix goes after all substitutions, at the very end of the URL.
      if (instance != null) dbUrl += instance;

      String[] retval = new String[4];
      // The JDBC entry name doubles as the type argument that PrepareDriver uses to find the entry
      // again.
      retval[0] = jdbcNam;
      retval[1] = ((String)jdbcInfo.GetDataOfChild("driver", BG_TTree.sCFSSeparator));
      retval[2] = ((String)jdbcInfo.GetDataOfChild("jars", BG_TTree.sCFSSeparator));
      retval[3] = dbUrl;

      return retval;
   }

   // Null for key means: get whole extddb contents
   public Object GetInfo(String extDB, String key)
   {
      // A null key returns the whole entry, itself null for an unknown name; otherwise the key is
      // resolved as a path with the CFS separator and a missing entry or child yields null.
      // iExtDBs must already be set.
      BG_TTree dbInfo = iExtDBs.GetChild(extDB);
      Object retval = null;

      if (key == null)
      {
         retval = dbInfo;
      }
      else if (dbInfo != null)
      {
         BG_TTree child = dbInfo.GetChild(key, BG_TTree.sCFSSeparator);
         if (child != null) retval = child.GetData();
      }

      return retval;
   }

   /**
    * An explicit jdbcurl is returned as stored; otherwise the URL is built from DBMS data, with
    * inclPw deciding whether the password appears.
    */
   public String CalcJdbcUrl(String extDB, boolean inclPw)
   {
      String retval = (String)GetInfo(extDB, sJdbcUrl);
      if (retval == null)
      {
         String[] s =
                 DbmsData2JdbcUrl((BG_TTree)GetInfo(extDB, null), iJDBCHandler,
                                  iDBMSInfo, inclPw);
         retval = s[3];
      }

      return retval;
   }

   /**
    * Collects URL, dbms, host and database name for an entry and wraps them in a DB_TSADB with
    * expiration time and max connections both 0.
    */
   public DB_TDB Wrap(String extDB)
   {
      long expirationTime = 0l;
      int maxConn = 0;
      String host;
      String nam;
      String jdbcUrl = (String)GetInfo(extDB, sJdbcUrl);
      String dbms = (String)GetInfo(extDB, sDbmsDbms);

      // Without a dbms value, jdbctype is mapped case-insensitively: "jTDS" becomes "MSSQLServer",
      // the other two listed values get their canonical spelling, and anything else is kept as
      // given.
      if (dbms == null)
      {
         String jdbcTyp = (String)GetInfo(extDB, sJdbcType);

         if ("jTDS".equalsIgnoreCase(jdbcTyp)) dbms = "MSSQLServer";
         else if ("Oracle10g".equalsIgnoreCase(jdbcTyp)) dbms = "Oracle10g";
         else if ("DerbyServer".equalsIgnoreCase(jdbcTyp)) dbms = "DerbyServer";
         else dbms = jdbcTyp;
      }

      if (jdbcUrl == null)
      {
         String[] s =
                 DbmsData2JdbcUrl((BG_TTree)GetInfo(extDB, null), iJDBCHandler,
                                  iDBMSInfo, true);
         jdbcUrl = s[3];
      }

      host = (String)GetInfo(extDB, sDbmsHost);
      nam = (String)GetInfo(extDB, sDbmsDB);

      if (host == null || nam == null)
      {
         Pattern p1 = null;
         Pattern p2 = null;

         if ("MSSQLServer".equals(dbms))
         {
            p1 = Pattern.compile(".*:sqlserver:/(.*?)/.*");
            p2 = Pattern.compile(".*:sqlserver:/.*/(.*?);.*");
         }
         else if ("Oracle10g".equals(dbms))
         {
            // jdbc:oracle:thin:@host:port:SID or jdbc:oracle:thin:@//host:port/service
            p1 = Pattern.compile(".*:oracle:.*@(?://)?(.*)[:/].*");
            p2 = Pattern.compile(".*:oracle:.*@.*[:/](.*)");
         }
         else if ("odbc".equals(dbms))
         {
            // For "odbc" the host is set to "localhost" even when config supplied one, and the
            // name is everything after ":odbc:".
            host = "localhost";
            p2 = Pattern.compile(".*:odbc:(.*)");
         }
         else
         {
            // For other dbms values the URL prefix decides and dbms is overwritten with "MySQL" or
            // "Postgres"; p2 needs a "?" after the name, and unmatched URLs leave host and nam as
            // read from config.
            Pattern p = Pattern.compile("jdbc:mysql://.*");
            Matcher m = p.matcher(jdbcUrl);

            if (m.matches())
            {
               dbms = "MySQL";
               p1 = Pattern.compile("jdbc:mysql://(.*?)/.*");
               p2 = Pattern.compile("jdbc:mysql://.*/(.*?)\\?.*");
            }
            else
            {
               p = Pattern.compile("jdbc:postgresql://.*");
               m = p.matcher(jdbcUrl);

               if (m.matches())
               {
                  dbms = "Postgres";
                  p1 = Pattern.compile("jdbc:postgresql://(.*?)/.*");
                  p2 = Pattern.compile("jdbc:postgresql://.*/(.*?)\\?.*");
               }
            }
         }

         if (p1 != null && host == null)
         {
            Matcher m1 = p1.matcher(jdbcUrl);
            if (m1.matches()) host = m1.group(1);
         }
         if (p2 != null && nam == null)
         {
            Matcher m2 = p2.matcher(jdbcUrl);
            if (m2.matches()) nam = m2.group(1);
         }
      }

      return new DB_TSADB(jdbcUrl, dbms, expirationTime, maxConn, host, nam);
   }

   /**
    * The pool is found or created under the map lock, but CheckOut runs outside it, so opening a
    * connection does not hold the map lock. Non-volatile handlers build pools with (360000, 3, 3),
    * volatile ones with (0, 0, 3).
    */
   public Connection BorrowConnection(String extDB) throws Exception
   {
      TConnectionPool pool = null;

      synchronized (iConnPerDB)
      {
         pool = iConnPerDB.get(extDB);
         if (pool == null)
         {
            // An unknown name throws before any pool is stored, so a later ReInit that adds the
            // entry lets the next borrow succeed.
            BG_TTree dbInfo = iExtDBs.GetChild(extDB);
            if (dbInfo == null)
            {
               throw new Exception("No info available for external database " + extDB);
            }

            if (!iVolatile)
            {
               pool = new TConnectionPool(360000, 3, 3);
            }
            else
            {
               pool = new TConnectionPool(0, 0, 3);
            }

            pool.setInfo(dbInfo);
            pool.setDBMSInfo(iDBMSInfo);
            pool.setJDBCHandler(iJDBCHandler);

            iConnPerDB.put(extDB, pool);
         }
      }

      return (Connection)pool.CheckOut();
   }

   /**
    * Null connections are ignored; when the pool no longer exists, as after ReInit or Free removed
    * it, the connection is closed directly instead.
    */
   public void ReturnConnection(String extDB, Connection conn)
   {
      if (conn == null) return;

      synchronized (iConnPerDB)
      {
         TConnectionPool pool = iConnPerDB.get(extDB);

         if (pool != null)
         {
            pool.CheckIn(conn);
         }
         else
         {
            try
            {
               conn.close();
            }
            catch (Throwable e)
            {
               sLogger.error("Problem closing(1) connection to " + extDB);
            }
         }
      }
   }

   /**
    * The connection is removed from its pool, if any, and then always closed.
    */
   public void GiveUpConnection(String extDB, Connection conn)
   {
      if (conn == null) return;

      synchronized (iConnPerDB)
      {
         TConnectionPool pool = iConnPerDB.get(extDB);

         if (pool != null)
         {
            pool.ThrowOut(conn);
         }

         try
         {
            conn.close();
         }
         catch (Throwable e)
         {
            sLogger.error("Problem closing(2) connection to " + extDB);
         }
      }
   }

   /**
    * Holds the JDBC configuration tree, keyed by JDBC entry name, and the driver class names
    * already set up.
    */
   public static class TJDBCHandler
   {
      private BG_TTree iJDBCInfo;
      private Hashtable<String, Boolean> iInitializedDrivers;

      /**
       * Used by ReInit, which sets the tree afterwards through setJDBCInfo.
       */
      private TJDBCHandler()
      {
         iInitializedDrivers = new Hashtable<String, Boolean>(10);
      }

      public TJDBCHandler(BG_TTree jdbcInfo)
      {
         this();
         setJDBCInfo(jdbcInfo);
      }

      private void setJDBCInfo(BG_TTree v)
      {
         iJDBCInfo = v;
      }

      /**
       * Returns null when no JDBC entry has that name.
       */
      BG_TTree getJDBCInfoFor(String nam)
      {
         return iJDBCInfo.GetChild(nam);
      }

      /**
       * Resolves the driver class from the argument or from the JDBC entry named by typ; with no
       * class nothing happens. With an entry, its jars are set up only if the class was not
       * already; without one, the jar argument is split on ";" and each part becomes a local file
       * URL, even on forced repeats.
       */
      private void PrepareDriver(boolean forced, String typ, String driv, String jar,
                                 String url)
      {
         BG_TTree tr = null;

         if (driv == null || driv.length() <= 0)
         {
            if (typ != null)
            {
               tr = iJDBCInfo.GetChild(typ);
            }

            if (tr != null)
            {
               driv = (String)tr.GetDataOfChild("driver", BG_TTree.sCFSSeparator);
            }
         }

         boolean cont = forced;
         boolean alreadyLoaded = true;

         if (driv != null)
         {   // WARNING PROBLEM: one loaded driver will work forever !
            // At the moment, if driv was already initialized for any url, it will now
            // work for this URL as well.
            alreadyLoaded = Boolean.TRUE.equals(iInitializedDrivers.get(driv));
         }
         // Unforced calls proceed only for a class not yet recorded; forced calls always proceed.
         if (!forced)
         {
            cont = !alreadyLoaded;
         }

         if (driv != null && cont)
         {
            if (tr == null && typ != null)
            {
               tr = iJDBCInfo.GetChild(typ);
            }

            if (tr != null)
            {
               if (!alreadyLoaded)
               {
                  jar = (String)tr.GetDataOfChild("jars", BG_TTree.sCFSSeparator);
                  DB_TDB.SetupJDBCDriver(jar, driv, url);
               }
            }
            else
            {
               URL[] jars = null;
               try
               {
                  // A null jar makes split throw; the catch then sets up the driver with an empty
                  // URL array.
                  String[] jarfs = jar.split(";");

                  jars = new URL[jarfs.length];
                  for (int i = 0; i < jarfs.length; i++)
                  {
                     BG_TURL u = BG_TURL.FromString2(jarfs[i]);
                     File f = new File(u.LocalName());
                     jars[i] = f.toURL();
                  }
               }
               catch (Throwable t)
               {
                  sLogger.error("Problem loading jar-files for driver.", t);
                  jars = new URL[0];
               }

               DB_TDB.SetupJDBCDriver(jars, driv, url);
            }
            // Records the class as set up, keyed by class name alone, whichever path ran.
            iInitializedDrivers.put(driv, Boolean.TRUE);
         }
      }
   }

   /**
    * DB_TResourcePool subclass whose hooks open, validate and close JDBC connections for one
    * external database entry; BorrowConnection calls all three setters before the first CheckOut.
    */
   private static class TConnectionPool extends DB_TResourcePool
   {
      private BG_TTree     iInfo;
      private BG_TTree     iDBMSInfo;
      private TJDBCHandler iJDBCHandler;

      protected TConnectionPool(long expTime, int max, int size)
      {
         super("ConnHandlerPool", expTime, max, size);
      }

      private void setInfo(BG_TTree v)
      {
         iInfo = v;
      }

      private void setDBMSInfo(BG_TTree v)
      {
         iDBMSInfo = v;
      }

      private void setJDBCHandler(TJDBCHandler v)
      {
         iJDBCHandler = v;
      }


      /**
       * Reads explicit JDBC settings or builds them from DBMS data, keeping a password-free URL
       * for logging. Returns null when driver preparation fails or all three connection attempts
       * fail.
       */
      public Object CreateResource()
      {
         Connection retval = null;
         String url = null;
         String typ = null;
         String driv = null;
         String jar = null;

         BG_TTree child = iInfo.GetChild(sJdbcUrl, BG_TTree.sCFSSeparator);
         if (child != null)
         {
            url = (String)child.GetData();
         }

         String logUrl = url;

         if (url != null)
         {
            try
            {
               child = iInfo.GetChild(sJdbcType, BG_TTree.sCFSSeparator);
               if (child != null)
               {
                  typ = (String)child.GetData();
               }

               child = iInfo.GetChild(sJdbcDriver, BG_TTree.sCFSSeparator);
               if (child != null)
               {
                  driv = (String)child.GetData();
               }

               child = iInfo.GetChild(sJdbcJar, BG_TTree.sCFSSeparator);
               if (child != null)
               {
                  jar = (String)child.GetData();
               }
            }
            catch (Throwable t)
            {
               sLogger.error("Problem parsing JDBC-info for " +
               url, t);
            }
         }
         else
         {
            String[] s = DbmsData2JdbcUrl(iInfo, iJDBCHandler, iDBMSInfo, true);
            typ = s[0];
            driv = s[1];
            jar = s[2];
            url = s[3];
            logUrl = DbmsData2JdbcUrl(iInfo, iJDBCHandler, iDBMSInfo, false)[3];
         }

         boolean drivOk = false;

         try
         {
            // Unforced, so the driver is set up only the first time its class name is seen.
            iJDBCHandler.PrepareDriver(false, typ, driv, jar, url);
            drivOk = true;
         }
         catch (Throwable t)
         {
            sLogger.error("Problem preparing jdbc driver " +
            driv + " from " + jar + " for connecting to " +
            logUrl, t);
         }

         if (drivOk)
         {
            // Trace: attempt one runs at once and leaves tries at 2; each retry first sleeps 2000
            // ms. After the third failure tries is 0, so the full stack trace is logged; earlier
            // failures log only the remaining count.
            int mxTries = 3;
            int tries = mxTries;

            for (; retval == null && tries > 0;)
            {
               if (tries < mxTries)
               {
                  try
                  {
                     Thread.sleep(2000);
                  }
                  catch (Throwable e) {}
               }
               tries--;

               try
               {
                  retval = DriverManager.getConnection(url);
               }
               catch (Throwable t)
               {
                  if (tries <= 0)
                  {
                     sLogger.error("Problem jdbc-connecting to " + logUrl, t);
                  }
                  else
                  {
                     sLogger.error("Problem jdbc-connecting to " + logUrl + " retrying..." + tries);
                  }
               }
            }
         }

         return retval;
      }

      /**
       * A connection is valid when isClosed returns false; no query is sent, and any exception
       * marks it invalid.
       */
      public boolean ValidateResource(Object obj)
      {
         boolean retval = true;
         try
         {
            retval = !((Connection)obj).isClosed();
         }
         catch (Throwable e)
         {
            retval = false;
            sLogger.error("", e);
         }
         return retval;
      }

      /**
       * Closes an expired connection; a null object is skipped and close errors are only logged.
       */
      public void ExpireResource(Object obj)
      {
         sLogger.debug("ExpireResource");
         try
         {
            if (obj != null)
            {
               ((Connection)obj).close();
            }
         }
         catch (Throwable e)
         {
            sLogger.error("", e);
         }
      }
   }
}
