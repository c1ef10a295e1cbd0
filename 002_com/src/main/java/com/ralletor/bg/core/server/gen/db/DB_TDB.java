/*
 * Gives a pooled JDBC access layer whose per-DBMS behaviour comes from a settings tree set by
 * SetDBMSInfo and optionally merged by OverruleDBMSInfo. After construction, DoSetup starts a
 * daemon thread that makes a first connection, reads driver capabilities and schemas, builds the
 * SQL type map and the property table shared by every DB_TTableSchema, then verifies the
 * conversion-tracking table. The state byte iDBState, guarded by this object's monitor, gates the
 * work: SanityCheck and MakeConnection wait on it, and moving into the unknown or unreachable
 * state sends one alert. Callers borrow and return connections for counts, updates, deletes and
 * DDL; QueryStart leaves a connection, statement and result set open in iQueries until QueryClose
 * returns it. Table structure is compared between the live catalogue and XML descriptions in a
 * resources folder, and the differences are run as generated SQL, while watcher events travel
 * either directly or through a queue on a notifier thread.
 */
package com.ralletor.bg.core.server.gen.db;

import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.utl.SimpleQueue;
import com.ralletor.bg.core.server.utl.SimpleQueueEntry;
import com.ralletor.bg.core.server.utl.SimpleQueueNotActiveException;
import com.dorviza.utl.cloader.EG_TClassLoaderFac;

import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Observer;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.xml.sax.InputSource;

/**
 * Provides generic database-access-functionality, using
 * <ul>
 * <li>Connection-Pooling </li>
 * <li>preparedStatements</li>
 * <li>rather dynamic table- and column-model </li>
 * </ul>
 */
public abstract class DB_TDB
{
  //-------------------------------------------------------------------------
  // CONSTANTS BY DBMS
  //-------------------------------------------------------------------------
  protected static Logger sLogger = Logger.getLogger(DB_TDB.class);
  /**
   * Values of iDBState. The shown code sets reachable and unreachable through SetState, and
   * SanityCheck, MakeConnection and the two Wait methods branch on uninitialized, unknown,
   * reachable and unreachable.
   */
  protected final static byte sDBUnInitialized = 0;
  protected final static byte sDBUnKnown = 1;
  protected final static byte sDBKnown = 2;

  protected final static byte sDBUnReachable = 3;
  protected final static byte sDBReachable = 4;

  /**
   * Matched against iDBMS. isDerby and isMSSQLServer accept either an exact case-insensitive match
   * or a case-sensitive prefix, while SetDBMSInfo requires an exact case-sensitive match.
   */
  public static final String sDBMSMSSqlServer = "MSSQLServer";
  public static final String sDBMSDerby = "Derby";


  /**
   * Table that records which named conversions have run. SetupDBSpec verifies it against its XML
   * description only when the database is reachable, and the three conversion methods use the
   * resulting schema.
   */
  protected static final String sDbCnvTable = "dbcnv";
  // keys for meta-info
  protected static final String sCatalogueKey = "Catalogue";
  /**
   * Child names in the iDBMSInfo tree, all read through GetDataOfChild. A missing child yields
   * null, and each reader then falls back to its own default.
   */
  protected static final String sSchemaKey = "Schema";
  protected static final String sUnicodePrefixKey = "UnicodePrefix";
  /**
   * HostAsProp names a system property that UseHostAsDirIfSpecified sets to the host value.
   * HostIsDir must hold a Boolean; when true, the host is treated as a directory.
   */
  private static final String sHostAsPropKey = "HostAsProp";
  private static final String sHostIsDirKey = "HostIsDir";
  /**
   * Must hold a Boolean; WhenDBMSInfoSet copies it into iCheckForDeletedRows whenever it is
   * present.
   */
  protected static final String sCheckForDeletedRowsKey = "CheckForDeletedRows";
  protected static final String sUniqueIndexDDLWordKey = "UniqueIndex";
  protected static final String sIdentityDDLWordKey = "IdentityWord";
  protected static final String sLockHintsKey = "LockHints";
  /**
   * UseCreateParams is copied as createparams into the schema property table. IdentitySupport must
   * be a Vector whose element 0 is the create text and element 1 the drop text.
   */
  protected static final String sUseCreateParamsKey = "UseCreateParams";
  protected static final String sIdentitySupportKey = "IdentitySupport";

  /**
   * The exact string "1" turns on iUpdFix1 during MakeFirstConnection; any other value leaves it
   * false.
   */
  protected static final String sUnicodeUpdFix1Key = "UnicodeUpdFix1";
  /**
   * When the BLOB or CLOB entry exists, its value names a local type mapped to Types.BLOB or
   * Types.CLOB and the matching flag is cleared. When it is absent, the flag is set true. The CLOB
   * value STANDARD clears iCLOB without adding a mapping.
   */
  private static final String sBLOBKey = "BLOB";
  private static final String sCLOBKey = "CLOB";
  /**
   * Class name plus two no-argument method names. MakeEmptyCLOB invokes meth1 statically; FillCLOB
   * invokes meth2 on a fetched Clob and uses the result as a Writer.
   */
  protected static final String sCLOBClassKey = sCLOBKey + "_class";
  protected static final String sCLOBMeth1Key = sCLOBKey + "_meth1";
  protected static final String sCLOBMeth2Key = sCLOBKey + "_meth2";
  /**
   * Unless this entry holds "0", CalcDBMSTypes passes true as the last argument of
   * DB_TDataType.GetDataTypes.
   */
  private static final String sUseLocalDataTypesKey = "UseDataTypesLocalCode";
  /**
   * Sub-tree whose child names are java.sql.Types codes and whose values are integer local codes,
   * applied through overruleLocalCode.
   */
  protected static final String sLocalDataTypesKey = "DataTypesLocalCode";
  /**
   * Sub-tree whose child names are java.sql.Types codes and whose values are type names, passed to
   * overruleLocalType.
   */
  private static final String sOverRuleDataTypesKey = "OverRuleDataTypes";
  /**
   * A "0" here makes the default QueryStart ask for TYPE_SCROLL_INSENSITIVE instead of
   * TYPE_SCROLL_SENSITIVE.
   */
  protected static final String sUseScrollSensitive1Key = "UseScrollSensitive1";
  /**
   * A "0" here makes CalcScrollConcurTypeToUse turn a forward-only read-only request into
   * scroll-insensitive before any capability checks run.
   */
  protected static final String sScrollForward = "ScrollForward";
  /**
   * Only the exact value "1" sets the second argument of DB_TFilterSet.AsWhereClauseString to
   * true.
   */
  protected static final String sUseLikeNMdf = "UseLikeNMdf";

  /**
   * Added after a column name in MakeOrderByClause. The spaces on both sides keep it apart from
   * the following comma or SQL text.
   */
  protected static final String sDescending = " DESC ";


  /**
   * Alert subject with two placeholders. TableCheck fills the subject argument Vector with iDBName
   * and then iDBHost, in that order.
   */
  private static final String sAlertDB = "Problem with database:{0} on host {1}";
  /**
   * Read once when the class loads, from the integer system property db.alert.vt. Any value above
   * 0 makes TableCheck send an alert when altering an existing table throws.
   */
  private static final boolean sAlertVT =
      Integer.getInteger("db.alert.vt", 0).intValue() > 0;


  /**
   * Folder holding the table XML descriptions. getXMLResourcesFolder resolves it lazily and keeps
   * it for the life of the class once a value is found.
   */
  private static File sXMLSources;

  //-------------------------------------------------------------------------
  // INSTANCE-DATA
  //-------------------------------------------------------------------------
  private String iDBUrl;
  /**
   * URL that CloseDown opens once after the pool and notifier are stopped. Null skips that step.
   */
  private String iDBShutDownUrl;
  /**
   * Prefix that GetTableSchema strips from a table name when nothing is found under the full name;
   * also part of the notifier thread name and the debug info.
   */
  protected String iDBName = "";
  private String iDBHost;

  /**
   * DBMS name from SetDBMSInfo. It drives isDerby and isMSSQLServer, the Unicode column marking in
   * GetTableSchema and the DBMS entry of the schema property table.
   */
  private String iDBMS;
  /**
   * Per-DBMS settings tree. While it is null, GetDBMSInfo returns null for every key and
   * OverruleDBMSInfo does nothing.
   */
  private BG_TTree iDBMSInfo;

  protected Properties iDBProps;
  private String iDBDesc = "";
  /**
   * When false, SendAlert returns at once and a failed connect logs one extra error line in
   * MakeConnection.
   */
  private boolean iAlertingEnabled = true;

  /**
   * Public and writable from outside. WhenDBMSInfoSet overwrites it whenever CheckForDeletedRows
   * is present in the tree.
   */
  public boolean iCheckForDeletedRows = true;
  
  /**
   * Chooses between the JDBC national-character calls and the plain ones in the N-helpers. It is
   * set by a non-empty Unicode prefix and cleared by the NString marker.
   */
  public boolean iUseNString = false;

  // the results below (1007,1008) under 'Concurrency'.
  private boolean iRSSSDelDetected;       // deletesAreDetected :TYPE_SCROLL_SENSITIVE
  private boolean iRSSSInsDetected;       // insertsAreDetected :TYPE_SCROLL_SENSITIVE
  private boolean iRSSSUpdDetected;       // updatesAreDetected :TYPE_SCROLL_SENSITIVE
  /**
   * Filled by ParseDatabaseMetaData from supportsResultSetConcurrency. CalcScrollConcurTypeToUse
   * lowers a requested scroll and concurrency pair to the nearest combination these flags report
   * as supported.
   */
  private boolean iRSUpdForw, iRSUpdInSens, iRSUpdSens;  // supportsResultSetConcurrency(1003,1008/1004,1008/1005,1008)
  private boolean iRSReadForw, iRSReadInSens, iRSReadSens;
  private boolean iSupportsPositionedDelete;
  private boolean iSupportsSelectForUpdate;

  /**
   * Key is an Integer SQL type code, value a DB_TDataType. After CalcDBMSTypes has run once this
   * is never null, because a failure leaves an empty table.
   */
  private Hashtable iDBMSTypes = null;   // Key:java.sql.Types(int), element: DB_TDataType
  /**
   * Filled by ParseDatabaseMetaData under the upper-cased schema name, so two schemas whose names
   * differ only in case share one entry and the later one wins.
   */
  private Hashtable iSchemas = new Hashtable(10);  // key: schemaname, element string[] pair of string {schemaname, catalogname}
  /**
   * Built once by GetDBMSPropsForTableSchema and shared by every DB_TTableSchema made afterwards.
   * Settings changed through OverruleDBMSInfo after that first build do not reach it.
   */
  private Hashtable iDBMSPropsForTableSchema;  // creates Hashtable and initialize with datatypes


  /**
   * Written only inside synchronized SetState, which calls notifyAll, so WaitUntilReachable and
   * WaitUntilInitialized can wait on this object's monitor.
   */
  private byte iDBState;

  /**
   * Set by DoSetup and cleared by TSetup once SetupDBSpec returns. WaitUntilStarted reads null as
   * "setup finished".
   */
  private Thread iSetupThread;

  /**
   * Created lazily by the first NotifyDBWatchers call; CloseDown stops it only if it exists.
   */
  private TNotifier iNotifier;
  /**
   * Registered DB_IWatcher objects. Removal and delivery synchronize on the list itself.
   */
  private ArrayList iWatchers;

  // resource-pools
  private TJDBCConnectionPool iConnPool;

  // queries
  private int iQueryNbr = 0;
  /**
   * Holds two kinds of entries: query number to DB_TQuery, and client id to query number.
   * GetQueryInfo reports only the DB_TQuery entries.
   */
  private Hashtable iQueries;

  /**
   * Set by CalcDBMSTypes. When true, ReadCLOB reads through getClob; when false, it reads the
   * column as a character stream.
   */
  protected boolean iCLOB = false;
  protected boolean iBLOB = false;
  /**
   * Set during MakeFirstConnection when UnicodeUpdFix1 holds "1".
   */
  protected boolean iUpdFix1 = false;  // unicode update fix


  /**
   * Stays null when verification fails or the database is not reachable. In that case
   * IsConversionRan returns true and the add and remove methods do nothing.
   */
  private DB_TTableSchema iDbCnvSch;
  /**
   * The two index constants below point into this array; AddConversionRan also uses them to read
   * parameter positions from the array that MakeSQLInsert fills.
   */
  private static final String[] sDbCnvCols = {"Name", "Date1"};
  private static final short sDbCnvColName = 0;
  private static final short sDbCnvColDate1 = 1;



  //-------------------------------------------------------------------------
  // CTOR
  //-------------------------------------------------------------------------
  /**
   * Constructor.
   * @param expTime milliseconds a resource is allowed to live
   * @param max maximum elements per type
   */
  protected DB_TDB(long expTime, int max)
  {

    super();
    iDBState = sDBUnInitialized;
    iDBProps = new Properties();
    // The pool is built before any DBMS info exists. Connections come later through CreateResource
    // and MakeConnection, which waits up to 10 seconds while the state is still uninitialized. The
    // value 15 is passed to the pool unchanged.
    iConnPool = GetConnectionPool(expTime, max, 15);
    iQueries = new Hashtable(20);
    iWatchers = new ArrayList(5);
  }

  public String getDBName()
  {
    return iDBName;
  }
  /**
   * Sets up pool for connections. Subclasses may override to send an adapted subclass of this inner class into constructor.
   * @param max int Maximum number of managed objects per type
   * @return TJDBCConnectionPool
   */
  protected TJDBCConnectionPool GetConnectionPool(long expTime, int max, int s)
  {
    // Runs inside the constructor, so an override executes before the subclass's own field
    // initializers have run.
    return new TJDBCConnectionPool(expTime, max, s);
  }

  /**
   * Gets a reference to an object that is to be used to sending alerts.
   * @return DB_IAlerter
   */
  protected abstract DB_IAlerter GetAlerter();
  
  //-------------------------------------------------------------------------
  // SETUP
  //-------------------------------------------------------------------------
  /**
   * Somebody has to call this function (after construction)
   */
  public void DoSetup()
  {
    // Setup runs on a daemon thread, so the caller is not blocked and the JVM is not kept alive.
    // The suffix is the current millisecond count modulo 1000, e.g. 1234567 gives
    // SetupDBThread_567.
    iSetupThread = new Thread(new TSetup(), "SetupDBThread_" +
			      System.currentTimeMillis() % 1000);
    iSetupThread.setDaemon(true);
    iSetupThread.start();
  }

  /**
   * Joins the setup thread for at most millis, where 0 means no limit under Thread.join. Returns
   * true only after TSetup has cleared iSetupThread; the field is copied first because the setup
   * thread sets it to null.
   */
  public boolean WaitUntilStarted(long millis)
  {
    Thread t = iSetupThread;
    if (t != null)
    {
      try
      {
        // Interruption or any other failure is ignored; the return value then only reports whether
        // setup has finished.
        t.join(millis);
      }
      catch (Throwable e)
      {
        ;
      }
    }
    return (iSetupThread == null);
  }

  public void AddDBProp(String key, String val)
  {
    // Entries go into the properties used by every later connection attempt, so they must be added
    // before DoSetup if the first connection is to carry them.
    iDBProps.put(key, val);
  }

  public void SetDescription(String v)
  {
    iDBDesc = v;
  }

  protected String GetDescription()
  {
    String retval = iDBDesc;
    // A null or empty description falls back to the JDBC URL, which may itself be null.
    if (retval == null || retval.length() <= 0)
    {
      retval = GetDBUrl();
    }
    return retval;
  }

  public void EnableAlerting(boolean v)
  {
    iAlertingEnabled = v;
  }

  protected boolean IsAlertingEnabled()
  {
    return iAlertingEnabled;
  }

  public String GetDBUrl()
  {
    return iDBUrl;
  }


  protected void SetDBUrl(String v)
  {
    iDBUrl = v;
  }
  protected void SetDBShutDownUrl(String v)
  {
    iDBShutDownUrl = v;
  }

  protected void SetDBHost(String v)
  {
    iDBHost = v;
  }

  public boolean isDerby()
  {
    // An exact case-insensitive match returns first. Otherwise the test is a case-sensitive
    // prefix, so "DerbyEmbedded" matches but "derbyEmbedded" does not.
    if (sDBMSDerby.equalsIgnoreCase(iDBMS))
    {
      return true;
    }

    return ((iDBMS != null) && iDBMS.startsWith(sDBMSDerby));
  }
  
  public boolean isMSSQLServer()
  {
    // Same two-step test as isDerby: exact case-insensitive name first, then a case-sensitive
    // prefix.
    if (sDBMSMSSqlServer.equalsIgnoreCase(iDBMS))
    {
      return true;
    }

    return ((iDBMS != null) && iDBMS.startsWith(sDBMSMSSqlServer));
  }  
  //-------------------------------------------------------------------------
  // TERMINATE
  //-------------------------------------------------------------------------
  /**
   * Performs a regular shutdown
   *
   * @param andWait boolean if true wait until shutdown complete, else forcing (immediate) termination
   */
  public void CloseDown(boolean andWait)
  {
    // true maps to timeout 0, which waits for the pool; false maps to -1, which forces an
    // immediate shutdown.
    CloseDown(andWait ? 0 : -1);
  }

  /**
   * Performs a regular shutdown
   *
   * @param timeout milliseconds ; 0 wait until shutdown complete, -1 forcing (immediate) termination
   */
  public void CloseDown(long timeout)
  {
    sLogger.info("CloseDown");
    // Watchers are called synchronously on this thread and before the pool is shut, not through
    // the notifier queue.
    DoNotifyDBWatchers(new DB_TEvent(this,
				       DB_TEvent.sOpPrepareShutDown));

    if (iConnPool != null)
    {
      // Order: pool, then notifier, then the shutdown URL. Any failure of the shutdown URL call is
      // swallowed.
      iConnPool.ShutDown(timeout);
    }
    if (iNotifier != null)
    {
      iNotifier.Stop();
    }
    try
    {
      if (iDBShutDownUrl != null)
      {
        sLogger.info("DB closedown:" + SafeJdbcUrl(iDBShutDownUrl));
        // The returned connection is neither kept nor closed; only the side effect of opening this
        // URL is used.
        DriverManager.getConnection(iDBShutDownUrl);
      }
    }
    catch (Throwable e)
    {
      ;
    }
  }

  /**
   * Returns the first driver found by three attempts in order: one DriverManager already has for
   * the URL; one available after Class.forName on the current class path; one loaded from the jars
   * through a new class loader. Returns null when all three fail.
   */
  public static Driver SetupJDBCDriver(String jars, String driv, String url)
  {
    sLogger.info("setting up JDBC-Driver: " + driv);
    // A null class name skips the Class.forName step, so this first attempt only asks
    // DriverManager.
    Driver retval = TryLoadJDBCDriver(url, null);
    if (retval != null)
    {
      return retval;
    }

    retval = TryLoadJDBCDriver(url, driv);
    if (retval != null)
    {
      return retval;
    }

    // OK load it...

    ClassLoader loader = null;

    if (jars != null)
    {
      // try to look up the given jars
      URL[] urls = null;
      try
      {
        // The URL checks that follow only log whether each file exists; they never change the
        // loader built here.
        loader = EG_TClassLoaderFac.MakeClassLoaderForList(
            "mail.jar", jars, null);
        if (sLogger != null)
        {
          sLogger.info("Using classloader " + loader);

          // Each URL is converted to a File to log whether it exists. A URL that is not a file URI
          // throws, which ends the loop, but the loader already assigned is still used.
          if ((loader != null) && (loader instanceof URLClassLoader))
          {
            urls = ( (URLClassLoader) loader).getURLs();
            if (urls != null)
            {
              for (int i = 0; i < urls.length; i++)
              {
                File f = new File(urls[i].toURI());
                if (f.exists())
                {
                  sLogger.info("added to classpath(jdbc-1):" + urls[i].toString());
                }
                else
                {
                  sLogger.error("problems expected on add to classpath(jdbc-1) for " +
                                urls[i].toString());
                }
              }
            }
          }
        }
      }
      catch (Throwable e)
      {
	if (sLogger != null)
	{
	  sLogger.error("",e);
	}

      }
    }
    // With a null loader, because no jars were given or the factory failed, LoadJDBCDriver falls
    // back to Class.forName on the current class path.
    return LoadJDBCDriver(loader, driv, url);
  }


