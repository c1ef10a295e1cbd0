/*
 * A single-line search text field with search, cancel and find-menu controls. On macOS it passes
 * its search look, its cancel action and its find popup to the look-and-feel through client
 * properties. Elsewhere it paints its own search, cancel and menu-arrow icons in a widened right
 * margin. The mouse handlers work out which icon the pointer is over by comparing its x position
 * with where that margin starts. A press there either shows the find menu or clears the text. A
 * document listener binds Escape to the cancel action only while there is text, and each cancel
 * path ends by notifying the registered cancel listeners. The right margin is shared state: the
 * constructor and setFindMenu change it, and painting and hit-testing read it back.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.AWTEvent;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.EventListenerList;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class BG_TSearchField extends JTextField {
	
	private static final long serialVersionUID = 1L;
	
	private ImageIcon mSearchIcon;
	private ImageIcon mCancelIcon;
	private ImageIcon mMenuIcon;
	
	/**
	 * Pixel gap between the search/cancel slot and the menu arrow. It is added to and removed from
	 * the right margin in setFindMenu, and added to x before the arrow is drawn.
	 */
	private int mIconGap = 4;
	
	/**
	 * Created on the first add. While it is null there are no cancel listeners, so firing and
	 * removing return at once.
	 */
	private EventListenerList mCancelListeners;
	
	private JPopupMenu mFindMenu = null;
	
	/**
	 * True while the pointer is over the search/cancel slot. The slot is drawn as a highlighted
	 * button only when the field holds text.
	 */
	private boolean mSearchIconRollover = false;
	private boolean mFindMenuRollover = false;
	
	private Cursor mOriginalCursor;
	
	private PopupMenuHandler mPopupMenuHandler;
	
	public BG_TSearchField() {
		
		// The cancel action given to the look-and-feel is built with clearing off, so it only
		// notifies the cancel listeners.
		if (BG_TSystem.MAC_OS_X) {
			putClientProperty("JTextField.variant", "search");
			putClientProperty("JTextField.Search.CancelAction",
							  new CancelAction(false));
		}
		else {
			mSearchIcon = BG_TImageIcon.LoadImageFor("searchfield_search");
			mCancelIcon = BG_TImageIcon.LoadImageFor("searchfield_cancel");
			mMenuIcon = BG_TImageIcon.LoadImageFor("arrow_down_w5");
			
			mPopupMenuHandler = new PopupMenuHandler();
			
			Insets defaultMargin = getMargin();
			
			// The right margin is widened by the search icon's width so text stops before the icon
			// slot. If the icon were 16 pixels wide and the margin 2, the slot would begin at
			// getWidth() - 18.
			setMargin(new Insets(defaultMargin.top, defaultMargin.left,
									defaultMargin.bottom,
									defaultMargin.right + mSearchIcon.getIconWidth()));
		}
		
		// Width is fixed at 200 for both preferred and maximum, while height comes from the UI's
		// preferred height.
		setPreferredSize(new Dimension(200, getPreferredSize().height));
		setMaximumSize(new Dimension(200,getPreferredSize().height));
		
		// The key "cancelAction" matches the Escape binding that textChanged adds. This instance
		// clears the text before notifying.
		getActionMap().put("cancelAction", new CancelAction(true));
		
		getDocument().addDocumentListener(new DocumentHandler());
		
		// Captured so the cursor can be restored when the pointer leaves the icon area.
		mOriginalCursor = getCursor();
		
		// Mouse handling is only needed where the icons are painted by this class. The two handler
		// instances share state through the outer fields.
		if (!BG_TSystem.MAC_OS_X) {
			addMouseListener(new MouseHandler());
			addMouseMotionListener(new MouseHandler());
		}
	}
	
	public void setFindMenu(JPopupMenu inFindMenu) {
		
		if (BG_TSystem.MAC_OS_X) {
			putClientProperty("JTextField.Search.FindPopup", inFindMenu);
		}
		else {
			// The old menu's widening is undone first so that repeated calls, or swapping one menu
			// for another, don't make the margin grow.
			if (mFindMenu != null) {
				Insets defaultMargin = getMargin();
				
				setMargin(new Insets(defaultMargin.top, defaultMargin.left,
										defaultMargin.bottom,
										defaultMargin.right - mIconGap - mMenuIcon.getIconWidth()));
				
				mFindMenu.removePopupMenuListener(mPopupMenuHandler);
			}
			
			if (inFindMenu != null) {
				Insets defaultMargin = getMargin();
				
				setMargin(new Insets(defaultMargin.top, defaultMargin.left,
										defaultMargin.bottom,
										defaultMargin.right + mIconGap + mMenuIcon.getIconWidth()));
				
				inFindMenu.addPopupMenuListener(mPopupMenuHandler);
			}
		}
		
		// Stored on both platforms; painting and the mouse handlers use null here to mean there is
		// no menu arrow.
		mFindMenu = inFindMenu;
	}
	
	public void addCancelActionListener(ActionListener l) {
		if (mCancelListeners == null)
			mCancelListeners = new EventListenerList();
		
		mCancelListeners.add(ActionListener.class, l);
	}
	
	public void removeCancelActionListener(ActionListener l) {
		if (mCancelListeners == null)
			return;
		
		mCancelListeners.remove(ActionListener.class, l);
	}
	
	/**
	 * Modifier keys are copied from the event being dispatched, if it is an input or action event.
	 * Listeners are called last-to-first, walking the (type, listener) pairs that
	 * EventListenerList stores.
	 */
	protected void fireCancelActionPerformed() {
		if (mCancelListeners == null)
			return;
		
		Object[] listeners = mCancelListeners.getListenerList();
		
		int modifiers = 0;
		
		AWTEvent currentEvent = EventQueue.getCurrentEvent();
		
		if (currentEvent instanceof InputEvent)
			modifiers = ((InputEvent) currentEvent).getModifiers();
		else if (currentEvent instanceof ActionEvent)
			modifiers = ((ActionEvent) currentEvent).getModifiers();
		
		ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
											"cancelAction",
											EventQueue.getMostRecentEventTime(),
											modifiers);
		
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == ActionListener.class) {
				((ActionListener) listeners[i + 1]).actionPerformed(e);
			}
		}
	}
	
	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		
		if (!BG_TSystem.MAC_OS_X) {
			// x starts at the left edge of the right margin. With a find menu, that margin also
			// holds the gap and the arrow, which are drawn after the first slot.
			int x = getWidth() - getMargin().right;
			
			// Empty text shows the search icon; any text shows the cancel icon in the same slot
			// instead.
			if (getText().length() == 0) {
				int y = (getHeight() - mSearchIcon.getIconHeight()) / 2;
				
				g.drawImage(mSearchIcon.getImage(), x, y, this);
				
				x += mSearchIcon.getIconWidth();
			}
			else {
				if (mSearchIconRollover) {
					Border cancelButtonPainter = BG_TTheme.createPathBarButtonRolloverPainter();
					
					// With a menu, the highlight covers only the cancel icon's width; without one,
					// it runs to the right edge.
					if (mFindMenu != null) {
						cancelButtonPainter.paintBorder(null, g, x, 1,
																mCancelIcon.getIconWidth(),
																getHeight() - 2);
					}
					else {
						cancelButtonPainter.paintBorder(null, g, x, 1,
																getWidth() - x,
																getHeight() - 2);
					}
				}
				
				int y = (getHeight() - mSearchIcon.getIconHeight()) / 2;
				
				g.drawImage(mCancelIcon.getImage(), x, y, this);
				
				x += mCancelIcon.getIconWidth();
			}
			
			if (mFindMenu != null) {
				// The arrow stays highlighted while its menu is open; PopupMenuHandler repaints
				// when the menu closes so the highlight goes away.
				if (mFindMenuRollover || mFindMenu.isVisible()) {
					Border findMenuButtonPainter = BG_TTheme.createPathBarButtonRolloverPainter();
					
					findMenuButtonPainter.paintBorder(null, g, x, 1,
																	getWidth() - x,
																	getHeight() - 2);
				}
				
				x += mIconGap;
				
				int y = (getHeight() - mMenuIcon.getIconHeight()) / 2;
				
				g.drawImage(mMenuIcon.getImage(), x, y, this);
			}
		}
	}
	
	/**
	 * Only needs to trigger a repaint when the menu hides, so the arrow's highlight is redrawn.
	 */
	private class PopupMenuHandler implements PopupMenuListener {
		
		public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
		}
		
		public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			repaint();
		}
		
		public void popupMenuCanceled(PopupMenuEvent e) {
			repaint();
		}
		
	}
	
	/**
	 * Shared by both platforms; mClearText decides whether the text is emptied before the cancel
	 * listeners run.
	 */
	private class CancelAction extends AbstractAction {
		
		private boolean mClearText;
		
		public CancelAction(boolean inClearText) {
			mClearText = inClearText;
		}
		
		public void actionPerformed(ActionEvent e) {
			if (mClearText) {
				setText(new String());
			}
			
			fireCancelActionPerformed();
		}
		
	}
	
	private class DocumentHandler implements DocumentListener {
		
		public void changedUpdate(DocumentEvent e) {
			textChanged();
		}
		
		public void insertUpdate(DocumentEvent e) {
			textChanged();
		}
		
		public void removeUpdate(DocumentEvent e) {
			textChanged();
		}
		
		/**
		 * Escape is bound only while there is text. In an empty field the key is left for other
		 * bindings.
		 */
		private void textChanged() {
			if (getText().length() == 0) {
				getInputMap(JComponent.WHEN_FOCUSED).remove(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
			}
			else {
				getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancelAction");
			}
		}
		
	}
	
	private class MouseHandler extends MouseAdapter {
		
		@Override
		public void mousePressed(MouseEvent e) {
			int x = getWidth() - getMargin().right;
			
			// The menu zone starts one search-icon width past the margin's edge. With the edge at
			// 180 and a 16-pixel icon, presses at 196 or beyond open the menu, and presses at
			// 180–195 clear any text.
			if (mFindMenu != null && e.getX() >= x + mSearchIcon.getIconWidth()) {
				// Shown just below the field, aligned with its left edge.
				mFindMenu.show(BG_TSearchField.this, 0, getHeight());
			}
			else if (e.getX() >= x && getText().length() > 0) {
				setText(new String());
				
				fireCancelActionPerformed();
			}
		}
		
		@Override
		public void mouseEntered(MouseEvent e) {
			updateRollover(e);
		}
		
		@Override
		public void mouseMoved(MouseEvent e) {
			updateRollover(e);
		}
		
		@Override
		public void mouseExited(MouseEvent e) {
			// Both flags are cleared without a change check, and the cursor keeps whatever
			// updateRollover last set.
			mSearchIconRollover = false;
			mFindMenuRollover = false;
			
			repaint();
		}
		
		/**
		 * Uses the same zones as mousePressed. Over either icon the cursor becomes the default
		 * arrow, otherwise the original cursor is restored. Repainting happens only when a flag
		 * actually changes.
		 */
		private void updateRollover(MouseEvent e) {
			boolean oldSearchIconRollover = mSearchIconRollover;
			boolean oldFindMenuRollover = mFindMenuRollover;
			
			int x = getWidth() - getMargin().right;
			
			if (mFindMenu != null && e.getX() >= x + mSearchIcon.getIconWidth()) {
				mFindMenuRollover = true;
				mSearchIconRollover = false;
			}
			else if (e.getX() >= x) {
				mSearchIconRollover = true;
				mFindMenuRollover = false;
			}
			else {
				mSearchIconRollover = false;
				mFindMenuRollover = false;
			}
			
			if (oldSearchIconRollover != mSearchIconRollover ||
			    oldFindMenuRollover != mFindMenuRollover) {
				if (mSearchIconRollover || mFindMenuRollover)
					setCursor(Cursor.getDefaultCursor());
				else
					setCursor(mOriginalCursor);
				
				repaint();
			}
		}
		
	}
}
