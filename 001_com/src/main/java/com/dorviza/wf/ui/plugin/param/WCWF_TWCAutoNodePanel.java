/*
 * Builds the parameter editing panel of a workflow node and writes the edited values back to the
 * node. drawComponents makes one page per menu, with tabs only when there is more than one, and
 * each page lays out a label and an editor per parameter in a grid, with an optional description
 * and help button. Numeric fields, check boxes and combos read and write their values through this
 * panel's option table. Text and password fields are kept in their own tables and copied into that
 * table only in notifyOK, which then saves every option to the node. Editors are enabled only in
 * setup mode.
 */
package com.dorviza.wf.ui.plugin.param;

import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.general.BG_THelpButton;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTextField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TNumericField;
import com.ralletor.bg.core.server.ui.tgc.WCWF_TSmartCombo;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.dorviza.webcenter.wfe.shared.Loc;
import com.dorviza.webcenter.wfe.shared.WFEngineConstants;
import com.dorviza.webcenter.wfe.shared.WFEngineParameterWrapper;
import com.dorviza.webcenter.wfe.ui.list.WCWF_TActions;
import com.dorviza.webcenter.wfe.ui.webcenter.WCWF_TGroupWrapper;
import com.dorviza.webcenter.wfe.ui.webcenter.WCWF_TProjectStatusWrapper;
import com.dorviza.webcenter.wfe.ui.webcenter.WCWF_TTaskTypeSpecificationWrapper;
import com.dorviza.webcenter.wfe.ui.webcenter.WCWF_TTaskTypeStatusWrapper;
import com.dorviza.webcenter.wfe.ui.webcenter.WCWF_TUserWrapper;
import com.dorviza.webcenter.wfe.ui.webcenter.WCWF_TWorkflowWrapper;
import com.dorviza.wf.route.WCWF_TProjectAttributeWrapper;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

/**
 * The parameter panel of the auto nodes and WebCenter task nodes: one page per menu of the node, one
 * editor per parameter, chosen by the parameter type (WFEngineConstants). The edited values are kept in
 * this panel (it is the options model of its editors) and written to the node on OK.
 */
public class WCWF_TWCAutoNodePanel extends WCWF_TAbstractParamPanel implements TGF_IOptions {

	private static final long serialVersionUID = 1L;

	// edited values by parameter name, for the editors bound to this options model
	private Hashtable<String, Object> iOptions = new Hashtable<String, Object>();
	/**
	 * Text fields by parameter name; they do not write to the option table, so notifyOK reads them
	 * here.
	 */
	private Hashtable<String, SN_TTextField> iTextFields = new Hashtable<String, SN_TTextField>();
	/**
	 * Password fields by parameter name, read as strings in notifyOK.
	 */
	private Hashtable<String, JPasswordField> iSecrets = new Hashtable<String, JPasswordField>();
	/**
	 * Set when a multi-attribute parameter is drawn; it holds the most recently created panel of
	 * that type.
	 */
	private WCWF_TMultiAttributesPanel iMultiAttributesPanel;
	/**
	 * True only in setup mode; createEditor and the radio groups read it for every editor they
	 * make.
	 */
	private boolean iEnabled;

	@Override
	public void drawComponents() {
		// Clears any components already in the panel before the pages are built.
		removeAll();
		setLayout(new BorderLayout());
		// Must be set before any page is built, since every editor takes its enabled state from
		// it.
		iEnabled = iNode.getContext().getActions().sMode == WCWF_TActions.sSetupMode;
		String[] menus = iNode.getMenus();
		// A single menu gets its page directly, with no tabs; with zero menus the panel holds an
		// empty tab pane.
		if (menus.length == 1) {
			add(createPage(0), BorderLayout.CENTER);
		} else {
			JTabbedPane tabs = new JTabbedPane();
			for (int m = 0; m < menus.length; m++)
				tabs.addTab(Loc.translate(menus[m]), createPage(m));
			add(tabs, BorderLayout.CENTER);
		}
	}

