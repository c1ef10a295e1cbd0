package com.ralletor.bg.core.server.bgmware;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/** BGMD Event Listener - for debugging - add on Buddy Servers
 */
public final class BGM_TDebugEventListener implements BGM_IEventListener
{
	/** SINGLETON
	 */
	public static BGM_TDebugEventListener GetInstance()
	{
		// Double-checked creation: the second test under the class lock keeps racing threads from
		// building two instances.
		if (sInstance == null) {
			synchronized(BGM_TDebugEventListener.class) {
				if (sInstance == null) {
					sInstance = new BGM_TDebugEventListener();
				}
			}
		}
		return sInstance;
	} // GetInstance
	/** Constructor PRIVATE - as single instance pattern
	 */
	private BGM_TDebugEventListener()
	{
		iProxyInfo = new Hashtable( 10 );
	} // Constructor
	
	
	// -------------------- S1. Servers Structures -------------
	
	/** Collect server information - and return as hashtable
	 */
	public Hashtable	GetDebugInfo(String aIP)
	{
		// do a client count compensation first
		this.ConnCounterKeeping( '3', aIP, null);
		
		// The compensation above lowers the IP's total by one on every call and pins the current
		// count one below iCount. An unknown or null aIP changes nothing.
		Hashtable	retval = new Hashtable( 4 );
		Vector		proxies = new Vector( 1 + this.iProxyInfo.size() );
		retval.put( "Proxies", proxies );
		// One line per IP, in Hashtable order, which is unspecified.
		Enumeration	en = this.iProxyInfo.elements();
		while ( en.hasMoreElements() ) {
			Object counter = en.nextElement();
			proxies.addElement(  counter.toString() );
		}
		
		return retval;
	} // GetDebugInfo

	// ---------------- S2. Process BGM Event ----------------

	public void	HandleBGMEvent(BGM_TEvent anEvent)
	{
		BGM_TServer	srv = anEvent.GetSource();
		String		clientID = anEvent.GetClientConnectionID(); 
		// Only connection added and dropped events change counters; other types are ignored.
		switch ( anEvent.GetType() ) {
		case BGM_TEvent.sConnectionAdded:
			srv.DBG_Type(2, srv.GetName(), ":ConnectionAdded:", clientID);
			this.ConnCounterKeeping( '1', anEvent );
			break;
		case BGM_TEvent.sConnectionDropped:
			srv.DBG_Type(2, srv.GetName(), ":ConnectionDropped:", clientID);
			this.ConnCounterKeeping( '2', anEvent );
			break;
		default:
			// OK - but what?
			break;
		} // switch
	} // HandleBGMEvent
	
	/**
	 * Data must be a Hashtable with keys ip and host. Null data is a no-op; any other type throws
	 * ClassCastException.
	 */
	private void	ConnCounterKeeping( final char aMode, BGM_TEvent anEvent)
	{
		// caution: table may be null

		// 1. get the table
		Hashtable table = (Hashtable)anEvent.GetData();
		if ( table == null ) {
			return;
		}

		// 2. extract important info
		this.ConnCounterKeeping( aMode, (String)table.get( "ip" ), (String)table.get( "host" ));
	} // ConnCounterKeeping
	
    /**
     * Modes: '1' add, '2' drop, '3' compensate. Entries are created only on '1' and are never
     * removed.
     */
    private void	ConnCounterKeeping( final char aMode, String aIP, String aHost)
	{
		// 3. handle trivial bail out case
		if ( aIP == null ) {
			return;
		}
		
		synchronized( this.iProxyInfo )
		{
			// 4. extract or create proper Proxy holder
			BGM_TConnCounter	cnt;
			cnt = (BGM_TConnCounter)this.iProxyInfo.get( aIP );
			if ( aMode == '1' ) { // add			
				if ( cnt == null ) {
					cnt = new BGM_TConnCounter( aHost, aIP );
					this.iProxyInfo.put( aIP, cnt );
				}
				cnt.Increment();
			} // increase
			else if ( aMode == '2' ) { // subtract - but no new entry if not existing - better stay with total count
				if ( cnt != null ) {
					cnt.Decrement();
				}
			} // decrease
			else if ( aMode == '3' ) { // compensation
				if ( cnt != null ) {
					cnt.Compensate();
				}				
			} // compensate
		} // sync iProxyInfo
	} // ConnCounterKeeping
	
	
	/** Structure for storing connection infos per IP
	 */
	private class BGM_TConnCounter
	{
		BGM_TConnCounter( String aHost, String aIP)
		{
			this.iHost = aHost;
			this.iIP = aIP;
			this.iCount = 0;
			this.iTotal = 0;
			this.iKor   = 0;
		}

		/**
		 * The total counts every connection ever added; drops only reduce iCount.
		 */
		void	Increment() { this.iCount++; this.iTotal++; }
		void	Decrement() { this.iCount--; }
		/**
		 * Repeated calls lower the total each time, but the correction stays at -1. Example:
		 * iCount 3 shows current 2.
		 */
		void	Compensate() 
		{
			this.iTotal--;
			this.iKor = -1;
		}
		public String	toString() {
			StringBuffer retval = new StringBuffer(100);
			retval.append( "Host ");
			retval.append( this.iHost );
			retval.append( " (");
			retval.append( this.iIP );
			retval.append( ") current connections: ");
			// Shown current count is iCount plus the correction, 0 or -1.
			retval.append( this.iCount + this.iKor );
			retval.append( " (total: ");
			retval.append( this.iTotal );
			retval.append( ")" );
			return retval.toString();
		}
		
		private String iIP;
		private String iHost;
		private int	   iCount;
		private int	   iTotal;	// not forgetting
		private int	   iKor;	// correction
	} // BGM_TConnCounter

	
	/** Connection counters per proxy ip address - guarded by synchronizing on itself
	 */
	private Hashtable				iProxyInfo;
	private static BGM_TDebugEventListener	sInstance;
} /* eof */
