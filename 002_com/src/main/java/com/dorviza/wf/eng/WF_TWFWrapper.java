/*
 * Holds the storable form of a workflow instance: ID, submit type, paused state, creation date and
 * document bytes. A bit set records which of these fields changed since the flags were last
 * cleared. The submit type, paused and creation date setters set their bit only when the value
 * changes, while setDocBytes always does. BG_Pack and BG_UnPack carry the dirty bits along with
 * the fields in one fixed order.
 */
package com.dorviza.wf.eng;

import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;
import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.util.Date;

public final class WF_TWFWrapper implements BG_IPackable, BG_IHumanReadable {

  private final static Short sVersion1 = new Short((short)1);

  private static int[] sLengths;

  /**
   * Each is a distinct single bit, so several combine in iDirtyFlags with OR; a changed submit
   * type plus a changed paused state give 2 | 4 = 6.
   */
  static final int sFId  = 1;
  static final int sFSubmitType  = 2;
  static final int sFPaused = 4;
  static final int sFCreationDate = 8;
  static final int sFDocBytes = 16;

  private String iID ;
  private String iSubmitType ;
  private boolean iPaused = false;
  private Date iCreationDate ;
  private byte[] iDocBytes;
  private int iDirtyFlags; //tracks changed fields since the flags were last cleared

  /**
   * Two wrappers are equal when they share a non-null ID; a wrapper with a null ID equals nothing,
   * not even itself.
   */
  public boolean equals(Object obj) {
    boolean retval;
    retval = false;
    if (iID != null && obj != null && (obj instanceof WF_TWFWrapper)) retval = iID.equals(((WF_TWFWrapper)obj).getID());
    return retval;
  }

  public String getID() { return iID; }

  public String getSubmitType() { return iSubmitType; }

  public boolean getPaused() { return iPaused; }

  public byte[] getDocBytes() { return iDocBytes; }

  public Date getCreationDate() { return iCreationDate; }

  public void setID(String v) { iID = v; }

  /**
   * Compares safely for null, so null replacing null counts as unchanged; only a real change
   * stores the value and sets sFSubmitType.
   */
  public void setSubmitType(String v) {
    boolean eq = false;
    String val = v;
    if (val != null) eq = val.equals(iSubmitType);
    else
     if (iSubmitType == null) eq = true;
    if (! eq ) {
      iSubmitType = val;
      iDirtyFlags |= sFSubmitType;
    }
  }

  public void setPaused(boolean b) {
    boolean eq = (iPaused == b);
    if (! eq) {
      iPaused = b;
      iDirtyFlags |= sFPaused;
    }
  }

  /**
   * No comparison is made, so sFDocBytes is set even for the same array or equal contents.
   */
  public void setDocBytes(byte[] v) {
     iDocBytes = v;
     iDirtyFlags |= sFDocBytes;
   }

  public void setCreationDate(Date v) {
    boolean eq = false;
    if (v != null) eq = v.equals(iCreationDate);
    else
     if (iCreationDate == null) eq = true;
    if (! eq ) {
      iCreationDate = v;
      iDirtyFlags |= sFCreationDate;
    }
  }

  private boolean IsDirty(int flag) {
    return (iDirtyFlags & flag) != 0;
  }

  void ClearDirtyFlags() {
    iDirtyFlags = 0;
  }

  /**
   * Clears only the given bits; with flags 6, ClearDirtyFlag(sFPaused) leaves 2.
   */
  void ClearDirtyFlag(int flag) {
    iDirtyFlags &= ~flag;
  }

  /**
   * The dirty bits go right after the ID, so an unpacked wrapper keeps the change record it was
   * packed with; the document bytes travel inside a BG_TDataBlock.
   */
  public final void BG_Pack(BG_IOutputStream BGOut) throws IOException {
    BGOut.WriteObject(sVersion1);
    BGOut.WriteObject(iID);
    BGOut.PushBG_TInt32(iDirtyFlags);
    BGOut.WriteObject(iSubmitType);
    BGOut.PushBG_TBool(iPaused);
    BGOut.WriteObject(iCreationDate);
    BGOut.WriteObject(new BG_TDataBlock(iDocBytes));
  }

  public final void BG_UnPack(BG_IInputStream BGIn) throws IOException {
    Object v;
    Short version;
    BG_TDataBlock blk;

    // The version marker is read only to move past it; the fields follow in the order BG_Pack
    // writes them.
    version = (Short)BGIn.ReadObject();
    v = BGIn.ReadObject();
    iID = (String)v;
    iDirtyFlags = BGIn.PullBG_TInt32();
    v = BGIn.ReadObject();
    iSubmitType = (String)v;
    iPaused = BGIn.PullBG_TBool();
    v = BGIn.ReadObject();
    iCreationDate = (Date)v;
    blk = (BG_TDataBlock)BGIn.ReadObject();
    iDocBytes = blk.GetData();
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
   * Cuts s to maxLen characters, so ("abcdef", 3) gives "abc"; null, a negative maxLen or a
   * shorter s come back unchanged.
   */
  private final static String Truncate(String s, int maxLen) {
    if (s == null) return s;
    if (maxLen < 0) return s;
    if (s.length() < maxLen) return s;
    return s.substring(0, maxLen);
  }
}
