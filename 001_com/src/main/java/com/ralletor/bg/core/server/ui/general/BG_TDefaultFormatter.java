/*
 * Turns an object into display text with an optional java.text.Format, or with the object's own
 * toString when no format is given.
 */
package com.ralletor.bg.core.server.ui.general;

import java.text.Format;

public class BG_TDefaultFormatter implements BG_IFormatter<Object> {
	private Format mFormat;

	//===========================================================================
	//  Constructors
	//===========================================================================
	////////////////////////////////////////////////////////////////////////////////
	public BG_TDefaultFormatter() {
		// With no format, getString depends on each object's toString.
		this(null);
	}

	////////////////////////////////////////////////////////////////////////////////
	public BG_TDefaultFormatter(Format inFormat) {
		mFormat = inFormat;
	}

	////////////////////////////////////////////////////////////////////////////////
	//
	//	BG_IFormatter implementation -----------------------------------------------
	//
	////////////////////////////////////////////////////////////////////////////////
	public String getString(Object inObject) {
		if (mFormat != null)
			return mFormat.format (inObject);

		// On this path inObject must be non-null, since toString is called on it directly.
		return inObject.toString();
	}

}
