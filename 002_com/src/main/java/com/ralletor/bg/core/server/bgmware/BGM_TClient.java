package com.ralletor.bg.core.server.bgmware;

import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TStreamException;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt16;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt8;
import com.ralletor.bg.core.server.gen.db.DB_TResourcePool;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Observer;

/**
	This class is used by clients of Barco servers to send
	and receive RPC's from a server.
	<P>
	The API of this class offers several RPC() methods:<BR>
	<UL>
	<LI><CODE>Object RPC(int timeout, String m)</CODE>
	<LI><CODE>Object RPC(int timeout, String m, Object p1)</CODE>
	<LI><CODE>Object RPC(int timeout, String m, Object p1, Object p2)</CODE>
	<LI><CODE>Object RPC(int timeout, String m, Object p1, Object p2, Object p3)</CODE>
	<LI><CODE>Object RPC(int timeout, String m, Object p1, Object p2, Object p3, Object p4)</CODE>
	<LI><CODE>Object RPC(int timeout, String m, Object p1, Object p2, Object p3, Object p4, Object p5)</CODE>
	</UL>
	During the creation of a client, the timeout to be used during these
	calls can be set by:<BR>
	<UL>
	<LI><CODE>void SetDefaultTimeOut(int timeout)</CODE>
	</UL>
	<P>
	Additionally, for these and other RPC() methods, defaults for
	the timeout are:
	<UL>
	<LI><CODE>Default value:</CODE>
	<LI><CODE>RPC(String m)</CODE>120 seconds
	<LI><CODE>RPC(String m, Object p1)</CODE>120 seconds
	<LI><CODE>RPC(String m, Object p1, Object p2)</CODE>120 seconds
	<LI><CODE>RPC(String m, Object p1, Object p2, Object p3)</CODE>120 seconds
	<LI><CODE>RPC(String m, Object p1, Object p2, Object p3, Object p4)</CODE>120 seconds
	<LI><CODE>RPC(String m, Object p1, Object p2, Object p3, Object p4, Object p5)</CODE>120 seconds
	</UL>

**/
public class BGM_TClient
{
	// cookie key under which the client identification is sent
	static final String sClientCookieKey = "CLIENT";
	/** This Key is used in the cookie. **/
	public static final String sCookieKey = "COOKIE";

	/** Starts up concerned server if it is not running **/
	public  static final int StartAsNeeded = 0;
	/** Waits until concerned server has finished complete startup **/
	public  static final int WaitUntilStarted = 1;
	/** Expects concerned server to be running completely **/
	public  static final int OnlyUpAndRunning = 2;


	// clients can provide their own client identification
	private static String sClientIdentification = null;
	private static boolean sDoRPCLogging = false;
	private String iRPCLogId = "";
	public  static void SetRPCLogging(boolean v) { sDoRPCLogging = v; }
	/**
	 * The identification is read only by clients constructed later. null clears the static value
	 * so the next constructor derives it again, but does not clear the system property.
	 */
	public  static void SetClientIdentification(String v) {
		sClientIdentification = v;
		try {
			if (v != null) {
			    System.getProperties().put("bgmware.clientidf",v);
			}
		} catch (Throwable t) {
	       //Ignore.
		}
	}
	void SetIdentification(String v) { iClientIdf = v; }

	/**
	 * GetIdentification : Get the identification of this client.
	 * Under Java, defaults to the name in RuntimeMXBean, otherwise to "java".
	 **/
	public String GetIdentification() {
		return iClientIdf;
	}

	//Timeout factoring
    private static double sTimeOutFactor = 1.0;
    private static int sBGMDLookupTimeOut = 90000;
    private static boolean sApplyFactor = false;
    private static boolean sIgnoreDNS = false;
    private static boolean sUseKeepAlive = true;

    static {
    	// A malformed bgm.timeout.fac throws here and skips the settings below, leaving their
    	// defaults. Integer.getInteger falls back to the default on bad values, so those reads do
    	// not throw.
    	try {
    		String v = System.getProperty("bgm.timeout.fac");
    		if (v != null) {
   	    		double dv = Double.parseDouble(v);
   	    		SetTimeOutFactor(dv);

    		}
    		// Any value above 0 enables the cached host mapping ahead of DNS. bgm.bgmd.lookup is
    		// in milliseconds.
    		int ignoreDNS = Integer.getInteger("bgm.ignoredns",0);
    		sIgnoreDNS	= ignoreDNS > 0;
    		sBGMDLookupTimeOut = Integer.getInteger("bgm.bgmd.lookup",90000);
      		int useKeepAlive = Integer.getInteger("bg.keepalive",1);
    		sUseKeepAlive = useKeepAlive > 0;
    	} catch (Throwable t) {
    		//Ignore.
    	}
    }
    public static void SetTimeOutFactor(double v) {
    	System.out.println("BGM_TClient(j):applying timeout factor "+v);
		sApplyFactor = true;
		sTimeOutFactor = v;
	}
	/**
	 * Every pool is shut down and dropped. Later lookups create fresh pools and daemon
	 * connections.
	 */
	public static void FreeResources() {
		synchronized(sBGMDProxies) {
			Iterator it = sBGMDProxies.values().iterator();
			TBGMDResourcePool p;
			while (it.hasNext()) {
				p =  (TBGMDResourcePool)(it.next());
				p.ShutDown(false);
			}
			sBGMDProxies.clear();
		}
	}

