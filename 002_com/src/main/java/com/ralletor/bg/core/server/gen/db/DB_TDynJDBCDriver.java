/*
 * Wraps another JDBC Driver and forwards every Driver call to it, so the wrapped instance can be
 * handled under this class while getDriver hands the original back. Only getParentLogger does more
 * than forward, because it reaches the wrapped driver's method by reflection.
 */
package com.ralletor.bg.core.server.gen.db;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/*
 * wrap in between JDBC driver-classes
 */
final 
class DB_TDynJDBCDriver 
           implements Driver {

    /**
     * The wrapped driver; every delegating method dereferences it, so it must be set before the
     * first call.
     */
    private Driver iDriver;

    // ---------------------------------------------
    DB_TDynJDBCDriver(Driver d)
    {
        iDriver = d;
    }

    // ---------------------------------------------
    Driver getDriver()
    {
        return iDriver;
    }

    // ---------------------------------------------
    @Override
    public boolean acceptsURL(String u) throws SQLException 
    {
        return iDriver.acceptsURL(u);
    }

    // ---------------------------------------------
    @Override
    public Connection connect(String u, Properties p) throws SQLException 
    {
        return iDriver.connect(u, p);
    }

    // ---------------------------------------------
    @Override
    public int getMajorVersion() 
    {
        return iDriver.getMajorVersion();
    }

    // ---------------------------------------------
    @Override
    public int getMinorVersion() 
    {
        return iDriver.getMinorVersion();
    }

    // ---------------------------------------------
    @Override
    public DriverPropertyInfo[] getPropertyInfo(String u, Properties p) throws SQLException 
    {
        return iDriver.getPropertyInfo(u, p);
    }

    // ---------------------------------------------
    @Override
    public boolean jdbcCompliant() 
    {
        return iDriver.jdbcCompliant();
    }

    // ---------------------------------------------
    public Logger getParentLogger() 
                  throws SQLFeatureNotSupportedException
    {
        // The method is looked up by name on the wrapped driver's runtime class. If that lookup
        // fails, the JDBC not-supported exception is thrown; if the found method fails when
        // invoked, the error is swallowed and null is returned.
        Logger retval = null;

        Method meth = null;
        try{
            meth = iDriver.getClass().getMethod("getParentLogger");
        }catch(Throwable e){ }

        if (meth != null){
            try{
                retval = (Logger) meth.invoke(iDriver);
            }catch(Throwable e){ }
        }
        else{
            throw new SQLFeatureNotSupportedException("java 6 Driver not yet implementing Java 7 interface");
        }

        return retval;
    }
    
}
