/*
 * Panel for nodes with no parameters: it shows nothing, reads nothing and accepts both OK and
 * cancel at once.
 */
package com.dorviza.wf.editor2.param;

import com.dorviza.wf.editor2.model.WFE_TWFNode;

public class WFE_TDefaultParamPanel extends WFE_TAbstractParamPanel
{

	@Override
	public void setWFNode( WFE_TWFNode inNode )
	{

	}


	@Override
	public boolean notifyOK()
	{
		return true;
	}


	@Override
	public boolean notifyCancel()
	{
		return true;
	}


	@Override
	public void dispose()
	{
	}
}
