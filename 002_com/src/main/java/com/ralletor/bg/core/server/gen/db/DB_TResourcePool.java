package com.ralletor.bg.core.server.gen.db;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

/**
 * Keeps track of a limited set of a certain resource type.
 * <br>
 * Thread Safety: <b>Most methods are synchronised.</b> 
 * <br>
 * Not responsible for: the way a resource is created or destructed. This is handled by the subclasses.
 * 
 */
public abstract class DB_TResourcePool <T> {
	
	//************************************************************************
	// ResourceWatcher Thread 
	//************************************************************************
	
	private static final String sDefaultName ="ResourceWatcher";
	
	/** private TCleanUpper, used as cleaning thread. */
	private class TCleanUpper implements Runnable {
		/**
		 * Cleared by Stop; the loop ends only after the current wait returns and one more check
		 * runs. Start sets it back to true.
		 */
		private boolean iContinue = true ;

		private Thread  iThread ;
		private String  iName ;
		
		TCleanUpper(String name){
			iName=name ;
		}
		/**
		 * Wakes the watcher early, so it rechecks at once instead of sleeping out the rest of its
		 * wait.
		 */
		synchronized void Trigger(){
			notify() ;
		}
		synchronized void Stop(){
			iContinue = false ;
			notify() ;
		}
		synchronized void Start(){
			iContinue = true ;
			// A thread is created only when none is running. On a running watcher, Start only
			// resets iContinue.
			if ( iThread == null ) {
				String threadNam = iName != null ? iName : sDefaultName ;
				// Thread names always begin with the default prefix. A pool named "Pool" gives
				// "ResourceWatcher-Pool-2"; a null name gives "ResourceWatcher-2".
				if ( ! threadNam.startsWith(sDefaultName) ){
					threadNam = sDefaultName + "-"  +iName ;
				}
				threadNam += "-" + String.valueOf(Cnt()) ;
				iThread = new Thread(this, threadNam);
				// Daemon, so the watcher never keeps the JVM alive.
				iThread.setDaemon(true);
				iThread.start() ;
			}
		}
		public void run() {
			// The first wait uses the expiration time. Later waits use the time to the next expiry
			// from RecallChecking. A value of zero or less waits until triggered.
			long waitTime = iExpirationTime ;
			while( iContinue ) {
				synchronized(this) {
					try{
						if ( waitTime <= 0 ) {
							wait() ;
						}
						else{
							wait(waitTime) ;
						}
					}
					catch(Throwable t){}
				}
				waitTime = RecallChecking() ;
			}
			// Cleared so a later Start creates a fresh thread.
			iThread = null ;
		}
	}

	// Thread Safety guaranteed by synchronised method
	private static int sCnt = 1 ; 
	/**
	 * Increments before returning, so the first value handed out is 2.
	 */
	private static synchronized int Cnt(){ sCnt++ ; return sCnt ; }

	private long			iExpirationTime ; 
	private int				iMaxSize ; 
	// Thread Safety guaranteed by synchronised method
	private Hashtable<T, Long>	iLocked ;
	private Hashtable<T, Long>	iUnLocked ;

	private TCleanUpper 	iCleanUpper ;
	private boolean			iStopped ;

	// Thread Safety guaranteed by synchronised method
	private int	iOccOutOfResources		=0 ;
	private int	iOccResourceCreation	=0 ;
	private int	iOccResourceUsage		=0 ;
	private int	iOccResourceExpired		=0 ;
	private int	iOccResourceTooMany		=0 ;

	private final String iName ;