	private static Hashtable sBGMDProxies = new Hashtable(4);
	private static Hashtable sEtcHosts =  new Hashtable(4);

	private int iDefaultTimeOut;
	private int iConnectTimeOut;
	private String iHost;
	private String iName;
	private int iInstance;
	private int iPort;
	private int iMode;
	private Socket iSocket;
	private boolean iCookieEnabled;
	private Hashtable iCookie;
	private String iCltIdf;
	private String iClientIdf;

	private BGM_TByteArrayOutputStream iBuffer;
	private BG_TInputStream iBGInStream;
	private int iConnectAttempts;
	private int iConnectInterval;

	/**
		Default constructor.
		<P>
		When you use this constructor, you must use
		SetConnectionAddress() to set an address that can be
		resolved to a server. After doing that, the Reconnect()
		must be used to establish communication with the
		specified server.
	**/
    public BGM_TClient()
     {
      iDefaultTimeOut = 120000;
      iConnectTimeOut= 15000;
      iCookieEnabled = false;
      //Initialize number of attempts for socket connection.
      iConnectAttempts = 5;
      iConnectInterval = 1000;
      // The identification is derived once per JVM and shared by all later clients.
      if (sClientIdentification == null) {
 	      	//Try and get a 'client identification'.
	 	    try {
	 	    	sClientIdentification = ManagementFactory.getRuntimeMXBean().getName();
	 	    } catch (Throwable t) {
	 	    	//Runtime MXBean does not seem to be available ... the abstraction
	 	    	//level is there but the implementation fails.
	 	    	sClientIdentification = "java";
	 	    }
      }
      iClientIdf = sClientIdentification;
      iBuffer = new BGM_TByteArrayOutputStream(4096);
     }

	/**
		Constructor for connection-by-name to a server.
		<P>
		<UL>
		<LI><EM>host</EM> - string containing the host name
			of the bgmd.
		<LI><EM>name</EM> - name by which you want to access
			a server.
		</UL>
		<P>
		<STRONG>WARNING:</STRONG> The server must be available.<BR>
		Use SetConnectionAddress() to set an address that can be
		resolved to a server irrespective of its availability at the
		constructors' time.
	**/
     public BGM_TClient(String host, String name) throws java.net.UnknownHostException, java.io.IOException, java.lang.Exception
      {
       this();
       SetConnectionAddress(host,name,0,0);
       Reconnect();
      }
    public BGM_TClient(String host, int port)
            throws java.net.UnknownHostException, java.io.IOException, java.lang.Exception
    {
        this();
        SetHostPort(host, port);
        Reconnect();
    }

	/**
		Sets connection data of a server.
		<P>
		<UL>
		<LI><EM>host</EM> - string containing the host name
			of the bgmd.
		<LI><EM>name</EM> - name by which you want to access
			a server.
		</UL>
		Invoke Reconnect() method to establish a communication with the server.
	**/
     public void SetConnectionAddress(String host, String name)
      {
       SetConnectionAddress(host,name,0,0);
      }
	/**
		Sets connection data of a server.
		<P>
		<UL>
		<LI><EM>host</EM> - string containing the host name
			of the bgmd.
		<LI><EM>name</EM> - name by which you want to access
			a server.
		<LI><EM>inst</EM> - an integer indicating which particular instance
			of this server is being addressed. This can be needed when you
			launch multiple instances of a server and want to connect to a
			specific one. By default <EM>0</EM> is used.
		<LI><EM>mode</EM> - access mode. must be defined as one of the following
			modes
		<UL>
		<LI><B>StartAsNeeded</B>  - starts up concerned server if it is not running ( default)
		<LI><B>WaitUntilStarted</B> - waits until concerned server has finished complete startup
		<LI><B>OnlyUpAndRunning</B> - expects concerned server to be running completely
		</UL>
		</UL>
		Invoke Reconnect() method to establish a communication with the server.
	**/
    public void SetConnectionAddress(String host, String name,int inst,int mode)
     {
      iHost = host;
      // Port 0 marks that the port must be looked up through bgmd on Reconnect.
      iPort = 0;
	  iName = name;
	  iInstance = inst;
	  iMode = mode;
     }