  /**
   * Same three-step sequence as the String variant, but the loader is a URLClassLoader over the
   * given URLs and is created before the existence checks.
   */
  static Driver SetupJDBCDriver(URL[] jars, String driv, String url)
  {
    sLogger.info("setting up JDBC-Driver: " + driv);
    Driver retval = TryLoadJDBCDriver(url, null);
    if (retval != null)
    {
      return retval;
    }

    retval = TryLoadJDBCDriver(url, driv);
    if (retval != null)
    {
      return retval;
    }

    // OK load it...

    ClassLoader loader = new URLClassLoader(jars);

    if (jars != null)
    {
      // check that the given jars exist
      try
      {
        // Existence checks only log. A URL that cannot be converted to a File ends the loop
        // silently.
        for (int i = 0; i < jars.length; i++)
        {
          File f = new File(jars[i].toURI());
          if (f.exists())
          {
            sLogger.info("added to classpath(jdbc-2):" + jars[i].toString());
          }
          else
          {
            sLogger.error("problems expected on add to classpath(jdbc-2) for " +
                          jars[i].toString());
          }
        }
      }
      catch (Throwable e)
      {

      }
    }
    return LoadJDBCDriver(loader, driv, url);
  }

  private static Driver TryLoadJDBCDriver(String url, String driv)
  {
    Driver retval = null;

    // try load the driver as is...
    if (driv != null)
    {
      Class driverClass = null;
      try
      {
        // Loading the class by name runs its static initializer, which is where JDBC drivers
        // usually register themselves with DriverManager; the result comes from getDriver below.
        driverClass = Class.forName(driv);
      }
      catch (Throwable e)
      {
        ;
      }
      if ( (driverClass != null) && (sLogger != null))
      {
        sLogger.info("JDBC-Driver class directly available: " +
                     driverClass.getName());
      }
    }

    try
    {
      // getDriver throws when no registered driver accepts the URL; that is swallowed and the
      // method returns null.
      retval = DriverManager.getDriver(url);
    }
    catch (Throwable e)
    {
      ;
    }
    if ( (retval != null) && (sLogger != null))
    {
      sLogger.info("JDBC-Driver directly available: " +
                   retval.getClass().getName());
    }
    return retval;
  }

  /**
   * Loads the class, preferably through the given loader, and asks DriverManager for a driver for
   * the URL. If none is found, it creates an instance and registers it inside a DB_TDynJDBCDriver
   * wrapper, then asks again. DriverManager refuses drivers whose class is not visible to the
   * caller's class loader, and the wrapper class comes from this package. Returns null when
   * everything fails.
   */
  private static Driver LoadJDBCDriver(ClassLoader loader, String driv,
                                       String url)
  {
    Driver retval = null;
    Class driverClass = null;
    if (driv != null)
    {
      try
      {
        if (loader == null)
        {
          driverClass = Class.forName(driv);
        }
        else
        {
          // The second argument true initializes the class, running its static initializer in that
          // loader.
          driverClass = Class.forName(driv, true, loader);
        }
        if (sLogger != null)
        {
          sLogger.info("JDBC-Driver class loaded:" + driverClass.getName());
        }
      }
      catch (Throwable e)
      {
	if (sLogger != null)
	{
	  sLogger.error("",e);
	}

      }
    }
    try
    {
      retval = DriverManager.getDriver(url);
    }
    catch (SQLException e)
    {
      if (sLogger != null)
      {
        sLogger.info(
            "JDBC-Driver : starting explicit register action (wrapper) for " +
            driv);
      }
      // try again...
      try
      {
        if (driverClass != null)
        {
          // newInstance needs an accessible no-argument constructor. Any failure from here on is
          // logged and leaves the result null.
          Driver d = (Driver) driverClass.newInstance();
          if (sLogger != null)
          {
            if (d != null)
            {
              sLogger.info("JDBC-Driver instance created:" +
                           d.getClass().getName());
            }
          }
          // REGISTER the thing (using wrapper)
          DriverManager.registerDriver(new DB_TDynJDBCDriver(d));
          if (sLogger != null)
          {
            sLogger.info("JDBC-Driver wrapper registered");
          }

          // again try to obtain...
          retval = DriverManager.getDriver(url);
          if (sLogger != null)
          {
            sLogger.info("JDBC-Driver obtained for " +
                         SafeJdbcUrl(url));

          }

        }
      }
      catch (Throwable t)
      {
	if (sLogger != null)
	{
	sLogger.error("Problem loading JDBC-Driver " + driv + " for " +
		      SafeJdbcUrl(url), t);
	}
      }
    }
    return retval;
  }

  //--------------------------------------------------------
  // inner class - TSetup
  //--------------------------------------------------------
  private class TSetup implements Runnable
  {
    /**
     * Clears iSetupThread only after SetupDBSpec returns, and that is what WaitUntilStarted
     * checks.
     */
    public void run()
    {
      sLogger.info("Starting SetupDBSpec ...");
      SetupDBSpec();
      iSetupThread = null;
      sLogger.info("SetupDBSpec done.");
    }
  }
  ;

  /**
   * Makes the first connection, reports the DB-info and verifies the conversion table
   */
  protected void SetupDBSpec()
  {

    // The info report runs only after a successful first connection. The conversion table is
    // verified only in the reachable state, which MakeFirstConnection sets as soon as it holds a
    // connection.
    if (MakeFirstConnection())
    {
      ReportDBInfo();
    }
    if (iDBState == sDBReachable)
    {
      iDbCnvSch = VerifyTable(sDbCnvTable);
    }

  }

  /**
   * Try a connection to see wether the parameters are OK
   * Database is made usable (or not!)
   *
   * @return boolean true if a connection could be made
   */
  private boolean MakeFirstConnection()
  {
    boolean retval = false;
    sLogger.info("MakeFirstConnection started...");

    // This borrow happens while the state is still uninitialized, so MakeConnection first waits up
    // to 10 seconds in WaitUntilInitialized before it tries to connect.
    Connection con = BorrowConnection();
    if (con != null)
    {
      // everything is accounted for;
      // database-state is known and reachable
      SetState(sDBReachable);

      // The state is already reachable at this point, before metadata parsing. That wakes threads
      // in WaitUntilReachable, and a failure further down does not set it back.
      try
      {
        sLogger.info("Fetching DB metadata...");
        DatabaseMetaData dbmd = con.getMetaData();

        // Order matters: capability flags first, then the type map on this same connection, then
        // the schema property table, which embeds the type map and so must come after
        // CalcDBMSTypes.
        ParseDatabaseMetaData(dbmd);

        CalcDBMSTypes(con);

        String updFix1 = (String) GetDBMSInfo(sUnicodeUpdFix1Key);
        if (updFix1 != null && updFix1.equals("1"))
        {
          iUpdFix1 = true;

        }

        sLogger.info("Using CLOB/updFix1:" + (iCLOB ? "yes" : "no") + "/" +
                     (iUpdFix1 ? "yes" : "no"));

        // now we know everything for creating the props
        // that will be used by the TTableSchema-objects that will be constructed
        GetDBMSPropsForTableSchema();

        // When the DBMS info gives no table.index value, the driver's isCatalogAtStart answer goes
        // into the shared property table built on the line above.
        if (!iDBMSPropsForTableSchema.containsKey("table.index"))
        {
          iDBMSPropsForTableSchema.put("table.index",
                                       new Boolean(dbmd.isCatalogAtStart()));
        }

        sLogger.info("First Connection successful; transaction isolation level:" +
                     con.getTransactionIsolation());

        retval = true;

      }
      catch (Throwable e)
      {
	if (sLogger != null)
	{
	  sLogger.error("Problem making first connection to DB",e);
	}

        // A connection that failed during setup is removed from the pool and closed. Nulling it
        // turns the following ReturnConnection into a no-op.
        GiveUpConnection(con);
        con = null;
      }
      ReturnConnection(con);
    }

    sLogger.info("MakeFirstConnection done: " + retval);
    return retval;

  }

  private void ReportDBInfo()
  {
    Connection con = null;
    try
    {
      // Runs only when an InfoStatement is configured, and logs each column label and value of the
      // first row only.
      String infoQuery = (String) GetDBMSInfo("InfoStatement");
      if (infoQuery != null)
      {
        con = BorrowConnection();
        Statement stm = con.createStatement(ResultSet.TYPE_FORWARD_ONLY,
            ResultSet.CONCUR_READ_ONLY);
        ResultSet rs = stm.executeQuery(infoQuery);
        if (rs.next())
        {
          ResultSetMetaData rsMd = rs.getMetaData();
          int nrCols = rsMd.getColumnCount();
          for (int i = 1; i <= nrCols; i++)
          {
            String nam = rsMd.getColumnLabel(i);
            Object val = rs.getObject(i);
            sLogger.info("DB-Info " + nam + " : " + val);
          }
        }
        rs.close();
        stm.close();
      }
    }
    catch (Throwable t)
    {
      sLogger.error("Problem reporting db-info", t);
    }
    finally
    {
      ReturnConnection(con);
    }
  }

