/*
 * Builds and serves a registry of workflow node types and related lookup data, held in static
 * fields shared by every handler instance. reset fills it once: it adds the built-in constructs,
 * then one entry per completion status of the current task type, then the entries, router classes,
 * attribute lists, project statuses and workflows parsed from the GetWFActions.jsp document.
 * Finally it copies enabled, visible entries into a separate user map. The lookup getters call
 * checkApplications, which runs reset while the registry is null. Users, groups and roles are
 * loaded separately and lazily from GetPotentialProjectMembers.jsp. resetStaticVariables nulls the
 * maps and lists so that the next access reloads them.
 */
package com.dorviza.wf.ui;

import com.dorviza.webcenter.wfe.shared.Loc;
import com.dorviza.webcenter.wfe.ui.list.WCWF_TActions;
import com.dorviza.webcenter.wfe.ui.webcenter.WCWF_TGroupWrapper;
import com.dorviza.webcenter.wfe.ui.webcenter.WCWF_TProjectStatusWrapper;
import com.dorviza.webcenter.wfe.ui.webcenter.WCWF_TTaskTypeStatusWrapper;
import com.dorviza.webcenter.wfe.ui.webcenter.WCWF_TTaskTypeViewWrapper;
import com.dorviza.webcenter.wfe.ui.webcenter.WCWF_TUserWrapper;
import com.dorviza.webcenter.wfe.ui.webcenter.WCWF_TWorkflowWrapper;
import com.dorviza.webcenter.wfe.ui.wfeditor.WCWF_TDataSplitter;
import com.dorviza.wf.editor2.model.WFE_TAutoPause;
import com.dorviza.wf.editor2.model.WFE_TDataCollector;
import com.dorviza.wf.editor2.model.WFE_TEndCancel;
import com.dorviza.wf.editor2.model.WFE_TEndError;
import com.dorviza.wf.editor2.model.WFE_TEndOK;
import com.dorviza.wf.editor2.model.WFE_TFork;
import com.dorviza.wf.editor2.model.WFE_TJoin;
import com.dorviza.wf.editor2.model.WFE_TMarkedTokenSelector;
import com.dorviza.wf.editor2.model.WFE_TStart;
import com.dorviza.wf.editor2.model.WFE_TTokenMarker;
import com.dorviza.wf.ui.plugin.model.WCWF_TErrorHandler;
import com.dorviza.wf.ui.plugin.model.WCWF_TWCAutoNode;
import com.dorviza.wf.ui.plugin.model.WCWF_TWCRoute;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

public class WCWF_TApplicationHandler {

	// System actions
	public static final String TYPE_START = "start-state";
	/**
	 * These type strings serve both as keys in sApplications and as the type stored in each entry.
	 * reset looks them up to register, match or remove entries.
	 */
	public static final String TYPE_END_OK = "end-state";
	public static final String TYPE_END_ERROR = "errorcontinue";
	public static final String TYPE_END_CANCEL = "errorstop";
	public static final String TYPE_AUTO_PAUSE = "pause";
	public static final String TYPE_FORK = "fork";
	public static final String TYPE_JOIN = "join";

	public static final String TYPE_DATA_COLLECTOR = "wfconstruct-datacollector";
	public static final String TYPE_DATA_SPLITTER = "wfconstruct-datasplitter";
	public static final String TYPE_TOKEN_MARKER = "wfconstruct-tokenmarker";
	public static final String TYPE_MARKED_TOKEN_SELECTOR = "wfconstruct-markedtokenselector";
	public static final String TYPE_ERROR_HANDLER = "wfconstruct-errorhandler"; 
	
	/**
	 * Compared with each server-provided type in reset. The route entry gets a fixed icon and name
	 * key, but takes its help topic from the server config.
	 */
	public static final String TYPE_ROUTE	= "bsroute";