	/**
	*    Set the servername and the port no.
	*    This method will internally use a socket connection.
	**/
    public final void SetHostPort(String host, int port)
    {
        iHost = host;
        iPort = port;
        // A null name makes Reconnect connect straight to host and port without a bgmd lookup.
        iName = null;
        iInstance = 0;
        iMode = 0;
    }

    public void CancelConnection()
    {
        // With iSocket cleared, the next RPC reconnects.
        if (iSocket != null)
        {
            try { iSocket.close(); } catch (Exception e) { e.printStackTrace(); }
            iSocket = null;
        }
    }
    /**
		<P>
		<CODE>String GetHost()</CODE>
		<P>
		Return the contents of the 'host' data member of this client.
	**/
    public String GetHost()
     {
      return iHost;
     }
    public String GetServerName()
    {
        return iName;
    }

	/**
		Sets a default timeout to be used when calling
		RPC()'s that do not have a timeout value.
		<P>
		<UL>
		<LI><EM>timeOut</EM> - timeout in milliseconds.
		</UL>
		<P>
		This method should be used before using any
		of the RPC() methods ( in order to avoid having to specify
		a timeout for each one)
	**/
    public final void SetDefaultTimeOut(int timeOut)
     {
      iDefaultTimeOut = timeOut;
     }

    public final int GetDefaultTimeOut()
    {
        return iDefaultTimeOut;
    }
    
    /**
     * Set the timeout used when connecting to the server.
     * 
     * @param timeOut timeout in milliseconds
     */
    public final void SetConnectTimeOut( int timeOut ) {
        iConnectTimeOut = timeOut;
    }
    
    /**
     * Returns the connection timeout.
     * @return the connection timeout in milliseconds
     */
    public final int GetConnectTimeOut() {
        return iConnectTimeOut;
    }

	/**
		Set Cookie enabled. Will be idf'd by CLIENT.
	**/
    public void SetCookieEnabled(boolean v)
     {
      iCookieEnabled = v;
     }

    Socket GetSocket() { return iSocket; }

	InputStream GetInputStream() throws IOException
	{
		if (iSocket != null)
		{
			return iSocket.getInputStream();
		}
		return null;
	}


