/*
 * Builds the alert's layout on top of BG_TOptionDialog: an icon on the west and, beside it, a
 * column that stacks the message, the info text and the optional content. The icon, info and
 * optional content start hidden, and each setter shows its part only when it is given something.
 * Each button handler records its option before the dialog is disposed. Because the dialog is
 * modal, a caller can read getOption() once showing it returns.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * The modal message box of Msg: an icon, a message in bold, an info text below it and
 * optional content, above the yes / no / cancel buttons that the caller makes visible.
 * getOption() gives the button that closed it (CANCEL when the window was closed).
 */
public class BG_TAlertDialog extends BG_TOptionDialog {
	/**
	 * Pixel width that the HTML body of the message and info labels wraps to.
	 */
	private static final int sTextWidth = 320;

	private JLabel mIcon = new JLabel();
	private JLabel mMessage = new JLabel();
	private JLabel mInfo = new JLabel();
	private JPanel mOptionalContent = new JPanel(new BorderLayout());
	/**
	 * Stays CANCEL unless yes() or no() runs, so a dialog closed any other way reports CANCEL.
	 */
	private BG_TOptionPane.Option mOption = BG_TOptionPane.Option.CANCEL;

	public BG_TAlertDialog(JDialog owner) {
		super(owner, "", true);
		init();
	}

	public BG_TAlertDialog(JFrame owner) {
		super(owner, "", true);
		init();
	}

	private void init() {
		mIcon.setVerticalAlignment(JLabel.TOP);
		// The 12 pixels of right padding keep the icon apart from the text column.
		mIcon.setBorder(new EmptyBorder(0, 0, 0, 12));
		mIcon.setVisible(false);
		mMessage.setFont(mMessage.getFont().deriveFont(Font.BOLD));
		mInfo.setFont(mInfo.getFont().deriveFont(Font.PLAIN));
		mInfo.setBorder(new EmptyBorder(6, 0, 0, 0));
		mInfo.setVisible(false);
		mOptionalContent.setOpaque(false);
		mOptionalContent.setBorder(new EmptyBorder(6, 0, 0, 0));
		mOptionalContent.setVisible(false);

		JPanel texts = new JPanel(new BorderLayout());
		texts.add(mMessage, BorderLayout.NORTH);
		texts.add(mInfo, BorderLayout.CENTER);
		texts.add(mOptionalContent, BorderLayout.SOUTH);

		JPanel content = new JPanel(new BorderLayout());
		content.add(mIcon, BorderLayout.WEST);
		content.add(texts, BorderLayout.CENTER);
		// Puts this panel in the base dialog's content area, above the button bar.
		setContent(content);

		// The base dialog wires only yes and cancel, so the no button is hooked up here.
		getNoButton().addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				no();
			}
		});
		setResizable(false);
	}

	public void setMessage(String inMessage) {
		mMessage.setText(toHTML(inMessage));
	}

	public void setInfo(String inInfo) {
		mInfo.setText(toHTML(inInfo));
		// toHTML(null) gives "", and an empty or null info hides the label so it leaves no 6-pixel
		// gap.
		mInfo.setVisible(inInfo != null && inInfo.length() > 0);
	}

	public void setIcon(Icon inIcon) {
		mIcon.setIcon(inIcon);
		mIcon.setVisible(inIcon != null);
	}

	public void setOptionalContent(JComponent inContent) {
		// Clearing first makes a second call replace the old content instead of adding to it; null
		// leaves the area hidden.
		mOptionalContent.removeAll();
		if (inContent != null)
			mOptionalContent.add(inContent, BorderLayout.CENTER);
		mOptionalContent.setVisible(inContent != null);
	}

	public BG_TOptionPane.Option getOption() {
		return mOption;
	}

	@Override
	public void yes() {
		mOption = BG_TOptionPane.Option.YES;
		// The option is set before super.yes() disposes the dialog, so it is in place when the
		// modal call returns.
		super.yes();
	}

	public void no() {
		mOption = BG_TOptionPane.Option.NO;
		// The base dialog has no "no" path, so this disposes the dialog directly instead of
		// calling a super method.
		dispose();
	}

	@Override
	public void cancel() {
		mOption = BG_TOptionPane.Option.CANCEL;
		super.cancel();
	}

		/** wraps the text at a fixed width, keeping its line breaks */
	private static String toHTML(String inText) {
		if (inText == null)
			return "";
		// Text that already starts with "<html>", in any case, is used as it is, without escaping
		// or width wrapping.
		if (inText.regionMatches(true, 0, "<html>", 0, 6))
			return inText;
		// '&' is escaped first so the '&' of the entities added next is not escaped again. For
		// example, "a<b\nc" becomes "a&lt;b<br>c".
		String text = inText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>");
		return "<html><body style='width:" + sTextWidth + "px'>" + text + "</body></html>";
	}
}
