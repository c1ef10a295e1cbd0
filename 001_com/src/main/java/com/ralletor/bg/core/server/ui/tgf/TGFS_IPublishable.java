/*
 * Contract for an option that can be published as a public parameter, supplying its option name,
 * parameters model, parameter factory, table renderer and editor, and type info.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TPublicParameter;

import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public interface TGFS_IPublishable
{

	/**
	 * Client property key under which each publishable stores itself on its component.
	 */
	String ClientPropertyName = "Publishable";

	String getOptionName();
	String getDisplayName();
	void setDisplayName( String displayName );
	TGFS_TPublicParametersModel getPublicParametersModel();
	AT_TPublicParameter createPublicParameter();
	TableCellRenderer getPublicParamRenderer();
	TableCellEditor getPublicParamEditor();
	boolean getAllowPublicParameterSupport();
	void setAllowPublicParameterSupport( boolean supported );
	AT_ITypeInfo getTypeInfo();

}
