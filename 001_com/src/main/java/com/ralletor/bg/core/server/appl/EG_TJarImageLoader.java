package com.ralletor.bg.core.server.appl;

import java.util.Properties;

/**
 * Locator for images that are loaded as class path resources,
 * e.g. from a jar file.
 * <p>
 * Properties :
 * <pre>
 * root      --  prefix prepended to every image name
 * extension --  semi-colon separated list of extensions, e.g. '.gif;.jpg'
 * postfix   --  (optional) postfix appended to the image name
 * </pre>
 * The image is looked up as root + name + ext, then as
 * root + name + postfix + ext, and finally as root + name.
 */

public class EG_TJarImageLoader implements EG_IImageResourceLoader
{

	// prefix for the resources on the classpath
	private String iRoot;
	// the list of extensions that are valid
	private String[] iExts;
	// platform specific flavour
	private String iPostFix;
	
	/**
	* Reads the root, extension and postfix properties.
	*
	* @param  p the loader properties
	*
	*/
	@Override
	public void SetProperties(Properties p)
	{
		// An unset root would be concatenated as the text "null".
		iRoot = p.getProperty("root");
		String exts = p.getProperty("extension");
		
		iPostFix = p.getProperty("postfix");

		// A missing extension property throws here. Empty entries such as ".gif;;.jpg" are
		// skipped.
		java.util.StringTokenizer st = new java.util.StringTokenizer(
				exts,
				";"
				);
		
		java.util.ArrayList rts = new java.util.ArrayList(5);
		while (st.hasMoreTokens())
		{
			rts.add(st.nextToken());
		}

		iExts = (String[]) rts.toArray(new String[rts.size()]);
	}

	/**	Returns the image with the given name, or null if none is found.
	  */
	@Override
	public java.awt.Image CreateImage(String name) throws Exception
	{
		// find image -- cycle through the extensions;
		// name + ext in this order
		java.awt.Image retval = null;

		// search for the extension on the non-postfixed name
		for( int i=0 ; retval==null && i<iExts.length ; i++ )
			retval = FindImage (iRoot + name + iExts[ i ]) ;

		// search for the extension on the platform-postfixed name
		if( retval==null && iPostFix!=null )
		{
		    // For example, root "img/", name "ok", extension ".gif;.jpg" and postfix "_w" try
		    // img/ok.gif, img/ok.jpg, img/ok_w.gif, img/ok_w.jpg and then img/ok.
		    String platformName = name + iPostFix ;
			for( int j=0 ; retval==null && j<iExts.length ; j++ )
				retval = FindImage (iRoot + platformName + iExts[ j ]) ;
		}

		// fall back to the name as given
		if( retval== null)
			retval = FindImage (iRoot + name);

		return retval ;
	}

	/**
	* Loads the image from the given class path resource.
	*
	* @param  rssn the resource name
	*
	* @return the image, or null if the resource is not found
	*
	* @exception Exception Exception
	*/
	private java.awt.Image FindImage( String rssn) throws Exception
	{
		java.lang.ClassLoader ldr = getClass().getClassLoader() ;
		java.net.URL u = null ;
		// A null class loader denotes the bootstrap loader, so only the system loader is asked.
		if (ldr == null)
		{
		  u = java.lang.ClassLoader.getSystemResource(rssn);
		}
		else
		{
		  u = ldr.getResource(rssn);
		  if (u == null)
			  u = java.lang.ClassLoader.getSystemResource(rssn);
		}

		// Only the existence of the resource is checked. The returned image may still fail to
		// decode later.
		return u != null ? java.awt.Toolkit.getDefaultToolkit().createImage(u)
						 : null;
	}
}
