/*
 * Workflow node that pauses the flow: it clears the base node's channels and keeps one input with
 * ID "@Terminus". It serializes as a state element of type pause, named by its ID.
 */
package com.dorviza.wf.editor2.model;

import org.jdom.Element;

public class WFE_TAutoPause extends WFE_TWFNode
	{

	public WFE_TAutoPause()
		{
		super();
		clearOutputChannels();
		clearInputChannels();
		WFE_TInputChannel channel = new WFE_TInputChannel();
		channel.setID("@Terminus");
		addInputChannel(channel);
		}

	public Element toXML(WFE_IResourceManager resourceManager)
		{
		Element state = new Element("state");
		state.setAttribute("name", getID());
		state.setAttribute("type", "pause");
		return state;
		}
	}