	private JComponent createPage(int menu) {
		JPanel page = new JPanel(new BorderLayout(0, 10));
		page.setBorder(new EmptyBorder(10, 10, 10, 10));
		String description = iNode.getDescription(menu);
		// Wrapping the description in html tags makes the label render it as HTML and wrap its
		// lines.
		if (description != null && description.length() > 0)
			page.add(new JLabel("<html>" + description + "</html>"), BorderLayout.NORTH);

		JPanel rows = new JPanel(new GridBagLayout());
		String[] keys = iNode.getParameterKeys(menu);
		String[] types = iNode.getParameterTypes(menu);
		// The grid row stays i even when a key has no wrapper, so rows keep the key order; types
		// must be parallel to keys by index.
		for (int i = 0; i < keys.length; i++) {
			WFEngineParameterWrapper wrap = iNode.getParameter(keys[i]);
			if (wrap != null)
				addRow(rows, i, wrap, types[i]);
		}
		GridBagConstraints gbc = new GridBagConstraints();
		// Glue in the row after the last key, with vertical weight 1, takes up the extra height so
		// the rows stay at the top.
		gbc.gridy = keys.length;
		gbc.weighty = 1;
		rows.add(Box.createGlue(), gbc);
		page.add(new JScrollPane(rows), BorderLayout.CENTER);

		final String topic = iNode.getHelpTopic(menu);
		if (topic != null && topic.length() > 0) {
			BG_THelpButton help = new BG_THelpButton();
			help.setAction(new AbstractAction() {

				private static final long serialVersionUID = 1L;

				public void actionPerformed(ActionEvent e) {
					// Builds the help.jsp address from the user's language and this page's topic
					// and opens it through the context's URL opener.
					Hashtable<String, Object> options = new Hashtable<String, Object>();
					options.put("lang", iNode.getContext().getActions().sUserLang);
					options.put("topic", topic);
					URL url = iNode.getContext().getActions().getURL("help.jsp", options);
					iNode.getContext().getURLOpener().openURL(url, true);
				}
			});
			help.setIcon(BG_TImageIcon.LoadImageFor("help-button"));
			Box south = Box.createHorizontalBox();
			south.add(Box.createHorizontalGlue());
			south.add(help);
			page.add(south, BorderLayout.SOUTH);
		}
		return page;
	}

	private void addRow(JPanel rows, int row, WFEngineParameterWrapper wrap, String type) {
		String label = iNode.getLocKeyName(Loc.translate(wrap.getName()));
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridy = row;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.insets = new Insets(2, 0, 2, 10);
		// A check box carries its own label, so boolean parameters leave the label column empty.
		if (!type.equals(WFEngineConstants.sParameterTypeBoolean))
			rows.add(new JLabel(label + ":"), gbc);
		// The editor sits in column 1 and takes all extra width.
		gbc.gridx = 1;
		gbc.weightx = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(2, 0, 2, 0);
		rows.add(createEditor(wrap, type, label), gbc);
	}

