package com.ralletor.bg.core.server.appl;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.StringTokenizer;

/**
 * Default localization file loader. This loader uses the formalism as used for
 * Java property files.
 * 
 */
public class EG_TFileLocLoader
    implements
        EG_ILocResourceLoader
{
    private EG_TResourceBundle iRB = null;

    /**
     * @see com.ralletor.bg.core.server.appl.EG_ILocResourceLoader#SetProperties
     */
    public void SetProperties(Properties iniProps)
    {
        // This loader requires the following value:
        // - root = Directories to look for language files; separator char is
        // ';'.

        String roots = iniProps.getProperty("root"); //$NON-NLS-1$

        StringTokenizer st = new StringTokenizer(roots, ";"); //$NON-NLS-1$

        ArrayList rts = new ArrayList(5);
        while (st.hasMoreTokens())
        {
            File dir = new File(st.nextToken());
            if (dir.exists() && dir.isDirectory())
            {
                rts.add(dir);
            }
        }
        // Only directories that exist now are passed on, so the bundle reader sees a fixed list
        // until SetProperties runs again.
        iRB = new EG_TResourceBundle((File[])rts.toArray(new File[rts.size()]), ".properties"); //$NON-NLS-1$
    }

    /**
     * @see com.ralletor.bg.core.server.appl.EG_ILocResourceLoader#CreateLocalizationData
     */
    public PropertyResourceBundle CreateLocalizationData(Locale loc, String basename) throws Exception
    {
        // SetProperties must have run first, since iRB is null before. A MissingResourceException
        // from the bundle reader propagates to the caller.
        return iRB.getBundle(basename, loc);
    }
}
