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

/** <b>Localize your application : </b>
 * <BR>
 * Translates keys using catalogues of key/value pairs per locale.
 * The catalogues are created by an {@link EG_ILocResourceLoader}, which is chosen as follows :
 * <UL>
 * <LI>if the context properties contain <CODE>dev.dat.locale</CODE>, a file loader on that directory</LI>
 * <LI>otherwise the loader registered in <CODE>META-INF/services/eg_loc</CODE></LI>
 * <LI>otherwise a file loader on <CODE>&lt;bg.client.root&gt;/dat/locale</CODE></LI>
 * </UL>
 * The catalogue <CODE>applications</CODE> is always loaded; others can be added
 * with {@link #addDatabase(String)}.
 * When the system property <CODE>loc.uoe</CODE> is greater than 0, a catalogue
 * with the <CODE>_s</CODE> extension overrules the values of its base catalogue.
 */
public final class Loc
{
	private final static String   sApplicationsProperties = "applications";
	private final static String   sOverruleExt            = "_s";
	private static boolean        sUseOverruleExt         = false;
	
	/**
	 * Static initialisers run in textual order, so this block runs before the initialisers of
	 * sDefaultLocale and sBGProperties further down.
	 */
	static
	{
		// Some extra debugging/override options in the startup script
		try
		{
			// Integer.getInteger yields the default 0 when loc.uoe is absent or not a number, so
			// the overrule catalogues stay off.
			int v = Integer.getInteger(
									"loc.uoe",
									0
									).intValue();
			if (v>0)
			{
				sUseOverruleExt = true;
			}
		}
		catch (Throwable e)
		{
		}
		// first try to read in the contextModule properties --------
		Properties p = getContextProperties();
		if (p != null)
		{
			String d = p.getProperty(
									"loc.debug",
									"0"
									);
			try
			{
				// A non-numeric loc.debug throws here and the level falls back to 0.
				sDebugLevel = Integer.valueOf(d).intValue();
			}
			catch (Throwable e)
			{
				e.printStackTrace();
				sDebugLevel = 0;
			}
		}
	}

	// Private constructor: only static members
	private Loc()
	{
		super();
	}
	
	/**
	 * Having no initialiser, this field keeps the value the static block assigned above.
	 */
	static int sDebugLevel;
	private static Locale sDefaultLocale = Locale.getDefault();

	/** Sets the locale that will be used by {@link Loc#translate(String)}
	*/
	public static void setLocale(Locale l)
	{
		sDefaultLocale = l;
	}
	
	/** Returns the contextModule properties
	  * @return the context properties, or null if none are set
	*/
	private static Properties getContextProperties()
	{
		return sBGProperties;
	}
	private static Properties sBGProperties = null;

