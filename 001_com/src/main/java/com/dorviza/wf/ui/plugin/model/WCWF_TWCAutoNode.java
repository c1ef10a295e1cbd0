/*
 * Models an automatic-action node in the workflow editor. It adds a Done and an Error output
 * channel, and it keeps two kinds of settings: engine parameters, built lazily from hooks that
 * subclasses override, and, for attribute-setting node types, an ordered list of attribute/value
 * rows. toXML writes whichever kind applies into the node's action element, and fromXML reads it
 * back. Several T_TName name tables are built on first use and share one refresh handler that
 * refills all of them together. setType or the copy constructor must fill attrs before
 * addAttribute or addAttributeValue can run, because both read it.
 */
package com.dorviza.wf.ui.plugin.model;

import com.ralletor.bg.core.server.templatenames.T_EIncompatibleTypeException;
import com.ralletor.bg.core.server.templatenames.T_ENoSuchKeyException;
import com.ralletor.bg.core.server.templatenames.T_INameRefreshHandler;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.dorviza.webcenter.wfe.shared.Loc;
import com.dorviza.webcenter.wfe.shared.WFEngineParameterWrapper;
import com.dorviza.webcenter.wfe.ui.WCWF_IViewContext;
import com.dorviza.webcenter.wfe.ui.webcenter.WCWF_TGroupWrapper;
import com.dorviza.webcenter.wfe.ui.webcenter.WCWF_TProjectStatusWrapper;
import com.dorviza.webcenter.wfe.ui.webcenter.WCWF_TTaskTypeSpecificationViewWrapper;
import com.dorviza.webcenter.wfe.ui.webcenter.WCWF_TTaskTypeSpecificationWrapper;
import com.dorviza.webcenter.wfe.ui.webcenter.WCWF_TTaskTypeStatusWrapper;
import com.dorviza.webcenter.wfe.ui.webcenter.WCWF_TUserWrapper;
import com.dorviza.webcenter.wfe.ui.webcenter.WCWF_TWorkflowWrapper;
import com.dorviza.wf.editor2.model.WFE_IResourceManager;
import com.dorviza.wf.editor2.model.WFE_TChannel;
import com.dorviza.wf.editor2.model.WFE_TOutputChannel;
import com.dorviza.wf.editor2.model.WFE_TWFNode;
import com.dorviza.wf.route.WCWF_TProjectAttributeWrapper;
import com.dorviza.wf.ui.plugin.param.WCWF_TAttributesPanel;
import com.dorviza.wf.ui.plugin.param.WCWF_TWCAutoNodePanel;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;

public abstract class WCWF_TWCAutoNode extends WFE_TWFNode {

	/**
	 * Null until ensureAllParameters builds it from the subclass hooks; the copy constructor fills
	 * it directly with copies instead.
	 */
	protected ArrayList<WFEngineParameterWrapper> iParameters;

	private String iDescription = "";
	private String iHelpTopic = "";

	/**
	 * Each T_TName field is created on the first call to its getter and refilled whenever the
	 * shared refresh handler fires.
	 */
	T_TName iTName;
	T_TName iEmailTName;
	T_TName iHTMLTName;
	T_TName iURLTName;
	T_TName iDateTName;
	T_TName iAttributesTName;
	T_TName iPMTName;

	protected WCWF_IViewContext iContext;
	
	// attribute
	static Set<String> attributeNodes = new HashSet<String>();
	static {
		// Node types edited as attribute/value rows in the attributes panel. For these types toXML
		// and fromXML use attributeValues rather than iParameters.
		attributeNodes.add("setdocattr");
		attributeNodes.add("setprojectattr");
		attributeNodes.add("settaskspec");
	}
	
	// iterator
	static Set<String> iteratorNodes = new HashSet<String>();
	static {
		// Only node types in this set get the "iterator" key defined in their name tables.
		iteratorNodes.add("createProject");
	}	
	
	/**
	 * Attributes the user may choose from. setType fills it from the current task type's
	 * specifications for "settaskspec" and from the global attribute list otherwise.
	 */
	WCWF_TProjectAttributeWrapper[] attrs;
	/**
	 * Ordered rows chosen by the user. addAttribute uses it to find an attribute not yet picked,
	 * and toXML writes it out in this order.
	 */
	ArrayList<WCWF_TAttributeValueDuo> attributeValues;
	
	public WCWF_TProjectAttributeWrapper[] getAttributeList() {
		return attrs;
	}
	
	/**
	 * For example, type "settaskspec" yields the translation of "router.workflowspec"; any type
	 * not tested here falls back to "router.projectattribute".
	 */
	public String getColumnName() {
		String loc = "router.projectattribute";
		
		if (getType().equals("settaskspec")) 
			loc = "router.workflowspec";
		else if (getType().equals("setdocattr")) 
			loc = "router.documentattribute";

		return Loc.translate(loc);
	}

