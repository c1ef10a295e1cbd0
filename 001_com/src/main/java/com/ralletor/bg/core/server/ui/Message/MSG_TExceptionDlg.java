/*
 * Shows a modal error dialog with the standard error icon, a message and two buttons, "More" and
 * "OK". The message is the caller's text or, if none was given, the throwable's message or
 * description. Pressing either button hides the dialog. "More" then opens a second modal dialog
 * holding the message followed by the full stack trace, which MessageFrom formats.
 */
package com.ralletor.bg.core.server.ui.Message;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BGUtilities;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

public class MSG_TExceptionDlg extends JDialog {

	static {
		// Registers the translation database at class load, before Build looks up the
		// "applications." keys.
		Loc.addDatabase("applications");
	}

	private String iMessage = null;
	private Throwable iThrowable = null;

	/**
	 * Shared by both buttons. Each press hides this dialog, and only "More" then opens the details
	 * dialog.
	 */
	private class AL implements ActionListener {
		public void actionPerformed(ActionEvent ev) {
			String acCmd = ev.getActionCommand();

			MSG_TExceptionDlg.this.setVisible(false);

			if ("More".equals(acCmd)) {
				String str = MessageFrom(iMessage, iThrowable);
				JTextArea ta = new JTextArea(str);
				ta.setWrapStyleWord(true);
				JScrollPane sp = new JScrollPane(ta);

				Window owner = getOwner();
				JDialog dlg = null;
				// The owner is whatever the constructor received, a Dialog or a Frame, so the cast
				// in the else branch holds.
				if (owner instanceof Dialog) {
					dlg = new JDialog((Dialog) owner, true);
				} else {
					dlg = new JDialog((Frame) owner, true);
				}
				dlg.getContentPane().add(sp, BorderLayout.CENTER);
				dlg.pack();
				dlg.setPreferredSize(dlg.getSize());
				BGUtilities.setLocationCentered(owner, dlg);
				// The details dialog is modal, so this call blocks until it is closed.
				dlg.setVisible(true);
				dlg = null;
			}
		}
	}


	public MSG_TExceptionDlg(Dialog owner, Throwable t) {
		this(owner, null, t);
	}

	public MSG_TExceptionDlg(Dialog owner, String msg, Throwable t) {
		super(owner, true);
		iMessage = msg;
		iThrowable = t;
		Build();
	}

	public MSG_TExceptionDlg(Frame owner, Throwable t) {
		this(owner, null, t);
	}

	public MSG_TExceptionDlg(Frame owner, String msg, Throwable t) {
		super(owner, true);
		iMessage = msg;
		iThrowable = t;
		Build();
	}

	private void Build() {
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setTitle(Loc.translate("applications.title.ERROR"));

		JLabel icon = new JLabel(UIManager.getIcon("OptionPane.errorIcon"));
		JTextArea errormsg = new JTextArea();
		errormsg.setEditable(false);
		errormsg.setFont(icon.getFont());
		errormsg.setBorder(null);
		errormsg.setBackground(icon.getBackground());
		errormsg.setForeground(icon.getForeground());
		errormsg.setWrapStyleWord(true);
		// When no message was given, iThrowable must be non-null. Its message is used, and its
		// toString replaces a null or empty message.
		if (iMessage != null) {
			errormsg.setText(iMessage);
		} else {
			String err = iThrowable.getMessage();
			if (err == null || err.equals("")) {
				err = iThrowable.toString();
			}
			errormsg.setText(err);
		}

		AL al = new AL();

		JButton but = new JButton(Loc.translate("applications.caption.MORE"));
		but.setActionCommand("More");
		but.addActionListener(al);

		JButton ok = new JButton(Loc.translate("applications.caption.OK"));
		ok.setActionCommand("OK");
		ok.addActionListener(al);

		JPanel buttons = new JPanel(new GridLayout(1, 2, 6, 6));
		buttons.add(but);
		buttons.add(ok);

		JPanel content = new JPanel(new GridBagLayout());

		// GridBagLayout copies the constraints on each add, so changing this object afterwards
		// does not move components already added.
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.insets = new Insets(0, 0, 0, 0);
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.weighty = 1.0;
		constraints.anchor = GridBagConstraints.CENTER;
		content.add(icon, constraints);

		constraints.insets.left = 11;
		constraints.gridx = 1;
		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		constraints.fill = GridBagConstraints.BOTH;
		content.add(errormsg, constraints);

		constraints.insets.top = 11;
		constraints.weighty = 0.0;
		// gridx is still 1, so the buttons sit centered under the message column rather than under
		// the icon.
		constraints.gridy = 1;
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.fill = GridBagConstraints.NONE;
		content.add(buttons, constraints);
		content.setBorder(new EmptyBorder(10, 10, 10, 10));

		setContentPane(content);

		pack();
		setResizable(false);
	}

	/**
	 * Writes msg (if any), a line break, then the stack trace of t, which must be non-null.
	 */
	public static String MessageFrom(String msg, Throwable t) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		PrintWriter writer = new PrintWriter(new OutputStreamWriter(bytes));

		if (msg != null) {
			writer.print(msg);
		}
		writer.println();
		t.printStackTrace(writer);

		try {
			// PrintWriter buffers, so the flush must come before reading the bytes; toString
			// decodes with the platform default charset, the same one OutputStreamWriter encoded
			// with.
			writer.flush();
			writer.close();
			bytes.close();
		} catch (Exception ee) {
			ee.printStackTrace();
		}

		return bytes.toString();
	}

}
