/*
 * Builds URLClassLoaders over files under a "classes" directory, or "classes_dbg" when that is
 * absent, beneath a root that BG_TUtils.CalcRoot derives from a reference string.
 * MakeClassLoaderForList takes the file names as a semicolon-separated list.
 * MakeClassLoaderForPattern takes every directory entry whose whole name matches a regex. Both
 * return null when the root or the directory is missing. Both use the given parent loader when it
 * is non-null and the default parent otherwise.
 */
package com.dorviza.utl.cloader;

import com.ralletor.bg.core.server.bgtypes.BG_TUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class EG_TClassLoaderFac
{
  /**
   * The private constructor plus the abstract modifier mean the class is used only through its
   * static methods.
   */
  private EG_TClassLoaderFac()
  { // prevents instantiation
  }

  public static ClassLoader
    MakeClassLoaderForList( String ref, String jars, ClassLoader parent )
    throws Exception
  {
    ClassLoader retval = null;

    final String root = BG_TUtils.CalcRoot(ref);
    if ( root != null )
    {
      File classesDir = new File(root,"classes");
      if ( !classesDir.exists() )
      {
        classesDir = new File(root,"classes_dbg");
      }

      if ( classesDir.exists() )
      {
        // For example, "a.jar;b.jar" gives two URLs under classesDir, in that order; a name is not
        // checked for existence before it becomes a URL.
        String[] jarfs = jars.split(";");
        URL[] urls = new URL[jarfs.length];
        for( int i = 0; i < jarfs.length; i++ ) {
          File f = new File(classesDir,jarfs[i]);
          urls[i] = f.toURL();
        }
        if( parent == null )
          retval = new URLClassLoader(urls);
        else
          retval = new URLClassLoader(urls,parent);
      }
      else
        System.out.println("EG_TClassLoaderFac:dir not found:"+classesDir);
    }
    else
      System.out.println("EG_TClassLoaderFac:root:not found");

    return retval;
  }

  public static ClassLoader
    MakeClassLoaderForPattern( String ref, String pat, ClassLoader parent )
    throws Exception
  {
    ClassLoader retval = null;

    final String root = BG_TUtils.CalcRoot(ref);
    if ( root != null )
    {
      File classesDir = new File(root,"classes");
      if ( !classesDir.exists() )
      {
        classesDir = new File(root,"classes_dbg");
      }

      if ( classesDir.exists() )
      {
        // File.listFiles returns null when classesDir cannot be listed, and then retval stays
        // null; no matching names give a loader with zero URLs.
        File[] files = ListFiles(classesDir,pat);
        if( files != null )
        {
          URL[] jars = new URL[files.length];
          for( int i = 0; i < files.length; i++ )
          {
            jars[i] = files[i].toURL();
          }
          if( parent == null )
            retval = new URLClassLoader(jars);
          else
            retval = new URLClassLoader(jars,parent);
        }
      }
    }

    return retval;
  }

  private static File[]
    ListFiles(File dir, String pat)
  {
    return dir.listFiles(new TFNFilter(pat));
  }

  private static class TFNFilter implements FilenameFilter
  {
    private Pattern iPat;
    private Matcher iMat;

    TFNFilter(String pat)
    {
      iPat = Pattern.compile(pat);
    }

    public boolean
      accept(File dir, String nam)
    {
      // One Matcher is created on the first name and reset for each later one, and matches() tests
      // the whole name, so ".*\\.jar" accepts "x.jar" but not "x.jar.bak".
      if( iMat == null )
        iMat = iPat.matcher(nam);
      else
        iMat.reset(nam);
      return iMat.matches();
    }
  }
}
