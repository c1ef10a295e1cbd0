package com.ralletor.bg.core.server.utl;

/**
 * A combo box entry that is shown but cannot be chosen; entries sort on their text,
 * case insensitive.
 */
public class DisabledComboItem implements Compare {
	private String iText;

	public DisabledComboItem(String inText) {
		iText = inText;
	}

	public String toString() {
		return iText;
	}

	/**
	 * Compares the texts of the two arguments, not this item; neither may be null, since toString
	 * is called on both.
	 */
	public boolean lessThan(Object l, Object r) {
		return String.CASE_INSENSITIVE_ORDER.compare(l.toString(), r.toString()) < 0;
	}

	public boolean lessThanOrEqual(Object l, Object r) {
		return String.CASE_INSENSITIVE_ORDER.compare(l.toString(), r.toString()) <= 0;
	}
}
