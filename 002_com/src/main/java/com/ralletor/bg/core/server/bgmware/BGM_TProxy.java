package com.ralletor.bg.core.server.bgmware;

import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt16;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt8;

/** Class for RPC-Calls to Servers via bgmd  
 */
public class
BGM_TProxy
{
    /**
     * Timeout values passed as the first RPC argument; calls without one use the client's default.
     */
    static final int sTO4    =    4000; // RPC timeout
    static final int sTO15   =   15000; // RPC timeout

    ////////////// Constructor ////////////
	
    /** Generate Proxy
     */
    public
	BGM_TProxy(final String aProxyHost) throws Exception
    {
	// Connects to DAEMON_PORT on the given host: 8088 unless bgm.bgmd.port is set.
	this.iSrv = new BGM_TClient(aProxyHost, BGM_TSupport.DAEMON_PORT);
    } // constructor PROXY

    /** Generate proxy from ready client
     */
    public
	BGM_TProxy( BGM_TClient aClt )
    {
	// Wraps the given client without copying it, so state changes through this proxy affect every
	// holder.
	this.iSrv = aClt;
    } // constructor - CLIENT
	
    // ///////////// M1. Lauter Proxy Calls //////////7

    public void
	CancelConnection()
    {
	this.iSrv.CancelConnection();
    }

    /** Calls the Servers method on the bgmd. Returns a list.
     */
    public BG_TList
	Servers() throws Exception
    {
	// Uses the default timeout. The reply must be a BG_TList.
	return (BG_TList)this.iSrv.RPC("Servers");
    } //EOM Servers

    // /////////////////// Administrative methods like Locate ///////////////7

    /**
     * Checks instance 0 of the server. Returns true
     * if it is running; false otherwise.
     *
     * @param aSrvName name of server
     */
    public boolean
	IsRunning(String aSrvName)
    {
	// Instance 0 is the default instance.
	return IsRunning( aSrvName, 0);
    } /*EOP*/

    /**
     * Checks via Locate on the bgmd. Returns true
     * if the server instance is running; false otherwise.
     *
     * @param aSrvName name of server
     */
    public boolean
	IsRunning(String aSrvName, int aInstance)
    {
	boolean retval = false;
	// Any Throwable from Locate counts as not running, so connection problems look the same as a
	// stopped server.
	try {
	    this.Locate(aSrvName, aInstance, 2); // mode: check running
	    retval = true;
	}
	catch (Throwable t) {
	}
	return retval;	
    } /*IsRunning*/

    /**
     * Instance and mode are wrapped as BG_TUInt16 and BG_TUInt8 for the wire; IsRunning uses mode
     * 2.
     */
    public BG_TUInt16
	Locate(String aSrvName, int aInstance, int aMode) throws Exception
    {
	return (BG_TUInt16)this.iSrv.RPC("Locate", aSrvName,
			  new BG_TUInt16(aInstance) , new BG_TUInt8(aMode));
    } /*EOP*/

    // ///////////////// M2. BGMWare unspecfic Server Methods


    /** Set server debug level
     */
    public void
	SetSrvDebugLevel(Integer aLevel) throws Exception
    {
	this.iSrv.SetSrvDebugLevel(aLevel);
    }

    // ///////////// M3. BGM Proxy Methods

    /** IF: Put debug level for a server instance
     *
     * @param aName	Server name
     * @param aLevel	debug level to set
     */
    public boolean
	PutDebugLevel(String aName,BG_TUInt16 aInstance, Integer aLevel) throws Exception
    {
	// This and the other Boolean calls below unbox the reply. A null reply throws
	// NullPointerException, another type ClassCastException.
	return ((Boolean)this.iSrv.RPC( sTO4, "PutDebugLevel", aName,
					aInstance,aLevel)).booleanValue(); 
    } //EOM PutDebugLevel

    public boolean
	PutDumpThreads(String aName,BG_TUInt16 aInstance) throws Exception
    {
	return ((Boolean)this.iSrv.RPC( sTO4, "PutDumpThreads", aName,
					aInstance)).booleanValue(); 
    } //EOM PutDumpThreads

    // -------------------- M5. BGM Infos - on demand ------------

    public String
	GetBuildNumber() throws Exception
    {
	return (String)this.iSrv.RPC( sTO4, "GetBuildNumber");
    }

    public String
	GetServerVersion() throws Exception
    {
	return (String)this.iSrv.RPC( sTO4, "GetServerVersion");
    }

    public String
	GetReleaseStage() throws Exception
    {
	return (String)this.iSrv.RPC( sTO4, "GetReleaseStage");
    }
    public String
	GetBuildDate() throws Exception
    {
	return (String)this.iSrv.RPC( sTO4, "GetBuildDate");
    } //EOM GetBuildDate

    public String
	GetBuildTime() throws Exception
    {
	return (String)this.iSrv.RPC( sTO4, "GetBuildTime");
    }


    // ---------------- M5.1. Proxy Local State ----------

    /** MasterBGM name
     */
    public String
	MasterServerName() throws Exception
    {
	// Uses the longer sTO15 timeout, unlike the sTO4 calls.
	return (String)this.iSrv.RPC(sTO15, "MasterServerName");
    } // MasterServerName

    // ---------------- M6. Host Management---------------

    /** Get Hosts of a configuration
     */
    public BG_TList
	GetHosts(String aConfiguration) throws Exception
    {
	// Uses the client's default timeout, unlike the sTO4 calls.
	return (BG_TList)this.iSrv.RPC( "GetHosts", aConfiguration);
    } // GetHosts

    public boolean
	RemoveHost(String aAddress) throws Exception
    {
	return ((Boolean)this.iSrv.RPC( sTO4, "RemoveHost", aAddress)).booleanValue();
    } //EOM RemoveHost

    public boolean
	AddHost(String aAddress, String aConfiguration, Boolean aEnabled ) throws Exception
    {
	return ((Boolean)this.iSrv.RPC( sTO4, "AddHost", aAddress, aConfiguration,
					aEnabled)).booleanValue();
    } //EOM AddHost


    // ---------------- M9. Manage Server4ClientRelationship ------------

    /** Get Server that Clients on this BGM should use
     */
    public String
	GetServerForClients() throws Exception
    {
	return (String)this.iSrv.RPC(sTO4, "GetServerForClients");
    } //EOM GetServerForClients

    /** Set Server that Clients on this BGM should use
     */
    public boolean
	SetServerForClients(String aSrv) throws Exception
    {
	return ((Boolean)this.iSrv.RPC(sTO4, "SetServerForClients", aSrv)).booleanValue();
    } //EOM SetServerForClients()

    /** Check if there is a Server4Clients
     */
    public boolean
	HasServerForClients(String aInstance) throws Exception
    {
	return ((Boolean)this.iSrv.RPC(sTO4, "HasServerForClients")).booleanValue();
    } //EOM HasServerForClients

    // ---------------- M10. Change Password   ---------------
    
    /** IF: change local BGSystem password
     *
     * @param aNew new password
     */
    public boolean
	SetBGSystemPassword(String aNew) throws Exception
    {
	return ((Boolean)this.iSrv.RPC( sTO4, "SetBGSystemPassword", aNew)).booleanValue();
    }

    // ---------------- M11 BG Internals ------------------------

    public boolean
	IsBGMDReady() throws Exception
    {
	return ((Boolean)this.iSrv.RPC( sTO4, "IsBGMDReady")).booleanValue();
    }

    public int
	GetMPLevel() throws Exception
    {
	// All three service levels share one RPC, selected by the key mp, sp or ep. A null reply
	// throws on unboxing.
	return ((Integer)this.iSrv.RPC( sTO4, "GetServiceLevel", "mp")).intValue();
    }
    public int
	GetSPLevel() throws Exception
    {
	return ((Integer)this.iSrv.RPC( sTO4, "GetServiceLevel", "sp")).intValue();
    }
    public int
	GetEPLevel() throws Exception
    {
	return ((Integer)this.iSrv.RPC( sTO4, "GetServiceLevel", "ep")).intValue();
    }

    /** Application levels
     */
    public int
	GetApplicationMPLevel(String anAppl, String aVersion) throws Exception
    {
	// Same keys as GetMPLevel, plus application name and version.
	return ((Integer)this.iSrv.RPC( sTO4, "GetServiceLevelApp", 
					"mp", anAppl, aVersion)).intValue();
    }

    public int
	GetApplicationSPLevel(String anAppl, String aVersion) throws Exception
    {
	return ((Integer)this.iSrv.RPC( sTO4, "GetServiceLevelApp", 
					"sp", anAppl, aVersion)).intValue();
    }

    public int
	GetApplicationEPLevel(String anAppl, String aVersion) throws Exception
    {
	return ((Integer)this.iSrv.RPC( sTO4, "GetServiceLevelApp", 
					"ep", anAppl, aVersion)).intValue();
    }
    // ////////////////   Fields ////////////////////////////


    private BGM_TClient	iSrv;

} /*eof*/
