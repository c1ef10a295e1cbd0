/*
 * Runs a subclass's tick on its own Swing timer every delay milliseconds, so ticks arrive on the
 * event dispatch thread.
 */
package com.dorviza.wf.editor2.animator;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

public abstract class WFE_IAnimator
{
	private Timer iTimer;
		
	
	public WFE_IAnimator()
	{
		iTimer = null;
	}
	
	
	private void disposeTimer()
	{
		if (iTimer != null)
		{
			if (iTimer.isRunning())
				iTimer.stop();
			for (ActionListener al : iTimer.getActionListeners())
				iTimer.removeActionListener(al);
			iTimer = null;
		}
	}

	
	/**
	 * Any earlier timer is stopped and its listeners removed first, so calling start again leaves
	 * only one timer ticking.
	 */
	public void start(int delay)
	{
		disposeTimer();
		
		iTimer = new Timer(delay, new AcTimer());
		iTimer.start();
	}
	
	
	public void stop()
	{
		disposeTimer();
	}
	
	
	protected abstract void tick();
	
	
	private class AcTimer
	implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			tick();
		}
	}
}