	/**
	 * Creates a new ResourcePool.
	 * @param expTime   max time out of use, millisecs.
	 * @param max       maximum to be used
	 * @param size      initial capacity of the tables holding the resources
	 */
	public DB_TResourcePool(long expTime, int max, int size) { this(sDefaultName,expTime, max, size); }
	/**
	 * Creates a new ResourcePool.
	 * @param name the name which is used if the ResourcePool needs to start a thread.
	 * @param expTime   max time out of use, millisecs.
	 * @param max       maximum to be used
	 * @param size      initial capacity of the tables holding the resources
	 */
	public DB_TResourcePool(String name, long expTime, int max, int size) {
		iName 				= name ;
		iStopped			= false;
		iExpirationTime 	= expTime;
		iMaxSize			= max ;
		iLocked 			= new Hashtable<T, Long>(size);
		iUnLocked 			= new Hashtable<T, Long>(size);
	}
	

	/** Sets the maximum time out of use, millisecs. */
	public void SetExpirationTime(long expTime){
		iExpirationTime = expTime  ;
		TriggerCleanUpper() ;
	}
	/** Sets the maximum use. */
	public void SetMaximum(int max){ 
		iMaxSize = max  ;
		TriggerCleanUpper() ;
	}
	/** Gets the maximum use. */
	public int GetMaxSize()              { return iMaxSize ;}
	/** Get the maximum time out of use, millisecs. */
	public long GetExpirationTime()      { return iExpirationTime ; }
	/** Gets the number of resources actually in use. */
	public int GetNumberOfCheckedOut()   { return iLocked.size() ; }
	/** Gets the number of resources free. */
	public int GetNumberOfFree()         { return iUnLocked.size() ; }
	
	
	/**
	 * Gets the number of times, a creation of resource was necessary,
	 * while the maximum was reached.
	 */
	int GetTimesOutOfResource()          { return iOccOutOfResources ; }

	/** 
	 * Gets the number of times, a creation of resource was necessary.
	 */
	int GetTimesResourceCreation()       { return iOccResourceCreation ; }

	/**
	 *  returns some information about this depot.
	 */
	public java.util.Vector<String>GetDebugInfo(){
		Vector<String> v = new Vector<String>(8);
		v.addElement("Resource Expiration: "								+ GetExpirationTime() );
		v.addElement("Resource Maximum: "								    + GetMaxSize() );
		v.addElement("Resource    Used: "									+ GetNumberOfCheckedOut());
		v.addElement("Resource  UnUsed: "									+ GetNumberOfFree());
		v.addElement("Times Resource Created               : "				+ GetTimesResourceCreation());
		v.addElement("Times no Resource available from pool: "				+ GetTimesOutOfResource());
		v.addElement("Times Resource Used                  : "				+ iOccResourceUsage);
		v.addElement("Times Resource Expired               : "				+ iOccResourceExpired);
		v.addElement("Times Resource too many              : "				+ iOccResourceTooMany);
		return v ;
	}
	public HashMap<String, Number> GetDebugInfo2(){
		HashMap<String, Number> retval = new HashMap<String, Number>(6);
		retval.put("exp"            ,GetExpirationTime() );
		retval.put("max"            ,GetMaxSize() );
		retval.put("used"           ,GetNumberOfCheckedOut());
		retval.put("unused"         ,GetNumberOfFree());
		retval.put("created"		,GetTimesResourceCreation());
		retval.put("notavailable"	,GetTimesOutOfResource());
		retval.put("usage"			,iOccResourceUsage);
		retval.put("expired"		,iOccResourceExpired);
		retval.put("toomany"		,iOccResourceTooMany);
		return retval ;
	}

	
	/**
	 * Frees the resource pool immediately.<br>
	 * All the free resources are expired immediately.<br>
	 * If v is true, waits until all checked out resources are returned.
	 */
	public synchronized void ShutDown(boolean v) { ShutDown((v)?0:-1) ; }

	/**
	 * Frees the resource pool immediately.<br>
	 * All the free resources are expired immediately.<br>
	 * A negative timeout does not wait, 0 waits until all checked out
	 * resources are returned, otherwise waits once for at most timeout ms.
	 */
	public synchronized void ShutDown(long timeout) { 
		// Set first, so from here on CheckOut returns null and CheckIn expires every returned
		// resource.
		iStopped = true ;
		FreeAllUnLocked() ;
		if ( iCleanUpper != null ) iCleanUpper.Stop() ;
		// wait for release of existing resources
		if ( timeout >= 0 ){
			do{
				if ( iLocked.size() > 0 ){
					try{wait(timeout) ;}catch(Throwable t){}
				}else{
					break ;
				}
			}while( timeout <= 0 ) ;  
		}
	}