	/**
		Tries to re-connect to the server.
		<P>
		<EM>throws</EM>:
		<UL>
		<LI><EM>UnknownHostException</EM> - if the Host cannot be resolved
		<LI><EM>IOException</EM> - if the connection with the server could
			not be established.
		<LI><EM>Exception</EM> - if the request to bgmd, requesting
			the port of the registered server, failed.
		</UL>
	**/
    public void Reconnect() throws java.net.UnknownHostException, java.io.IOException, java.lang.Exception
    {
    	// A count of 0 or less fails at once, before any lookup.
    	if (iConnectAttempts <= 0) {
    		throw new IOException("ConnectAttempts zero");
    	}
    	iRPCLogId = "BGM_TClient-"+ ((iName != null) ? iName : ""+iPort)+":";
    	if (sDoRPCLogging) {
    		System.out.println(iRPCLogId+"Reconnect");
    	}
    	int attempt = 0;
        boolean connected = false;

        BGM_TAddress addr = null;
        try
        {
            // Each pass starts without a socket and resolves the address again, so a by-name
            // client asks bgmd once per attempt.
            while (!connected)
             {
              iSocket = null;
              
              addr = null;
			  if (iName != null) {
			  	addr = FindServerAddress(iHost,iName,iInstance,iMode);
			  } else {
			  	addr = new BGM_TAddress(iHost,iPort,null);
			  }
			  int version = 0,revision = 0;
			  String name = null;
			  try {
				  try {
				  		String h2c = addr.Host();
				  		if (sIgnoreDNS) {
							String ip =  TBGMDResource.GetEtcHosts(h2c);
							if (ip != null) {
								h2c = ip;
							}
						}
						iSocket = new Socket(h2c,addr.Port());
						// Linger on with 0 seconds makes close() reset the connection instead of
						// leaving it to drain.
						iSocket.setSoLinger(true,0);
						iSocket.setKeepAlive(sUseKeepAlive);
					} catch (UnknownHostException uhe) {
				  		String ip = null;
						if (!sIgnoreDNS) {
							ip =  TBGMDResource.GetEtcHosts(addr.Host());
						}
				  		if (ip != null) {
				  			iSocket = new Socket(ip,addr.Port());
							iSocket.setSoLinger(true,0);
				  			iSocket.setKeepAlive(sUseKeepAlive);
				  		} else {
				  			throw uhe;
				  		}
					}
					// The connect timeout is used as the read timeout for the handshake block,
					// scaled by the timeout factor.
					try { if (iSocket != null) iSocket.setSoTimeout(CalcTimeOut(iConnectTimeOut)); }
					catch (Exception d) { /* ignore */ }
					iCltIdf = Socket2Idf(iSocket);
			  		byte[] inbuf = BGM_TSupport.ReadBlock(iSocket);
					ByteArrayInputStream inStream = new ByteArrayInputStream(inbuf);
					BG_TInputStream bgInStream = new BG_TInputStream(inStream);
					// The handshake block holds a UInt16 version, a UInt16 revision and the server
					// name, in that order.
					version = ((BG_TUInt16)bgInStream.ReadObject()).intValue();
					revision = ((BG_TUInt16)bgInStream.ReadObject()).intValue();
					name = (String)bgInStream.ReadObject();
					// A client set up with SetHostPort (iName null) accepts any server name. A
					// name mismatch closes the socket and counts as a failed attempt.
					if (iName == null || iName.equals(name)) {
						connected = true;
					} else {
						iSocket.close();
						iSocket = null;
						throw new IOException("BGM_TClient Reconnect:server reported name "+name+" instead of "+iName);
					}
	    			// iSocket is already set, so this nested RPC uses the new connection and does
	    			// not reconnect. If the server rejects the call, the connection is still used.
	    			try {
	    				RPC("SetClientIdentification",iClientIdf);
	    			} catch (Exception sie) {
	    				//Ignore.
	    			}
		} catch (InterruptedIOException iioe) {
			//Since InterruptedIOException is a subclass of IOException
			//we must catch this case before the IOException catch which follows.
			//By re-throw we make sure the status of iSocket is correct.
			iSocket = null;
			throw new Exception("BGM_TClient Reconnect:No response within timeout");
		} catch (Exception e) {
				// A failed server start or a version conflict reported through bgmd is final and
				// is rethrown without retrying.
				if (e instanceof BG_EException &&
                                    ("BGM_EServerStartFailed".equals(((BG_EException)e).GetSubClassName()) ||
									"BGM_EVersionConflict".equals(((BG_EException)e).GetSubClassName()))) {
					iSocket = null;
					throw e;
				} else
				if (e instanceof BG_EException &&
				      		"BGM_ETryAgain".equals(((BG_EException)e).GetSubClassName())) {
					//Retry.
				} else
				if (attempt < iConnectAttempts) {
					attempt++;
					try {
						Thread.sleep(iConnectInterval);
					} catch (Exception ex) {
				      //Ignore.
				    }
				} else {
					throw e;
				}
		} finally {
			// 0 restores a blocking read with no timeout after the handshake.
			try { if (iSocket != null) iSocket.setSoTimeout(0); } catch (Exception d) { /* ignore */ }
		}
		if ( !connected ) {
				continue;
		}
		// The version check runs outside the retry handling, so a conflict is thrown at once with
		// both versions in the exception data.
		if (connected && version != 1) {
			Hashtable dict = new Hashtable(2);
			dict.put("Server Version",version+"."+revision);
			dict.put("Client Version","1.0");
		   BG_EException exc = new BG_EException();
		   exc.SetData(dict);
		   exc.SetSubClassName("BGM_EVersionConflict");
		   throw exc;
		}
     	}

        }
        catch (Exception e)
        {
          //When the daemon was unreachable during the FindServerAddress,
		  //this information would be lost, it should be at least available in the trace.
			StringBuffer buf = new StringBuffer(100);
			if (iClientIdf != null) {
				buf.append(iClientIdf);
			}
			buf.append(" BGM_TClient:Reconnect failed to ");
			if (addr != null) {
				buf.append(addr.Host());
				buf.append("(");
				buf.append(addr.Port());
				buf.append(").");
			}
			if (iName != null) {
				buf.append("Address obtained from BGMD at ");
				buf.append(iHost);
				buf.append(" for name:");
				buf.append(iName);
				buf.append("(");
				buf.append(iInstance);
				buf.append(")");
			}
			System.err.println(buf.toString());
			throw e;
        }
    }


	/**
	 * The factor applies only after SetTimeOutFactor has been called. Example: factor 1.5 turns
	 * 15000 into 22500. A factor that yields 0 makes setSoTimeout wait without limit.
	 */
	private static int CalcTimeOut(int timeOut) {
		int retval = timeOut;
		if (sApplyFactor) {
			retval = (int)java.lang.Math.rint((double)timeOut * sTimeOutFactor);
		}
		return retval;
	}