	public WCWF_TWCAutoNode(WCWF_IViewContext context) {
		this.iContext = context;
		attributeValues = new ArrayList<WCWF_TAttributeValueDuo>();
		// Renames the first OK channel the base node already holds, so the constructor relies on
		// the base having created at least one.
		WFE_TOutputChannel ok = (WFE_TOutputChannel)getOutputChannels(WFE_TChannel.Type.OK).toArray()[0];

		ok.setName("Done");
		
		// Adds a second, ERROR-typed channel, so every auto node offers a Done exit and an Error
		// exit.
		WFE_TOutputChannel oc = new WFE_TOutputChannel();
		oc.setID("Error");
		oc.setName("Error");
		oc.setType(WFE_TChannel.Type.ERROR);
		this.addOutputChannel(oc);
		
		// This one handler is given to every name table the node creates. A reset of any table
		// clears the static attribute cache and reloads all seven tables, not just the one that
		// fired.
		iRefreshHandler = new T_INameRefreshHandler() {
			public void refresh() {
				iContext.getActions().resetStaticAttributes();
				getTName(true);
				getAttributesTName(true);
				getDateTName(true);
				getHTMLTName(true);
				getEmailTName(true);
				getURLTName(true);
				getPMTName(true);
			}
		};
	}

	
	/**
	 * Decides which attributes can be chosen for the new type, then seeds a first row for
	 * attribute node types.
	 */
	public void setType(String type) {
		super.setType(type);
		if (getType().equals("settaskspec")) {
			// The specification route needs sCurrentTaskType to be set; each spec contributes its
			// underlying attribute, in spec order.
			WCWF_TTaskTypeSpecificationWrapper[] specs = 
				getContext().getApplicationHandler().iActions.sCurrentTaskType.getSpecs().getSpecs();
			attrs = new WCWF_TProjectAttributeWrapper[specs.length];
			for (int j = 0; j < specs.length; ++ j)
				attrs[j] = specs[j].getAttribute();
		}
		else {
			attrs = getContext().getApplicationHandler().iActions.getAttributes();
		}
		
		// A row is added only when none exist yet, so rows already read or copied are kept when
		// the type is set again.
		if (attributeNodes.contains(type) && attributeValues.isEmpty())
			addAttribute();
				
	}
	
	/**
	 * Appends a row for the first attribute in attrs that no row holds yet, compared by reference.
	 * With attrs A,B,C and rows A,C it adds B; with rows A,B,C it adds A again. The new value is
	 * always empty, and when attrs is empty nothing is added.
	 */
	public void addAttribute() {
		if (attrs.length <= 0)
			return;
		
		WCWF_TProjectAttributeWrapper newAttribute = null;
		
		for (int i = 0; i < attrs.length; ++ i) {
			WCWF_TProjectAttributeWrapper attribute = attrs[i];
			
			boolean found = false;
			
			for (WCWF_TAttributeValueDuo duo : attributeValues) {
				if (duo.getAttribute() == attribute) {
					found = true;
					break;
				}
			}
			
			if (!found) {
				newAttribute = attribute;
				break;
			}
		}
		
		if (newAttribute == null)
			newAttribute = attrs[0];
		
		attributeValues.add(new WCWF_TAttributeValueDuo(newAttribute, ""));
	}
	
	public void removeAttribute(int index) {
		attributeValues.remove(index);
	}
	
	public int getNumberOfAttributes() {
		return attributeValues != null ? attributeValues.size() : 0;
	}
	
	public WCWF_TProjectAttributeWrapper attributeAtIndex(int index) {
		return attributeValues.get(index).getAttribute();
	}
	
	public String attributeValueAtIndex(int index) {
		return attributeValues.get(index).getValue();
	}
	

	/**
	 * Replaces the attribute at the given index and clears its value.
	 * Returns false if the attribute is unchanged; throws if the attribute
	 * is already used at another index.
	 */
	public boolean setAttributeAtIndex(int index, WCWF_TProjectAttributeWrapper attribute) throws Exception {
		WCWF_TAttributeValueDuo currentDuo = attributeValues.get(index);
		
		// Other rows are compared by reference below, so a duplicate is found only when another
		// row holds the very same wrapper instance taken from attrs.
		if (!currentDuo.getAttribute().equals(attribute)) {
			boolean found = false;
			
			for (WCWF_TAttributeValueDuo duo : attributeValues) {
				if (duo != currentDuo && duo.getAttribute() == attribute) {
					found = true;
					break;
				}
			}
			
			if (found) {
				throw new Exception("Already in the list");
			}
			else {
				// The old value belonged to the previous attribute, so it is reset to an empty
				// string along with the attribute change.
				attributeValues.get(index).setAttribute(attribute);
				attributeValues.get(index).setValue("");
				return true;
			}
		}
		return false;
	}
	
	public void setAttributeValueAtIndex(int index, String value) {
		attributeValues.get(index).setValue(value);
	}
	
	/**
	 * One editable row pairing an attribute wrapper with its string value. As an inner class, each
	 * row belongs to its node instance.
	 */
	class WCWF_TAttributeValueDuo {
		WCWF_TProjectAttributeWrapper _attribute;
		String _value;
		
		public WCWF_TAttributeValueDuo(WCWF_TProjectAttributeWrapper attribute, String value) {
			_attribute = attribute;
			_value = value;
		}
		
		public WCWF_TProjectAttributeWrapper getAttribute() {
			return _attribute;
		}
		
		public void setAttribute(WCWF_TProjectAttributeWrapper _attribute) {
			this._attribute = _attribute;
		}
		
		public void setValue(String _value) {
			this._value = _value;
		}
		
		public String getValue() {
			return _value;
		}
		
		/**
		 * Produces a "parameter" element with "Name" and "Value" children. This is the same shape
		 * that fromXML treats as the new format when it reads rows back.
		 */
		public Element toXML() {
			Element attribute = new Element("parameter");
			Element name = new Element("Name");
			Element value = new Element("Value");
			name.setText(getAttribute().getName());
			value.setText(getValue());
			attribute.addContent(name);
			attribute.addContent(value);
			
			return attribute;
		}
	}

	
	/**
	 * Removes every key before a refill, so keys for users, groups or attributes that no longer
	 * exist do not linger in the table.
	 */
	private void undefineAllKeys(T_TName tname) {
		String[] keys = tname.GetAllKeys();
		for (int i = 0; i < keys.length; i++)
			tname.UnDefine(keys[i]);
	}

	public WCWF_IViewContext getContext() {
		return iContext;
	}

