/*
 * Gathers static helpers for the server process: several wrap calls into a native library that
 * LoadDLL tries to load at most once, others query license data through reflection, detect a Mac
 * OS runtime, work out the installation root from the class path, encode strings for URIs and open
 * class-path resources. Most methods catch every Throwable, print its stack trace and return a
 * sentinel value instead of throwing, so callers must check for results such as -1, null or false.
 * Build number, product tree name and Mac state are computed once and then cached in static
 * fields.
 */
package com.ralletor.bg.core.server.bgtypes;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.UUID;

/**
 * Abstract with only a private constructor, so the class can be neither instantiated nor
 * subclassed from outside; every method is static.
 */
public abstract class BG_TUtils
{
	/*****************************************************************
	 * private constructor
	 */
	private BG_TUtils()
	{}


	/*****************************************************************
	 * Process ID
	 */
	public static int ProcessID()
	{
		// If the library failed to load, the native call throws UnsatisfiedLinkError, which is
		// caught here so the method returns -1.
		LoadDLL();

		int retval = -1;

		try
		{
			retval = nProcessID();
		}
		catch( Throwable e )
		{
			e.printStackTrace();
		}

		return retval;
	}
		private static native int nProcessID();

	/*****************************************************************
	 * Copy a file
	 */
	public static String CopyFile( File src, File dst, boolean failIfExists )
	{
		LoadDLL();

		String retval = null;

		try
		{
			// Canonical paths are resolved first; an IOException there, like any native failure,
			// becomes the returned text, using toString when the message is null.
			String srcF = src.getCanonicalPath();
			String dstF = dst.getCanonicalPath();

			retval = nCopyFile( srcF, dstF, failIfExists );
		}
		catch( Throwable e )
		{
			e.printStackTrace();
			retval = e.getMessage();
			if( retval == null )
				retval = e.toString();
		}

		return retval;
	}

	/**
	 * Same as the File variant, but the paths reach the native side unchanged, without
	 * canonicalizing.
	 */
	public static String CopyFile( String src, String dst, boolean failIfExists )
	{
		LoadDLL();

		String retval = null;

		try
		{
			retval = nCopyFile( src, dst, failIfExists );
		}
		catch( Throwable e )
		{
			e.printStackTrace();
			retval = e.getMessage();
			if( retval == null )
				retval = e.toString();
		}

		return retval;
	}

		private static native String nCopyFile( String srcf, String dstf, boolean failIfExists );

	/*****************************************************************
	 * Dump threads
	 */
	private static void DumpThreads()
	{
		// Errors from the native call, including a library that did not load, are printed and
		// swallowed.
		LoadDLL();

		try
		{
			nRaise( 21 );
		}
		catch( Throwable e )
		{
			e.printStackTrace();
		}

	}

		private static native void nRaise( int signal );


	/*****************************************************************
	 * Build number
	 */
	private static String sBuildNumber = null;
    private static final Object sBuildNumberLock = new Object();
	public static String BuildNumber()
	{
		// Double-checked lazy load: the unlocked test skips the lock once a value exists, and the
		// locked re-test keeps two threads from both calling native code. A failure caches "?.?",
		// so the native call is not retried.
		if( sBuildNumber == null )
		{
            synchronized( sBuildNumberLock )
            {
                if( sBuildNumber == null )
                {
		            LoadDLL();
		            try
		            {
			            sBuildNumber = nBuildNumber();
		            }
		            catch( Throwable e )
		            {
			            e.printStackTrace();
			            sBuildNumber = "?.?";
		            }			
                }
            }
		}

		return sBuildNumber;
	}

	private static native String nBuildNumber();


	/*****************************************************************
	 * Product tree name
	 */
	private static String sProductTreeName = null;
    private static final Object sProductTreeNameLock = new Object();
	public static String ProductTreeName()
	{
		// Same lazy pattern as BuildNumber, caching "?" when the native call fails.
		if( sProductTreeName == null )
		{
            synchronized( sProductTreeNameLock )
            {
                if( sProductTreeName == null )
                {
		            LoadDLL();
		            try
		            {
			            sProductTreeName = nProductTreeName();
		            }
		            catch( Throwable e )
		            {
			            e.printStackTrace();
			            sProductTreeName = "?";
		            }			
                }
            }
		}

		return sProductTreeName;
	}

	private static native String nProductTreeName();


