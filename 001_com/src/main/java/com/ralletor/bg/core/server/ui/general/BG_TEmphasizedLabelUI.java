package com.ralletor.bg.core.server.ui.general;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Window;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicGraphicsUtils;
import javax.swing.plaf.basic.BasicLabelUI;

/**
 * Label UI that paints the text embossed: a shadow one pixel below the text, and the text
 * in one colour while its window has the focus and in another while it has not.
 */
public class BG_TEmphasizedLabelUI extends BasicLabelUI {
	private Color mFocusedColor;
	private Color mUnfocusedColor;
	private Color mShadowColor;

	public BG_TEmphasizedLabelUI(Color inFocusedColor, Color inUnfocusedColor, Color inShadowColor) {
		mFocusedColor = inFocusedColor;
		mUnfocusedColor = inUnfocusedColor;
		mShadowColor = inShadowColor;
	}

	@Override
	protected void paintEnabledText(JLabel l, Graphics g, String s, int textX, int textY) {
		Graphics2D g2 = (Graphics2D) g;
		int mnemonicIndex = l.getDisplayedMnemonicIndex();
		g2.setColor(mShadowColor);
		// The shadow is drawn first, one pixel lower, so the text drawn next covers all but its
		// lower edge.
		BasicGraphicsUtils.drawStringUnderlineCharAt(l, g2, s, mnemonicIndex, textX, textY + 1);
		Window window = SwingUtilities.getWindowAncestor(l);
		// Window focus is read at paint time, so only a repaint shows a focus change. A label with
		// no window uses the unfocused colour.
		g2.setColor(window != null && window.isFocused() ? mFocusedColor : mUnfocusedColor);
		BasicGraphicsUtils.drawStringUnderlineCharAt(l, g2, s, mnemonicIndex, textX, textY);
	}
}
