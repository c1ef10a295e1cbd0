/*
 * Callback contract with a single no-argument refresh method.
 */
package com.ralletor.bg.core.server.templatenames;

public interface T_INameRefreshHandler {

	public abstract void refresh();

}