	public static final String TYPE_SMART_TASK = "smartbstask";
	public static final String TYPE_END_WARNING = "warning";
	
	public static final String TYPE_SET_PRIORITY = "bssetprio";
	public static final String TYPE_SORT = "bssort";
	
	/**
	 * Built-in constructs and the route use CATEGORY. Completion-status entries use TASKSTATUSES.
	 * Server-provided entries take their category from their config.
	 */
	public static final String CATEGORY 		= "wfconstructs";
	public static final String WCAUTOCATEGORY 	= "wcautoactions";
	public static final String WCCATEGORY 		= "wcactions";
	public static final String TASKSTATUSES 	= "taskstatuses";
	
	// WebCenter actions
	public static final String TYPE_ACTIONDONE 				= "wcaction-done";
	public static final String TYPE_APPROVE					= "wcapprove";
	public static final String TYPE_ASSIGNTO				= "wcassign-to";
	public static final String TYPE_CADCREATE				= "wccad-create";
	public static final String TYPE_GRAPHICSCREATE			= "wcgraphics-create";
	public static final String TYPE_QUOTECREATE				= "wcquote-create";
	public static final String TYPE_QUOTESEND				= "wcquote-send";
	public static final String TYPE_REQUESTCOMPLETE			= "wcrequest-complete";
	public static final String TYPE_STARTPOINT				= "wcstart-point"; 
	
	// Automated actions
	public static final String TYPE_GETDATAFROMSAP			= "task_get-data-from-sap"; 
	public static final String TYPE_GETDATAFROMWEBSERVER	= "task_get-data-from-webserver";
	public static final String TYPE_SETPROJECTSTATUS		= "task_set-project-status";
	public static final String TYPE_SETWORKFLOWSTATUS		= "task_set-workflow-status";
	
	public static final String TYPE_RUNASTANDARD			= "cad-autocreate"; 
	
 	/**
 	 * Holds every registered type keyed by its type string. A null value means nothing is loaded
 	 * yet, and both reset and checkApplications use that as the load flag.
 	 */
 	private static Hashtable<String,WCWF_TApplication> sApplications;
	// Contains only the user manageable applications
	private static Hashtable<String,WCWF_TApplication> sUserApplications;
	/**
	 * Holds the config-inline element of each server-provided auto-node type, keyed by type and
	 * returned by getAutoNode.
	 */
	private static Hashtable<String,Element> sAutoNodes;
	
	/**
	 * Holds the texts of the routertype elements, and is only set when the server sends a route
	 * entry.
	 */
	private static String[] sRouterClasses;
	private static String[] sProjectAttributes;
	private static String[] sEmailAttributes;
	/**
	 * Stays null when the server document has no URLAttributes element.
	 */
	private static String[] sURLAttributes;
	private static ArrayList<WCWF_TProjectStatusWrapper> sProjectStatuses;
	private static ArrayList<WCWF_TWorkflowWrapper> sWorkflows;
	/**
	 * These lists are filled by fetchUsersAndGroups, not by reset.
	 */
	private static ArrayList<WCWF_TUserWrapper> sUsers;
	private static ArrayList<WCWF_TGroupWrapper> sGroups;
	private static ArrayList<WCWF_TGroupWrapper> sRoles;

	
	/**
	 * Both defaults are overwritten only on the instance whose reset call performs the load, when
	 * the server sends a route or "wctask" entry.
	 */
	public String WCTaskHelpTopic = "common/wc/topic/to_systemandautonodetypes";
	public String WCRouterHelpTopic = "common/wc/topic/to_systemandautonodetypes";
	public WCWF_TActions iActions;
		
	public WCWF_TApplicationHandler(WCWF_TActions actions) {
		iActions = actions;
	}
	
	/**
	 * Nulls the maps and the user, group, role, status and workflow lists. The next getter call
	 * then reloads from the server.
	 */
	public void resetStaticVariables() {
		sUsers = null;
		sGroups = null;
		sRoles = null;
		sProjectStatuses = null;
		sWorkflows = null;
		sGroups = null;
		
		sApplications = null;
		sUserApplications = null;
		sAutoNodes = null;
	}
	