	/** Creates the editor of one parameter, for its type, and loads its value. */
	private JComponent createEditor(WFEngineParameterWrapper wrap, String type, String label) {
		String name = wrap.getName();
		Object value = wrap.getValue();
		JComponent editor;
		// The read-only, radio, multi-attribute and text branches return early and so skip the
		// setEnabled at the end; the radio group and the text field set their enabled state
		// themselves.
		if (type.equals(WFEngineConstants.sParameterTypeReadOnlyString)) {
			return new JLabel(value != null ? value.toString() : "");
		} else if (type.equals(WFEngineConstants.sParameterTypeRadio)) {
			return createRadioGroup(wrap);
		} else if (type.equals(WFEngineConstants.sParameterTypeMultiAttribute)) {
			// This panel saves its own values, through its notifyOK, which this class's notifyOK
			// calls.
			iMultiAttributesPanel = new WCWF_TMultiAttributesPanel(iNode);
			iMultiAttributesPanel.drawComponents();
			return iMultiAttributesPanel;
		} else if (type.equals(WFEngineConstants.sParameterTypeSecret)) {
			// Kept out of the option table; its text is copied there as a String in notifyOK.
			JPasswordField secret = new JPasswordField(value != null ? value.toString() : "", 20);
			iSecrets.put(name, secret);
			editor = secret;
		} else if (type.equals(WFEngineConstants.sParameterTypeInteger)) {
			// Any value that is not an Integer, null included, starts the field at 0.
			setOption(name, value instanceof Integer ? value : Integer.valueOf(0));
			TGC_TNumericField number = new TGC_TNumericField(this, name, 8, Integer.class);
			number.update();
			editor = number;
		} else if (type.equals(WFEngineConstants.sParameterTypeBoolean)) {
			// A null value removes the option through setOption, so the check box finds no value
			// for this name.
			setOption(name, value);
			TGC_TCheckBox check = new TGC_TCheckBox(this, label, name);
			check.update();
			editor = check;
		} else if (type.equals(WFEngineConstants.sParameterTypeSmartEnum)) {
			setOption(name, value);
			// The smart combo starts with empty id and name lists.
			WCWF_TSmartCombo combo = new WCWF_TSmartCombo(this, name, new Vector<Object>(), new String[0],
					iNode.getTName());
			combo.update();
			editor = combo;
		} else if (isChoice(type)) {
			Vector<Object> ids = new Vector<Object>();
			ArrayList<String> locs = new ArrayList<String>();
			// Filled before the combo is built; ids and locs are paired by index, so the n-th id
			// shows as the n-th name.
			fillChoices(name, type, ids, locs);
			setOption(name, value);
			TGC_TComboBox combo = new TGC_TComboBox(this, name, ids, locs.toArray(new String[locs.size()]));
			combo.update();
			editor = combo;
		} else {
			// an HTML text is edited as its source, over several lines
			boolean oneline = !type.equals(WFEngineConstants.sParameterTypeHTML);
			// The smart names offered in the field depend on the parameter type, through
			// getTNameFor.
			SN_TTextField tf = new SN_TTextField(new SN_TModel(getTNameFor(type)), oneline, true, 0, oneline ? 0 : 6);
			tf.setText(value != null ? value.toString() : "");
			tf.SetSNEnabled(true);
			iTextFields.put(name, tf);
			tf.setEnabled(iEnabled);
			// The field's scroll pane is what goes into the grid; setEnabledDeep reaches the field
			// inside it when a radio option toggles.
			return tf.GetScrollPane();
		}
		editor.setEnabled(iEnabled);
		return editor;
	}

	/**
	 * Any type that is not in this list and not handled before it in createEditor falls through to
	 * the text field.
	 */
	private boolean isChoice(String type) {
		return type.equals(WFEngineConstants.sParameterTypeEnum)
				|| type.equals(WFEngineConstants.sParameterTypeProjectStatus)
				|| type.equals(WFEngineConstants.sParameterTypeWorkflowList)
				|| type.equals(WFEngineConstants.sParameterTypeTaskStatus)
				|| type.equals(WFEngineConstants.sParameterTypeTaskUsersAndGroups)
				|| type.equals(WFEngineConstants.sParameterTypeTaskRoles)
				|| type.equals(WFEngineConstants.sParameterTypeTaskGroups)
				|| type.equals(WFEngineConstants.sParameterTypeTaskUsers)
				|| type.equals(WFEngineConstants.sParameterTypeTaskSpecName)
				|| type.equals(WFEngineConstants.sParameterTypeProjectAttributeName);
	}

