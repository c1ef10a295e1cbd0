package com.ralletor.bg.core.server.Localization;

import com.ralletor.bg.core.server.appl.EG_ILocResourceLoader;

import java.io.InputStream;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.TimeZone;
import java.util.Vector;

public final class Loc 
{
	private static final String sApplicationsProperties = "applications";
	private static final String sOverruleExt = "_s";
	private static boolean sUseOverruleExt = false;
	private static boolean sIsLocLoaderSet=false;
	private static EG_ILocResourceLoader sLocLoader = null;
	
	// ===========================================================
	// State
	// ===========================================================
	private static Hashtable<Locale,TDatabaseList> sDatabases = new Hashtable<Locale,TDatabaseList>(5);
	private static Hashtable<Locale,Vector<String>> sNames = new Hashtable<Locale,Vector<String>>(5);
	private static Hashtable<String,String> sPrefixMap = new Hashtable<String,String>();
	private static Locale sDefaultLocale = Locale.getDefault();
	private static Properties sBGProperties = null; 
	
	// ===========================================================
	// Static initializer
	// ===========================================================
	static int sDebugLevel=0;
	static {
		try {
			// A positive system property loc.uoe turns on the overrule extension.
			int v = Integer.getInteger("loc.uoe",0).intValue();
			if(v>0) {
				sUseOverruleExt=true;
			}
		} catch (Throwable t) {
		}
		
		Properties p = getContextProperties(); 
		if(p!=null) {
			final Object o = p.getProperty("loc.debug", "0");
			try {
				sDebugLevel = Integer.valueOf((String)o).intValue();
			} catch (Throwable ni) {
				ni.printStackTrace();
				sDebugLevel=0;
			}
		}
	}

	// ===========================================================
	// Constructor
	// ===========================================================
	private Loc() {
	}

