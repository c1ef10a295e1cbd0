package com.ralletor.bg.core.server.appl;

import java.util.Locale;
import java.util.Properties;
import java.util.PropertyResourceBundle;

/**
 * Interface to be implemented by localization data loaders for the application
 * properties.
 *
 */
public interface EG_ILocResourceLoader
{
	/**
	 * Set properties for the subsequent resource load actions.
	 * 
	 * @param iniProps
	 *            Properties to be used from now on. Must not be
	 *            <code>null</code>.
	 */
	public void SetProperties(Properties iniProps);

	/**
	 * Load the language file for the requested localization.
	 * 
	 * @param loc
	 *            Requested localization. Cannot be null.
	 * @param basename
	 *            Base name of the resource file.
	 * 
	 * @return The resource file for the requested localization.
	 * @throws Exception
	 *             When the localization data cannot be loaded.
	 */
	PropertyResourceBundle CreateLocalizationData(Locale loc, String basename) throws Exception;
}