	/**
	 * Does nothing once sApplications exists. A Throwable during loading is printed and swallowed,
	 * which leaves a partly filled but non-null registry that is not reloaded until
	 * resetStaticVariables runs.
	 */
	public void reset() {
		if (sApplications == null) {
			sApplications      = new Hashtable<String,WCWF_TApplication>();
			sUserApplications  = new Hashtable<String,WCWF_TApplication>();
			sAutoNodes = new Hashtable<String,Element>();
			
			// System actions
			try {
				sApplications.put(TYPE_START, 	new WCWF_TApplication(TYPE_START, 	"wf_construct_start",  		"wfedit.st.name", 	CATEGORY, WFE_TStart.class.getName(), iActions));
				sApplications.put(TYPE_END_OK, 	new WCWF_TApplication(TYPE_END_OK, 	"wf_construct_end_ok", 		"wfedit.eo.name", 	CATEGORY, WFE_TEndOK.class.getName(), iActions));
				sApplications.put(TYPE_END_ERROR, 	new WCWF_TApplication(TYPE_END_ERROR, 	"wf_construct_end_error", 	"wfedit.ee.name", 	CATEGORY, WFE_TEndError.class.getName(), iActions));
				sApplications.put(TYPE_ERROR_HANDLER, new WCWF_TApplication(TYPE_ERROR_HANDLER, "wf_construct_end_error", 	"wferrorhandler", 	CATEGORY, WCWF_TErrorHandler.class.getName(), iActions));
				sApplications.put(TYPE_END_CANCEL, new WCWF_TApplication(TYPE_END_CANCEL, 	"wf_construct_cancel", 		"wfedit.ec.name", 	CATEGORY, WFE_TEndCancel.class.getName(), iActions));
				sApplications.put(TYPE_AUTO_PAUSE, 	new WCWF_TApplication(TYPE_AUTO_PAUSE, 	"wf_construct_hold", 		"wfedit.ap.name", 	CATEGORY, WFE_TAutoPause.class.getName(), iActions));
				
				sApplications.put(TYPE_DATA_COLLECTOR, new WCWF_TApplication(TYPE_DATA_COLLECTOR, "wf_construct_collect", 	"wfedit.dc.name", 	CATEGORY, WFE_TDataCollector.class.getName(), iActions));
				sApplications.put(TYPE_DATA_SPLITTER, new WCWF_TApplication(TYPE_DATA_SPLITTER, "wf_construct_split", 	"wfedit.ds.name", 	CATEGORY, WCWF_TDataSplitter.class.getName(), iActions));
				sApplications.put(TYPE_TOKEN_MARKER, new WCWF_TApplication(TYPE_TOKEN_MARKER, "wf_construct_mark", 	"wfedit.tm.name", 	CATEGORY, WFE_TTokenMarker.class.getName(), iActions));
				sApplications.put(TYPE_MARKED_TOKEN_SELECTOR, new WCWF_TApplication(TYPE_MARKED_TOKEN_SELECTOR, "wf_construct_select", 	"wfedit.mts.name", 	CATEGORY, WFE_TMarkedTokenSelector.class.getName(), iActions));
				
				sApplications.put(TYPE_FORK, 	new WCWF_TApplication(TYPE_FORK, 	"wf_construct_fork", 		"wfedit.fo.name", 	CATEGORY, WFE_TFork.class.getName(), iActions));
				sApplications.put(TYPE_JOIN, 	new WCWF_TApplication(TYPE_JOIN, 	"wf_construct_join", 		"wfedit.jo.name", 	CATEGORY, WFE_TJoin.class.getName(), iActions));
			
				// Each completion status of the current task type becomes an entry keyed by its
				// status ID, in category TASKSTATUSES, with the status name stored as the name
				// key.
				WCWF_TTaskTypeViewWrapper current = iActions.sCurrentTaskType;
    			if (current != null) {
    				ArrayList<WCWF_TTaskTypeStatusWrapper> statusses = current.getStatusList().getCompletionStatusses(true);
    				for (WCWF_TTaskTypeStatusWrapper status : statusses) {
    					
    					String endClass = "";
    					String endIcon = "";
    					// Type 0 maps to the end-OK class and icon, and type 2 to the end-error
    					// class and icon. Any other type keeps empty strings for both.
    					if (status.getType() == 0) {
    						endClass = WFE_TEndOK.class.getName();
    						endIcon  = "wf_construct_end_ok";
    					} else if (status.getType() == 2) {
    						endClass = WFE_TEndError.class.getName();
    						endIcon  = "wf_construct_end_error";
    					} 
    					
    					sApplications.put(status.getStatusID(),	new WCWF_TApplication(status.getStatusID(), 
    																endIcon, status.getName(), 
    																TASKSTATUSES, endClass, iActions));
    				}
    			}

				// When no document comes back, the whole server section is skipped, and the
				// router, attribute, status and workflow fields keep their previous values.
				Document doc =  iActions.getURLDocument("GetWFActions.jsp",null);

				if (doc != null) {
					// We have wc actions
					Element root = doc.getRootElement();
					
					String wcversion = null;
					// A missing element yields null from getChildText, so the version falls back
					// to "12.0" before it is stored on the actions object.
					try {
						wcversion = root.getChildText("WebCenterVersion");
					} catch (Exception ex) {
						
					}
					if (wcversion == null) {
						wcversion = "12.0";
					}
					iActions.sWebCenterVersion = wcversion;
					
					// Each factory supplies its type directly and all other settings from its
					// config-inline child.
					List<Element> taskExecuters = root.getChild("TaskExecuterFactories").getChildren("TaskExecuterFactory");
					System.out.println(taskExecuters.size());
					
					for (Element element : taskExecuters) {
						Element config = element.getChild("config-inline");
						
						String type = element.getChildText("type");
						String icon = config.getChildText("icon");
						String desc = config.getChildText("description");
						String helptopic = config.getChildText("helptopic");
						String enabledStr = config.getChildText("enabled");
						// enabled and visible default to true when absent. Otherwise only the
						// exact text "1" gives true, so "true" or "yes" gives false.
						boolean enabled = true;
						if (enabledStr != null) {
							enabled = enabledStr.equals("1");
						} 
						String visibleStr = config.getChildText("visible");
						boolean visible = true;
						if (visibleStr != null) {
							visible = visibleStr.equals("1");
						}
						String category = config.getChildText("category");
						// Three cases: the route gets a fixed entry plus router classes; "wctask"
						// only sets the task help topic and adds no entry; every other type
						// becomes an auto-node entry whose config is kept in sAutoNodes.
						if (type.equals(TYPE_ROUTE)) {
							sApplications.put(type, new WCWF_TApplication(type, "wf_construct_route", "bswfedit.ro.name", CATEGORY, WCWF_TWCRoute.class.getName(), helptopic, iActions));
							WCRouterHelpTopic = helptopic;
							
							List<Element> routerTypes = config.getChild("routertypes").getChildren("routertype");
							// The array is sized to the routertype count and filled in document
							// order.
							sRouterClasses = new String[routerTypes.size()];
							for (int i=0;i<routerTypes.size();i++) {
								sRouterClasses[i] = routerTypes.get(i).getText();
							}
						} else if (type.equals("wctask")) {
							WCTaskHelpTopic = helptopic;
						} else {
							// The name passed here is already the translated type, and the
							// description is translated from its config text.
							sApplications.put(type, new WCWF_TApplication(type, icon, Loc.translate(type), category, WCWF_TWCAutoNode.class.getName(), Loc.translate(desc), helptopic, enabled, visible, iActions));
							sAutoNodes.put(type,config);
						}
					}
	
					// ProjectAttributes, EmailAttributes, ProjectStatuses and Workflows are read
					// without a null check, while URLAttributes is checked first.
					List<Element> projectAttributes = root.getChild("ProjectAttributes").getChildren("ProjectAttribute");
					sProjectAttributes = new String[projectAttributes.size()];
					for (int i=0; i<projectAttributes.size();i++) {
						sProjectAttributes[i] = projectAttributes.get(i).getText();
					}
	
					List<Element> emailAttributes = root.getChild("EmailAttributes").getChildren("EmailAttribute");
					sEmailAttributes = new String[emailAttributes.size()];
					for (int i=0; i<emailAttributes.size();i++) {
						sEmailAttributes[i] = emailAttributes.get(i).getText();
					}

					Element urlAttributesRoot = root.getChild("URLAttributes");
					if (urlAttributesRoot != null) {
						List<Element> urlAttributes = urlAttributesRoot.getChildren("URLAttribute");
						sURLAttributes = new String[urlAttributes.size()];
						for (int i=0; i < urlAttributes.size(); i++) {
							sURLAttributes[i] = urlAttributes.get(i).getText();
						} 
					}
					
					List<Element> projectStatuses = root.getChild("ProjectStatuses").getChildren("ProjectStatus");
					// Each ProjectStatus element is wrapped in document order.
					sProjectStatuses = new ArrayList<WCWF_TProjectStatusWrapper>(projectStatuses.size());
					for (int i=0; i < projectStatuses.size();i++) {
						sProjectStatuses.add(new WCWF_TProjectStatusWrapper(projectStatuses.get(i)));
					}
					
					List<Element> workflows = root.getChild("Workflows").getChildren("Workflow");
					sWorkflows = new ArrayList<WCWF_TWorkflowWrapper>(workflows.size());
					for (int i=0; i < workflows.size();i++) {
						sWorkflows.add(new WCWF_TWorkflowWrapper(workflows.get(i)));
					}
					
				}

				// Collect the enabled and visible applications for the user
				Enumeration<String> keys = sApplications.keys();
				// Copies every entry whose enabled and visible flags are both true into the user
				// map, under the same key.
				while (keys.hasMoreElements()) {
					String key = keys.nextElement();
					WCWF_TApplication app = sApplications.get(key);
					if (app.isEnabled() && app.isVisible()) {
						sUserApplications.put(key,app);
					}
				}
				
				// Start, pause, end-error and end-OK are dropped from the user map even though
				// they are enabled and visible. Fork, join, cancel, the data and token constructs
				// and the error handler stay.
				sUserApplications.remove(TYPE_START);
				sUserApplications.remove(TYPE_AUTO_PAUSE);
				sUserApplications.remove(TYPE_END_ERROR);
				sUserApplications.remove(TYPE_END_OK);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}
	
    /**
     * Loads users, groups and roles together on first call, and returns the cached list
     * afterwards.
     */
    public ArrayList<WCWF_TUserWrapper> getUsers() {
    	if (sUsers == null) {
    		fetchUsersAndGroups();
    	}
    	return sUsers;
    }
    	    	
    public ArrayList<WCWF_TGroupWrapper> getGroups() {
    	if (sGroups == null) {
    		fetchUsersAndGroups();
    	}
    	return sGroups;
    }
    
    public ArrayList<WCWF_TGroupWrapper> getRoles() {
    	if (sRoles == null) {
    		fetchUsersAndGroups();
    	}
    	return sRoles;
    }
    	    
    /**
     * Triggers a load when any one of the three lists is still null.
     */
    public void ensureParameters() {
    	if (sRoles == null || sGroups == null || sUsers == null) {
    		fetchUsersAndGroups();
    	}
    }
    	    
    /**
     * Requests the member list with fullname set to "0". The first character of each entry's sort
     * text picks its list: "1" for users, "2" for roles, "3" for groups. Entries starting with
     * anything else are dropped.
     */
    private void fetchUsersAndGroups() {
    	try {
    		java.util.Hashtable<String,Object> h = new java.util.Hashtable<String,Object>();
    		h.put("fullname",  "0");
    		
    		Document doc = iActions.getURLDocument("GetPotentialProjectMembers.jsp", h);		
    		Element root = doc.getRootElement();
    		
    		sUsers = new ArrayList<WCWF_TUserWrapper>();
    		sGroups = new ArrayList<WCWF_TGroupWrapper>();
    		sRoles = new ArrayList<WCWF_TGroupWrapper>();
    		
    		List<Element> entries = root.getChildren("entry");
    		for (Element entry : entries) {
    			String sort = entry.getChildText("sort");
    			// Drops the first two characters of the id, e.g. "xx17" becomes "17". The name is
    			// trimmed.
    			String id   = entry.getChildText("id").substring(2);
    			String name = entry.getChildText("name").trim();
    			if (sort.startsWith("1")) {
    				sUsers.add(new WCWF_TUserWrapper(id,name));
    			} else if (sort.startsWith("2")) {
    				sRoles.add(new WCWF_TGroupWrapper(id,name));
    			} else if (sort.startsWith("3")){
    				sGroups.add(new WCWF_TGroupWrapper(id,name));
    			}
    		}
    	
    		// Each list is sorted by its wrapper's natural order.
    		Collections.sort(sUsers);
    		Collections.sort(sGroups);
    		Collections.sort(sRoles);
    		
    	} catch (Exception ex) {
    		// If the request fails before the lists are created, they stay null and the next
    		// getter call tries again.
    		ex.printStackTrace();
    	}
    			
    }
    
	/**
	 * Lazy entry point for every registry getter: loads through reset only while sApplications is
	 * null.
	 */
	private void checkApplications() {
		if (sApplications == null) {
			reset();
		}
	}

	public ArrayList<WCWF_TProjectStatusWrapper> getProjectStatusses() {
		checkApplications();
		return sProjectStatuses;
	}

   	public ArrayList<WCWF_TWorkflowWrapper> getWorkflows() {
		checkApplications();
		return sWorkflows;
	}

	public String[] getRouterClasses() {
		checkApplications();
		return sRouterClasses;
	}

	public String[] getProjectAttributes() {
		checkApplications();
		return sProjectAttributes;
	}

	public String[] getEmailAttributes() {
		checkApplications();
		return sEmailAttributes;
	}

	public String[] getURLAttributes() {
		checkApplications();
		return sURLAttributes;
	}
	
	public Element getAutoNode(String type) {
		checkApplications();
		return sAutoNodes.get(type);
	}
	
	/**
	 * Returns null for an unknown type. A null type throws NullPointerException, because Hashtable
	 * rejects null keys.
	 */
	public WCWF_TApplication getApplication(String type) {
		checkApplications();
		WCWF_TApplication retval  = null;
		if (sApplications.containsKey(type)) {
			retval = sApplications.get(type);
		}
		return retval;
	}
	
	public WCWF_TApplication[] getApplications() {
 		return getApplications(true);
	}
	
	/**
	 * true returns every registered entry, and false returns only the user map. The array order
	 * follows Hashtable iteration, not insertion order.
	 */
	public WCWF_TApplication[] getApplications(boolean include) {
		checkApplications();
		if (include) {
			Collection<WCWF_TApplication> apps = sApplications.values();
			return apps.toArray(new WCWF_TApplication[apps.size()]);
		} else {
			Collection<WCWF_TApplication> apps = sUserApplications.values();
			return apps.toArray(new WCWF_TApplication[apps.size()]);
		}
	}
	
}