	// ===========================================================
	// Static Methods
	// ===========================================================
	public static void SetContextProperties(Properties p) {
		sBGProperties=p;
		try {
			String language = (String)p.get("user.language");
			if(language!=null) {
				Locale locale = null;
				String region = (String)p.get("user.region");
				if(region==null) {
					locale = new Locale(language);
				} else {
					locale = new Locale(language, region);
				}
				Locale.setDefault(locale);
				sDefaultLocale=locale;
				
				System.out.println("Changed locale to " + locale);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// This only turns the overrule extension on, never off.
		if("1".equals(p.get("loc.uoe"))) {
				sUseOverruleExt=true;
		}
		// databases asked for before the properties were set found no loader: load them now
		synchronized(Loc.class) {
			if(!sIsLocLoaderSet) {
				setupLocLoader();
				for(Locale l : sNames.keySet()) {
					for(String name : sNames.get(l)) {
						loadDatabase(name, l);
					}
				}
			}
		}
	}

	public static void setLocale(Locale locale) {
		sDefaultLocale=locale;
	}

	
	private static Properties getContextProperties() {
		
		return sBGProperties;
	}

	/**
	 * Loader choice, in order: the dev.dat.locale directory, then the class named in
	 * META-INF/services/eg_loc (dropped if it cannot be loaded), then X/dat/locale when
	 * bg.client.root is X.
	 */
	private final static synchronized void setupLocLoader() {
		if(sIsLocLoaderSet) return;
		sIsLocLoaderSet=true;

		Properties props=null;
		String className=null;
		
		Properties pp = getContextProperties();
		if(pp!=null) {
		String dirr= pp.getProperty("dev.dat.locale");
			if(dirr!=null) {
				className="com.ralletor.bg.core.server.appl.EG_TFileLocLoader";
				props = new Properties(); 
				props.setProperty("root", dirr);
			}
		}		
		
		if(className==null) {
			// lets see if there is something declared in META-INF/services
			try {
			final String sn="META-INF/services/eg_loc";
			ClassLoader cl=Loc.class.getClassLoader();
			InputStream is = null;
			if(cl==null) {
				is = ClassLoader.getSystemResourceAsStream(sn);
			} else {
				is = cl.getResourceAsStream(sn);
			}
			if(is!=null) {
				props = new Properties();
				props.load(is);
				is.close();
				className = props.getProperty("class");
				try {
					Class.forName(className);
				} catch (Throwable t) {
					props=null;
				}
			}
			}catch (Throwable t) {
				t.printStackTrace();
			}
		}
		if(props==null) {
			// set the defaults
			// determine the location of the data-files
			Properties p = getContextProperties(); 
			String dir= p==null ? null : p.getProperty("dev.dat.locale");
			if(dir==null && p!=null) {
				dir= p.getProperty("bg.client.root");
				if(dir!=null) {
					dir=dir+"/dat/locale";
				}
			}
			if(dir==null) {
				// With no directory known, the flag is reset so a later call, made after the
				// properties are set, can try again.
				sIsLocLoaderSet=false;
				return;
			}
			className="com.ralletor.bg.core.server.appl.EG_TFileLocLoader";
			props = new Properties(); 
			props.setProperty("root", dir);
		}
		
		System.out.println("Loc:locLoading:");
		System.out.println("-- listing properties --");
		Enumeration<Object> en = props.keys(); 
		while(en.hasMoreElements()) {
			Object k=en.nextElement();
			System.out.println(k + ":" + props.get(k));
		}
		
		
		try {
			Class<?> locLoaderClass = Class.forName(className);
			sLocLoader = (EG_ILocResourceLoader) locLoaderClass.newInstance();
			sLocLoader.SetProperties(props);
			System.out.println("  instantiated :" + sLocLoader.getClass().getName());
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	/**
	 * Initialize the localization tools for the given locale, once:
	 * registers and loads the applications database.
	 * @param l the locale to initialize on
	 */
	private static void initialize(Locale l)
	{
		Vector<String> names = sNames.get(l);
		if(names!=null) return;
		names = new Vector<String>(30);
		names.addElement(sApplicationsProperties);

		sNames.put(l,names);
		loadDatabase(sApplicationsProperties, l);
	}
	
	/**
	 * Loads the database with the given name for the given Locale.
	 * @param name the name of the database
	 * @param l the Locale in which this database is loaded
	 */
	private static void loadDatabase(String name, Locale l)
	{
		// Without a loader nothing is loaded, but the name stays in sNames for
		// SetContextProperties to load later.
		debug(1, "Loading " + name);
		if (sIsLocLoaderSet==false) {
			setupLocLoader();
		}

		if(sLocLoader!=null) {
			try {
				Object db = sLocLoader.CreateLocalizationData(l, name);
				Object dbo = null;
				if(sUseOverruleExt) {
					// use overrule extension
					try {
						// The overrule bundle is name plus "_s" and is optional; its absence is
						// ignored.
						dbo=sLocLoader.CreateLocalizationData(l, name+sOverruleExt);
					} catch (Throwable t) {
						// Nothing to do.
					}
				}
				TDatabaseList stk = sDatabases.get(l);
				if(stk==null) {
					stk = new TDatabaseList(name,db,dbo);
					sDatabases.put(l,stk);
				} else {
					stk.insert(name,db,dbo);

				}			
			} catch (Exception e) {
				debug(0,"Could not find properties file " + name);
				if(sDebugLevel>=5) {
					e.printStackTrace();
				}
			}
		}
		}

	/**
	 * Add the name of a database to the list of databases to be translated,
	 * for the current default Locale.
	 * @param name the name of the properties file to load
	 */
	public static synchronized void addDatabase(String name) {
		addDatabase(sDefaultLocale, name);
	}
	
	/**
	 * Add the name of a database to the list of databases to be translated,
	 * for the given Locale.
	 * @param locale the Locale where the database needs to be added
	 * @param name the name of the properties file to load
	 */
	public static synchronized void addDatabase(Locale locale, String name)
	{
		try {
			initialize(locale);
			Vector<String> names = sNames.get(locale);
			// Duplicate names are ignored, and every error while adding is swallowed.
			if(names.contains(name)) return; // Do not add db, if it's already there.
			names.addElement(name);
	
			loadDatabase(name,locale);
		} catch (Throwable e) {
			// nothing we can do about this...
		}
	}
	
	/**
	 * Translate the given key into the proper translation by looking it up in the properties. 
	 * The search will start at the currently defined default Locale
	 * If the key is not found, the method will return the key. 
	 * @param inKey the key to look up
	 * @return The translated string or the original key in case no translation could be found
	 */
	public static String translate(String inKey) 
	{
	    return translate(sDefaultLocale, inKey);
	}
	
	/**
	 * Looks first in the database mapped to the key's prefix, then scans every database of the
	 * locale. Returns "" for a null key and the key itself when nothing matches.
	 */
	public static String translate(Locale inLocale, String inKey)
	{
		if (inKey == null) return "";

		// The prefix is the text before the first dot, "" if there is none. For example
		// "menu.open" gives "menu", and "title" gives "".
		String prefix = getPrefix(inKey);
		String name = sPrefixMap.get(prefix);
		if (name == null)
			name = prefix;

	    String retval = getTranslation(inKey, name, inLocale);
	    if (retval != null)
		    {
			return retval;
		    }

	    	// Fallback: the first database in list order holding the key wins, and its name is
	    	// remembered for the prefix.
	    	retval = inKey;

	    	try {
	    	    initialize(inLocale);
	    	    TDatabaseList stk = sDatabases.get(inLocale);
		

	    	    while (stk != null) {
	        		Object rb = stk.getBundle();
	        		try {
	        		    retval = ((PropertyResourceBundle) rb).getString(inKey);
	        		    // A value in the overrule bundle replaces the one from the main bundle.
	        		    rb = stk.getBundleO();
	        		    if(rb!=null) {	
		        			try {
		        			    retval = ((PropertyResourceBundle) rb).getString(inKey);
		        			} catch (MissingResourceException e) {
		        			    // Nothing to do
		        			}
	        		    }
	        		} catch (MissingResourceException e) {
	        		    stk = stk.next();
	        		    continue;
	        		}
	        		break;
	    	    }
	    	    // The prefix map is keyed by prefix only, not by locale, so the remembered name
	    	    // serves every locale.
	    	    if (stk != null)
	    		sPrefixMap.put(prefix, stk.getName());
	    	    return retval;
	    	}
	    	catch(Throwable e) {
	    		return retval;
	    	}
		
	}

	public static String getTranslation(String key, String name)
	{
		initialize(sDefaultLocale);
		return getTranslation(key, name, sDefaultLocale);
	}

	/**
	 * Only the first database whose lowercased name equals name is checked. Returns null if it is
	 * not loaded or lacks the key.
	 */
	public static String getTranslation(String key, String name, Locale locale)
	{
	    TDatabaseList stk = sDatabases.get(locale);
	    name = name.toLowerCase();
	    String retval = null;

	    while (stk != null) {
			if (!stk.getName().equals(name)) {
			    stk = stk.next();
			    continue;
			}

			Object rb = stk.getBundle();
			try {
			    retval = ((PropertyResourceBundle) rb).getString(key);
			    rb = stk.getBundleO();
			    if(rb!=null) {	
	    			try {
	    			    retval = ((PropertyResourceBundle) rb).getString(key);
	    			} catch (MissingResourceException e) {
	    			    // Nothing to do
	    			}
			    }
			} catch (MissingResourceException e) {
			}
			break;
	    }
	    return retval;
	}
	
	/**
	 * Translate the given key into the proper translation by looking it up in the properties. 
	 * The search will start at the currently defined default Locale
	 * If the key is not found, the method will return the key. 
	 * @param key the key to look up
	 * @param Args The array of objects being the arguments for the translation (flesh-out the text {x})
	 * @return The translated string or the original key in case no translation could be found
	 */
	public static String translate(String key, Object[] Args)
	{
		if(Args==null) return translate(key);
		String TranslatedKey = translate(key);

		String ret = TranslatedKey;

		try
		{
			// Single quotes are doubled so MessageFormat keeps them literally, for example "don't
			// {0}" becomes "don''t {0}". If formatting fails, the translation is returned without
			// arguments.
			String s = TranslatedKey.replaceAll("'", "''");
			ret = MessageFormat.format(s, Args);
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			ret = TranslatedKey;
		}

		return ret;
	}

	/**
	 * Translate the given key into the proper translation by looking it up in the properties. 
	 * The search will start at the currently defined default Locale
	 * If the key is not found, the method will return the key. 
	 * @param key		the key to look up
	 * @param args		Vector(Object), containing the arguments to be substituted in the text.
	 * @return The translated string or the original key in case no translation could be found
	 */
	public static String translateV( String key, Vector args )
	{
		String retval = null;

		if( args == null )
		{
			retval = translate( key );
		}
		else
		{
			Object[] arr = new Object[args.size()];

			args.copyInto( arr );

			retval = translate( key, arr );
		}

		return retval;
	}

	public static String translate(String key, Object obj1)
	{
	    Object[] objs = new Object[1];
	    objs[0] = obj1;
	    return translate(key, objs);
	}

	public static String translate(String key, Object obj1, Object obj2)
	{
	    Object[] objs = new Object[2];
	    objs[0] = obj1;
	    objs[1] = obj2;
	    return translate(key, objs);
	}
	
	/**
	 * month is the Calendar field, so 0 is January. The time of day stays that of the moment of
	 * the call.
	 */
	public static String shortDate(int day, int month, int year)
	{
		Calendar c = Calendar.getInstance();
		c.set(year, month, day);
		DateFormat f = DateFormat.getDateInstance(DateFormat.SHORT);
		f.setTimeZone(TimeZone.getDefault());
		return f.format(c.getTime());
	}
	
	public static String longDate(int day, int month, int year)
	{
		Calendar c = Calendar.getInstance();
		c.set(year, month, day);
		DateFormat f = DateFormat.getDateInstance(DateFormat.LONG);
		f.setTimeZone(TimeZone.getDefault());
		return f.format(c.getTime());
	}

	/**
	 * The time is placed on today's date in the default zone.
	 */
	public static String shortTime(int h, int m, int s)
	{
		Calendar c = Calendar.getInstance();
		c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), h, m, s);
		DateFormat f = DateFormat.getTimeInstance(DateFormat.SHORT);
		f.setTimeZone(TimeZone.getDefault());
		return f.format(c.getTime());
	}

	public static String longTime(int h, int m, int s)
	{
		Calendar c = Calendar.getInstance();
		c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), h, m, s);
		DateFormat f = DateFormat.getTimeInstance(DateFormat.LONG);
		f.setTimeZone(TimeZone.getDefault());
		return f.format(c.getTime());
	}

