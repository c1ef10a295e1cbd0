/*
 * Callbacks for smartname model events: a smartname selected or inserted at a given number, a
 * changed T_TName, and URL permission switched.
 */
package com.ralletor.bg.core.server.ui.general.smartnames;

import com.ralletor.bg.core.server.templatenames.T_TName;

/**
*
*
*The interface listener for SN_TModel.
*
**/

public interface SN_IModelListener
{

	public void SmartNameSelected( SmartName inSmartName);
	public void TNameChanged(T_TName inValue);
	public void SmartNameInserted( SmartName inSN, int inNumber);
	public void URLAllowed(boolean inValue);
}
