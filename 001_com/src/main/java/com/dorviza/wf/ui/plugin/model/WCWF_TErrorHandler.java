/*
 * Builds an error-handling node with one output channel, whose ID is "wfoutput.ok" and whose name
 * is empty. Input channels are removed unless debug is set, and the XML action element carries the
 * node's type as its class attribute.
 */
package com.dorviza.wf.ui.plugin.model;

import com.dorviza.wf.editor2.model.WFE_IResourceManager;
import com.dorviza.wf.editor2.model.WFE_TOutputChannel;
import com.dorviza.wf.editor2.model.WFE_TWFNode;

import org.jdom.Element;

/**
 * This node handles the errors of previous actions
 */
public class WCWF_TErrorHandler extends WFE_TWFNode {

    public WCWF_TErrorHandler(boolean debug) {
        if(!debug) clearInputChannels();
        clearOutputChannels();
        
        WFE_TOutputChannel oc = new WFE_TOutputChannel();
        oc.setID("wfoutput.ok");
        oc.setName("");
        addOutputChannel(oc);
    }

	public Element toXML(WFE_IResourceManager resourceManager) {
		Element retval = super.toXML(resourceManager);		
		Element xmlAction = retval.getChild("action");
		xmlAction.setAttribute("class", getType());
				
	    return retval;
	}

}
