/*
 * Workflow end node for warnings: one warning-typed input "@Terminus" and no outputs. It
 * serializes as an end-state of type warning, with outctxt set to the node's ID.
 */
package com.dorviza.wf.editor2.model;

import com.dorviza.wf.editor2.loc.WFE_TLoc;

import org.jdom.Element;

public class WFE_TEndWarning extends WFE_TWFNode
	{

	public WFE_TEndWarning()
		{
		super();
		clearOutputChannels();
		clearInputChannels();
		WFE_TInputChannel channel = new WFE_TInputChannel();
		channel.setID("@Terminus");
		channel.setName(WFE_TLoc.translate("wfedit.channel.WARNING"));
		channel.setType(WFE_TChannel.Type.WARNING);
		addInputChannel(channel);
		}

	public Element toXML(WFE_IResourceManager resourceManager)
		{
		Element state = new Element("end-state");
		state.setAttribute("name", getID());
		state.setAttribute("type", "warning");
		state.setAttribute("outctxt", getID());
		return state;
		}
	}
