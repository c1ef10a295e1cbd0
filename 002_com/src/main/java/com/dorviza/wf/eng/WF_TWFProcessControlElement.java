package com.dorviza.wf.eng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

abstract class WF_TWFProcessControlElement extends WF_TWFElement
{
    private static Logger sLogger = Logger.getLogger(WF_TWFProcessControlElement.class);
    protected static final String sDefaultOutChannel = "OK";
    protected static final String sWarningChannel = "Warning";
    protected static final String sErrorChannel = "Error";
    private static final String sIgnoreErrors = "ignoreerrors";
    private static final String sFailOnErrors = "failonerrors";
    static final String sJoinerProducer = "joiner";
    static final String sIncomingPrioNorm = "n";
    static final String sIncomingPrioHigh = "h";
    static final String sIncomingPrioUHigh = "uh";

    private String iType;
    private String iErrorPolicy = sFailOnErrors;
    private String iIncomingPrio = sIncomingPrioNorm;

    protected boolean iIsCollecting = false;
    private boolean iIsEventSteered = false;
    private short iDist2End = -1;

    protected WF_TWFProcessControlElement() {
    }

    protected WF_TWFProcessControlElement(String typ) {
	setType(typ);
    }

    protected void setType(String typ) {
	iType = typ;
    }

    protected String getType() {
	return iType;
    }

    boolean isCollecting() {
	return iIsCollecting;
    }

    // returns null if the token type does not offer an operationId
    protected String getOperationId(WF_TWFToken tk) {
	return null;
    }

    void setErrorPolicy(String v) {
	if (v != null)
	    iErrorPolicy = v;
    }

    boolean isFailOnErrors() {
	return sFailOnErrors.equals(iErrorPolicy);
    }

    void setEventSteered(boolean v) {
	iIsEventSteered = v;
    }

    boolean isEventSteered() {
	return iIsEventSteered;
    }

    void setIncomingPrio(String v) {
	iIncomingPrio = v;
    }

    String getIncomingPrio() {
	return iIncomingPrio;
    }

    short getDist2End() {
	return iDist2End;
    }

    short setDist2End(short v) {
	short retval = iDist2End;
	if (iDist2End < 0) {
	    iDist2End = v;
	} else if (iDist2End > v) {
	    // shortest distance
	    iDist2End = v;
	}
	return retval;
    }

    protected void Execute(WF_TTaskExecution tskExec) {
	// to be overridden in subclasses
    }

    protected WF_ITokenFilter getTokenFilter(WF_TTaskExecution tskExec) {
	WF_ITokenFilter retval = null;
	try {
	    Element filter = getXMLEl("filter", true);
	    if (filter != null) {
		String rscRef = WF_TUtl.GetTextOfChild(filter, "resourceref");

		if (rscRef != null) {
		    WF_TWFToken tk = tskExec.getWFToken();
		    WF_TWFInstance wf = tk.getWF();
		    WF_TWFResource rsc = wf.getResource(rscRef);
		    if (rsc != null) {
			retval = tskExec.getTokenFilter();
			retval.setResource(rsc);
		    }
		}
	    }
	} catch (Throwable t) {
	    sLogger.error("Problem instantiating filter at " + getID(), t);
	}

	return retval;
    }

    static void MoveTokenDataTo(WF_TTaskExecution tskExec, String ch) {
	WF_TWFToken tk = tskExec.getWFToken();
	WF_TWFTokenData tkData = tk.getData();

	// the token may carry no data
	Object data = (tkData != null) ? tkData.getData() : null;
	String execType = (tkData != null) ? tkData.getProducerType() : null;

	tskExec.setExecType(execType);

	tskExec.addOutData(ch, data);
    }

    // register the data of all collected tokens together as one output
    // entry on the default channel
    static void RegisterResultTokenData(WF_TTaskExecution tskExec, ArrayList tks) {
	RegisterResultTokenData(tskExec, tks, sDefaultOutChannel);
    }

    static void RegisterResultTokenData(WF_TTaskExecution tskExec, ArrayList tks, String ch) {
	String execType = null;

	Vector tkDatas = new Vector(1 + tks.size());
	synchronized (tkDatas) {
	    Iterator it = tks.iterator();
	    while (it.hasNext()) {
		WF_TWFToken tok = (WF_TWFToken) it.next();
		tkDatas.addElement(tok.getData());

		if (execType == null) {
		    if (tok.getData() != null) {
			execType = tok.getData().getProducerType();
		    }
		}
	    }
	}
	tskExec.setExecType(execType);

	tskExec.addOutData(ch, tkDatas);
    }

    // register the data of each collected token separately
    static void RegisterResultTokenDataNonGrouped(WF_TTaskExecution tskExec, ArrayList<WF_TWFToken> tks, String ch) {
    }
}
