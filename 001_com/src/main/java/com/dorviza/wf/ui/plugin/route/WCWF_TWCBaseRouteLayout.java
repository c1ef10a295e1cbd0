/*
 * Abstract base for route attribute editors. On its first call, drawPanel builds a panel with
 * optional check boxes, the rule table, an optional parameter combo, and a footer holding a help
 * button plus, for string rule layouts, a hyperlinked explanation. The class listens to its own
 * widgets: the check box and the combo's selection or focus loss write straight through to the
 * shared route attribute. Subclasses supply the label, the combo entries through FetchObjects, and
 * the rule layout. The listener methods compare event sources with fields that only drawPanel
 * creates.
 */
package com.dorviza.wf.ui.plugin.route;

import com.ralletor.bg.core.server.ui.general.BG_THelpButton;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.dorviza.webcenter.wfe.shared.Loc;
import com.dorviza.webcenter.wfe.ui.WCWF_IViewContext;
import com.dorviza.webcenter.wfe.ui.list.WCWF_TActions;
import com.dorviza.wf.route.WCWF_TWCBaseRoute;
import com.dorviza.wf.ui.plugin.model.WCWF_TWCRouteTableModel;
import com.dorviza.wf.ui.plugin.param.WCWF_TWCRouteTable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.net.URL;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public abstract class WCWF_TWCBaseRouteLayout extends FocusAdapter implements
		WFE_IRouteAttributeLayout, ActionListener {
	/**
	 * Placed into the HREF of the translated explanation text by createHyperlinkedStringLabel.
	 */
	private static final String REGEXHELP = "https://docs.example/pages/viewpage.action?pageId=87196739";

	protected JPanel mPanel;
	protected JCheckBox mCaseSensitive;
	protected JComboBox mJobParam;

	protected WCWF_TWCBaseRoute mAttribute = null;
	protected WCWF_TRouteLayoutFactory mLayoutFactory = null;
	/**
	 * Combo entries filled by FetchObjects in drawPanel and searched by FetchObject.
	 */
	protected WCWF_IWCBaseRouteListInterface[] iObjects;
	protected WCWF_IViewContext iContext;

	public WCWF_TWCBaseRouteLayout(WCWF_TWCBaseRoute inFileNameAttribute,
			WCWF_TRouteLayoutFactory inLayoutFactory, WCWF_IViewContext context) {
		mAttribute = inFileNameAttribute;
		mLayoutFactory = inLayoutFactory;
		iContext = context;
	}

	public boolean hasCaseSensitive() {
		return true;
	}

	JCheckBox[] getOtherChecks() {
		return new JCheckBox[0];
	}

	public abstract String getParameterLabel();

	@Override
	public JPanel drawPanel() {
		// Built once. Later calls return the same panel, so overrides such as hasCaseSensitive or
		// getOtherChecks are only consulted the first time.
		if (mPanel == null) {
			final JPanel tablePanel = new JPanel(new BorderLayout());
			tablePanel.setOpaque(false);
			Box theIgnoreCaseBox = null;
			if (hasCaseSensitive()) {
				mCaseSensitive = new JCheckBox(
						Loc.translate("wfui.route.panel.casesensitive"),
						mAttribute.getCaseSensitiveCompare());
				mCaseSensitive.setBorder(new EmptyBorder(10, 0, 10, 0));
				mCaseSensitive.addActionListener(this);
				// The check box row is created on first need, so it is added only if there is at
				// least one check box.
				if (theIgnoreCaseBox == null)
					theIgnoreCaseBox = Box.createHorizontalBox();
				theIgnoreCaseBox.add(mCaseSensitive);
				theIgnoreCaseBox.add(Box.createHorizontalGlue());
			}
			JCheckBox[] otherChecks = getOtherChecks();
			for (int i = 0; i < otherChecks.length; i++) {
				JCheckBox jCheckBox = otherChecks[i];
				if (theIgnoreCaseBox == null)
					theIgnoreCaseBox = Box.createHorizontalBox();
				theIgnoreCaseBox.add(jCheckBox);
				theIgnoreCaseBox.add(Box.createHorizontalGlue());
			}
			if (theIgnoreCaseBox != null) {
				tablePanel.add(theIgnoreCaseBox, BorderLayout.NORTH);
			}
			// The rule table is editable only in setup mode.
			boolean isEnabled = iContext.getActions().sMode == WCWF_TActions.sSetupMode;

			tablePanel.add(new WCWF_TWCRouteTable(new WCWF_TWCRouteTableModel(mAttribute,
					mLayoutFactory), isEnabled), BorderLayout.CENTER);
			mPanel = new JPanel(new BorderLayout());
			mPanel.setOpaque(false);

			// If FetchObjects returns null, the panel has no parameter row, and mJobParam stays
			// null.
			iObjects = FetchObjects();
			if (iObjects != null) {
				mJobParam = new JComboBox(iObjects);
				mJobParam.setRenderer(new DefaultListCellRenderer() {
					@Override
					public Component getListCellRendererComponent(JList list, Object value,
							int index, boolean isSelected, boolean cellHasFocus) {
						Component component = super.getListCellRendererComponent(list, value, index,
								isSelected, cellHasFocus);
						setText(((WCWF_IWCBaseRouteListInterface) value).getLocName());
						return component;
					}
				});
				mJobParam.addActionListener(this);
				mJobParam.addFocusListener(this);
				// Because the combo is editable, its selection can be a typed String, which
				// actionPerformed and focusLost both accept.
				mJobParam.setEditable(true);
				// FetchObject returns null when no entry's name matches the stored key, which
				// leaves the combo without a selection.
				mJobParam.setSelectedItem(FetchObject(mAttribute.getParameterKey()));
				Box theParameterKeyBox = Box.createHorizontalBox();
				theParameterKeyBox
						.add(new JLabel(Loc.translate(getParameterLabel()) + ":"));
				theParameterKeyBox.add(Box.createHorizontalStrut(5));
				theParameterKeyBox.add(mJobParam);
				mPanel.add(theParameterKeyBox, BorderLayout.NORTH);

			}
			mPanel.add(tablePanel, BorderLayout.CENTER);
			BG_THelpButton info = new BG_THelpButton();
			info.setAction(new AbstractAction() {

				private static final long serialVersionUID = 1L;

				public void actionPerformed(ActionEvent arg0) {
					// Builds the help page URL from the application's router help topic and the
					// user's language, then opens it through the context's URL opener.
					String helpTopic = iContext.getApplicationHandler().WCRouterHelpTopic;
					Hashtable<String, Object> options = new Hashtable<String, Object>();
					options.put("lang", iContext.getActions().sUserLang);
					options.put("topic", helpTopic);
					URL url = iContext.getActions().getURL("help.jsp", options);
					iContext.getURLOpener().openURL(url, true);
				}

			});
			info.setIcon(BG_TImageIcon.LoadImageFor("help-button"));
			// Only string rule layouts get the explanation text. The glue always pushes the help
			// button to the right edge.
			WFE_IRouteRuleLayout ruleLayout = getRuleLayout();
			Box theMatchLabel = Box.createHorizontalBox();
			if (ruleLayout instanceof WFE_TRouteStringRuleLayout) {
				theMatchLabel.add(createHyperlinkedStringLabel());
			}
			theMatchLabel.add(Box.createHorizontalGlue());
			theMatchLabel.add(info);
			theMatchLabel.setBorder(new EmptyBorder(10, 0, 0, 0));
			mPanel.add(theMatchLabel, BorderLayout.SOUTH);
			mPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		}
		return mPanel;
	}

	protected JEditorPane createHyperlinkedStringLabel() {
		String htmlString = Loc.translate("wfui.route.panel.equalvsmatch")
				.replaceFirst("HREF=\".*\"", "HREF=\"" + REGEXHELP + "\"");
		// Fills the %FONT% and %SIZE% placeholders from the Label.font default so that the HTML
		// matches ordinary labels.
		htmlString = htmlString.replace("%FONT%", UIManager.getFont("Label.font").getName());
		htmlString = htmlString.replace("%SIZE%",
				Integer.toString(UIManager.getFont("Label.font").getSize()));

		// A read-only, transparent JEditorPane is used so that the HTML link can be clicked.
		JEditorPane theHTMLPaneCauseJLabelIsTooStupid = new JEditorPane("text/html", htmlString);
		theHTMLPaneCauseJLabelIsTooStupid.setEditable(false);
		theHTMLPaneCauseJLabelIsTooStupid.setOpaque(false);
		theHTMLPaneCauseJLabelIsTooStupid.addHyperlinkListener(new HyperlinkListener() {
			public void hyperlinkUpdate(HyperlinkEvent event) {
				// Only a click opens the URL; hover events are ignored.
				if (HyperlinkEvent.EventType.ACTIVATED.equals(event.getEventType()))
					iContext.getURLOpener().openURL(event.getURL(), true);
			}
		});
		return theHTMLPaneCauseJLabelIsTooStupid;
	}

	@Override
	public void actionPerformed(ActionEvent arg0) {
		// Write-through: the check box sets case-sensitive comparison. A combo entry stores its
		// name as the parameter key, and typed text is stored as it is.
		if (arg0.getSource() == mCaseSensitive) {
			mAttribute.setCaseSensitiveCompare(mCaseSensitive.isSelected());
		} else if (arg0.getSource() == mJobParam) {
			Object selected = mJobParam.getSelectedItem();
			if (selected instanceof WCWF_IWCBaseRouteListInterface) {
				mAttribute.setParameterKey(((WCWF_IWCBaseRouteListInterface) mJobParam
						.getSelectedItem()).getName());
			} else if (selected instanceof String) {
				mAttribute.setParameterKey((String) mJobParam.getSelectedItem());
			}
		}
	}

	/**
	 * Repeats the combo handling when focus is lost, so the key is stored even if no action event
	 * fired.
	 */
	public void focusLost(FocusEvent ev) {
		if (ev.getSource() == mJobParam) {
			Object selected = mJobParam.getSelectedItem();
			if (selected instanceof WCWF_IWCBaseRouteListInterface) {
				mAttribute.setParameterKey(((WCWF_IWCBaseRouteListInterface) selected).getName());
			} else if (selected instanceof String) {
				mAttribute.setParameterKey((String) selected);
			}
		}
	}

	public abstract WCWF_IWCBaseRouteListInterface[] FetchObjects();

	/**
	 * Exact, case-sensitive match on the name; the first match wins, and the result is null when
	 * nothing matches, including when name is null. It reads iObjects directly, so it is only
	 * called after the null check in drawPanel.
	 */
	private WCWF_IWCBaseRouteListInterface FetchObject(String name) {
		for (int i = 0; i < iObjects.length; i++) {
			WCWF_IWCBaseRouteListInterface object = iObjects[i];
			if (object.getName().equals(name))
				return object;
		}
		return null;
	}

}
