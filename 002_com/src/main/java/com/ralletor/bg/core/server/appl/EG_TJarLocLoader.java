package com.ralletor.bg.core.server.appl;

import java.util.Locale;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Default localization file loader. This loader uses the formalism as used for
 * Java property files, packed in a JAR archive.
 * 
 */
public class EG_TJarLocLoader
    implements
        EG_ILocResourceLoader
{
    private String iRoot;

    /**
     * @see com.ralletor.bg.core.server.appl.EG_ILocResourceLoader#SetProperties
     */
    public void SetProperties(Properties iniProps)
    {
        // This loader requires the following value:
        // - root = Resource name prefix for language files.

        iRoot = iniProps.getProperty("root"); //$NON-NLS-1$
    }

    /**
     * @see com.ralletor.bg.core.server.appl.EG_ILocResourceLoader#CreateLocalizationData
     */
    public PropertyResourceBundle CreateLocalizationData(Locale loc, String basename) throws Exception
    {
        // The root is prepended without a separator, e.g. "lang/" + "messages" gives
        // "lang/messages". Standard ResourceBundle lookup, default-locale fallback and caching
        // then apply.
        String resource = iRoot + basename;
        // If a class-based bundle matches the name, the cast throws ClassCastException.
        return (PropertyResourceBundle)ResourceBundle.getBundle(resource, loc);
    }
}
