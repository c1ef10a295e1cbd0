package com.ralletor.bg.core.server.bgtypes;

/**
 * BG_UnPack must read exactly the sequence BG_Pack wrote. BG_EException, for instance, writes
 * stack list, message and data, and reads them back in that order.
 */
public interface BG_IPackable
{
  /** ***************************************************************************
   *  packs the content to a in Stream, implementing BG_IOutputStream. This means
   *  typically, the use of the functions
   *
   *     BGOut.WriteObject ( Any of the over 10 elemental classes  java.lang java);
   *  or
   *     BGOut.WriteObject( Any Class implementing BG_IPackable );
   *
   *  You may write all simple stuff "by hand" with instructions like
   *
   *     BGOut.GetDataOutputStream().writeInt( 7 ); // still big endian
   * **************************************************************************
   */

  void BG_Pack(BG_IOutputStream BGOut) throws java.io.IOException;

  /** ***************************************************************************
   * unpacks the content to a in Stream, implementing BG_IInputStream. This means
   *  typically, the use of the functions
   *
   *     Object obj = BGIn.ReadObject();
   *  or any of the over 10 elemental classes java.lang java
   *  or any Class implementing BG_IPackable.
   *
   *  You may read all simple stuff "by hand" with instructions like
   *
   *     BGIn.GetDataInputStream().readInt(); // still big endian
   * **************************************************************************
   */

  void BG_UnPack(BG_IInputStream BGIn) throws java.io.IOException;
}