  private void ParseDatabaseMetaData(DatabaseMetaData dbmd) throws Exception
  {
    sLogger.info("Parsing DB metadata...");
    ResultSet rs = dbmd.getSchemas();
    ResultSetMetaData rsmd = rs.getMetaData();
    while (rs.next())
    {
      // Column 1 of getSchemas holds the schema name; a second column is read as the catalog only
      // when the result has more than one column.
      String[] data = new String[2];
      data[0] = rs.getString(1);
      data[1] = (rsmd.getColumnCount() > 1) ? rs.getString(2) : null;
      sLogger.debug("schema-catalog:" + data[0] + " " + data[1]);
      // The key is upper-cased, so any lookup in iSchemas must upper-case the name too.
      iSchemas.put(data[0].toUpperCase(), data);
    }

    rs.close();
    rs = null;
    rsmd = null;

    String line = "----------------------------------";
    sLogger.debug(line);

    sLogger.info("DriverName:" + dbmd.getDriverName());
    sLogger.info("DriverVersion:" + dbmd.getDriverVersion());
    String u = dbmd.getURL();
    sLogger.info("Database url:" + SafeJdbcUrl(u));
    // For Derby URLs the derby.system.home property is logged. indexOf > 0 requires text before
    // ":derby", as in jdbc:derby:...
    if ((u != null) && (u.indexOf(":derby") > 0))
    {
      String p = "derby.system.home";
      sLogger.info(p + ":" + System.getProperty(p));
    }

    sLogger.info("Database user:" + dbmd.getUserName());
    // The three detection flags are only stored and logged here. The concurrency flags further
    // down feed CalcScrollConcurTypeToUse.
    iRSSSDelDetected = dbmd.deletesAreDetected(ResultSet.TYPE_SCROLL_SENSITIVE);
    sLogger.debug("deletesAreDetected:SCROLL_SENSITIVE:" +
                  iRSSSDelDetected);

    iRSSSInsDetected = dbmd.insertsAreDetected(ResultSet.TYPE_SCROLL_SENSITIVE);
    sLogger.debug("insertsAreDetected:SCROLL_SENSITIVE:" +
                  iRSSSInsDetected);

    iRSSSUpdDetected = dbmd.updatesAreDetected(ResultSet.TYPE_SCROLL_SENSITIVE);
    sLogger.debug("updatesAreDetected:SCROLL_SENSITIVE:" +
                  iRSSSUpdDetected);

    boolean b = dbmd.supportsDataManipulationTransactionsOnly();
    sLogger.debug("supportsDataManipulationTransactionsOnly:" + b);

    iSupportsPositionedDelete = dbmd.supportsPositionedDelete();
    sLogger.debug("supportsPositionedDelete:" + iSupportsPositionedDelete);

    iSupportsSelectForUpdate = dbmd.supportsSelectForUpdate();
    sLogger.debug("supportsSelectForUpdate:" + iSupportsSelectForUpdate);

    iRSUpdForw = dbmd.supportsResultSetConcurrency(ResultSet.TYPE_FORWARD_ONLY,
        ResultSet.CONCUR_UPDATABLE);
    sLogger.debug(
        "supportsResultSetConcurrency:FORWARD_ONLY/CONCUR_UPDATABLE:" +
        iRSUpdForw);

    iRSUpdInSens = dbmd.supportsResultSetConcurrency(ResultSet.TYPE_SCROLL_INSENSITIVE,
        ResultSet.CONCUR_UPDATABLE);
    sLogger.debug(
        "supportsResultSetConcurrency:SCROLL_INSENSITIVE/CONCUR_UPDATABLE:" +
        iRSUpdInSens);

    iRSUpdSens = dbmd.supportsResultSetConcurrency(ResultSet.TYPE_SCROLL_SENSITIVE,
        ResultSet.CONCUR_UPDATABLE);
    sLogger.debug(
        "supportsResultSetConcurrency:SCROLL_SENSITIVE/CONCUR_UPDATABLE:" +
        iRSUpdSens);

    iRSReadForw = dbmd.supportsResultSetConcurrency(ResultSet.TYPE_FORWARD_ONLY,
        ResultSet.CONCUR_READ_ONLY);
    sLogger.debug(
        "supportsResultSetConcurrency:FORWARD_ONLY/CONCUR_READ_ONLY:" +
        iRSReadForw);

    iRSReadInSens = dbmd.supportsResultSetConcurrency(ResultSet.
        TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
    sLogger.debug(
        "supportsResultSetConcurrency:SCROLL_INSENSITIVE/CONCUR_READ_ONLY:" +
        iRSReadInSens);

    iRSReadSens = dbmd.supportsResultSetConcurrency(ResultSet.TYPE_SCROLL_SENSITIVE,
        ResultSet.CONCUR_READ_ONLY);
    sLogger.debug(
        "supportsResultSetConcurrency:SCROLL_SENSITIVE/CONCUR_READ_ONLY:" +
        iRSReadSens);

    sLogger.debug("getDefaultTransactionIsolation:" +  dbmd.getDefaultTransactionIsolation());
  }

  protected void SetDBMSInfo(String dbms, BG_TTree dbmsInfo)
  {
    iDBMS = dbms;
    iDBMSInfo = dbmsInfo;

    // For MSSQL an "n" prefix is used for unicode support
    if (sDBMSMSSqlServer.equals(iDBMS))
    {
      // The SQL Server test above is an exact, case-sensitive equals, unlike isMSSQLServer. A
      // prefix already in the tree is kept; only a missing one gets the default.
      String unicodePrefix = (String)iDBMSInfo.GetDataOfChild(sUnicodePrefixKey, BG_TTree.sCFSSeparator);
      if (unicodePrefix == null)
      {
        // MSSQL expects unicode literals in the format N'TEST'.
        iDBMSInfo.Add(sUnicodePrefixKey, new BG_TTree("n"));
      }

      // For MSSQL the builtin SUBSTR is SUBSTRING
      iDBMSInfo.Add("BuiltinFunction-SUBSTR", new BG_TTree("SUBSTRING"));
    }
    
    // WhenDBMSInfoSet runs after the defaults are added, so the default prefix turns on
    // iUseNString. Host handling happens only here and not in OverruleDBMSInfo.
    WhenDBMSInfoSet();
    UseHostAsDirIfSpecified();
  }

  /**
   * Merges jdbcInfo into iDBMSInfo one child at a time. A child with data overwrites the existing
   * node's data or is added as a new leaf; a child without data is taken as a sub-tree and
   * replaces the existing node whole. Does nothing unless both trees exist, so SetDBMSInfo must
   * come first.
   */
  public void OverruleDBMSInfo(BG_TTree jdbcInfo)
  {
    if (jdbcInfo == null)
    {
      return;
    }
    if (iDBMSInfo == null)
    {
      return;
    }

    String[] chs = jdbcInfo.GetChildrenList();
    for (int i = 0; i < chs.length; i++)
    {
      Object val = jdbcInfo.GetDataOfChild(chs[i], BG_TTree.sCFSSeparator);
      BG_TTree t1 = iDBMSInfo.GetChild(chs[i]);
      // No data on the child means it is a sub-tree; the old node is removed before the new one is
      // added under the same name.
      if (val == null)
      {
        val = jdbcInfo.GetChild(chs[i]);
        if (val != null)
        {
          if (t1 != null)
          {
            iDBMSInfo.Remove(chs[i]);
          }
          iDBMSInfo.Add(chs[i], (BG_TTree) val);
        }
      }
      else
      {
        if (t1 == null)
        {
          iDBMSInfo.Add(chs[i], new BG_TTree(val));
        }
        else
        {
          t1.SetData(val);
        }
      }
    }

    // Re-derives the flags from the merged tree. The schema property table, once built, is not
    // rebuilt.
    WhenDBMSInfoSet();
  }
  
  private void WhenDBMSInfoSet()
  {
    if (iDBMSInfo == null)
    {
      return;
    }
    
    // The cast requires CheckForDeletedRows to hold a Boolean; a String there throws
    // ClassCastException.
    Boolean checkForDeletedRows = (Boolean)iDBMSInfo.GetDataOfChild(sCheckForDeletedRowsKey, BG_TTree.sCFSSeparator);
    if (checkForDeletedRows != null)
    {
      iCheckForDeletedRows = checkForDeletedRows.booleanValue();
    }

    // A non-empty prefix sets the flag, but an empty or missing prefix does not clear an earlier
    // true value; only the NString marker below clears it.
    String unicodePrefix = (String)iDBMSInfo.GetDataOfChild(sUnicodePrefixKey, BG_TTree.sCFSSeparator);
    if (unicodePrefix != null && unicodePrefix.length() > 0)
    {
      iUseNString = true;
    }
    if ("SQLFeatureNotImplemented".equals(iDBMSInfo.GetDataOfChild("NString", BG_TTree.sCFSSeparator)))
    {
      iUseNString = false;
    }
  }
  
  /**
   * These four helpers call the national-character JDBC method when iUseNString is set and the
   * plain method otherwise, so callers need not test the DBMS.
   */
  public final void setNString(PreparedStatement stm, int idx, String v) throws SQLException
  {
    if (iUseNString)
    {
      stm.setNString(idx, v);
    }
    else
    {
      stm.setString(idx, v);
    }
  }
  
  public final String getNString(ResultSet rs, int idx) throws SQLException
  {
    if (iUseNString)
    {
      return rs.getNString(idx);
    }
    return rs.getString(idx);
  }
  
  public final void setNCharacterStream(PreparedStatement stm, int idx, Reader r, int len) throws SQLException
  {
    if (iUseNString)
    {
      stm.setNCharacterStream(idx, r, len);
    }
    else
    {
      stm.setCharacterStream(idx, r, len);
    }
  }
  
  public final Reader getNCharacterStream(ResultSet rs, int idx) throws SQLException
  {
    if (iUseNString)
    {
      return rs.getNCharacterStream(idx);
    }
    return rs.getCharacterStream(idx);
  }
  /**
   * Allows adding watcher
   * @param watcher DB_IWatcher
   */
  public void AddDBWatcher(DB_IWatcher watcher)
  {
    iWatchers.add(watcher);
  }

  /**
   * Allows removing watcher
   * @param watcher DB_IWatcher
   */
  public void RemoveDBWatcher(DB_IWatcher watcher)
  {
    // Locks the list so a removal cannot interleave with the delivery loop in DoNotifyDBWatchers.
    synchronized (iWatchers)
    {
      iWatchers.remove(watcher);
    }
  }

  /**
   * Constructs an EventNotifier to allow for clean handling of the queue (SimpleQueue)
   */
  protected void NotifyDBWatchers(DB_TEvent ev)
  {
    // The notifier and its thread are created on the first event. From then on events are queued
    // and delivered on that thread, unlike the direct call in CloseDown.
    if (iNotifier == null)
    {
      iNotifier = new TNotifier(iDBName + "_Notifier_" +
				System.currentTimeMillis() % 1000);
      iNotifier.Start();
    }
    iNotifier.Submit(ev);
  }

  /**
   * Delivers on the calling thread, in registration order, while holding the list lock. A watcher
   * that throws stops delivery to the watchers after it.
   */
  private void DoNotifyDBWatchers( DB_TEvent ev)
  {
    synchronized (iWatchers)
    {
      for (int i = 0; i < iWatchers.size(); i++)
      {
        DB_IWatcher watcher = (DB_IWatcher) iWatchers.get(i);
        watcher.HandleEvent(ev);
      }
    }
  }


  public void SendAlert(String subj, String msg, Exception e)
  {
    SendAlert( (String) null, subj, (Vector) null, msg, (Vector) null, e);

  }

  public void SendAlert(String sender, String subj, Vector subjArgs,
		        String msg, Vector msgArgs, Exception e)
  {
    // With alerting disabled nothing reaches the alerter. A null alerter from GetAlerter also
    // drops the alert silently.
    if (!iAlertingEnabled)
    {
      return;
    }

    DB_IAlerter alerter = GetAlerter();
    if (alerter != null)
    {
      alerter.SendAlert(sender, subj, subjArgs, msg, msgArgs, e);
    }


  }
  //-------------------------------------------------------------------------
  // STATE-HANDLING
  //-------------------------------------------------------------------------
  /**
   * Special behaviour for dbUnKnown and dbUnReachable:
   * <BR>An alert will be sent (unless already in that state.)
   */
  protected synchronized void SetState(byte v)
  {
    SetState(v, null, null);
  }
  /**
   * Stores the new state and wakes every thread waiting on this object. An alert goes out, with a
   * null subject and the reason as message, only on a transition into unknown or unreachable, so
   * repeated failures send one alert.
   */
  protected synchronized void SetState(byte v, String reason, Exception e)
  {
    sLogger.info("Changing DBState from " + iDBState + " to " + v);
    byte prevState = iDBState;
    iDBState = v;
    // WaitUntilReachable and WaitUntilInitialized both wait on this same monitor.
    notifyAll();

    if (( ( (iDBState == sDBUnKnown) || (iDBState == sDBUnReachable))) &&
	(prevState != iDBState))
    {
      // ONLY send alert if the state changed
      SendAlert(null, reason, e);
    }
  }

  /**
   * Wait until it is in state sDBReachable (unless it is unreachable)
   * @param t timeout (0: endless)
   * @return boolean (iDBState==sDBReachable)?
   */
  public synchronized boolean WaitUntilReachable(long t)
  {
    // An unreachable state returns false at once. With t > 0 there is a single wait of at most t
    // ms, then the method returns whether woken or timed out; with t == 0 it loops until the state
    // becomes reachable.
    if (iDBState != sDBUnReachable)
    {
      while (iDBState != sDBReachable)
      {
        try
        {
          wait(t);
          if (t > 0)
          {
            break;
          }
        }
        catch (Throwable e)
        {
          ;
        }
      }
    }
    return (iDBState == sDBReachable);
  }

  /**
   * Wait until it is no longer in state sDBUnInitialized
   * @param t timeout (0: endless)
   * @return boolean (iDBState!=sDBUnInitialized)?
   */
  private synchronized boolean WaitUntilInitialized(long t)
  {


    // Same pattern: t = 10000 returns after at most ten seconds even if the state is still
    // uninitialized, while t == 0 loops until it changes.
    while (iDBState == sDBUnInitialized)
    {
      try
      {
        wait(t);
        if (t > 0)
        {
          break;
        }
      }
      catch (Throwable e)
      {
        ;
      }
    }

    return (iDBState != sDBUnInitialized);
  }

  /**
   * Wait until it is in state sDBUnKnown or sDBReachable
   * <br>Only waits a limited time
   * <br>Only to be used if operational part of the server has been started.
   *
   * @param msg String part of error-message (in case of a failed sanityCheck)
   */
  public void SanityCheck(String msg) throws Exception
  {
    // Fast path for the usual case. Otherwise it waits up to 25 s for initialization and fails if
    // the state is still uninitialized or unknown, then gives one 100 ms wait for reachability. An
    // unreachable state skips that wait and throws with the state number in the message.
    if (iDBState == sDBReachable)
    {
      return;
    }
    if (iDBState == sDBUnInitialized)
    {
      WaitUntilInitialized(25000);
      if ( (iDBState == sDBUnInitialized) || (iDBState == sDBUnKnown))
      {
        throw new Exception(msg +
                            "Connection to Database stays uninitialized.");
      }
    }

    if (iDBState == sDBReachable)
    {
      return;
    }

    WaitUntilReachable(100);
    if (iDBState != sDBReachable)
    {
      String mesg = "-SC: No connection to database within Timeout. (State=" +
          iDBState + ")";
      throw new Exception(msg + mesg);
    }

  }

  /**
   * If specified, the host is used as a directory (created if needed).
   * Subsequently, the host is set as the system property named by HostAsProp.
   */
  private void UseHostAsDirIfSpecified()
  {

    if (iDBMSInfo == null)
    {
      return;
    }

    try
    {
      // only for file-based driver
      String hostAsProp = (String) iDBMSInfo.GetDataOfChild(sHostAsPropKey,
          BG_TTree.sCFSSeparator);
      Boolean hostIsDir = (Boolean) iDBMSInfo.GetDataOfChild(sHostIsDirKey,
          BG_TTree.sCFSSeparator);
      String val = iDBHost;


      // Three cases when the host is a directory. A lone separator becomes an empty host. A value
      // with no separator is replaced by a new folder user.home/<DBMS>/<DateStr>, created if
      // missing. Any other value is kept. The last two cases get a trailing separator, e.g.
      // /data/db becomes /data/db/.
      if ( (hostIsDir != null) && hostIsDir.booleanValue() && (val != null))
      {
        // first verify whether it exists
        int idx = val.indexOf(File.separatorChar);
        if ( (idx == 0) && (val.length() == 1))
        {
          iDBHost = "";
        }
        else
        {
          if (idx < 0)
          {
            // The fixed path is used only when user.home is unset. Because the folder name comes
            // from DateStr, each start with a separator-free host uses a new directory.
            val = System.getProperty("user.home", "c:\\temp") +
                File.separator + iDBMS + File.separator + DateStr();
            File dbdir = new File(val);
            if (! (dbdir.exists()))
            {
              dbdir.mkdirs();
            }
            iDBHost = val;
          }
          if (!iDBHost.endsWith(File.separator))
          {
            iDBHost += File.separator;
          }
        }
      }

      // The property is set whether or not the directory branch ran, so a plain host can be
      // exported as well; an emptied host exports an empty string.
      if ( (hostAsProp != null) && (iDBHost != null))
      {
        Properties p = System.getProperties();
        p.put(hostAsProp, iDBHost);
        if (sLogger != null)
        {
          sLogger.info("Setting " + hostAsProp + " to " + iDBHost);
        }
      }

    }
    catch (Throwable e)
    {
      sLogger.error("",e);

    }
  }

  /**
   * Gets the DBMS-specific info as noted in the XML-dbtab,
   *
   * @param key String name of the attribute
   * @return Object null if not found
   */
  public Object GetDBMSInfo(String key)
  {
    // Returns whatever object the tree holds, for example a String, Boolean or Vector, so each
    // caller casts to the type it expects.
    return (iDBMSInfo != null) ? iDBMSInfo.GetDataOfChild(key, BG_TTree.sCFSSeparator) :
	null;
  }


  public String GetDBMS()
  {
    return iDBMS;
  }


  /**
   * Gets the DBMS-specific info as noted in the XML-dbtab,
   * in the form of a sub-tree
   *
   * @param key String name of the sub-tree
   * @return BG_TTree null if not found
   */
  private BG_TTree GetDBMSInfoSubTree(String key)
  {
    return (iDBMSInfo != null) ? iDBMSInfo.GetChild(key) :
	null;
  }

  /**
   * Indicates whether the DBMS allows to check for deleted rows,
   * @return boolean
   */
  public boolean IsCheckForDeletedRowsAllowed()
  {
    return iCheckForDeletedRows;
  }
  
  /**
   * Indicates whether the DBMS allows to make positioned updates/deletes
   * using a ResultSet
   * @return boolean
   */
  public boolean SupportsPositionedDeletes()
  {
    return iSupportsPositionedDelete;
  }

  /**
   * Indicates whether the DBMS allows use of 'SELECT FOR UPDATE'
   * @return boolean
   */
  public boolean SupportsSelectForUpdate()
  {
    return iSupportsSelectForUpdate;
  }


  /**
   * Return 1 if "LIKE N'string'" is required to represent 'string' in unicode
   * @return boolean
   */
  private boolean isUseLikeNMdf()
  {
    // Only the exact string "1" enables the option; any other value or a missing entry gives
    // false.
    return "1".equals(iDBMSInfo.GetDataOfChild(sUseLikeNMdf, BG_TTree.sCFSSeparator));
  }

  /**
   * Both overloads pass the DBMS-specific LIKE option to the filter set; this one always includes
   * the WHERE keyword.
   */
  public String AsWhereClauseString(DB_TFilterSet fs)
  {
    return fs.AsWhereClauseString(true, isUseLikeNMdf());
  }

  public String AsWhereClauseString(DB_TFilterSet fs, boolean inclWhere)
  {
    return fs.AsWhereClauseString(inclWhere, isUseLikeNMdf());
  }


  /**
   * Returns the scrollType & concurType that would be best (from a functional point of view, so scrolltype=sensitive concurtype=updatable)
   * BUT taking into account the driver/dbms (can handle with that)
   */
  public int[] CalcScrollConcurTypeToUse(int scrollType, int concurType)
  {
    // Starts from the requested pair and steps down to what ParseDatabaseMetaData reported.
    // Read-only requests fall from sensitive to insensitive to forward-only. Updatable requests
    // first fall back in scroll type and, when no updatable type is supported, become read-only. A
    // pair with no supported fallback is kept as asked, with a warning.
    int[] retval = new int[2];
    retval[0] = scrollType;
    retval[1] = concurType;

    // Applies only to the forward-only read-only pair, and before the capability checks below,
    // which may then lower it again.
    if ( (scrollType == ResultSet.TYPE_FORWARD_ONLY) && (concurType == ResultSet.CONCUR_READ_ONLY))
     {
       String val = (String) GetDBMSInfo(sScrollForward);
       if ( (val != null) && val.equals("0"))
       {
         retval[0] = ResultSet.TYPE_SCROLL_INSENSITIVE;
       }
     }


    // A concurrency value other than read-only or updatable passes through unchanged.
    if (retval[1] == ResultSet.CONCUR_READ_ONLY)
    {
      if (retval[0] == ResultSet.TYPE_FORWARD_ONLY)
      {
	if (!iRSReadForw)
	{
	  sLogger.warn("strongly advised to use another driver/dbms (1)");
	}
      }
      else if (retval[0] == ResultSet.TYPE_SCROLL_INSENSITIVE)
      {
        if (!iRSReadInSens)
        {
          if (iRSReadForw)
          {
            retval[0] = ResultSet.TYPE_FORWARD_ONLY;
          }
          else
          {
            sLogger.warn("strongly advised to use another driver/dbms (2)");
          }
        }
      }
      else if (retval[0] == ResultSet.TYPE_SCROLL_SENSITIVE)
      {
        if (!iRSReadSens)
        {
          if (iRSReadInSens)
          {
            retval[0] = ResultSet.TYPE_SCROLL_INSENSITIVE;
          }
          else
          {
            if (iRSReadForw)
            {
              retval[0] = ResultSet.TYPE_FORWARD_ONLY;
            }
            else
            {
              sLogger.warn("strongly advised to use another driver/dbms (3)");
            }
          }
        }
      }
    }
    else if (retval[1] == ResultSet.CONCUR_UPDATABLE)
    {
      if (retval[0] == ResultSet.TYPE_FORWARD_ONLY)
      {
        // Forward-only updatable without support becomes read-only only when forward read-only
        // works; otherwise the pair stays as asked.
        if (!iRSUpdForw)
	{
	  sLogger.warn("strongly advised to use another driver/dbms (4)");
          if (iRSReadForw)
	  {
	    retval[1] = ResultSet.CONCUR_READ_ONLY;
	  }
	}
      }
      else if (retval[0] == ResultSet.TYPE_SCROLL_INSENSITIVE)
      {
        // E.g. insensitive updatable with only forward updatable support becomes forward-only
        // updatable. With no updatable support at all it becomes read-only, and also forward-only
        // when insensitive reading is unsupported.
        if (!iRSUpdInSens)
        {
          if (iRSUpdForw)
          {
            retval[0] = ResultSet.TYPE_FORWARD_ONLY;
          }
          else
          {
	    sLogger.warn("strongly advised to use another driver/dbms (5)");
            retval[1] = ResultSet.CONCUR_READ_ONLY;
            if (!iRSReadInSens)
	    {
	      retval[0] = ResultSet.TYPE_FORWARD_ONLY;
	    }
          }
        }
      }
      else if (retval[0] == ResultSet.TYPE_SCROLL_SENSITIVE)
      {
        // Sensitive updatable tries insensitive updatable, then forward-only updatable. Failing
        // both, it goes read-only and keeps sensitive if that is readable, else insensitive, else
        // forward-only.
        if (!iRSUpdSens)
        {
          if (iRSUpdInSens)
          {
            retval[0] = ResultSet.TYPE_SCROLL_INSENSITIVE;
          }
          else
          {
            if (iRSUpdForw)
            {
              retval[0] = ResultSet.TYPE_FORWARD_ONLY;
            }
            else
            {
	      sLogger.warn("strongly advised to use another driver/dbms (6)");
              retval[1] = ResultSet.CONCUR_READ_ONLY;
              if (!iRSReadSens)
              {
                if (iRSReadInSens)
                {
                  retval[0] = ResultSet.TYPE_SCROLL_INSENSITIVE;
                }
                else
                {
                  retval[0] = ResultSet.TYPE_FORWARD_ONLY;
                }
              }
            }
          }
        }
      }
    }
    if (sLogger.isDebugEnabled())
      if ( (retval[0] != scrollType) || (retval[1] != concurType))
      {
        sLogger.debug(".... changed scrollType from " +
		      RSType2Str(scrollType, concurType) + " to " +
		      RSType2Str(retval[0], retval[1]));
      }
    return retval;

  }
  //-------------------------------------------------------------------------
  // get/give back Connections
  //-------------------------------------------------------------------------
  public Connection BorrowConnection()
  {
    // A null from the pool means no connection could be made. Watchers get sOpNoConnCreated
    // through the queue and the caller receives null, which it must handle.
    Object retval = iConnPool.CheckOut();
    if (sLogger.isDebugEnabled())
      sLogger.debug("BorrowConnection:used:" +
		    iConnPool.GetNumberOfCheckedOut() + " unused:" +
		    iConnPool.GetNumberOfFree());
    if (retval == null)
      NotifyDBWatchers(new
                       DB_TEvent(this, DB_TEvent.sOpNoConnCreated));

    return (Connection) retval;
  }

  /**
   * A null argument is ignored, so callers can pass a connection they have already given up and
   * nulled.
   */
  public void ReturnConnection(Connection con)
  {
    if (con != null)
    {
      iConnPool.CheckIn(con);
    }

   if (sLogger.isDebugEnabled())
     sLogger.debug("ReturnConnection:used:" +
		    iConnPool.GetNumberOfCheckedOut() + " unused:" +
		    iConnPool.GetNumberOfFree());

  }

  /**
   * Call when the connection is no longer usefull, to prevent that it is reused
   * @param con Connection
   */
  public void GiveUpConnection(Connection con)
  {
    if (con == null)
    {
      return;
    }
    // The connection leaves the pool first, so it is never handed out again, and is then closed if
    // still open. sOpException goes to watchers when the connection was already closed or isClosed
    // threw; an open connection sends no event, even if close fails.
    iConnPool.ThrowOut(con);
    // forcing situation: throw the connection out of reach (NOTE that closing a bad/non-existing connection may
    // also result in an exception)
    boolean sendEvent = true;
    try
    {
      sendEvent = con.isClosed();
      if (!sendEvent)
      {
        con.close();
      }
      else
      {
        sLogger.info("A DataBase Connection was unexpectedly closed.");
      }
    }
    catch (Throwable e)
    {
      if (sLogger != null)
      {
	sLogger.error("",e);
      }

    }

    if (sLogger.isDebugEnabled())
      sLogger.debug("GiveUpConnection:used:" +
						   iConnPool.GetNumberOfCheckedOut() + " unused:" +
						   iConnPool.GetNumberOfFree());
    if (sendEvent)
    {
      NotifyDBWatchers(new
                       DB_TEvent(this, DB_TEvent.sOpException));
    }
  }

  private Connection MakeConnection(boolean retry)
  {
    // Waits up to 10 s while uninitialized. With retry false, an unknown or unreachable state
    // returns null at once; only the retry=true call from CreateResource still tries to connect in
    // those states.
    if (iDBState == sDBUnInitialized)
    {
      WaitUntilInitialized(10000);
    }
    if ( (iDBState == sDBUnKnown) && (!retry))
    {
      return null;
    }
    if ( (iDBState == sDBUnReachable) && (!retry))
    {
      return null;
    }
    Connection retval = null;
    
    boolean doRetry = false;
    String msg = "";
        
    String exc1 = "NIOLockFile";
    String exc2 = "in use";
    
    try
    {
      try
      {
        // The first attempt swallows any error. If it gave no connection, the method sleeps 2 s
        // and tries once more, and only that second attempt's SQLException reaches the handler
        // below.
        retval = DriverManager.getConnection(iDBUrl, iDBProps);
      }
      catch (Throwable e)
      {
      }
      if (retval == null) // retry once after a short pause
      {
        try
        {
          Thread.sleep(2000);
        }
        catch (Throwable e)
        {
        }      
        retval = DriverManager.getConnection(iDBUrl, iDBProps);
      }      
    }
    catch (SQLException e)
    {
      boolean throwExc = true;
      msg = e.getMessage();  
      
      // At the first level, a message containing NIOLockFile or "in use", or an innermost chained
      // SQLException with state XSDB6, schedules one more attempt instead of failing.
      if (retry)
      {
	// just try again if this problem occurred...
	if (msg != null)
	{
	  int idx = msg.indexOf(exc1);
	  if (idx >= 0)
	  {
	    throwExc = false;
	  }
	  else
	  {
	    idx = msg.indexOf(exc2);
	    if (idx >= 0)
	    {
	      throwExc = false;
	    }
	  }
	}
      }
      if (retry && throwExc)
      {        
        SQLException sqlE;
        // Walks to the end of the getNextException chain; only the last exception's SQL state is
        // compared.
        for (sqlE = e; (sqlE.getNextException() != null); sqlE = sqlE.getNextException()) // loop
        {
          ;
        }
        if ("XSDB6".equals(sqlE.getSQLState()))
        {
          throwExc = false;          
        }
      }
      // A real failure marks the database unreachable, which alerts once per transition, and the
      // method returns null.
      if (throwExc)
      {
        String mesg = "Connection to database could not be made.";
        sLogger.error(msg + SafeJdbcUrl(iDBUrl), e);
        SetState(sDBUnReachable, mesg, e);
        if (!iAlertingEnabled)
        {
          sLogger.error("Connecting failed to " + SafeJdbcUrl(iDBUrl));
        }
      }
      else
      {      
        doRetry = true;
      }
    }
    // Sleeps 6 s and calls itself with retry false, so recursion goes one level deep and a second
    // failure is final. A lock error therefore sleeps 2 + 6 + 2 = 10 s in total before the last
    // outcome.
    if (doRetry)
    {
      sLogger.warn("Retrying MakeConnection to " + SafeJdbcUrl(iDBUrl) + " err:" + msg);
      try
      {
	Thread.sleep(6000);
      }
      catch (Throwable e)
      {
	;
      }
      retval = MakeConnection(false);      
    }
    return retval;
  }



  /**
   * Returns whether or not the database is online
   * @return boolean
   */
  public boolean IsOnLine() throws SQLException
  {
    // Opens a fresh connection outside the pool and closes it again. Failure shows up as the
    // SQLException; the method never returns false.
    Connection con = DriverManager.getConnection(iDBUrl, iDBProps);
    con.close();
    con = null;
    return true;

  }

  /**
   * Gets the catalog-name
   * @param conn Connection
   * @return String
   */
  private String CalcCatalogValue(Connection conn) throws SQLException
  {
    // The literal string "null" in the settings means a null catalogue; no setting at all means
    // the connection's current catalog.
    String retval = (String)GetDBMSInfo(sCatalogueKey);
    if ("null".equals(retval)) // for Derby
    {
      retval = null;
    }
    else if (retval == null)
    {
      retval = conn.getCatalog();
    }
    return retval;
  }

  private String CalcColumnPattern()
  {
    // Same "null" convention as the catalogue; without a setting, "%" matches every column.
    String retval = (String)GetDBMSInfo("ColumnPattern");
    if ("null".equals(retval)) // for Derby
    {
      return null;
    }
    return (retval != null) ? retval : "%";
  }

  private String CalcSchemaValue()
  {
    // No setting gives "%", matching any schema. "null" gives null. @user@ and @USER@ take the
    // connection user as is or upper-cased, e.g. dbuser with @USER@ gives DBUSER; without a user
    // entry both give null.
    String retval = (String)GetDBMSInfo(sSchemaKey);
    
    if (retval == null)
    {
      retval = "%";
      
    }
    else if (retval.equals("null")) // for Derby
    {
      retval = null;
    }
    else if (retval.equals("@user@"))
    {
      String v = (String)iDBProps.get("user");
      retval = (v != null) ? v : null;
    }
    else if (retval.equals("@USER@"))
    {
      String v = (String)iDBProps.get("user");
      retval = (v != null) ? v.toUpperCase() : null;    
    }

    return retval;

  }

  /**
   * Probes getTables with the name as given and, when nothing comes back, uses the upper-cased
   * name without probing again. The returned ResultSet belongs to the caller, who must close it.
   */
  public ResultSet getBestRowIdentifier(
  Connection conn, String table)
  throws Exception {
    String cat = CalcCatalogValue(conn);
    String schema = CalcSchemaValue();
    DatabaseMetaData dbmd = conn.getMetaData();
    ResultSet rs = dbmd.getTables(cat, schema, table, null);
    boolean fnd = rs.next();
    rs.close();
    String tab = fnd ? table : table.toUpperCase();   // Derby stores table names as all caps
    return dbmd.getBestRowIdentifier(cat, schema, tab, DatabaseMetaData.bestRowSession, false);
  }
  //-------------------------------------------------------------------------
  // TABLE-METADATA HANDLING
  //-------------------------------------------------------------------------


  /**
   * Gets the ActualSchema of a given table
   *
   * @param con Connection
   * @param table String basic table name
   * @return TTableSchema
   */
  public DB_TTableSchema GetTableSchema(Connection con, String table)
  {
    return GetTableSchema(con, table, true);
  }

  /**
   * Gets the ActualSchema of a given table
   *
   * @param con Connection
   * @param tableName String basic table name
   * @param onlyEskoIndices boolean skip system-defined indices
   * @return TTableSchema
   */
  public DB_TTableSchema GetTableSchema(Connection con, String tableName, boolean onlyEskoIndices)
  {
    // Reads columns, then indices, from DatabaseMetaData into a new DB_TTableSchema. Columns are
    // looked up under the name as given and then upper-cased. Any failure is logged and the
    // possibly partial schema returned, so zero columns is how callers detect a missing table.
    String table = tableName;
    DB_TTableSchema retval = new DB_TTableSchema(table,
						   GetDBMSPropsForTableSchema());
    
    try
    {
      String cat = CalcCatalogValue(con);
      String schema = CalcSchemaValue();
      String colP = CalcColumnPattern();


      sLogger.debug("Using catalogue:" + cat);

      DatabaseMetaData dbmd = con.getMetaData();
      ResultSet rs;

      if (sLogger.isDebugEnabled()) 
      {
        sLogger.debug("Looking up metadata for table: " + tableName + "(catalog: " + cat + " schema: " + schema + ")");
      }

      boolean fnd = false;
      for (int k = 0; k<2; k++)
      {
	// second attempt: if nothing was found and the table name contains a dot,
	// the part before the dot is used as schema
      for (int i=0; i<2; i++)
      {
        String tab = (i == 0) ? table : table.toUpperCase();   // Derby stores table names as all caps
        fnd = false;
        // Column positions used: 2 schema, 4 column name, 5 SQL type, 6 type name, 7 size. The
        // schema of the rows found replaces the pattern, so the index lookup below targets that
        // schema.
        rs = dbmd.getColumns(cat, schema, tab, colP);
        while (rs.next())
        {
          fnd = true;
          schema = rs.getString(2);
          String columnName = rs.getString(4);
          short columnTyp = rs.getShort(5);
          String columnTypNam = rs.getString(6);
          int columnSiz = rs.getInt(7);

          sLogger.debug("Column:" + columnName + " " + columnTyp + " " +
                        columnTypNam);

          DB_TTableSchema.TTableColumn col = retval.AddColumn(columnName,
            columnTyp, columnTypNam, columnSiz);
          
          // Unicode marking on SQL Server covers only nchar, nvarchar and ntext. On Derby it
          // covers any type name containing char, e.g. VARCHAR and LONG VARCHAR.
          if ("MSSQLServer".equalsIgnoreCase(iDBMS)) 
          {
            if ("nvarchar".equalsIgnoreCase(columnTypNam) || "nchar".equalsIgnoreCase(columnTypNam) || "ntext".equalsIgnoreCase(columnTypNam))
            {
              col.setUnicode();
            }
          }
          else if (isDerby())
          {
            if (columnTypNam.toLowerCase().indexOf("char") >= 0)
            {
              col.setUnicode();
            }
          }
        }
        rs.close();

        if (fnd)
        {
          break;
        }

      }
      if (fnd)
      {
        break;
      }
      else
      {
        // Splitting applies only while the schema is still null, i.e. with the "null" setting or
        // an unresolved user placeholder. E.g. APP.ITEMS then becomes schema APP and table ITEMS
        // for the second pass.
        int idx = table.indexOf('.');
        if ((schema  == null) && (idx > 0))
        {
          schema = table.substring(0, idx);
          table = table.substring(idx+1);
          retval.SetTableName(table);
        }
        else
        {
          break;
        }
      }
      } // endfor k

      // Indices are read only when columns were found. Otherwise a name starting with iDBName and
      // a dot is retried recursively without that prefix.
      if (retval.GetAntColumns() > 0)
      {
        Pattern idxColNamP = null;
	String idxColNamPat = (String)GetDBMSInfo("IdxColNamPat");
	String idxColNamLookUp = (String)GetDBMSInfo("IdxColNamLookUp");
	// When IdxColNamPat is set, index column names matching it get a second lookup through
	// IdxColNamLookUp, bound with the index name and ordinal position. A returned row replaces the
	// column name, with double quotes removed, and forces descending order; lookup errors keep the
	// original name.
	if (idxColNamPat != null)
	{
          idxColNamP = Pattern.compile(idxColNamPat);
        } 
        // This reads the indices, once a extra column name
        // is encountered it will add it to the index
        sLogger.debug("TABLE:INDICES:" + table + ":using schema " + schema);
        DB_TTableSchema.TTableIndex currIdx = null;
        for (int i=0; i<2; i++)
        {
          String tab = (i == 0) ? table : table.toUpperCase();   // Derby stores table names as all caps
          fnd = false;
          // unique=false returns all indices and approximate=false asks for exact data. Column
          // positions used: 4 NON_UNIQUE, 6 INDEX_NAME, 8 ORDINAL_POSITION, 9 COLUMN_NAME, 10
          // ASC_OR_DESC.
          rs = dbmd.getIndexInfo(cat, schema, tab, false, false);
          while (rs.next())
          {
            fnd = true;
            boolean nonunique = rs.getBoolean(4);
            String indexName = rs.getString(6);
            if (indexName == null)
            {
              continue;  // for requested 'Statistics' of derby
            }
            
            
            
            // skip system-generated indices if such are not allowed
            if (onlyEskoIndices && retval.IsSystemDefinedIndex(indexName))
            {
               continue;
            }
                        
            short ordinalpos = rs.getShort(8);
            String columnName = rs.getString(9);
            String asc_desc = rs.getString(10);
            
            if (idxColNamP != null)
            {
              Matcher m = idxColNamP.matcher(columnName);
              if (m.matches())
              {
        	PreparedStatement stm = null;
        	ResultSet rs2 = null;
        	try
        	{
        	  stm = con.prepareStatement(idxColNamLookUp);
        	  stm.setString(1, indexName);
        	  stm.setShort(2, ordinalpos);        	  
        	  rs2 = stm.executeQuery();
        	  if (rs2.next())
        	  {
        	    asc_desc = "D"; // descending
        	    columnName = rs2.getString(1);
        	    columnName = columnName.replaceAll("\\\"","");
        	  }
        	}
        	catch (Throwable t)
        	{        	    
        	}
        	finally
        	{
        	  if (rs2 != null)
        	  {
        	    try
        	    {
        	      rs2.close();
        	    }
        	    catch (Throwable e)
        	    {
        	    }
        	  }
        	  if (stm != null)
        	  {
        	    try
        	    {
        	      stm.close();
        	    }
        	    catch (Throwable e)
        	    {
        	    }
        	  }
        	}
              }
            }

            // getIndexInfo returns rows sorted by index name and position, so a new index object
            // starts whenever the name changes and later rows add columns in order.
            if ( (currIdx == null) || !(currIdx.getName().equals(indexName)))
            {
              currIdx = retval.AddIndex(indexName, !nonunique);
            }
            currIdx.AddColumn(columnName, asc_desc);
          }
          rs.close();

          if (fnd)
          {
            break;
          }
          
          
        }
      }
      else
      {
        // retry without the database-name prefix
        if (tableName.startsWith(iDBName + "."))
        {
          // E.g. with iDBName shop, shop.items is retried as items. An empty remainder is not
          // retried.
          String shortenedTableName = tableName.substring(iDBName.length()+1);
          if (shortenedTableName.length() > 0)
          {
            retval = GetTableSchema(con,  shortenedTableName, onlyEskoIndices);
          }
        }
      }
      if (retval.GetAntColumns() <= 0)
      {
        sLogger.warn("No metadata found for table: "
                      + tableName + "(catalog: " + cat + " schema: " + schema + ")");
      }
    }
    catch (Throwable e)
    {
      if (sLogger != null)
      {
        sLogger.error("Problem obtaining TableSchema for " + tableName + "(" +
          SafeJdbcUrl(iDBUrl) + ")", e);
      }
    }
    return retval;
  }

  protected DB_TTableSchema GetTableSchema(File inp) throws Exception
  {

    // The property table handed over depends on the DBMS info, so desired schemas built before
    // SetDBMSInfo lack the DBMS-specific entries.
    Document doc = File2JDocument(inp);
    return new DB_TTableSchema(doc.getRootElement(),
      GetDBMSPropsForTableSchema());
  }

  //-------------------------------------------------------
  // Interpret XML, find tables and update their structure
  //-------------------------------------------------------
  protected DB_TTableSchema GetTableSchema(Document doc) throws Exception
  {
    return new DB_TTableSchema(doc.getRootElement(),
			       GetDBMSPropsForTableSchema());
  }

  public Document ParseDBXmlFile(String nam) throws Exception
  {
    // A null resources folder yields a null file, and opening the stream then throws.
    File f = TableName2XmlFile(nam);
    return File2JDocument(f);
  }

  private static Document File2JDocument(File f) throws Exception
  {
    // External general and parameter entities are turned off, so entity references in the XML do
    // not pull content from other files or URLs.
    InputSource xmlInp = new InputSource(new FileInputStream(f));
    SAXBuilder parser = new SAXBuilder();
    parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
    parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    return parser.build(xmlInp);
  }


  /**
   * - delivers actual state of DB
   * - creates table, adds columns, drops indices, adds indices... (everything that needs to be done)
   * "Our" job is to issue SQL-statements.
   *
   * @param tableName String
   * @return TDBTableSchema (for now),  null if any problem occurs
   */
  public DB_TTableSchema VerifyTable(String tableName)
  {
    return VerifyTable(tableName, null);
  }
  
  public DB_TTableSchema VerifyTable(String tableName, Document tableDesc)
  {
    DB_TTableSchema retval = null;
    Connection con = null;
    try
    {
      sLogger.info("VerifyTable for " + tableName);
      con = BorrowConnection();
      if (con != null)
      {
        // The live schema is read first, then the desired one from the given document or the
        // table's XML file. TableCheck returns the resulting structure, or null.
        DB_TTableSchema sch = GetTableSchema(con, tableName);
        DB_TTableSchema sch2 = null;
        if (tableDesc == null)
        {
          sch2 = GetTableSchema(TableName2XmlFile(tableName));
        }
        else
        {          
          sch2 = GetTableSchema(tableDesc);
        }
        retval = TableCheck(con, sch, sch2);
      }
    }
    catch (Throwable e)
    {
      sLogger.error("Problem in VerifyTable for " + tableName, e);
      // Any failure discards the connection and returns null; the finally block then returns
      // nothing to the pool.
      GiveUpConnection(con);
      con = null;
    }
    finally
    {
      ReturnConnection(con);
    }
    return retval;
  }

  private DB_TTableSchema TableCheck(Connection con, DB_TTableSchema sch,
				       DB_TTableSchema sch2)
  {
    // Without a desired schema there is nothing to compare, so the result is null even for a table
    // that exists.
    if (sch2 == null)
    {
      return null;
    }

    DB_TTableSchema retval = null;
    boolean exists = false;
    // An existing table gets its missing columns and changed indices through generated statements,
    // and the catalogue is re-read after each batch. A missing table is created from the desired
    // schema instead.
    if (sch.GetAntColumns() > 0)
    {
      // table already exists ;  try to refine/tweek
      // make extra columns and indices
      exists = true;
      try
      {
        DB_TTableSchema rt = null;

        String[] colStms = sch.CheckColumns(sch2);
        if (colStms.length > 0)
        {
	  // SELECT statements in the column batch are run first to fill @name@ placeholders in the
	  // others, and are removed from the batch.
	  PreProcessStatements(con, colStms);
          PrStr(colStms);
          // ExecuteStatements logs its own failures; the table is re-read afterwards either way,
          // so the result shows what the DBMS actually holds.
          ExecuteStatements(con, null, colStms);
          rt = GetTableSchema(con, sch.GetTableName()); // re-fetch from DBMS
        }

        String[] idxStms = sch.CheckIndices(sch2);
        if (idxStms.length > 0)
        {
          PrStr(idxStms);
          ExecuteStatements(con, null, idxStms);
          rt = GetTableSchema(con, sch.GetTableName()); // re-fetch from DBMS
        }
        // TODO : add code for foreign-keys

        retval = (rt != null) ? rt : sch;

      }
      catch (Exception e)
      {
	// With exists false and retval still null, the reorder and identity steps below are skipped
	// and the method returns null.
	exists = false;
        if (sAlertVT)
        {
          Vector subjArgs = new Vector(2);
          subjArgs.addElement(iDBName);
          subjArgs.addElement(iDBHost);
          
          SendAlert(this.getClass().getName(),
                          sAlertDB,
                          subjArgs,
                          e.getMessage(), null, null);
        }
      }
    }
    else
    {
      // table does not exists; create it
      exists = CreateTable(con, sch2);
      if (exists)
      {
        retval = GetTableSchema(con, sch.GetTableName());   // re-fetch from DBMS
      }

    }
    // Both steps operate on the live schema, guided by the desired schema's column names and
    // identity definition.
    if (exists)
    {
      retval.ImposeOrder(sch2.GetColumnNames()); // reorder columns such that DB spec
      // matches that of our own datastructures
      
      retval.EnsureIdentityColumn(sch2);
    }

    return retval;

  }


  /**
   * CreateTable s
   *
   * @param con Connection
   * @param sch TDBTableSchema
   * @return boolean
   */
  protected boolean CreateTable(Connection con, DB_TTableSchema sch)
  {
    String[] indices = null;
    String[] crea = null;
    // A DBMS info entry named CreateTable plus the table name, e.g. CreateTableitems, must be a
    // Vector of statements; it replaces the generated DDL, and no index statements are run. Every
    // statement is logged before execution.
    Vector overr = (Vector) GetDBMSInfo("CreateTable" + sch.GetTableName());
    if (overr == null)
    {
      crea = sch.MakeSQLCreateTable();
      indices = sch.MakeSQLCreateIndices();
    }
    else
    {
      crea = new String[overr.size()];
      overr.copyInto(crea);
    }
    if (crea != null)
    {
      for (int i = 0; i < crea.length; i++)
      {
        sLogger.info(crea[i]);
      }
    }
    if (indices != null)
    {
      for (int i = 0; i < indices.length; i++)
      {
        sLogger.info(indices[i]);
      }
    }
    return ExecuteStatements(con, crea, indices);
  }

  /**
   * Drop the given table, return true if all went OK
   *
   * @param sch TDBTableSchema
   * @return boolean
   */
  public boolean DropTable(DB_TTableSchema sch) throws Exception
  {
    String[] drop = null;
    // Same override rule with the key DropTable plus the table name. A failure during execution is
    // logged and gives false.
    Vector overr = (Vector) GetDBMSInfo("DropTable" + sch.GetTableName());
    if (overr == null)
    {
      drop = sch.MakeSQLDropTable();
    }
    else
    {
      drop = new String[overr.size()];
      overr.copyInto(drop);
    }

    if (drop != null)
    {
      for (int i = 0; i < drop.length; i++)
      {
        sLogger.info(drop[i]);
      }
    }

    Connection con = null;
    boolean retval = false;
    try
    {
      con = BorrowConnection();
      if (con == null)
      {
        throw new Exception("No connection could be made. Check logfile.");
      }
      retval = ExecuteStatements(con, drop, null);
    }
    catch (SQLException e)
    {
      sLogger.error("",e);
      GiveUpConnection(con);
      throw e;
    }
    catch (Throwable e)
    {
      if (sLogger != null)
      {
	sLogger.error("",e);
      }

    }
    finally
    {
      ReturnConnection(con);
    }
    return retval;
  }

  /**
   * Runs stms1, then stms2, on one Statement and skips null entries. The first SQLException stops
   * the rest and returns false after logging the failing statement; statements run before it are
   * not undone here.
   */
  private boolean ExecuteStatements(Connection con, String[] stms1, 	String[] stms2)
  {
    boolean retval = true;
    Statement stm = null;

    String curr = null;

    try
    {

      stm = con.createStatement();
      if (stms1 != null)
      {
        for (int i = 0; i < stms1.length; i++)
        {
          curr = stms1[i];
          if (curr != null)
          {
            stm.executeUpdate(curr);
          }
        }
      }
      if (stms2 != null)
      {
        for (int i = 0; i < stms2.length; i++)
        {
          curr = stms2[i];
          if (curr != null)
          {
            stm.executeUpdate(curr);
          }
        }
      }
    }
    catch (SQLException e)
    {
      sLogger.error("Problem with:" + curr);
      sLogger.error(e.getClass().getName() + " - " + e.getMessage());
      sLogger.debug("",e);
      retval = false;
    }
    finally
    {
      try
      {
	if (stm != null)
	{
	  stm.close();
	}
      }
      catch (Throwable e)
      {
      }
      stm = null;
    }

    return retval;

  }

  /**
   * To be used to assure conversions ran on databases that are opened by multiple users
   *
   * @param cnv String name of the conversion that was run
   * @return boolean false if conversion was not done, true if already done
   */
  public boolean IsConversionRan(String cnv)
  {
    // Returns true, i.e. "already done", whenever the conversion table is unavailable or counting
    // throws.
    boolean retval = true;

    if (iDbCnvSch != null)
    {
      try
      {
	DB_TFilterSet fs = new DB_TFilterSet();

	// Matches the name exactly; any number of matching rows above zero counts as done.
	fs.Add(new DB_TFilter(sDbCnvCols[sDbCnvColName], " = ", cnv));
	int rt = CountRecords(iDbCnvSch, fs);
	retval = rt > 0;
      }
      catch (Throwable e)
      {
      }
    }
    return retval;
  }

  public void AddConversionRan(String cnv)
  {
    if (iDbCnvSch != null)
    {
      short[] idxs = new short[sDbCnvCols.length];
      Connection con = null;
      try
      {
        // MakeSQLInsert fills idxs with each column's parameter position, so values are bound
        // through idxs rather than by array index. Errors are swallowed after the connection is
        // discarded.
        String stm = iDbCnvSch.MakeSQLInsert(sDbCnvCols, idxs);
        con = BorrowConnection();
        PreparedStatement ins = con.prepareStatement(stm);
        ins.setString(idxs[sDbCnvColName], cnv);
        ins.setObject(idxs[sDbCnvColDate1], Date2Timestamp(new Date()),
                      java.sql.Types.TIMESTAMP);

        ins.executeUpdate();
        ins.close();

      }
      catch (Throwable e)
      {
        GiveUpConnection(con);
        con = null;
      }
      finally
      {
        ReturnConnection(con);
      }
    }
  }

  public int RemConversionRan(String cnv)
  {
    int retval = 0;
    if (iDbCnvSch != null)
    {
      Connection con = null;
      try
      {
        DB_TFilterSet filter = new DB_TFilterSet();

        filter.Add(new DB_TFilter(sDbCnvCols[sDbCnvColName], " = ", cnv));
        String stm = iDbCnvSch.MakeSQLDelete(AsWhereClauseString(filter));

        con = BorrowConnection();
        PreparedStatement del = con.prepareStatement(stm);
        // The where clause from the filter has one parameter, bound here to the name. Returns the
        // deleted row count, or 0 on error or when the table is missing.
        del.setString(1, cnv);

        retval = del.executeUpdate();
        del.close();

      }
      catch (Throwable e)
      {
        GiveUpConnection(con);
        con = null;
      }
      finally
      {
        ReturnConnection(con);
      }
    }
    return retval;
  }

  //-----------------------------------------------------------------------------------------------------------
  // Miscellaneous
  //-----------------------------------------------------------------------------------------------------------

  /**
   * Return Comma-Separated-Value of a BG_TList containing strings
   * @param lst  , the BG_TList with the strings
   * @return String
   */
  public static final String ToCommaSep(BG_TList lst)
  {
    // Joins the elements with commas and no spaces. An empty list gives an empty string, and a
    // non-String element throws ClassCastException.
    StringBuilder retval = new StringBuilder(40);
    int i = 0;
    Enumeration en = lst.elements();
    while (en.hasMoreElements())
    {
      if (i > 0)
      {
        retval.append(",");
      }

      retval.append((String) en.nextElement());
      i++;
    }

    return retval.toString();
  }

  /**
   * Gets Timestamp-representation of a given date (or null, if the date was)
   *
   * @param d Date
   * @return Timestamp
   */
  public static final Timestamp Date2Timestamp(Date d)
  {
    if (d == null)
    {
      return null;
    }
    return  new Timestamp(d.getTime());
  }

  /**
   * Gets Date-representation of a given Timestamp (or null, if the date was)
   *
   * @param t Timestamp
   * @return Date
   */
  public static final Date Timestamp2Date(Timestamp t)
  {
    if (t == null)
    {
      return null;
    }
    return new Date(t.getTime());
  }

  /**
   * Builds order-by-clause for the given column indices (negative index: descending)
   *
   * @param colNames String[]
   * @param colIdxs short[]
   * @return String
   */
  public static final String MakeOrderByClause(String[] colNames,
      short[] colIdxs)
  {
    return MakeOrderByClause(null, colNames, colIdxs);
  }
  /**
   * Builds order-by-clause for the given column indices (negative index: descending)
   * @param tableName String
   * @param colNames String[]
   * @param colIdxs short[]
   * @return String
   */
  public static final String MakeOrderByClause(String tableName,
      String[] colNames,
      short[] colIdxs)
  {
    // Each index picks a column name. A negative index means descending order for column -index,
    // and since -0 equals 0, Short.MIN_VALUE stands in for column 0. E.g. names {id,name,date}
    // with {2,-1} give " ORDER BY date,name DESC ", and with table t " ORDER BY t.date,t.name DESC
    // ".
    if ( (colIdxs == null) || (colIdxs.length == 0))
    {
      return "";
    }

    StringBuilder buf = new StringBuilder(60);
    buf.append(" ORDER BY ");

    boolean desc = false;

    for (int i = 0; i < colIdxs.length; i++)
    {
      if (i > 0)
      {
        buf.append(",");
      }

      short idx = colIdxs[i];
      if (idx < 0)
      {
	// Min-Value stands for column 0 descending
	idx = (idx == Short.MIN_VALUE) ? 0 : (short) -idx;
        desc = true;
      }
      else
      {
        desc = false;
      }
      if (tableName != null)
      {
        buf.append(tableName);
        buf.append(".");
      }
      buf.append(colNames[idx]);

      if (desc)
      {
	buf.append(DB_TDB.sDescending);
      }
    }

    return buf.toString();
  }

  public static final void ResolveWhereClause(PreparedStatement stm,
      DB_TFilterSet filterSet, DB_TTableSchema sch, int offset) throws
      SQLException
  {
    // offset is the number of parameters already bound before the where clause, e.g. the SET
    // values of an update.
    DB_TTableSchema[] schArr = new DB_TTableSchema[1];
    schArr[0] = sch;
    ResolveWhereClause(stm, schArr, filterSet, offset);
  }

  public static final void ResolveWhereClause(PreparedStatement stm,
                                              DB_TFilterSet filterSet,
                                              DB_TTableSchema sch) throws
    SQLException
  {
    DB_TTableSchema[] schArr = new DB_TTableSchema[1];
    schArr[0] = sch;
    ResolveWhereClause(stm, schArr, filterSet, 0);
  }

  public static final void ResolveWhereClause(PreparedStatement stm,
      DB_TFilterSet filterSet, DB_TTableSchema[] schArr) throws
      SQLException
  {
    ResolveWhereClause(stm, schArr, filterSet, 0);
  }

  /**
   * rt[0] receives the column's SQL type. rt[1] receives its width for CHAR and VARCHAR, otherwise
   * 0, and serves as the truncation length for string values.
   */
  private static void DetermineColType(DB_TTableSchema sch, String colName, int[] rt)
  {
    rt[0] = sch.GetColumnType(colName);        
    rt[1] = 0;
    
    if (Types.VARCHAR == rt[0] || Types.CHAR == rt[0])
    {
      rt[1] = sch.GetColumnWidth(colName);
    }
  }
  /**
   * Binds filter values to parameters in filter order, from offset+1 on, one parameter per
   * expanded value, so the order must match the placeholders made by AsWhereClauseString. Each
   * value's SQL type comes from the single schema or, with several, from the schema whose table
   * name matches the filter's; a value without a known type is bound untyped.
   */
  private static final void ResolveWhereClause(PreparedStatement stm,
                                               DB_TTableSchema[] schArr,
                                               DB_TFilterSet filterSet,
                                               int offset
      ) throws
      SQLException
  {
    if (filterSet == null)
    {
      return;
    }

    DB_TFilter[] filters = filterSet.AsFilters();
    if (filters == null)
    {
      return;
    }

    // Only a one-element array counts as the single schema; otherwise each filter's table name
    // selects one.
    DB_TTableSchema sch = (schArr != null) && (schArr.length == 1) ? schArr[0] : null;

    boolean bgeq = false;
    boolean exi = false;


    int idxVal = offset + 1;
    // Integer.MAX_VALUE marks an unknown type. The type is looked up at each filter's first value
    // and reused for the filter's other values.
    int colType = Integer.MAX_VALUE;
    int[] rt = new int[2];

    for (int i = 0; i < filters.length; i++)
    {
      if (filters[i] == null)
      {
        continue;
      }

      int truncateLen = -1;
      bgeq = filters[i].IsRelBGEquals();
      exi = filters[i].IsRelExists();
      String colName = filters[i].GetColumnName();
      Vector vals = filters[i].GetValuesToBeExpanded();
      if (vals != null)
      {
        // A since-date computed by the filter replaces every value. Otherwise a bg-equals filter
        // binds each value as its human-readable text, or an empty string if rendering throws.
        Object sinceDate = filters[i].CalcSinceDate();
        synchronized (vals)
        {
          int itr = -1;
          Enumeration en = vals.elements();
          while (en.hasMoreElements())
          {
            Object obj = en.nextElement();
            itr++;
            if (sinceDate != null)
            {
              obj = sinceDate;
            }
            else if (bgeq)
            {
	      String asStr = "";
	      try
	      {
		asStr = ObjAsHRString(null,null,obj);
	      }
	      catch (Throwable e)
	      {
		sLogger.error("", e);
	      }   
	      obj = asStr;
            }
            // the column type depends on the table in which the column resides;
            // for 'exists'-filters it is determined for every value
            if (exi || (itr <= 0))
            {
              // Exists filters look up the type for every value, because each value can name its
              // own table and column through GetValuesToBeExpandedEx. Other filters look it up
              // once, at the first value.
              if (!exi && (sch != null))
              {
                DetermineColType(sch, colName, rt);
                colType = rt[0];
                truncateLen = rt[1];
              }
              else
              {
                boolean fnd = false;
		String fTab = filters[i].GetTableName();
		String colN = colName;
                if (exi)
                {
                  Object[] valsEx = filters[i].GetValuesToBeExpandedEx(itr);
                  fTab = (String) valsEx[0];
                  colN = (String) valsEx[1];
                }
                // Without a table name, or with no schema of that name, the type stays unknown and
                // the value is bound untyped.
                if ((fTab != null) && (fTab.length() > 0))
                {
                  for (int l=0; !fnd && (l<schArr.length); l++)
                  {
                    if (schArr[l].GetTableName().equals(fTab))
                    {			
		      DetermineColType(schArr[l], colN, rt);
                      fnd = true;
                      colType = rt[0];
                      truncateLen = rt[1];
                    }
                  }
                }
                if (!fnd)
                {
                  colType = Integer.MAX_VALUE;
                }
              }
            }
            // With a known type, a Date becomes a Timestamp for TIMESTAMP columns, a Short becomes
            // a BigDecimal for DECIMAL, and a String is cut to the CHAR or VARCHAR width, e.g.
            // width 5 turns "abcdefg" into "abcde".
            if (colType != Integer.MAX_VALUE)
            {
              if ( (colType == java.sql.Types.TIMESTAMP) &&
                  (obj instanceof Date))
              {
                obj = Date2Timestamp( (Date) obj);
              }
              else
              if (obj instanceof Short)
              {
		if (colType == Types.DECIMAL)
		{
		  obj = new BigDecimal( ((Short)obj).doubleValue());
		}
              }
	      else if (truncateLen > 0)
	      {
		if (obj instanceof String)
		{
		  obj = Truncate((String)obj, truncateLen);
		}
	      }
              stm.setObject(idxVal, obj, colType);             
            }
            else
            {
              // Untyped binding still converts a Date to a Timestamp, so the driver receives an
              // SQL date-time type.
              if (obj instanceof Date)
              {
                obj = Date2Timestamp( (Date) obj);
              }
              stm.setObject(idxVal, obj);

            }

            idxVal++;
          }
        }
      }
    }
  }

  /**
   * Binds colVals to parameters offset+1 onward in colNames order, which must match the SET list
   * of MakeSQLUpdate. BG_TAnyNull binds SQL NULL with the column type, Integer.MAX_VALUE when
   * there is no schema. CLOB columns get a character stream; other values get the same Date and
   * Short conversions as the where clause but are never truncated.
   */
  private static final void ResolveColumns(PreparedStatement stm,
      DB_TTableSchema sch,
      String[] colNames,
      Object[] colVals,
      int offset
      ) throws
      SQLException
  {
    for (int i = 0; i < colNames.length; i++)
    {
      int colType;
      if (sch != null)
      {
        colType = sch.GetColumnType(colNames[i]);
      }
      else
      {
        colType = Integer.MAX_VALUE;
      }
      Object obj = colVals[i];
      if (obj instanceof BG_TAnyNull)
      {
        stm.setNull(offset + 1 + i, colType);
        continue;
      }

      // CLOB values are passed as a character stream
      if (colType == java.sql.Types.CLOB)
      {
        // The value must be a String; the stream length is its char count.
        String s = (String) obj;
        stm.setCharacterStream(offset + 1 + i, new StringReader(s), s.length());
      }
      else if (colType != Integer.MAX_VALUE)
      {
        if ( (colType == java.sql.Types.TIMESTAMP) &&
            (colVals[i] instanceof Date))
        {
          obj = Date2Timestamp( (Date) colVals[i]);
        }
        else
        if (obj instanceof Short)
        {
          if (colType == Types.DECIMAL)
          {
            obj = new BigDecimal( ((Short)colVals[i]).doubleValue());
          }
        }
        stm.setObject(offset + 1 + i, obj, colType);
      }
      else
      {
        stm.setObject(offset + 1 + i, obj);
      }
    }
  }

  /**
   * given that the val is of type of a string, this function will try to convert the given value
   * to a suitable dbms-value (given colType)
   * Only String -> Integer / Double / Date is supported yet
   * @param sch DB_TTableSchema
   * @param colName String
   * @param val Object
   * @return Object
   * @throws Exception
   */
  public static Object Str2DBColType(DB_TTableSchema sch, String colName, Object val) throws Exception
  {
    // Converts only String input, by column type. Integer types use Integer.parseInt, so a BIGINT
    // text beyond int range throws; floating types use Double.parseDouble; date and time types
    // accept "now" in any case or the pattern yyyyMMddHHmmss. Other types and non-String values
    // pass through unchanged, and parse errors propagate.
    Object retval = val;
    if ((val != null) && (val instanceof String))
    {
        int colType = sch.GetColumnType(colName);
        if ((Types.BIGINT == colType) || (Types.INTEGER == colType) || (Types.SMALLINT == colType) || (Types.TINYINT == colType))
        {
            retval = Integer.parseInt((String)val);
        }
        else if ((Types.DOUBLE == colType) || (Types.FLOAT == colType))
        {
            retval = Double.parseDouble((String)val);
        }
        else if ((Types.TIMESTAMP == colType) || (Types.TIME == colType) || (Types.DATE == colType))
        {
	  if ("now".equalsIgnoreCase((String)val))
	  {
	    retval = new Date();
	  }
	  else
	  {
	    SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss");
	    retval = fmt.parse((String)val);
	  }
        }
    }
    return retval;
  }

  //**********************************************************************************
  // Various
  //**********************************************************************************
  /**
   * Converts the input into a shorter type
   * @return short[] null if null or an empty list is passed
   */
  public static final short[] ShortVec2Arr(List v)
  {
    // Each element must be a Number and is narrowed with shortValue, so 70000 becomes 4464. Null
    // or an empty list gives null rather than an empty array, and the copy holds the list's lock.
    if ( (v == null) || (v.size() <= 0))
    {
      return null;
    }

    short[] retval = new short[v.size()];
    synchronized (v)
    {
      for (int i = 0; i < retval.length; i++)
      {
        retval[i] = ((Number)v.get(i)).shortValue();
      }
    }
    return retval;
  }
  

  /**
   * Call with 0 to start: it logs and returns the current time. Call again with that time to log
   * the elapsed time, e.g. a start at 1000 and a second call at 1250 log millis:250.
   */
  public static final long Timings(String msg, long b)
  {
    long retval;
    if (b == 0)
    {
      sLogger.debug(msg + " started.");
      retval = System.currentTimeMillis();
    }
    else
    {
      retval = System.currentTimeMillis();
      sLogger.debug(msg + " millis:" + String.valueOf(retval - b));
    }
    return retval;
  }

  /**
   * Displays status of the connectionpool
   */
  public void ConnectionPoolStatus()
  {
    sLogger.info("ConnectionPoolStatus at " + System.currentTimeMillis());

    sLogger.info("  connections   used:" +
		 iConnPool.GetNumberOfCheckedOut());
    sLogger.info("  connections unused:" +
		 iConnPool.GetNumberOfFree());

  }

  /**
   * Gets debugging information about connections etc.
   * @return HashTable
   */
  public Hashtable GetDebugInfo()
  {
    // The copy of the properties has its password entry removed, and the URL passes through
    // SafeJdbcUrl, before either goes into the returned table.
    Hashtable retval = new Hashtable(10);
    Hashtable props = new Hashtable(iDBProps);
    props.remove("password");
    retval.put("Props", props);
    retval.put("DB", iDBName);
    retval.put("DBMS", iDBMS);
    if (iDBUrl != null)
    {
      retval.put("jdbc-url", SafeJdbcUrl(iDBUrl));
    }
    if (iDBHost != null)
    {
      retval.put("Host", iDBHost);
    }
    retval.put("Resource=Connection", iConnPool.GetDebugInfo());
    return retval;
  }

  /**
   * Returns info sub QueryInfo
   * @return HashTable
   */
  public Hashtable GetQueryInfo()
  {
    // Iterates under the table's lock. Client-id entries hold Integers and are skipped, so only
    // DB_TQuery values appear, keyed by query number.
    Hashtable retval = new Hashtable(10);
    synchronized (iQueries)
    {
      Enumeration en = iQueries.keys();
      while (en.hasMoreElements())
      {
        Object key = en.nextElement();
        Object val = iQueries.get(key);
        if (val instanceof DB_TQuery)
        {
          retval.put(key.toString(), val.toString());
        }
      }
    }
    return retval;
  }

  //**********************************************************************************
  // Inner Class  :  Resource-Pool
  //**********************************************************************************
  protected class TJDBCConnectionPool
      extends DB_TResourcePool
  {
    /**
     * Comes from the system property db.til. A negative value, -1 by default, leaves each new
     * connection's isolation level unchanged.
     */
    protected int iTransactionIsolationLevel = Integer.getInteger("db.til", -1).intValue();

    protected TJDBCConnectionPool(long expTime, int max, int s)
    {
      super("TJDBCConnectionPool", expTime, max, s);

    }

    /**
     * Called by the pool to create a connection through MakeConnection(true), so it gets the retry
     * logic. If setting the isolation level fails, the error is logged and the connection is still
     * returned.
     */
    public Object CreateResource()
    {
      Connection retval = MakeConnection(true);
      if ((iTransactionIsolationLevel >= 0) && (retval != null))
      {
	try
	{
	  retval.setTransactionIsolation(iTransactionIsolationLevel);
	}
	catch (Throwable t)
	{
	  sLogger.error("Problem setting transactionIsolation to " + iTransactionIsolationLevel, t);
	}
      }

      return retval;
    }

    /**
     * Only a closed connection counts as invalid; an exception from isClosed also marks it
     * invalid.
     */
    public boolean ValidateResource(Object obj)
    {
      boolean retval = true;
      try
      {
        // check whether the connection itself is dropped
        retval = !( ( (Connection) obj).isClosed());
      }
      catch (Exception e)
      {
        retval = false;
        sLogger.error("",e);
      }
      return retval;
    }

    /**
     * Closes an expired connection; close errors are logged and the pool goes on.
     */
    public void ExpireResource(Object obj)
    {
      sLogger.debug("ExpireResource");
      try
      {
        if (obj != null)
        {
          ( (Connection) obj).close();
        }
      }
      catch (Exception e)
      {
        sLogger.error("",e);
      }
      if (sLogger.isDebugEnabled())
        sLogger.debug("ExpireResource:connections used:" +
                      GetNumberOfCheckedOut() + " unused:" +
                      GetNumberOfFree());

    }
  }
  ;


  //*************************************************************************
  // Various Query-methods
  //*************************************************************************
  /**
   * This must be called in case that the client disconnects, so that its query is closed
   * @param clientID String
   */
  public void ConnectionDropped(String clientID)
  {
    // The client id maps to the query number that QueryStart stored. QueryClose removes both
    // entries and returns the connection.
    Integer queryID = (Integer) iQueries.get(clientID);
    if (queryID != null)
    {
      sLogger.debug("Misbehaving client:ConnectionDropped:" + clientID);
      try
      {
        QueryClose(queryID);
      }
      catch (Throwable e)
      {
	sLogger.error("",e);
      }
    }
  }

  /**
   * Gets the matching query-object
   * @param id Integer
   * @return Query object
   */
  public DB_TQuery QueryForID(Integer id)
  {
    return (DB_TQuery) iQueries.get(id);
  }

  public Vector QueryAll(String selectClause, DB_TFilterSet whereClause,
			 DB_TTableSchema tabSchema, String orderBy,
			 String clientID) throws Exception
  {
    return  QueryAll(selectClause, whereClause, tabSchema, null, orderBy, clientID);

  }

  public Vector QueryAll(String selectClause, DB_TFilterSet whereClause,
			 DB_TTableSchema tabSchema, String groupBy, String orderBy, String clientID) throws Exception
  {

    DB_TTableSchema[] schArr = new DB_TTableSchema[1];
    schArr[0] = tabSchema;
    return  QueryAll(selectClause, whereClause, schArr, groupBy, orderBy, clientID);

  }
  /**
   *
   * @param selectClause String, the select-part, up to and INCLUDING "FROM"
   * @param whereClause DB_TFilterSet
   * @param tableSchemas DB_TTableSchema[]
   * @param groupBy String 
   * @param orderBy String
   * @param clientID String
   * @return Vector, the result of Query, or an empty vector if nothing was found
   */
  public Vector QueryAll(String selectClause, DB_TFilterSet whereClause,
		         DB_TTableSchema[] tableSchemas, String groupBy, String orderBy, String clientID) throws Exception
  {
    // Opens a query, reads rows 1 through the returned row count through Query, then closes it. A
    // query id of -1, meaning nothing found, gives an empty Vector without calling Query.
    Vector qs = QueryStart(selectClause, whereClause, tableSchemas, groupBy, orderBy, clientID);
    Integer queryID = (Integer) qs.elementAt(0);
    Integer antRows = (Integer) qs.elementAt(1);
    Vector retval = null;
    if (queryID.intValue() != -1)
    {
      retval = Query(queryID, new Integer(1), antRows);
      QueryClose(queryID);
    }
    else
    {
      retval = new Vector(1);
    }
    return retval;
  }

  protected Vector Query(Integer queryID, Integer from, Integer till) throws Exception
  {
    return null;
  }

  public Vector<Number> QueryStart(String selectClause, DB_TFilterSet whereClause,
                             DB_TTableSchema tabSchema, String orderBy,
                             String clientID) throws Exception
  {

    return  QueryStart(selectClause, whereClause, tabSchema, null, orderBy, clientID);
  }
  /**
   *
   *
   * @param selectClause String, the select-part, up to and INCLUDING "FROM"
   * @param whereClause TFilterSet
   * @param tabSchema TableSchema
   * @param orderBy String
   * @param groupBy String
   * @param clientID String
   * @return Vector
   */
  public Vector<Number> QueryStart(String selectClause, DB_TFilterSet whereClause,
                             DB_TTableSchema tabSchema, String groupBy, String orderBy,
                             String clientID) throws Exception
  {

    DB_TTableSchema[] schArr = new DB_TTableSchema[1];
    schArr[0] = tabSchema;
    return  QueryStart(selectClause, whereClause, schArr, groupBy, orderBy, clientID);
  }

  public Vector<Number> QueryStart(String selectClause, DB_TFilterSet whereClause,
                             DB_TTableSchema[] schArr,
                             String orderBy,
                             String clientID) throws Exception
  {
    return QueryStart(selectClause, whereClause, schArr, null, orderBy, clientID);
  }
  /**
   *
   *
   * @param selectClause String, the select-part, up to and INCLUDING "FROM"
   * @param whereClause TFilterSet
   * @param schArr DB_TTableSchema[]
   * @param orderBy String
   * @param clientID String
   * @return Vector
   */
  public Vector<Number> QueryStart(String selectClause, DB_TFilterSet whereClause,
			     DB_TTableSchema[] schArr,
                             String groupBy, String orderBy,
			     String clientID) throws Exception
  {
    // Asks for scroll-sensitive read-only unless UseScrollSensitive1 is "0".
    // CalcScrollConcurTypeToUse may still lower the pair to what the driver supports.
    int scrollType = ResultSet.TYPE_SCROLL_SENSITIVE;
    String val =  (String) GetDBMSInfo(sUseScrollSensitive1Key);
    if ((val != null) && val.equals("0"))
    {
      scrollType = ResultSet.TYPE_SCROLL_INSENSITIVE;
    }

    return QueryStart(selectClause, whereClause, schArr, groupBy, orderBy, scrollType, ResultSet.CONCUR_READ_ONLY,
		      clientID);
  }

  /**
   * query starting point, to be used with 2 tables (or even more), instead of the other function with
   * only 1 TDBTableSchema
   *
   * @param selectClause String, the select-part, up to and INCLUDING "FROM"
   * @param whereClause TFilterSet
   * @param tabSchema DB_TTableSchema
   * @param orderBy String
   * @param clientID String
   * @return Vector
   */
  public Vector<Number> QueryStart(String selectClause, DB_TFilterSet whereClause,
                             DB_TTableSchema tabSchema, String orderBy,
			     int scrollType, int concurType,
                             String clientID) throws Exception
  {
    DB_TTableSchema[] schArr = new DB_TTableSchema[1];
    schArr[0] = tabSchema;
    return QueryStart(selectClause, whereClause, schArr, null, orderBy, scrollType, concurType, clientID);
  }


  /**
   * query starting point, to be used with 2 tables (or even more), instead of the other function with
   * only 1 TDBTableSchema
   *
   * @param selectClause String, the select-part, up to and INCLUDING "FROM"
   * @param whereClause TFilterSet
   * @param schArr DB_TTableSchema[]
   * @param orderBy String
   * @param clientID String
   * @return Vector
   */
  public Vector<Number> QueryStart(String selectClause, DB_TFilterSet whereClause,
                             DB_TTableSchema[] schArr,
                             String orderBy, int scrollType, int concurType,
                             String clientID) throws Exception
  {
    return QueryStart(selectClause, whereClause, schArr, null, orderBy, scrollType, concurType, clientID);
  }
  public Vector<Number> QueryStart(String selectClause, DB_TFilterSet whereClause,
				   DB_TTableSchema[] schArr,
				   String groupBy, String orderBy, int scrollType, int concurType,
				   String clientID) throws Exception
  {
    // Builds the SQL by appending the where, group-by and order-by snippets to the select clause.
    // A result with rows keeps its connection, statement and result set open in a registered
    // DB_TQuery; the caller gets {queryID, rowCount} and must call QueryClose to give the
    // connection back.
    SanityCheck("QueryStart:");



    long timB = 0l;

    // -1 is returned when no rows were found or no connection was available.
    Integer queryID = new Integer( -1);

    int antRows = 0;

    int tp = -1;

    // remember: the snippets of "orderBy", "groupby" and the whereclause
    // must have leading spaces !
    Connection con = null;


    String  query = selectClause;
    String whereCl =  (whereClause != null) ?  AsWhereClauseString(whereClause) :
	null;

    if ( (whereCl != null) && (whereCl.length() > 0))
    {
      query += whereCl;
    }

    if ((groupBy != null) && (groupBy.length() > 0))
    {
      query += groupBy;
    }

    if ( (orderBy != null) && (orderBy.length() > 0))
    {
      query += orderBy;
    }

    sLogger.debug("QueryStart:" + query);

    try
    {
      con = BorrowConnection();
      if (con != null)
      {
	// OK; now to check on the wishes of the requestor and the abilities of the driver
	int[] srt = CalcScrollConcurTypeToUse(scrollType, concurType);

        PreparedStatement stm = con.prepareStatement(query, srt[0], srt[1]);

	ResolveWhereClause(stm, schArr, whereClause, 0);

	String msg = "executeQuery";
	if (sLogger.isDebugEnabled())
	{
	  timB = Timings(msg, 0);
	}
        ResultSet rs = stm.executeQuery();
	
	if (sLogger.isDebugEnabled())
	{
	  Timings(msg, timB);
	}

        if (rs != null)
        {
          tp = rs.getType();
	  if (sLogger.isDebugEnabled())
	  {
            DumpResultSetType(rs);

            msg = "tolast";
          }

          // A forward-only result cannot be counted without consuming it, so the count becomes 1
          // and the query is registered anyway. A scrollable result is counted by moving to its
          // last row.
          if ( (tp == ResultSet.TYPE_FORWARD_ONLY) ||
              (scrollType == ResultSet.TYPE_FORWARD_ONLY))
          {
            antRows = 1;  // just a non-null expr
          }
          else
          {
	    if (sLogger.isDebugEnabled())
	    {
	      timB = Timings(msg, 0);
	    }
            // last() leaves the cursor on the final row. On an empty result it returns false, the
            // count stays 0 and the statement is closed below.
            if (rs.last())  // count the rows
            {
              antRows = rs.getRow();
            }

	    if (sLogger.isDebugEnabled())
	    {
	      Timings(msg, timB);
	    }
          }
	  if (sLogger.isDebugEnabled())
	  {
            DumpMetaData(rs);
	  }

        }
        else
        {
          sLogger.debug("QueryStart:ResultSet null");

        }
        // With zero rows the statement is closed, which also closes its result set, and the
        // connection goes straight back to the pool.
        if (antRows > 0)
        {
          queryID = QueryStart(new DB_TQuery(con, stm, rs, antRows, query),
			       clientID);
	}
	else
	{
	  stm.close();
	  ReturnConnection(con);
        }

        if (sLogger.isDebugEnabled())
        {
          String m = (tp != ResultSet.TYPE_FORWARD_ONLY) ?
                     String.valueOf(antRows) : "forward";
          sLogger.debug("QueryStart:rows:" +
                        m);
          sLogger.debug("QueryStart:query id:" +
                        queryID.toString());

        }
      }
    }
    catch (Throwable e)
    {
      GiveUpConnection(con);
      sLogger.error("Problem in QueryStart for " + selectClause, e);
      // Any failure discards the connection. SQL states of class 42 surface as
      // DB_EIllegalQueryException; everything else is wrapped with its cause.
      if ((e instanceof SQLException) && String.valueOf(((SQLException) e).getSQLState()).startsWith("42"))
        throw new DB_EIllegalQueryException(e.getMessage());  // syntax error or access rule violation
      throw new Exception("Check log file.", e);
    }

    Vector<Number> retval = new Vector(2);
    retval.addElement(queryID);
    retval.addElement(new Integer(antRows));
    return retval;

  }

  public Integer QueryStart(DB_TQuery q, String clientID)
  {
    if (clientID != null)
    {
      q.iSID = clientID;
    }
    iQueries.put(q.iID, q);
    if (clientID != null)
    {
      iQueries.put(q.iSID, q.iID);
    }

    return q.iID;
  }

  /**
   * Checks out the query and releases all related objects (freeing the connection for reuse)
   *
   * @param queryID Integer
   * @return Boolean
   */
  public Boolean QueryClose(Integer queryID) throws Exception
  {
    sLogger.debug("QueryClose :" + queryID.toString());

    // The entry is removed before closing, so closing the same id a second time returns FALSE.
    // DB_TQuery.Close returns the connection even when closing the statement throws.
    DB_TQuery q = UnLinkProxy(queryID);
    if (q == null)
    {
      return Boolean.FALSE;
    }
    try
    {
      q.Close();
    }
    catch (SQLException e)
    {
      sLogger.error("Problem closing Query " + queryID, e);
      throw e;
    }

    return Boolean.TRUE;
  }


  /**
   * Calculate the number of records
   *
   * @param sch TDBTableSchema
   * @param filterSet TFilterSet
   * @throws Exception
   * @return int
   */
  public int CountRecords(DB_TTableSchema sch,
			  DB_TFilterSet filterSet) throws Exception
  {
    // SanityCheck runs here and again in the overload. An SQLException is rethrown as is after the
    // connection is discarded; other failures become a generic exception.
    SanityCheck("CountRecords:");

    int retval = 0;
    Connection con = null;
    try
    {
      con = BorrowConnection();

      if (con == null)
      {
        throw new Exception("No connection could be made. Check logfile.");
      }
      retval = CountRecords(con, sch, filterSet);
    }
    catch (SQLException e)
    {
      sLogger.error("",e);
      GiveUpConnection(con);
      con = null;
      throw e;
    }
    catch (Throwable e)
    {
      sLogger.error("",e);
      GiveUpConnection(con);
      con = null;
      throw new Exception("Check log file.");
    }
    finally
    {
      ReturnConnection(con);
    }
    return retval;
  }

  public int CountRecords(Connection con, DB_TTableSchema sch,
			  DB_TFilterSet filterSet) throws Exception
  {
     SanityCheck("CountRecords:");

    // -1 is returned when con is null or the count query gives no row.
    int retval = -1;

    String query = "select count(*) from " + sch.GetTableName();

    String whereCl =  (filterSet != null) ?  AsWhereClauseString(filterSet) :
	null;

    if ( (whereCl != null) && (whereCl.length() > 0))
    {
      query += whereCl;
    }

    sLogger.debug("CountRecords:" + query);

    PreparedStatement stm = null;
    try
    {

      if (con != null)
      {

        stm = con.prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY,
				   ResultSet.CONCUR_READ_ONLY);
	DB_TTableSchema[] schArr = new DB_TTableSchema[1];
	schArr[0] = sch;
	ResolveWhereClause(stm, schArr, filterSet, 0);

        ResultSet rs = stm.executeQuery();
        if ((rs != null) && rs.next())
        {
          retval = rs.getInt(1);
        }
        else
        {
          sLogger.debug("CountRecords:ResultSet null");
        }
      }
    }
    catch (SQLException e)
    {
      sLogger.error("",e);
      stm = null;
      throw e;
    }
    catch (Throwable e)
    {
      sLogger.error("",e);
      stm = null;
      throw new Exception("Check log file.");
    }
    finally
    {
      if (stm != null)
      {
        stm.close();
      }
      stm = null;
    }
    return retval;
  }