    public static String translate(double i)
    {
    	NumberFormat f = NumberFormat.getInstance();
    	return f.format(i);
    }
    public static String translate(long i)
    {
    	NumberFormat f = NumberFormat.getInstance();
    	return f.format(i);
    }
    public static String translate(Number o)
    {
    	NumberFormat f = NumberFormat.getInstance();
    	return f.format(o);
    }

    /**
     * Uses the default locale's format and returns null when nothing can be parsed. Only the
     * leading number is read, so "12abc" gives 12.
     */
    public static Number backTranslate(String s)
    {
		NumberFormat form = NumberFormat.getInstance();
		Number nr = null;
	
		try {
			nr = form.parse(s);
		} catch (Exception e) {
		    debug(10, "Loc -- Exception while parsing number " + s);
		}
		return nr;
    }

    private static String getPrefix(String inKey)
    {
    	String[] theParts = inKey.split("\\.");
    	if (theParts.length < 2)
    		return "";
	
    	return theParts[0];
    }

    ///////////////////////////////////////////////////////////
    // Private Utility Classes
    ///////////////////////////////////////////////////////////

    private static class TDatabaseList
    {
		private Object iBundle;
		private Object iBundleO;// optional
		private String iName;
		private TDatabaseList iNext = null;
	
		TDatabaseList(String inName, Object o, Object oo)
		{
		    iBundle = o;
		    iBundleO = oo;
		    iName = inName.toLowerCase();
		}
	
		Object getBundle()
		{
		    return iBundle;
		}
		
		Object getBundleO()
		{
		    return iBundleO;
		}
	
		String getName()
		{
		    return iName;
		}
	
		TDatabaseList next()
		{
		    return iNext;
		}
	
		/**
		 * The new entry goes right after the head, so the first database stays first and later
		 * ones follow newest first. For example, loading applications, A, B gives applications, B,
		 * A.
		 */
		void insert(String inName, Object rb, Object rbo)
		{
		    TDatabaseList l = new TDatabaseList(inName,rb,rbo);
		    l.iNext = iNext;
		    iNext = l;
		}
    }
    static void debug(int level, String s) {
	if(level<=sDebugLevel)  System.out.println("Loc - " +  level + " - " +  s);
    }
}
