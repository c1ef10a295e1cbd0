/*
 * Part of the WebCenter server stand-in (see WCWF_TWebCenterServer): the WebCenter server's tasks, each a run of
 * a task type's stored workflow in the project's workflow engine (WF_TEngine, its instances kept on Derby by
 * WM_TDBProvider), as the WebCenter server runs them. The engine's wf id is the task id. The engine gets one
 * task executer factory (WCWF_TTaskExecuters) for each node type of the server's workflow actions (wfactions.xml)
 * and the work-flow submitter "wcjob". The WebCenter tasks that wctask nodes create stand in for the users' work:
 * each is completed by the stand-in after webcenter.task.seconds (20). Route nodes read the values of the task's
 * project (projects.txt, read again when it changes); output documents are the project's documents (documents.txt).
 * Settings: webcenter.tasks.db, the Derby database of the engine (default memory:webcenter-tasks<n>: the tasks last as
 * long as the server runs; on disk, the server's tasks are kept next to it in <database>.tasks, so that a restart on
 * it runs them on); the tables' and Derby's settings are found as the engine finds them (bg.client.root, or db.xml
 * and dbms.cfs). The error ends of a workflow lead to its error handler, when it has one (<errorhandling>).
 */
package com.dorviza.webcenter.stubs;

import com.dorviza.webcenter.wfe.shared.WFEngineTokenData;
import com.dorviza.webcenter.wfe.ui.WCWF_EException;
import com.dorviza.webcenter.wfe.ui.WCWF_IURLOpener;
import com.dorviza.webcenter.wfe.ui.WCWF_IViewContext;
import com.dorviza.webcenter.wfe.ui.list.WCWF_TActions;
import com.dorviza.webcenter.wfe.ui.webcenter.WCWF_TProjectStatusWrapper;
import com.dorviza.wf.eng.WF_EBadWFDefinitionException;
import com.dorviza.wf.eng.WF_IEventListener;
import com.dorviza.wf.eng.WF_TEngine;
import com.dorviza.wf.eng.WF_TEvent;
import com.dorviza.wf.eng.WF_TWFResource;
import com.dorviza.wf.route.WCWF_TRouteManager;
import com.dorviza.wf.route.WCWF_TRouteProjectAttributeAttribute;
import com.dorviza.wf.route.WCWF_TRouteProjectStatusAttribute;
import com.dorviza.wf.route.WCWF_TWCBaseRoute;
import com.dorviza.wf.route.WFR_TRouteAttribute;
import com.dorviza.wf.swft.db.WM_TDBProvider;
import com.dorviza.wf.ui.WCWF_TApplicationHandler;
import com.ralletor.bg.core.server.bgtypes.BG_TBGTypes;
import com.ralletor.bg.core.server.gen.db.DB_TDB;
import com.ralletor.bg.core.server.gen.db.DB_TSADB;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.DOMBuilder;
import org.jdom.output.DOMOutputter;
import org.jdom.output.XMLOutputter;

public class WCWF_TTaskEngine implements WF_IEventListener {

	public static final String sSubmitType = "wcjob";
	public static final String sStatusCreated = "00001_0000000001";
	public static final String sStatusCompleted = "00001_0000000003";
	public static final String sStatusWFError = "00001_0000000004";
	public static final String sStatusWFCancelled = "00001_0000000005";
	public static final String sStatusInProgress = "00001_0000000006";
	public static final int sErrNoTask = 10;
	public static final int sErrTaskState = 11;
	public static final int sErrNoToken = 12;
	public static final int sErrNoDocument = 13;
	public static final int sErrEngine = 14;

	private static final Hashtable<WF_TEngine, WCWF_TTaskEngine> sHosts = new Hashtable<WF_TEngine, WCWF_TTaskEngine>();
	private static int sNr = 0;

	private WCWF_TWebCenterData iData;
	private File iRoot;
	private String iDBName;
	private File iKept; // the tasks, kept next to a database on disk
	private long iTaskMillis;
	private long iLastID = System.currentTimeMillis() / 1000;
	private DB_TSADB iDB;
	private WM_TDBProvider iProvider;
	private WF_TEngine iEngine;
	private ScheduledExecutorService iTimer = Executors.newSingleThreadScheduledExecutor();
	private Hashtable<String, TTask> iTasks = new Hashtable<String, TTask>();
	private Hashtable<String, String[]> iSubtasks = new Hashtable<String, String[]>(); // token id -> subtask id, status
	private Hashtable<String, ScheduledFuture<?>> iOpenSubtasks = new Hashtable<String, ScheduledFuture<?>>();
	private Set<String> iDeleted = new HashSet<String>();
	private long iProjectsRead = -1;
	private LinkedHashMap<String, String[]> iProjects;
	private List<String[]> iDocuments;

