package com.ralletor.bg.core.server.ui.general;

/**
 * Turns an object of a list, table or tree into the text that shows it.
 */
public interface BG_IFormatter<T> {
	/**
	 * The callers in this package skip null objects before calling this.
	 */
	public String getString(T inObject);
}
