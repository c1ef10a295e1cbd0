/*
 * Base for time-based animations: start records a duration and a start time, and a handler on one
 * static Swing timer shared by all running animators computes elapsed time, calls the subclass
 * tick, then either restarts the cycle or stops. The shared timer is created when the first
 * animator starts and stopped when the running count falls back to zero. Scenes are counted as
 * well, and after each timer event every registered scene is validated. Subclasses read
 * getProgress inside tick and may change the duration with setTime, and changes of running state
 * reach bean listeners as the running property.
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

public abstract class WFE_IAnimator2 {

    public static final String PROPERTY_NAME_RUNNING = "running";
    /**
     * The shared timer's integer delay is 1000 / 60 = 16 ms.
     */
    private static final int FRAME_RATE = 60;
    /**
     * The shared timer and the number of animators attached to it; iScenes maps each scene to how
     * many running animators use it.
     */
    private static Timer iTimer = null;
    private static int iTimerCount = 0;
    private static HashMap<Scene, Integer> iScenes = new HashMap<Scene, Integer>();
    private Scene iScene;
    private long iTime;
    private long iElapsedTime;
    private long iStartTime;
    private boolean iRunning;
    private TimerHandler iTickHandler = new TimerHandler();
    // Bean Support:
    private boolean iRepeats = false;
    private int iRepeatCount = 0;
    private PropertyChangeSupport iPropertyChangeSupport = new PropertyChangeSupport(this);

    public WFE_IAnimator2(Scene aScene) {
        iScene = aScene;
    }

    /**
     * A call while running is ignored, so the first duration stays. tick runs once before the
     * timer is attached, at elapsed 0 and so progress 0, which puts the animated value at its
     * start at once.
     */
    public synchronized void start(long aAnimationMilliseconds) {
        if (iRunning) {
            return;
        }
        iRunning = true;
        iTime = aAnimationMilliseconds;
        iElapsedTime = 0;
        iStartTime = System.currentTimeMillis();
        iPropertyChangeSupport.firePropertyChange(PROPERTY_NAME_RUNNING, false, true);
        tick();
        initializeTimer(iScene);
        iTimer.addActionListener(iTickHandler);
    }

    public synchronized void stop() {
        if (!iRunning) {
            return;
        }
        iRunning = false;
        iTimer.removeActionListener(iTickHandler);
        finalizeTimer(iScene);
        // Correctly complete remaining repeats:
        if (iRepeats) {
            // A repeating animation is cut off mid cycle, so elapsed is set to the full time to
            // draw a last frame at progress 1. A non-repeating one has already ticked at full time
            // in the handler before it called stop.
            iElapsedTime = iTime;
            tick();
        }
        iPropertyChangeSupport.firePropertyChange(PROPERTY_NAME_RUNNING, true, false);
    }

    public long getTime() {
        return iTime;
    }

    public long getElapsedTime() {
        // Clamped because timer events arrive late: with a time of 1000 ms and 1010 ms elapsed
        // this returns 1000, so progress never exceeds 1.
        if (iElapsedTime > iTime) {
            return iTime;
        }
        return iElapsedTime;
    }

    public double getProgress() {
        double elapsed = getElapsedTime();
        // The division is done in double, so a zero time gives NaN rather than an exception.
        return elapsed / iTime;
    }

    public void setRepeats(boolean aRepeats) {
        iRepeats = aRepeats;
    }

    public boolean isRepeats() {
        return iRepeats;
    }

    public boolean isRunning() {
        return iRunning;
    }

    public int getRepeatCount() {
        return iRepeatCount;
    }

    // Bean support

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        iPropertyChangeSupport.addPropertyChangeListener(listener);
    }

    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        iPropertyChangeSupport.addPropertyChangeListener(propertyName, listener);
    }

    public PropertyChangeListener[] getPropertyChangeListeners() {
        return iPropertyChangeSupport.getPropertyChangeListeners();
    }

    public PropertyChangeListener[] getPropertyChangeListeners(String propertyName) {
        return iPropertyChangeSupport.getPropertyChangeListeners(propertyName);
    }

    public boolean hasListeners(String propertyName) {
        return iPropertyChangeSupport.hasListeners(propertyName);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        iPropertyChangeSupport.removePropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        iPropertyChangeSupport.removePropertyChangeListener(propertyName, listener);
    }

    /**
     * Changes the duration of the current cycle. The handler compares elapsed time with it on the
     * next event, so a shorter value can end the cycle at once.
     */
    protected void setTime(long aTime) {
        iTime = aTime;
    }

    protected abstract void tick();

    private void initializeTimer(Scene aScene) {
        // The first animator to start creates and starts the shared timer, and later ones join it.
        // With two animators running the count is 2, and the timer keeps running until both have
        // stopped.
        if (iTimerCount == 0) {
            iTimer = new AnimatorTimer();
            iTimer.start();

        }

        // Associate Scene Object with Timer:
        if (aScene != null) {
            Integer count = iScenes.get(aScene);
            if (count == null) {
                iScenes.put(aScene, 1);
            }
            else {
                iScenes.put(aScene, count + 1);
            }
        }

        iTimerCount++;
    }

    private void finalizeTimer(Scene aScene) {
        iTimerCount--;

        // Disassociate Scene Object from Timer
        if (aScene != null) {
            Integer count = iScenes.get(aScene);
            count--;
            // When the last animator of a scene stops, its entry is removed and the timer no
            // longer validates that scene.
            if (count == 0) {
                iScenes.remove(aScene);
            }
            else {
                iScenes.put(aScene, count);
            }
        }

        // Cleanup original Timer if necessary
        if (iTimerCount <= 0) {
            // When no animator is left the timer is stopped and dropped. A scene still listed at
            // that point is only reported, not removed.
            if (!iScenes.isEmpty()) {
                System.out.println("Leaking " + iScenes.size() + " Scene Objects");
            }
            if (iTimer != null) {
                if (iTimer.isRunning()) {
                    iTimer.stop();
                }
                iTimer = null;
            }
        }
    }

    private class TimerHandler implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            // Elapsed time comes from the wall clock, not from counting events, so slow or missed
            // frames do not stretch the animation.
            long now = System.currentTimeMillis();
            iElapsedTime = (now - iStartTime);
            tick();
            if (iElapsedTime >= iTime) {
                // A repeating animation restarts its cycle from this event's time and counts one
                // more repeat; subclasses can read that count in tick.
                if (iRepeats) {
                    iStartTime = now;
                    iRepeatCount++;
                }
                else {
                    stop();
                }
            }
        }
    }

    private static class AnimatorTimer extends Timer {

        private static final long serialVersionUID = 1L;

        public AnimatorTimer() {
            super(1000 / FRAME_RATE, null);
        }

        @Override
        protected void fireActionPerformed(ActionEvent e) {
            // The scene set is copied before the listeners run. A scene whose last animator stops
            // during this event is therefore still validated, which shows that animator's final
            // frame.
            ArrayList<Scene> scenes = new ArrayList<Scene>(iScenes.keySet());
            super.fireActionPerformed(e);
            for (Scene scene : scenes) {
                scene.validate();
            }
        }
    }
}
