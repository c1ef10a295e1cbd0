package com.ralletor.bg.core.server.utl;

/**
  Strings as keys for cases sensitive environments. It is assured that string objects will be handled throughout.
*/
public class StringCompare implements Compare
{
  /**
   * Elements must be Strings, else ClassCastException. Ordering follows String.compareTo.
   */
  public boolean lessThan(Object l, Object r)
    { return ((String)l).compareTo((String)r) < 0; }

  public boolean lessThanOrEqual(Object l, Object r)
    { return ((String)l).compareTo((String)r) <= 0; }
}
