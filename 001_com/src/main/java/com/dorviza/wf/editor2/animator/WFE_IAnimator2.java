/*
 * Base for time-based animations that share one static Swing timer, which fires about 60 times a
 * second. Each running animator adds its handler to that timer. The handler measures the time
 * elapsed since start, calls the subclass's tick, and then either restarts the cycle when
 * repeating or stops. A static count of running animators decides when the timer is created and
 * torn down. A per-scene count lists the scenes the timer validates after each event, so widget
 * changes made in tick get laid out. The running flag, fired as the running property, keeps start
 * and stop from counting twice.
 */
package com.dorviza.wf.editor2.animator;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.Timer;

import org.netbeans.api.visual.widget.Scene;

public abstract class WFE_IAnimator2
{
	public static final String PROPERTY_NAME_RUNNING = "running";
	private static final int FRAME_RATE = 60;

	private static Timer iTimer = null;
	private static int iTimerCount = 0;
	/**
	 * Maps each scene to the number of running animators using it; a scene leaves the map when its
	 * count reaches zero.
	 */
	private static HashMap<Scene, Integer> iScenes= new HashMap<Scene, Integer>();

	
	private Scene iScene;
	private long iTime;
	private long iElapsedTime;
	private long iStartTime;
	private boolean iRunning;
	private TimerHandler iTickHandler = new TimerHandler();
	private boolean iRepeats = false;
	private int iRepeatCount = 0;
	private PropertyChangeSupport iPropertyChangeSupport = new PropertyChangeSupport(this);
	
	
	public WFE_IAnimator2(Scene scene)
	{
		iScene = scene;
	}

	
	public synchronized void start(long time)
	{
		if (iRunning)
			return;
		iRunning = true;
		iTime = time;
		iElapsedTime = 0;
		iStartTime = System.currentTimeMillis();
		iPropertyChangeSupport.firePropertyChange(PROPERTY_NAME_RUNNING, false, true);
		// The first tick runs at once with zero elapsed time, so the start state shows before the
		// first timer event.
		tick();
		initializeTimer(iScene);
		iTimer.addActionListener(iTickHandler);
	}
	
	
	public synchronized void stop()
	{
		if (!iRunning)
			return;
		iRunning = false;
		iTimer.removeActionListener(iTickHandler);
		finalizeTimer(iScene);
		// A repeating animator stops mid-cycle, so elapsed is set to the full time and one last
		// tick draws the end state.
		if (iRepeats)
		{
			iElapsedTime = iTime;
			tick();
		}
		iPropertyChangeSupport.firePropertyChange(PROPERTY_NAME_RUNNING, true, false);
	}
	
	
	public long getTime()
	{
		return iTime;
	}

	
	/**
	 * Clamped because timer events arrive late, so the tick that ends a run sees progress of
	 * exactly 1.0.
	 */
	public long getElapsedTime()
	{
		if (iElapsedTime > iTime)
			return iTime;
		else
			return iElapsedTime;
	}

	
	public double getProgress()
	{
		// Runs from 0.0 to 1.0; 250 ms into a 1000 ms run gives 0.25.
		return (double)getElapsedTime() /(double)iTime;
	}
	
	
	public void setRepeats(boolean b)
	{
		iRepeats = b;
	}

	
	public boolean isRepeats()
	{
		return iRepeats;
	}

	
	public boolean isRunning()
	{
		return iRunning;
	}
	
	
	public int getRepeatCount()
	{
		return iRepeatCount;
	}
	
	
	public void addPropertyChangeListener(PropertyChangeListener listener)
	{
		iPropertyChangeSupport.addPropertyChangeListener(listener);
	}

	
	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener)
	{
		iPropertyChangeSupport.addPropertyChangeListener(propertyName, listener);
	}

	
	public PropertyChangeListener[] getPropertyChangeListeners()
	{
		return iPropertyChangeSupport.getPropertyChangeListeners();
	}

	
	public PropertyChangeListener[] getPropertyChangeListeners(String propertyName)
	{
		return iPropertyChangeSupport.getPropertyChangeListeners(propertyName);
	}

	
	public boolean hasListeners(String propertyName)
	{
		return iPropertyChangeSupport.hasListeners(propertyName);
	}

	
	public void removePropertyChangeListener(PropertyChangeListener listener)
	{
		iPropertyChangeSupport.removePropertyChangeListener(listener);
	}

	
	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener)
	{
		iPropertyChangeSupport.removePropertyChangeListener(propertyName, listener);
	}

	
	protected abstract void tick();
	
	
	/**
	 * Lets a subclass change the duration while running; the next timer event compares elapsed
	 * time against the new value.
	 */
	protected void setTime(long t)
	{
		iTime = t;
	}
	
	
	private void initializeTimer(Scene scene)
	{
		// The first running animator creates and starts the shared timer; later ones only attach
		// their handlers.
		if (iTimerCount == 0)
		{
			iTimer = new AnimatorTimer();
			iTimer.start();
		}
		// A null scene, as the scaler passes, is not counted and the timer never validates it.
		if (scene != null)
		{
			Integer count = iScenes.get(scene);
			if (count == null)
				iScenes.put(scene, 1);
			else
				iScenes.put(scene, ++count);
		}
		iTimerCount++;
	}

	
	private void finalizeTimer(Scene scene)
	{
		iTimerCount--;
		if (scene != null)
		{
			Integer count = iScenes.get(scene);
			if (--count == 0)
				iScenes.remove(scene);
			else
				iScenes.put(scene, count);
		}
		// When the last running animator stops, the timer is stopped and dropped, and a message is
		// printed if any scene counts remain.
		if (iTimerCount <= 0)
		{
			if (!iScenes.isEmpty())
				System.out.println("Leaking " + iScenes.size() + " Scene Objects");
			if (iTimer != null)
			{
				if (iTimer.isRunning())
					iTimer.stop();
				iTimer = null;
			}
		}
	}
	
	
	private class TimerHandler
	implements ActionListener
	{
		
		@Override
		public void actionPerformed(ActionEvent e)
		{
			long currTime = System.currentTimeMillis();
			iElapsedTime = currTime -iStartTime;
			tick();
			// On repeat the start resets to now, so the next cycle begins at progress 0 and the
			// repeat count goes up by one.
			if (iElapsedTime >= iTime)
			{
				if (iRepeats)
				{
					iStartTime = currTime;
					iRepeatCount++;
				}
				else
					stop();
			}
		}
	}
	
	
	private static class AnimatorTimer
	extends Timer
	{
		private static final long serialVersionUID = 1L;
		
		public AnimatorTimer()
		{
			// 1000 / 60 in integer arithmetic gives a 16 ms delay.
			super(1000 / FRAME_RATE, null);
		}
		
		@Override
		protected void fireActionPerformed(ActionEvent e)
		{
			// The scene list is copied before listeners run, so a listener that stops an animator
			// and removes its scene cannot disturb the loop, and that scene is still validated
			// once.
			ArrayList<Scene> scenes = new ArrayList<Scene>(iScenes.keySet());
			super.fireActionPerformed(e);
			for (Scene scene : scenes)
				scene.validate();
		}
	}
}
