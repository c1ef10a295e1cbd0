/*
 * Parses the running JVM's "java.version" string into four numbers (version, major, minor and
 * build). validate reports whether that running version is at least the requested one, comparing
 * the four fields in order. The static flags at the end call validate once, at class load. Static
 * initializers run top to bottom, so stringVersion and loggedOnce are already set when those flags
 * are computed.
 */
package com.dorviza.webcenter.wfe.ui;

public class WCWF_TJavaVersion {

  private static boolean loggedOnce = false;
  public static String stringVersion = System.getProperty( "java.version" );
  
  public WCWF_TJavaVersion() {
  }
  
  public static boolean validate( int version, int major, int minor, int build ) {
    int length = stringVersion.length();
    int firstDot = stringVersion.indexOf(".");
    if( firstDot == -1 ) {
      firstDot = length;
    }
    int secondDot = stringVersion.indexOf( ".", firstDot + 1);
    if( secondDot == -1 ) {
      secondDot = length;
    }
    int underscoreIndex = stringVersion.indexOf( "_", secondDot +1);

    if( underscoreIndex == -1) {
      underscoreIndex = length;
    }

    // Tracing "1.6.0_24": the dots are at 1 and 3 and the underscore at 5, giving version 1, major
    // 6, minor 0 and build 24. If a separator is missing, its index is the string length and the
    // fields after it become 0.
    int javaVersion = Integer.parseInt( stringVersion.substring( 0, firstDot) );
    int javaMajor = firstDot < length ? Integer.parseInt( stringVersion.substring( firstDot + 1, secondDot) ) : 0;
    int javaMinor = secondDot < length ? Integer.parseInt( stringVersion.substring( secondDot + 1,underscoreIndex) ) : 0;
    // When the string has no build suffix, such as "1.7.0", the build defaults to 1.
    int javaBuild = 1;

    // The build is parsed only when at least one character follows the underscore.
    if( underscoreIndex < length - 1 ) {
      int end = length;
      try {
        int dashIndex = stringVersion.indexOf("-", underscoreIndex + 1 );
        // A suffix such as "24-b07" is cut at the dash, leaving build 24.
        if( dashIndex != -1 && dashIndex > underscoreIndex + 1) {
          end = dashIndex;
        } 
        javaBuild = Integer.parseInt(stringVersion.substring(underscoreIndex + 1, end));
      }catch( NumberFormatException e ){
        System.out.println( "Failed to find build number in: " + stringVersion.substring(underscoreIndex + 1, end));
      }
    }
    // The parsed version is printed only on the first call, even though each static flag calls
    // this method.
    if( !loggedOnce ) {
      System.out.println( "Java version " + stringVersion + " (" + javaVersion + ", " + javaMajor + ", " + javaMinor + ", " + javaBuild + ")");
      loggedOnce = true;
    }

    // The first field that differs decides the result. For example, validate(1,5,0,28) on 1.6.0_03
    // is true because major 5 is below 6, whatever the build.
    if( version < javaVersion ) {
      return true;
    }
    if( version > javaVersion ) {
        return false;
    }

    if( major < javaMajor ) {
      return true;
    }
    if( major > javaMajor ) {
      return false;
    }
    if( minor < javaMinor ) {
      return true;
    }
    if( minor > javaMinor ) {
        return false;
    }
    // The build comparison is inclusive, so an equal build counts as satisfied.
    if( build <= javaBuild ) {
      return true;
    }
    return false;
  }
  
  public final static boolean isJava2 = validate( 1, 2, 0, 0 );
  public final static boolean isJava14 = validate( 1, 4, 0, 0 );
  public final static boolean isJava141 = validate( 1, 4, 1, 0 );
  public final static boolean isJava15 = validate( 1, 5, 0, 0);
  public final static boolean isJava16 = validate( 1, 6, 0, 0);

  public final static boolean isJava15028 = validate( 1, 5, 0, 28);
  public final static boolean isJava16024 = validate( 1, 6, 0, 24);
  public final static boolean isJava16022 = validate( 1, 6, 0, 22 );
  public final static boolean isJava17007 = validate( 1, 7, 0, 7);



}
