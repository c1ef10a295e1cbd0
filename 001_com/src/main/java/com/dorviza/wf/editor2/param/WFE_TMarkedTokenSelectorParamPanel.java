/*
 * Reuses the tag-editing panel and only replaces its label text, which the superclass constructor
 * has already built.
 */
package com.dorviza.wf.editor2.param;

import com.dorviza.wf.editor2.loc.WFE_TLoc;

public class WFE_TMarkedTokenSelectorParamPanel extends WFE_TTagableWFNodeParamPanel
{
	public WFE_TMarkedTokenSelectorParamPanel()
	{
		getTagLabel().setText( WFE_TLoc.translate( "wfedit.mts.param.tag" ) );
	}
}
