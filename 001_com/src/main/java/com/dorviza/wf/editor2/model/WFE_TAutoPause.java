package com.dorviza.wf.editor2.model;

import org.jdom.Element;

/**
 * A pause state node with a single input channel and no output channels.
 */

public class WFE_TAutoPause extends WFE_TWFNode {

    public WFE_TAutoPause () {
        // remove output channels.
        clearOutputChannels ();

        // remove all existing inputchannels.
        clearInputChannels ();
        WFE_TInputChannel inpc = new WFE_TInputChannel ();
        inpc.setID ("@Terminus");
        addInputChannel (inpc);
    }

    @Override
    public Element toXML (WFE_IResourceManager inResMan) {
        // Written as a bare pause state; channels and resources are not serialized and inResMan is
        // unused.
        Element retval = new Element ("state");
        retval.setAttribute ("name", getID ());
        retval.setAttribute ("type", "pause");
        return retval;
    }

}
