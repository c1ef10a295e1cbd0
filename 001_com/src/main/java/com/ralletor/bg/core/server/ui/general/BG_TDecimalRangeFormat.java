/*
 * Parses numbers typed in a text field with either decimal separator, then forces the result into
 * an optional range. A parse first tries this format's own symbols, then the alternate symbols
 * built in the constructor. It keeps whichever parse read further and clamps that value to the
 * minimum and maximum set through the setters.
 */
package com.ralletor.bg.core.server.ui.general;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParsePosition;

/**
* <pre>
* CLASS: BG_TDecimalRangeFormat
* 
* FUNCTION: extended functions for lineedit
*   - keeps number within valid range, is typing an invalid number
*   - accepts both metric as US separators
* 
* </pre>
*/

public class BG_TDecimalRangeFormat extends DecimalFormat {
	private Number mMinimum;
	private Number mMaximum;

	private DecimalFormatSymbols mAlternateFormatSymbols;


	public BG_TDecimalRangeFormat () {
		super();
		setGroupingUsed (false);

		// The symbols returned here are a copy, so changing the separator below leaves this
		// format's own symbols untouched; grouping is off, so the other separator just ends a
		// number.
		mAlternateFormatSymbols = getDecimalFormatSymbols();
		if (mAlternateFormatSymbols.getDecimalSeparator() == '.') {
			mAlternateFormatSymbols.setDecimalSeparator (',');
		} else {
			mAlternateFormatSymbols.setDecimalSeparator ('.');
		}
	}

		// smallest value accepted
	public void setMinimumValue (Number inMinimumValue) {
		mMinimum = inMinimumValue;
	}

	public void setMaximumValue (Number inMaximumValue) {
		mMaximum = inMaximumValue;
	}

	public Number getMinimumValue () {
		return mMinimum;
	}

	public Number getMaximumValue () {
		return mMaximum;
	}

	public Number parse (String text, ParsePosition pos) {
		Number result;
		int      oldIndex = pos.getIndex();

		result = super.parse (text, pos);
		int index = pos.getIndex();
		int errorIndex = pos.getErrorIndex();
		// The position is rewound so the alternate parse starts from the same place as the first
		// one.
		pos.setIndex (oldIndex);

		DecimalFormatSymbols oldSymbols = getDecimalFormatSymbols();
		setDecimalFormatSymbols (mAlternateFormatSymbols);
		Number alternate = super.parse (text, pos);
		int alternateIndex = pos.getIndex();
		// The original symbols are restored before returning, so formatting and later parses use
		// the locale separator again.
		setDecimalFormatSymbols (oldSymbols);

		// The primary parse wins ties; for example, with '.' as separator, "3,5" reads 3 up to
		// index 1 but 3.5 up to index 3 with the alternate, so 3.5 is returned.
		if ((result != null) && (alternate == null || alternateIndex <= index)) {
			pos.setIndex (index);
			pos.setErrorIndex (errorIndex);
		} else {
			result = alternate;
		}
		if (result != null) {
			// Out-of-range values return the bound object itself; with a maximum of 10, parsing
			// "12" yields that same Number instance.
			if ((mMinimum != null) && (result.doubleValue() < mMinimum.doubleValue())) {
				result = mMinimum;
			}
			if ((mMaximum != null) && (result.doubleValue() > mMaximum.doubleValue())) {
				result = mMaximum;
			}
		}
		return result;
	}

}