    private BGM_TAddress FindServerAddress(String nameServer, String name, int instance,int mode) throws Exception
	{
  		BGM_TAddress retval = null;

  		TBGMDResource res = null;
		try {
			res = BorrowBGMDResource(nameServer);
			BGM_TClient daemon = res.GetBGMDProxy();
			// Instance goes as UInt16 and mode as UInt8. A client that never calls
			// SetConnectionAddress with a mode sends StartAsNeeded (0).
			String addr = (String)daemon.RPC(sBGMDLookupTimeOut,"LocateEx",name,new BG_TUInt16(instance),new BG_TUInt8(mode));
    		retval = (new BGM_TAddress(addr));
			if (sIgnoreDNS) {
				String ip =  TBGMDResource.GetEtcHosts(retval.Host());
				if (ip != null) {
					retval.SetResolvedHost(ip);
				}
			}
		} catch (Exception e) {
  			// A proxy whose lookup failed is removed and its connection closed. res is then null,
  			// so the finally block does not return it to the pool.
  			GiveUpBGMDResource(res);
  			res = null;
			//Prefix name server name to the msg 
			//so its easier to see 'who' we talked to to find the name of our server..
			String msg = " BGMD-LocateEx failed for "+name+"-"+instance +" on "+nameServer;
			if (iClientIdf != null) {
				msg = iClientIdf+msg;
			}
			System.err.println(msg);
			throw e;
		} finally {
			ReturnBGMDResource(res);
		}
    	return retval;
	}

    /**
     * Synchronized because iBuffer, iBGInStream and iSocket are shared per client. The caller's
     * table is changed: COOKIE is added when cookies are enabled.
     */
    public synchronized Object RPC(int timeout,Hashtable in) throws Exception
     {
	  if (sDoRPCLogging) {
		System.out.println(iRPCLogId+in.get("M"));
	  }

      int attempt = 0;
      Socket sockToUse = null;
      Boolean fReturn;
      Object result;
      for (;;) {
        byte[] inbuf;
        ByteArrayInputStream inStream;
        try {
        	if (iSocket == null) {
        		Reconnect();
        	}
			if (iCookieEnabled) {
			 if (iCookie == null) iCookie = new Hashtable(5);
			 // The cookie carries this side's local address and port as taken at the last
			 // reconnect.
			 iCookie.put(sClientCookieKey,iCltIdf);
			 in.put(sCookieKey,iCookie);
            }
            sockToUse = iSocket;
            BGM_TSupport.WriteBlock(sockToUse,iBuffer,in);
            // A timeout of 0 or less leaves the socket blocking until the server answers.
            if (timeout > 0) {
            	//Protect against servers which die.
            	try { sockToUse.setSoTimeout(CalcTimeOut(timeout)); } catch (Exception d) { /* ignore */ }
            }
            inbuf = BGM_TSupport.ReadBlock(sockToUse);
			inStream = new ByteArrayInputStream(inbuf);
			if (iBGInStream == null) {
				//Use iBGInStream+setInputStream to avoid the construction of a new BG_TInputStream.
    		    iBGInStream = new BG_TInputStream(inStream);
    		} else {
                iBGInStream.SetInputStream(inStream);
            }
    		fReturn = (Boolean)iBGInStream.ReadObject();
    	    result = iBGInStream.ReadObject();
			// The loop ends on any success and on any failure except BGM_ETryAgain. A server that
			// keeps answering BGM_ETryAgain is asked again at once, with no delay and no limit.
			if (fReturn.booleanValue() || !(result instanceof BG_EException &&
                             "BGM_ETryAgain".equals(((BG_EException)result).GetSubClassName()))) {
				break;
			}
			//The server asked to try again.
		  } catch (InterruptedIOException iioe) {
		  	//Since InterruptedIOException is a subclass of IOException
			//we must catch this case before the IOException catch which follows.
			//By re-throwing we make sure the status of iSocket is correct.
			if (sockToUse == iSocket) {
				//really broken stop using it (since it is as hanging ... )
				iSocket = null;
			}
		  	throw iioe;
		  } catch (IOException ioe) {
		  	//This may be a "suspected lost connection" ...
			if (ioe instanceof BG_TStreamException) {
				throw ioe;
			}
			if (attempt<BGM_TSupport.RPC_ATTEMPTS) {
				attempt++;
				//Construct a new socket - maybe server was dead ?
				Reconnect();
			} else {
				throw ioe;
			}
		} finally {
			// sockToUse is still null if Reconnect failed before it was set. The
			// NullPointerException this causes is caught by the inner catch.
			if (timeout > 0) {
		  		try { sockToUse.setSoTimeout(0); } catch (Exception d) { /* ignore */ }
		  	}
			inbuf = null;
			inStream = null;
			// The stream is detached so the reused BG_TInputStream does not hold the last response
			// buffer.
			if (iBGInStream != null) {
				iBGInStream.SetInputStream(null);
			}
		  }
      }
      // On failure the server's exception is thrown as is. A failure result that is not an
      // Exception gives an empty Exception.
      if (!fReturn.booleanValue()) {
		if (result instanceof Exception) {
			throw (Exception)(result);
		} else {
			throw new Exception();
		}
      }
      return result;
   }