  //*************************************************************************
  // Update records in one of the tables
  //*************************************************************************
  /**
   * Deletes the contents of the records that the given filterset selects
   *
   * @param sch TDBTableSchema
   * @param filterSet TFilterSet
   * @throws Exception
   * @return int
   */
  public int DeleteRecords(DB_TTableSchema sch,
			   DB_TFilterSet filterSet) throws Exception
  {


    // Same connection handling as CountRecords: borrow, delegate, discard on failure, return in
    // finally.
    SanityCheck("DeleteRecords:");
    int retval = 0;
    Connection con = null;
    try
    {
      con = BorrowConnection();

      if (con == null)
      {
        throw new Exception("No connection could be made. Check logfile.");
      }
      retval = DeleteRecords(con, sch, filterSet);
    }
    catch (SQLException e)
    {
      sLogger.error("",e);
      GiveUpConnection(con);
      con = null;
      throw e;
    }
    catch (Throwable e)
    {
      sLogger.error("",e);
      GiveUpConnection(con);
      con = null;
      throw new Exception("Check log file.");
    }
    finally
    {
      ReturnConnection(con);
    }
    return retval;
  }

  public int DeleteRecords(Connection con, DB_TTableSchema sch,
			   DB_TFilterSet filterSet) throws Exception
  {
    SanityCheck("DeleteRecords:");

    int retval = 0;

    PreparedStatement stm = null;
    try
    {
      long timB = 0l;

      // A null filter produces a delete without a where clause, which removes every row of the
      // table.
      String sql = sch.MakeSQLDelete(filterSet != null ?
				     AsWhereClauseString(filterSet) :
				     null); // no where clause;
      sLogger.debug("DeleteRecords:" + sql);

      String msg = "DeleteRecords:executeUpdate";
      if (sLogger.isDebugEnabled())
      {
	timB = Timings(msg, 0);
      }

      stm = con.prepareStatement(sql);
      DB_TTableSchema[] schArr = new DB_TTableSchema[1];
      schArr[0] = sch;
      // ResolveWhereClause returns at once for a null filter, so no parameters are bound.
      ResolveWhereClause(stm, schArr, filterSet, 0);

      retval = stm.executeUpdate();
      sLogger.debug(" records deleted:" + String.valueOf(retval));

      if (sLogger.isDebugEnabled())
      {
	Timings(msg, timB);
      }

    }
    catch (Exception e)
    {
      stm = null;
      throw e;
    }
    finally
    {
      if (stm != null)
      {
        stm.close();
      }
    }

    return retval;
  }
  /**
   * Updates the contents of the records that the given filterset selects
   *
   * @param sch TDBTableSchema
   * @param filter TFilterSet
   * @param cols Hashtable
   * @throws Exception
   * @return int
   */
  public int UpdateRecords(DB_TTableSchema sch, DB_TFilterSet filter,
                           Hashtable cols) throws Exception
  {
    // A duplicate-key failure is rethrown while the connection goes back to the pool; other SQL
    // errors discard the connection first.
    SanityCheck("UpdateRecords:");
    int retval = 0;
    Connection con = null;
    try
    {
      con = BorrowConnection();

      if (con == null)
      {
        throw new Exception("No connection could be made. Check logfile.");
      }

      retval = UpdateRecords(con, sch, filter, cols);
    }
    catch (DB_EDuplKeyException e)
    {
      sLogger.error("",e);
      throw e;
    }
    catch (SQLException e)
    {
      sLogger.error("",e);
      GiveUpConnection(con);
      con = null;
      throw e;
    }
    catch (Throwable e)
    {
      sLogger.error("",e);
      GiveUpConnection(con);
      con = null;
      throw new Exception("Check log file.");
    }

    finally
    {
      ReturnConnection(con);
    }
    return retval;
  }

