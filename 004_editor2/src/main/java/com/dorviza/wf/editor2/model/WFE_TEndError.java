/*
 * Workflow end node for errors where the flow continues: one error-typed input "@Terminus" and no
 * outputs. It serializes as an end-state of type errorcontinue whose outctxt is the node's ID.
 */
package com.dorviza.wf.editor2.model;

import com.dorviza.wf.editor2.loc.WFE_TLoc;

import org.jdom.Element;

public class WFE_TEndError extends WFE_TWFNode
	{

	public WFE_TEndError()
		{
		super();
		clearOutputChannels();
		clearInputChannels();
		WFE_TInputChannel channel = new WFE_TInputChannel();
		channel.setID("@Terminus");
		// The name is translated at construction, so without a localizer the key itself becomes
		// the name.
		channel.setName(WFE_TLoc.translate("wfedit.channel.ERROR"));
		channel.setType(WFE_TChannel.Type.ERROR);
		addInputChannel(channel);
		}

	public Element toXML(WFE_IResourceManager resourceManager)
		{
		Element state = new Element("end-state");
		state.setAttribute("name", getID());
		state.setAttribute("type", "errorcontinue");
		state.setAttribute("outctxt", getID());
		return state;
		}
	}
