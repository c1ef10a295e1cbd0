/*
 * Holds the flat, storable form of a token: IDs, workflow and place, state, tag, mark, flags, data
 * producer and the token data as text. BG_Pack and BG_UnPack write and read a version marker and
 * then every field in the same fixed order, so the two must be changed together. Tag length is
 * limited by a static maximum that setTag checks.
 */
package com.dorviza.wf.eng;

import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StreamTokenizer;

public final class WF_TWFTokenWrapper implements BG_IPackable, BG_IHumanReadable {

  private final static Short sVersion1 = new Short((short)1);
  /**
   * Static, so setMaxLenTag changes the limit for every wrapper at once.
   */
  private static int sMaxLenTag = 100;  // 'established' maximum length for tags.

  private String iID ;
  private String iParentID ;
  private String iCloneID ;
  private String iWFID ;
  private String iPlaceID ;
  private String iState ;
  private String iTag ;
  private String iMark ;
  private int iFlags;
  private String iDataProducer ;

  // the chars from the token data buffer.
  private String iDataChars ;

  public static void setMaxLenTag(int v) { sMaxLenTag = v; }

  /**
   * Two wrappers are equal when they share a non-null ID; a wrapper with a null ID equals nothing,
   * not even itself.
   */
  public boolean equals(Object obj) {
    boolean retval;
    retval = false;
    if (iID != null && obj != null && (obj instanceof WF_TWFTokenWrapper)) retval = iID.equals(((WF_TWFTokenWrapper)obj).getID());
    return retval;
  }

  public String getID() { return iID; }

  public String getParentID() { return iParentID; }

  public String getCloneID() { return iCloneID; }

  public String getWFID() { return iWFID; }

  public String getPlaceID() { return iPlaceID; }

  public String getState() { return iState; }

  public String getTag() { return iTag; }

  public String getMark() { return iMark; }

  public int getFlags() { return iFlags; }

  public String getDataProducer() { return iDataProducer; }

  public void setID(String v) { iID = v; }

  public void setParentID(String v) { iParentID = v; }

  public void setCloneID(String v) { iCloneID = v; }

  public void setWFID(String v) { iWFID = v; }

  public void setPlaceID(String v) { iPlaceID = v; }

  public void setState(String v) { iState = v; }

  public void setMark(String v) { iMark = v; }

  public void setFlags(int v) { iFlags = v; }

  public void setDataProducer(String v) { iDataProducer = v; }

  public void setTag(String v) {
    // A tag longer than sMaxLenTag is rejected with IndexOutOfBoundsException and the old tag is
    // kept; null is allowed. With the default of 100, a 101-character tag fails.
    if (v != null && v.length() > sMaxLenTag) throw new IndexOutOfBoundsException("Tag too long:" + v.length() + " larger than allowed: " + sMaxLenTag);
    iTag = v;
  }

  public String getDataChars() { return iDataChars; }

  public void setDataChars(String v) { iDataChars = v; }

  /**
   * Order: version, ID, parent, clone, workflow, place, state, tag, mark, flags as a 32-bit int,
   * producer, data chars.
   */
  public final void BG_Pack(BG_IOutputStream BGOut) throws IOException {
    BGOut.WriteObject(sVersion1);
    BGOut.WriteObject(iID);
    BGOut.WriteObject(iParentID);
    BGOut.WriteObject(iCloneID);
    BGOut.WriteObject(iWFID);
    BGOut.WriteObject(iPlaceID);
    BGOut.WriteObject(iState);
    BGOut.WriteObject(iTag);
    BGOut.WriteObject(iMark);
    BGOut.PushBG_TInt32(iFlags);
    BGOut.WriteObject(iDataProducer);
    BGOut.WriteObject(iDataChars);
  }

  public final void BG_UnPack(BG_IInputStream BGIn) throws IOException {
    Object v;
    Short version;

    // The version marker is read only to move past it; the fields follow in exactly the order
    // BG_Pack writes them.
    version = (Short)BGIn.ReadObject();
    v = BGIn.ReadObject();
    iID = (String)v;
    v = BGIn.ReadObject();
    iParentID = (String)v;
    v = BGIn.ReadObject();
    iCloneID = (String)v;
    v = BGIn.ReadObject();
    iWFID = (String)v;
    v = BGIn.ReadObject();
    iPlaceID = (String)v;
    v = BGIn.ReadObject();
    iState = (String)v;
    v = BGIn.ReadObject();
    // Assigned directly, so an unpacked tag is not checked against sMaxLenTag.
    iTag = (String)v;
    v = BGIn.ReadObject();
    iMark = (String)v;
    iFlags = BGIn.PullBG_TInt32();
    v = BGIn.ReadObject();
    iDataProducer = (String)v;
    v = BGIn.ReadObject();
    iDataChars = (String)v;
  }

  public void BG_WriteTo(PrintWriter s) throws IOException {
    BG_THumanReadableOutputStream BGOut;

    BGOut = new BG_THumanReadableOutputStream(s);
    BGOut.IncrementIndent();
    BGOut.DecrementIndent();
  }

  public void BG_ReadFrom(StreamTokenizer s) throws IOException, BG_EHRSyntaxError {
    BG_THumanReadableInputStream BGIn;

    BGIn = new BG_THumanReadableInputStream(s);
    return;
  }

  /**
   * Cuts s to maxLen characters, so ("abcdef", 3) gives "abc". Null, a negative maxLen or a
   * shorter s come back unchanged, and a string exactly maxLen long is cut to an equal copy.
   */
  private final static String Truncate(String s, int maxLen) {
    if (s == null) return s;
    if (maxLen < 0) return s;
    if (s.length() < maxLen) return s;
    return s.substring(0, maxLen);
  }
}
