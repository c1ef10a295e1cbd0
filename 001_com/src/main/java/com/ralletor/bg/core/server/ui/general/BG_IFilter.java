package com.ralletor.bg.core.server.ui.general;

/**
 * Decides which rows of a list table are shown.
 */
public interface BG_IFilter {
	/**
	 * True keeps the object's row in the table.
	 */
	public boolean include(Object inObject);
}
