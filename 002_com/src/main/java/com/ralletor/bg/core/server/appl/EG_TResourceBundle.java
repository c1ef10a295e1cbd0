package com.ralletor.bg.core.server.appl;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Reads resources from property resource bundles that are translated into
 * multiple languages. The files are searched in a list of given directories.
 * 
 */
class EG_TResourceBundle
{
	/**
	 * Value returned for cached "no matching file here" lookups.
	 */
	private final static Integer NOTFOUND = new Integer(-1);

	/**
	 * A cache for loaded resource bundles, shared by all instances.
	 */
	private static Hashtable cacheList = new Hashtable();

	private File[] iRoots;
	private String iExt;

	/**
	 * Constructor to create a resource bundle iterator.
	 */
	EG_TResourceBundle(File[] roots, String extension)
	{
		iRoots = roots;
		iExt = ".properties"; //$NON-NLS-1$
	}

	/**
	 * Create a resource bundle for the given baseName and the given locale. If
	 * the resource bundle is already loaded, it is retrieved from the cache.
	 *
	 * @param baseName
	 *            The base name of the resource bundle
	 * @param locale
	 *            The locale
	 * @return An instance of the requested resource bundle.
	 * @throws MissingResourceException
	 *             if no resource bundle for the specified base name can be
	 *             found.
	 */
	synchronized PropertyResourceBundle getBundle(String baseName, Locale locale)
			throws MissingResourceException
	{
		// This holds "_" plus the locale, e.g. "_de_CH". findBundle shortens it in place to the
		// suffix of the bundle it loaded, and the parent walk below starts from there. After a
		// cache hit it is left empty, so the parent links must already be in place.
		StringBuffer localeName = new StringBuffer("_").append(locale.toString()); //$NON-NLS-1$

		// The first pass leaves out the suffixless base file, so the default locale is tried
		// before it.
		EG_TPropertyResourceBundle lookup = findBundle(baseName, localeName, false);

		if (lookup == null)
		{
			// We go back to system default, as maybe there is a translation
			// there.
			localeName.setLength(0);
			localeName.append("_").append(Locale.getDefault().toString()); //$NON-NLS-1$

			lookup = findBundle(baseName, localeName, true);
			if (lookup == null)
			{
				// This is reached only when neither the requested locale, the default locale nor
				// the base file yields a bundle.
				throw new MissingResourceException(
						"can't find resource for " + baseName + "_" + locale, //$NON-NLS-1$ //$NON-NLS-2$
						baseName + "_" + locale, //$NON-NLS-1$
						""); //$NON-NLS-1$
			}
		}

		// Walk up the chain of bundles without a parent and link each one to
		// the bundle of the next shorter locale name.
		EG_TPropertyResourceBundle child = lookup;
		// The walk stops at the first bundle that already has a parent, since the chain above it
		// was linked on an earlier call.
		while (child != null && child.getParent() == null)
		{
			int lastUnderbar = localeName.toString().lastIndexOf('_');
			if (lastUnderbar != -1)
			{
				localeName.setLength(lastUnderbar);
				debug(10, "Searching for parent " + baseName + localeName); //$NON-NLS-1$
				child.setParent(findBundle(baseName, localeName, true));
			}
			child = child.getParent();
		}

		return lookup;
	}