	/**
	 * Runs the main constructor to get the channels and refresh handler, then copies each
	 * parameter and row into new objects. The attrs array and the attribute wrappers themselves
	 * are shared with the source, which keeps the reference comparisons in addAttribute and
	 * setAttributeAtIndex working on the copy.
	 */
	public WCWF_TWCAutoNode(WCWF_TWCAutoNode copyNode, WCWF_IViewContext context) {
		this(context);
		iParameters = new ArrayList<WFEngineParameterWrapper>();
		for (WFEngineParameterWrapper param : copyNode.getParameters()) {
			WFEngineParameterWrapper copy = new WFEngineParameterWrapper(param.getName(), param.getType(), param.getValue());
			copy.setValue(param.getValue());
			iParameters.add(copy);
		}
		attrs = copyNode.attrs;
		for (WCWF_TAttributeValueDuo duo : copyNode.attributeValues) {
			attributeValues.add(new WCWF_TAttributeValueDuo(duo.getAttribute(), duo.getValue()));
		}
	}

	public void updateTooltip() {
		setToolTipText(getToolTipText());
	}

	/**
	 * Builds an HTML tooltip with one "name: value" line per parameter, joined by <br>. If
	 * getParameterValues throws, the trace is printed and the lines built so far are closed off; a
	 * failure before the first line yields "<html></html>".
	 */
	public String getToolTipText() {
		String retval = "<html>";

		try {
			String[][] params = getParameterValues();

			for (int i = 0; i < params.length; i++) {
				String key = params[i][0];
				String value = params[i][1];
				if (i != 0)
					retval += "<br>";
				retval += key + ": " + value;
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();

		}

		retval += "</html>";

		return retval;
	}

	/**
	 * Returns one {display name, display value} pair per parameter, with both parts capped at 15
	 * characters plus "...". For example, a 20-character name becomes its first 15 characters
	 * followed by "...". The parameter list is built first if needed.
	 */
	public String[][] getParameterValues() throws Exception {
		ensureAllParameters();
		boolean show = iParameters.size() <= 2;
		show = true;
		if (show) {
			String[][] retval = new String[iParameters.size()][2];

			for (int i = 0; i < iParameters.size(); i++) {
				WFEngineParameterWrapper wrap = iParameters.get(i);

				// The translated name goes through getLocKeyName, which subclasses may override;
				// the base returns it unchanged.
				String name = getLocKeyName(Loc.translate(wrap.getName()));
				if (name.length() > 15)
					name = name.substring(0, 15) + "...";
				retval[i][0] = name;

				String value = "";
				// For these lookup types the stored value is an ID or key, and it is replaced by a
				// readable name from the matching list. When nothing matches, the value shown
				// stays empty.
				if ((wrap.getType().equals("Enum")) || (wrap.getType().equals("TaskStatus"))
						|| (wrap.getType().equals("ProjectStatus")) || (wrap.getType().equals("UsersAndGroups"))
						|| (wrap.getType().equals("WorkflowList")) || wrap.getType().equals("TaskSpecName")
						|| wrap.getType().equals("ProjectAttrName")) {
					if (wrap.getType().equals("ProjectStatus")) {
						ArrayList<WCWF_TProjectStatusWrapper> stats = iContext.getApplicationHandler()
								.getProjectStatusses();
						for (int j = 0; j < stats.size(); j++) {
							// Project statuses are matched on their ID.
							if (stats.get(j).getID().equals(wrap.getValue())) {
								value = stats.get(j).getStatusName();
								break;
							}
						}
					} else if (wrap.getType().equals("TaskStatus")) {
						// Task statuses can be resolved only when a current task type is set;
						// otherwise the shown value stays empty.
						if (iContext.getApplicationHandler().iActions.sCurrentTaskType != null) {
							ArrayList<WCWF_TTaskTypeStatusWrapper> statusses = iContext.getApplicationHandler().iActions.sCurrentTaskType
									.getStatusList().getStatusses();
							for (int s = 0; s < statusses.size(); s++) {
								if (statusses.get(s).getStatusID().equals(wrap.getValue())) {
									value = statusses.get(s).getName();
									break;
								}
							}
						}
					} else if (wrap.getType().equals("UsersAndGroups")) {
						// Assignee values take one of three forms: "invprojectmgr", "grp.<id>" or
						// "usr.<id>". The prefix decides which list is searched; for example,
						// "grp.7" matches the group whose ID is 7.
						if (((String) wrap.getValue()).equals("invprojectmgr")) {
							value = Loc.translate("task.projectmanager");
						} else if (((String) wrap.getValue()).startsWith("grp.")) {
							ArrayList<WCWF_TGroupWrapper> groups = iContext.getApplicationHandler().getGroups();
							for (int s = 0; s < groups.size(); s++) {
								if (("grp." + groups.get(s).getID()).equals(wrap.getValue())) {
									value = groups.get(s).getName();
									break;
								}
							}
						} else if (((String) wrap.getValue()).startsWith("usr.")) {
							ArrayList<WCWF_TUserWrapper> users = iContext.getApplicationHandler().getUsers();
							for (int s = 0; s < users.size(); s++) {
								if (("usr." + users.get(s).getID()).equals(wrap.getValue())) {
									value = users.get(s).getName();
									break;
								}
							}
						}
					} else if (wrap.getType().equals("WorkflowList")) {
						ArrayList<WCWF_TWorkflowWrapper> workflows = iContext.getApplicationHandler().getWorkflows();
						for (int j = 0; j < workflows.size(); j++) {
							if (workflows.get(j).getID().equals(wrap.getValue())) {
								value = workflows.get(j).getName();
								break;
							}
						}
					} else if (wrap.getType().equals("TaskSpecName")) {
						// Spec names are matched on the attribute name, and the attribute's
						// localized name is shown; this branch reads sCurrentTaskType without a
						// null check.
						WCWF_TTaskTypeSpecificationWrapper[] specs = iContext.getApplicationHandler().iActions.sCurrentTaskType
								.getSpecs().getSpecs();
						for (int j = 0; j < specs.length; j++) {
							if (specs[j].getAttribute().getName().equals(wrap.getValue())) {
								value = specs[j].getAttribute().getLocName();
								break;
							}
						}
					} else if (wrap.getType().equals("ProjectAttrName")) {
						WCWF_TProjectAttributeWrapper[] attrs = iContext.getApplicationHandler().iActions.getAttributes();
						for (int j = 0; j < attrs.length; j++) {
							if (attrs[j].getName().equals(wrap.getValue())) {
								value = attrs[j].getLocName();
								break;
							}
						}
					} else {
						// A plain Enum value is looked up by its position in getEnum, and the
						// label at the same index in getLocKeys is shown, so a subclass must
						// return these as parallel arrays.
						String[] enums = getEnum(wrap.getName());
						String[] locs = getLocKeys(wrap.getName());
						for (int j = 0; j < enums.length; j++) {
							if (enums[j].equals(wrap.getValue())) {
								value = locs[j];
								break;
							}
						}
					}
				} else if (wrap.getType().equals("HTML"))
					value = "[HTML]";
				else if (wrap.getType().equals("EMAIL"))
					value = Loc.translate("@");
				else if (wrap.getType().equals("radio"))
					value = Loc.translate(wrap.getValue().toString());
				else {
					// Any other type is treated as text against the general name table. Each key's
					// value is first set to its localized label, then the stored text is resolved;
					// this changes values in the shared iTName.
					T_TName tname = getTName();

					String[] keys = tname.GetAllKeys();
					for (int j = 0; j < keys.length; j++) {
						String key = keys[j];
						try {
							tname.SetValue(key, tname.GetLocalised(key));
						} catch (T_ENoSuchKeyException e) {
							e.printStackTrace();
						} catch (T_EIncompatibleTypeException e) {
							e.printStackTrace();
						}
					}

					value = tname.Resolve(wrap.getValue().toString());
				}
				if (value.length() > 15)
					value = value.substring(0, 15) + "...";
				retval[i][1] = value;
			}
			return retval;
		} else {
			return null;
		}

	}

	/**
	 * Builds iParameters only once, from every menu's keys, types and default values, which must
	 * be parallel arrays. Later calls do nothing, so changes a subclass makes to its hooks
	 * afterwards are not picked up.
	 */
	protected void ensureAllParameters() {
		if (iParameters == null) {
			iParameters = new ArrayList<WFEngineParameterWrapper>();
			
			// The base getMenus returns one menu, and the menu-indexed hooks return empty arrays
			// for any index other than 0.
			for (int m = 0; m < getMenus().length; m++) {
				String[] params = getParameterKeys(m);
				for (int i = 0; i < params.length; i++) {
					String paramName = params[i];
					String type = getParameterTypes(m)[i];
					Object defaultValue = getParameterClasses(m)[i];
					// ensureParameter skips names already present, so a key repeated across menus
					// produces a single parameter that keeps the first type and default.
					ensureParameter(paramName, type, defaultValue);
				}
			}
		}
	}

	public String getLocKeyName(String key) {
		return key;
	}

	public void setDescription(String desc) {
		iDescription = desc;
	}

	/**
	 * The base ignores the menu index and returns the one stored description.
	 */
	public String getDescription(int menu) {
		return iDescription;
	}

	public String getDescription() {
		return this.getDescription(0);
	}

	public void setHelpTopic(String helptopic) {
		iHelpTopic = helptopic;
	}

	public String getHelpTopic(int menu) {
		return iHelpTopic;
	}

	public String getHelpTopic() {
		return this.getHelpTopic(0);
	}

	/**
	 * Menu 0 delegates to the no-argument hook that a subclass overrides; every other menu gets no
	 * keys unless this method is itself overridden.
	 */
	public String[] getParameterKeys(int menu) {
		if (menu == 0)
			return getParameterKeys();

		return new String[0];
	}

	public String[] getParameterTypes(int menu) {
		if (menu == 0)
			return getParameterTypes();

		return new String[0];
	}

	 public String[] getParameterTypes() {
		 return new String[0];
	 }

	 public String[] getParameterKeys() {
		 return new String[0];
	 }

	 public Object[] getParameterClasses() {
		 return new Object[0];
	 }

	public Object[] getParameterClasses(int menu) {
		if (menu == 0)
			return getParameterClasses();

		return new Object[0];
	}

	/**
	 * The base ensures the parameter list exists and returns no labels; subclasses with Enum
	 * parameters override this alongside getEnum.
	 */
	public String[] getLocKeys(String paramName) {
		getParameter(paramName);
		return new String[0];
	}

	public String[] getMenus() {
		String[] menus = new String[1];
		menus[0] = Loc.translate("parameters");
		return menus;
	}

	public String[] getEnum(String param) {
		return new String[0];
	}

	/**
	 * Null means the parameter has no sub-parameters; getParameter and toXML both check for null
	 * before using the result.
	 */
	public Hashtable<String, WFEngineParameterWrapper[]> getSubComponents(String option) {
		return null;
	}

	/**
	 * Attribute node types get the attributes panel, and every other type gets the generic
	 * parameter panel.
	 */
	public String getParamPanelClassName() {
		if (attributeNodes.contains(getType())) {
			return WCWF_TAttributesPanel.class.getName();
		}
		else {
			return WCWF_TWCAutoNodePanel.class.getName();
		}

	}

	public ArrayList<WFEngineParameterWrapper> getParameters() {
		ensureAllParameters();
		return iParameters;
	}

	/**
	 * Searches the top-level parameters in order. For each one it checks the name first, then
	 * looks through its sub-components, and returns the first match it finds, or null.
	 */
	public WFEngineParameterWrapper getParameter(String param) {
		ensureAllParameters();
		for (int i = 0; i < iParameters.size(); i++) {
			WFEngineParameterWrapper wrapper = iParameters.get(i);
			if (wrapper != null && wrapper.getName().equals(param))
				return wrapper;

			Hashtable<String, WFEngineParameterWrapper[]> subs = getSubComponents(wrapper.getName());
			if (subs != null) {
				Enumeration<String> keys = subs.keys();
				while (keys.hasMoreElements()) {
					WFEngineParameterWrapper[] subwrappers = subs.get(keys.nextElement());
					for (int j = 0; j < subwrappers.length; j++) {
						WFEngineParameterWrapper subwrapper = subwrappers[j];
						if (subwrapper != null)
							if (subwrapper.getName().equals(param))
								return subwrapper;

					}
				}
			}

		}
		return null;
	}

	/**
	 * Captures the visible parameters before and after the change and fires "visibleParams" with
	 * both, so listeners can refresh. param must name an existing parameter or sub-parameter.
	 */
	public void saveParameter(String param, String value) {
		Object oldValue = this.getVisibleParams();

		this.getParameter(param).setValue(value);

		this.firePropertyChange("visibleParams", oldValue, this.getVisibleParams());

	}

	public T_TName getAttributesTName() {
		return getAttributesTName(false);
	}

	/**
	 * Every private table getter follows the same pattern: the first call creates the table,
	 * registers the shared handler and forces a reload, and a reload clears all keys and refills
	 * them. This table holds project attributes under "att." and document attributes under
	 * "docatt.".
	 */
	private T_TName getAttributesTName(boolean reload) {
		if (iAttributesTName == null) {
			iAttributesTName = new T_TName();
			iAttributesTName.setResetHandler(iRefreshHandler);
			reload = true;
		}
		if (reload) {
			try {
				undefineAllKeys(iAttributesTName);

				addAttributesToTname(iAttributesTName);
				// The suffix is the translated "filecat" in parentheses. It is appended to each
				// attribute's localized name, and the category becomes the translated "attrcat"
				// followed by the same suffix.
				String suffix = " (" + Loc.translate("filecat") + ")";
				addAttributesToTname(iAttributesTName, true, "docatt.", suffix, Loc.translate("attrcat") + suffix);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}
		return iAttributesTName;
	}

	public T_TName getHTMLTName() {
		return getHTMLTName(false);
	}

	/**
	 * The HTML table holds the default keys plus the link keys and the user name keys.
	 */
	private T_TName getHTMLTName(boolean reload) {
		if (iHTMLTName == null) {
			iHTMLTName = new T_TName();
			iHTMLTName.setResetHandler(iRefreshHandler);
			reload = true;
		}
		if (reload) {
			try {
				undefineAllKeys(iHTMLTName);
				defaultTNameFill(iHTMLTName);
				addLinksToTname(iHTMLTName);
				addUserfieldsToTname(iHTMLTName);

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return iHTMLTName;
	}

	public T_TName getEmailTName() {
		return getEmailTName(false);
	}

	/**
	 * The email table holds the default keys, the email attributes and assignee keys for groups,
	 * users and roles. Unlike the attribute and HTML getters, it does not catch exceptions.
	 */
	private T_TName getEmailTName(boolean reload) {
		if (iEmailTName == null) {
			iEmailTName = new T_TName();
			iEmailTName.setResetHandler(iRefreshHandler);
			reload = true;
		}
		if (reload) {
			undefineAllKeys(iEmailTName);
			defaultTNameFill(iEmailTName);

			addEmailAttributesToTname(iEmailTName);
			addGroupsToTname(iEmailTName);
			addUsersToTname(iEmailTName);
			addRolesToTname(iEmailTName);

		}
		return iEmailTName;
	}

	public T_TName getPMTName() {
		return getPMTName(false);
	}

	/**
	 * The same content as the email table, minus the email attributes.
	 */
	private T_TName getPMTName(boolean reload) {
		if (iPMTName == null) {
			iPMTName = new T_TName();
			iPMTName.setResetHandler(iRefreshHandler);
			reload = true;
		}
		if (reload) {
			undefineAllKeys(iPMTName);
			defaultTNameFill(iPMTName);

			addGroupsToTname(iPMTName);
			addUsersToTname(iPMTName);
			addRolesToTname(iPMTName);

		}
		return iPMTName;
	}

	public T_TName getURLTName() {
		return getURLTName(false);
	}

	/**
	 * The URL table holds the default keys plus the URL attributes.
	 */
	private T_TName getURLTName(boolean reload) {
		if (iURLTName == null) {
			iURLTName = new T_TName();
			iURLTName.setResetHandler(iRefreshHandler);
			reload = true;
		}
		if (reload) {
			undefineAllKeys(iURLTName);
			defaultTNameFill(iURLTName);
			addURLAttributesToTname(iURLTName);
		}
		return iURLTName;
	}

	public T_TName getDateTName() {
		return getDateTName(false);
	}

	/**
	 * The date table holds specs, "att." and "docatt." attributes, four fixed date keys and the
	 * project attribute names; it does not use defaultTNameFill.
	 */
	private T_TName getDateTName(boolean reload) {
		if (iDateTName == null) {
			iDateTName = new T_TName();
			iDateTName.setResetHandler(iRefreshHandler);
			reload = true;
		}
		if (reload) {
			undefineAllKeys(iDateTName);

			addSpecificationToTname(iDateTName);
			addAttributesToTname(iDateTName);
			String suffix = " (" + Loc.translate("filecat") + ")";
			addAttributesToTname(iDateTName, true, "docatt.", suffix, Loc.translate("attrcat") + suffix);
			addDateAttributesToTname(iDateTName);
			addProjectAttributesToTname(iDateTName);
		}
		return iDateTName;
	}

	/**
	 * Each key is defined before its label and category are set, so the no-such-key exception this
	 * library can raise is ignored here.
	 */
	private void addLinksToTname(T_TName tname) {
		tname.Define("doclink", T_TName.sName, T_TName.sTable);
		tname.Define("projlink", T_TName.sName, T_TName.sTable);
		tname.Define("tasklink", T_TName.sName, T_TName.sTable);

		try {
			tname.SetLocalised("doclink", Loc.translate("doclink"));
			tname.SetCategory("doclink", Loc.translate("linkscat"));
			tname.SetLocalised("projlink", Loc.translate("projlink"));
			tname.SetCategory("projlink", Loc.translate("linkscat"));
			tname.SetLocalised("tasklink", Loc.translate("tasklink"));
			tname.SetCategory("tasklink", Loc.translate("linkscat"));
		} catch (T_ENoSuchKeyException ex) {
		}
	}
	
	/**
	 * Defines the two user name keys, both placed in the translated "User" category.
	 */
	private void addUserfieldsToTname(T_TName tname) {
		String sTNameUserFirstName = "userfirstname";
		String sTNameUserFamilyName = "userfamilyname";
		tname.Define(sTNameUserFirstName, T_TName.sName, T_TName.sTable);
		tname.Define(sTNameUserFamilyName, T_TName.sName, T_TName.sTable);

		try {
			tname.SetLocalised(sTNameUserFirstName, Loc.translate(sTNameUserFirstName));
			tname.SetCategory(sTNameUserFirstName, Loc.translate("User"));

			tname.SetLocalised(sTNameUserFamilyName, Loc.translate(sTNameUserFamilyName));
			tname.SetCategory(sTNameUserFamilyName, Loc.translate("User"));
			
		} catch (T_ENoSuchKeyException ex) {
		}
}

	/**
	 * Defines one key per group as "grp.<ID>", the same form getParameterValues decodes for
	 * UsersAndGroups values.
	 */
	private void addGroupsToTname(T_TName tname) {
		ArrayList<WCWF_TGroupWrapper> groups = iContext.getApplicationHandler().getGroups();
		for (WCWF_TGroupWrapper wrapper : groups) {
			String key = "grp." + wrapper.getID();
			tname.Define(key, T_TName.sName, T_TName.sTable);
			try {
				tname.SetLocalization(key, wrapper.getName());
				tname.SetCategory(key, Loc.translate("task.assignee.groups"));
				tname.SetDescription(key, wrapper.getName());
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}
	}

	/**
	 * Roles use the "role." prefix and the translated roles category; they come from the same
	 * wrapper type as groups.
	 */
	private void addRolesToTname(T_TName tname) {
		ArrayList<WCWF_TGroupWrapper> groups = iContext.getApplicationHandler().getRoles();
		for (WCWF_TGroupWrapper wrapper : groups) {
			String key = "role." + wrapper.getID();
			tname.Define(key, T_TName.sName, T_TName.sTable);
			try {
				tname.SetLocalization(key, wrapper.getName());
				tname.SetCategory(key, Loc.translate("task.assignee.roles"));
				tname.SetDescription(key, wrapper.getName());
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}
	}

	/**
	 * Users use the "usr." prefix, matching the form decoded in getParameterValues.
	 */
	private void addUsersToTname(T_TName tname) {
		ArrayList<WCWF_TUserWrapper> users = iContext.getApplicationHandler().getUsers();
		for (WCWF_TUserWrapper wrapper : users) {
			String key = "usr." + wrapper.getID();
			tname.Define(key, T_TName.sName, T_TName.sTable);
			try {
				tname.SetLocalization(key, wrapper.getName());
				tname.SetCategory(key, Loc.translate("task.assignee.users"));
				tname.SetDescription(key, wrapper.getName());
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}
	}

	/**
	 * A NullPointerException anywhere in the loop is swallowed, so the table simply ends up
	 * without some or all of the email keys.
	 */
	private void addEmailAttributesToTname(T_TName tname) {
		try {
			String[] emailAtt = iContext.getApplicationHandler().getEmailAttributes();
			for (int i = 0; i < emailAtt.length; i++) {
				String name = emailAtt[i];
				tname.Define(name, T_TName.sName, T_TName.sTable);
				try {
					tname.SetLocalised(name, Loc.translate(name));
					tname.SetCategory(name, Loc.translate("emailcat"));
				} catch (T_ENoSuchKeyException ex) {
					ex.printStackTrace();
				}
			}
		} catch (NullPointerException ex) {
		}
	}

	/**
	 * Mirrors the email attributes method, taking the URL attribute names and the "tnameurl"
	 * category.
	 */
	private void addURLAttributesToTname(T_TName tname) {
		try {
			String[] urlAtt = iContext.getApplicationHandler().getURLAttributes();
			for (int i = 0; i < urlAtt.length; i++) {
				String name = urlAtt[i];
				tname.Define(name, T_TName.sName, T_TName.sTable);
				try {
					tname.SetLocalised(name, Loc.translate(name));
					tname.SetCategory(name, Loc.translate("tnameurl"));
				} catch (T_ENoSuchKeyException ex) {
					ex.printStackTrace();
				}
			}
		} catch (NullPointerException ex) {
		}
	}

	/**
	 * Defines four fixed keys, all in the date category: "now", task due date, task start date and
	 * project due date.
	 */
	private void addDateAttributesToTname(T_TName tname) {
		try {
			String now = "now";
			tname.Define(now, T_TName.sName, T_TName.sTable);
			try {
				tname.SetLocalised(now, Loc.translate(now));
				tname.SetCategory(now, Loc.translate("datecategory"));
			} catch (T_ENoSuchKeyException ex) {
				ex.printStackTrace();
			}
			String taskduedate = "tname.taskduedate";
			tname.Define(taskduedate, T_TName.sName, T_TName.sTable);
			try {
				tname.SetLocalised(taskduedate, Loc.translate(taskduedate));
				tname.SetCategory(taskduedate, Loc.translate("datecategory"));
			} catch (T_ENoSuchKeyException ex) {
				ex.printStackTrace();
			}
			String taskstartdate = "tname.taskstartdate";
			tname.Define(taskstartdate, T_TName.sName, T_TName.sTable);
			try {
				tname.SetLocalised(taskstartdate, Loc.translate(taskstartdate));
				tname.SetCategory(taskstartdate, Loc.translate("datecategory"));
			} catch (T_ENoSuchKeyException ex) {
				ex.printStackTrace();
			}
			String projectduedate = "tname.projectduedate";
			tname.Define(projectduedate, T_TName.sName, T_TName.sTable);
			try {
				tname.SetLocalised(projectduedate, Loc.translate(projectduedate));
				tname.SetCategory(projectduedate, Loc.translate("datecategory"));
			} catch (T_ENoSuchKeyException ex) {
				ex.printStackTrace();
			}
		} catch (NullPointerException ex) {
		}
	}

	/**
	 * Adds "spec.<attribute name>" keys from the current task type's specifications, with their
	 * localized names and descriptions. Nothing is added when no task type is current.
	 */
	public void addSpecificationToTname(T_TName tname) {
		if (iContext.getApplicationHandler().iActions.sCurrentTaskType != null) {
			WCWF_TTaskTypeSpecificationViewWrapper specview = 
				iContext.getApplicationHandler().iActions.sCurrentTaskType.getSpecs();
			WCWF_TTaskTypeSpecificationWrapper[] specs = specview.getSpecs();
			for (int i = 0; i < specs.length; i++) {
				WCWF_TTaskTypeSpecificationWrapper spec = specs[i];
				WCWF_TProjectAttributeWrapper wrap = spec.getAttribute();
				String name = "spec." + wrap.getName();
				tname.Define(name, T_TName.sName, T_TName.sTable);
				try {
					tname.SetLocalised(name, wrap.getLocName());
					tname.SetDescription(name, wrap.getDescription());
					tname.SetCategory(name, Loc.translate("specscat"));
				} catch (T_ENoSuchKeyException ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	public void addAttributesToTname(T_TName tname) {
		addAttributesToTname(tname, true);
	}

	/**
	 * Uses the "att." prefix with the translated "projectcat" suffix, which sets project
	 * attributes apart from the "docatt." set.
	 */
	public void addAttributesToTname(T_TName tname, boolean prefix) {
		String suffix = " (" + Loc.translate("projectcat") + ")";
		addAttributesToTname(tname, prefix, "att.", suffix, Loc.translate("attrcat") + suffix);
	}

	/**
	 * Defines each global attribute under theprefix + name, or under the bare name when prefix is
	 * false. For example, an attribute "color" with "docatt." gives the key "docatt.color",
	 * labelled with its localized name plus locsuffix.
	 */
	public void addAttributesToTname(T_TName tname, boolean prefix, String theprefix, String locsuffix,
			String category) {
		WCWF_TProjectAttributeWrapper[] attributes = iContext.getApplicationHandler().iActions.getAttributes();
		for (int i = 0; i < attributes.length; i++) {
			WCWF_TProjectAttributeWrapper wrap = attributes[i];
			String name = wrap.getName();
			if (prefix) {
				name = theprefix + name;
			}
			tname.Define(name, T_TName.sName, T_TName.sTable);
			try {
				tname.SetLocalised(name, wrap.getLocName() + locsuffix);
				tname.SetDescription(name, wrap.getDescription());
				tname.SetCategory(name, category);
			} catch (T_ENoSuchKeyException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Adds the project attribute names from the application handler, translated and filed under
	 * "projectcat"; a null list is swallowed by the catch.
	 */
	public void addProjectAttributesToTname(T_TName tname) {
		try {
			String[] projectAtt = iContext.getApplicationHandler().getProjectAttributes();
			for (int i = 0; i < projectAtt.length; i++) {
				String name = projectAtt[i];
				tname.Define(name, T_TName.sName, T_TName.sTable);
				try {
					tname.SetLocalised(name, Loc.translate(name));
					tname.SetCategory(name, Loc.translate("projectcat"));
				} catch (T_ENoSuchKeyException ex) {
					ex.printStackTrace();
				}
			}
		} catch (NullPointerException ex) {
		}
	}

	/**
	 * Defines "filename" and "filetype" in the file category; the key-missing exception is ignored
	 * because both keys are defined just above.
	 */
	public void addFileNamesToTname(T_TName tname) {
		tname.Define("filename", T_TName.sName, T_TName.sTable);
		tname.Define("filetype", T_TName.sName, T_TName.sTable);
		try {
			tname.SetLocalised("filename", Loc.translate("filename"));
			tname.SetCategory("filename", Loc.translate("filecat"));
			tname.SetLocalised("filetype", Loc.translate("filetype"));
			tname.SetCategory("filetype", Loc.translate("filecat"));
		} catch (T_ENoSuchKeyException ex) {
		}
	}

	/**
	 * Adds the "iterator" key only for node types listed in iteratorNodes.
	 */
	public void addIteratorNamesToTname(T_TName tname) {
		if (iteratorNodes.contains(getType())) {
			tname.Define("iterator", T_TName.sName, T_TName.sTable);
			try {
				tname.SetLocalised("iterator", Loc.translate("iterator"));
				tname.SetCategory("iterator", Loc.translate("itercat"));
			} catch (T_ENoSuchKeyException ex) {
				ex.printStackTrace();
			}
		}
	}

	public T_TName getTName() {
		return getTName(false);
	}

	/**
	 * The general table, holding only the default fill; getParameterValues resolves free-text
	 * values against it.
	 */
	private T_TName getTName(boolean reload) {
		if (iTName == null) {
			iTName = new T_TName();
			iTName.setResetHandler(iRefreshHandler);
			reload = true;
		}
		if (reload) {
			undefineAllKeys(iTName);
			defaultTNameFill(iTName);
		}
		return iTName;
	}

	/**
	 * Fills in this order: project attribute names, specs, "att." attributes, "docatt."
	 * attributes, file names and iterator.
	 */
	private void defaultTNameFill(T_TName tname) {
		addProjectAttributesToTname(tname);
		addSpecificationToTname(tname);
		addAttributesToTname(tname);
		String suffix = " (" + Loc.translate("filecat") + ")";
		addAttributesToTname(tname, true, "docatt.", suffix, Loc.translate("attrcat") + suffix);
		addFileNamesToTname(tname);
		addIteratorNamesToTname(tname);
	}

	/**
	 * Built in the constructor and handed to every table, so all tables share one refresh path.
	 */
	T_INameRefreshHandler iRefreshHandler;

	/**
	 * Sets the action's class to the node type and appends a "parameters" element. Attribute types
	 * write their rows; other types write each parameter except ReadOnlyString, each followed by
	 * its sub-components.
	 */
	public Element toXML(WFE_IResourceManager resourceManager) {
		Element retval = super.toXML(resourceManager);

		Element xmlAction = retval.getChild("action");

		xmlAction.setAttribute("class", getType());
		Element parameters = new Element("parameters");

		if (attributeNodes.contains(getType())) {
			if (attributeValues != null) {
				for (WCWF_TAttributeValueDuo duo : attributeValues) {
					parameters.addContent(duo.toXML());
				}
			}
		}
		else {
			ArrayList<WFEngineParameterWrapper> keys = getParameters();
			if (keys != null) {
				for (int i = 0; i < keys.size(); i++) {
					WFEngineParameterWrapper wrap = keys.get(i);

					if (wrap.getType().equals("ReadOnlyString"))
						continue;
					
					// A MultiAttribute parameter takes its value from the current rows as an
					// insertion-ordered map of attribute name to value, so row order survives in
					// the output.
					if (wrap.getType().equals("MultiAttribute")) {
						Map<String, String> map = new LinkedHashMap<String, String>();
						
						for (WCWF_TAttributeValueDuo duo : attributeValues) {
							map.put(duo.getAttribute().getName(), duo.getValue());
						}
						wrap.setValue(map);
					}
						
					
					parameters.addContent(wrap.toXML());
					Hashtable<String, WFEngineParameterWrapper[]> subs = getSubComponents(wrap.getName());
					if (subs != null) {
						Enumeration<String> subkeys = subs.keys();
						while (subkeys.hasMoreElements()) {
							WFEngineParameterWrapper[] subwraps = subs.get(subkeys.nextElement());
							for (int j = 0; j < subwraps.length; j++) {
								WFEngineParameterWrapper subwrapper = subwraps[j];
								parameters.addContent(subwrapper.toXML());
							}
						}
					}
				}
			}
		}

		xmlAction.addContent(parameters);

		return retval;
	}

	/**
	 * Reads the parameters back. Attribute types rebuild their rows, while other types set values
	 * on the existing parameters by name and ignore names they do not know.
	 */
	public void fromXML(Element xmlNode, WFE_IResourceManager resourceManager) {
		super.fromXML(xmlNode, resourceManager);

		Element xmlAction = xmlNode.getChild("action");
		if (attributeNodes.contains(getType())) {
			// Clears the rows first so that loading again does not append to rows seeded earlier.
			attributeValues.clear();

			Element parameters = xmlAction.getChild("parameters");
			if (parameters != null) {
				List<Element> children = parameters.getChildren("parameter");
				String oldAttributeName = null;
				String oldAttributeValue = null;
				for (int i = 0; i < children.size(); i++) {
					Element child = children.get(i);
					String name = child.getChildText("Name");
					String value = child.getChildText("Value");
					
					// handle old attribute style
					if (name.equals("project.attname")) {
						if (value != null && value.length() != 0)
							oldAttributeName = value;
					}
					else if (name.equals("task.specname")) {
						if (value != null && value.length() != 0)
							oldAttributeName = value;
					}
					else if (name.equals("project.attvalue")) {
						oldAttributeValue = value;
					}
					else if (name.equals("task.specvalue")) {
						oldAttributeValue = value;
					}
	
					// new format
					else {
						addAttributeValue(name, value);
					}
				}
				if (oldAttributeName != null && oldAttributeValue != null )
					addAttributeValue(oldAttributeName, oldAttributeValue);
			}
			// As in setType, an attribute node always ends up with at least one row.
			if (attributeValues.isEmpty())
				addAttribute();
		} 
		else {
			Element parameters = xmlAction.getChild("parameters");
			if (parameters != null) {
				List<Element> children = parameters.getChildren("parameter");
				for (int i = 0; i < children.size(); i++) {
					Element child = children.get(i);
					String name = child.getChildText("Name");
					// getParameter builds the parameter list with its defaults first, so values
					// are applied on top of the defaults.
					WFEngineParameterWrapper wrap = getParameter(name);
					if (wrap != null) {
						wrap.setValuefromXML(child.getChild("Value"));
						
						
						// MultiAttribute map entries are also turned into rows so the attributes
						// panel can show them; names not found in attrs are dropped.
						if (wrap.getType().equals("MultiAttribute")) {
							if (wrap.getValue() instanceof Map) {
								Map<String, String> attributes = (Map<String, String>) wrap.getValue();
								for (Map.Entry<String, String> attribute : attributes.entrySet()) {
									addAttributeValue(attribute.getKey(), attribute.getValue());
								}
							}
						}
					}
				}
			}
		}
		
	}

	/**
	 * Finds the attribute by name in attrs and appends a row for it. Unknown names are skipped
	 * silently, and no duplicate check is made here, unlike setAttributeAtIndex.
	 */
	private void addAttributeValue(String attributeName, String attributeValue) {
		WCWF_TProjectAttributeWrapper wrapper = null;
		for (int j = 0; j < attrs.length; j++) {
			if (attrs[j].getName().equals(attributeName)) {
				wrapper = attrs[j];
				break;
			}
		}
		if (wrapper != null) {
			attributeValues.add(new WCWF_TAttributeValueDuo(wrapper, attributeValue));
		}
	}

	/**
	 * Appends a parameter with its type and default only when no parameter of that name exists
	 * yet.
	 */
	private void ensureParameter(String pname, String type, Object defaultValue) {
		WFEngineParameterWrapper wrap = null;
		for (int j = 0; j < iParameters.size(); j++) {
			WFEngineParameterWrapper parameter = iParameters.get(j);
			if (parameter != null && 
				parameter.getName().equals(pname)) {
				wrap = parameter;
				break;
			}
		}
		if (wrap == null)
			iParameters.add(new WFEngineParameterWrapper(pname, type, defaultValue));
	}
}