  public int UpdateRecords(Connection con, DB_TTableSchema sch,
			   DB_TFilterSet filter,
			   Hashtable cols) throws Exception
  {
    // Names and values are copied under the table's lock, so the SET list and the bound values
    // keep the same order even if another thread changes cols.
    String[] colNames = new String[cols.size()];
    Object[] colVals = new Object[colNames.length];
    synchronized (cols)
    {
      cols.keySet().toArray(colNames);
      for (int i = 0; i < colNames.length; i++)
      {
        colVals[i] = cols.get(colNames[i]);
      }
    }
    String whereClause = null;
    if (filter != null)
    {
      whereClause = AsWhereClauseString(filter);
    }
    String sql = sch.MakeSQLUpdate(colNames, whereClause);
    int retval = 0;
    PreparedStatement stm = null;
    try
    {
      DB_TTableSchema[] schArr = new DB_TTableSchema[1];
      schArr[0] = sch;

      stm = con.prepareStatement(sql);
      // SET parameters are bound first and where parameters after them, e.g. two columns and one
      // filter value use positions 1, 2 and 3.
      ResolveColumns(stm, sch, colNames, colVals, 0);
      ResolveWhereClause(stm, schArr, filter, colNames.length);
      retval = stm.executeUpdate();
    }
    catch (SQLException sqle)
    {
      stm = null;
      // Either the vendor error code or the standard SQL state maps the failure to
      // DB_EDuplKeyException; other SQL errors are rethrown unchanged.
      if ((sqle.getErrorCode() == 2601) || "23505".equals(sqle.getSQLState()))  // SQL Server / Derby (standard)
      {
        throw new DB_EDuplKeyException(sqle.getMessage());
      }
      throw sqle;
    }
    catch (Exception e)
    {
      stm = null;
      throw e;
    }
    finally
    {
      if (stm != null)
      {
        stm.close();
      }
    }

    return retval;

  }