	private static boolean sIsLocLoaderSet = false;
	private static EG_ILocResourceLoader sLocLoader = null;
	/**
	 * Runs at most once. The flag is set before any work, so a failed setup is not retried;
	 * sLocLoader then stays null and loadDatabase loads nothing.
	 */
	private static final synchronized void setupLocLoader()
	{
		if (sIsLocLoaderSet)
		{
			return;
		}
		
		sIsLocLoaderSet = true;
		Properties props = null;
		String className = null;
		// first check if we have a dev.dat.locale in the context properties,
		// this will overrule any provided loader.
		Properties pp = Loc.getContextProperties();
		if (pp != null)
		{
			String dirr = pp.getProperty(
											"dev.dat.locale"
											);
			if (dirr != null)
			{
				className = "com.ralletor.bg.core.server.appl.EG_TFileLocLoader";
				props = new Properties();
				props.setProperty("root", dirr);
			}
		}
				
		

		// otherwise look for a loader registered as a service
		if (className == null)
		{
			try
			{
				String serviceId = "META-INF/services/eg_loc";
				ClassLoader cl = Loc.class.getClassLoader();
				InputStream is = null;
				if (cl == null)
				{
					is = ClassLoader.getSystemResourceAsStream(serviceId);
				}
				else
				{
					is = Loc.class.getClassLoader().getResourceAsStream(serviceId);
				}
				if (is != null)
				{
					props = new Properties();
					
					props.load(is);
					is.close();
					
					className = props.getProperty("class");
					try
					{
						// A missing "class" entry or a class that cannot be loaded clears props,
						// which selects the file loader below.
						Class.forName(className);
					}
					catch(Throwable t)
					{
						props = null;
					}
				}
			}
			catch (Throwable ex)
			{
				ex.printStackTrace();
			}
		}
		
		if (props == null)
		{
			Properties p = getContextProperties();
			if (p == null)
			{
				p = new Properties();
			}
			String dir = p.getProperty(
									"dev.dat.locale"
									);
			if (dir == null)
			{
				dir = p.getProperty(
								"bg.client.root"
								);
				if (dir != null)
				{
					dir = dir + "/dat/locale";
				}
			}
			
			className = "com.ralletor.bg.core.server.appl.EG_TFileLocLoader";
			props = new Properties();
			// With neither dev.dat.locale nor bg.client.root set, the file loader gets an empty
			// root.
			props.setProperty("root", dir == null ? "" : dir);
		}

		System.out.println("Loc:locLoading:");
		System.out.println("-- listing properties --");
		
		Enumeration<Object> en = props.keys();
		while (en.hasMoreElements())
		{
			Object k = en.nextElement();
			System.out.println(k + ":" + props.get(k));
		}

		try
		{
			Class<?> locLoaderClass = Class.forName(className);
			// The loader class needs a public no-argument constructor; any failure leaves
			// sLocLoader null.
			sLocLoader = (EG_ILocResourceLoader) locLoaderClass.newInstance();
			sLocLoader.SetProperties(props);
			System.out.println("  instantiated :" + sLocLoader.getClass().getName());
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}
	
	// places we can look
	private static Hashtable<Locale, TDatabaseList> sDatabases = new Hashtable<Locale, TDatabaseList>(5);
	private static Hashtable<Locale, Vector<String>>       sNames = new Hashtable<Locale, Vector<String>>(5);

	// quick-find cache : key prefix -> catalogue name
	private static Hashtable<String, String>             sPrefixMap = new Hashtable<String, String>();

	/** Loads the default catalogue for the locale, once
	*/	
	private static void initialize(Locale l)
	{
		// The name list doubles as the "already initialised" marker for the locale.
		Vector<String> names = sNames.get(l);
		if (names != null)
		{
			return;
		}
		
		names = new Vector<String>(30);
		
		names.addElement(sApplicationsProperties);

		// Names are registered before loading, so a catalogue that fails to load is never retried
		// by addDatabase.
		sNames.put(l, names);
		
		// load the default resources
		loadDatabase(sApplicationsProperties, l);
	}
	
	/** Loads the catalogue with the given name for the locale, together with
	  * its overruling catalogue when that option is enabled.
	  * <p>
	  * Each catalogue is stored in an individual TDatabaseList entry.
	*/
	private static void loadDatabase(String name, Locale l)
	{
		debug(
				1,
				"Loading " + name
			);
		if (!sIsLocLoaderSet)
		{
			setupLocLoader();
		}
		
		if (sLocLoader != null)
		{
			try
			{
				Object db = sLocLoader.CreateLocalizationData(l, name);
				Object dbo = null;
				
				if (sUseOverruleExt)
				{
					// A missing overrule catalogue is ignored so that the base catalogue still
					// loads, with dbo left null.
					try
					{
						dbo = sLocLoader.CreateLocalizationData(l, name + sOverruleExt);
					}
					catch (Throwable ex) { }
				}
				TDatabaseList stk = sDatabases.get(l);
				
				if (stk == null)
				{
					stk = new TDatabaseList(name, db, dbo);
					sDatabases.put(l, stk);
				}
				else
				{
					// Insertion goes after the head, so "applications" stays first. Adding A and
					// then B gives applications, B, A.
					stk.insert(name, db, dbo);
				}
			}
			catch (Exception e)
			{
				debug(0, "Could not find properties file " + name);
				if (sDebugLevel >= 5)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	/** Addition of a differently named collection of translations
	  * to the translate facility for the default locale.
	  * If you call it more than once, nothing bad happens.
	*/
	public static synchronized void addDatabase(String name)
	{
		addDatabase(sDefaultLocale, name);
	}

	/** Addition of a differently named collection of translations
	  * to the translate facility for the given locale.
	  * If you call it more than once, nothing bad happens.
	*/
	public static synchronized void addDatabase(Locale l, String name)
	{
		try
		{
			initialize(l);
			Vector<String> names = sNames.get(l);
			if (names.contains(name))
			{
				return;
			}

			names.addElement(name);
			loadDatabase(name, l);
		}
		catch (Throwable e)
		{
		}
	}
	
	/** Translates the key for the default locale.
	  * The catalogue named by the key's prefix (the part before the first '.')
	  * is tried first, then all loaded catalogues.
	  * Returns the key itself when no translation is found, and "" for a null key.
	*/
	public static String translate(String inKey)
	{
		return translate(sDefaultLocale, inKey);
	}

	/** @see #translate(String)
	*/
	public static String translate(Locale locale, String inKey)
	{
		if (inKey == null)
		{
			return "";
		}

		// The prefix cache maps a prefix to the catalogue that last answered it. For "menu.open",
		// if no catalogue "menu" exists but "applications" has the key, then "menu" maps to
		// "applications".
		String prefix = getPrefix(inKey), name = sPrefixMap.get(prefix);

		if (name == null)
		{
			name = prefix;
		}
		
		// For a locale not yet initialised this finds no list and returns null, so the full search
		// below runs.
		String retval = getTranslation(
								inKey,
								name,
								locale
								);
		
		if (retval != null)
		{ //found it, easy
			return retval;
		}
		
		retval = inKey; // we want to return something

		try
		{
			initialize(locale);
			TDatabaseList stk = sDatabases.get(locale);
			java.lang.Object rb;
			
			do
			{
				
				if (stk == null)
				{
					break;
				}
				
				rb = stk.getBundle();
				
				try
				{
					// The loader must return PropertyResourceBundle objects. Any other type fails
					// the cast, the outer catch swallows it, and the key itself is returned.
					retval = ((PropertyResourceBundle) rb).getString(inKey);
					// The overrule catalogue is consulted only when the base catalogue has the
					// key. Keys present only in the _s catalogue are never found.
					rb = stk.getBundleO();
					if (rb != null)
					{
						try
						{
							retval = ((PropertyResourceBundle) rb).getString(inKey);
						}
						catch (MissingResourceException ex)
						{
						}
					}
					break;
				}
				catch (MissingResourceException ex)
				{
					// not in this catalogue
				}
				stk = stk.next(); // look in the next for the key
			}
			while (true);
			
			// stk is non-null only when the loop left through the break, that is, on a hit.
			if (stk != null)
			{
				sPrefixMap.put(prefix, stk.getName());
			}
		}
		catch (Throwable e)
		{
		}
		
		return retval;
	}

	/** Checks the provided catalogue for a translation for the key specified.
	*/
	public static String getTranslation(String key, String name)
	{
		initialize(sDefaultLocale);
		return getTranslation(
								key,
								name,
								sDefaultLocale
								);
	}

	/** Checks the provided catalogue for a translation for the key specified.
	  * Returns null when the catalogue or the key is not found.
	*/
	public static String getTranslation(String key, String name, Locale locale)
	{
		TDatabaseList stk = sDatabases.get(locale);
		// Catalogue names are stored in lower case, so the lookup is case-insensitive. A null name
		// throws.
		name = name.toLowerCase();
		while (stk != null)
		{
			// The search stops at the first catalogue with this name. A missing key there gives
			// null even if another entry has the same name.
			if (!stk.getName().equals(name))
			{
				stk = stk.next();
				continue;
			}

			String retval = null;

			java.lang.Object rb = stk.getBundle();
			try
			{
				retval = ((PropertyResourceBundle) rb).getString(key);
				rb = stk.getBundleO();
				if (rb != null)
				{
					try
					{
						retval = ((PropertyResourceBundle) rb).getString(key);
					}
					catch (MissingResourceException ex)
					{
					}
				}
			}
			catch (MissingResourceException ex)
			{
			}
			return retval;
		}
		return null;
	}

	/** Translates the key and inserts the arguments with {@link MessageFormat}.
	  * Single quotes in the translation are kept literally.
	  * When formatting fails, the plain translation is returned.
	*/
	public static String translate(String key, Object[] args)
	{
		if (args == null)
		{
			return translate(key);
		}
		String TranslatedKey = translate(key);
		String ret = TranslatedKey;
		try
		{
			// Doubling every quote makes MessageFormat print quotes literally. As a result, braces
			// cannot be quoted: "It's {0}" with 5 gives "It's 5".
			String s = TranslatedKey.replaceAll(
												   "'",
												   "''"
												   );
			ret = MessageFormat.format(
									  s,
									  args
									  );
		}
		catch (Throwable e)
		{
			// Malformed patterns such as "{x}" throw IllegalArgumentException and fall back to the
			// plain translation.
			e.printStackTrace();
			ret = TranslatedKey;
		}
		return ret;
	}
	
	
	/** Translate with a vector of objects as the arguments
	*/
	public static String translateV(String key, Vector args)
	{
		String retval = null;
		if (args == null)
		{
			retval = translate(key);
		}
		else
		{
			Object[] arr = new Object[args.size()];	
			args.copyInto(arr);
			retval = translate(
				key,
				arr
				);
		}
		return retval;
	}

	public static String translate(String key, Object o1)
	{
		// A null o1 still produces a one-element array, which MessageFormat renders as "null".
		Object[] objs  = new Object[1];
		objs[0] = o1;
		return translate(key, objs);
	}

	public static String translate(String key, Object o1, Object o2)
	{
		// idem, but now for 2 Objects.
		Object[] objs  = new Object[2];
		objs[0] = o1;
		objs[1] = o2;
		return translate(key, objs);
	}

	/* Formats the given date (month as in Calendar, zero-based)
	 * in the short date style of the default locale.
	*/
	public static String shortDate(int day, int month, int year)
	{
		Calendar c = Calendar.getInstance();
		// Calendar.set keeps the current time of day and is lenient. For example, (31, 1, 2021)
		// rolls over to 3 March 2021.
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

	/** Formats the given time of today in the short time style
	  * of the default locale.
	*/
	public static String shortTime(int h, int m, int s)
	{
		// Only the time fields change. Milliseconds keep the current value.
		Calendar c = Calendar.getInstance();
		c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DATE), h, m, s);
		DateFormat f = DateFormat.getTimeInstance(DateFormat.SHORT);
		f.setTimeZone(TimeZone.getDefault());
		return  f.format(c.getTime());
	}
	public static String longTime(int h, int m, int s)
	{
		Calendar c = Calendar.getInstance();
		c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DATE), h, m, s);
		DateFormat f = DateFormat.getTimeInstance(DateFormat.LONG);
		f.setTimeZone(TimeZone.getDefault());
		return f.format(c.getTime());
	}

	public static String translate(double i)
	{
		// Uses the JVM default locale, not the one passed to setLocale.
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

	public static java.lang.Number backTranslate(java.lang.String s)
	{
		NumberFormat form = NumberFormat.getInstance();
		Number nr = null;
		try
		{
			// Parsing stops at the first non-numeric character, so "12abc" gives 12. A null or
			// unparseable string returns null.
			nr = form.parse(s);
		}
		catch (Exception e)
		{
			debug(
					10,
					"Loc -- Exception while parsing number " + s
			);
		}
		return nr;
	}


	// ____________internal use functions________________
	// return name prefix of a key
	private static String getPrefix(String inKey)
	{
		// Only the text before the first dot counts. "a.b.c" gives "a", "abc" and "abc." give "",
		// because split drops trailing empty parts.
		String[] theParts = inKey.split("\\.");// get the string before the DOT //
		if (theParts.length < 2)
		{
			return "";
		}
		else
		{
			return theParts[0];
		}
	}


	static void debug(int level, String s)
	{
		// Level 0 messages are printed whenever sDebugLevel is not negative.
		if (level <= sDebugLevel)
		{
			System.out.println("Loc - " + level + " - " + s);
		}
	}


	/**
	 * Singly linked list of the loaded catalogues for one locale. Each entry holds the base bundle
	 * and its optional overrule bundle.
	 */
	private static class TDatabaseList
	{
		// 1  database in the list
		private TDatabaseList iNext = null;
		private java.lang.Object    iBundle;
		private java.lang.Object	iBundleO;
		private String        iName;

		TDatabaseList(String inName, java.lang.Object o, java.lang.Object oo)
		{
			iBundle = o;
			iBundleO = oo;
			iName = inName.toLowerCase();
		}

		java.lang.Object     getBundle()
		{
			return iBundle;
		}
		java.lang.Object     getBundleO()
		{
			return iBundleO;
		}
		String  getName()
		{
			return iName;
		}
		TDatabaseList next()
		{
			return iNext;
		}
		void insert(String inName, java.lang.Object rb, java.lang.Object rbo)
		{
			TDatabaseList l = new TDatabaseList(inName, rb, rbo);
			l.iNext = iNext;
			iNext = l;
		}
	} // internal helper class
	} // Loc
