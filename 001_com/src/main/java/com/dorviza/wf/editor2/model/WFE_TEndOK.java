package com.dorviza.wf.editor2.model;

import com.dorviza.wf.editor2.loc.WFE_TLoc;

import org.jdom.Element;

/**
 * OK end state node with a single OK input channel.
 */

public class WFE_TEndOK extends WFE_TWFNode {

    public WFE_TEndOK() {

        // remove output channels.
        clearOutputChannels();

        // remove all existing inputchannels.
        clearInputChannels();

        WFE_TInputChannel inpc = new WFE_TInputChannel();
        inpc.setID("@Terminus");
        // Translated at construction time; without a localizer the raw key becomes the name.
        inpc.setName(WFE_TLoc.translate("wfedit.channel.OK"));
        inpc.setType(WFE_TChannel.Type.OK);
        addInputChannel(inpc);
    }

    @Override
    public Element toXML (WFE_IResourceManager inResMan) {
        // The only end state written without a type attribute; outctxt repeats the node ID.
        Element retval = new Element("end-state");
        retval.setAttribute("name", getID());
        retval.setAttribute("outctxt", getID());

        return retval;
    }

}
