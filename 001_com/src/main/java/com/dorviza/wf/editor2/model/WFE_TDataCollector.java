/*
 * Data collector node: a workflow node that gains an extra output channel with ID "Error" and type
 * ERROR, whose visibility follows the error policy. The policy is written as an errorpolicy child
 * of the action element and read back from it, with the fail policy as default.
 */
package com.dorviza.wf.editor2.model;

import org.jdom.Element;

/**
 * Data collector node with an additional error output channel.
 */

public class
WFE_TDataCollector extends WFE_TWFNode {

    /**
     * Starts as the fail policy, matching the Error channel's default visible state.
     */
    private String
        iErrorPolicy = ERROR_POLICY_FAIL;

    public WFE_TDataCollector (){

        WFE_TOutputChannel
            oc = new WFE_TOutputChannel ();
        oc.setID ("Error");
        oc.setName ("");
        oc.setType (WFE_TChannel.Type.ERROR);
        addOutputChannel (oc);
    }

    /**
        Sets the error policy. The error output channel is only visible
        when the policy is ERROR_POLICY_FAIL.
     */

    public void
        setErrorPolicy (String inErrorPolicy){

        iErrorPolicy = inErrorPolicy;
        WFE_TOutputChannel
            oc = getOutputChannel ("Error");
        // Only an exact match with ERROR_POLICY_FAIL shows the channel; ERROR_POLICY_IGNORE, null
        // or any other string hides it.
        oc.setVisible (ERROR_POLICY_FAIL.equals (inErrorPolicy));
    }

    public String
        getErrorPolicy (){

        return iErrorPolicy;
    }

    @Override
    public Element
        toXML (WFE_IResourceManager inResMan){

        Element
            retval = super.toXML (inResMan);
        Element
            xmlAction = retval.getChild ("action");
        // The action element comes from the superclass output; this overrides its class attribute
        // and appends the policy.
        xmlAction.setAttribute ("class", "wfconstruct-datacollector");
        Element
            xmlErrorPolicy = new Element ("errorpolicy");
        xmlErrorPolicy.setText (iErrorPolicy);
        xmlAction.addContent (xmlErrorPolicy);
        return retval;
    }

    public static final String
        ERROR_POLICY_FAIL = "failonerrors";
    public static final String
        ERROR_POLICY_IGNORE = "ignoreerrors";

    @Override
    public String getParamPanelClassName() {
        return "com.dorviza.wf.editor2.param.WFE_TDataCollectorParamPanel";
    }

    @Override
    public void
        fromXML (Element inElementState, WFE_IResourceManager inResMan){

        super.fromXML (inElementState, inResMan);
        try{
            String
                errorPolicy = inElementState.getChild ("action").getChildText ("errorpolicy");
            // A missing errorpolicy element falls back to the fail policy; a missing action
            // element raises a NullPointerException, caught below, which leaves the current policy
            // unchanged.
            setErrorPolicy (errorPolicy != null ? errorPolicy : ERROR_POLICY_FAIL);
        }
        catch (NullPointerException x){

            // default
        }
    }
}