	/** a task: a run of its task type's workflow for a project */
	static class TTask {
		String iID;
		String iTaskType;
		String iProject;
		String iDefinition;
		volatile String iStatus = sStatusCreated;
		volatile org.w3c.dom.Document iReport; // the last report, once the workflow has ended
		volatile boolean iRetrying = false;
		volatile boolean iCancelling = false;
	}

	public WCWF_TTaskEngine(WCWF_TWebCenterData data, File root) {
		iData = data;
		iRoot = root;
		synchronized (sHosts) {
			iDBName = System.getProperty("webcenter.tasks.db", "memory:webcenter-tasks" + (++sNr));
		}
		iKept = iDBName.startsWith("memory:") ? null : new File(iDBName + ".tasks");
		Revive();
		iTaskMillis = Long.getLong("webcenter.task.seconds", 20) * 1000;
	}

	static WCWF_TTaskEngine HostOf(WF_TEngine eng) {
		return sHosts.get(eng);
	}

	WCWF_TWebCenterData getData() {
		return iData;
	}

	// <editor-fold desc="the engine">
	/** the engine, started at its first use */
	public synchronized WF_TEngine Engine() throws Exception {
		if (iEngine == null) {
			String url = "jdbc:derby:" + iDBName;
			DB_TDB.SetupJDBCDriver(null, "org.apache.derby.jdbc.EmbeddedDriver", url + ";create=true");
			iDB = new DB_TSADB(url + ";create=true", "Derby", 60000, 10, null, "wf");
			iDB.DoSetup();
			iDB.WaitUntilStarted(60000);
			BG_TBGTypes.RegisterBGType("WFEngineTokenData", WFEngineTokenData.class.getPackage().getName()); // the tokens' data, read back
			iProvider = new WM_TDBProvider(iDB);
			iProvider.Start();
			WF_TEngine eng = new WF_TEngine();
			eng.setXMLParser(DocumentBuilderFactory.newInstance().newDocumentBuilder());
			sHosts.put(eng, this);
			eng.ParseConfigData(new DOMOutputter().output(new Document(Configuration())));
			eng.setPersistencyProvider(iProvider);
			eng.addEventListener(this);
			eng.Start();
			if (!eng.WaitUntilReady(60000)) {
				throw new WCWF_EException(sErrEngine, "The workflow engine did not start");
			}
			iEngine = eng;
		}
		return iEngine;
	}

	// the engine's configuration: a task executer factory for each node type of the workflow actions, the submitter
	private Element Configuration() {
		String cls = WCWF_TTaskExecuters.class.getName();
		Element factories = new Element("TaskExecuterFactories");
		List<String> types = new ArrayList<String>();
		for (Object o : iData.iActions.getChild("TaskExecuterFactories").getChildren("TaskExecuterFactory")) {
			Element f = (Element) o;
			types.add(f.getChildText("type"));
			factories.addContent(new Element("TaskExecuterFactory").addContent(new Element("type").setText(f.getChildText("type")))
					.addContent(new Element("class").setText(cls)).addContent((Element) f.getChild("config-inline").clone()));
		}
		// the editor's error handler node, and the task node (wctask) that the default queue asks
		for (String type : new String[] { WCWF_TTaskExecuters.sErrorHandler, "wctask" }) {
			if (!types.contains(type)) {
				factories.addContent(new Element("TaskExecuterFactory").addContent(new Element("type").setText(type))
						.addContent(new Element("class").setText(cls)));
			}
		}
		Element submitter = new Element("WorkFlowSubmitterFactory").addContent(new Element("type").setText(sSubmitType))
				.addContent(new Element("class").setText(cls));
		return new Element("wfe").addContent(factories).addContent(new Element("WorkFlowSubmitterFactories").addContent(submitter));
	}

