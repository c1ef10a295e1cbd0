/*
 * Names the length units (mm, inch, mil, cm, point) and the resolution units (pixels or lines per
 * mm, cm or inch), and converts a value within one family. convertValue picks the family from the
 * source unit only and delegates. Length values pass through mils (thousandths of an inch), and
 * resolution values pass through per-inch values.
 */
package com.ralletor.bg.core.server.utl;

public class UTL_TUnits {
  public static final String sMM = "mm";
  public static final String sIN = "inch";
  public static final String sMIL = "mil";
  public static final String sCM = "cm";
  public static final String sPT = "point";
  public static final String sPPCM = "ppcm";
  public static final String sPPI = "ppi";
  public static final String sPPMM = "ppmm";

  // line resolutions
  public static final String sLPCM = "lpcm";
  public static final String sLPI = "lpi";
  public static final String sLPMM = "lpmm";

  private UTL_TUnits() {}

  /**
   * isKnownUnit scans these eleven names in order.
   */
  public static final String[] sUnits =
      new String[] {
        sMM, sIN, sMIL, sCM, sPT, sPPCM, sPPI, sPPMM, sLPCM, sLPI, sLPMM,
      };

  /**
   * The comparison is case-sensitive, so "MM" gives false here even though the converters
   * lowercase it and accept it.
   */
  public static boolean isKnownUnit(String aUnit) {
    if (aUnit == null) {
      return false;
    }
    for (int i = 0; i < sUnits.length; i++) {
      if (sUnits[i].equals(aUnit)) {
        return true;
      }
    }
    return false;
  }

  /**
   * A resolution source with a length target reaches convertPixelValue and throws there; the
   * reverse case throws in convertUnitValue.
   */
  public static double convertValue(double aFrom_val, String aFrom_unit_, String aTo_unit_) {
    String aFrom_unit = aFrom_unit_.toLowerCase();
    if (aFrom_unit.equals(sPPCM)
        || aFrom_unit.equals(sPPI)
        || aFrom_unit.equals(sPPMM)
        || aFrom_unit.equals(sLPCM)
        || aFrom_unit.equals(sLPI)
        || aFrom_unit.equals(sLPMM)) {
      return convertPixelValue(aFrom_val, aFrom_unit_, aTo_unit_);
    } else {
      return convertUnitValue(aFrom_val, aFrom_unit_, aTo_unit_);
    }
  }

  public static double convertUnitValue(double aFrom_val, String aFrom_unit_, String aTo_unit_) {
    double to_val = aFrom_val;
    String aFrom_unit = aFrom_unit_.toLowerCase();
    String aTo_unit = aTo_unit_.toLowerCase();
    // When the lowercased names match, the value is returned unchanged without checking the unit.
    // For example, ("foo", "FOO") returns the input.
    if (!aFrom_unit.equals(aTo_unit)) {
      double mil_val = 0.0;
      if (aFrom_unit.equals(sIN)) {
        mil_val = 1000 * aFrom_val;
      } else if (aFrom_unit.equals(sMIL)) {
        mil_val = aFrom_val;
      } else if (aFrom_unit.equals(sCM)) {
        mil_val = 1000 * aFrom_val / 2.54;
      } else if (aFrom_unit.equals(sMM)) {
        mil_val = 100 * aFrom_val / 2.54;
      } else if (aFrom_unit.equals(sPT)) {
        // There are 72 points per inch, so 1 pt is about 13.889 mil.
        mil_val = aFrom_val * 1000 / (72);
      } else {
        throw new IllegalArgumentException("Unknown unit " + aFrom_unit);
      }
      if (aTo_unit.equals(sIN)) {
        return 0.001 * mil_val;
      } else if (aTo_unit.equals(sMIL)) {
        return (mil_val);
      } else if (aTo_unit.equals(sCM)) {
        // 0.00254 is 2.54/1000, so 1000 mil becomes 2.54 cm.
        return 0.00254 * mil_val;
      } else if (aTo_unit.equals(sMM)) {
        return 0.0254 * mil_val;
      } else if (aTo_unit.equals(sPT)) {
        return mil_val * 72 / (1000);
      } else throw new IllegalArgumentException("Unknown unit " + aTo_unit);
    } // of if (aFrom_unit.equals(aTo_unit))
    return to_val;
  } // of convertUnitValue

  public static double convertPixelValue(
      double aFrom_val, String aFrom_unit_, String aTo_unit_) {
    double to_val = aFrom_val;
    String aFrom_unit = aFrom_unit_.toLowerCase();
    String aTo_unit = aTo_unit_.toLowerCase();
    // Pixel and line units share one scale, so 150 lpi becomes 150/25.4 ≈ 5.906 ppmm.
    if (!aFrom_unit.equals(aTo_unit)) {
      double ppi_val = 0.0;
      if (aFrom_unit.equals(sPPCM) || aFrom_unit.equals(sLPCM)) {
        // A per-cm count times 2.54 gives the per-inch count; for example, 118.11 ppcm ≈ 300 ppi.
        ppi_val = aFrom_val * 2.54;
      } else if (aFrom_unit.equals(sPPMM) || aFrom_unit.equals(sLPMM)) {
        ppi_val = aFrom_val * 25.4;
      } else if (aFrom_unit.equals(sPPI) || aFrom_unit.equals(sLPI)) {
        ppi_val = aFrom_val;
      } else {
        throw new IllegalArgumentException("Unknown unit " + aFrom_unit);
      }
      if (aTo_unit.equals(sPPMM) || aTo_unit.equals(sLPMM)) {
        return ppi_val / 25.4;
      } else if (aTo_unit.equals(sPPCM) || aTo_unit.equals(sLPCM)) {
        return ppi_val / 2.54;
      } else if (aTo_unit.equals(sPPI) || aTo_unit.equals(sLPI)) {
        return ppi_val;
      } else {
        throw new IllegalArgumentException("Unknow unit " + aTo_unit);
      }
    } // of if (aFrom_unit.equals(aTo_unit))
    return to_val;
  } // of convertPixelValue
}