    public Object RPC(Hashtable in) throws Exception
     {
      return RPC(iDefaultTimeOut,in);
     }

    public Object RPC(String m) throws Exception
     {
      return RPC(iDefaultTimeOut,m);
     }

    public Object RPC(String m, Object p1) throws Exception
     {
      return RPC(iDefaultTimeOut,m,p1);
     }

    public Object RPC(String m, Object p1, Object p2) throws Exception
     {
      return RPC(iDefaultTimeOut,m,p1,p2);
     }

    public Object RPC(String m, Object p1, Object p2, Object p3) throws Exception
     {
      return RPC(iDefaultTimeOut,m,p1,p2,p3);
     }

    public Object RPC(String m, Object p1, Object p2, Object p3, Object p4) throws Exception
     {
      return RPC(iDefaultTimeOut,m,p1,p2,p3,p4);
     }


    public Object RPC(String m, Object p1, Object p2, Object p3, Object p4, Object p5) throws Exception
     {
      return RPC(iDefaultTimeOut,m,p1,p2,p3,p4,p5);
     }


    public Object RPC(int timeout, String m) throws Exception
     {
      Hashtable in = new Hashtable(1);
      in.put("M",m);
      return RPC(timeout,in);
     }

    public Object RPC(int timeout, String m, Object p1) throws Exception
     {
      Hashtable in = new Hashtable(2);
      in.put("M",m);
      in.put("P1",p1);
      return RPC(timeout,in);
     }


    public Object RPC(int timeout, String m, Object p1, Object p2) throws Exception
     {
      Hashtable in = new Hashtable(3);
      in.put("M",m);
      in.put("P1",p1);
      in.put("P2",p2);
      return RPC(timeout,in);
     }


    public Object RPC(int timeout, String m, Object p1, Object p2, Object p3)
            throws Exception
     {
      Hashtable in = new Hashtable(4);
      in.put("M",m);
      in.put("P1",p1);
      in.put("P2",p2);
      in.put("P3",p3);
      return RPC(timeout,in);
     }


    public Object RPC(int timeout,String m,Object p1,Object p2,Object p3,Object p4)
            throws Exception
     {
      Hashtable in = new Hashtable(5);
      in.put("M",m);
      in.put("P1",p1);
      in.put("P2",p2);
      in.put("P3",p3);
      in.put("P4",p4);
      return RPC(timeout,in);
     }


    public Object RPC(int timeout,String m,Object p1,Object p2,Object p3,Object p4,Object p5)
            throws Exception
     {
      Hashtable in = new Hashtable(6);
      in.put("M",m);
      in.put("P1",p1);
      in.put("P2",p2);
      in.put("P3",p3);
      in.put("P4",p4);
      in.put("P5",p5);
      return RPC(timeout,in);
     }

	public void SetSrvDebugLevel(Integer lvl) throws Exception {
		RPC(10000,"SetDebugLevel",lvl); 
	}

    /**
     * The null check runs outside the lock. The probe below holds the lock, so it cannot
     * interleave with an RPC, but it may block for up to one second.
     */
    public boolean IsDisconnected()
    {
        if (iSocket == null) {
            return true;
        }
        synchronized (this) {
            boolean retval = false;
        	int sav = -1;

            try {
				try {
					sav = iSocket.getSoTimeout();
					iSocket.setSoTimeout(1000);
				} catch (Exception e2) {
					// ignore.
				}
                // End of stream means the peer closed and a read timeout means the connection is
                // alive. Any byte that did arrive is consumed here and lost.
                int rd = iSocket.getInputStream().read();
                if (rd < 0) {
                    retval = true;
                } else {
                    System.out.println("BGM_TClient:IsDisconnected test: lost 1 byte:"+rd);
                }
            } catch (InterruptedIOException iioe) {
                retval = false;
            } catch (IOException ioe) {
                retval = true;
            } finally {
                // sav stays -1 only if reading the old timeout failed, and then nothing is
                // restored.
                if (sav != -1) {
                    try {
                        iSocket.setSoTimeout(sav);
                    } catch (Exception e2) {
					// ignore.
					}
                }
            }
            return retval;
        }
    }
    
