/*
 * Calls tick repeatedly from a Swing timer at the given delay in milliseconds until stop is
 * called; each start first disposes any earlier timer, so one instance runs at most one timer.
 */
package com.dorviza.wf.editor2.animator;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

public abstract class WFE_IAnimator {

    private Timer iTimer = null;

    /**
     * Does nothing when there is no timer, so stop may be called repeatedly.
     */
    private void disposeTimer() {
        if (iTimer != null) {
            if (iTimer.isRunning()) {
                iTimer.stop();
            }
            for (ActionListener listener : iTimer.getActionListeners()) {
                iTimer.removeActionListener(listener);
            }
            iTimer = null;
        }
    }

    public void start(int aDealy) {
        disposeTimer();
        iTimer = new Timer(aDealy, new AcTimer());
        iTimer.start();
    }

    public void stop() {
        disposeTimer();
    }

    protected abstract void tick();

    private class AcTimer implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            tick();
        }

    }

}
