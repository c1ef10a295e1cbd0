/*
 * Holds one shared DecimalFormat per length or resolution unit and maps a unit name to it. Every
 * pattern shows at least one integer digit and one fraction digit, has no grouping separator, and
 * caps the fraction digits per unit.
 */
package com.ralletor.bg.core.server.utl;

import java.text.DecimalFormat;

public class UTL_TUnitFormats {
  static public DecimalFormat MMFormat = new DecimalFormat();
  static public DecimalFormat CMFormat;
  static public DecimalFormat INFormat;
  static public DecimalFormat MILFormat;
  static public DecimalFormat PointFormat;
  static public DecimalFormat PPIFormat;
  static public DecimalFormat PPMMFormat;
  static public DecimalFormat PPCMFormat;

  static {
    // With at most four fraction digits, 3 formats as "3.0" and 1.23456 as "1.2346".
    MMFormat.applyPattern("########0.0###");
    CMFormat = new DecimalFormat();
    CMFormat.applyPattern("#######0.0####");
    INFormat = new DecimalFormat();
    INFormat.applyPattern("########0.0#####");
    MILFormat = new DecimalFormat();
    MILFormat.applyPattern("########0.0##");
    PointFormat = new DecimalFormat();
    PointFormat.applyPattern("#########0.0####");
    PPIFormat = new DecimalFormat();
    PPIFormat.applyPattern("########0.0#####");
    PPMMFormat = new DecimalFormat();
    PPMMFormat.applyPattern("########0.0######");
    PPCMFormat = new DecimalFormat();
    PPCMFormat.applyPattern("########0.0######");
  }

  /**
   * Matching is exact and case-sensitive, so "MM" throws. The line-resolution names lpi, lpcm and
   * lpmm also throw, because they have no format here.
   */
  static public DecimalFormat formatForUnit(String aUnitValue) {
    if (aUnitValue.equals("mm")) {
      return MMFormat;
    } else if (aUnitValue.equals("inch")) {
      return INFormat;
    } else if (aUnitValue.equals("mil")) {
      return MILFormat;
    } else if (aUnitValue.equals("ppi")) {
      return PPIFormat;
    } else if (aUnitValue.equals("ppcm")) {
      return PPCMFormat;
    } else if (aUnitValue.equals("cm")) {
      return CMFormat;
    } else if (aUnitValue.equals("point")) {
      return PointFormat;
    } else if (aUnitValue.equals("ppmm")) {
      return PPMMFormat;
    } else {
      throw new IllegalArgumentException("Unknown unit " + aUnitValue);
    }
  }
}
