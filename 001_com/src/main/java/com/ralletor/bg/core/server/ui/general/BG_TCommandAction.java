package com.ralletor.bg.core.server.ui.general;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;

/**
 * An edit command of a dialog (e.g. "cut", "copy", "paste", "select-all"): it performs the
 * action of that name of the component that has the focus in the dialog, and is enabled
 * while that component has such an action. dispose() stops following the focus.
 */
public class BG_TCommandAction extends AbstractAction implements PropertyChangeListener {
	private String mCommand;
	private BG_TDialog mDialog;

	public BG_TCommandAction(String inCommand, BG_TDialog inDialog) {
		super(inCommand);
		mCommand = inCommand;
		mDialog = inDialog;
		putValue(Action.ACTION_COMMAND_KEY, inCommand);
		// The global focus manager holds this action until dispose() is called.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener("permanentFocusOwner", this);
		updateEnabled();
	}

	public void actionPerformed(ActionEvent e) {
		// The most recent focus owner still names the field after the focus has moved to the
		// control that fired this.
		Component target = mDialog.getMostRecentFocusOwner();
		Action action = getTargetAction(target);
		// Checked again here, since the target action's state can change between focus changes.
		if (action != null && action.isEnabled())
			action.actionPerformed(new ActionEvent(target, ActionEvent.ACTION_PERFORMED, mCommand, e.getWhen(), e.getModifiers()));
	}

	public void propertyChange(PropertyChangeEvent evt) {
		updateEnabled();
	}

	public void dispose() {
		KeyboardFocusManager.getCurrentKeyboardFocusManager().removePropertyChangeListener("permanentFocusOwner", this);
	}

	private void updateEnabled() {
		Action action = getTargetAction(mDialog.getMostRecentFocusOwner());
		// This follows only focus changes, not later changes of the target action's own enabled
		// state.
		setEnabled(action != null && action.isEnabled());
	}

	private Action getTargetAction(Component inTarget) {
		if (!(inTarget instanceof JComponent))
			return null;
		return ((JComponent) inTarget).getActionMap().get(mCommand);
	}
}
