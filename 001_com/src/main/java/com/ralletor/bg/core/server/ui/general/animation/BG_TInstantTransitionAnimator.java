/*
 * Resizes a window straight to the target size: its duration of 0 makes the base start() run a
 * single step at fraction 1.
 */
package com.ralletor.bg.core.server.ui.general.animation;

import java.awt.Dimension;
import java.awt.Window;

/**
 * Gives a window its new size at once.
 */
public class BG_TInstantTransitionAnimator extends BG_TWindowTransitionAnimator {
	private Dimension mFromSize;
	private Dimension mToSize;

	public BG_TInstantTransitionAnimator(Window inWindow, Dimension inFromSize, Dimension inToSize) {
		super(inWindow);
		mFromSize = inFromSize;
		mToSize = inToSize;
	}

	@Override
	public int getPreferredDuration() {
		return 0;
	}

	@Override
	protected void step(float inFraction) {
		getWindow().setSize(inFraction < 1.0f ? mFromSize : mToSize);
		// Validating lays the content out again at the new size.
		getWindow().validate();
	}
}
