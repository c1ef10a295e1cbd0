/*
 * Part of the WebCenter server stand-in (see WCWF_TWebCenterServer): the JSP pages that the workflow editor applet
 * calls in monitor mode (applet parameter taskid), answered from the server's tasks (WCWF_TTaskEngine), and the
 * stand-in's own page that starts a task:
 *   StartTask.jsp (tasktypeid, project)             starts a task of the type for the project (projects.txt): a run
 *                                                   of the type's stored workflow; answers <taskid>id</taskid>
 *   DownloadWorkflowReportXML.jsp (taskid)          the engine's report on the task's workflow
 *   DownloadWorkflowXML.jsp (taskid)                the workflow the task runs (with tasktypeid: the edit-mode page)
 *   GetWFActions.jsp (taskid, state, action=updatewfstate)  1 cancels, 2 holds, 3 resumes the workflow
 *   RelaunchWorkflow.jsp (taskid, token, type)      retry: runs the node that sent the token (the token at an error
 *                                                   handler) again; relaunch: runs the ended workflow again from the
 *                                                   token as a new task; answers the task id
 *   GetDocViewableStatus.jsp (docversionid)         doc_ready_to_view (documents.txt), doc_supported (by the viewer's formats)
 */
package com.dorviza.webcenter.stubs;

import com.dorviza.webcenter.wfe.ui.WCWF_EException;

import java.io.StringReader;
import java.util.Arrays;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class WCWF_TMonitorJsps {

	// the file types that the WebCenter viewer shows
	static final List<String> sViewable = Arrays.asList("pdf", "ai", "eps", "ps", "tif", "tiff", "jpg", "jpeg", "png", "gif", "bmp");

	private WCWF_TWebCenterServer iServer;
	private WCWF_TTaskEngine iTasks;
	private WCWF_IJsp iEditDownload;

	public WCWF_TMonitorJsps(WCWF_TWebCenterServer server) {
		iServer = server;
		iTasks = new WCWF_TTaskEngine(server.getData(), server.getData().getRoot());
	}

	public void Register() {
		iServer.PutPage("StartTask.jsp", this::StartTask);
		iServer.PutPage("DownloadWorkflowReportXML.jsp", r -> iTasks.Report(r.getRequiredParameter("taskid")));
		iEditDownload = iServer.PutPage("DownloadWorkflowXML.jsp", this::DownloadWorkflowXML);
		iServer.PutPage("GetWFActions.jsp#updatewfstate", this::UpdateWFState);
		iServer.PutPage("RelaunchWorkflow.jsp", this::RelaunchWorkflow);
		iServer.PutPage("GetDocViewableStatus.jsp", this::GetDocViewableStatus);
	}

	public WCWF_TTaskEngine getTasks() {
		return iTasks;
	}

	public void Stop() {
		iTasks.Stop();
	}

	private Document StartTask(WCWF_TJspRequest r) throws Exception {
		String id = iTasks.StartTask(r.getRequiredParameter("tasktypeid"), r.getRequiredParameter("project"));
		System.out.println("WebCenter server stand-in: task " + id + " started");
		return new Document(new Element("taskid").setText(id));
	}

	private Document DownloadWorkflowXML(WCWF_TJspRequest r) throws Exception {
		if (r.getParameter("taskid") == null) {
			return iEditDownload.Answer(r);
		}
		SAXBuilder builder = new SAXBuilder();
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		return builder.build(new StringReader(iTasks.Task(r.getParameter("taskid")).iDefinition));
	}

	private Document UpdateWFState(WCWF_TJspRequest r) throws Exception {
		String id = r.getRequiredParameter("taskid");
		int state;
		try {
			state = Integer.parseInt(r.getRequiredParameter("state"));
		} catch (NumberFormatException e) {
			throw new WCWF_EException(WCWF_TTaskEngine.sErrTaskState, "No workflow state " + r.getParameter("state"));
		}
		iTasks.ChangeState(id, state, r.getUser()[2]);
		return new Document(new Element("wfstate").setAttribute("taskid", id).setText(Integer.toString(state)));
	}

	private Document RelaunchWorkflow(WCWF_TJspRequest r) throws Exception {
		String id = r.getRequiredParameter("taskid");
		String token = r.getRequiredParameter("token");
		String type = r.getRequiredParameter("type");
		if (type.equals("retry")) {
			return new Document(new Element("taskid").setText(iTasks.Retry(id, token)));
		} else if (type.equals("relaunch")) {
			return new Document(new Element("taskid").setText(iTasks.Relaunch(id, token)));
		}
		throw new WCWF_EException(WCWF_TTaskEngine.sErrTaskState, "No relaunch type " + type);
	}

	private Document GetDocViewableStatus(WCWF_TJspRequest r) throws Exception {
		String[] doc = iTasks.Document(r.getRequiredParameter("docversionid"));
		String name = doc[2].toLowerCase();
		boolean supported = sViewable.contains(name.substring(name.lastIndexOf('.') + 1));
		Element root = new Element("docviewablestatus").setAttribute("docversionid", doc[0]);
		root.addContent(new Element("doc_ready_to_view").setText(supported && doc[3].equals("1") ? "1" : "0"));
		root.addContent(new Element("doc_supported").setText(supported ? "1" : "0"));
		return new Document(root);
	}
}