	/** The values (ids) and their shown names of a choice parameter, as the node's tooltip names them. */
	private void fillChoices(String name, String type, Vector<Object> ids, ArrayList<String> locs) {
		WCWF_TActions actions = iNode.getContext().getActions();
		if (type.equals(WFEngineConstants.sParameterTypeEnum)) {
			// Ids come from getEnum and shown names from getLocKeys, paired by position.
			ids.addAll(Arrays.asList(iNode.getEnum(name)));
			locs.addAll(Arrays.asList(iNode.getLocKeys(name)));
		} else if (type.equals(WFEngineConstants.sParameterTypeProjectStatus)) {
			for (WCWF_TProjectStatusWrapper status : iNode.getContext().getApplicationHandler().getProjectStatusses()) {
				ids.add(status.getID());
				locs.add(status.getStatusName());
			}
		} else if (type.equals(WFEngineConstants.sParameterTypeWorkflowList)) {
			for (WCWF_TWorkflowWrapper workflow : iNode.getContext().getApplicationHandler().getWorkflows()) {
				ids.add(workflow.getID());
				locs.add(workflow.getName());
			}
		} else if (type.equals(WFEngineConstants.sParameterTypeTaskStatus)) {
			// Task statuses and task specifications are listed only while a current task type is
			// set; otherwise the combo stays empty.
			if (actions.sCurrentTaskType != null) {
				for (WCWF_TTaskTypeStatusWrapper status : actions.sCurrentTaskType.getStatusList().getStatusses()) {
					ids.add(status.getStatusID());
					locs.add(status.getName());
				}
			}
		} else if (type.equals(WFEngineConstants.sParameterTypeTaskSpecName)) {
			if (actions.sCurrentTaskType != null) {
				for (WCWF_TTaskTypeSpecificationWrapper spec : actions.sCurrentTaskType.getSpecs().getSpecs()) {
					ids.add(spec.getAttribute().getName());
					locs.add(spec.getAttribute().getLocName());
				}
			}
		} else if (type.equals(WFEngineConstants.sParameterTypeProjectAttributeName)) {
			for (WCWF_TProjectAttributeWrapper attribute : actions.getAttributes()) {
				ids.add(attribute.getName());
				locs.add(attribute.getLocName());
			}
		} else {
			// Users and groups combines three kinds in this order: the project manager entry, then
			// the groups, then the users. Prefixes tell the kinds apart in the saved value; for
			// example a user id "7" becomes sUserPrefix followed by "7".
			if (type.equals(WFEngineConstants.sParameterTypeTaskUsersAndGroups)) {
				ids.add(WFEngineConstants.sInvProjectMgr);
				locs.add(Loc.translate("task.projectmanager"));
			}
			if (type.equals(WFEngineConstants.sParameterTypeTaskRoles))
				addGroups(WFEngineConstants.sRolesPrefix, iNode.getContext().getApplicationHandler().getRoles(), ids, locs);
			if (type.equals(WFEngineConstants.sParameterTypeTaskUsersAndGroups)
					|| type.equals(WFEngineConstants.sParameterTypeTaskGroups))
				addGroups(WFEngineConstants.sGroupPrefix, iNode.getContext().getApplicationHandler().getGroups(), ids, locs);
			if (type.equals(WFEngineConstants.sParameterTypeTaskUsersAndGroups)
					|| type.equals(WFEngineConstants.sParameterTypeTaskUsers)) {
				for (WCWF_TUserWrapper user : iNode.getContext().getApplicationHandler().getUsers()) {
					ids.add(WFEngineConstants.sUserPrefix + user.getID());
					locs.add(user.getName());
				}
			}
		}
	}

	private void addGroups(String prefix, ArrayList<WCWF_TGroupWrapper> groups, Vector<Object> ids, ArrayList<String> locs) {
		for (WCWF_TGroupWrapper group : groups) {
			// The prefix passed in tells roles from groups in the stored id.
			ids.add(prefix + group.getID());
			locs.add(group.getName());
		}
	}

	/** The smart names offered in a text parameter of the given type. */
	private T_TName getTNameFor(String type) {
		// Types without their own smart names fall back to the node's general getTName.
		if (type.equals(WFEngineConstants.sParameterTypeDate))
			return iNode.getDateTName();
		if (type.equals(WFEngineConstants.sParameterTypeHTML))
			return iNode.getHTMLTName();
		if (type.equals(WFEngineConstants.sParameterTypeEmail))
			return iNode.getEmailTName();
		if (type.equals(WFEngineConstants.sParameterTypeURL))
			return iNode.getURLTName();
		if (type.equals(WFEngineConstants.sParameterTypePM))
			return iNode.getPMTName();
		if (type.equals(WFEngineConstants.sParameterTypeAttribute))
			return iNode.getAttributesTName();
		return iNode.getTName();
	}

