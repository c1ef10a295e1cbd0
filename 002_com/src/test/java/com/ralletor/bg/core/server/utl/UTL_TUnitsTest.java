/*
 * Checks UTL_TUnits conversions within the length units and within the resolution units, that
 * unknown names or a mix of the two kinds throw IllegalArgumentException, and the number format
 * UTL_TUnitFormats gives per unit.
 */
package com.ralletor.bg.core.server.utl;

import static org.junit.Assert.*;

import java.text.DecimalFormatSymbols;

import org.junit.Test;

public class UTL_TUnitsTest {

	@Test
	public void lengthsAndResolutionsConvertBothWays() {
		// 25.4 mm is one inch and an inch is 72 points; unit names match whatever their case.
		assertEquals(1.0, UTL_TUnits.convertValue(25.4, "mm", "inch"), 1e-12);
		assertEquals(72.0, UTL_TUnits.convertValue(1, "inch", "point"), 1e-12);
		assertEquals(2.54, UTL_TUnits.convertValue(1000, "mil", "cm"), 1e-12);
		assertEquals(10.0, UTL_TUnits.convertValue(1, "CM", "MM"), 1e-12);
		assertEquals(1.5, UTL_TUnits.convertValue(1.5, "mm", "mm"), 0);
		assertEquals(3.5, UTL_TUnits.convertValue(UTL_TUnits.convertValue(3.5, "point", "mm"), "mm", "point"), 1e-12);
		// 100 per mm times 25.4 mm per inch gives 2540 per inch.
		assertEquals(2540.0, UTL_TUnits.convertValue(100, "ppmm", "ppi"), 1e-9);
		assertEquals(10.0, UTL_TUnits.convertValue(25.4, "lpi", "lpcm"), 1e-12);
		// Pixels and lines per inch convert one to one.
		assertEquals(150.0, UTL_TUnits.convertValue(150, "ppi", "lpi"), 0);
		assertTrue(UTL_TUnits.isKnownUnit("lpmm"));
		assertFalse(UTL_TUnits.isKnownUnit("furlong"));
	}

	@Test
	public void unknownAndMixedUnitsAreRefused() {
		// Each pair has an unknown unit, or mixes a resolution unit with a length unit.
		String[][] bad = { { "furlong", "mm" }, { "mm", "furlong" }, { "ppi", "mm" }, { "mm", "ppi" } };
		for (String[] b : bad) {
			try {
				UTL_TUnits.convertValue(1, b[0], b[1]);
				fail(b[0] + "->" + b[1]);
			} catch (IllegalArgumentException e) {
				// expected
			}
		}
		try {
			UTL_TUnitFormats.formatForUnit("furlong");
			fail("furlong format");
		} catch (IllegalArgumentException e) {
			// expected
		}
	}

	@Test
	public void formatsPerUnit() {
		// The expected texts use the default locale's decimal separator.
		char sep = DecimalFormatSymbols.getInstance().getDecimalSeparator();
		assertEquals("12" + sep + "5", UTL_TUnitFormats.formatForUnit("mm").format(12.5));
		// mm keeps at most four decimals and inch six: 0.123456 becomes 0.1235 and 0.1234567
		// becomes 0.123457.
		assertEquals("0" + sep + "1235", UTL_TUnitFormats.formatForUnit("mm").format(0.123456));
		assertEquals("0" + sep + "123457", UTL_TUnitFormats.formatForUnit("inch").format(0.1234567));
		// ppi shows one decimal even for a whole number.
		assertEquals("300" + sep + "0", UTL_TUnitFormats.formatForUnit("ppi").format(300));
	}
}
