/*
 * Keeps per-user preferences as a Hashtable stored through the ELM proxy as a serialized misc
 * setting, with the CFS proxy as a read-only fallback and an in-memory cache per user.
 * GetPreference reads from the cache or loads from storage, and falls back to sDefValues for keys
 * with no stored value. SavePreference and ClearPreference reload the table from storage, change
 * one key, replace the cache entry, write the whole table back to the ELM store and then notify
 * listeners. The proxies and the default user must be set through the setters before any lookup.
 */
package com.ralletor.bg.core.server.ui.general.preferences;

import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.ELM_TProxy;
import com.ralletor.bg.core.server.elm.job.J_IIF;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class PL_TPreferenceModel
{
	/**
	 * Joined with "/" and user.toString2() to form the per-user key, which is used both as the ELM
	 * misc setting name and as the CFS key.
	 */
	public static final String sCFSPrefKey = "Resources/Preferences";	
	/**
	 * Category passed with every ELM misc setting read and write.
	 */
	public static final String sMiscSettingsPrefix = "PREFERENCES";
	
	//Preference names (used in many places to avoid spell mistakes)
	public static final String sPrefShowDefTic = "SHOW_DEFTIC";
	public static final String sPrefDistUnit = "DIST_UNIT";
	public static final String sPrefResUnit = "RESOLUTION_UNIT";
	public static final String sPrefRulUnit = "RULING_UNIT";
	public static final String sPrefDistPrec = "DIST_PREC";
	public static final String sPrefBoldTicNames = "UseBoldTicNames";
  public static final String sPrefUseSimpleTickets = "UseSimpleTickets";
  public static final String sPrefIconSize = "FI_IconSize";
  public static final String sPrefPilotLRUCount = "Pilot_LRUCount";
  public static final String sPrefPDFScope = "FI_PDFScope";
  public static final String sPrefToolbarLocation = "ToolbarLocation";
  public static final String sPrefUsePreviousSearches = "UsePreviousSearches";
  
  public static final String sPrefJobOverviewFilter = "JO_FILTER";
  public static final String sPrefJRIgnInUse = "JR_IgnInUse";
  public static final String sPrefJRIgnTasks = "JR_IgnTasks";
  public static final String sPrefJobRemoval = "JR_IGN";
  
  //Default values
	public static Hashtable sDefValues = new Hashtable();
	static {
  //Set default values
		sDefValues.put(sPrefShowDefTic, Boolean.TRUE);
		sDefValues.put(sPrefDistUnit, "mm");
		sDefValues.put(sPrefResUnit, "ppi");
		sDefValues.put(sPrefRulUnit, "lpi");
		sDefValues.put(sPrefDistPrec, new Integer(3));
		sDefValues.put(sPrefBoldTicNames, Boolean.TRUE);
	  sDefValues.put(sPrefIconSize, new Integer(64));
    sDefValues.put(sPrefPilotLRUCount, new Integer(10));
    sDefValues.put(sPrefToolbarLocation, "bottom");
    sDefValues.put(sPrefUsePreviousSearches, Boolean.FALSE);
		
	  /**
	   * Default job overview filter: the columns Order ID, Name and Project ID.
	   */
	  Vector JobOverviewDefCols = new Vector(4);
    // The three defaults are column names looked up in J_IIF.sJobCols by index.
    JobOverviewDefCols.addElement(J_IIF.sJobCols[J_IIF.sJobColOrderId]);
    JobOverviewDefCols.addElement(J_IIF.sJobCols[J_IIF.sJobColName]);
    JobOverviewDefCols.addElement(J_IIF.sJobCols[J_IIF.sJobColProjectId]);
		sDefValues.put(sPrefJobOverviewFilter, JobOverviewDefCols);

		/**
		 * No default values.
		 */
    Vector JobRemovalIgn = new Vector(3);
		// GetPreference returns these default objects themselves, so a caller that modifies the
		// returned Vector changes the default for every later lookup.
		sDefValues.put(sPrefJobRemoval, JobRemovalIgn);
	};
	
  public static final String sOperation = "Operation";  
  public static final String sPreferenceChanged = "PreferenceChanged";
  public static final String sKey = "Key";
  public static final String sNewVal = "NewVal";
  public static final String sOldVal = "OldVal";
	
	/**
	 * Set lazily by getInstance.
	 */
	public static PL_TPreferenceModel sInstance;
	
	/**
	 * Maps user.toString2() to that user's preference Hashtable; entries are only replaced, never
	 * evicted.
	 */
	private Hashtable iCache;
	
	/**
	 * Created on first add, so null means no listener has ever been added.
	 */
	private ArrayList iPrefListeners;
	
	private ELM_TProxy iElmProxy;
	private CFS_TProxy iCfsProxy;
	private BG_TUserInfo iUsr;
	
	public static PL_TPreferenceModel getInstance()
	{
		if (sInstance == null)
			sInstance = new PL_TPreferenceModel();
		
		return sInstance;
	}
	

	
	private PL_TPreferenceModel()
	{
		super();
		iCache = new Hashtable();
	}
	
	/**
	 * Every storage call dereferences the ELM proxy, and the CFS proxy is used only when the ELM
	 * lookup returns null.
	 */
	public void SetELMProxy(ELM_TProxy v)
	{
		iElmProxy = v;
	}
	
	public void SetCFSProxy(CFS_TProxy v)
	{
		iCfsProxy = v;
	}
	
	/**
	 * The default user for the single-argument overloads; if it is null, user.toString2() throws,
	 * and GetPreference catches that and returns the default.
	 */
	public void SetUser(BG_TUserInfo v)
	{
		iUsr = v;
	}
	
	public void addPreferenceListener(
		PL_IPreferenceListener l)
	{
	  if (iPrefListeners == null)
	  	iPrefListeners = new ArrayList();
	  
		iPrefListeners.add(l);
	}
	
	public void removePreferenceListener(
		PL_IPreferenceListener l)
	{
		if (iPrefListeners == null)
			return;
		
		// Removes one equal entry, so a listener added twice is still notified once afterwards.
		iPrefListeners.remove(l);
	}
	
	public void firePreferenceChanged(String inKey, Object inNewVal, Object inOldVal)
	{
		if (iPrefListeners == null)
			return;
		
		ArrayList l = null;
		synchronized( this )
		{
			// Listeners are called on a copy outside the lock, so one may add or remove listeners
			// during notification without breaking the iteration.
			l = (ArrayList)iPrefListeners.clone();
		}
		Iterator i = l.iterator();
		while( i.hasNext() )
			((PL_IPreferenceListener)i.next()).preferenceChanged(inKey, inNewVal, inOldVal);
	}
	public Object GetPreference(String key)
	{
		return GetPreference(iUsr, key);
	}
	
	public Object GetPreference(BG_TUserInfo user, String key)
	{
		Object retval = null;
		Hashtable prefs = null;
		
		try
		{
			// A cache hit avoids any storage call, so values changed directly in storage are not
			// seen until Save or Clear replaces the entry.
			if( iCache.containsKey(user.toString2()) )
				prefs = (Hashtable)iCache.get(user.toString2());
			else
			{
				//First retrieve from DB
				StringBuffer dbkeybuf = new StringBuffer(sCFSPrefKey);
				
				dbkeybuf.append("/");
				dbkeybuf.append(user.toString2());
				String dbkey = dbkeybuf.toString();
				// When neither store has a table, nothing is cached, and each later lookup queries
				// storage again.
				prefs = RetrieveFromDB(dbkey);
				
				//Then, if null, try CFS
				if( prefs == null )
				{
					prefs = RetrieveFromCFS(dbkey);
				}
				
				//Store in cache to minimize future retrieval	
				if(prefs != null)
					iCache.put(user.toString2(), prefs);
			}
			
			// Example: with no stored table, GetPreference("DIST_UNIT") reaches the fallback below
			// and returns "mm".
			if( prefs == null || !prefs.containsKey(key) )
				retval = null;
			else
				retval = prefs.get(key);
		}
		catch(Throwable t)
		{
			// Any failure during loading is only printed, and the default value is returned
			// instead.
			t.printStackTrace();
		}
		
		//In case we have no user settings, fall back to default value
		if(retval == null)
			retval = sDefValues.get(key);

		return retval;
	}
	
	public void ClearPreference(String key)
	{
		ClearPreference(iUsr, key);
	}
	
	public void ClearPreference(BG_TUserInfo user, String key)
	{
		Hashtable prefs = null;
		
		try
		{
			//First retrieve from DB
			StringBuffer dbkeybuf = new StringBuffer(sCFSPrefKey);
			
			dbkeybuf.append("/");
			dbkeybuf.append(user.toString2());
			String dbkey = dbkeybuf.toString();
			
			// The cache is bypassed here, so changes start from the stored table, and a table
			// found only in CFS is copied into the ELM store on the first write.
			prefs = RetrieveFromDB(dbkey);
			
			//Then, if null, try CFS
			if( prefs == null )
				prefs = RetrieveFromCFS(dbkey);
			
			if(prefs == null)
				prefs = new Hashtable();
			
			//Finally store the modified preferences
			Object oldval = null;
			if(prefs.containsKey(key))
			  oldval = prefs.get(key);
			// Removing an absent key still rewrites the table and fires an event with a null old
			// value.
			prefs.remove(key);
			
			// The cache is updated before the write, so if StoreInDB fails the cache holds a
			// change that was never persisted.
			iCache.put(user.toString2(), prefs);
			
			StoreInDB(dbkey, prefs);
			
			// A null new value tells listeners that the key was cleared.
			firePreferenceChanged(key, null, oldval);
		}
		catch(Throwable t)
		{
			// Failures are swallowed here, and no event is fired if the write fails.
			t.printStackTrace();
		}
	}
	
	public void SavePreference(String key, Object val) throws Exception
	{
		SavePreference(iUsr, key, val);
	}
	
	public void SavePreference(BG_TUserInfo user, String key, Object val) throws Exception
	{
		Hashtable prefs = null;
		
		try
		{
			//First retrieve from DB
			StringBuffer dbkeybuf = new StringBuffer(sCFSPrefKey);
			
			dbkeybuf.append("/");
			dbkeybuf.append(user.toString2());
			String dbkey = dbkeybuf.toString();
			
			prefs = RetrieveFromDB(dbkey);
			
			//Then, if null, try CFS
			if(prefs == null)
				prefs = RetrieveFromCFS(dbkey);
			
			if(prefs == null)
				prefs = new Hashtable();
			
			//Finally store the modified preferences
			Object oldval = null;
			if(prefs.containsKey(key))
			  oldval = prefs.get(key);
			// Hashtable rejects a null key or value with NullPointerException, which reaches the
			// caller through the handler below.
			prefs.put(key, val);
			
			iCache.put(user.toString2(), prefs);
			
			StoreInDB(dbkey, prefs);
			
			firePreferenceChanged(key, val, oldval);
		}
		catch(Throwable t)
		{
			t.printStackTrace();
			// Exceptions are rethrown unchanged, while Errors and other Throwables are wrapped so
			// the method can declare only Exception.
			if(t instanceof Exception)
				throw (Exception)t;
			throw new Exception(t);
		}
	}
	
	private Hashtable RetrieveFromDB(String dbkey) throws Throwable
	{
		Hashtable retval = null;
	
		byte[] value = iElmProxy.RetrieveMiscSetting(sMiscSettingsPrefix, dbkey.toString());
		
		if(value != null)
		{
			ByteArrayInputStream bytein = new ByteArrayInputStream(value);
			BG_THumanReadableInputStream in = new BG_THumanReadableInputStream(bytein);
			
			// The stored object must be a Hashtable, otherwise a ClassCastException propagates to
			// the caller.
			retval = (Hashtable)in.ReadObject();
		}
		
		return retval;
	}
	
	private void StoreInDB(String dbkey, Hashtable prefs) throws Throwable
	{
		ByteArrayOutputStream byteout = new ByteArrayOutputStream();
		BG_THumanReadableOutputStream out = new BG_THumanReadableOutputStream(byteout);
		
		// The whole table is serialized on every change, not just the changed key.
		out.WriteObject(prefs);
		byte[] value = byteout.toByteArray();

		iElmProxy.StoreMiscSetting(sMiscSettingsPrefix, dbkey.toString(), value);
	}
	
	private Hashtable RetrieveFromCFS(String cfskey) throws Throwable
	{
		Hashtable retval = null;
		
		try{
			// Exceptions from Get or from the cast yield null, so a CFS failure looks the same as
			// a missing entry.
			retval = (Hashtable)iCfsProxy.Get(cfskey);
		}catch(Exception ex){}
		
		return retval;
	}
}