	public synchronized void Stop() {
		iTimer.shutdownNow();
		if (iEngine != null) {
			iEngine.Stop();
			iProvider.Stop();
			iProvider.CloseDown(0);
			sHosts.remove(iEngine);
			iEngine = null;
			if (iDBName.startsWith("memory:")) {
				try {
					DriverManager.getConnection("jdbc:derby:" + iDBName + ";drop=true");
				} catch (Exception e) {
					// dropped
				}
			}
		}
	}

	public void HandleEvent(WF_TEvent ev) {
		if (WF_TEvent.sOpWFDeleted.equals(ev.getOp())) {
			synchronized (iDeleted) {
				iDeleted.add(ev.getWFID());
				iDeleted.notifyAll();
			}
		}
	}

	private void WaitDeleted(String wfId) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		synchronized (iDeleted) {
			while (!iDeleted.remove(wfId)) {
				if (System.currentTimeMillis() > end) {
					throw new WCWF_EException(sErrEngine, "The workflow of task " + wfId + " did not stop");
				}
				iDeleted.wait(500);
			}
		}
	}

	private org.w3c.dom.Document Parse(String xml) throws Exception {
		DocumentBuilder parser = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		return parser.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}
	// </editor-fold>

	// <editor-fold desc="tasks">
	synchronized String NewID() {
		return "00001_" + String.format("%010d", ++iLastID);
	}

	TTask Task(String id) throws WCWF_EException {
		TTask t = id == null ? null : iTasks.get(id);
		if (t == null) {
			throw new WCWF_EException(sErrNoTask, "No task " + id);
		}
		return t;
	}

	private TTask RunningTask(String id) throws WCWF_EException {
		TTask t = Task(id);
		if (t.iReport != null) {
			throw new WCWF_EException(sErrTaskState, "The workflow of task " + id + " has ended");
		}
		return t;
	}

	private TTask NewTask(String taskType, String project, String definition) {
		TTask t = new TTask();
		t.iID = NewID();
		t.iTaskType = taskType;
		t.iProject = project;
		t.iDefinition = definition;
		iTasks.put(t.iID, t);
		return t;
	}

	/** starts a task of that type for that project: a run of the type's stored workflow; answers the task id */
	public String StartTask(String taskType, String project) throws Exception {
		if (!iData.iTaskTypes.containsKey(taskType)) {
			throw new WCWF_EException(WCWF_TWebCenterServer.sErrUnknownTaskType, "No task type " + taskType);
		}
		if (!iData.HasWorkflow(taskType)) {
			throw new WCWF_EException(WCWF_TWebCenterServer.sErrNoWorkflow, "Task type " + taskType + " has no workflow");
		}
		Project(project);
		TTask t = NewTask(taskType, project, LinkErrorEnds(iData.Workflow(taskType)));
		try {
			Engine().SubmitWF(Parse(t.iDefinition), sSubmitType, t.iID);
		} catch (WF_EBadWFDefinitionException e) {
			iTasks.remove(t.iID);
			throw new WCWF_EException(WCWF_TWebCenterServer.sErrBadXML, "The workflow cannot run: " + e.getMessages());
		}
		t.iStatus = InProgress(t);
		Keep();
		return t.iID;
	}

	// the workflow as the server hands it to the engine: its error ends lead to its error handler, when it has one
	private static String LinkErrorEnds(Document wf) {
		Element root = wf.getRootElement();
		for (Object n : root.getChildren("node")) {
			Element action = ((Element) n).getChild("action");
			if (action != null && WCWF_TTaskExecuters.sErrorHandler.equals(action.getAttributeValue("class"))) {
				Element handling = new Element("errorhandling");
				for (Object e : root.getChildren("end-state")) {
					if ("errorcontinue".equals(((Element) e).getAttributeValue("type"))) {
						handling.addContent(new Element("on-end-state").setAttribute("name", ((Element) e).getAttributeValue("name"))
								.setAttribute("linkto", ((Element) n).getAttributeValue("name")));
					}
				}
				root.addContent(handling);
				break;
			}
		}
		return new XMLOutputter().outputString(wf);
	}

	// the status of a task whose workflow runs: in progress, when its type has that status
	private String InProgress(TTask t) {
		return WCWF_TWebCenterData.List(iData.iTaskTypes.get(t.iTaskType)[6]).contains(sStatusInProgress) ? sStatusInProgress : sStatusCreated;
	}

	/** the engine's report on the task's workflow, the last one when it has ended (root@finished="1"), with
	 * wf@taskstatus, the status of the task */
	public Document Report(String id) throws Exception {
		TTask t = Task(id);
		org.w3c.dom.Document report;
		boolean finished;
		synchronized (t) {
			finished = t.iReport != null;
			report = finished ? t.iReport : Engine().GetWFReport(id);
		}
		if (report == null) {
			throw new WCWF_EException(sErrEngine, "No report on the workflow of task " + id);
		}
		Document doc = new DOMBuilder().build(report);
		doc.getRootElement().setAttribute("finished", finished ? "1" : "0");
		Element wf = doc.getRootElement().getChild("wf");
		if (wf != null) {
			wf.setAttribute("taskstatus", t.iStatus);
		}
		return doc;
	}

	/** cancel (1), hold (2) or resume (3) the task's workflow */
	public void ChangeState(String id, int state, String user) throws Exception {
		RunningTask(id);
		WF_TEngine eng = Engine();
		boolean done;
		if (state == 1) {
			Task(id).iCancelling = true;
			eng.PrepareWFCancelation(id);
			done = eng.CancelWF(id, "Cancelled by " + user);
		} else if (state == 2 || state == 3) {
			done = eng.PauseWF(id, state == 2, true, (state == 2 ? "Held by " : "Resumed by ") + user);
		} else {
			throw new WCWF_EException(sErrTaskState, "No workflow state " + state);
		}
		if (!done) {
			throw new WCWF_EException(sErrTaskState, "The workflow of task " + id + " is not running");
		}
	}

	/** runs the node that sent the token (one at an error handler: its parent) again, in the task's workflow */
	public String Retry(String id, String token) throws Exception {
		TTask t = RunningTask(id);
		synchronized (t) {
			org.w3c.dom.Document report = Engine().GetWFReport(id);
			String failed = ParentOf(report, token);
			t.iRetrying = true;
			try {
				iEngine.PrepareWFCancelation(id);
				iEngine.CancelWF(id, "Retry of " + failed);
				WaitDeleted(id);
				iEngine.ReSubmitWF(Parse(t.iDefinition), sSubmitType, id, report, new String[] { failed });
				t.iStatus = InProgress(t);
			} catch (Exception e) {
				t.iStatus = sStatusWFError;
				t.iReport = report;
				throw e;
			} finally {
				t.iRetrying = false;
				Keep();
			}
		}
		return id;
	}

	// the parent of the token in the report, or the token itself when it has none
	private static String ParentOf(org.w3c.dom.Document report, String token) throws WCWF_EException {
		org.w3c.dom.NodeList tokens = report.getElementsByTagName("token");
		for (int i = 0; i < tokens.getLength(); i++) {
			org.w3c.dom.Element tk = (org.w3c.dom.Element) tokens.item(i);
			if (tk.getAttribute("id").equals(token)) {
				return tk.getAttribute("parentid").length() > 0 ? tk.getAttribute("parentid") : token;
			}
		}
		throw new WCWF_EException(sErrNoToken, "No token " + token + " in the workflow");
	}

	/** a new task that runs the ended workflow of the task again from the token; answers its id */
	public String Relaunch(String id, String token) throws Exception {
		TTask t = Task(id);
		if (t.iReport == null) {
			throw new WCWF_EException(sErrTaskState, "The workflow of task " + id + " still runs");
		}
		ParentOf(t.iReport, token);
		TTask n = NewTask(t.iTaskType, t.iProject, t.iDefinition);
		Engine().ReSubmitWF(Parse(n.iDefinition), sSubmitType, n.iID, t.iReport, new String[] { token });
		n.iStatus = InProgress(n);
		Keep();
		return n.iID;
	}

	/** the workflow of the task has ended: cancelled, completed (a token reached an OK end) or in error */
	void WhenEnded(String id, boolean ok, org.w3c.dom.Document report) {
		TTask t = iTasks.get(id);
		if (t != null && !t.iRetrying) {
			t.iStatus = t.iCancelling ? sStatusWFCancelled : ok ? sStatusCompleted : sStatusWFError;
			t.iReport = report;
			Keep();
		}
	}

	/** a token reached an error handler: the task's workflow is in error */
	void WhenInError(String id) {
		TTask t = iTasks.get(id);
		if (t != null) {
			t.iStatus = sStatusWFError;
			Keep();
		}
	}

	// writes what the server knows of its tasks to <database>.tasks (a properties file), when the database is on disk
	private void Keep() {
		if (iKept == null) {
			return;
		}
		synchronized (iTasks) {
			Properties kept = new Properties();
			for (TTask t : iTasks.values()) {
				kept.setProperty(t.iID + ".tasktype", t.iTaskType);
				kept.setProperty(t.iID + ".project", t.iProject);
				kept.setProperty(t.iID + ".status", t.iStatus);
				kept.setProperty(t.iID + ".definition", t.iDefinition);
				if (t.iReport != null) {
					kept.setProperty(t.iID + ".report", new XMLOutputter().outputString(new DOMBuilder().build(t.iReport)));
				}
			}
			try (Writer out = new OutputStreamWriter(new FileOutputStream(iKept), StandardCharsets.UTF_8)) {
				kept.store(out, "the tasks of the WebCenter server stand-in");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	// the tasks kept before a restart on the same database; the engine, started for them, runs their workflows on
	private void Revive() {
		if (iKept == null || !iKept.isFile()) {
			return;
		}
		Properties kept = new Properties();
		try (Reader in = new InputStreamReader(new FileInputStream(iKept), StandardCharsets.UTF_8)) {
			kept.load(in);
			for (String key : kept.stringPropertyNames()) {
				if (key.endsWith(".tasktype")) {
					TTask t = new TTask();
					t.iID = key.substring(0, key.length() - ".tasktype".length());
					t.iTaskType = kept.getProperty(key);
					t.iProject = kept.getProperty(t.iID + ".project");
					t.iStatus = kept.getProperty(t.iID + ".status");
					t.iDefinition = kept.getProperty(t.iID + ".definition");
					t.iReport = kept.getProperty(t.iID + ".report") == null ? null : Parse(kept.getProperty(t.iID + ".report"));
					iTasks.put(t.iID, t);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		iTimer.execute(() -> {
			try {
				Engine();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
	}

	String ProjectOf(String id) {
		TTask t = iTasks.get(id);
		return t == null ? null : t.iProject;
	}
	// </editor-fold>

	// <editor-fold desc="the WebCenter tasks of wctask nodes">
	/** the task of a wctask node, created for the token: the stand-in completes it after webcenter.task.seconds */
	void StartSubtask(String tokenId, final String subtask, String status) {
		iSubtasks.put(tokenId, new String[] { subtask, status });
		final ArrayList<String> tokens = new ArrayList<String>();
		tokens.add(tokenId);
		iOpenSubtasks.put(subtask, iTimer.schedule(new Runnable() {
			public void run() {
				iOpenSubtasks.remove(subtask);
				ArrayList<Object> ids = new ArrayList<Object>();
				ids.add(subtask);
				ArrayList<Object> datas = new ArrayList<Object>();
				datas.add(sStatusCompleted);
				iEngine.FireTrigger(ids, datas, tokens);
			}
		}, iTaskMillis, TimeUnit.MILLISECONDS));
	}

	/** the subtask id and status of the open task of a token, or null */
	String[] Subtask(String tokenId) {
		return iSubtasks.get(tokenId);
	}

	void EndSubtask(String tokenId) {
		iSubtasks.remove(tokenId);
	}

	void CancelSubtasks(List<?> ids) {
		for (Object id : ids) {
			ScheduledFuture<?> f = iOpenSubtasks.remove(id);
			if (f != null) {
				f.cancel(false);
			}
		}
		iSubtasks.values().removeIf(s -> ids.contains(s[0]));
	}
	// </editor-fold>

	// <editor-fold desc="projects and documents">
	// reads projects.txt and documents.txt again when one changed
	private synchronized void ReadProjects() throws IOException {
		File p = new File(iRoot, "projects.txt");
		File d = new File(iRoot, "documents.txt");
		long time = Math.max(p.lastModified(), d.lastModified());
		if (time != iProjectsRead) {
			iProjects = new LinkedHashMap<String, String[]>();
			for (String[] row : Rows(p)) {
				iProjects.put(row[0], row);
			}
			iDocuments = Rows(d);
			iProjectsRead = time;
		}
	}

	private static List<String[]> Rows(File f) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
			if (line.trim().length() > 0 && !line.startsWith("#")) {
				rows.add(line.split("\t", -1));
			}
		}
		return rows;
	}

	/** the project: id, name, manager, status, attribute values */
	synchronized String[] Project(String id) throws Exception {
		ReadProjects();
		String[] p = id == null ? null : iProjects.get(id);
		if (p == null) {
			throw new WCWF_EException(sErrNoTask, "No project " + id);
		}
		return p;
	}

	/** the value of a project's attribute (by id), or of its fields projectname, projectmanager, projectstatus */
	String ProjectValue(String id, String key) throws Exception {
		String[] p = Project(id);
		Map<String, String> values = new Hashtable<String, String>();
		values.put("projectname", p[1]);
		values.put("projectmanager", iData.iMembers.containsKey(p[2]) ? iData.iMembers.get(p[2])[3] : p[2]);
		values.put("projectstatus", p[3]);
		for (String kv : WCWF_TWebCenterData.List(p[4])) {
			int eq = kv.indexOf('=');
			values.put(kv.substring(0, eq), kv.substring(eq + 1));
		}
		return values.get(key);
	}

	/** the documents of a project: version id, project id, name, ready */
	synchronized List<String[]> Documents(String projectId) throws Exception {
		ReadProjects();
		List<String[]> docs = new ArrayList<String[]>();
		for (String[] d : iDocuments) {
			if (d[1].equals(projectId)) {
				docs.add(d);
			}
		}
		return docs;
	}

	/** a document version: version id, project id, name, ready */
	synchronized String[] Document(String versionId) throws Exception {
		ReadProjects();
		for (String[] d : iDocuments) {
			if (d[0].equals(versionId)) {
				return d;
			}
		}
		throw new WCWF_EException(sErrNoDocument, "No document " + versionId);
	}

	/** the output of a route node for the task's project: the rules of the node's filter resource, applied by the
	 * project's route manager to the value of the attribute they name */
	String Route(WF_TWFResource filter, String projectId) throws Exception {
		WCWF_TRouteManager manager = new WCWF_TRouteManager(new TRouteContext());
		manager.fromXML(new DOMBuilder().build(filter.getXML()));
		WFR_TRouteAttribute att = manager.getActiveAttribute();
		String key = att instanceof WCWF_TRouteProjectStatusAttribute ? "projectstatus" : ((WCWF_TWCBaseRoute) att).getParameterKey();
		Object value = ProjectValue(projectId, key);
		if (value != null && att instanceof WCWF_TRouteProjectAttributeAttribute) {
			String type = ((WCWF_TRouteProjectAttributeAttribute) att).getType();
			if (type.equals(WCWF_TRouteProjectAttributeAttribute.sTypeNumber) || type.equals(WCWF_TRouteProjectAttributeAttribute.sTypeFloat)) {
				value = Double.valueOf((String) value);
			}
		}
		return att.determineOutputForValue(value);
	}

	// the route manager's view of the server: the router classes and project statuses of its workflow actions
	private class TRouteContext implements WCWF_IViewContext {
		private WCWF_TApplicationHandler iHandler = new WCWF_TApplicationHandler(new WCWF_TActions()) {
			@Override
			public String[] getRouterClasses() {
				List<String> classes = new ArrayList<String>();
				for (Object o : iData.iActions.getChild("TaskExecuterFactories").getChildren("TaskExecuterFactory")) {
					Element types = ((Element) o).getChild("config-inline").getChild("routertypes");
					for (Object t : types == null ? new ArrayList<Object>() : types.getChildren("routertype")) {
						classes.add(((Element) t).getText());
					}
				}
				return classes.toArray(new String[classes.size()]);
			}

			@Override
			public ArrayList<WCWF_TProjectStatusWrapper> getProjectStatusses() {
				ArrayList<WCWF_TProjectStatusWrapper> statuses = new ArrayList<WCWF_TProjectStatusWrapper>();
				for (String[] s : iData.iProjectStatuses.values()) {
					Element st = new Element("ProjectStatus");
					st.addContent(new Element("ID").setText(s[0])).addContent(new Element("StatusName").setText(s[1]))
							.addContent(new Element("LocName").setText(iData.Translate(s[2]))).addContent(new Element("LocKey").setText(s[2]))
							.addContent(new Element("DisplayOrder").setText(s[3]));
					statuses.add(new WCWF_TProjectStatusWrapper(st));
				}
				return statuses;
			}
		};

		public WCWF_IURLOpener getURLOpener() {
			return null;
		}

		public void launchJavaScript(String script) {
		}

		public WCWF_TApplicationHandler getApplicationHandler() {
			return iHandler;
		}

		public WCWF_TActions getActions() {
			return iHandler.iActions;
		}
	}
	// </editor-fold>
}