  //*************************************************************************
  // drop datatabase structure
  //*************************************************************************
  /**
   * Drop the given tables
   *
   * @param tableNames String[]
   * @throws Exception
   */
  public void DropTables(String[] tableNames) throws Exception
  {
    // Drops the tables in the given order on one Statement. The first SQLException stops the rest,
    // discards the connection and is rethrown, and tables dropped before it stay dropped.
    if (tableNames == null)
    {
      return;
    }
    Connection con = null;
    Statement stm = null;
    try
    {
      con = BorrowConnection();
      if (con == null)
      {
        throw new Exception("No connection could be made. Check logfile.");
      }

      stm = con.createStatement();
      for (int i = 0; i < tableNames.length; i++)
      {
        String query = "DROP TABLE " + tableNames[i];
        sLogger.info(query);
        stm.executeUpdate(query);
        sLogger.info(query + " done." );
      }
    }
    catch (SQLException e)
    {
      sLogger.error("",e);
      GiveUpConnection(con);
      con = null;
      throw e;
    }
    catch (Throwable e)
    {
      sLogger.error("",e);
      throw new Exception("Check log file.");
    }
    finally
    {
      if (stm != null)
      {
        stm.close();
      }
      ReturnConnection(con);

    }
  }
  /**
   * Drop the given table
   *
   * @param tableName String
   * @throws Exception
   */
  public void DropTable(String tableName) throws Exception
  {
    String[] tableNames = new String[1];
    tableNames[0] = tableName;
    DropTables(tableNames);
  }


