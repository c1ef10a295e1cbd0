/*
 * JDialog that adds four things: a lazy cache of command actions, an unsaved-changes marker,
 * animated size transitions, and tracking of the Alt key. On Mac OS X the dirty state goes to the
 * root pane's "Window.documentModified" property; elsewhere a "*" is appended to the shown title
 * while the plain title is kept. While a transition animator runs, paint shows its snapshot image,
 * and a handler drops the animator once it reports that it has stopped. The key dispatcher is
 * registered in addNotify and removed in removeNotify. dispose releases the cached actions.
 */
package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.ui.general.animation.BG_TInstantTransitionAnimator;
import com.ralletor.bg.core.server.ui.general.animation.BG_TWindowTransitionAnimator;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;

import javax.swing.JDialog;

public class BG_TDialog extends JDialog {
	private String mTitle;
	private boolean mDirty;
	/**
	 * Last Alt state published to the root pane; it starts false, so the first Alt press is
	 * published.
	 */
	private Boolean mAlternate = false;

	/**
	 * One action per command string, created on first request and disposed together in dispose.
	 */
	private HashMap<String, BG_TCommandAction> mCommandActions = new HashMap<String, BG_TCommandAction>();
	private BG_TWindowTransitionAnimator mTransition;
	/**
	 * Single handler instances, so the remove calls find the same object that was added.
	 */
	private KeyEventHandler mKeyEventHandler = new KeyEventHandler();
	private TransitionHandler mTransitionHandler = new TransitionHandler();

	//===========================================================================
	// Constructors
	//===========================================================================
	public BG_TDialog() {
	}

	public BG_TDialog(Dialog owner, boolean modal) {
		super(owner, modal);
	}

	public BG_TDialog(Dialog owner, String title, boolean modal, GraphicsConfiguration gc) {
		super(owner, title, modal, gc);
	}

	public BG_TDialog(Dialog owner, String title, boolean modal) {
		super(owner, title, modal);
	}

	public BG_TDialog(Dialog owner, String title) {
		super(owner, title);
	}

	public BG_TDialog(Dialog owner) {
		super(owner);
	}

	public BG_TDialog(Frame owner, boolean modal) {
		super(owner, modal);
	}

	public BG_TDialog(Frame owner, String title, boolean modal, GraphicsConfiguration gc) {
		super(owner, title, modal, gc);
	}

	public BG_TDialog(Frame owner, String title, boolean modal) {
		super(owner, title, modal);
	}

	public BG_TDialog(Frame owner, String title) {
		super(owner, title);
	}

	public BG_TDialog(Frame owner) {
		super(owner);
	}

	public BG_TDialog(Window owner, Dialog.ModalityType modalityType) {
		super(owner, modalityType);
	}

	public BG_TDialog(Window owner, String title, Dialog.ModalityType modalityType, GraphicsConfiguration gc) {
		super(owner, title, modalityType, gc);
	}

	public BG_TDialog(Window owner, String title, Dialog.ModalityType modalityType) {
		super(owner, title, modalityType);
	}

	public BG_TDialog(Window owner, String title) {
		super(owner, title);
	}

	public BG_TDialog(Window owner) {
		super(owner);
	}

	/**
	 * Repeated calls with the same command return the same action instance.
	 */
	public BG_TCommandAction getCommandAction(String command) {
		BG_TCommandAction action = mCommandActions.get (command);

		if (action == null) {
			action = new BG_TCommandAction (command, this);
			mCommandActions.put (command, action);
		}

		return action;
	}
	////////////////////////////////////////////////////////////////////////////////
	public void setDirty(boolean dirty) {
		if (dirty == isDirty())
			return;

		mDirty = dirty;

		// Elsewhere, setTitle(getTitle()) reapplies the plain title so the star is added or
		// removed; for example, "Report" becomes "Report*" when dirty.
		if (BG_TSystem.MAC_OS_X)
			getRootPane().putClientProperty( "Window.documentModified", dirty ? Boolean.TRUE : Boolean.FALSE );
		else
			setTitle(getTitle());
	}