    /*
     * Number of attempts on connect.
     */
	public int GetConnectAttempts() {
		return iConnectAttempts;
	}
	/*
	 * Changes number of attempts on connect.
	 *
	 * @param nr The new number of attempts.
	 * @return Self (The client).
	 *
	 */
	public BGM_TClient SetConnectAttempts(int nr) {
		iConnectAttempts = nr;
		return this;
	}
    /*
     * Interval time between connect attempts.
     * default is 1000 miliseconds.
     */
	public int GetConnectInterval() {
		return iConnectInterval;
	}
	/*
	 * Changes Interval time between connect attempts.
	 * default is 1000 miliseconds.
	 *
	 * @param nr The interval (in miliseconds)
	 * @return Self (The client).
	 *
	 */
	public BGM_TClient SetConnectInterval(int nr) {
		iConnectInterval = nr;
		return this;
	}
    private static String Socket2Idf(Socket s) {
		if (s == null) {
			return null;
		}
		StringBuffer buf = new StringBuffer(25);
    	buf.append(s.getLocalAddress().getHostAddress());
		buf.append(":");
		buf.append(s.getLocalPort());
		return buf.toString();
    }
    /**
     * Opens a local listener and asks the server to connect to it.
     * The accepted channel, or a timeout exception after 30 seconds,
     * is passed to the observer.
     **/
    public void SetupConnection(Observer obs,Integer mdf) throws Exception {
    	// The listener binds to the local host address on a free port with a backlog of 3. Both
    	// threads start before the RPC, so the watcher also closes the listener if the RPC fails.
    	ServerSocketChannel listener = ServerSocketChannel.open();
    	listener.socket().bind(new InetSocketAddress(InetAddress.getLocalHost(),0),3);
    	TAcceptor doer = new TAcceptor(listener,obs);
    	TAcceptor watcher = new TAcceptor(doer);
    	doer.Start();
    	watcher.Start();
    	RPC(25000,"MakeConnectionWith",listener.socket().getInetAddress().getHostAddress(),new Integer(listener.socket().getLocalPort()),mdf);
    }
    private static class TAcceptor implements Runnable {
        private ServerSocketChannel iSockCh;
        private Observer iObs;
        private boolean iTypeDo;
        private Thread iThread;
        private String iName;
        private TAcceptor iPartner;

        /**
         * Constructor method for TAcceptor 'do type'
         **/
        TAcceptor(ServerSocketChannel sockCh,Observer obs) {
        	iName = "TAcceptor_"+sockCh.socket().getLocalPort();
        	iSockCh = sockCh;
            iTypeDo = true;
            iObs = obs;
        }
        /**
         * Constructor method for TAcceptor 'check type'
         **/
        TAcceptor(TAcceptor doer) {
        	iName = doer.iName + "_watcher";
        	iTypeDo = false;
        	iPartner = doer;
        }
        /**
         * The thread is created once. A second Start would start the same thread again.
         */
        void Start() {
    	    if (iThread == null) {
	    	    iThread = new Thread(this,iName);
	    	    iThread.setDaemon(true);
        	}
        	iThread.start();
        }
        /**
         * iThread is non-null only while the accepting thread has not finished. Closing the
         * channel makes its pending accept fail, and the observer is then told of the timeout.
         */
        private synchronized void Cancel() throws Exception {
            if (iThread != null) {
                System.out.println(iThread.getName()+":timeout !!");
                if (iSockCh != null) {
                    iSockCh.close();
                }
            	if (iObs != null) {
		    		iObs.update(null,new Exception("TimeOut."));
            	}
           	} else {
        	    System.out.println(Thread.currentThread().getName()+" OK.");
           	}
        }
        public void run() {
	    	try {
	    		if (iTypeDo) {
	    			RunDo();
	    		} else {
	    			RunCheck();
	    		}
	    	} catch (Throwable e) {
		    	e.printStackTrace();
	    	}
    		// Clearing iThread under the lock is what tells Cancel that the accept already
    		// finished.
    		synchronized (this) {
	    		//Enables gc and defensive against re-use (not likely).
	        	iThread = null;
	        	iSockCh = null;
        		iObs = null;
    		}
        }
        private void RunDo() throws Exception {
            String inf = iSockCh.socket().getInetAddress().getHostAddress()+":"+iSockCh.socket().getLocalPort();
    		System.out.println(iThread.getName()+" listening on:"+inf);
    		// Only one connection is accepted. The listener is closed right after, whether or not
    		// a channel was returned.
    		SocketChannel s = iSockCh.accept();
    		iSockCh.close();
    		System.out.println(iThread.getName()+" MadeConnectionWith:"+inf);
    		if (s != null) {
	    		iObs.update(null,s);
    		}
       }
       private void RunCheck() throws Exception {
    		System.out.println(iThread.getName()+" guarding timeout");
    		try {
    			//Give it 30 seconds.
    			Thread.sleep(30000);
    		} catch (Throwable t) {
	    		//Ignore.
    		}
    		iPartner.Cancel();
       }
    }

