/*
 * Writes a successful end state as its superclass does, then adds a statusname attribute holding
 * the node's name.
 */
package com.dorviza.wf.ui.plugin.model;

import com.dorviza.wf.editor2.model.WFE_IResourceManager;
import com.dorviza.wf.editor2.model.WFE_TEndOK;

import org.jdom.Element;

public class WCWF_TEndStateOK extends WFE_TEndOK {
    
	public Element toXML(WFE_IResourceManager resourceManager) {
		Element retval = super.toXML(resourceManager);
		retval.setAttribute("statusname", getName());
		return retval;
	}
}
