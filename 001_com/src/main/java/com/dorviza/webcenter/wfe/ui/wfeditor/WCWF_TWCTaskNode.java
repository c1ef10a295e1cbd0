/*
 * Models a workflow-editor node for a task type, feeding a tabbed parameter editor and reading and
 * writing the node's XML. For each tab index from 0 to 3, getParameterKeys, getParameterClasses
 * and getParameterTypes return arrays matched by position, so entry i of each describes the same
 * field. Tab 1 is built from the task type's specifications. The node is broken when iTask is
 * null, which fromXML leaves in place when it cannot resolve the stored task type id. A broken
 * node keeps copies of the raw XML, and toXML writes those copies back.
 */
package com.dorviza.webcenter.wfe.ui.wfeditor;

import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.dorviza.webcenter.wfe.shared.Loc;
import com.dorviza.webcenter.wfe.shared.WFEngineParameterWrapper;
import com.dorviza.webcenter.wfe.ui.WCWF_IViewContext;
import com.dorviza.webcenter.wfe.ui.webcenter.WCWF_TTaskTypeSpecificationViewWrapper;
import com.dorviza.webcenter.wfe.ui.webcenter.WCWF_TTaskTypeSpecificationWrapper;
import com.dorviza.webcenter.wfe.ui.webcenter.WCWF_TTaskTypeStatusWrapper;
import com.dorviza.webcenter.wfe.ui.webcenter.WCWF_TTaskTypeViewWrapper;
import com.dorviza.webcenter.wfe.ui.webcenter.WCWF_TTaskTypeWrapper;
import com.dorviza.wf.editor2.model.WFE_IResourceManager;
import com.dorviza.wf.editor2.model.WFE_TChannel;
import com.dorviza.wf.editor2.model.WFE_TOutputChannel;
import com.dorviza.wf.ui.plugin.model.WCWF_TWCAutoNode;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class WCWF_TWCTaskNode extends WCWF_TWCAutoNode {

    /**
     * The resolved task type; null marks the node as broken, and most methods branch on that
     * through isBroken.
     */
    WCWF_TTaskTypeViewWrapper iTask;

    /**
     * Copy of the stored wctask_type element, set only when fromXML cannot resolve the task type;
     * toXML and getIDBase read it in that case.
     */
    private Element iBrokenTaskType;

    /**
     * Copy of the outputs element from the node's resource, kept for a broken node so toXML can
     * register the same outputs again.
     */
    private Element iBrokenOutputs;

    /**
     * Copy of the action's parameters element for a broken node, or null if the XML had none, in
     * which case toXML leaves the inherited parameters in place.
     */
    private Element iBrokenParameters;

    /**
     * Built lazily by getSubComponents and reused afterwards; null until that method is first
     * asked for task.assignee.
     */
    Hashtable<String, WFEngineParameterWrapper[]> iAssigneeComponents;

    /**
     * Built lazily by getSubComponents and reused afterwards; null until that method is first
     * asked for task.duedateoption.
     */
    Hashtable<String, WFEngineParameterWrapper[]> iDuedateComponents;

    public WCWF_TTaskTypeViewWrapper getTask() {
        return iTask;
    }

    /**
     * Returns the field keys for one tab; the array lines up index by index with
     * getParameterClasses and getParameterTypes for the same tab, and a broken node has no fields.
     * Indexes other than 0 to 3 go to the superclass.
     */
    public String[] getParameterKeys(int menu) {
        if (isBroken()) {
            return new String[0];
        }
        switch (menu) {
            case 0:
                return new String[] { "TASKTYPE", "task.name", "task.description", "task.status", "task.failifexists",
                        "task.assignee" };
            case 1: {
                // One key per specification, named by its attribute, in the wrappers' order, which
                // the other two per-tab methods repeat.
                WCWF_TTaskTypeSpecificationViewWrapper specs = iTask.getSpecs();
                WCWF_TTaskTypeSpecificationWrapper[] wrappers = specs.getSpecs();
                String[] retval = new String[wrappers.length];
                for (int i = 0; i < wrappers.length; i++) {
                    retval[i] = wrappers[i].getAttribute().getName();
                }
                return retval;
            }
            case 2:
                return new String[] { "task.duedateoption",
                        "task.minleaddays", "task.minleadtime", };
            case 3:
                return new String[] { "task.outputfiles", "task.fileregex" };
        }
        return super.getParameterKeys(menu);

    }

    /**
     * Returns the sub-fields shown under a choice parameter, keyed by choice option; each map is
     * built on the first request and cached, so later calls return the same object. Unknown
     * options give null, while a broken node gets an empty map.
     */
    public Hashtable<String, WFEngineParameterWrapper[]> getSubComponents(String option) {
        if (isBroken()) {
            return new Hashtable<String, WFEngineParameterWrapper[]>();
        }
        if (option.equals("task.assignee")) {
            if (iAssigneeComponents == null) {
                iAssigneeComponents = new Hashtable<String, WFEngineParameterWrapper[]>();
                WFEngineParameterWrapper role = new WFEngineParameterWrapper("task.role", "Roles", "");
                WFEngineParameterWrapper group = new WFEngineParameterWrapper("task.group", "Groups", "");
                WFEngineParameterWrapper user = new WFEngineParameterWrapper("task.user", "Users", "");
                iAssigneeComponents.put("task.Atyperole", new WFEngineParameterWrapper[] { role });
                iAssigneeComponents.put("task.Btypegroup", new WFEngineParameterWrapper[] { group });
                iAssigneeComponents.put("task.Ctypeuser", new WFEngineParameterWrapper[] { user });
            }
            return iAssigneeComponents;
        }
        if (option.equals("task.duedateoption")) {
            if (iDuedateComponents == null) {
                iDuedateComponents = new Hashtable<String, WFEngineParameterWrapper[]>();
                WFEngineParameterWrapper leadref = new WFEngineParameterWrapper("task.leadreference", "Data",
                        "<now/>");
                // Lead days and lead time default to the task type's values as read on the first
                // call; the cached map keeps those values on later calls.
                WFEngineParameterWrapper leaddays = new WFEngineParameterWrapper("task.leaddays", "String",
                        Integer.toString(iTask.getTaskType().getLeadDays()));
                WFEngineParameterWrapper leadtime = new WFEngineParameterWrapper("task.leadtime", "String",
                        Integer.toString(iTask.getTaskType().getLeadTime()));
                WFEngineParameterWrapper leadplanning = new WFEngineParameterWrapper("task.leadplanning", "Enum",
                        "task.leadplanningforwards");
                WFEngineParameterWrapper flexref = new WFEngineParameterWrapper("task.duedateflexiblereference",
                        "Data", "<tname.taskduedate/>");
                WFEngineParameterWrapper flexpercentage = new WFEngineParameterWrapper(
                        "task.duedateflexiblepercentage", "String", "20");
                iDuedateComponents.put("task.duedatefixed", new WFEngineParameterWrapper[] { leadref, leaddays,
                        leadtime, leadplanning });
                iDuedateComponents.put("task.duedateflexible", new WFEngineParameterWrapper[] { flexref, flexpercentage });

            }
            return iDuedateComponents;
        }
        return null;
    }

    public String[] getMenus() {
        return new String[] { "task.tab.parameters", "task.tab.specifications", "task.tab.duedate", "task.tab.output" };
    }

    /**
     * Returns the default value for each key that getParameterKeys gives for the same tab.
     */
    public Object[] getParameterClasses(int menu) {
        if (isBroken()) {
            return new Object[0];
        }
        switch (menu) {
            case 0:
                // The task type name serves as the default for both TASKTYPE and task.name; the
                // sixth default is the assignee map, which is null unless getSubComponents has
                // already been called with task.assignee.
                return new Object[] { iTask.getTaskType().getName(), iTask.getTaskType().getName(),
                        iTask.getTaskType().getDescription(), "00001_0000000002", false,
                        iAssigneeComponents };

            case 1: {
                WCWF_TTaskTypeSpecificationViewWrapper specs = iTask.getSpecs();
                WCWF_TTaskTypeSpecificationWrapper[] wrappers = specs.getSpecs();
                Object[] retval = new Object[wrappers.length];
                for (int i = 0; i < wrappers.length; i++) {
                    ArrayList<String> restr = wrappers[i].getAttribute().getRestrictedSet();
                    if (restr != null && restr.size() > 0) {
                        retval[i] = new String();
                    } else {
                        String type = wrappers[i].getAttribute().getType();
                        if (type.equals("NUMBER")) {
                            retval[i] = new String();
                        } else if (type.equals("DATETIME")) {
                            retval[i] = new String();
                        } else {
                            retval[i] = new String();
                        }
                    }
                }
                return retval;
            }
            case 2:
                // Sets the due date radio to the fixed option, with zero minimum lead days and
                // zero minimum lead time.
                return new Object[] { "task.duedatefixed", "0", "0" };
            case 3:
                return new Object[] { "task.outputfiles.allfiles", "*.*" };
        }
        return super.getParameterClasses(menu);

    }

    /**
     * Maps each key to the editor kind that renders it; on tab 0, for example, TASKTYPE is shown
     * as ReadOnlyString and task.assignee as radio.
     */
    public String[] getParameterTypes(int menu) {
        if (isBroken()) {
            return new String[0];
        }
        switch (menu) {
            case 0:
                return new String[] { "ReadOnlyString", "String", "String", "Enum", "Boolean", "radio" };
            case 1: {
                WCWF_TTaskTypeSpecificationViewWrapper specs = iTask.getSpecs();
                WCWF_TTaskTypeSpecificationWrapper[] wrappers = specs.getSpecs();
                String[] retval = new String[wrappers.length];
                for (int i = 0; i < wrappers.length; i++) {
                    ArrayList<String> restr = wrappers[i].getAttribute().getRestrictedSet();
                    // A non-empty restricted set wins over the attribute type, so a NUMBER
                    // attribute with allowed values still becomes Enum; otherwise DATETIME becomes
                    // Data and every other type becomes String.
                    if (restr != null && restr.size() > 0) {
                        retval[i] = "Enum";
                    } else {
                        String type = wrappers[i].getAttribute().getType();
                        if (type.equals("NUMBER")) {
                            retval[i] = "String";
                        } else if (type.equals("DATETIME")) {
                            retval[i] = "Data";
                        } else {
                            retval[i] = "String";
                        }
                    }
                }
                return retval;
            }
            case 2:
                return new String[] { "radio", "String", "String" };
            case 3:
                return new String[] { "Enum", "String" };

        }
        return super.getParameterTypes(menu);
    }

    public String getDescription(int menu) {
        // localization keys are 1-based, menu index is 0-based
        return Loc.translate("task.guidescription.menu" + (menu + 1));
    }

    /**
     * Returns the allowed values for an Enum parameter, and getLocKeys returns the display labels
     * in the same order. Status values are status IDs, and specification parameters use their
     * restricted set; a name matching none of these falls through to the superclass.
     */
    public String[] getEnum(String param) {
        if (param.equals("task.status")) {
            ArrayList<WCWF_TTaskTypeStatusWrapper> statusses = iTask.getStatusList().getStatusses();
            String[] statusArray = new String[statusses.size()];
            for (int i = 0; i < statusses.size(); i++) {
                statusArray[i] = statusses.get(i).getStatusID();
            }
            return statusArray;
        }

        if (param.equals("task.outputfiles")) {
            return new String[] { "task.outputfiles.allfiles", "task.outputfiles.newfiles", "task.outputfiles.nofiles" };

        }
        if (param.equals("task.leadplanning")) {
            return new String[] { "task.leadplanningforwards", "task.leadplanningbackwards" };

        }
        WCWF_TTaskTypeSpecificationViewWrapper specs = iTask.getSpecs();
        WCWF_TTaskTypeSpecificationWrapper[] wrappers = specs.getSpecs();
        for (int i = 0; i < wrappers.length; i++) {
            // The first specification whose name matches and has a non-empty restricted set
            // decides; a match without one keeps the search going.
            if (wrappers[i].getAttribute().getName().equals(param)) {
                ArrayList<String> restr = wrappers[i].getAttribute().getRestrictedSet();
                if (restr != null && restr.size() > 0) {

                    return restr.toArray(new String[restr.size()]);
                }
            }

        }

        return super.getEnum(param);
    }

    /**
     * Returns the localized name of a specification attribute, or the key itself when none
     * matches; if several share the name, the last one wins.
     */
    public String getLocKeyName(String key) {
        String retval = key;
        WCWF_TTaskTypeSpecificationViewWrapper specs = iTask.getSpecs();
        WCWF_TTaskTypeSpecificationWrapper[] wrappers = specs.getSpecs();
        for (int i = 0; i < wrappers.length; i++) {
            if (key.equals(wrappers[i].getAttribute().getName())) {
                retval = wrappers[i].getAttribute().getLocName();
            }
        }

        return retval;
    }

    /**
     * Returns display labels parallel to getEnum's values: status names beside status IDs, and
     * translated labels for the fixed choice lists.
     */
    public String[] getLocKeys(String paramName) {
        if (paramName.equals("task.status")) {
            ArrayList<WCWF_TTaskTypeStatusWrapper> statusses = iTask.getStatusList().getStatusses();
            String[] statusArray = new String[statusses.size()];
            for (int i = 0; i < statusses.size(); i++) {
                statusArray[i] = statusses.get(i).getName();
            }
            return statusArray;
        }
        if (paramName.equals("task.outputfiles")) {
            return new String[] { Loc.translate("task.output.allfiles"), Loc.translate("task.output.newfiles"),
                    Loc.translate("task.output.nofiles") };
        }
        if (paramName.equals("task.leadplanning")) {
            return new String[] { Loc.translate("task.leadplanningforwards"), Loc.translate("task.leadplanningbackwards") };

        }
        // a specification's restricted set: its values are their names (no values otherwise)
        return getEnum(paramName);
    }

    public String getType() {
        return "wctask";
    }

    /**
     * Uses the id attribute of the stored task type element when broken, otherwise the resolved
     * task type's ID.
     */
    public String getIDBase() {
        if (isBroken()) {
            return iBrokenTaskType.getAttributeValue("id");
        }
        return iTask.getTaskType().getID();
    }

    public boolean isBroken() {
        return (iTask == null);
    }

    /**
     * Passes the current image, which is the hand icon for a broken node, to the inherited
     * createBrokenImage.
     */
    public Image getBrokenImage() {
        return createBrokenImage(getImage());
    }

    public Image getImage() {
        if (isBroken()) {
            return new BG_TImageIcon("hand").getImage();
        } else {
            return iTask.getImageIcon().getImage();
        }
    }

    /**
     * Draws fgImage over bgImage at the left edge, centred vertically, into a new ARGB image the
     * size of bgImage. For example, a 32-pixel-high background with a 16-pixel foreground puts the
     * foreground at y = 16 - 8 = 8. Any part of fgImage outside the background is clipped.
     */
    public static BufferedImage overlayImages(Image bgImage, Image fgImage) {

        int xoffset = 0;
        BufferedImage retval = new BufferedImage(bgImage.getWidth(null), bgImage.getHeight(null),
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = retval.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.drawImage(bgImage, xoffset, 0, null);
        g.drawImage(fgImage, 0, (bgImage.getHeight(null) / 2) - (fgImage.getHeight(null) / 2), null);
        // Releases the graphics context once drawing is done.
        g.dispose();
        return retval;
    }

    /**
     * A broken node shows an empty tooltip.
     */
    public String getToolTipText() {
        if (iTask == null) {
            return "";
        }
        return iTask.getTaskType().getName();

    }

    /**
     * A null wrapper leaves the node broken until fromXML resolves or restores it.
     */
    public WCWF_TWCTaskNode(WCWF_TTaskTypeViewWrapper w, WCWF_IViewContext context) {
        super(context);
        if (w != null) {
            setTask(w);
        }
    }

    /**
     * Rebuilds the output channels: one per completion status in list order, then an Error
     * channel. Clearing first stops channels from an earlier task from remaining when the task is
     * set again.
     */
    private void setTask(WCWF_TTaskTypeViewWrapper w) {
        iTask = w;
        // output channels
        clearOutputChannels();
        ArrayList<WCWF_TTaskTypeStatusWrapper> h = iTask.getStatusList().getCompletionStatusses();
        for (int i = 0; i < h.size(); i++) {
            WCWF_TTaskTypeStatusWrapper sw = h.get(i);
            addOutputChannel(sw.getOutputChannel());
        }
        // The Error channel comes after the completion channels and has an empty name.
        WFE_TOutputChannel oc = new WFE_TOutputChannel();
        oc.setID("Error");
        oc.setName("");
        oc.setType(WFE_TChannel.Type.ERROR);
        addOutputChannel(oc);
    }

    public String[][] getVisibleParams() {
        return null;
    }

    /**
     * Extends the inherited XML: it marks the action as wctask, adds the task type element, and
     * registers the completion outputs as a resource whose reference goes into a resourceref
     * element.
     */
    public Element toXML(WFE_IResourceManager resourceManager) {
        Element retval = super.toXML(resourceManager);
        Element xmlAction = retval.getChild("action");
        // set type:
        xmlAction.setAttribute("class", "wctask");
        if (isBroken() && iBrokenParameters != null) {
            // A broken node replaces the inherited parameters element with its stored copy.
            xmlAction.removeChild("parameters");
            // Stored elements are cloned because a JDOM element can have only one parent, which
            // lets toXML run more than once.
            xmlAction.addContent((Element) iBrokenParameters.clone());
        }
        xmlAction.addContent(isBroken() ? (Element) iBrokenTaskType.clone() : iTask.getTaskType().toXML());

        // Add task node statusses as resource
        Element theOutputsNode = isBroken() ? (Element) iBrokenOutputs.clone() : new Element("outputs");
        // For a broken node the iterator is empty, so the cloned outputs are registered as they
        // were read.
        Iterator<WCWF_TTaskTypeStatusWrapper> theIter = isBroken()
                ? new ArrayList<WCWF_TTaskTypeStatusWrapper>().iterator()
                : iTask.getStatusList().getCompletionStatusses().iterator();
        while (theIter.hasNext()) {
            WCWF_TTaskTypeStatusWrapper theOutput = theIter.next();
            Element theOutputNode = new Element("output");

            Element theName = new Element("name");
            theName.setText(theOutput.getName());
            theOutputNode.addContent(theName);

            Element theID = new Element("id");
            theID.setText(theOutput.getStatusID());
            theOutputNode.addContent(theID);
            theOutputsNode.addContent(theOutputNode);
        }

        Element xmlResourceRef = new Element("resourceref");
        xmlAction.addContent(xmlResourceRef);
        
        Element xmlResource = new Element("resource");
        xmlResource.addContent(theOutputsNode);
        // The resource manager returns the reference text that fromXML later passes to
        // getResource.
        String resourceRef = resourceManager.addResource(this, xmlResource);
        xmlResourceRef.setText(resourceRef);
        return retval;
    }

    /**
     * Looks up the stored task type by ID in the context's actions. If it is found, the node is
     * rebuilt from it; if not, the raw XML parts are kept and the output channels are rebuilt from
     * the stored outputs resource.
     */
    public void fromXML(Element xmlNode, WFE_IResourceManager resourceManager) {

        Element tasktype = xmlNode.getChild("action").getChild("wctask_type");
        WCWF_TTaskTypeWrapper w = new WCWF_TTaskTypeWrapper(tasktype, false);
        String id = w.getID();
        WCWF_TTaskTypeViewWrapper wrapper = iContext.getActions().getWrapper(id);
        if (wrapper != null) {
            setTask(wrapper);
        } else {
            // build fake display
            clearOutputChannels();
            String resref = xmlNode.getChild("action").getChild("resourceref").getText();
            iBrokenTaskType = (Element) tasktype.clone();
            // Expects the resourceref to resolve to a resource with an outputs child; the same
            // resource is read again below to build the channels.
            iBrokenOutputs = (Element) resourceManager.getResource(resref).getChild("outputs").clone();
            Element parameters = xmlNode.getChild("action").getChild("parameters");
            iBrokenParameters = parameters != null ? (Element) parameters.clone() : null;
            @SuppressWarnings("unchecked")
            List<Element> outputs = resourceManager.getResource(resref).getChild("outputs").getChildren("output");
            // Each stored output becomes a channel with its id and name, in document order,
            // matching what setTask builds from completion statuses.
            for (Element output : outputs) {
                WFE_TOutputChannel oc = new WFE_TOutputChannel();
                oc.setID(output.getChildText("id"));
                oc.setName(output.getChildText("name"));
                
                addOutputChannel(oc);
            }
            
            WFE_TOutputChannel oc = new WFE_TOutputChannel();
            oc.setID("Error");
            oc.setName("");
            oc.setType(WFE_TChannel.Type.ERROR);
            addOutputChannel(oc);
        }
        // Runs in both branches, after the output channels have been set up.
        super.fromXML(xmlNode, resourceManager);

    }

    @Override
    public String getHelpTopic(int menu) {
        // Returns the same help topic for every tab.
        return iContext.getApplicationHandler().WCTaskHelpTopic;
    }
}
