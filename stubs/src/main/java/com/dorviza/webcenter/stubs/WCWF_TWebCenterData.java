/*
 * Stand-in for the WebCenter server's database (part of the WebCenter server stand-in, see WCWF_TWebCenterServer):
 * the task types, statuses, attributes, users and groups, project statuses, the workflow actions and the
 * localisation strings that the server's JSPs answer from, read from plain files in one folder
 * (the setting webcenter.data, by default stubs/webcenter):
 *   tasktypes.txt       id, name, creator, lead days, lead time, icon, status ids, specification attribute ids (! = required), description
 *   statuses.txt        id, name, display order (the WebCenter task statuses)
 *   attributes.txt      id, name, unit id, restricted set id, description
 *   units.txt           id, type (TEXT, NUMBER, FLOAT, DATETIME, UNITS), name
 *   restrictedsets.txt  id, name, values
 *   members.txt         kind (user, role, group), id, name, full name, password
 *   projectstatuses.txt id, name, localisation key, display order
 *   fields.txt          kind (project, email, url), name: the attributes that smart names offer
 *   wfactions.xml       the workflow engine's configuration: TaskExecuterFactories with their config-inline
 *   loc_en.properties   the English strings of the applet's screens
 *   icons/              the icons that task types and actions name, by their path on the server
 *   workflows/          the stored workflows, one <task type id>.xml each (the setting webcenter.workflows)
 * The .txt files hold one record a line, fields separated by tabs, lists by commas; # starts a comment.
 */
package com.dorviza.webcenter.stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class WCWF_TWebCenterData {

	private File iRoot;
	private File iWorkflows;
	LinkedHashMap<String, String[]> iTaskTypes;
	LinkedHashMap<String, String[]> iStatuses;
	LinkedHashMap<String, String[]> iAttributes;
	LinkedHashMap<String, String[]> iUnits;
	LinkedHashMap<String, String[]> iRestrictedSets;
	LinkedHashMap<String, String[]> iMembers;
	LinkedHashMap<String, String[]> iProjectStatuses;
	List<String[]> iFields;
	Element iActions;
	Properties iStrings;

	public WCWF_TWebCenterData(File root, File workflows) throws Exception {
		iRoot = root;
		iWorkflows = workflows;
		iWorkflows.mkdirs();
		iTaskTypes = Table("tasktypes.txt", 0);
		iStatuses = Table("statuses.txt", 0);
		iAttributes = Table("attributes.txt", 0);
		iUnits = Table("units.txt", 0);
		iRestrictedSets = Table("restrictedsets.txt", 0);
		iMembers = Table("members.txt", 1);
		iProjectStatuses = Table("projectstatuses.txt", 0);
		iFields = new ArrayList<String[]>(Rows("fields.txt"));
		iActions = ParseFile(new File(iRoot, "wfactions.xml")).getRootElement();
		iStrings = new Properties();
		Reader in = new InputStreamReader(new FileInputStream(new File(iRoot, "loc_en.properties")), StandardCharsets.UTF_8);
		try {
			iStrings.load(in);
		} finally {
			in.close();
		}
	}

	private List<String[]> Rows(String name) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : Files.readAllLines(new File(iRoot, name).toPath(), StandardCharsets.UTF_8)) {
			if (line.trim().length() == 0 || line.startsWith("#")) {
				continue;
			}
			rows.add(line.split("\t", -1));
		}
		return rows;
	}

	// the rows of a file by the field that holds their id
	private LinkedHashMap<String, String[]> Table(String name, int idField) throws IOException {
		LinkedHashMap<String, String[]> table = new LinkedHashMap<String, String[]>();
		for (String[] row : Rows(name)) {
			table.put(row[idField], row);
		}
		return table;
	}

	static List<String> List(String field) {
		List<String> l = new ArrayList<String>();
		for (String s : field.split(",")) {
			if (s.trim().length() > 0) {
				l.add(s.trim());
			}
		}
		return l;
	}

	static Document ParseFile(File f) throws Exception {
		SAXBuilder builder = new SAXBuilder();
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		return builder.build(f);
	}

	public File getRoot() {
		return iRoot;
	}

	public String Translate(String key) {
		return iStrings.getProperty(key, key);
	}

	/** the user of that name and password, or null */
	public String[] User(String name, String password) {
		for (String[] m : iMembers.values()) {
			if (m[0].equals("user") && m[2].equals(name) && m.length > 4 && m[4].equals(password)) {
				return m;
			}
		}
		return null;
	}

	public File Icon(String path) {
		File f = new File(iRoot, "icons/" + path);
		try {
			if (!f.getCanonicalPath().startsWith(new File(iRoot, "icons").getCanonicalPath() + File.separator)) {
				return null;
			}
		} catch (IOException e) {
			return null;
		}
		return f.isFile() ? f : null;
	}

	// <editor-fold desc="stored workflows">
	File WorkflowFile(String taskTypeID) {
		return new File(iWorkflows, taskTypeID + ".xml");
	}

	public synchronized Document Workflow(String taskTypeID) throws Exception {
		File f = WorkflowFile(taskTypeID);
		return f.isFile() ? ParseFile(f) : null;
	}

	public synchronized void StoreWorkflow(String taskTypeID, String xml) throws IOException {
		Files.write(WorkflowFile(taskTypeID).toPath(), xml.getBytes(StandardCharsets.UTF_8));
	}

	public synchronized boolean ClearWorkflow(String taskTypeID) {
		return WorkflowFile(taskTypeID).delete();
	}

	public synchronized boolean HasWorkflow(String taskTypeID) {
		return WorkflowFile(taskTypeID).isFile();
	}
	// </editor-fold>
}
