/*
 * Exposes native license functions as static Java methods: each public method first ensures the
 * native libraries are loaded, then forwards its arguments to the private native method named with
 * an added n prefix. Loading is attempted once, tracked by one shared static flag.
 */
package com.ralletor.bg.core.base.flex.flexjni;

public class FlexJni {
	/**
	 * Set once loading has been attempted, whether or not it succeeded; never reset.
	 */
	private static boolean sDLLLoaded = false;

	private FlexJni() {
	}

	public static long flex_init() {
		LoadLibrary();
		return nflex_init();
	}

	public static long flex_initEx(int inMode) {
		LoadLibrary();
		return nflex_initEx(inMode);
	}

	public static void flex_exit() {
		LoadLibrary();
		nflex_exit();
	}

	public static int flex_info(String feature) {
		LoadLibrary();
		return nflex_info(feature);
	}

	public static int flex_numberlicenses(String feature) {
		LoadLibrary();
		return nflex_numberlicenses(feature);
	}

	public static void flex_alloc(String feature) {
		LoadLibrary();
		nflex_alloc(feature);

	}

	public static void flex_free(String feature) {
		LoadLibrary();
		nflex_free(feature);
	}

	public static void flex_set_location(String licenseserver) {
		LoadLibrary();
		nflex_set_location(licenseserver);
	}

	/**
	 * When free is true and a string came back, the feature is freed right after the read; a null
	 * result leaves it as it was.
	 */
	public static String flex_vendorstring(String feature, boolean free) {
		LoadLibrary();
		String retval = nflex_vendorstring(feature);
		if (free) {
			if (retval != null) {
				nflex_free(feature);
			}
		}
		return retval;
	}

	private static void LoadLibrary() {
		// The unlocked check skips the lock after the first call; the second check inside the lock
		// stops two threads from both loading.
		if(sDLLLoaded) return; 
		synchronized(FlexJni.class) {
			if(sDLLLoaded) return;
			try {
			System.loadLibrary("flex");
			} catch (Throwable e) {e.printStackTrace();}
				
			try {
			System.loadLibrary("flexjni");
			} catch (Throwable e) {e.printStackTrace();} finally {
				// Set in finally, so a failed load is only printed and never retried; later native
				// calls then throw UnsatisfiedLinkError.
				sDLLLoaded = true;
			}
		}
	}
	
	private static native long nflex_init();

	private static native long nflex_initEx(int inMode);

	private static native void nflex_exit();

	private static native int nflex_info(String feature);

	private static native int nflex_numberlicenses(String feature);

	/**
	 * The public wrappers drop the int results of alloc and free.
	 */
	private static native int nflex_alloc(String feature);

	private static native int nflex_free(String feature);

	private static native void nflex_set_location(String licenseserver);

	private static native String nflex_vendorstring(String feature);

}