  //*************************************************************************
  // Private methods
  //*************************************************************************
  private DB_TQuery UnLinkProxy(Integer id)
  {
    // Removes the query entry and, when the query carries a client id, that id's entry too.
    DB_TQuery retval = (DB_TQuery) iQueries.remove(id);
    if ( (retval != null) && (retval.iSID != null))
    {
      iQueries.remove(retval.iSID);
    }
    return retval;
  }

  /**
   * Synchronized so concurrent queries get distinct numbers; the first query gets 1.
   */
  private synchronized Integer GetNewQueryNbr()
  {
    iQueryNbr++;
    return new Integer(iQueryNbr);
  }


  /**
   * Writes to standard output, not the logger; QueryStart calls it only with debug logging
   * enabled.
   */
  private static void DumpMetaData(ResultSet rs)
  {
    try
    {
      ResultSetMetaData rsmd = rs.getMetaData();
      int cols = rsmd.getColumnCount();

      for (int i = 1; i <= cols; i++)
      {
        String col = rsmd.getColumnName(i);
        int jdbcType = rsmd.getColumnType(i);
        String nam = rsmd.getColumnTypeName(i);

        System.out.println("Column " + i + " " +
                   col + " JDBC type:" + jdbcType + " DBMS type:" + nam);
      }
    }
    catch (Throwable e)
    {
      sLogger.error("",e);
    }

  }
  /**
   * Gives information about the resultset
   *
   * @param rs ResultSet
   */
  protected static void DumpResultSetType(ResultSet rs)
  {
    try
    {
      String typ = RSType2Str(rs.getType(), rs.getConcurrency());   // Type ||  Concurrency)

      sLogger.debug("ResultSet type:" + typ);
    }
    catch (Throwable e)
    {
      sLogger.error("",e);

    }
  }

  /**
   * Gets the dbms info, which is necessary for the creation of TTableSchema-objects
   *
   * @return Hashtable
   */
  private Hashtable GetDBMSPropsForTableSchema()
  {
    // Built once. DBMS info names are translated to the names DB_TTableSchema reads, e.g.
    // IdentityWord becomes identity_word, and only settings that exist are copied.
    if (iDBMSPropsForTableSchema == null)
    {
      iDBMSPropsForTableSchema = new Hashtable(5);
      if (iDBMS != null)
      {
        // Hashtable rejects null values, so DBMS is stored only once it is known.
        iDBMSPropsForTableSchema.put("DBMS", iDBMS);
      }

      // Fetching the type map runs CalcDBMSTypes, with a borrowed connection, when it has not been
      // built yet.
      iDBMSPropsForTableSchema.put("datatypes", GetDBMSDataTypes());

      iDBMSPropsForTableSchema.put("uniprefix", GetDBMSUnicodePrefixForDataTypes());
      Object v = null;

      v = GetDBMSInfo(sUseCreateParamsKey);
      if (v != null)
      {
        iDBMSPropsForTableSchema.put("createparams", v);
      }

      v = GetDBMSInfo(sIdentityDDLWordKey);
      if (v != null)
      {
        iDBMSPropsForTableSchema.put("identity_word", v);
      }

      v = GetDBMSInfo(sLockHintsKey);
      if (v != null)
      {
        iDBMSPropsForTableSchema.put("LockHints", v);
      }

      v = GetDBMSInfo(sUniqueIndexDDLWordKey);
      if (v != null)
      {
        iDBMSPropsForTableSchema.put("uniqueindex_word", v);
      }

      v = GetDBMSInfo("index.col.desc");
      if (v != null)
      {
        iDBMSPropsForTableSchema.put("index.col.desc", v);
      }

      v = GetDBMSInfo("table.index");
      if (v != null)
      {
        iDBMSPropsForTableSchema.put("table.index", v);
      }

      v = GetDBMSInfo("drop.index.postfix");
      if (v != null)
      {
        iDBMSPropsForTableSchema.put("drop.index.postfix", v);
      }

      v = GetDBMSInfo("create.table");
      if (v != null)
      {
        iDBMSPropsForTableSchema.put("create.table", v);
      }

      v = GetDBMSInfo(sIdentitySupportKey);
      if (v != null)
      {
        // Element 0 is the identity create text and element 1 the drop text; a shorter Vector
        // throws here.
        Vector vv = (Vector)v;
        iDBMSPropsForTableSchema.put("identity_crea", vv.elementAt(0));
        iDBMSPropsForTableSchema.put("identity_drop", vv.elementAt(1));
      }

      v = GetDBMSInfo("ColOpALTER");
      if (v != null)
      {
        iDBMSPropsForTableSchema.put("ColOpALTER", v);
      }

      v = GetDBMSInfo("alter.col.datatype1");
      if (v != null)
      {
        iDBMSPropsForTableSchema.put("alter.col.datatype1", v);
      }
    }

    return iDBMSPropsForTableSchema;
  }

  /**
   * Builds the type map on demand with a borrowed connection. An unknown type code gives null.
   */
  public DB_TDataType GetDBMSDataType(int typ)
  {
    if (iDBMSTypes == null)
    {
      CalcDBMSTypes(null);
    }
    return (DB_TDataType) iDBMSTypes.get(new Integer(typ));
  }

  /**
   * Gets the Types-information of the databasemanagement system
   *
   * @return Hashtable
   */
  protected Hashtable GetDBMSDataTypes()
  {
    if (iDBMSTypes == null)
    {
      CalcDBMSTypes(null);
    }
    return iDBMSTypes;
  }

  /**
   * Uses the given connection or borrows one, and only a borrowed one is returned or discarded
   * here. The map comes from driver metadata with the CLOB and BLOB local names remapped; the
   * LocalDataTypes and OverRuleDataTypes sub-trees are applied afterwards.
   */
  private void CalcDBMSTypes(Connection con1)
  {

    Connection con = con1;
    // iCLOB : real CLOB or something entirely else

    Hashtable overruledTypes = new Hashtable(5);

    String CLOBLocalDataType = (String) GetDBMSInfo(sCLOBKey);

    if (CLOBLocalDataType != null)
    {
      iCLOB = false;
      if (!CLOBLocalDataType.equals("STANDARD"))
      {

        overruledTypes.put(CLOBLocalDataType,
                           new Integer(java.sql.Types.CLOB));
      }
    }
    else
    {
      iCLOB = true;
    }

    String BLOBLocalDataType = (String) GetDBMSInfo(sBLOBKey);
    if (BLOBLocalDataType != null)
    {
      iBLOB = false;
      overruledTypes.put(BLOBLocalDataType,
                         new Integer(java.sql.Types.BLOB));
    }
    else
    {
      iBLOB = true;
    }

    try
    {
      if (con == null)
      {
        con = BorrowConnection();
      }

      DatabaseMetaData dbmd = con.getMetaData();

      String localTypesFromDBMD = (String) GetDBMSInfo(sUseLocalDataTypesKey);
      // A missing entry, or any value except "0", gives true.
      boolean b = (localTypesFromDBMD == null) ? true : !localTypesFromDBMD.equals("0");

      iDBMSTypes = DB_TDataType.GetDataTypes(dbmd,
                                                        overruledTypes,
                                                        b);
      if (con1 == null)
      {
        ReturnConnection(con);
      }
    }
    catch (Exception e)
    {
      if (sLogger != null)
      {
	sLogger.error("",e);
      }

      if (con1 == null)
      {
        GiveUpConnection(con);
      }
    }
    finally
    {
      // Guarantees a non-null map even when the metadata read fails.
      if (iDBMSTypes == null)
      {
        iDBMSTypes = new Hashtable(1);
      }
    }

    try
    {

      BG_TTree localDataTypes = GetDBMSInfoSubTree(sLocalDataTypesKey);
      if (localDataTypes != null)
      {
        String[] chs = localDataTypes.GetChildrenList();
        for (int i=0; i<chs.length; i++)
        {
          // Child names and values must be integers. A non-numeric entry throws, and the catch
          // below skips the rest of that sub-tree.
          int key = Integer.parseInt(chs[i]);
          String val =  (String)localDataTypes.GetDataOfChild(chs[i], BG_TTree.sCFSSeparator);

          DB_TDataType dt = (DB_TDataType) iDBMSTypes.get(new Integer(key));
          if (dt != null)
          {
            dt.overruleLocalCode(Integer.parseInt(val));
            System.out.println("overruled localcode for datatype:" + dt.getSQLType());
          }
        }
      }


    }
    catch (Throwable e)
    {
      sLogger.error("",e);

    }

    try
    {
      BG_TTree tr = GetDBMSInfoSubTree(sOverRuleDataTypesKey);
      if (tr != null)
      {
        String[] tps = tr.GetChildrenList();
        for (int i=0; i<tps.length; i++)
        {
          DB_TDataType dt = (DB_TDataType) iDBMSTypes.get(
             new Integer(Integer.parseInt(tps[i])));
          if (dt != null)
          {
            dt.overruleLocalType((String)tr.GetDataOfChild(tps[i], BG_TTree.sCFSSeparator));
          }
        }
      }
    }
    catch (Throwable e)
    {
      sLogger.error("",e);

    }

    if (sLogger.isDebugEnabled())
    {
      try
      {
        Enumeration en = iDBMSTypes.elements();
        while (en.hasMoreElements())
        {
          sLogger.debug("DBMS type:" +
                        en.nextElement().toString());
        }
      }
      catch (Exception e)
      {
        if (sLogger != null)
        {
	  sLogger.error("",e);
        }

      }
    }
  }
  /**
   * An empty string when unset, because the result goes into a Hashtable, which cannot hold null.
   */
  private String GetDBMSUnicodePrefixForDataTypes()
  {
    String pfx = (String) GetDBMSInfo(sUnicodePrefixKey);
    return (pfx != null) ? pfx : "";
  }
  //------------------------------------------------------------------------
  // Run statement
  //------------------------------------------------------------------------
  public int RunStatement(String stm) throws Exception
  {
    // Runs any SQL. Returns the update count when the first result is one, or -1 when it is a
    // result set. A null connection surfaces as the wrapped exception after GiveUpConnection
    // ignores the null.
    int retval = -1;
    Connection con = null;

    try
    {
      con = BorrowConnection();

      Statement st = con.createStatement();

      boolean rt = st.execute(stm);

      if (!rt)
      {
        retval = st.getUpdateCount(); // return number of rows that have been influenced
      }

      st.close();
    }
    catch (Throwable e)
    {
      GiveUpConnection(con);
      con = null;
      throw new Exception("Problem executing: " + stm, e);
    }
    finally
    {
      ReturnConnection(con);
    }

    return retval;

  }

  //------------------------------------------------------------------------
  // UpdateStatement
  //------------------------------------------------------------------------
  public int RunUpdStatement(String stm) throws Exception
  {
    // Like RunStatement, but executeUpdate throws when the statement returns a result set.
    int retval = -1;
    Connection con = null;

    try
    {
      con = BorrowConnection();

      Statement st = con.createStatement();

      retval = st.executeUpdate(stm);
      st.close();
    }
    catch (Throwable e)
    {
      GiveUpConnection(con);
      con = null;
      throw new Exception("Problem executing: " + stm, e);
    }
    finally
    {
      ReturnConnection(con);
    }
    return retval;

  }

  /**
   * Unwraps a DB_TDynJDBCDriver, so the loader of the real driver class is returned; the CLOB
   * helper class is loaded through it. Returns null when no driver accepts the URL or the lookup
   * fails.
   */
  private ClassLoader GetClassLoaderOfDriver()
  {
    ClassLoader retval = null;
    try
    {
      Driver driver = DriverManager.getDriver(iDBUrl);
      if (driver != null)
      {
        if (driver instanceof DB_TDynJDBCDriver)
        {
          driver = ( (DB_TDynJDBCDriver) driver).getDriver();
        }

        retval = driver.getClass().getClassLoader();

      }
    }
    catch (Throwable e)
    {
      sLogger.error("",e);

    }
    return retval;
  }

  //----------------------------------------------------------------
  // LOBS
  //----------------------------------------------------------------

  public boolean IsPureCLOB()
  {
    return iCLOB;
  }

  /**
   * Loads the configured CLOB class through the driver's loader, invokes its static no-argument
   * meth1 and casts the result to Clob.
   */
  public Clob MakeEmptyCLOB() throws Exception
  {
    String cl = (String) GetDBMSInfo(DB_TDB.sCLOBClassKey);
    String m1 = (String) GetDBMSInfo(DB_TDB.sCLOBMeth1Key);

    Class c = null;

    ClassLoader loader = GetClassLoaderOfDriver();

    if (loader == null)
    {
      c = Class.forName(cl);
    }
    else
    {
      c = Class.forName(cl, true, loader);
    }
    Method m = c.getMethod(m1); // has no args
    return (Clob) m.invoke(null); // it is static, so pass a null as first argument

  }

  public void FillCLOB(Connection con, String query, String val) throws Exception
  {
    long timB = 0l;
    Statement stm = null;
    try
    {
      String cl = (String) GetDBMSInfo(DB_TDB.sCLOBClassKey);
      String m2 = (String) GetDBMSInfo(DB_TDB.sCLOBMeth2Key);

      Class c = null;
      ClassLoader loader = GetClassLoaderOfDriver();

      if (loader == null)
      {
        c = Class.forName(cl);
      }
      else
      {
        c = Class.forName(cl, true, loader);
      }
      Method m = c.getMethod(m2);

      String msg = "FillCLOB:executeQuery";
      if (sLogger.isDebugEnabled())
      {
	timB = Timings(msg, 0);
      }

      // Auto-commit is turned off for the update and restored after the commit. The first column
      // of the query's first row must be the CLOB, and the Writer from meth2 receives the whole
      // value.
      boolean sav = con.getAutoCommit();
      if (sav)
      {
	con.setAutoCommit(false);
      }
      stm = con.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
      ResultSet rs = stm.executeQuery(query);
      if (rs.next())
      {
	Clob lob = rs.getClob(1);

	// A Clob of another class is only logged and left unchanged.
	if (c.isInstance(lob))
	{
          Writer w = (Writer) m.invoke(lob);
          w.write(val);
          w.flush();
          w.close();
	}
	else
	{
	  sLogger.info("FillCLOB:" + lob.getClass().getName() + "<>" + c.getName());
	}
      }
      rs.close();

      if (sav)
      {
	con.commit();
	con.setAutoCommit(sav);
      }

      if (sLogger.isDebugEnabled())
      {
	Timings(msg, timB);;       
      }
    }
    catch (Throwable e)
    {
      String msg = "Problem in FillCLOB for " + query;
      sLogger.error(msg, e);

      throw new Exception(msg, e);

    }
    finally
    {
      if (stm != null)
      {
	stm.close();
      }
    }
  }

  /**
   * With iCLOB false the column is read as a character stream, otherwise through getClob. The text
   * is trimmed, and a null or empty column gives null.
   */
  public String ReadCLOB(ResultSet rs, int idx) throws Exception
  {
    String retval = null;
    Reader inpR = null;

    if (!iCLOB)
    {
      inpR = rs.getCharacterStream(idx);
    }
    else
    {
      Clob c = rs.getClob(idx);
      if (c != null)
      {
        inpR = c.getCharacterStream();
      }
    }
    if (inpR != null)
    {
      retval = ReadStringFromReader(inpR, true);
    }
    return retval;
  }
  
  /**
   * Falls back to ReadCLOB unless national strings are in use; otherwise it follows the same two
   * paths through getNClob.
   */
  public String ReadNCLOB(ResultSet rs, int idx) throws Exception
  {
    if (!iUseNString)
    {
      return ReadCLOB(rs, idx);
    }
    String retval = null;
    Reader inpR = null;

    if (!iCLOB)
    {
      inpR = rs.getCharacterStream(idx);
    }
    else
    {
      NClob c = rs.getNClob(idx);
      if (c != null)
      {
        inpR = c.getCharacterStream();
      }
    }
    if (inpR != null)
    {
      retval = ReadStringFromReader(inpR, true);
    }
    return retval;
  }

  /**
   * Reads the whole blob in one call from position 1; its length is cast to int, so it must fit in
   * an int.
   */
  public byte[] ReadBLOB(ResultSet rs, int idx) throws Exception
  {
    Blob bl = rs.getBlob(idx);
    if (bl == null)
    {
      return null;
    }
    int len = (int)bl.length();


    return bl.getBytes(1, len);
  }

  /**
   * Returns s unchanged when shorter than maxLen, otherwise its first maxLen chars, e.g. maxLen 3
   * turns "abcd" into "abc".
   */
  protected static final String Truncate(String s, int maxLen)
  {
    if (s == null)
    {
      return s;
    }
    if (s.length() < maxLen)
    {
      return s;
    }
    return s.substring(0, maxLen);
  }

  /**
   * Reads in 1024-char chunks into a builder sized from the first read: 100 chars give capacity
   * 101, a full chunk gives 2049. An empty reader gives null rather than an empty string.
   */
  private static String ReadStringFromReader(Reader inp, boolean trim) throws
      Exception
  {
    String retval = null;
    char[] cbuf = new char[1024];
    StringBuilder buf = null;

    while (true)
    {
      int rd = inp.read(cbuf, 0, cbuf.length);
      if (rd < 0)
      {
        if (buf != null)
        {
          retval = buf.toString();
          if (trim)
          {
            retval = retval.trim();
          }
        }
        break;
      }

      if (buf == null)
      {
        int len = 2*cbuf.length + 1;
        if (rd < cbuf.length)
        {
          len = rd + 1;
        }

        buf = new StringBuilder(len);
      }

      buf.append(cbuf, 0, rd);
    }
    return retval;
  }