	////////////////////////////////////////////////////////////////////////////////
	@Override
	public void setTitle(String title) {
		if (!BG_TSystem.MAC_OS_X) {
			// mTitle holds the title without the star, which is what getTitle returns on non-Mac
			// systems.
			mTitle = title;
			super.setTitle(isDirty() ? title + "*" : title);
		} else
			super.setTitle(title);
	}

	////////////////////////////////////////////////////////////////////////////////
	@Override
	public String getTitle() {
		if (!BG_TSystem.MAC_OS_X && mTitle != null)
			return mTitle;
		return super.getTitle();
	}

	////////////////////////////////////////////////////////////////////////////////
	public boolean isDirty() {
		return mDirty;
	}

	@Override
	public void paint(Graphics g) {
		// While a transition runs, its snapshot replaces normal painting; if no image exists yet,
		// the components paint as usual.
		if (mTransition != null && mTransition.isRunning()) {
			BufferedImage transitionImage = mTransition.getTransitionImage();
			if (transitionImage != null)
				g.drawImage(transitionImage, 0, 0, null);
			else
				super.paint(g);
		}
		else
			super.paint(g);
	}

	public void transitionWindow (Dimension inSize) {
		// Builds an instant animator from the current size to the requested size.
		transitionWindow (new BG_TInstantTransitionAnimator (this, getSize(), inSize));
	}

	public void transitionWindow (BG_TWindowTransitionAnimator inTransition) {
		// Only one transition is kept; the listener is removed before stop so the handler does not
		// react to the old animator stopping.
		if (mTransition != null) {	// cancel old transition (if any)
			mTransition.removePropertyChangeListener (mTransitionHandler);
			if (mTransition.isRunning())
				mTransition.stop();
			mTransition = null;
		}

		mTransition = inTransition;								// setup new transition for use
		if (mTransition != null) {
			mTransition.addPropertyChangeListener (mTransitionHandler);
			mTransition.start (mTransition.getPreferredDuration());
		}
	}

	@Override
	public void addNotify() {
		super.addNotify();

		KeyboardFocusManager keyboardManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		// Removing first keeps a repeated addNotify from registering the dispatcher twice.
		keyboardManager.removeKeyEventDispatcher (mKeyEventHandler);
		keyboardManager.addKeyEventDispatcher (mKeyEventHandler);
	}

	@Override
	public void removeNotify() {
		// Any running transition is cancelled when the dialog loses its native peer.
		if (mTransition != null) {	// cancel transition (if any)
			mTransition.removePropertyChangeListener (mTransitionHandler);
			if (mTransition.isRunning())
				mTransition.stop();
			mTransition = null;
		}

		// The dispatcher is global to the focus manager, so it must be removed here or it keeps
		// receiving key events.
		KeyboardFocusManager keyboardManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		keyboardManager.removeKeyEventDispatcher (mKeyEventHandler);

		super.removeNotify();
	}

	public void dispose () {
		for (BG_TCommandAction action : mCommandActions.values()) {
			action.dispose();
		}

		// Clearing the map leaves finalize with nothing to do after a normal dispose.
		mCommandActions.clear();
		super.dispose();
	}

	protected void finalize() throws Throwable {
		// Expects dispose to have run already; the loop below still cleans up when assertions are
		// off.
		assert mCommandActions.isEmpty();

		for (BG_TCommandAction action : mCommandActions.values()) {
			action.dispose();
		}
		mCommandActions.clear();
		super.finalize();
	}


		/** drops the transition once it stops running */
	private class TransitionHandler implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent evt) {
			// Dropping the animator on running=false sends paint back to normal drawing.
			if ("running".equals(evt.getPropertyName()) && Boolean.FALSE.equals (evt.getNewValue())) {
				mTransition.removePropertyChangeListener (mTransitionHandler);
				mTransition = null;
			}
		}
	};

	private class KeyEventHandler implements KeyEventDispatcher {
		/** publishes the alt key state on the root pane; never consumes the event */
		public boolean dispatchKeyEvent (KeyEvent e) {
			// The focus manager passes key events from every window to this dispatcher; the
			// property is written only when the Alt state changes.
			if (mAlternate.booleanValue() != e.isAltDown()) {
				getRootPane().putClientProperty ("Window.alternate", e.isAltDown());
				mAlternate = e.isAltDown();
			}
			return false;
		}
	}

}