	/**
	 * Gets a readonly access to current used resources.
	 * caller does its own synchronisation
	 * 
	 * @return
	 */
	protected Set<T> getCheckedOutResources()
	{
		// Live view: it reflects later changes, and iterating it needs the caller to synchronise
		// on the pool.
		return Collections.unmodifiableSet(iLocked.keySet());
	}
	
	/**
	 * Gets a readonly access to current free (unused) resources.
	 * caller does its own synchronisation
	 * 
	 * @return
	 */
	protected Set<T> getFreeResources()
	{
		return Collections.unmodifiableSet(iUnLocked.keySet());
	}

	/** Factory method. */
	public abstract T CreateResource() ;
	/** Validates a resource, i.e. whether the resource can still be used. */
	public abstract boolean ValidateResource(T obj) ;
	/** Destructs a resource. */
	public abstract void ExpireResource(T obj) ;

	/**
	 * Both helpers count the reason before handing the resource to the subclass.
	 */
	private synchronized void ExpireResource_(T o){ 
		iOccResourceExpired++ ; 
		ExpireResource(o) ;
	}
	private synchronized void TooManyResource_(T o){ 
		iOccResourceTooMany++ ; 
		ExpireResource(o) ;
	}

	/**
	 * Gets a resource.
	 * Creates one, if none available.
	 */
	public synchronized T CheckOut() {
		if ( iStopped ) return null ;

		long now = System.currentTimeMillis();
		T retval=null ;

		// Each candidate leaves the free table before validation. One that fails is expired rather
		// than put back, and the next is tried.
		if(iUnLocked.size() > 0) {
			Enumeration<T> en = iUnLocked.keys();
			while(retval == null && en.hasMoreElements()) {
				retval = en.nextElement() ;
				iUnLocked.remove(retval);
				if ( ValidateResource(retval) ) {
					iLocked.put(retval, new Long(now)) ;
				} else {
					ExpireResource_(retval);
					retval = null ;
				}
			}
		}

		if ( retval == null ){
			// Counted when the pool already holds max or more, and on every creation when there is
			// no maximum. Creation goes ahead either way, so the total can exceed iMaxSize until
			// the watcher trims free resources.
			if ( NeedSizeChecking() ){
				if ( iLocked.size()+iUnLocked.size() >= iMaxSize ){
					iOccOutOfResources++ ;
				}	
			}
			else{
				iOccOutOfResources++ ;
			}
			// Counted as a creation even if CreateResource returns null. That null reaches the
			// caller and is not tracked.
			retval = CreateResource() ;
			iOccResourceCreation ++;
			if ( retval != null ){
				iLocked.put(retval, new Long(now)) ;
			}
		}
		if ( retval != null ) {
			iOccResourceUsage++ ;
		}

		return(retval);
	}

	/**
	 * A null is ignored. Once stopped, the resource is expired and ShutDown waiters are woken.
	 * Otherwise it is stamped with its check-in time and the watcher is started if needed.
	 */
	public synchronized void CheckIn(T obj) {
		if ( obj == null ) return ;

		iLocked.remove(obj);
		if ( iStopped ) {
			ExpireResource_(obj);
			notifyAll() ;
		}
		else{
			iUnLocked.put(obj, new Long(System.currentTimeMillis())) ;
			TriggerCleanUpper() ;
		}
	}
	/**
	 * "Throws" a object out of the pool. 
	 * Object is removed both the locked and unLocked 
	 * pool of objects. The object itself is not disposed.
	 */
	public synchronized void ThrowOut(T obj){
		// Neither expired nor counted; disposing of obj is left to the caller.
		if ( obj == null ) return ;
		iLocked.remove(obj);
		iUnLocked.remove(obj) ;
	}
	
