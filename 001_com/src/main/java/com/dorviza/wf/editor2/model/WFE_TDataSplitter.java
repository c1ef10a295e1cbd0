/*
 * Data splitter node whose only option is grouping by a regular expression. When grouping is on,
 * toXML stores the regexp inside a filter element in the resource manager and puts only a filter
 * holding the returned reference into the action. fromXML reverses this by resolving that
 * reference. With grouping off no filter is written, and fromXML restores the defaults.
 */
package com.dorviza.wf.editor2.model;

import org.jdom.Element;

/**
 * The representation of a data grouping model.
    * 
        */

public class WFE_TDataSplitter extends WFE_TWFNode {

    /**
     * Suggested patterns; the first one also serves as the default regexp.
     */
    public static final String[] REGEXP_SAMPLES = {
        "(.*)",
        ".*_pag([0-9]+).*?"
    };

    private boolean mGroupViaRegexp = false;

    private String mGroupRegexp = REGEXP_SAMPLES[0];

    @Override
    public Element
        toXML (WFE_IResourceManager inResMan){

        Element
            retval = super.toXML (inResMan);
        Element
            xmlAction = retval.getChild ("action");
        xmlAction.setAttribute ("class", "wfconstruct-datasplitter");
        if (mGroupViaRegexp){

            Element xmlResource = new Element ("resource");

            Element xmlFilter = new Element ("filter");
            xmlFilter.setAttribute ("type", "groupperregexp");
            Element xmlRegexp = new Element ("regexp");
            xmlRegexp.setText (mGroupRegexp);
            xmlFilter.addContent (xmlRegexp);
            xmlResource.addContent (xmlFilter);
            // The manager returns a reference string; the action below stores that reference
            // instead of the regexp itself.
            String resourceRef = inResMan.addResource (this, xmlResource);

            xmlFilter = new Element ("filter");
            Element xmlResourceRef = new Element ("resourceref");
            xmlResourceRef.setText (resourceRef);
            xmlFilter.addContent (xmlResourceRef);
            xmlAction.addContent (xmlFilter);
        }
        return retval;
    }

    @Override
    public void
        fromXML (Element inElementState, WFE_IResourceManager inResMan){

        super.fromXML (inElementState, inResMan);

        // Reset first so that reloading from XML without a filter does not keep grouping settings
        // from earlier state.
        mGroupViaRegexp = false;
        mGroupRegexp = REGEXP_SAMPLES[0];

        // Read out all data.
        Element
            xmlAction = inElementState.getChild ("action");
        Element xmlFilter = xmlAction.getChild ("filter");
        if (xmlFilter!=null){

            //get the original resources.
            Element xmlResourceRef = xmlFilter.getChild ("resourceref");
            Element xmlResource = inResMan.getResource (xmlResourceRef.getText ());
            xmlFilter = xmlResource.getChild ("filter");
            // Only a groupperregexp filter enables grouping; any other filter type leaves the
            // defaults set above.
            if ("groupperregexp".equals (xmlFilter.getAttributeValue ("type"))){

                mGroupViaRegexp = true;
                Element xmlRegexp = xmlFilter.getChild ("regexp");
                mGroupRegexp = xmlRegexp.getText ();
            }
        }
    }

    public boolean isGroupViaRegexp() {
        return mGroupViaRegexp;
    }

    public void setGroupViaRegexp(boolean inGroupViaRegexp) {
        // Only stores the flag; nothing is written until toXML runs.
        mGroupViaRegexp = inGroupViaRegexp;
    }

    public String getGroupRegexp() {
        return mGroupRegexp;
    }

    public void setGroupRegexp(String inGroupRegexp) {
        mGroupRegexp = inGroupRegexp;
    }

    public String getParamPanelClassName() {
        return "com.dorviza.wf.editor2.param.WFE_TDataSplitterParamPanel";
    }
}
