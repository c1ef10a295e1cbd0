/*
 * Reads the operating system name and version once, at class load, into constant flags; a missing
 * property reads as an empty string, so every flag is then false.
 */
package com.ralletor.bg.core.server.ui.general;

/**
 * What the running system is, for the look and feel decisions of the toolkit.
 */
public class BG_TSystem {
	private static final String sOSName = System.getProperty("os.name", "");
	private static final String sOSVersion = System.getProperty("os.version", "");

	public static final boolean MAC_OS_X = sOSName.startsWith("Mac OS X");
	public static final boolean TIGER = MAC_OS_X && sOSVersion.startsWith("10.4");
	public static final boolean LEOPARD = MAC_OS_X && sOSVersion.startsWith("10.5");
	public static final boolean SNOW_LEOPARD = MAC_OS_X && sOSVersion.startsWith("10.6");
	public static final boolean WINDOWS_7 = sOSName.equals("Windows 7");
	public static final boolean WINDOWS_8 = sOSName.startsWith("Windows 8");
	/**
	 * An unset property counts as Quartz on; only the exact text "false" turns it off.
	 */
	public static final boolean QUARTZ_RENDERING = MAC_OS_X && !"false".equals(System.getProperty("apple.awt.graphics.UseQuartz"));
}
