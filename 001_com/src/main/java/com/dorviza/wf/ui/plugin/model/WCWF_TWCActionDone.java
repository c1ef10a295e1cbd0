/*
 * Serializes a node whose action element carries the node type as its class attribute, plus one
 * Parameter child with fixed text. This requires the superclass output to contain an action child.
 */
package com.dorviza.wf.ui.plugin.model;

import com.dorviza.wf.editor2.model.WFE_IResourceManager;
import com.dorviza.wf.editor2.model.WFE_TWFNode;

import org.jdom.Element;

public class WCWF_TWCActionDone extends WFE_TWFNode {

	public Element toXML(WFE_IResourceManager resourceManager) {
		Element retval = super.toXML(resourceManager);
		Element xmlAction = retval.getChild("action");
		xmlAction.setAttribute("class", getType());
		
	    Element specificEl = new Element("Parameter");
	    specificEl.setText("something");
	    xmlAction.addContent(specificEl);

        return retval;
	}
}
