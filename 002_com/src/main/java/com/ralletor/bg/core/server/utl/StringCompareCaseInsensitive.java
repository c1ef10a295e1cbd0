package com.ralletor.bg.core.server.utl;

/**
  Strings as keys for cases insensitive environments. It is assured that string objects will be handled throughout.
*/
public class StringCompareCaseInsensitive implements Compare
{
  /**
   * Elements must be Strings. Ordering ignores case, so "a" and "A" compare as equal.
   */
  public boolean lessThan(Object l, Object r)
    { return String.CASE_INSENSITIVE_ORDER.compare((String)l, (String)r) < 0; }

  public boolean lessThanOrEqual(Object l, Object r)
    { return String.CASE_INSENSITIVE_ORDER.compare((String)l, (String)r) <= 0; }
}