	/**
	 * A radio group: one button per option of the parameter (its sub-components), each followed by the
	 * editors of the option's own parameters, which are enabled only while their option is chosen.
	 */
	private JComponent createRadioGroup(WFEngineParameterWrapper wrap) {
		final String name = wrap.getName();
		// Hashtable key order is undefined, so the keys are sorted to show the options
		// alphabetically.
		Hashtable<String, WFEngineParameterWrapper[]> options = iNode.getSubComponents(name);
		String[] keys = options.keySet().toArray(new String[options.size()]);
		Arrays.sort(keys);
		Object value = wrap.getValue();
		// A missing or unknown value picks the first sorted key; for keys {"b", "a"} and a null
		// value, "a" is chosen and stored. With no keys the value is left as it is.
		if ((value == null || !options.containsKey(value)) && keys.length > 0)
			value = keys[0];
		if (value != null)
			setOption(name, value);

		JPanel panel = new JPanel(new GridBagLayout());
		ButtonGroup group = new ButtonGroup();
		final Hashtable<String, ArrayList<JComponent>> subEditors = new Hashtable<String, ArrayList<JComponent>>();
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 2;
		gbc.anchor = GridBagConstraints.WEST;
		for (final String key : keys) {
			JRadioButton radio = new JRadioButton(Loc.translate(key), key.equals(value));
			radio.setEnabled(iEnabled);
			group.add(radio);
			gbc.gridx = 0;
			gbc.gridwidth = 2;
			gbc.weightx = 0;
			gbc.fill = GridBagConstraints.NONE;
			gbc.insets = new Insets(0, 0, 0, 0);
			panel.add(radio, gbc);
			gbc.gridy++;
			ArrayList<JComponent> editors = new ArrayList<JComponent>();
			// Sub-editors are made by createEditor itself, so an option's parameters may be of any
			// type, nested radio groups included; the 20-pixel left inset indents them under their
			// button.
			for (WFEngineParameterWrapper sub : options.get(key)) {
				String label = iNode.getLocKeyName(Loc.translate(sub.getName()));
				gbc.gridx = 0;
				gbc.gridwidth = 1;
				gbc.insets = new Insets(2, 20, 2, 10);
				if (!sub.getType().equals(WFEngineConstants.sParameterTypeBoolean))
					panel.add(new JLabel(label + ":"), gbc);
				JComponent editor = createEditor(sub, sub.getType(), label);
				gbc.gridx = 1;
				gbc.weightx = 1;
				gbc.fill = GridBagConstraints.HORIZONTAL;
				gbc.insets = new Insets(2, 0, 2, 0);
				panel.add(editor, gbc);
				gbc.weightx = 0;
				gbc.fill = GridBagConstraints.NONE;
				gbc.gridy++;
				editors.add(editor);
			}
			subEditors.put(key, editors);
			// Choosing a button stores its key as the parameter value and enables only that
			// option's editors.
			radio.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setOption(name, key);
					enableSubEditors(subEditors, key);
				}
			});
		}
		// Makes the first enabled state match the starting value before any button is clicked.
		enableSubEditors(subEditors, value);
		return panel;
	}

	private void enableSubEditors(Hashtable<String, ArrayList<JComponent>> subEditors, Object chosen) {
		for (Map.Entry<String, ArrayList<JComponent>> entry : subEditors.entrySet())
			for (JComponent editor : entry.getValue())
				setEnabledDeep(editor, iEnabled && entry.getKey().equals(chosen));
	}

	private void setEnabledDeep(Component c, boolean enabled) {
		c.setEnabled(enabled);
		// Text editors arrive wrapped in scroll panes, so the view inside is switched as well;
		// this goes one level deep.
		if (c instanceof JScrollPane)
			setEnabledDeep(((JScrollPane) c).getViewport().getView(), enabled);
	}

	@Override
	public Object setOption(String name, Object value) {
		// A null value removes the entry, since Hashtable rejects null values; the previous value
		// is returned either way.
		if (value == null)
			return iOptions.remove(name);
		return iOptions.put(name, value);
	}

	@Override
	public Object getOption(String name) {
		return iOptions.get(name);
	}

	@Override
	public TGFS_TPublicParametersModel getPublicParametersModel() {
		return null;
	}

	@Override
	public boolean notifyOK() {
		// Text and password values are copied into the option table first, so the loop below saves
		// them with all the rest.
		for (Map.Entry<String, SN_TTextField> entry : iTextFields.entrySet())
			setOption(entry.getKey(), entry.getValue().getModelString());
		for (Map.Entry<String, JPasswordField> entry : iSecrets.entrySet())
			setOption(entry.getKey(), new String(entry.getValue().getPassword()));
		if (iMultiAttributesPanel != null)
			iMultiAttributesPanel.notifyOK();
		for (Map.Entry<String, Object> entry : iOptions.entrySet())
			iNode.saveParameter(entry.getKey(), entry.getValue().toString());
		// Refreshed after the save, so the tooltip reflects the new values.
		iNode.updateTooltip();
		return true;
	}

	@Override
	public boolean notifyCancel() {
		// Nothing was written to the node before OK, so there is nothing to roll back.
		return true;
	}

	@Override
	public void dispose() {
	}
}
