/*
 * Declares a factory that builds the parameter panel for a given workflow node.
 */
package com.dorviza.wf.editor2.param;

import com.dorviza.wf.editor2.model.WFE_TWFNode;

public interface WFE_IParamPanelFactory
{
	WFE_TAbstractParamPanel createParamPanel( WFE_TWFNode inNode );
}
