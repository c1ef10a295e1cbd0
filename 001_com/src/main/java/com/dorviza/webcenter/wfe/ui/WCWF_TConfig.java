package com.dorviza.webcenter.wfe.ui;

import com.dorviza.webcenter.wfe.ui.webcenter.WCWF_TTaskTypeViewWrapper;
import com.dorviza.wf.route.WCWF_TProjectAttributeWrapper;

import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import org.jdom.Element;

/**
 * Settings holder whose public fields callers read and write directly.
 */
public class WCWF_TConfig {
    public URL sServerURL;
    public String sID;        // sID can be either TaskTypeID (Setup) or any TaskID (feedback mode)
    public String sTaskTypeID;
    public boolean sSessionMode;
    public String sUsername;
    public String sPassword;
    public String sSessionID = null;
    /**
     * Compare with sSetupMode or sFeedbackMode. Those are instance fields, so reading them needs
     * an object.
     */
    public int sMode;
    /**
     * English unless a language is set.
     */
    public String sUserLang = "en";
    public final int sSetupMode = 0;
    public final int sFeedbackMode = 1;
    public boolean sShowSaveButton = false;
    public boolean sAutoRefresh = false;
    public boolean sOffline = false;
    public boolean sIsTemplate = false;
    public String sProjectID;
    public boolean sKeepSessionAlive = true;
    public Hashtable<String, Element> sUnits;    // List of Parent -> SubRoute Name
    public Hashtable<String, Element> sRestrictedSets;    // List of SubRoute -> Restricted set
    public WCWF_TProjectAttributeWrapper[] sAttributes; // List of Properties
    public Vector<WCWF_TTaskTypeViewWrapper> sTasks;    // Templates
    public WCWF_TTaskTypeViewWrapper sCurrentTaskType;
}