	/*****************************************************************
	 * Flex
	 */
	private static final String sFlexJniClass = "com.ralletor.bg.core.base.flex.flexjni.FlexJni";
	private static final Object sFlexJniLock = new Object();
	/**
	 * Looks the license class up by name on each call and invokes its static flex_init, flex_info
	 * and flex_exit in that order while holding sFlexJniLock, which all three license helpers
	 * share so their init/exit pairs do not interleave. Returns true only when flex_info yields 0;
	 * a missing class or any error leaves -1 and gives false, and an exception after flex_init
	 * skips flex_exit.
	 */
	public static boolean FlexInfo( final String feature )
	{
        int rt = -1;
        synchronized( sFlexJniLock )
        {
		    try
		    {
			    Class flexJni = Class.forName( sFlexJniClass );

			    Method m = flexJni.getMethod( "flex_init", new Class[] {} );
			    // The class object is passed as the target, which Method.invoke ignores for a
			    // static method.
			    m.invoke( flexJni, new Object[] {} );

			    m = flexJni.getMethod( "flex_info", new Class[] { String.class } );
                rt = ((Integer)m.invoke( flexJni, new Object[] { feature } )).intValue();

			    m = flexJni.getMethod( "flex_exit", new Class[] {} );
			    m.invoke( flexJni, new Object[] {} );
		    }
		    catch( Throwable t )
		    {
			    t.printStackTrace();
		    }
            return rt == 0;
        }
	}

	/**
	 * Same init, query, exit sequence as FlexInfo, calling flex_numberlicenses; returns 0 when
	 * anything fails.
	 */
	public static int FlexNumber( final String feature )
	{
        int retval = 0;
        synchronized( sFlexJniLock )
        {
            try
            {
			    Class flexJni = Class.forName( sFlexJniClass );

			    Method m = flexJni.getMethod( "flex_init", new Class[] {} );
			    m.invoke( flexJni, new Object[] {} );

			    m = flexJni.getMethod( "flex_numberlicenses", new Class[] { String.class } );
                retval = ((Integer)m.invoke( flexJni, new Object[] { feature } )).intValue();

			    m = flexJni.getMethod( "flex_exit", new Class[] {} );
			    m.invoke( flexJni, new Object[] {} );
            }
            catch( Throwable t )
            {
                t.printStackTrace();
            }
        }

        return retval;
	}

	/**
	 * Same sequence with flex_vendorstring, passing true as its second argument; returns null when
	 * anything fails.
	 */
	public static String FlexVendorString( final String feature )
	{
        String retval = null;
        synchronized( sFlexJniLock )
        {
		    try
		    {
			    Class flexJni = Class.forName( sFlexJniClass );

			    Method m = flexJni.getMethod( "flex_init", new Class[] {} );
			    m.invoke( flexJni, new Object[] {} );

			    m = flexJni.getMethod( "flex_vendorstring", new Class[] { String.class, boolean.class } );
                retval = (String)m.invoke( flexJni, new Object[] { feature, Boolean.TRUE } );

			    m = flexJni.getMethod( "flex_exit", new Class[] {} );
			    m.invoke( flexJni, new Object[] {} );
		    }
		    catch( Throwable t )
		    {
			    t.printStackTrace();
		    }
        }

        return retval;
	}


	/*****************************************************************
	 * Unique key
	 */
	public static String UniqueID()
	{
		// Random UUID in its 36-character hyphenated text form.
		UUID retval = UUID.randomUUID();
		return retval.toString();
	}

	/*****************************************************************
	 * Native library loading
	 */
	private static boolean sDLLLoaded = false;
	/**
	 * Tries System.loadLibrary once: the flag is set in the finally block even when loading fails,
	 * so later calls return at once and each native wrapper then fails inside its own catch. On
	 * failure the system properties, including java.library.path, are dumped to stderr before the
	 * stack trace.
	 */
	static void LoadDLL()
	{
		if( sDLLLoaded )
			return;

		synchronized( BG_TUtils.class )
		{
			if( !sDLLLoaded )
			{
				try
				{
					System.loadLibrary( "bgtypesjbltin" );
				}
				catch( Throwable e )
				{
					PrintSystemProperties( System.err );
					e.printStackTrace();
				}
				finally
				{
					sDLLLoaded = true;
				}			
			}
		}
		
	}

