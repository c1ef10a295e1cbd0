/*
 * Checked exception thrown when human-readable input is malformed, for example when it has no end
 * tag.
 */
package com.ralletor.bg.core.server.bgtypes;

public class BG_EHRSyntaxError extends java.lang.Exception
{
  public BG_EHRSyntaxError(){}

  public BG_EHRSyntaxError(String s){super(s);}
}
