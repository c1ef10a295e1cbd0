/*
 * Repaints a component whenever the active or focus state of its window changes. On Mac OS X it
 * listens to the component's "Frame.active" property. Elsewhere an ancestor listener attaches a
 * focus listener to whichever window contains the component and detaches it on removal. The window
 * holds only a weak delegate, while AncestorHandler holds the real WindowFocusHandler strongly.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;

import javax.swing.FocusManager;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

public class BG_TRepainter
{
    public static void repaintComponentOnWindowFocusChanges(JComponent inComponent)
    {
        if (BG_TSystem.MAC_OS_X) {

            inComponent.addPropertyChangeListener("Frame.active", new ActiveChangedHandler(inComponent));

        } else {

            // The two handlers are created once per call, so calling this twice on one component
            // registers two sets of listeners.
            WindowFocusHandler windowFocusHandler = new WindowFocusHandler(inComponent);
            AncestorHandler ancestorHandler = new AncestorHandler(windowFocusHandler);
            inComponent.addAncestorListener(ancestorHandler);
        }
    }

    private static class ActiveChangedHandler implements PropertyChangeListener
    {
        private JComponent mComponent;

        public ActiveChangedHandler(JComponent inComponent)
        {
            mComponent = inComponent;
        }

        @Override
        public void propertyChange(PropertyChangeEvent evt)
        {
            mComponent.repaint();
        }
    }

    private static class WindowFocusHandler implements WindowFocusListener
    {
        JComponent mComponent;

        public WindowFocusHandler(JComponent inComponent)
        {
            mComponent = inComponent;
        }

        @Override
        public void windowGainedFocus(WindowEvent e)
        {
            mComponent.repaint();
        }

        @Override
        public void windowLostFocus(WindowEvent e)
        {
            mComponent.repaint();
        }
    }

    private static class AncestorHandler implements AncestorListener
    {
        /**
         * This strong reference keeps the WindowFocusHandler alive for as long as the component
         * holds this AncestorHandler. Without it the weak reference would be the only one, and
         * repaints could stop once it is collected.
         */
        WindowFocusListener mListener;
        /**
         * The window gets this weak wrapper, so the window alone does not keep the handler
         * reachable.
         */
        WeakWindowFocusDelegate mWeakListener;

        public AncestorHandler(WindowFocusListener inListener)
        {
            mListener = inListener;
            mWeakListener = new WeakWindowFocusDelegate(inListener);
        }

        @Override
        public void ancestorAdded(AncestorEvent event)
        {
            Window window = SwingUtilities.getWindowAncestor(event.getComponent());
            if (window != null) {
                // Removing first stops duplicate registration when the component is added to the
                // same window again.
                window.removeWindowFocusListener(mWeakListener);
                window.addWindowFocusListener(mWeakListener);

                // Notify component in sync with current state of the focused window
                Window focusedWindow = FocusManager.getCurrentManager().getFocusedWindow();
                // The component is told the window's focus state right away, so it does not wait
                // for the next focus change to paint correctly.
                if (window == focusedWindow) {
                    mWeakListener.windowGainedFocus(new WindowEvent(window, WindowEvent.WINDOW_GAINED_FOCUS));
                } else {
                    mWeakListener.windowLostFocus(new WindowEvent(window, WindowEvent.WINDOW_LOST_FOCUS));
                }
            }
        }

        @Override
        public void ancestorMoved(AncestorEvent event) {}

        @Override
        public void ancestorRemoved(AncestorEvent event)
        {
            // Only a window that can still be found as the ancestor has the delegate removed.
            Window window = SwingUtilities.getWindowAncestor(event.getComponent());
            if (window != null) {
                window.removeWindowFocusListener(mWeakListener);
            }
        }

        // ### Private nested classes ###

        private class WeakWindowFocusDelegate implements WindowFocusListener
        {
            WeakReference<WindowFocusListener> mDelegate;

            public WeakWindowFocusDelegate(WindowFocusListener inDelegate)
            {
                mDelegate = new WeakReference<WindowFocusListener>(inDelegate);
            }

            public void windowGainedFocus(WindowEvent e)
            {
                // Once the referenced handler has been collected, events are ignored.
                if (mDelegate.get() != null) {
                    mDelegate.get().windowGainedFocus(e);
                }
            }

            public void windowLostFocus(WindowEvent e)
            {
                if (mDelegate.get() != null) {
                    mDelegate.get().windowLostFocus(e);
                }
            }
        }
    }
}
