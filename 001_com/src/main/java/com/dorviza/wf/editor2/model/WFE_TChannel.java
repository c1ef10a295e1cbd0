/*
 * Model of a node channel: a pin with a name, a symbolic ID, a status type and execution feedback.
 * Name, ID and type are plain fields that notify no one. The feedback, its popup menu and its
 * action each fire a PropertyChangeEvent through the inherited support so listeners can refresh.
 * Subclasses still decide whether the channel can start an edge.
 */
package com.dorviza.wf.editor2.model;

import java.beans.PropertyChangeEvent;

import javax.swing.Action;
import javax.swing.JPopupMenu;

/**
Channel model.
 */
abstract public class
    WFE_TChannel extends WFE_IPin{

    /**
     * Status of the channel; end-state nodes give their input channel OK, WARNING or ERROR, and
     * the data collector marks its error output with ERROR.
     */
    public enum Type {
        OK, WARNING, ERROR
    };

    private String
        iName = null;

    /**
     * Defaults to OK, so a channel that never calls setType counts as an OK channel.
     */
    private Type
        iType = Type.OK;

    /**
        Sets name of the channel.
        @param inName name of the channel.
     */
    public void
        setName (String inName){

        iName = inName;
    }

    public void
        setType (Type inType){

        iType = inType;
    }

    /**
        gets name of the channel.
        @return name of this channel.
     */
    public String
        getName (){

        return iName;
    }

    public Type
        getType (){

        return iType;
    }

    private String
        iID = null;

    private WFE_TFeedback
        iFeedback = null;

    private JPopupMenu
        iFeedbackPopupMenu;

    private Action
        iFeedbackAction;


    /**
        Sets symbolic ID for this channel.
        <p>
      */
    public void
        setID (String inID){

        // End-state nodes set this to "@Terminus" on their single input channel.
        iID = inID;
    }

    /**
        Gets symbolic ID for this channel.
        @return ID of this channel
     */
    public String
        getID (){

        return iID;
    }

    public abstract boolean isPotentialEdgeSource();

    public static final String PROPNAME_FEEDBACK = "feedback";
    public static final String PROPNAME_FEEDBACK_POPUP_MENU = "feedbackpopupmenu";
    public static final String PROPNAME_FEEDBACK_ACTION = "feedbackaction";

    public void setFeedback (WFE_TFeedback inFeedback) {

        // The event carries old and new values; PropertyChangeSupport skips it when they are equal
        // and non-null, so setting the same feedback object again notifies nobody.
        Object oldValue = iFeedback;
        iFeedback = inFeedback;
        PropertyChangeEvent pce = new PropertyChangeEvent (this, PROPNAME_FEEDBACK, oldValue, inFeedback);
        firePropertyChangeEvent (pce);
    }

    public void setFeedbackPopupMenu (JPopupMenu inFeedbackPopupMenu) {

        Object oldValue = iFeedbackPopupMenu;
        // Same pattern as setFeedback: store first, then fire, so listeners reading the getter
        // already see the new menu.
        iFeedbackPopupMenu = inFeedbackPopupMenu;
        PropertyChangeEvent pce = new PropertyChangeEvent (this, PROPNAME_FEEDBACK_POPUP_MENU, oldValue, inFeedbackPopupMenu);
        firePropertyChangeEvent (pce);
    }

    public void setFeedbackAction (Action inFeedbackAction) {

        Object oldValue = iFeedbackAction;
        // Listeners receive the previous action as the old value, which lets them detach it.
        iFeedbackAction = inFeedbackAction;
        PropertyChangeEvent pce = new PropertyChangeEvent (this, PROPNAME_FEEDBACK_ACTION, oldValue, inFeedbackAction);
        firePropertyChangeEvent (pce);
    }

    /**
     * Gets the WFE_TFeedback of this channel.
     * @return the feedback.
     */
    @Override
    public WFE_TFeedback getFeedback () {

        return iFeedback;
    }

    public JPopupMenu getFeedbackPopupMenu () {

        return iFeedbackPopupMenu;
    }

    public Action getFeedbackAction () {

        return iFeedbackAction;
    }

}
