package com.dorviza.wf.editor2.model;

import com.dorviza.wf.editor2.loc.WFE_TLoc;

import org.jdom.Element;

/**
 * End state node of type "warning" with a single warning input channel.
 */

public class WFE_TEndWarning extends WFE_TWFNode {

    public WFE_TEndWarning() {

        // remove output channels.
        clearOutputChannels();

        // remove all existing inputchannels.
        clearInputChannels();

        WFE_TInputChannel inpc = new WFE_TInputChannel();
        inpc.setID("@Terminus");
        // Translated at construction time; without a localizer the raw key becomes the channel
        // name.
        inpc.setName(WFE_TLoc.translate("wfedit.channel.WARNING"));
        inpc.setType(WFE_TChannel.Type.WARNING);
        addInputChannel(inpc);
    }

    @Override
    public Element toXML(WFE_IResourceManager inResMan) {
        // Written as a warning end state whose outctxt repeats the node ID; channels are not
        // serialized.
        Element retval = new Element("end-state");
        retval.setAttribute("name", getID());
        retval.setAttribute("type", "warning");
        retval.setAttribute("outctxt", getID());
        return retval;
    }

}