	/**
	 * Internal method to retrieve a a ResourceBundle.
	 * 
	 * @param includeBase
	 *            is set to true if the bundle without locale suffix should
	 *            also be searched.
	 */
	private EG_TPropertyResourceBundle findBundle(String baseName, StringBuffer localeName,
			boolean includeBase)
	{
		String localeStr = localeName.toString();
		Object lookup = null;

		// Save every tested name for caching if we found something.
		Vector cacheCandidates = new Vector();

		// Each pass drops the last "_part": "_de_CH", then "_de", then "" (the last only with
		// includeBase).
		while (true)
		{
			String searchName = baseName + localeStr;
			String cacheName = searchName;
			lookup = cacheList.get(cacheName);

			// NOTFOUND is compared by identity. It is only stored when includeBase is true, so
			// first-pass misses are never cached.
			if (lookup == NOTFOUND)
			{
				debug(0, "Found " + searchName + " in cache as NOTFOUND"); //$NON-NLS-1$ //$NON-NLS-2$
				localeName.setLength(0);
				break;
			}
			else
				if (lookup != null)
				{
					debug(5, "Found " + searchName + " in cache"); //$NON-NLS-1$ //$NON-NLS-2$
					localeName.setLength(0);
					break;
				}
				else
				{
					cacheCandidates.addElement(cacheName);

					InputStream stream = loadPropertyStreamApplication(baseName, localeStr);
					if (stream != null)
					{
						stream = new BufferedInputStream(stream);
						try
						{
							// A stream that fails to parse counts as missing, and the shorter name
							// is tried next. The finally block closes the stream even after the
							// break.
							lookup = new EG_TPropertyResourceBundle(stream); // found it
							break;
						}
						catch (Exception e)
						{
							// Try the next ancestor
						}
						finally
						{
							try
							{
								stream.close();
							}
							catch (IOException e)
							{
							}
						}
					}
				}

			int lastUnderbar = localeStr.lastIndexOf('_');
			// An index of 0 means only the leading "_" remains, so the next name would be the bare
			// base name.
			if ((lastUnderbar == 0 && !includeBase) || lastUnderbar == -1)
			{
				break;
			}
			localeStr = localeStr.substring(0, lastUnderbar);
			localeName.setLength(lastUnderbar);
		}

		// Add resource to the cache under all resource names tested above
		if (lookup != null)
		{
			// Every name tried maps to the bundle found. A hit on messages_de after a miss on
			// messages_de_CH caches both keys. Keys are names only and do not depend on iRoots.
			for (int i = 0; i < cacheCandidates.size(); i++)
			{
				cacheList.put(cacheCandidates.elementAt(i), lookup);
				debug(1, "Adding " + cacheCandidates.elementAt(i) //$NON-NLS-1$
						+ " to cache" //$NON-NLS-1$
						+ ((lookup == NOTFOUND) ? " as NOTFOUND." : ".")); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		else
			if (includeBase)
			{
				for (int i = 0; i < cacheCandidates.size(); i++)
				{
					cacheList.put(cacheCandidates.elementAt(i), NOTFOUND);
					debug(1,
							"Adding " //$NON-NLS-1$
									+ cacheCandidates.elementAt(i)
									+ " to cache as NOTFOUND."); //$NON-NLS-1$
				}
			}

		return (lookup == NOTFOUND || lookup == null) ? null
				: (EG_TPropertyResourceBundle)lookup;
	}

	/**
	 * PropertyResourceBundle that makes setParent accessible and returns its
	 * parent with the subclass type.
	 */
	private static class EG_TPropertyResourceBundle extends PropertyResourceBundle
	{
		EG_TPropertyResourceBundle(InputStream inp) throws IOException
		{
			super(inp);
		}

		public void setParent(ResourceBundle par)
		{
			super.setParent(par);
		}

		EG_TPropertyResourceBundle getParent()
		{
			// Within this class, setParent only receives findBundle results or null, so this cast
			// holds.
			return (EG_TPropertyResourceBundle)parent;
		}
	}

	private final static void debug(int level, String str)
	{
	}

	private InputStream loadPropertyStreamApplication(String name, String localeStr)
	{
		InputStream retval = null;
		File locF = null;
		// Open failures are ignored and the next root is tried.
		for (int i = 0; retval == null && i < iRoots.length; i++)
		{
			locF = new File(iRoots[i], name + localeStr + iExt);
			if (locF.exists())
			{
				try
				{
					retval = new FileInputStream(locF);
				}
				catch (Throwable e)
				{
				}
			}
		}
		return retval;
	}
}