	// private methods 

	private boolean NeedExpChecking(){ return iExpirationTime > 0 ; }
	/**
	 * A maximum of zero or less means no size limit.
	 */
	private boolean NeedSizeChecking(){ return iMaxSize > 0 ; }

	/**
	 * Returns the watcher's next wait: -1 when expiration is off, otherwise ms to the next expiry,
	 * or 0.
	 */
	private synchronized long RecallChecking(){
		long retval = -1 ;
		if ( NeedExpChecking() ){
			retval = CheckExpirationTimes() ;
		}
		if ( NeedSizeChecking() ){
			CheckMaxSize() ;
		}
		return retval ;
	}
	
	private synchronized void CheckMaxSize(){
		int curr = iLocked.size()+iUnLocked.size() ; 
		// Only free resources are removed, so the total can stay above max while many are checked
		// out. With max 5, 4 locked and 3 free, 2 free are expired.
		if ( curr > iMaxSize ){
			int toDel = curr - iMaxSize ;
			while ( toDel > 0 && iUnLocked.size() > 0 ){
				Enumeration<T> en = iUnLocked.keys();
				while( toDel > 0 && en.hasMoreElements() ){
					T obj = en.nextElement() ;
					iUnLocked.remove(obj);
					toDel-- ;
					TooManyResource_(obj) ;						
					obj = null ;
				}
			}
		}
	}

	/**
	 * Checks timeouted services.
	 * @return time to first timeout, 0 if nothing is left to expire
	 */
	private synchronized long CheckExpirationTimes(){
		long retval = Long.MAX_VALUE ;
		long now = System.currentTimeMillis();
		if(iUnLocked.size() > 0) {
			int i  = 0 ;
			@SuppressWarnings("unchecked")
			T[] arr = (T[])new Object[iUnLocked.size()];
			Enumeration<T> en = iUnLocked.keys();
			while( en.hasMoreElements() ) arr[i++] = en.nextElement() ;

			for(i = 0; i < arr.length ; i++) {
				long l = CheckExpirationTime(arr[i], now) ;
				// Expired entries return Long.MAX_VALUE and never become the minimum. With
				// expiration 60000 and resources free for 45000 and 10000 ms, the wait is 15000.
				if ( l > 0 && l < retval ){
					retval = l ;
				}	
			}
		}
		// 0 tells the watcher to wait until triggered.
		if ( retval == Long.MAX_VALUE ) retval=0 ;
		return retval ; 
	}
	private synchronized long CheckExpirationTime(T obj, long now){
		// obj must still be in iUnLocked; its value is the check-in time.
		long t = iUnLocked.get(obj).longValue() ;
		long retval = now - t ;
		if(retval >= iExpirationTime) {
			// object expired
			retval = Long.MAX_VALUE ;
			iUnLocked.remove(obj);
			ExpireResource_(obj) ;
		} else{
			// still fresh enough, calculate for how long
			retval = iExpirationTime - retval ;
		}
		return retval ;
	}

	public synchronized void FreeAllUnLocked() {
		while(iUnLocked.size() > 0) {
			Enumeration<T> en = iUnLocked.keys();
			if(en.hasMoreElements()) {
				T obj = en.nextElement() ;
				iUnLocked.remove(obj);
				ExpireResource_(obj) ;
				obj = null ;
			}
		}
	}



	// ************************************************************************
	// Thread handling 
	// ************************************************************************

	private synchronized void TriggerCleanUpper(){
		// No watcher thread is started while both limits are off.
		if ( NeedExpChecking() || NeedSizeChecking() ){
			StartCleanUpper() ;
			iCleanUpper.Trigger() ;
		}
	}

	private synchronized boolean StartCleanUpper(){
		boolean retval = false ;
		if ( iCleanUpper == null ){
			retval = true ;
			iCleanUpper = new TCleanUpper(iName) ;
		}
		iCleanUpper.Start() ;
		return retval ;
	}

}
