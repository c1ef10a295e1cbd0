/*
 * Builds an HTML editor panel from EkitCore whose text pane uses an SN_TEditorKit for the given
 * T_TName. The first main-toolbar items are replaced by a "[*]" button that opens the smart-name
 * dialog on this panel's SN_TModel. When the model reports an inserted smart name, the listener
 * writes its bracketed GUI form into the document at the caret.
 */
package com.ralletor.bg.core.server.ui.general.smartnames;

import com.ralletor.bg.core.server.templatenames.T_TName;
import com.hexidec.ekit.EkitCore;
import com.hexidec.ekit.action.SN_TEditorKit;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.text.StyledDocument;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

public class WCWF_THTMLEditorPane extends JPanel {
	EkitCore iPanel;
	T_TName iName;
	SN_TModel iModel;

	public WCWF_THTMLEditorPane(String htmltext, T_TName tname) {
		super();
		
		iName = tname;
		iModel = new SN_TModel(iName);
		
		iModel.addSNModelListener(new SN_IModelListener() {
			public void URLAllowed(boolean allowed) {
			}
			public void TNameChanged(T_TName name) {
			}
			public void SmartNameSelected(SmartName smartName) {
			}
			
			// Example: model string "<Date format=dd/>" is cut to "Date format=dd" and wrapped as
			// "[Date format=dd]" before insertion.
			public void SmartNameInserted(SmartName smartName, int position) {
				JEditorPane editor = iPanel.getTextPane();
				HTMLDocument doc = ((HTMLDocument) editor.getDocument());
				System.out.println("doc: " + doc.getClass().getName());
				HTMLEditorKit kit = (HTMLEditorKit)editor.getEditorKit();
				doc.getCharacterElement(editor.getCaretPosition());
				
				try {
					String sn = smartName.getModelString();
					sn = sn.substring(sn.indexOf(SmartName.sTemplateBegin) +1, sn.indexOf(SmartName.sTemplateEnd)).trim();
					sn = "" + SmartName.sTemplateBeginGUI + sn + "" + SmartName.sTemplateEndGUI;
					
					doc.insertString(editor.getCaretPosition(), sn, null);
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});

		iPanel = new EkitCore((String)null, (String)null, (String)null, (StyledDocument)null, (URL)null, true, false, false, true, (String)null, (String)null, false, true, false, true, "NW|OP|SV|PR|SP|CT|CP|PS|SP|UN|RE|SP|FN|SP|UC|UM|SP|SR|*|BL|IT|UD|SP|SK|SU|SB|SP|AL|AC|AR|AJ|SP|UL|OL|SP|LK|*|ST|SP|FO");
		iPanel.getTextPane().setEditorKit(new SN_TEditorKit(tname));
		iPanel.setDocumentText(htmltext);

		setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();

		//main toolbar
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.weightx = 1;
		gbc.weighty = 0;
		gbc.gridx = 1;
		gbc.gridy = 1;
		JToolBar main = iPanel.getToolBarMain(true);
		
		// drop the main toolbar's items up to and including the first separator
		Component[] maincomp = main.getComponents();
		// Removes components in order and stops after removing the first separator, so the
		// separator goes too; with no separator the whole toolbar is emptied.
		for(Component component : maincomp) {
			main.remove(component);
			if(component instanceof JToolBar.Separator)
				break;
		}

		// SmartName button will be always added on the Toolbar
		final AbstractAction action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				openSNDialog();
			}
		};
		// The button caption is the GUI template brackets around "*".
		action.putValue(Action.NAME, SmartName.sTemplateBeginGUI + "*" + SmartName.sTemplateEndGUI);
		main.add(action);
		
		add(main, gbc);
		gbc.gridy = 2;

		//format toolbar
		add(iPanel.getToolBarFormat(true), gbc);
		gbc.gridy = 3;

		//style toolbar
		add(iPanel.getToolBarStyles(true), gbc);
		gbc.anchor = GridBagConstraints.SOUTH;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weighty = 1;
		gbc.gridy = 4;

		//kit
		add(iPanel, gbc);
	}

	@Override
	public void setEnabled(final boolean enabled) {
		super.setEnabled(enabled);
		iPanel.setEnabled(enabled);
		iPanel.getTextPane().setEnabled(enabled);
		
		// Disabling hides all three toolbars, not just greying them out.
		iPanel.getToolBarMain(true).setVisible(enabled);
		iPanel.getToolBarStyles(true).setVisible(enabled);
		iPanel.getToolBarFormat(true).setVisible(enabled);
	}

	private void openSNDialog() {
		// The panel's root must be a Window, or the cast throws; the dialog reports choices
		// through iModel, which triggers the insertion listener above.
		Window w = (Window) SwingUtilities.getRoot(this);
		SN_TDlg.showDialog(w, iModel);
	}

	public String getDocumentText() {
		return iPanel.getDocumentText();
	}


}
