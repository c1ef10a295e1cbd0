/*
 * Single marker object that stands for null in the packing format. BG_EException writes it for
 * null data and skips it when printing.
 */
package com.ralletor.bg.core.server.bgtypes;

import java.io.Serializable;

public final class BG_TAnyNull implements Serializable
{
  public static final BG_TAnyNull sInstance = new BG_TAnyNull();
  public static final String sIllegal = "ILLEGAL";

  protected BG_TAnyNull(){}
  public String toString(){return sIllegal;}

  /**
   * Keeps the single instance when deserialized.
   */

  public Object readResolve()
  {
	return sInstance;
  }
}
