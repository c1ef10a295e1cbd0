/*
 * Converts workflow definitions between stored XML bytes and runtime instance objects. Parse turns
 * a wrapper's bytes into a DOM document, and ParseWFDescription walks its root element in a fixed
 * order: start-state, end-states, child nodes, error handling, resources and the extra section.
 * Each step feeds the instance's net. Wrap goes the other way and serialises the instance's owner
 * document into a shared buffer. SetXMLParser must be called before Parse, because the
 * DocumentBuilder and the output buffer are shared by all calls and locked with synchronized
 * blocks.
 */
package com.dorviza.wf.eng;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;

import org.apache.log4j.Logger;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class WF_TParser {
	private static Logger sLogger = Logger.getLogger(WF_TParser.class);
	private static final String sDataCollector = "wfconstruct-datacollector";
	private static final String sDataSplitter = "wfconstruct-datasplitter";
	private static final String sTokenMarker = "wfconstruct-tokenmarker";
	static final String sMarkedTokenSelector = "wfconstruct-markedtokenselector";
	private static final String sManualRouter = "wfconstruct-manualrouter";
	private static final String sInputConditionNode = "start-state";
	private static final String sOutputConditionNode = "end-state";
	private static final String sErrorHandlingNode = "errorhandling";
	private static final String sFlavour = "flavour";
	private static final String sMarkNode = "mark";
	private static final String sErrorPolicy = "errorpolicy";
	private static final String sGrouped = "grouped";
	static final String sExtra = "extra";
	static final String sPriority = "priority";
	static final String sOrigPriority = "orig_priority";

	/**
	 * Both defaults are overwritten in the static block below, so only the system properties
	 * decide these flags.
	 */
	private static boolean sOmitUselessNodes = true;
	private static boolean sCalcDistances = true;

	static {
		// Integer.getInteger reads system properties. Purging defaults to on (1) and distance
		// calculation to off (0); for example -Dwf.eng.calcdistances=1 turns distance calculation
		// on.
		int v1 = Integer.getInteger("wf.eng.purgewfdef", 1).intValue();
		sOmitUselessNodes = v1 > 0;
		v1 = Integer.getInteger("wf.eng.calcdistances", 0).intValue();
		sCalcDistances = v1 > 0;
	}
	
	private DocumentBuilder iXMLParser;
	/**
	 * Reused by every Wrap call; Document2Bytes resets it under its lock before writing, so one
	 * call's output does not leak into the next.
	 */
	private ByteArrayOutputStream iBAOutStr = new ByteArrayOutputStream(8192);

	void SetXMLParser(DocumentBuilder v) {
		this.iXMLParser = v;
	}

	/**
	 * Returns null when the bytes cannot be parsed. It passes false to ParseWFDescription, so the
	 * purge loop never runs on this path; the wrapper's ID, submit type, paused flag and creation
	 * date are copied afterwards.
	 */
	WF_TWFInstance Parse(WF_TWFWrapper ww) {
		Document doc = null;
		try {
			doc = Bytes2Document(this.iXMLParser, ww.getDocBytes());
		} catch (Throwable t) {
			sLogger.error("Problem parsing XML from bytes for " + ww.getID(), t);
			return null;
		}
		WF_TWFInstance retval = this.ParseWFDescription(doc, false);
		retval.setID(ww.getID());
		retval.setSubmitType(ww.getSubmitType());
		retval.setPaused(ww.getPaused());
		retval.setCreationDate(ww.getCreationDate());
		return retval;
	}

	/**
	 * Returns null if serialisation fails; otherwise the new wrapper carries the same metadata
	 * fields that Parse copies back.
	 */
	WF_TWFWrapper Wrap(WF_TWFInstance wf) {
		byte[] docBytes = null;
		try {
			docBytes = Document2Bytes(this.iBAOutStr, wf.getXML().getOwnerDocument());
		} catch (Throwable t) {
			sLogger.error("Problem streaming XML to bytes for " + wf.getID(), t);
			return null;
		}
		WF_TWFWrapper retval = new WF_TWFWrapper();
		retval.setID(wf.getID());
		retval.setSubmitType(wf.getSubmitType());
		retval.setPaused(wf.isPaused());
		retval.setCreationDate(wf.getCreationDate());
		retval.setDocBytes(docBytes);
		return retval;
	}

	/**
	 * The purge runs only when both the static flag and the argument are true.
	 */
	WF_TWFInstance ParseWFDescription(Document wfDef, boolean omitUselessNodes) {
		Element docEl = wfDef.getDocumentElement();
		WF_TWFInstance retval = new WF_TWFInstance();
		retval.setXML(docEl);
		ArrayList<String> usedPCEs = this.ParseProcessDefinition(retval, docEl);

		if (sOmitUselessNodes && omitUselessNodes) {
			int purgeActions = 0;
			int rt0 = 0;
			int rt1 = 0;
			// At most 40 rounds. In each round the net reports PCE names it found unused; those
			// elements are cut from the DOM, and a fresh instance is built and reparsed so that no
			// net still refers to removed elements. The loop stops on the first round with nothing
			// left to purge.
			while (purgeActions < 40) {
				int[] rt;
				ArrayList<String> uselessNodes;
				++purgeActions;
				uselessNodes = retval.iNet.CalculateUnusedPCEs(usedPCEs);
				if (uselessNodes != null && uselessNodes.size() > 0) {
					rt = this.PurgeProcessDefinition(docEl, uselessNodes);
					rt0 += rt[0];
					rt1 += rt[1];
					retval = new WF_TWFInstance();
					retval.setXML(docEl);
					usedPCEs = this.ParseProcessDefinition(retval, docEl);
					continue;
				}
				// A warning is logged only when more than 5 nodes or more than 5 resources were
				// removed in total; for example, 3 nodes and 6 resources gives a warning, while 5
				// and 5 does not.
				if (rt0 <= 5 && rt1 <= 5) break;
				sLogger.warn("Purged(" + purgeActions + ") dirty workflowdefinition, removed nodes/resources:" + rt0
						+ "/" + rt1);
				break;
			}
		}

		// Resources are read only after purging, so resources removed with their nodes never reach
		// the instance.
		Element resources = WF_TUtl.GetChildEl(docEl, "resources");
		this.ParseResources(retval, resources);

		if (sCalcDistances) {
			String msg = "Calculating distances for wf ";
			sLogger.debug(msg + "started");
			retval.iNet.CalculateDistances();
			sLogger.debug(msg + "done");
		}

		// Called on every parse, whether or not distances were calculated.
		retval.iNet.PrintPlacesArcs();

		Element extra = WF_TUtl.GetChildEl(docEl, sExtra);
		this.parseExtra(retval, extra);

		return retval;
	}

	/**
	 * A null element leaves both priorities untouched. When orig_priority is absent, the original
	 * priority copies whatever priority is current, including the one parsed just above. Text that
	 * is not a number is logged and that value is left unset.
	 */
	private void parseExtra(WF_TWFInstance wfInst, Element el) {
		if (el != null) {
			Element priorityEl = WF_TUtl.GetChildEl(el, sPriority);
			if (priorityEl != null) {
				String priorityText = WF_TUtl.GetElText(priorityEl);
				try {
					int priority = Integer.parseInt(priorityText);
					wfInst.setPriority(priority);
				} catch (NumberFormatException e) {
					sLogger.error("Error while parsing priority", e);
				}
			}
			Element origPriorityEl = WF_TUtl.GetChildEl(el, sOrigPriority);
			if (origPriorityEl == null) {
				wfInst.setOriginalPriority(wfInst.getPriority());
			} else {
				String origPriorityText = WF_TUtl.GetElText(origPriorityEl);
				try {
					int priority = Integer.parseInt(origPriorityText);
					wfInst.setOriginalPriority(priority);
				} catch (NumberFormatException e) {
					sLogger.error("Error while parsing original priority", e);
				}
			}
		}

	}

	/**
	 * The order matters. The input condition and its transitions come first, then the output
	 * conditions and the child nodes. BuildPlacesArcs then returns the used PCE names that drive
	 * the purge loop, and only after that are end-state tunnels, pseudo-transition adjustment and
	 * construct initialisation applied.
	 */
	private ArrayList<String> ParseProcessDefinition(WF_TWFInstance wfInst, Element el) {

		Element icEl = WF_TUtl.GetChildEl(el, sInputConditionNode);
		WF_TWFInputCond ic = this.ParseNetInputCondition(icEl);
		wfInst.iNet.SetInputCondition(ic);
		this.ParseTransitions(wfInst, ic, icEl);

		WF_TWFOutputCond[] ocs = this.ParseNetOutputConditions(el);
		wfInst.iNet.SetOutputConditions(ocs);

		this.ParseNodes(wfInst, el);

		ArrayList<String> usedPCEs = wfInst.iNet.BuildPlacesArcs();

		Element ehEl = WF_TUtl.GetChildEl(el, sErrorHandlingNode);
		if (ehEl != null) {
			this.ParseErrorHandling(wfInst, ehEl);
		}

		wfInst.iNet.AdjustForPseudoTransitions();
		wfInst.iNet.InitWFConstructs();
		return usedPCEs;
	}

	private void ParseNodes(WF_TWFInstance wfInst, Element el) {
		// Only direct element children are visited; tags that ParsePCE does not recognise, such as
		// start-state or resources, produce no PCE and are skipped.
		for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() != Node.ELEMENT_NODE) continue;
			this.ParsePCE(wfInst, (Element) n);
		}
	}

	/**
	 * overruledInpChannel stays null except for pause states, where it is passed to AddPCE in
	 * place of a real incoming arc.
	 */
	private void ParsePCE(WF_TWFInstance wfInst, Element el) {
		WF_TWFProcessControlElement pce = null;
		Element ac = null;
		String overruledInpChannel = null;
		String tag = el.getTagName();

		// A node without an action child creates no PCE and is silently ignored.
		if ("node".equals(tag)) {
			ac = WF_TUtl.GetChildEl(el, "action");
			if (ac != null) {
				String cl = WF_TUtl.GetElAttr(ac, "class");
				if (sDataCollector.equals(cl)) {
					pce = new WF_TDataCollector();
					this.ParseDataCollector((WF_TDataCollector) pce, ac);
				} else if (sDataSplitter.equals(cl)) {
					pce = new WF_TDataSplitter();
					this.ParseDataSplitter((WF_TDataSplitter) pce, ac);
				} else if (sTokenMarker.equals(cl)) {
					pce = new WF_TTokenMarker();
					this.ParseTokenMarker((WF_TTokenMarker) pce, ac);
				} else if (sMarkedTokenSelector.equals(cl)) {
					pce = new WF_TMarkedTokenSelector();
					this.ParseMarkedTokenSelector((WF_TMarkedTokenSelector) pce, ac);
				}	else if (sManualRouter.equals(cl)) {
					pce = new WF_TManualRouter();
					this.ParseManualRouter((WF_TManualRouter) pce, ac);
				} else {
					pce = new WF_TWFTask();
					this.ParseWFTask((WF_TWFTask) pce, ac);
				}
			}
		} else if ("fork".equals(tag)) {
			pce = new WF_TAndSplit();
		} else if ("join".equals(tag)) {
			pce = new WF_TAndJoin();
			this.ParseAndJoin((WF_TAndJoin) pce, el);
		} else if ("state".equals(tag)) {
			// Only type "pause" is accepted; any other state type is logged and the element
			// dropped.
			String tp = WF_TUtl.GetElAttr(el, "type");
			if ("pause".equals(tp)) {
				pce = new WF_TAutoPause();
				// pretend we have always an incoming arc
				overruledInpChannel = "@Terminus";
			} else {
				sLogger.error("Found unknown type for state:" + tp);
			}
		}
		// The name, XML and optional iprio are set before AddPCE, and the transitions are parsed
		// only after the PCE is in the net.
		if (pce != null) {
			pce.setID(WF_TUtl.GetElAttr(el, "name"));
			pce.setXML(el);
			String iprio = WF_TUtl.GetElAttr(el, "iprio");
			if (iprio != null) pce.setIncomingPrio(iprio);
			wfInst.iNet.AddPCE(pce, overruledInpChannel);
			this.ParseTransitions(wfInst, pce, el);
		}

	}

	private void ParseErrorHandling(WF_TWFInstance wfInst, Element el) {
		for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() != Node.ELEMENT_NODE) continue;
			this.ParseErrorHandlingNode(wfInst, (Element) n);
		}
	}

	/**
	 * Only on-end-state elements with both name and linkto become tunnels; anything else is
	 * ignored.
	 */
	private void ParseErrorHandlingNode(WF_TWFInstance wfInst, Element el) {
		String tag = el.getTagName();
		if ("on-end-state".equals(tag)) {
			String nam = WF_TUtl.GetElAttr(el, "name");
			String dst = WF_TUtl.GetElAttr(el, "linkto");
			if (dst != null && nam != null) {
				wfInst.iNet.AddEndStateTunnel(nam, dst);
			}
		}
	}

	private WF_TWFInputCond ParseNetInputCondition(Element el) {
		WF_TWFInputCond retval = new WF_TWFInputCond();
		retval.setXML(el);
		retval.setID(WF_TUtl.GetElAttr(el, "name"));
		return retval;
	}

	/**
	 * getElementsByTagName matches end-state elements at any depth below the root, not only direct
	 * children.
	 */
	private WF_TWFOutputCond[] ParseNetOutputConditions(Element el) {
		NodeList lst = null;
		Element oc = null;
		ArrayList ocs = null;
		WF_TWFOutputCond retval[] = null;
		WF_TWFOutputCond rt = null;
		String typ = null;
		String outCtxt = null;
		boolean undefOutCtxt = true;

		lst = el.getElementsByTagName(sOutputConditionNode);
		if (lst != null && lst.getLength() > 0) {
			ocs = new ArrayList(lst.getLength() + 2);
			for (int i = 0; i < lst.getLength(); ++i) {
				oc = (Element) lst.item(i);
				rt = new WF_TWFOutputCond();
				rt.setXML(oc);
				rt.setID(WF_TUtl.GetElAttr(oc, "name"));
				typ = WF_TUtl.GetElAttr(oc, "type");
				outCtxt = WF_TUtl.GetElAttr(oc, "outctxt");
				undefOutCtxt = outCtxt == null || outCtxt.length() <= 0;

				// A missing or empty type means an OK end-state with context "OK". warning maps to
				// "Warning", and errorcontinue and errorstop map to "Error", with errorstop also
				// given incoming priority "uh". An explicit outctxt always wins. An unknown
				// non-empty type sets no type and keeps outctxt as given, which may be null.
				if (typ != null && typ.length() > 0) {
					if (typ.equals("warning")) {
						rt.setType("end-state-warning");
						if (undefOutCtxt) outCtxt = "Warning";
					} else if (typ.equals("errorcontinue")) {
						rt.setType("end-state-errorcontinue");
						if (undefOutCtxt) outCtxt = "Error";
					} else if (typ.equals("errorstop")) {
						rt.setType("end-state-errorstop");
						rt.setIncomingPrio("uh");
						if (undefOutCtxt) outCtxt = "Error";
					}
				} else {
					rt.setType("end-state-ok");
					if (undefOutCtxt) outCtxt = "OK";
				}
				rt.setOutputContextDefinition(outCtxt);
				ocs.add(rt);
			}
		}
		if (ocs == null) ocs = new ArrayList(2);

		// This extra errorstop end-state is appended on every parse, so the array holds the parsed
		// end-states plus one; with no end-state elements, its length is 1.
		rt = new WF_TWFOutputCond();
		rt.setID("externalcancel-end-state_3456");
		rt.setType("end-state-errorstop");
		ocs.add(rt);

		retval = null;
		if (ocs != null) {
			retval = new WF_TWFOutputCond[ocs.size()];
			ocs.toArray(retval);
		} else retval = new WF_TWFOutputCond[0];

		return retval;
	}

	private void ParseAndJoin(WF_TAndJoin aj, Element el) {
		aj.setErrorPolicy(WF_TUtl.GetTextOfChild(el, sErrorPolicy));
		// Grouping is switched off only by the exact text "0"; anything else, including absence,
		// keeps the object's default.
		if ("0".equals(WF_TUtl.GetTextOfChild(el, sGrouped))) {
			aj.setGrouped(false);
		}
	}

	private void ParseDataCollector(WF_TDataCollector dc, Element ac) {
		dc.setErrorPolicy(WF_TUtl.GetTextOfChild(ac, sErrorPolicy));
		if ("0".equals(WF_TUtl.GetTextOfChild(ac, sGrouped))) {
			dc.setGrouped(false);
		}
	}

	@SuppressWarnings("unused")
	private void ParseDataSplitter(WF_TDataSplitter dc, Element ac) {
	}

	private void ParseTokenMarker(WF_TTokenMarker tm, Element ac) {
		// The mark text is taken from the action's mark child. A marked-token selector reads the
		// same child and also the flavour attribute of the action.
		tm.setMark(WF_TUtl.GetTextOfChild(ac, sMarkNode));
	}

	private void ParseMarkedTokenSelector(WF_TMarkedTokenSelector mts, Element ac) {
		mts.setMark(WF_TUtl.GetTextOfChild(ac, sMarkNode));
		mts.setFlavour(WF_TUtl.GetElAttr(ac, sFlavour));
	}

	@SuppressWarnings("unused")
	private void ParseManualRouter(WF_TManualRouter mr, Element ac) {
	}

	/**
	 * The action's class attribute serves as both the implementation and the type. Only event="1"
	 * makes the task event-steered.
	 */
	private void ParseWFTask(WF_TWFTask bsT, Element ac) {
		String cl = null;
		String ev = null;
		cl = WF_TUtl.GetElAttr(ac, "class");
		ev = WF_TUtl.GetElAttr(ac, "event");
		bsT.setClassImpl(cl);
		bsT.setType(cl);
		if ("1".equals(ev)) {
			bsT.setEventSteered(true);
		}
	}

	/**
	 * getElementsByTagName descends, so transition elements nested anywhere under el are attached
	 * to this PCE.
	 */
	private void ParseTransitions(WF_TWFInstance wfInst, WF_TWFProcessControlElement pce, Element el) {
		NodeList lst = el.getElementsByTagName("transition");
		if (lst == null) return;
		Element tr;
		for (int i = 0; i < lst.getLength(); ++i) {
			tr = (Element) lst.item(i);
			this.ParseTransition(wfInst, pce, tr);
		}
	}

	/**
	 * Each transition is registered by its name with this PCE as source and the to attribute as
	 * target.
	 */
	private void ParseTransition(WF_TWFInstance wfInst, WF_TWFProcessControlElement pce, Element el) {
		String id = WF_TUtl.GetElAttr(el, "name");
		String tgtId = WF_TUtl.GetElAttr(el, "to");
		wfInst.iNet.AddTransition(id, pce, tgtId);
	}

	/**
	 * Returns {nodes removed, resources removed}. For each unused name, only the first direct
	 * child with that name is removed, along with the resource referenced by its first
	 * resourceref, if that resource exists. A throwable stops the purge, is logged, and the counts
	 * so far are returned.
	 */
	private int[] PurgeProcessDefinition(Element el, ArrayList<String> uselessNodes) {
		int[] retval = new int[2];
		for (int i = 0; i < retval.length; ++i) {
			retval[i] = 0;
		}
		Iterator<String> it;
		String nam;
		try {
			Element elm;
			Node n;
			Element resourcesElm = WF_TUtl.GetChildEl(el, "resources");
			Node resN;
			Element rsc;
			NodeList lst;
			String pceID;
			Node rt;
			String val;
			it = uselessNodes.iterator();
			while (it.hasNext()) {
				pceID = it.next();
				for (n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
					if (n.getNodeType() != Node.ELEMENT_NODE) continue;
					elm = (Element) n;
					nam = elm.getAttribute("name");
					if (pceID.equals(nam)) {
						if (resourcesElm != null) {
							lst = elm.getElementsByTagName("resourceref");
							if (lst != null && lst.getLength() > 0) {
								resN = lst.item(0);
								val = WF_TUtl.GetElText((Element) resN);
								if (val != null && val.length() > 0) {
									rsc = WF_TUtl.GetChildEl(resourcesElm, "resource", "id", val);
									if (rsc != null) {
										rt = resourcesElm.removeChild(rsc);
										if (rt != null) ++retval[1];
									}
								}
							}
						}
						rt = el.removeChild(n);
						if (rt != null) ++retval[0];
						break;
					}
				}
			}
		} catch (Throwable t) {
			sLogger.warn("Problem while purging dirty XML WorkFlow definition.", t);
		}

		return retval;
	}

	/**
	 * A missing resources element or list adds nothing. Every resource element at any depth is
	 * added with its id.
	 */
	private void ParseResources(WF_TWFInstance wfInst, Element el) {
		NodeList lst = null;
		Element rsc = null;
		WF_TWFResource wfRsc = null;

		if (el == null) return;
		lst = el.getElementsByTagName("resource");
		if (lst == null) return;
		for (int i = 0; i < lst.getLength(); ++i) {
			rsc = (Element) lst.item(i);
			wfRsc = this.ParseResource(rsc);
			wfInst.AddResource(wfRsc);
		}

	}

	private WF_TWFResource ParseResource(Element el) {
		WF_TWFResource retval = new WF_TWFResource();

		retval.setID(WF_TUtl.GetElAttr(el, "id"));
		retval.setXML(el);
		return retval;
	}

	/**
	 * The parse is synchronized on the shared DocumentBuilder, since one builder instance is not
	 * guaranteed to be safe for concurrent use. Errors propagate to Parse, and a failure while
	 * closing the stream is ignored.
	 */
	private static Document Bytes2Document(DocumentBuilder parser, byte[] bs) throws Exception {
		Document retval = null;
		ByteArrayInputStream finp = null;
		try {
			finp = new ByteArrayInputStream(bs);
			synchronized (parser) {
				retval = parser.parse(finp);
			}
		} finally {
			if (finp != null) {
				try {
					finp.close();
				} catch (Throwable t) {}
			}
		}
		return retval;
	}

	/**
	 * The whole write happens under the buffer's lock, with 3-space indentation. Closing a
	 * ByteArrayOutputStream has no effect, so the buffer stays usable, and toByteArray returns a
	 * copy for the caller.
	 */
	private static byte[] Document2Bytes(ByteArrayOutputStream bout, Document doc) throws Exception {
		byte[] retval = null;
		synchronized (bout) {
			bout.reset();
			OutputFormat of = new OutputFormat(doc);
			of.setIndent(3);
			XMLSerializer ser = new XMLSerializer(bout, of);
			ser.serialize(doc);

			bout.flush();
			bout.close();

			retval = bout.toByteArray();
		}
		return retval;
	}

}