    private static TBGMDResource BorrowBGMDResource(String host) throws Exception {

          	TBGMDResourcePool pool = GetBGMDResourcePool(host);
          	return (TBGMDResource)pool.CheckOut();
    }

    private static void ReturnBGMDResource(TBGMDResource res) {
		if (res != null) {
    		TBGMDResourcePool pool = GetBGMDResourcePool(res.iHost);
    		pool.CheckIn(res);
		}
    }

    private static void GiveUpBGMDResource(TBGMDResource res) {
		if (res != null) {
    		TBGMDResourcePool pool = GetBGMDResourcePool(res.iHost);
    		pool.ThrowOut(res);
    		pool.ExpireResource(res);
		}
    }

    private static TBGMDResourcePool GetBGMDResourcePool(String host) {

    	TBGMDResourcePool retval = null;
    	synchronized (sBGMDProxies) {
    		//Query key must match on case."foo" != "FOO" which is correct, but sometimes annoying.
    		String uh = host.toUpperCase();
    	   	retval = (TBGMDResourcePool)sBGMDProxies.get(uh);
    		if (retval == null) {
    			retval = new TBGMDResourcePool(host);
    			sBGMDProxies.put(uh,retval);
    		}
    	}
    	return retval;
    }

	private static class TBGMDResourcePool extends DB_TResourcePool {

   	    private String iHost;

	   	TBGMDResourcePool(String host) {
	   		super(-1L,2,5);
	   		iHost = host;
	   	}

	    public Object CreateResource() {
	    	return new TBGMDResource(iHost);
	   	}

	    public boolean ValidateResource(Object obj) {
	    	return true;
    	}

	    /**
	     * Expiring a resource closes its daemon connection; its next GetBGMDProxy connects again.
	     */
	    public void ExpireResource(Object obj) {
	    	try {
		    	if (obj != null) {
					((TBGMDResource)obj).Free();
				}
			} catch (Exception e) {
				e.printStackTrace();
		    }
    	}
	}
	
	private static class TBGMDResource {

		private String iHost;
		private BGM_TClient iBGMDProxy;

		TBGMDResource(String host) {
			iHost = host;
		}

		void Free() {
		    if ( iBGMDProxy != null ) {
		        try {
		            iBGMDProxy.CancelConnection();
		        } catch (Throwable t) {
		            //Ignore
		        } finally {
		            iBGMDProxy = null;
		        }
		    }
		}

        BGM_TClient GetBGMDProxy() throws Exception {

	       if (iBGMDProxy == null) {
			  iBGMDProxy = new BGM_TClient();
			  // One attempt means two tries, one second apart, before a daemon connection fails.
			  iBGMDProxy.SetConnectAttempts(1);
	          iBGMDProxy.SetHostPort(iHost,BGM_TSupport.DAEMON_PORT);
		      iBGMDProxy.Reconnect();
			  UpdEtcHosts(iHost,iBGMDProxy);
		   }
		   return iBGMDProxy;
    	}

	    private static void UpdEtcHosts(String host,BGM_TClient clt) {
	    	try {
  		        // A host starting with a digit is taken as an IP address. This switches sIgnoreDNS
  		        // on for every client in the JVM and maps the master server name to that address.
  		        if (java.lang.Character.isDigit(host.charAt(0))) {
	    			//If you connected by ip-address only trust /etc/hosts if
	    			//you get an error.
	    			//If the name server (normally resolved during clients'
	    			//gethostbyname()) is resolved to an IP-address - carefully
	    			//read - you have to use /etc/hosts ...
	    			//NOTE: when DNS is really broken any RPC to BGMD will lock up,
	    			//      you need a timeout in the RPC for this reason
					BGM_TClient.sIgnoreDNS = true;
					String h = (String)clt.RPC(15000,"MasterServerName");
					h = h.toUpperCase();
					// The first mapping recorded for a name is kept. Any failure, including a
					// failed MasterServerName RPC, leaves the table unchanged.
					if (BGM_TClient.sEtcHosts.get(h) == null) {
						System.out.println("......... DNS-adding "+h+" "+host);
	    	    		BGM_TClient.sEtcHosts.put(h,host);
	    	    	}
	    	     }
    	    } catch (Throwable t) {
    			//Ignore
    		}
	    }

	    static String GetEtcHosts(String host) {
	    	String retval = null;
	    	try {
	    		// Lookups ignore case. A null host gives null.
	    		retval = (String)BGM_TClient.sEtcHosts.get(host.toUpperCase());
	    	} catch (Throwable t) {
	    		//Ignore
	    	}
	    	return retval;
	    }
	}
}
