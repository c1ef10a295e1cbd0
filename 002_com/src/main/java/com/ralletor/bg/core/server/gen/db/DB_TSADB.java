/*
 * Builds a database setup whose DBMS and JDBC description trees come from the caller or, when
 * null, are read from .cfs files. The lookup goes CalcDBMSInfo or CalcJDBCInfo, then CalcFromFile,
 * then C2File, which resolves the setup directory once and keeps it in a static field shared by
 * all instances. The constructor applies the DBMS info before the JDBC info, takes an optional
 * "shutdownurl" from the JDBC tree, and sets state 2 last.
 */
package com.ralletor.bg.core.server.gen.db;

import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;

import java.io.File;
import java.io.FileInputStream;

/**
 * Database whose DBMS and JDBC info, when not given, are read from .cfs setup files.
 */
public class DB_TSADB extends DB_TDB {

	/**
	 * Stays null until a lookup finds an existing directory, so a failed resolution is retried on
	 * the next call.
	 */
	private static File sDBMSSources ;
	
	public DB_TSADB(String jdbcUrl, String dbms, long expirationTime, int maxConn, String host, String nam) { 
		this(jdbcUrl,dbms,expirationTime,maxConn,host,nam,null,null) ;
	}

	public DB_TSADB(String jdbcUrl, String dbms, long expirationTime, int maxConn, String host, String nam, BG_TTree dbmsInfo,BG_TTree jdbcInfo) {
		super( expirationTime, maxConn);
		iDBName = nam ;

		BG_TTree dbmsInf = dbmsInfo ;
		if ( dbmsInf == null ) dbmsInf = CalcDBMSInfo(dbms) ;
		// Without a host, the database name is used as host.
		SetDBHost(host != null?host:nam) ;
		SetDBMSInfo(dbms, dbmsInf ) ; 
		SetDBUrl(jdbcUrl) ;
		BG_TTree jdbcInf = jdbcInfo ;
		if ( jdbcInf == null ) jdbcInf =  CalcJDBCInfo(jdbcUrl) ;
		// Runs after SetDBMSInfo, so the JDBC tree is applied on top of the DBMS tree.
		OverruleDBMSInfo( jdbcInf) ; 
		String sdu = jdbcInf != null ? (String) jdbcInf.GetDataOfChild("shutdownurl",'/') : null ;
		if ( sdu != null ) SetDBShutDownUrl(sdu) ;
		SetState((byte) 2) ;
	}
	
	public DB_IAlerter GetAlerter(){return null; }
	
	private static BG_TTree CalcDBMSInfo(String dbms) {
		BG_TTree retval=null ;
		// "MSSQLServer" becomes dbms_sqlserver.cfs, which C2File may swap for dbms_sqljdbc4.cfs.
		if ( "MSSQLServer".equalsIgnoreCase(dbms)) dbms="sqlserver";
		String msg = "Problem loading dbms-info for "+dbms ;
		try{ 
			retval = CalcFromFile("dbms_",dbms);
			if ( retval == null ){
				sLogger.error(msg);
			}
		}
		catch(java.lang.Throwable t ){
			sLogger.error(msg,t);
		}
		return retval ;
	}

	private static BG_TTree CalcJDBCInfo(String jdbcUrl) {
		BG_TTree retval=null ;
		if ( jdbcUrl == null ) return null ;
		
		boolean b = false ;
		try{ 
			// the subprotocol between the first two colons selects the file
			int idx1 = jdbcUrl.indexOf(':');
			// For "jdbc:oracle:thin:@h", idx1=4 and idx2=11, giving "oracle" and jdbc_oracle.cfs;
			// with one colon idx2 is -1, substring throws and the error below is logged.
			int idx2 = jdbcUrl.indexOf(':',idx1+1);
			retval = CalcFromFile("jdbc_",jdbcUrl.substring(idx1+1,idx2));
			if ( retval == null ){ 
				b = true ;
			}
		}
		catch(java.lang.Throwable t){
			b = true ;
		}
		if ( b ){
			// keep any password out of the log
			int idx = jdbcUrl.toUpperCase().indexOf("PASSW") ;
			// Cuts the logged URL before the first "PASSW" in any case.
			String msg = (idx >0) ? jdbcUrl.substring(0,idx) : jdbcUrl ;
			sLogger.error("Problem loading jdbc-info for "+msg);
		}
		return retval ;
	}
	
	
	private static BG_TTree CalcFromFile(String prefix, String dbms) throws Exception {
		BG_TTree retval = null ;		
		FileInputStream fin = null ; 
		File cfsF = null ;
		try{
			cfsF = C2File(prefix,dbms);
			if ( cfsF != null && cfsF.exists() ){
				fin = new FileInputStream(cfsF);
				BG_THumanReadableInputStream bin = new BG_THumanReadableInputStream(fin) ; 
				Object obj = bin.ReadObject();
				if ( obj != null ){
					// A leading non-tree object is skipped and only the next object is tried.
					if ( ! (obj instanceof BG_TTree) ) obj = bin.ReadObject() ;
					if ( obj != null && obj instanceof BG_TTree ){
						retval = (BG_TTree)obj ;
						sLogger.info("Read "+prefix+" info from "+cfsF);
					}
				}
			}
			else{
				sLogger.error("File not found: "+cfsF);
			}
		}
		catch(Throwable t){
			// Callers catch this and log it.
			throw new Exception("Failed reading "+cfsF);
		}
		finally{
			try{
				if ( fin != null ) fin.close();}
			catch(Throwable t){
				// Execution continues
			}	
		}
		return(retval);
	}

	private static File C2File(String prefix, String nam){
		File retval = null ;
		if ( sDBMSSources == null ){
			File src ;
			// "dbms.cfs" names the directory itself; otherwise dat/setup is appended to the client
			// root.
			String root = System.getProperty("dbms.cfs") ;
			if ( root == null ){ 
				root = System.getProperty("bg.client.root") ;
				if ( root == null ) root = BG_TUtils.CalcRoot(null);
				src = new File(root + File.separator + "dat"  + File.separator + "setup") ;
			}
			else{
				src = new File(root);
			}
			if ( src.isDirectory() ){
				sDBMSSources = src ;
			}
			else{
				if ( sLogger != null ) sLogger.info("C2File:root directory undefined:"+root);
			}
		}
		if ( sDBMSSources != null ){
			retval = new File(sDBMSSources,prefix+nam+".cfs");
			if ( ! retval.exists() ){
				// Missing oracle or sqlser files fall back to one fixed file per family.
				if ( nam.startsWith("oracle") ){
					retval = new File(sDBMSSources,prefix+"oracle10g.cfs");
				}
				else if ( nam.startsWith("sqlser") ){
					retval = new File(sDBMSSources,prefix+"sqljdbc4.cfs");
				}
			}
		}
		return retval ;
	}
}
