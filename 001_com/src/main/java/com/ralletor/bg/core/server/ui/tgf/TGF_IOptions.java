/*
 * Named option store that can also expose a public parameters model.
 */
package com.ralletor.bg.core.server.ui.tgf;

public interface TGF_IOptions
{
	Object setOption( String name, Object value );
	Object getOption( String name );
	TGFS_TPublicParametersModel getPublicParametersModel();
}