	/**
	 * Prints every system property as "key   :   value" in the table's enumeration order, which is
	 * unspecified, between a header and a separator line.
	 */
	public static void PrintSystemProperties( PrintStream pr )
	{
		pr.println( "System properties:" );
		Properties p = System.getProperties();
		Enumeration en = p.keys();
		while( en.hasMoreElements() )
		{
			Object k = en.nextElement();
			Object v = p.get( k );
			pr.print( k.toString() );
			pr.print("   :   ");
			pr.println( v.toString() );
		}
		pr.println( "==================" );
	}

	
	/*****************************************************************
	 * MAC OS
	 */
	private static short sMacState = -1;
	/**
	 * sMacState is -1 until probed, then 0 for not Mac, 1 when only the MRJ class loads (classic)
	 * and 2 when the eawt class loads (X). The probe runs once under the class monitor, and the
	 * version line is printed only on that first probe when a Mac is found.
	 */
	public static synchronized boolean RunningOnMac()
	{
		if ( sMacState < 0 )
		{
			try
			{
				Class c = Class.forName( "com.apple.eawt.ApplicationEvent" );
				if( c != null )
				{
					sMacState = 2;
				}
			}
			catch( Throwable e )
			{
				sMacState = 0;
			}

			// The classic probe runs only when the eawt class was not found, so a runtime with
			// both classes counts as X.
			if( sMacState < 2 )
			{
				try
				{
					Class c = Class.forName( "com.apple.mrj.MRJApplicationUtils" );
					if( c != null )
					{
						sMacState = 1;
					}
				}
				catch( Throwable e )
				{
					sMacState = 0;
				}
			}

			if( sMacState > 0 )
			{
				String version = System.getProperty( "java.vm.version" );

				if( version == null )
					version = System.getProperty( "java.version" );

				if( version == null )
					version = "??";

				System.out.println( "Running on Mac OS " + (sMacState<2 ? "classic" : "X") + " java version:" + version );
			}
		}

		return sMacState > 0;
	}

	/**
	 * Synchronized on the same class monitor as RunningOnMac, so the nested call re-enters the
	 * lock rather than blocking.
	 */
	public static synchronized boolean RunningOnMac9()
	{
		if ( sMacState < 0 )
		{
			RunningOnMac();
		}

		return sMacState == 1;
	}

	public static synchronized boolean RunningOnMacX()
	{
		if ( sMacState < 0 )
		{
			RunningOnMac();
		}

		return sMacState >= 2;
	}

	
	/*****************************************************************
	 * Calculates bg_root from the class path
	 */
	private static boolean IsJava2()
	{
		boolean java2 = false;
		String jversion = System.getProperty( "java.specification.version" );
		if( jversion != null )
		{
			try
			{
				int ver = Integer.parseInt( jversion.substring( 2, 3 ) );
				if( ver > 1 )
					java2 = true;

			} catch( Throwable t ) { ; }
		}

		jversion = System.getProperty( "java.vm.version" );
		if( !java2 && jversion != null )
		{
			try
			{
				int ver = Integer.parseInt( jversion.substring( 2, 3 ) );
				if( ver > 1 )
					java2 = true;

			} catch( Throwable t ) { ; }
		}

		return java2;
	}

	/**
	 * A set bg.cp property is used directly; otherwise the class path is split on the path
	 * separator and the first entry is taken when jarFile is null or IsJava2 holds, else the first
	 * entry containing jarFile as a substring. A directory entry yields its parent and a file
	 * entry its grandparent, e.g. "/opt/bg/lib/bg.jar" gives "/opt/bg" and the directory
	 * "/opt/bg/classes" also gives "/opt/bg". Returns null when no entry matches or the path has
	 * too few parent levels.
	 */
	public static String CalcRoot( String jarFile )
	{
		String retval = null;

		// the "bg.cp" property overrides the class path lookup

		String token = System.getProperty( "bg.cp" );
		boolean found = true;

		if( token == null )
		{
			found = false;
			String classpath = System.getProperty( "java.class.path" );

			StringTokenizer st = new StringTokenizer( classpath, System.getProperty( "path.separator" ) );
			boolean isJava2 = IsJava2();

			while( !found && st.hasMoreTokens() )
			{
				token = st.nextToken();
				if( jarFile == null )
				{
					found = true;
				}
				else if ( isJava2 )
				{
					// on Java 2 the first class path entry is taken
					found = true;
				}
				else
				{
					if( token.lastIndexOf( jarFile ) != -1 )
						found = true;
				}
			}
		}

		if( found )
		{
			try
			{
				File f = new File( token );

				try
				{
					// Canonicalizing resolves links and relative parts before parents are taken;
					// if it fails the raw entry is used.
					f = new File( f.getCanonicalPath() );
				} catch( Throwable e ) { e.printStackTrace(); }

				if( f.isDirectory() )
					retval = f.getParent();
				else
				{
					retval = new File( f.getParent() ).getParent();
				}
			}
			catch( Throwable e )
			{
				e.printStackTrace();
			}
		}

		return retval;
	}


