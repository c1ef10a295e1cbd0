/*
 * Part of the WebCenter server stand-in (see WCWF_TTaskEngine): the task executers and the work-flow submitter
 * that the WebCenter server hands the workflow engine for its tasks, standing in for the WebCenter and automation
 * tasks. One factory serves every node type of the engine's configuration:
 *   wctask                    creates a WebCenter task (a new task id, in the node's task.status) and waits for it;
 *                             the stand-in completes it (WCWF_TTaskEngine.StartSubtask), and the node ends on the
 *                             completed status' output with the project's documents that the node's task.outputfiles
 *                             and task.fileregex name
 *   bsroute                   ends on the output that the node's route rules give for the task's project
 *   wfconstruct-errorhandler  holds the token (the task's workflow is in error) until the task is retried or cancelled
 *   the automatic actions     end at once on their first OK output (config-inline outputs, type 0)
 * The token data is the WebCenter token data (WFEngineTokenData: task and project id, documents, errors), reported
 * as <tokendata>; Split gives a token for each of its documents; a token waiting for its WebCenter task is reported
 * with subtask and status, one that a node has taken in as processed.
 */
package com.dorviza.webcenter.stubs;

import com.dorviza.webcenter.wfe.shared.WFEngineTokenData;
import com.dorviza.wf.eng.WF_ITaskExecuter;
import com.dorviza.wf.eng.WF_ITaskExecuterFactory;
import com.dorviza.wf.eng.WF_ITokenDataHandler;
import com.dorviza.wf.eng.WF_ITokensIterator;
import com.dorviza.wf.eng.WF_IWorkFlowSubmitter;
import com.dorviza.wf.eng.WF_IWorkFlowSubmitterFactory;
import com.dorviza.wf.eng.WF_TEngine;
import com.dorviza.wf.eng.WF_TTaskExecution;
import com.dorviza.wf.eng.WF_TWFToken;
import com.dorviza.wf.eng.WF_TWFTokenData;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WCWF_TTaskExecuters implements WF_ITaskExecuterFactory, WF_IWorkFlowSubmitterFactory {

	public static final String sErrorHandler = "wfconstruct-errorhandler";

	private WF_TEngine iEngine;
	private Hashtable<String, Element> iConfigs = new Hashtable<String, Element>(); // node type -> config-inline
	private final TDataHandler iDataHandler = new TDataHandler();

	public WCWF_TTaskExecuters() {
	}

	public void setWFEngine(WF_TEngine eng) {
		iEngine = eng;
	}

	// the one factory is configured for each type: the type is the config's sibling
	public void setConfigInline(Element cfg) {
		iConfigs.put(Text(Child((Element) cfg.getParentNode(), "type")), cfg);
	}

	public WF_ITaskExecuter CreateTaskExecuter() {
		return new TExecuter();
	}

	public WF_IWorkFlowSubmitter CreateWorkFlowSubmitter() {
		return new TSubmitter();
	}

	private WCWF_TTaskEngine Host() {
		return WCWF_TTaskEngine.HostOf(iEngine);
	}

	// <editor-fold desc="DOM">
	private static Element Child(Element el, String name) {
		for (Node n = el == null ? null : el.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(name)) {
				return (Element) n;
			}
		}
		return null;
	}

	private static String Text(Element el) {
		return el == null ? null : el.getTextContent().trim();
	}

	// the value of a parameter of the node: <parameters><parameter><Name/><Value/></parameter>
	private static String Parameter(WF_TTaskExecution tkE, String name) {
		Element params = tkE.getTaskSpecElement("parameters");
		NodeList lst = params == null ? null : params.getElementsByTagName("parameter");
		for (int i = 0; lst != null && i < lst.getLength(); i++) {
			if (name.equals(Text(Child((Element) lst.item(i), "Name")))) {
				return Text(Child((Element) lst.item(i), "Value"));
			}
		}
		return null;
	}
	// </editor-fold>

	// the WebCenter data of a token: that of one token, or the merged data of the tokens a join or collector grouped
	static WFEngineTokenData Data(Object d) {
		if (d instanceof WF_TWFTokenData) {
			return Data(((WF_TWFTokenData) d).getData());
		}
		if (d instanceof Vector) {
			WFEngineTokenData retval = null;
			for (Object o : (Vector<?>) d) {
				WFEngineTokenData part = Data(o);
				if (retval == null) {
					retval = new WFEngineTokenData(part);
				} else {
					Vector<String> ids = retval.getFiles();
					for (int i = 0; i < part.getFiles().size(); i++) {
						if (!ids.contains(part.getFiles().get(i))) {
							retval.addFile(part.getFiles().get(i), part.getFileNames().get(i));
						}
					}
				}
			}
			return retval == null ? new WFEngineTokenData() : retval;
		}
		return d instanceof WFEngineTokenData ? (WFEngineTokenData) d : new WFEngineTokenData();
	}

	private class TExecuter implements WF_ITaskExecuter {
		public boolean CanExecute(String wfId, WF_TTaskExecution tkE) {
			return true;
		}

		public void Execute(WF_TTaskExecution tkE) {
			WF_TWFToken tk = tkE.getWFToken();
			String[] trs = tkE.getActTriggers();
			if (trs == null && iEngine.isWFPaused(tk.getWFID())) {
				tk.resetFree(); // a held workflow starts no node; the engine hands it out again on resume
				return;
			}
			WCWF_TTaskEngine host = Host();
			String type = tk.getPCEType();
			WFEngineTokenData in = Data(tk.getData());
			String project = host.ProjectOf(tk.getWFID());
			try {
				if ("wctask".equals(type)) {
					String open = Parameter(tkE, "task.status"); // the status the node gives its open task
					open = open == null || open.length() == 0 ? WCWF_TTaskEngine.sStatusCreated : open;
					if (trs == null) {
						String subtask = host.NewID();
						tkE.addDepTrigger(subtask);
						host.StartSubtask(tk.getID(), subtask, open);
						return;
					}
					Object status = tkE.getActTriggerDatas()[0];
					if (tkE.isBootTrigger(status)) {
						host.StartSubtask(tk.getID(), trs[0], open);
						return; // the engine started again: the task is still open
					}
					tkE.removeDepTrigger(trs[0]);
					host.EndSubtask(tk.getID());
					WFEngineTokenData out = new WFEngineTokenData(in, true);
					out.setTaskID(trs[0]);
					AddDocuments(out, in, project, Parameter(tkE, "task.outputfiles"), Parameter(tkE, "task.fileregex"));
					tkE.addOutData((String) status, out);
				} else if (sErrorHandler.equals(type)) {
					if (trs == null) {
						tkE.addDepTrigger(tk.getID() + "/errorhandler");
						host.WhenInError(tk.getWFID());
					}
					return; // held until the task is retried or cancelled
				} else if ("bsroute".equals(type)) {
					String resource = tkE.getTaskSpecDetail("resourceref");
					tkE.addOutData(host.Route(tk.getWF().getResource(resource), project), new WFEngineTokenData(in));
				} else {
					tkE.addOutData(OKOutput(type), new WFEngineTokenData(in));
				}
			} catch (Exception e) {
				e.printStackTrace();
				WFEngineTokenData out = new WFEngineTokenData(in);
				out.addError(1, String.valueOf(e.getMessage()));
				tkE.addOutData(WF_TTaskExecution.sDefaultErrorChannel, out);
			}
			tk.setConsumed();
		}

		public void HandleCancelRequest(WF_TWFToken tk, ArrayList ids) {
			Host().CancelSubtasks(ids);
		}

		public WF_ITokenDataHandler getTokenDataHandler() {
			return iDataHandler;
		}
	}

	// the first OK output (type 0) of an automatic action's configuration
	private String OKOutput(String type) {
		Element outputs = Child(iConfigs.get(type), "outputs");
		for (Node n = outputs == null ? null : outputs.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && "0".equals(Text(Child((Element) n, "type")))) {
				return Text(Child((Element) n, "name"));
			}
		}
		return WF_TTaskExecution.sDefaultOutChannel;
	}

	// the project's documents at a task's output: all, those not at its input, or none; named as the file regex says
	private void AddDocuments(WFEngineTokenData out, WFEngineTokenData in, String project, String mode, String regex) throws Exception {
		if ("task.outputfiles.nofiles".equals(mode)) {
			return;
		}
		String glob = regex == null || regex.length() == 0 ? "*" : regex;
		Pattern names = Pattern.compile(("\\Q" + glob + "\\E").replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q"));
		for (String[] doc : Host().Documents(project)) {
			if (names.matcher(doc[2]).matches() && !("task.outputfiles.newfiles".equals(mode) && in.getFiles().contains(doc[0]))) {
				out.addFile(doc[0], doc[2]);
			}
		}
	}

	private class TSubmitter implements WF_IWorkFlowSubmitter {
		// the workflow starts with the task and its project
		public void HandleInputCondition(WF_TTaskExecution tkE) {
			WF_TWFToken tk = tkE.getWFToken();
			WFEngineTokenData data = new WFEngineTokenData();
			data.setTaskID(tk.getWFID());
			data.setProjectID(Host().ProjectOf(tk.getWFID()));
			tkE.addOutData(WF_TTaskExecution.sDefaultOutChannel, data);
			tk.setConsumed();
		}

		// the task ends completed when a token of this run reached an OK end (a relaunch imports the old ones)
		public void HandleOutputCondition(String wfId, WF_ITokensIterator tks, final ArrayList<String> oks) {
			final boolean[] ok = { false };
			try {
				tks.IterateTokens(new Observer() {
					public void update(Observable src, Object o) {
						WF_TWFToken tk = (WF_TWFToken) o;
						ok[0] |= !tk.isImport() && oks != null && oks.contains(tk.getPCEID());
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
			Host().WhenEnded(wfId, ok[0], iEngine.GetWFReport(wfId));
		}

		public WF_ITokenDataHandler getTokenDataHandler() {
			return iDataHandler;
		}

		public void HandleReSubmitCondition(ArrayList<WF_TWFToken> tks, String[] acts) {
		}

		public void HandleReportProduced(Document report) {
		}
	}

	// the WebCenter token data, in the report as <tokendata> (its hashtable as elements)
	private class TDataHandler extends WF_ITokenDataHandler {
		// the data a join or collector grouped, or a WebCenter token's documents: one each
		public Object[] Split(WF_TWFTokenData data) {
			Object d = data.getData();
			if (d instanceof Vector) {
				return ((Vector<?>) d).toArray();
			}
			WFEngineTokenData in = Data(d);
			if (in.getFiles().size() < 2) {
				return new Object[] { d };
			}
			Object[] retval = new Object[in.getFiles().size()];
			for (int i = 0; i < retval.length; i++) {
				WFEngineTokenData part = new WFEngineTokenData(in, true);
				part.addFile(in.getFiles().get(i), in.getFileNames().get(i));
				retval[i] = part;
			}
			return retval;
		}

		public String getTokenDataType() {
			return "wctask";
		}

		public Object ParseReportTokenData(Element tkEl) {
			Element data = Child(tkEl, "tokendata");
			return data == null ? null : new WFEngineTokenData(data);
		}

		public boolean InsertReportEntry(Element tkEl, WF_TWFToken tk) {
			if (tk.getData() != null && tk.getData().getData() != null) {
				Data(tk.getData()).toXML(tkEl);
			}
			if (tk.isInInputPlace() && tk.isProcessed()) {
				tkEl.setAttribute("processed", "1");
			}
			String[] subtask = tk.isInInputPlace() ? Host().Subtask(tk.getID()) : null;
			if (subtask != null) {
				tkEl.setAttribute("subtask", subtask[0]);
				tkEl.setAttribute("status", subtask[1]);
			}
			return true;
		}
	}
}
