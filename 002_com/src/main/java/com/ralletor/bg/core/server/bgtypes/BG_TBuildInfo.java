package com.ralletor.bg.core.server.bgtypes;

/**
 * The version of this client build, as the manifest of the jar it was loaded from states it
 * (Specification-Version: the major version, Implementation-Version: the build number).
 * Without a manifest entry the answer is "?.?", as BG_TUtils.BuildNumber answers without its library.
 */
public final class BG_TBuildInfo
{
	private static final String sUnknown = "?.?";

	private BG_TBuildInfo()
	{}

	public static String GetBuildNumber()
	{
		// getPackage can return null, and both version attributes are null when the manifest lacks
		// them; either case answers sUnknown.
		Package pkg = BG_TBuildInfo.class.getPackage();
		String retval = ( pkg == null ) ? null : pkg.getImplementationVersion();
		return ( retval == null ) ? sUnknown : retval;
	}

	public static String GetMajorVersion()
	{
		Package pkg = BG_TBuildInfo.class.getPackage();
		String retval = ( pkg == null ) ? null : pkg.getSpecificationVersion();
		return ( retval == null ) ? sUnknown : retval;
	}
}