  /**
   * Backs up a db to a target folder
   * Derby only
   * @param tgt File
   * @param errorObserver Observer
   */
  public Boolean BackupDB(File tgt, Observer errorObserver)
  {
    Boolean retval = Boolean.FALSE;
    if (isDerby())
    {
      Statement stm = null;
      Connection conn = null;
      try
      {
	sLogger.info("Backing up Database into " + tgt);
	conn = BorrowConnection();
	if (conn != null)
	{
	  stm = conn.createStatement();
	  // Derby only. The database is frozen while the files are copied, and the finally block
	  // unfreezes it even when the copy throws. Copy problems inside CopyFolder go to the observer
	  // without changing the TRUE result.
	  stm.executeUpdate("CALL SYSCS_UTIL.SYSCS_FREEZE_DATABASE()");
	  try
	  {
	    CopyFolder(new File(iDBHost), tgt, true, errorObserver);
	  }
	  finally
	  {
	    stm.executeUpdate("CALL SYSCS_UTIL.SYSCS_UNFREEZE_DATABASE()");
	  }
	  retval = Boolean.TRUE;
	}
      }
      catch (Throwable e)
      {
	sLogger.error("Problem in BackupDB", e);
	if (errorObserver != null)
	{
	  errorObserver.update(null, e);
	}
	GiveUpConnection(conn);
	conn = null;
      }
      finally
      {
	if (stm != null)
	{
	  try
	  {
	    stm.close();
	  }
	  catch (Throwable t)
	  {
	  }
	}
	ReturnConnection(conn);
	sLogger.info("Backing up Database " + iDBName + " done ");
      }
    }
    return retval;
  }
  
  //--------------------------------------------
  // Rebuilds the indices of the tables with the given tag
  //--------------------------------------------
  public void Reindex(String tag) 
  {
    File xmlSourcesF = getXMLResourcesFolder();
    
    sLogger.info("Reindexing for " + tag + " (Folder: " + xmlSourcesF + ")");
    
    File[] fs = xmlSourcesF.listFiles();
    Document doc;
    Element el;
    
    Connection con = null;
    // WARN or ERROR and above are set to INFO for the run and restored at the end. DEBUG or TRACE
    // are left alone. A logger without its own level is set to INFO and keeps it.
    Level lvl = sLogger.getLevel();
    try
    {
      if (lvl != null) 
      {
	if (lvl.isGreaterOrEqual(Level.INFO))
	{
	  sLogger.setLevel(Level.INFO);
	}
	else
	{
	  lvl = null;
	}
      }
      else
      {	  
	sLogger.setLevel(Level.INFO);
      }
      con = BorrowConnection();
      for (int i=0; i<fs.length; i++)
      {
        try
        {
          doc = File2JDocument(fs[i]);
          el = doc.getRootElement();

          if (tag.equals(el.getAttributeValue("tag")))
          {
            // OK; so check table-and check indexes
            String tableName = el.getAttributeValue("name");
	    
	    DB_TTableSchema schT = null;
	    try
	    {
	      schT = GetTableSchema(con, tableName, false); // required: also select indices linked to system-pk-constraints
	      if (schT.GetAntColumns() <= 0)
	      {
		sLogger.warn("Skipping unexisting table " + tableName);
		continue;
	      }
	    }
	    catch (Throwable t)
	    {
	      sLogger.warn("Problem fetching structure-info for table " + tableName);
	      continue;
	    }	      
	    sLogger.info("Reindexing table " + tableName);
            DB_TTableSchema sch2 = GetTableSchema(doc);	   
	    String[] recreatePK = null;
	    if (!isDerby())
	    {
	      ArrayList<String> pks = sch2.getPrimaryKeys();
	      if (pks != null)
	      {
		recreatePK = schT.MakeSQLRecreateIndexPK(pks);
	      }
	    }
	    
            // drop all our indices, they are recreated by TableCheck
            String[] dropIndicesStms = sch2.MakeSQLDropIndices();
	    
	    // A table with neither a primary key to rebuild nor indices in its XML is skipped.
	    if ((recreatePK == null) && ((dropIndicesStms == null) || (dropIndicesStms.length <= 0)))
	    {
	      sLogger.info("  no indices defined for " + tableName);
	      continue;
	    }
	    if (dropIndicesStms != null && dropIndicesStms.length > 0)
	    {
	      sLogger.info("  dropping " + dropIndicesStms.length + " indices for " + tableName);
	      ExecuteStatements(con, dropIndicesStms, null);	    
	    }
	    
	    if (recreatePK != null)  
	    {
	      sLogger.info("  recreating primary key for " + tableName);
              ExecuteStatements(con, recreatePK, null); 
	    }
	    
  	    // now we'll have to fetch that table again
            DB_TTableSchema sch = GetTableSchema(con, tableName);
	    // The table is re-read after the drops, so TableCheck sees the indices as missing and
	    // recreates them from the XML.
	    TableCheck(con, sch, sch2);
	  }
	}
	catch (Throwable t)
	{
	  sLogger.error("Problem with " + fs[i], t);
	}
      }
    }
    catch (Throwable t)
    {
      sLogger.error("Problem in reindex for " + tag,t);
    }
    finally
    {
      if (con != null)
      {
	ReturnConnection(con);
      }
      if (lvl != null)
      {
	sLogger.setLevel(lvl);        
      }
    }
  }  
  //--------------------------------------------------
  // Inner class DB_TQuery
  // Encapsulates all that is related to the query
  //--------------------------------------------------
  public class DB_TQuery
  {

    private Integer iID;
    private String iSID;
    String iQuery; // used only for debugging
    private Connection iCon;
    private PreparedStatement iStm;
    private ResultSet iRS;
    private long iCreationTime;
    private int iRowCount;

    DB_TQuery(Connection con, PreparedStatement stm, ResultSet rs, int antRows,
             String query)
    {
      // The number comes from the enclosing instance's counter, so ids are unique within one
      // DB_TDB.
      iID = GetNewQueryNbr();
      iCon = con;
      iStm = stm;
      iRS = rs;
      iRowCount = antRows;
      iCreationTime = System.currentTimeMillis();
    }

    public String toString()
    {
      StringBuilder buf = new StringBuilder(120);
      buf.append(iID);
      buf.append(":");
      buf.append(iSID);
      buf.append(":");
      buf.append(new Date(iCreationTime));
      if (iQuery != null)
      {
	buf.append(":");
        buf.append(iQuery);
      }
      else if (iStm != null)
      {
	buf.append(":");
	buf.append(iStm.toString());
      }
      return buf.toString();
    }
    public ResultSet GetResultSet()
    {
      return iRS;
    }

    public int GetRowCount()
    {
      return iRowCount;
    }

    public Integer GetID()
    {
      return iID;
    }

    public long GetCreationTime()
    {
      return iCreationTime;
    }

    /**
     * Refresh the data
     * @return ResultSet
     * @throws SQLException
     */
    public ResultSet Refresh() throws SQLException
    {
      // request a new resultset
      if (iRS != null)
      {
        try
        {
          iRS.close();
        }
        catch (Throwable e)
        {
        }
      }
      // Re-executes the same prepared statement, so the parameters bound in QueryStart are reused.
      // The count is recomputed as there, except that an empty scrollable result gives 0.
      iRS = iStm.executeQuery();
      iRowCount = 1;  // just a non-null expr
      if (iRS.getType() !=  ResultSet.TYPE_FORWARD_ONLY)
      {
        if (iRS.last())
        {
          iRowCount = iRS.getRow();
        }
        else
        {
          iRowCount = 0;
        }
      }
      return iRS;
    }

    public void Close() throws SQLException
    {
      try
      {
        iRS.close();
        iRS = null;
        iStm.close();
        iStm = null;
      }
      catch (SQLException e)
      {
        throw e;
      }
      finally
      {
        // The connection goes back to the pool even when closing the result set or statement
        // throws.
        ReturnConnection(iCon);
      }
    }
  }

  //**********************************************************************************
  // Inner Class -  TNotifier
  //**********************************************************************************
  /**
   * Delivers the events to the watchers on a separate thread, using a queue.
   */
  private class TNotifier
      implements Runnable
  {
    private String iName;
    private SimpleQueue iEventQueue;
    private Thread iThread = null;

    TNotifier(String name)
    {
      iName = name;
      iEventQueue = new SimpleQueue(10, 5);
    }

    void Start()
    {
      // The queue is activated before the thread starts, so run finds it active. A second Start
      // while the thread exists only reactivates the queue.
      iEventQueue.StartWorking();
      if (iThread == null)
      {
        iThread = new Thread(this, iName);
        iThread.setDaemon(true);
        iThread.start();

      }
    }

    void Stop()
    {
      // Deactivating the queue ends the loop in run once the queue reports inactive.
      iEventQueue.StopWorking(); // make STOP
    }

    void Submit( DB_TEvent ev)
    {
      iEventQueue.AddQueueEntry(new SimpleQueueEntry(ev));
    }

    public void run()
    {
      while (iEventQueue.IsActive())
      {
        try
        {
          SimpleQueueEntry queEntry = null;

          // Each queued event is delivered through DoNotifyDBWatchers. A watcher exception is
          // logged and the loop continues.
          queEntry = iEventQueue.GetHeadEntry();

          DoNotifyDBWatchers( (
              DB_TEvent) queEntry.GetTaskDescription());

        }
        catch (SimpleQueueNotActiveException e)
        {
          break;
        }
        catch (Throwable e)
        {
	  sLogger.error("",e);
        }
      }
      // Cleared when the loop ends, so a later Start creates a new thread.
      iThread = null;

    }
  }

  /**
   * Converts a tablename into an XML-filename
   *
   * @param tableName String
   * @return File
   */
  private static File TableName2XmlFile(String tableName)
  {
    File retval = null;
    File xmlSources = getXMLResourcesFolder();
    
    if (xmlSources != null)
    {
    
      // Tries the lower-cased name first, then the name as given, e.g. Items looks for items.xml,
      // then Items.xml. The second File is returned even if it does not exist.
      String lc = tableName.toLowerCase();
      retval = new File(xmlSources, lc + ".xml");
      if (!retval.exists())
      {
        retval = new File(xmlSources, tableName + ".xml");
      }
    }
    return retval;
  }

  
  private static File getXMLResourcesFolder()
  {
    // The system property db.xml is used as the folder itself. Otherwise bg.client.root, or
    // BG_TUtils.CalcRoot, plus dat/db is used. If that is not a directory, dat/db under the
    // product-root environment folder is taken without checking; if neither applies, nothing is
    // cached and the next call tries again.
    if (sXMLSources == null)
    {
      File src = null;
      
      String root = System.getProperty("db.xml");
      
      if (root == null)
      {
	root = System.getProperty("bg.client.root");
	if (root == null)
	{
	  root = BG_TUtils.CalcRoot(null);
	}
	
	src  = new File(root + File.separator + "dat" + File.separator + "db");
      }
      else
      {
	src = new File(root);
      }
      
      // fall back to the program root if it is nonexisting
      if (src.isDirectory())
      {
	sXMLSources = src;
      }
      else
      {
	File progRoot = getProgRoot();
	if (progRoot != null)
	{
	  sXMLSources = new File(progRoot + File.separator + "dat" + File.separator + "db");
	}
	else if (sLogger != null)
	{
	  sLogger.warn("TableName2XmlFile:root directory undefined:" + root);
	}
      }
    }
    return sXMLSources;
  }
  
  /**
   * Any failure, including an unset variable, gives null; new File(null) throws and that is
   * caught.
   */
  private static File getProgRoot()
  {
    File retval = null;
    try
    {
      String prTr = BG_TUtils.ProductTreeName();
      String progRoot = System.getenv(prTr);
      File rt = new File(progRoot);
      if (rt.isDirectory())
      {
	retval = rt;
      }
    }
    catch (Throwable e)
    {
    }
    return retval;
  }

  /**
   * E.g. TYPE_SCROLL_INSENSITIVE with CONCUR_READ_ONLY gives SCROLL_INSENSITIVE/READ_ONLY. An
   * unknown concurrency appends "unknown" without a slash.
   */
  private static String RSType2Str(int scrollType, int concurType)
  {
    String retval = "unknown";
    if (scrollType == ResultSet.TYPE_FORWARD_ONLY)
    {
      retval = "FORWARD_ONLY";
    }
    else if (scrollType == ResultSet.TYPE_SCROLL_SENSITIVE)
    {
      retval = "SCROLL_SENSITIVE";
    }
    else if (scrollType == ResultSet.TYPE_SCROLL_INSENSITIVE)
    {
      retval = "SCROLL_INSENSITIVE";
    }
    if (concurType == ResultSet.CONCUR_READ_ONLY)
    {
      retval += "/READ_ONLY";
    }
    else if (concurType == ResultSet.CONCUR_UPDATABLE)
    {
      retval += "/UPDATABLE";
    }
    else
    {
      retval += "unknown";
    }

    return retval;

  }
  private static void PrStr(String[] s)
  {
    if (s != null)
    {
      for (int i = 0; i < s.length; i++)
      {
        if (s[i] != null)
        {
          sLogger.info(s[i]);
        }
      }
    }
  }

  /**
   * Local time as 14 digits; UseHostAsDirIfSpecified uses it as a directory name.
   */
  protected static String DateStr()
  {
    SimpleDateFormat form = new SimpleDateFormat("yyyyMMddHHmmss");
    return form.format(new Date());
  }
    
  /**
   * Writes the object in human readable form and returns it as a string.
   * Synchronized on the output stream; callers sharing buffers should synchronize as well.
   * @param BGBuf_ CharArrayWriter
   * @param BGOut_ BG_THumanReadableOutputStream
   * @param obj the object
   */
  public static String ObjAsHRString(CharArrayWriter BGBuf_, BG_THumanReadableOutputStream BGOut_, Object obj) throws Exception
  {
    CharArrayWriter BGBuf = BGBuf_;
    BG_THumanReadableOutputStream BGOut = BGOut_;
	
    if (BGBuf == null)
      BGBuf = new CharArrayWriter(8192);
    if (BGOut == null)
      BGOut = new BG_THumanReadableOutputStream(new PrintWriter(BGBuf));

    // Indentation is turned off on every call, also on a stream supplied by the caller.
    BGOut.SetIndentEnabled(false);
	   
    String retval = null;
    // Reset, write and read happen under the stream's lock, so a shared buffer holds only this
    // object's text when it is read.
    synchronized (BGOut)
    {
      BGBuf.reset();
      BGOut.WriteObject(obj);
      retval = BGBuf.toString();
    }

    return retval;
  }
  
  /**
   * Copies the folder recursively and returns the number of files copied. A folder that cannot be
   * created or a file that fails to copy is reported to the observer and skipped, and a failed
   * folder is not descended into.
   */
  private static int CopyFolder(File ffr, File fto, boolean overWrite, Observer errorObserver)
  {
    int retval = 0;
    File[] fs = ffr.listFiles();
    if (fs == null)
    {
      return retval;
    }
    for (int i=0; i<fs.length; i++)
    {
      File fd = new File(fto, fs[i].getName());
      if (fs[i].isDirectory())
      {   
	BG_TUtils.CreateDirectoryEx(fd, fs[i]);
	if (!fd.exists() || !fd.isDirectory())
	{
	  String p = null;
	  try
	  {
	    p = fd.getParentFile().getCanonicalPath();
	  }
	  catch (Throwable e)
	  {
	  }
	  String msg = "Problem creating folder " + fd.getName() + " in " + p;
	  if (errorObserver != null)
	  {
	    errorObserver.update(null, msg);
	  }
	}
	else
	{
	  retval = retval + CopyFolder(fs[i], fd, overWrite, errorObserver);
	}
      }
      else
      {
	// CopyFile gets the negation of overWrite and returns null on success, or an error text.
	String rt = BG_TUtils.CopyFile(fs[i], fd, !overWrite);
	if (rt != null)
	{
	  String p = null;
	  try
	  {
	    p = fd.getParentFile().getCanonicalPath();
	  }
	  catch (Throwable e)
	  {
	  }
	  String msg = "Problem copying file " + fd.getName() + " towards " + p + "(" + rt + ")";
	  if (errorObserver != null)
	  {
	    errorObserver.update(null, msg);
	  }
	}
	else
	{
	  retval++;
	}
      }
    }
    return retval;
  }
  
  /**
   * Prefixes the port with a colon unless it already has one or portColon is "0", e.g. 5000
   * becomes :5000. A null or empty port, or a null tree, leaves the value unchanged.
   */
  static String ConvertPort(BG_TTree jdbcInfo, String port)
  {
    String retval = port;
    if ((port != null) && (port.length() > 0) && (jdbcInfo != null) && (!"0".equals(jdbcInfo.GetDataOfChild("portColon", BG_TTree.sCFSSeparator))))
    {
      if (!port.startsWith(":"))
      {
	retval = ":" + port;
      }
    }
    return retval;
  }
  
  public static String SafeJdbcUrl(String jdbcurl)
  {
    if (jdbcurl == null)
    {
      return jdbcurl;
    }
    int idx = jdbcurl.indexOf("password");
    
    return ((idx > 0) ? jdbcurl.substring(0, idx) : jdbcurl);    
  }
  
  /**
   * Returns column 1 of the first row as a String, or null when there is no row.
   */
  private static String Select1String(Connection con, String query) throws Exception
  {
     String retval = null;
    Statement stm = con.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    ResultSet rs = stm.executeQuery(query);
    if ((rs != null) && rs.next())
    {
      retval = rs.getString(1);
      rs.close();
      stm.close();
    }
    return retval;
  }
  
  private void PreProcessStatements(Connection con, String[] colStms) throws Exception
  {
    List<String> selectStatements = null;
    
    for (int i=0; i<colStms.length; i++)
    {
      if ((colStms[i] != null) && (colStms[i].toUpperCase().startsWith("SELECT ")))
      {
	if (selectStatements == null)
	{
	  selectStatements = new ArrayList<String>(colStms.length);
	}
	selectStatements.add(colStms[i]);
	colStms[i] = null;
      }
    }
    
    if (selectStatements == null)
    {
      return;
    }
    
    Matcher m = null;
    
    Hashtable<String, String> vars = new Hashtable<String, String>(4);
    String unresolvedVal = "___UNRESOLVED__";
    
    for (String s : selectStatements) 
    {
      String rt = Select1String(con, s);
      String var = null;
      
      if (m == null)
      {
	// The pattern is compiled once per call and the matcher reused through reset. Group 1 is the
	// first non-blank token after SELECT, matched case-insensitively.
	Pattern p = Pattern.compile("(?i)SELECT (\\S+) .*");   // may contain alias-name for column
	m = p.matcher("");
      }
      
      m.reset(s);
      if (m.matches())
      {
	var = m.group(1);
      }
      
      String val = rt;
      if (rt == null)
      {
	sLogger.error("************************");
	sLogger.error("Problem executing statement: " + s);
	sLogger.error("No result was returned.");
	sLogger.error("************************");
	
	val = unresolvedVal;
      }

      if (var != null)
      {
	vars.put("@" + var + "@", val);
      }     
    }
  
    if (vars.size() <= 0)
    {
      return;
    }

    Enumeration<String> ks = vars.keys();
    
    while (ks.hasMoreElements())
    {
      String k = ks.nextElement();
      String v = vars.get(k);
      
      for (int i=0; i<colStms.length; i++)
      {
	if (colStms[i] == null)
	{
	  continue;
	}
	
	int idx = colStms[i].indexOf(k);
	if (idx >= 0)
	{
	  // The marker value means the query for this variable returned no row, so substituting it
	  // would produce invalid SQL.
	  if (unresolvedVal.equals(v))  // skip statement if any of the variables could not be resolved
	  {
	    sLogger.error("  Skipping statement(unresolved): " + colStms[i]);
	    colStms[i] = null;
	  }
	  else
	  {
	    colStms[i] = colStms[i].replace(k, v);
	  }
	}
      }
    }

  }
}
