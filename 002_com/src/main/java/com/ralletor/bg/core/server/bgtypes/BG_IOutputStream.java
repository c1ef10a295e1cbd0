/*
 * Declares the writing side that BG_IPackable.BG_Pack uses, with Push methods that take the same
 * Java types as the matching Pull methods of BG_IInputStream, such as PushBG_TUInt32 taking a
 * long.
 */
package com.ralletor.bg.core.server.bgtypes;

import java.io.DataOutputStream;

public interface BG_IOutputStream
{
  /**
   * helping function to get at the DataOutputStream, to write "by hand".
   */

  DataOutputStream GetDataOutputStream();

  /**
   * writing of simple data
   */

  void    WriteObject(Object obj) throws java.io.IOException;

  /**
   * Value of arbitrary type: this call comes before WriteObject and is paired with
   * WriteBG_TAnyPostfix after it, as in BG_EException.BG_Pack.
   */
  void	  WriteBG_TAnyPrefix(Object obj) throws java.io.IOException;

  void    WriteBG_TAnyPostfix() throws java.io.IOException;

  void    PushBG_TUInt32(long t) throws java.io.IOException;

  void    PushBG_TUInt16(int t) throws java.io.IOException;

  void    PushBG_TUInt8(short t) throws java.io.IOException;

  void    PushBG_TInt32(int t) throws java.io.IOException;

  void    PushBG_TInt16(short t) throws java.io.IOException;

  void    PushBG_TInt8(byte t) throws java.io.IOException;

  void    PushBG_TBool(boolean t) throws java.io.IOException;

  void    PushBG_TFloat(float t) throws java.io.IOException;

  void    PushBG_TDouble(double t) throws java.io.IOException;

  void	  InsertClassHeader(String name) throws java.io.IOException;

  void	  InsertClassTrailer(String name) throws java.io.IOException;
}
