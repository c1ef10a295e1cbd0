package com.ralletor.bg.core.server.ui.general.animation;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.Timer;

/**
 * Changes a window step by step over a duration. start() runs the steps on the event
 * thread (a step gets the fraction of the duration that has passed, the last one 1);
 * the bound property "running" tells when it starts and stops. While it runs, a
 * transition may give an image that the window paints instead of its content.
 */
public abstract class BG_TWindowTransitionAnimator {
	/**
	 * Timer period in milliseconds: about 50 steps a second.
	 */
	private static final int sFrameDelay = 20;

	private Window mWindow;
	private Timer mTimer;
	private long mStartTime;
	private int mDuration;
	private boolean mRunning = false;
	private PropertyChangeSupport mPropertyChangeSupport = new PropertyChangeSupport(this);

	protected BG_TWindowTransitionAnimator(Window inWindow) {
		mWindow = inWindow;
	}

	public Window getWindow() {
		return mWindow;
	}

	/** the duration in milliseconds that the transition is made for */
	public abstract int getPreferredDuration();

	/** moves the window to the state at the given fraction (0 to 1) of the transition */
	protected abstract void step(float inFraction);

	/** the image painted in the window while the transition runs; null paints the window itself */
	public BufferedImage getTransitionImage() {
		return null;
	}

	public boolean isRunning() {
		return mRunning;
	}

	public void start(int inDuration) {
		// A start while running is ignored, so the running transition keeps its duration and start
		// time.
		if (mRunning)
			return;
		mDuration = inDuration;
		setRunning(true);
		// With no duration the window goes straight to its end state; running still turns true and
		// then false, so listeners always see a whole run.
		if (mDuration <= 0) {
			step(1.0f);
			stop();
			return;
		}
		mStartTime = System.currentTimeMillis();
		// The step at 0 is taken at once, so the window is in its start state before the first
		// tick 20 ms later.
		step(0.0f);
		mTimer = new Timer(sFrameDelay, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Example: 30 ms into a 120 ms transition gives 0.25. A late tick past the end is
				// capped at 1, so the last step is always exactly 1.
				float fraction = Math.min(1.0f, (System.currentTimeMillis() - mStartTime) / (float) mDuration);
				step(fraction);
				if (fraction >= 1.0f)
					stop();
			}
		});
		mTimer.start();
	}

	/**
	 * Stop may be called when not running: it then fires nothing, and "running" turns false only
	 * once.
	 */
	public void stop() {
		if (mTimer != null) {
			mTimer.stop();
			mTimer = null;
		}
		if (mRunning)
			setRunning(false);
	}

	private void setRunning(boolean inRunning) {
		boolean old = mRunning;
		mRunning = inRunning;
		mPropertyChangeSupport.firePropertyChange("running", old, inRunning);
	}

	public void addPropertyChangeListener(PropertyChangeListener l) {
		mPropertyChangeSupport.addPropertyChangeListener(l);
	}

	public void removePropertyChangeListener(PropertyChangeListener l) {
		mPropertyChangeSupport.removePropertyChangeListener(l);
	}
}
