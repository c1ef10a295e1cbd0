/*
 * Writes an error end state as its superclass does, then adds a statusname attribute holding the
 * node's name.
 */
package com.dorviza.wf.ui.plugin.model;

import com.dorviza.wf.editor2.model.WFE_IResourceManager;
import com.dorviza.wf.editor2.model.WFE_TEndError;

import org.jdom.Element;

public class WCWF_TEndStateError extends WFE_TEndError {
	
	public Element toXML(WFE_IResourceManager resourceManager) {
		Element retval = super.toXML(resourceManager);
		retval.setAttribute("statusname", getName());
		return retval;
	}
}
