package com.dorviza.wf.eng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The host's side of the engine, as the WebCenter server gives it through the factories named in the
 * configuration XML: task executer ("wctask") and work-flow submitter factories, with their token data handler.
 * A task node's action may say <result>Error</result> (output on the Error channel) or <result>wait</result>
 * (the task waits for its trigger, as a WebCenter task waits for its completion).
 */
public class WF_TTestHost implements WF_ITaskExecuterFactory, WF_IWorkFlowSubmitterFactory {
	/**
	 * Read only by CanExecute; while false no task entry is run.
	 */
	static volatile boolean sOpen = true; // CanExecute lets entries run
	static final Map<String, String> sTriggers = new Hashtable<String, String>(); // wf id -> armed trigger
	static final List<String> sDone = Collections.synchronizedList(new ArrayList<String>()); // triggers done outside
	static final List<String> sCanceled = Collections.synchronizedList(new ArrayList<String>());
	static final List<String> sPostponed = Collections.synchronizedList(new ArrayList<String>()); // task node ids
	static final Map<String, List<String>> sEnded = new Hashtable<String, List<String>>(); // wf id -> place=data
	static final Map<String, Document> sReports = new Hashtable<String, Document>();

	private WF_TEngine iEngine;
	private final TDataHandler iDataHandler = new TDataHandler();

	public WF_TTestHost() {
	}

	public void setWFEngine(WF_TEngine eng) {
		iEngine = eng;
	}

	public void setConfigInline(Element cfg) {
	}

	public WF_ITaskExecuter CreateTaskExecuter() {
		return new TExecuter();
	}

	public WF_IWorkFlowSubmitter CreateWorkFlowSubmitter() {
		return new TSubmitter();
	}

	/**
	 * Token data as one line of text; a Vector prints as "[a|b]", nested ones nest ("[a|[b|c]]"),
	 * and null as "null".
	 */
	static String Text(Object data) {
		if (data instanceof WF_TWFTokenData) {
			return Text(((WF_TWFTokenData) data).getData());
		}
		if (data instanceof Vector) {
			StringBuilder buf = new StringBuilder("[");
			for (Object o : (Vector) data) {
				buf.append(buf.length() > 1 ? "|" : "").append(Text(o));
			}
			return buf.append("]").toString();
		}
		return String.valueOf(data);
	}

	private class TExecuter implements WF_ITaskExecuter {
		public boolean CanExecute(String wfId, WF_TTaskExecution tkE) {
			return sOpen;
		}

		public void Execute(WF_TTaskExecution tkE) {
			WF_TWFToken tk = tkE.getWFToken();
			String[] trs = tkE.getActTriggers();
			// Only a first run (no trigger fired) is postponed; a run woken by its trigger goes on
			// even while the wf is paused.
			if (trs == null && iEngine.isWFPaused(tk.getWFID())) {
				tk.resetFree(); // a new task waits until the wf is resumed
				sPostponed.add(tk.getPCEID());
				return;
			}
			String res = tkE.getTaskSpecDetail("result");
			// E.g. data "x" at task node "T1" gives "x,T1".
			String data = Text(tk.getData()) + "," + tk.getPCEID();
			if ("wait".equals(res)) {
				if (trs == null) {
					// The trigger is named after the token, e.g. "<token id>/done"; a second
					// waiting task in the same wf replaces the wf's entry in sTriggers.
					String tr = tk.getID() + "/done";
					tkE.addDepTrigger(tr);
					sTriggers.put(tk.getWFID(), tr);
					return;
				}
				Object trData = tkE.getActTriggerDatas()[0];
				// On a boot trigger the task completes only if the test has listed the trigger in
				// sDone; otherwise it returns unconsumed and keeps waiting.
				if (tkE.isBootTrigger(trData)) {
					if (!sDone.contains(trs[0])) {
						return; // still waiting
					}
					trData = "done";
				}
				// Dropped so the trigger cannot wake the task again; res is cleared so the output
				// goes on OK, e.g. "x,T1,done".
				tkE.removeDepTrigger(trs[0]);
				data += "," + trData;
				res = null;
			}
			// Any result but "Error", an absent one too, outputs on OK.
			tkE.addOutData("Error".equals(res) ? "Error" : "OK", data);
			tk.setConsumed();
		}

		public void HandleCancelRequest(WF_TWFToken tk, ArrayList ids) {
			sCanceled.addAll(ids);
		}

		public WF_ITokenDataHandler getTokenDataHandler() {
			return iDataHandler;
		}
	}

	private class TSubmitter implements WF_IWorkFlowSubmitter {
		public void HandleInputCondition(WF_TTaskExecution tkE) {
			WF_TWFToken tk = tkE.getWFToken();
			WF_TWFResource rsc = tk.getWF().getResource("input");
			tkE.addOutData("OK", (rsc != null) ? rsc.getFirstElementText() : "in");
			tk.setConsumed();
		}

		/**
		 * Records "place=data" for each token left, even an empty list; an exception while
		 * iterating becomes the last entry instead of leaving the call.
		 */
		public void HandleOutputCondition(final String wfId, WF_ITokensIterator tks, ArrayList<String> oks) {
			final List<String> lst = new ArrayList<String>();
			try {
				tks.IterateTokens(new Observer() {
					public void update(Observable src, Object o) {
						WF_TWFToken tk = (WF_TWFToken) o;
						lst.add(tk.getPlaceID() + "=" + Text(tk.getData()));
					}
				});
			} catch (Exception e) {
				lst.add(e.toString());
			}
			sEnded.put(wfId, lst);
		}

		public WF_ITokenDataHandler getTokenDataHandler() {
			return iDataHandler;
		}

		public void HandleReSubmitCondition(ArrayList<WF_TWFToken> tks, String[] acts) {
		}

		public void HandleReportProduced(Document report) {
			// Reports are filed under the id attribute of the root's first child element.
			Element wf = WF_TUtl.GetFirstElement(report.getDocumentElement());
			sReports.put(wf.getAttribute("id"), report);
		}
	}

	// the data is a text, or the Vector of the datas a join or collector grouped
	private static class TDataHandler extends WF_ITokenDataHandler {
		public Object[] Split(WF_TWFTokenData data) {
			Object d = data.getData();
			if (d instanceof Vector) {
				Object[] retval = ((Vector) d).toArray();
				for (int i = 0; i < retval.length; i++) {
					retval[i] = Text(retval[i]);
				}
				return retval;
			}
			// Data that is not a Vector must be a String (else ClassCastException); "a;b" splits
			// into "a" and "b".
			return ((String) d).split(";");
		}

		public String getTokenDataType() {
			return "wctask";
		}

		public Object ParseReportTokenData(Element tkEl) {
			return WF_TUtl.GetTextOfChild(tkEl, "tokendata");
		}

		public boolean InsertReportEntry(Element tkEl, WF_TWFToken tk) {
			Element el = tkEl.getOwnerDocument().createElement("tokendata");
			el.setTextContent(Text(tk.getData()));
			tkEl.appendChild(el);
			return true;
		}
	}
}
