/*
 * Part of the WebCenter server stand-in (see WCWF_TWebCenterServer): the JSP pages that the workflow editor
 * applet calls in edit mode (a task type's workflow), answered from the server's data (WCWF_TWebCenterData):
 * OpenSession, DownloadLocKeys, GetTaskTypes, GetWFActions, GetAttributeListXML, GetPotentialProjectMembers,
 * DownloadWorkflowXML, UploadWorkflowXML, sessionalive.
 */
package com.dorviza.webcenter.stubs;

import com.dorviza.webcenter.wfe.ui.WCWF_EException;

import java.io.StringReader;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class WCWF_TEditJsps {

	private WCWF_TWebCenterServer iServer;
	private WCWF_TWebCenterData iData;

	public WCWF_TEditJsps(WCWF_TWebCenterServer server) {
		iServer = server;
		iData = server.getData();
	}

	public void Register() {
		iServer.PutPage("OpenSession.jsp", this::OpenSession);
		iServer.PutPage("sessionalive.jsp", r -> new Document(new Element("sessionalive").setText("1")));
		iServer.PutPage("DownloadLocKeys.jsp", this::DownloadLocKeys);
		iServer.PutPage("GetTaskTypes.jsp", this::GetTaskTypes);
		iServer.PutPage("GetWFActions.jsp", this::GetWFActions);
		iServer.PutPage("GetAttributeListXML.jsp", r -> new Document(AttributeList()));
		iServer.PutPage("GetPotentialProjectMembers.jsp", this::GetPotentialProjectMembers);
		iServer.PutPage("DownloadWorkflowXML.jsp", this::DownloadWorkflowXML);
		iServer.PutPage("UploadWorkflowXML.jsp", this::UploadWorkflowXML);
	}

	private static Element El(String name, String text) {
		return new Element(name).setText(text == null ? "" : text);
	}

	private Document OpenSession(WCWF_TJspRequest r) throws WCWF_EException {
		String[] user = iData.User(r.getRequiredParameter("username"), r.getParameter("password"));
		if (user == null) {
			throw new WCWF_EException(WCWF_TWebCenterServer.sErrLogin, "Wrong user name or password");
		}
		Element root = new Element("session");
		root.addContent(El("sessionID", iServer.OpenSession(user, "1".equals(r.getParameter("autoexpire")))));
		root.addContent(El("userID", user[1]));
		return new Document(root);
	}

	private Document DownloadLocKeys(WCWF_TJspRequest r) {
		Element root = new Element("lang_strings");
		for (String key : iData.iStrings.stringPropertyNames()) {
			root.addContent(new Element("lang_string").setAttribute("key", key).setAttribute("value", iData.iStrings.getProperty(key)));
		}
		return new Document(root);
	}

	// <editor-fold desc="task types">
	private Document GetTaskTypes(WCWF_TJspRequest r) throws WCWF_EException {
		boolean verbose = "1".equals(r.getParameter("verbose"));
		boolean icons = !"0".equals(r.getParameter("loadicons"));
		List<String> ids = r.getParameters("tasktypeid");
		Element root = new Element("wctask_type_list");
		for (String id : ids) {
			if (!iData.iTaskTypes.containsKey(id)) {
				throw new WCWF_EException(WCWF_TWebCenterServer.sErrUnknownTaskType, "No task type " + id);
			}
		}
		for (String[] tt : iData.iTaskTypes.values()) {
			if (ids.isEmpty() || ids.contains(tt[0])) {
				root.addContent(TaskTypeView(tt, verbose, icons));
			}
		}
		return new Document(root);
	}

	private Element TaskTypeView(String[] tt, boolean verbose, boolean icons) {
		Element view = new Element("wctask_type_view").setAttribute("id", tt[0]);
		Element type = new Element("wctask_type").setAttribute("id", tt[0]);
		type.addContent(El("task_type_name", tt[1]));
		type.addContent(El("description", tt[8]));
		type.addContent(El("creator_id", tt[2]));
		type.addContent(El("approximate_length", tt[3]));
		type.addContent(El("approximate_time", tt[4]));
		type.addContent(El("has_workflow", iData.HasWorkflow(tt[0]) ? "1" : "0"));
		if (icons) {
			type.addContent(El("icon", tt[5]));
		}
		view.addContent(type);
		String[] creator = iData.iMembers.get(tt[2]);
		if (creator != null) {
			view.addContent(new Element("user").setAttribute("id", creator[1]).addContent(El("name", creator[3])));
		}
		if (verbose) {
			Element statuses = new Element("status_list");
			int order = 1;
			for (String sid : WCWF_TWebCenterData.List(tt[6])) {
				String[] st = iData.iStatuses.get(sid);
				Element tts = new Element("task_type_status").setAttribute("id", tt[0] + "_" + order);
				tts.addContent(El("display_order", Integer.toString(order)));
				tts.addContent(El("tasktype_id", tt[0]));
				tts.addContent(El("deleted", "0"));
				Element wcs = new Element("wc_status").setAttribute("id", sid);
				wcs.addContent(El("status_name", st[1]));
				wcs.addContent(El("display_order", st[2]));
				wcs.addContent(El("deleted", "0"));
				statuses.addContent(new Element("task_type_status_view").setAttribute("id", tt[0] + "_" + order++).addContent(tts).addContent(wcs));
			}
			view.addContent(statuses);
			Element specs = new Element("specification_list");
			order = 0;
			for (String aid : WCWF_TWebCenterData.List(tt[7])) {
				boolean required = aid.endsWith("!");
				aid = aid.replace("!", "");
				String specID = tt[0] + "_" + aid;
				Element spec = new Element("task_type_specification").setAttribute("id", specID);
				spec.addContent(El("executionroute_specification_id", aid));
				spec.addContent(El("display_name", ""));
				spec.addContent(El("applies_to_input", "0"));
				spec.addContent(El("display_order", Integer.toString(order++)));
				spec.addContent(El("deleted", "0"));
				spec.addContent(El("is_required", required ? "1" : "0"));
				specs.addContent(new Element("task_type_specification_view").setAttribute("id", specID).addContent(Attribute(iData.iAttributes.get(aid))).addContent(spec));
			}
			view.addContent(specs);
			view.addContent(new Element("task_type_checklist"));
		}
		return view;
	}
	// </editor-fold>

	// <editor-fold desc="attributes, members">
	private Element Attribute(String[] a) {
		Element att = new Element("attribute").setAttribute("id", a[0]);
		att.addContent(El("name", a[1]));
		att.addContent(El("attribute_unit_id", a[2]));
		att.addContent(El("restricted_set_id", a[3]));
		att.addContent(El("description", a[4]));
		return att;
	}

	private Element AttributeList() {
		Element root = new Element("attribute_list_info");
		Element atts = new Element("attribute_list");
		for (String[] a : iData.iAttributes.values()) {
			atts.addContent(Attribute(a));
		}
		Element units = new Element("attribute_unit_list");
		for (String[] u : iData.iUnits.values()) {
			units.addContent(new Element("attribute_unit").setAttribute("id", u[0]).addContent(El("type", u[1])).addContent(El("name", u[2])));
		}
		Element sets = new Element("restricted_set_list");
		for (String[] s : iData.iRestrictedSets.values()) {
			Element values = new Element("restricted_set_value_list");
			for (String v : WCWF_TWebCenterData.List(s[2])) {
				values.addContent(new Element("restricted_set_value").addContent(El("value", v)));
			}
			sets.addContent(new Element("restricted_set").setAttribute("id", s[0]).addContent(El("name", s[1])).addContent(values));
		}
		return root.addContent(atts).addContent(units).addContent(sets);
	}

	// users sort under 1, roles under 2, groups under 3; the id is prefixed by two characters
	private Document GetPotentialProjectMembers(WCWF_TJspRequest r) {
		boolean fullName = "1".equals(r.getParameter("fullname"));
		Element root = new Element("members");
		for (String[] m : iData.iMembers.values()) {
			String sort = m[0].equals("user") ? "1" : m[0].equals("role") ? "2" : "3";
			String name = m[0].equals("user") && !fullName ? m[2] : m[3];
			Element entry = new Element("entry");
			entry.addContent(El("sort", sort + name.toLowerCase()));
			entry.addContent(El("id", m[0].substring(0, 1).toUpperCase() + "_" + m[1]));
			entry.addContent(El("name", name));
			root.addContent(entry);
		}
		return new Document(root);
	}
	// </editor-fold>

	// the workflow actions: the engine's task executers, the attributes that smart names offer, project statuses, workflows
	private Document GetWFActions(WCWF_TJspRequest r) {
		Element root = new Element("WFActions");
		root.addContent(El("WebCenterVersion", iData.iActions.getChildText("WebCenterVersion")));
		Element factories = new Element("TaskExecuterFactories");
		for (Object o : iData.iActions.getChild("TaskExecuterFactories").getChildren("TaskExecuterFactory")) {
			Element f = (Element) o;
			factories.addContent(new Element("TaskExecuterFactory").addContent(El("type", f.getChildText("type")))
					.addContent((Element) f.getChild("config-inline").clone()));
		}
		root.addContent(factories);
		String[][] lists = { { "project", "ProjectAttributes", "ProjectAttribute" }, { "email", "EmailAttributes", "EmailAttribute" },
				{ "url", "URLAttributes", "URLAttribute" } };
		for (String[] l : lists) {
			Element list = new Element(l[1]);
			for (String[] f : iData.iFields) {
				if (f[0].equals(l[0])) {
					list.addContent(El(l[2], f[1]));
				}
			}
			root.addContent(list);
		}
		Element statuses = new Element("ProjectStatuses");
		for (String[] s : iData.iProjectStatuses.values()) {
			Element st = new Element("ProjectStatus");
			st.addContent(El("ID", s[0])).addContent(El("StatusName", s[1])).addContent(El("LocName", iData.Translate(s[2])))
					.addContent(El("LocKey", s[2])).addContent(El("DisplayOrder", s[3]));
			statuses.addContent(st);
		}
		root.addContent(statuses);
		Element workflows = new Element("Workflows");
		for (String[] tt : iData.iTaskTypes.values()) {
			if (iData.HasWorkflow(tt[0])) {
				workflows.addContent(new Element("Workflow").addContent(El("ID", tt[0])).addContent(El("Name", tt[1])));
			}
		}
		root.addContent(workflows);
		return new Document(root);
	}

	// <editor-fold desc="stored workflows">
	private String TaskType(WCWF_TJspRequest r) throws WCWF_EException {
		String id = r.getRequiredParameter("tasktypeid");
		if (!iData.iTaskTypes.containsKey(id)) {
			throw new WCWF_EException(WCWF_TWebCenterServer.sErrUnknownTaskType, "No task type " + id);
		}
		return id;
	}

	private Document DownloadWorkflowXML(WCWF_TJspRequest r) throws Exception {
		String id = TaskType(r);
		Document wf = iData.Workflow(id);
		if (wf == null) {
			throw new WCWF_EException(WCWF_TWebCenterServer.sErrNoWorkflow, "Task type " + id + " has no workflow");
		}
		return wf;
	}

	// stores the posted workflow, or with clear=1 removes it; answers the task type id
	private Document UploadWorkflowXML(WCWF_TJspRequest r) throws Exception {
		String id = TaskType(r);
		if ("1".equals(r.getParameter("clear"))) {
			iData.ClearWorkflow(id);
		} else {
			if (r.getPosted() == null) {
				throw new WCWF_EException(WCWF_TWebCenterServer.sErrMissingParameter, "No workflow posted");
			}
			Document wf;
			try {
				SAXBuilder builder = new SAXBuilder();
				builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
				builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				wf = builder.build(new StringReader(r.getPosted()));
			} catch (Exception e) {
				throw new WCWF_EException(WCWF_TWebCenterServer.sErrBadXML, "The workflow is not XML: " + e.getMessage());
			}
			if (!wf.getRootElement().getName().equals("process-definition")) {
				throw new WCWF_EException(WCWF_TWebCenterServer.sErrBadXML, "Not a workflow: " + wf.getRootElement().getName());
			}
			iData.StoreWorkflow(id, r.getPosted());
		}
		return new Document(El("tasktypeid", id));
	}
	// </editor-fold>
}
