/*
 * Declares the reading side that BG_IPackable.BG_UnPack uses. ReadObject reads whole values, and
 * BG_EException uses it for each of its three fields in turn; the Pull methods read single
 * primitives. Each unsigned Pull returns a wider Java type than its width, for example
 * PullBG_TUInt32 as long and PullBG_TUInt8 as short, so that its full range fits.
 */
package com.ralletor.bg.core.server.bgtypes;

public interface BG_IInputStream
{
  /**
   * helping function to get at the DataInputStream, to read "by hand".
   */

  java.io.DataInputStream GetDataInputStream();

  /**
   * reading of simple data
   */

  Object   ReadObject() throws java.io.IOException;

  long   PullBG_TUInt32() throws java.io.IOException;

  long   PullBG_TUInt64() throws java.io.IOException;

  int	PullBG_TUInt16() throws java.io.IOException;

  short PullBG_TUInt8() throws java.io.IOException;

  int	PullBG_TInt32() throws java.io.IOException;

  long	PullBG_TInt64() throws java.io.IOException;

  short PullBG_TInt16() throws java.io.IOException;

  byte	PullBG_TInt8() throws java.io.IOException;

  boolean PullBG_TBool() throws java.io.IOException;

  float	PullBG_TFloat() throws java.io.IOException;

  double PullBG_TDouble() throws java.io.IOException;

  void SetHashtableKeysIntern( boolean do_intern );

  void ExtractClassHeader(String name) throws java.io.IOException;

  void ExtractClassTrailer(String name) throws java.io.IOException;
}
