/*
 * Provides the base for workflow net control elements: each element holds its settings (type,
 * error policy, incoming priority, event steering, collecting flag, distance to end) plus helpers
 * that subclasses call while executing a task. The helpers move token data onto output channels,
 * either from the current token or from a list of collected tokens, grouped or one by one. Tokens
 * of a place are gathered by passing an Observer to the token handler, which reports each token
 * through update. Join tokens are consumed tokens in the element's intern place whose data is the
 * Vector of collected token ids, and the nested handler writes and reads these ids as parents in
 * reports.
 */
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
    /**
     * Any string can be stored here, but only an exact "failonerrors" makes isFailOnErrors true,
     * so "ignoreerrors" or any other value turns failing off.
     */
    private String iErrorPolicy = sFailOnErrors;
    private String iIncomingPrio = sIncomingPrioNorm;

    protected boolean iIsCollecting = false;
    private boolean iIsEventSteered = false;
    /**
     * -1 means no distance has been set yet.
     */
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
	// A null value keeps the current policy instead of clearing it.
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

    /**
     * Keeps the shortest distance seen and returns the previous one, so a returned -1 marks the
     * first assignment: with 5 stored, v=3 stores 3 and returns 5, while v=7 keeps 5 and returns
     * 5.
     */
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

    /**
     * Resolves the filter element's resourceref against the workflow's resources; returns null
     * when there is no filter, no ref, an unknown resource or any throwable, which is logged.
     */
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
			// The resource is set on the filter object that the execution supplies.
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

    /**
     * Forwards the current token's payload to channel ch and takes its producer type as the
     * execution type; both are null when the token has no data.
     */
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

    /**
     * The execution type comes from the first token that has data, e.g. tokens [A without data, B
     * by "x", C by "y"] give execType "x"; an empty list yields an empty Vector and a null type.
     */
    static void RegisterResultTokenData(WF_TTaskExecution tskExec, ArrayList tks, String ch) {
	String execType = null;

	Vector tkDatas = new Vector(1 + tks.size());
	synchronized (tkDatas) {
	    Iterator it = tks.iterator();
	    while (it.hasNext()) {
		WF_TWFToken tok = (WF_TWFToken) it.next();
		// Adds the token data object itself, not its payload, and adds null for tokens without
		// data, so the Vector keeps one entry per token in list order.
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
	String execType = null;

	Iterator<WF_TWFToken> it = tks.iterator();
	while (it.hasNext()) {
	    WF_TWFToken tok = it.next();
	    WF_TWFTokenData tkData = tok.getData();
	    if (execType == null && tkData != null) {
		execType = tkData.getProducerType();
	    }
	    // each produced token descends from its collected token
	    tskExec.addOutData(ch, (tkData != null) ? tkData.getData() : null, tok.getID());
	}
	tskExec.setExecType(execType);
    }

    // the tokens (any state) of a place, only those of the tag when given; null when none
    protected ArrayList<WF_TWFToken> CollectTokens(WF_TWFTokenHandler tkH, WF_TWFInstance wf, String placeId, String tag) {
	// A collector with null states accepts tokens in every state.
	TCollector obs = new TCollector(null);
	try {
	    tkH.IterateTokensOfPlace(obs, wf.getID(), placeId, tag);
	} catch (Throwable t) {
	    sLogger.error("Problem collecting tokens in " + placeId, t);
	}
	// Stays null when no token matched; if the iteration throws, the tokens gathered before the
	// failure are still returned.
	return obs.getCollected();
    }

    // the tokens of a place that are in one of the given states; null when none
    protected ArrayList<WF_TWFToken> CollectTokens2(WF_TWFTokenHandler tkH, WF_TWFInstance wf, String placeId, ArrayList<String> states) {
	TCollector obs = new TCollector(states);
	try {
	    tkH.IterateTokensOfPlace(obs, wf.getID(), placeId, null);
	} catch (Throwable t) {
	    sLogger.error("Problem collecting tokens in " + placeId, t);
	}
	return obs.getCollected();
    }

    // whether a token of the wf passed an error channel
    protected boolean HasErrors(WF_TWFTokenHandler tkH, WF_TWFInstance wf) {
	TErrorFinder obs = new TErrorFinder(wf);
	// The finder ends the iteration by throwing, which lands in this catch; iFound is set before
	// the throw, so the result still holds.
	try {
	    tkH.IterateTokensOfPlace(obs, wf.getID(), WF_IPersistencyProvider.sAllPlaces, null);
	} catch (Throwable t) {
	    sLogger.error("Problem looking for errors in WF " + wf.getID(), t);
	}
	return obs.iFound;
    }

    // the (consumed) token that joins the collected tokens: it lives in the intern
    // place and its "joiner" data holds the ids of the collected tokens
    WF_TWFToken ConstrFeedBackJoinToken(WF_TTaskExecution tskExec, ArrayList<WF_TWFToken> tks, String tag) {
	WF_TWFToken tk = tskExec.getWFToken();
	WF_TWFInstance wf = tk.getWF();
	// The place for this element's intern channel is found or created, so the join token always
	// has a place.
	WF_TWFInstance.TPlace pl = wf.iNet.FindCreatePlaceForProducedData(getID(), WF_TWFInstance.TPlace.sIntCh);

	// A null list gives a join token with an empty id list.
	Vector<String> ids = new Vector<String>((tks != null) ? tks.size() : 1);
	if (tks != null) {
	    Iterator<WF_TWFToken> it = tks.iterator();
	    while (it.hasNext()) {
		ids.addElement(it.next().getID());
	    }
	}
	WF_TWFTokenData tkData = WF_TWFTokenHandler.constructTokenData(sJoinerProducer, ids);
	return tk.getWFTokenHandler().CreateConsumedToken(wf.getID(), pl.getID(), tag, tkData);
    }

    // the ids of the tokens that a join token collected, null for other tokens
    protected Vector<String> getCollectedIds(WF_TWFToken tk) {
	WF_TWFTokenData tkData = tk.getData();
	// Only tokens whose producer type is "joiner" carry an id list.
	if (tkData == null || !sJoinerProducer.equals(tkData.getProducerType())) {
	    return null;
	}
	return new TJoinerTokenDataHandler().getCollectedIds(tk);
    }

    private static class TCollector implements Observer {
	private ArrayList<String> iStates;
	private ArrayList<WF_TWFToken> iCollect;

	TCollector(ArrayList<String> states) {
	    iStates = states;
	}

	ArrayList<WF_TWFToken> getCollected() {
	    return iCollect;
	}

	public void update(Observable src, Object o) {
	    WF_TWFToken tk = (WF_TWFToken) o;
	    // Membership uses equals on the token state; null tokens are skipped.
	    if (tk != null && (iStates == null || iStates.contains(tk.getState()))) {
		// The list is made lazily, so null tells callers that nothing matched.
		if (iCollect == null) {
		    iCollect = new ArrayList<WF_TWFToken>(20);
		}
		iCollect.add(tk);
	    }
	}
    }

    private static class TErrorFinder implements Observer {
	private WF_TWFInstance iWF;
	private boolean iFound = false;

	TErrorFinder(WF_TWFInstance wf) {
	    iWF = wf;
	}

	public void update(Observable src, Object o) {
	    WF_TWFToken tk = (WF_TWFToken) o;
	    // Tokens whose place is not in the net are skipped.
	    WF_TWFInstance.TPlace pl = (tk != null) ? iWF.iNet.FindPlace(tk.getPlaceID()) : null;
	    if (pl != null && sErrorChannel.equals(pl.getChannel())) {
		iFound = true;
		// The exception leaves the handler's iteration at the first token found in an error place.
		throw new IndexOutOfBoundsException(); // stops the iteration
	    }
	}
    }

    /**
     * The token data handler of join tokens: their data is the Vector of the
     * ids of the collected tokens; in a report these are the token's parents.
     */
    static class TJoinerTokenDataHandler extends WF_ITokenDataHandler {

	TJoinerTokenDataHandler() {
	}

	/**
	 * Returns the ids as an Object array, or null when the data holds no Vector.
	 */
	public Object[] Split(WF_TWFTokenData data) {
	    Vector<String> ids = (Vector<String>) data.getData();
	    return (ids != null) ? ids.toArray() : null;
	}

	public String getTokenDataType() {
	    return sJoinerProducer;
	}

	/**
	 * Reads the id attribute of each direct "parent" child under "parents"; without a parents
	 * element the result is an empty Vector, and a parent lacking the attribute adds an empty
	 * string per DOM getAttribute.
	 */
	public Object ParseReportTokenData(Element tkEl) {
	    Vector<String> retval = new Vector<String>(10);
	    Element parents = WF_TUtl.GetChildEl(tkEl, "parents", null, null);
	    if (parents != null) {
		for (Node n = parents.getFirstChild(); n != null; n = n.getNextSibling()) {
		    if (n.getNodeType() == Node.ELEMENT_NODE && "parent".equals(n.getNodeName())) {
			retval.addElement(((Element) n).getAttribute("id"));
		    }
		}
	    }
	    return retval;
	}

	/**
	 * Appends one parents element holding a parent per id in list order; returns false, adding
	 * nothing, when the token has no data.
	 */
	public boolean InsertReportEntry(Element tkEl, WF_TWFToken tk) {
	    // This call resolves to the handler's own getCollectedIds, which returns null only when
	    // the token has no data.
	    Vector<String> ids = getCollectedIds(tk);
	    if (ids == null) {
		return false;
	    }
	    Document doc = tkEl.getOwnerDocument();
	    Element parents = doc.createElement("parents");
	    Iterator<String> it = ids.iterator();
	    while (it.hasNext()) {
		Element parent = doc.createElement("parent");
		parent.setAttribute("id", it.next());
		parents.appendChild(parent);
	    }
	    tkEl.appendChild(parents);
	    return true;
	}

	// the live list of the collected token ids
	Vector<String> getCollectedIds(WF_TWFToken tk) {
	    WF_TWFTokenData tkData = tk.getData();
	    return (tkData != null) ? (Vector<String>) tkData.getData() : null;
	}
    }
}
