package com.ralletor.bg.core.server.ui.general.preferences;

import java.util.EventListener;

/**
 * For a cleared key inNewVal is null; inOldVal is null when the key had no stored value.
 */
public interface PL_IPreferenceListener extends EventListener
{
	/**
	 * This will be called whenever a preference has been saved or cleared.
	 */
	public void preferenceChanged(String inKey, Object inNewVal, Object inOldVal);
}