	/*****************************************************************
	 * Get local host name.
	 */
	public static String HostName()
	{
		// Returns null when the local host name cannot be resolved.
		String retval = null;
		
		try
		{
			retval = InetAddress.getLocalHost().getHostName();
		}
		catch( Throwable t )
		{
			t.printStackTrace();
		}

		return retval;
	}
	

	/*****************************************************************
	 * SetFileAttribute( File f, [ 5: readonly | 6: hidden ], boolean value )
	 */
	public static final short FILE_ATTRIBUTE_READONLY            = 5;
	public static final short FILE_ATTRIBUTE_HIDDEN              = 6;

	/**
	 * Returns false on any failure, including a library that did not load or a path that cannot be
	 * canonicalized.
	 */
	public static boolean SetFileAttribute( File f, short att, boolean v )
	{
		LoadDLL();

		boolean retval = false;

		try
		{
			String srcF = f.getCanonicalPath();
			retval = nSetFileAttribute( srcF, att, v );
		}
		catch( Throwable e )
		{
			e.printStackTrace();
		}

		return retval;
	}

		private static native boolean nSetFileAttribute( String path, short attribute, boolean value );
	
	
	/*****************************************************************
	 * CreateDirectoryEx( File dir, File templ )
	 */
	public static int CreateDirectoryEx( File dir, File templ )
	{
		LoadDLL();

		int retval = -1;

		try
		{
			if( templ.exists() )
			{
				String srcF = dir.getCanonicalPath();
				String tplF = templ.getCanonicalPath();

				if( !dir.exists() )
					retval = nCreateDirectoryEx( srcF, tplF );
				else
					retval = nApplyAttributes( srcF, tplF );
			}
			else
				retval = -2;
		}
		catch( Throwable e )
		{
			e.printStackTrace();
		}

		return retval;
	}

		private static native int nCreateDirectoryEx( String dirPath, String templatePath );
		private static native int nApplyAttributes( String dirPath, String templatePath );


	/*****************************************************************
	 * RFC 2396 support
	 */
	public static String EncodeRFC2396( String st )
	{
		if( st == null )
			return null;

		StringBuffer retval = new StringBuffer( st.length() + 20 );
		boolean cnv = false;
		char[] charArr = new char[1];

		for( int i = 0; i < st.length(); ++i )
		{
			char ch = st.charAt( i );

			if ( (ch >= '0' && ch <= '9')
				 || (ch >= 'a' && ch <= 'z')
				 || (ch >= 'A' && ch <= 'Z')
				 || ch == '!'
				 || ch == '-'
				 || ch == '_'
				 || ch == '.'
				 || ch == '~'
				 || ch == '*'
				 || ch == '\''
				 || ch == '('
				 || ch == ')'
				 || ch == ','
				 || ch == ';'
				 || ch == ':'
				 || ch == '$'
				 || ch == '&'
				 || ch == '+'
				 || ch == '='
				 || ch == '?'
				 || ch == '/'
				 || ch == '['
				 || ch == ']'
				 || ch == '@'
				) 
			{
				retval.append( ch );
			}
			else
			{
				cnv = true;
				try
				{
					charArr[0] = ch;

					// An encoding error is printed and the character then adds nothing to the
					// output.
					byte[] bytes = ( new String( charArr ) ).getBytes( "UTF8" );

					for( int j = 0; j < bytes.length; ++j )
					{
						retval.append('%');
						// escapes always need two hex digits
						if( ( bytes[j] & 0xFF ) < 0x10 )
							retval.append( '0' );
						retval.append( Integer.toHexString( bytes[j] & 0xFF ) );
					}
				}
				catch( Exception e )
				{
					e.printStackTrace();
				}
			}
		}

		return cnv ? retval.toString() : st;
	}
	

	/**
	 * GetResource
	 */
	public static InputStream GetResource( ClassLoader ldr, String resource, String verbose ) throws Exception
	{
		InputStream retval = null;

		URL u = null;

		if( ldr == null )
		{
			u = ClassLoader.getSystemResource( resource );
		}
		else
		{
			u = ldr.getResource( resource );
			if( u == null )
				u = ClassLoader.getSystemResource( resource );
		}

		if( u != null )
		{
			if( verbose != null )
				System.out.println( verbose + u );
			
			URLConnection c = u.openConnection();
			retval = c.getInputStream();
		}

		return retval;
	}


}
