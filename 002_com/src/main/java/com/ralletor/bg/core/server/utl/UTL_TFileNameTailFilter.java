package com.ralletor.bg.core.server.utl;

import java.io.File;
import java.io.FilenameFilter;

/** A basic tail filter for file names. */
public class UTL_TFileNameTailFilter implements FilenameFilter
{

// Interface
/**
  Get the tail to be validated.
*/
  public String GetTail()
    { return iTail; }

/**
  Set the tail to be validated.
*/
  public void SetTail(String aTail)
    { iTail = aTail; }

/**
  Set case ignore option.
*/
  public void SetIgnoreCase(boolean aIgnoreCase)
    { iIgnoreCase = aIgnoreCase; }

/**
  Check the tail of the string.
*/
 public boolean accept(File aDir, String aFileName)
   { int len = iTail.length();
     // A name shorter than the tail gives a negative offset, and regionMatches returns false.
     // Example: tail ".log" accepts "app.LOG" when case is ignored.
     return iTail.regionMatches(iIgnoreCase, 0, aFileName, aFileName.length() - len, len);
   }

// Attributes
  private String iTail;
  private boolean iIgnoreCase;

// Construction
  public UTL_TFileNameTailFilter(String aTail, boolean aIgnoreCase)
    { iTail = aTail;
      iIgnoreCase = aIgnoreCase;
    }

  /**
   * Case is ignored unless requested otherwise.
   */
  public UTL_TFileNameTailFilter(String aTail)
    { this(aTail, true); }
}
