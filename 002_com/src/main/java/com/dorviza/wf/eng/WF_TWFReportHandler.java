/*
 * Builds and reads back an XML report of a workflow's tokens. A TProducer from GetReportProducer
 * appends a wf element with a tokens child to the given document. It then receives each token
 * through update and files it under a place element for its node and channel. WhenDone tidies
 * operation states and passes the document to the submitter for the workflow's submit type. A
 * TConsumer walks such a report's places and tokens, rebuilds WF_TWFToken objects and hands each
 * non-rejected one to an observer, with token data written and parsed by a handler chosen from the
 * place's process control element.
 */
package com.dorviza.wf.eng;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class WF_TWFReportHandler
{
private static Logger sLogger = Logger.getLogger(WF_TWFReportHandler.class);

	/**
	 * Shared with the inner producer and consumer: the configurator supplies submitters and token
	 * data handlers, and the token handler supplies trigger ids and is given to rebuilt tokens.
	 */
	private WF_TConfigurator iConfigurator;
	private WF_TWFTokenHandler iWFTokenHandler;
	
	WF_TWFReportHandler(WF_TConfigurator configurator, WF_TWFTokenHandler tokenHandler)
	{
		iConfigurator = configurator;
		iWFTokenHandler = tokenHandler;
	}// WF_TWFReportHandler.<init>

	/**
	 * The producer's constructor already writes into doc. With limited set to true, token data and
	 * trigger output are skipped, and evNr, when not null, becomes the evnr attribute.
	 */
	TProducer GetReportProducer(WF_TWFInstance wf, Document doc, boolean limited, Long evNr)
	{
		TProducer retval = new TProducer(wf, doc, evNr);
		retval.setLimited(limited);
		return retval;
	}
	
	TConsumer GetReportConsumer(WF_TWFInstance wf)
	{
		return new TConsumer(wf);
	}

	/**
	 * Collects tokens as an Observer, with each update call adding one token element. The
	 * operation-state collections are created lazily, and only for unfinished workflows at
	 * datacollector or andjoin nodes.
	 */
	class TProducer implements Observer
	{
	private WF_TWFInstance iWF;
	private Document iReport;
	private Element iTokens;
	private boolean iWFFinished;
	private boolean iLimited = false;
	/**
	 * Input-place token elements tagged R, kept per operation id so WhenDone can strip their
	 * opstate once a C token for the same operation has been seen.
	 */
	private Hashtable<String, ArrayList<Element>> iOpIdRStates; // opId -> token elements
	/**
	 * Operation ids seen at intern places; the same id is added again for each C token, so
	 * duplicates can occur.
	 */
	private ArrayList<String> iOpIdCStates; // opIds

		TProducer(WF_TWFInstance wf, Document report, Long evNr)
		{
			this.iReport = report;
			this.iWF = wf;
			// The finished state is read once here, and it decides for the whole report whether
			// operation states are recorded.
			this.iWFFinished = wf.isFinished();
			
			Element wfEl = iReport.createElement("wf");
			wfEl.setAttribute("id", wf.getID());
			wfEl.setAttribute("paused", wf.isPaused() ? "1" : "0");
			if (evNr != null) {
				wfEl.setAttribute("evnr", evNr.toString());
			}
			// The wf element goes under the document's root element, so doc must already have one.
			iReport.getDocumentElement().appendChild(wfEl);
			iTokens = iReport.createElement("tokens");
			wfEl.appendChild(iTokens);
		}

		private void setLimited(boolean limited)
		{
			this.iLimited = limited;
		}
		
		/**
		 * Call once after all tokens are reported. An R token reported before the matching C token
		 * still carries opstate R. For example, R for operation X followed by C for X leaves that
		 * R token with opid but no opstate.
		 */
		void WhenDone() 
		{
			// remove "opstate" from the "R" tokens of operations that also have a "C" token
			if (iOpIdRStates != null && iOpIdCStates != null) {
				Iterator<String> it1 = iOpIdRStates.keySet().iterator();
				while (it1.hasNext()) {
					String opid = it1.next();
					if (iOpIdCStates.contains(opid)) {
						ArrayList<Element> tokens = iOpIdRStates.get(opid);
						Iterator<Element> it2 = tokens.iterator();
						while (it2.hasNext()) {
							Element token = it2.next();
							token.removeAttribute("opstate");
						}
					}
				}
			}
			
			WF_IWorkFlowSubmitter subm = iConfigurator.GetWorkFlowSubmitter(iWF.getSubmitType());
			subm.HandleReportProduced(iReport);
		}

		@Override
		public void update(Observable src, Object arg)
		{
			// arg must be a WF_TWFToken whose place can be found in the workflow net, since the
			// place's PCE is used straight away.
			WF_TWFToken tk = (WF_TWFToken) arg;
			WF_TWFInstance.TPlace pl = iWF.iNet.FindPlace(tk.getPlaceID());
			WF_TWFProcessControlElement pce = pl.getPCE();

			// Get/Create the Place:
			Element place = FindCreatePlace(pl);
			
			// create the token
			Element token = iReport.createElement("token");
			token.setAttribute("id", tk.getID());
			String value = tk.getParentID();
			if (value != null) {
				token.setAttribute("parentid", value);
			}
			value = tk.getCloneID();
			if (value != null && value.length() > 0) {
				token.setAttribute("cloneid", value);
			}
			value = tk.getTag();
			if (value != null && value.length() > 0) {
				token.setAttribute("tag", value);
			}
			value = tk.getMark();
			if (value != null && value.length() > 0) {
				token.setAttribute("mark", value);
			}
			// Rejected takes precedence, so a rejected token is never also marked stranded.
			if (tk.isRejected()) {
				token.setAttribute("rejected", "1");
			} else if (tk.isStranded()) {
				token.setAttribute("stranded", "1");
			}
			if (tk.isFlagSet(WF_TWFToken.sFlagImport)) {
				token.setAttribute("import", "1");
			}
			if (tk.isFlagSet(WF_TWFToken.sFlagHide)) {
				token.setAttribute("hide", "1");
			}
			
			// Input places give state R, intern places give C, and any other place gives no state.
			if (! this.iWFFinished) {
				String tp = pce.getType();
				if ("datacollector".equals(tp) || "andjoin".equals(tp)) {

					String opst = null;
					if (WF_TWFInstance.TPlace.IsInputPlace(pl.getID())) {
						opst = "R";
					} else if (WF_TWFInstance.TPlace.IsInternPlace(pl.getID())) { 
						opst = "C";
					}
					
					if (opst != null) {
						
						boolean setAtt = true;
						
						// The C list is created whenever a state applies, because R handling also
						// checks it.
						if (this.iOpIdCStates == null) {
							this.iOpIdCStates = new ArrayList<String>(10);
						}
						String opid = pce.getOperationId(tk);

						// A C token is always tagged. An R token is tagged and remembered unless a
						// C for its operation was already seen, in which case it gets neither opid
						// nor opstate.
						if ("C".equals(opst)) {
							// add a reference to the list
							this.iOpIdCStates.add(opid);
						} else if (! this.iOpIdCStates.contains(opid)) {
							if (this.iOpIdRStates == null) {
								this.iOpIdRStates = new Hashtable<String, ArrayList<Element>>(10);
							}
							ArrayList<Element> arr = this.iOpIdRStates.get(opid);
							if (arr == null) {
								arr = new ArrayList<Element>(10);
								this.iOpIdRStates.put(opid, arr);
							}
							arr.add(token);
						} else {
							setAtt = false;
						}
						
						if (setAtt) {
							// add operation id and state to the token
							token.setAttribute("opid", opid);
							token.setAttribute("opstate", opst);
						}
					}
					
				}
			}
			
			place.appendChild(token);
			
			// In limited mode only the token's attributes are written. Otherwise a data handler
			// may add the token's data. If the handler returns false or there is none, and the
			// token sits in an input place, its trigger ids are appended as trigger children.
			if (! this.iLimited) {
				boolean rt = false;
				WF_ITokenDataHandler tkdH = CalcTokenDataHandler(token, tk, pl.getPCE());
				if (tkdH != null) {
					rt = tkdH.InsertReportEntry(token, tk);
				}
				
				if (tk.isInInputPlace() && ! rt) {
					// iterate trigger-references
					try {
						Observer obs = new TTkTriggerIterator(token);
						WF_TWFReportHandler.this.iWFTokenHandler.IterateTokenTriggers(obs, tk.getID(), false);
					} catch (Throwable t) {
						WF_TWFReportHandler.sLogger.error("Problem while iterating triggers for token." ,t);
					}
				}
			}
		}

		/**
		 * Searches the tokens element for a place with the same node id and channel and reuses the
		 * first match. Otherwise it appends a new place, so each node and channel pair appears
		 * once.
		 */
		private Element FindCreatePlace(WF_TWFInstance.TPlace pl)
		{
			Element retval = null;
			WF_TWFProcessControlElement pce = pl.getPCE();
			for (Node node = this.iTokens.getFirstChild(); node != null && retval == null; node = node.getNextSibling())
			{
				if (node.getNodeType() == Node.ELEMENT_NODE && "place".equals(((Element) node).getNodeName()))
				{
					Element placeEl = (Element) node;
					if (pce.getID().equals(placeEl.getAttribute("node")) && pl.getChannel().equals(placeEl.getAttribute("channel")))
					{
						retval = placeEl;
					}
				}
			}
			
			if (retval == null)
			{
				retval = this.iReport.createElement("place");
				retval.setAttribute("node", pce.getID());
				retval.setAttribute("channel", pl.getChannel());
				
				this.iTokens.appendChild(retval);
			}
			
			return retval;
		}// TProducer.FindCreatePlace

		/**
		 * Tasks get their handler by implementation class, and input or output conditions get the
		 * submitter's handler. Other elements use the producer type from the token's data, which
		 * is also written as the producer attribute so the consumer can find the same handler.
		 * Returns null when no type is known.
		 */
		private WF_ITokenDataHandler CalcTokenDataHandler(Element token, WF_TWFToken tk, WF_TWFProcessControlElement pce)
		{
			WF_ITokenDataHandler retval = null;
			
			if (pce instanceof WF_TWFTask)
			{
				String tskExecType = ((WF_TWFTask) pce).getClassImpl();
				retval = iConfigurator.getTokenDataHandler(tskExecType);
			}
			else if (pce instanceof WF_TWFOutputCond || pce instanceof WF_TWFInputCond)
			{
			    WF_IWorkFlowSubmitter subm = iConfigurator.GetWorkFlowSubmitter(iWF.getSubmitType());
			    retval = subm.getTokenDataHandler();
			}
			else
			{
				WF_TWFTokenData tkData = tk.getData();
				String typ = (tkData != null) ? tkData.getProducerType() : null;
				if (typ != null) {
					token.setAttribute("producer", typ);
					retval = iConfigurator.getTokenDataHandler(typ);
				}
			}
			
			return retval;
		}//TProducer.CalcTokenDataHandler
	}// WF_TWFReportHandler.TProducer
	
	/**
	 * Receives trigger ids as Strings from the token handler and appends one trigger element per
	 * id under the given token element.
	 */
	private static class TTkTriggerIterator implements Observer
	{
	private Element iToken;
	
		TTkTriggerIterator(Element tk)
		{
			this.iToken = tk;
		}
		
		public void update(Observable src, Object o) {
			Document doc = this.iToken.getOwnerDocument();
			Element triggerEl = doc.createElement("trigger");
			this.iToken.appendChild(triggerEl);
			triggerEl.setAttribute("id", (String)o); // add trigger id
		}
	}
	
	/**
	 * Reverses the producer: reads a report and turns its token elements back into tokens of the
	 * given workflow.
	 */
	class TConsumer
	{
	private WF_TWFInstance iWF;

		private TConsumer(WF_TWFInstance wf)
		{
			this.iWF = wf;
		}
		
		void Consume(Document report, Observer obs)
		{
			Element audit = report.getDocumentElement();
			// Only the first tokens child of this wf element is processed.
			Element wf = WF_TUtl.GetFirstElement(audit);

			Element tokens = null;
			for (Node n = wf.getFirstChild(); tokens == null && n != null; n = n.getNextSibling()) {
				if (n.getNodeType() == Node.ELEMENT_NODE && "tokens".equals(n.getNodeName())) {
					tokens = (Element) n;
				}
			}

			if (tokens != null)
			{
				// Every element child of tokens is treated as a place, whatever its name.
				for (Node place = tokens.getFirstChild(); place != null; place = place.getNextSibling())
				{
					if (place.getNodeType() == Node.ELEMENT_NODE)
					{
						ParsePlace((Element) place, obs);
					}
				}
			}
		}// TConsumer.Consume

		private void ParsePlace(Element place, Observer obs)
		{
			String ch = WF_TUtl.GetElAttr(place, "channel");
			String nd = WF_TUtl.GetElAttr(place, "node");
			
			// A place missing from the net is created through FindCreatePlaceForProducedData. If
			// that also yields nothing, the place and all its tokens are skipped with an error
			// log.
			WF_TWFInstance.TPlace pl = iWF.iNet.FindPlace(nd, ch);
			if (pl == null) {
				pl = iWF.iNet.FindCreatePlaceForProducedData(nd, ch);
			}
			if (pl == null) {
				sLogger.error("place not found in WorkFlow:" + nd + ":" + ch);
				return;
			}
			
			for (Node token = place.getFirstChild(); token != null; token = token.getNextSibling())
			{
				if (token.getNodeType() == Node.ELEMENT_NODE)
				{
					WF_TWFToken tk = ParseReportToken(pl, (Element) token);
					if (tk != null) {
						obs.update(null, tk);
					}
				}
			}
		}// TConsumer.ParsePlace

		private WF_TWFToken ParseReportToken(WF_TWFInstance.TPlace pl, Element token)
		{
			// Rejected tokens are dropped. Stranded ones come back in state S, and all others in
			// state C.
			if ("1".equals(WF_TUtl.GetElAttr(token, "rejected"))) {
				return null;
			}
			
			Object theData = null;
			String producerType = null; 
			
			WF_TWFInstance.TPlace.IsInputPlace(pl.getID());
			boolean allTokens = true;
			
			if (allTokens)
			{
				WF_TWFProcessControlElement pce = pl.getPCE();
				WF_ITokenDataHandler tkdH = null;
				// Chooses the handler the same way as CalcTokenDataHandler, but for tasks and
				// conditions getTokenDataType is called directly, so a handler must exist there.
				if (pce instanceof WF_TWFTask) {
					String tskExecType = ((WF_TWFTask) pce).getClassImpl();
					tkdH = iConfigurator.getTokenDataHandler(tskExecType);
					producerType = tkdH.getTokenDataType();
				} else if (pce instanceof WF_TWFOutputCond || pce instanceof WF_TWFInputCond) {
					WF_IWorkFlowSubmitter subm = iConfigurator.GetWorkFlowSubmitter(iWF.getSubmitType());
					tkdH = subm.getTokenDataHandler();
					producerType = tkdH.getTokenDataType();
				} else {
					String typ = WF_TUtl.GetElAttr(token, "producer");
					if (typ != null && typ.length() > 0) {
						producerType = typ;
						tkdH = iConfigurator.getTokenDataHandler(typ);
					}
				}
			
				if (tkdH != null)
				{
					theData = tkdH.ParseReportTokenData(token);
				}
			}
			
			// Token data is attached only when the handler parsed something; otherwise the token
			// carries null data.
			WF_TWFTokenData tkData = null;
			if (theData != null) {
				tkData = new WF_TWFTokenData();
				tkData.setData(theData);
	
				if (producerType != null) {
					tkData.setProducerType(producerType);
				}
			}
			
			String id = WF_TUtl.GetElAttr(token, "id");
			String pid = WF_TUtl.GetElAttr(token, "parentid");
			String clid = WF_TUtl.GetElAttr(token, "cloneid");
			String tag = WF_TUtl.GetElAttr(token, "tag");
			String mark = WF_TUtl.GetElAttr(token, "mark");

			// flags are not taken over from the report
			int flags = 0; // hide cannot be set here!
			
			WF_TWFToken tk = new WF_TWFToken(iWFTokenHandler, id, iWF.getID(), pl.getID(), tag, mark, tkData, pid, clid, flags);
			if ("1".equals(WF_TUtl.GetElAttr(token, "stranded"))) {
				tk.setState_("S");
			} else {
				tk.setState_("C");
			}
			
			return tk;
		}// TConsumer.ParseReportToken
	}// WF_TWFReportHandler.TConsumer
	
	
}// WF_TWFReportHandler
