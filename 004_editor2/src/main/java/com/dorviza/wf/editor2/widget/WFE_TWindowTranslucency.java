/*
 * Reaches com.sun.awt.AWTUtilities only through reflection, so callers can use window translucency
 * where that class exists and get no effect where it does not. The static initializer looks both
 * classes up once. When the lookup fails, every method is a no-op, and the support check returns
 * false. Errors during a reflective call are printed and swallowed.
 */
package com.dorviza.wf.editor2.widget;

import java.awt.GraphicsConfiguration;
import java.awt.Window;
import java.lang.reflect.Method;

import javax.swing.JDialog;
import javax.swing.JFrame;

class WFE_TWindowTranslucency {

    /**
     * These are either both set or both null, so checking only the first is enough to use the
     * second.
     */
    private static final Class<?> sAWTUtilitiesClass;
    private static final Class<?> sTranslucencyClass;

    static {
        Class awtUtilitiesClass = null;
        Class translucencyClass = null;

        try {
            // Looked up by reflection so that the class also loads where com.sun.awt.AWTUtilities is absent.
            awtUtilitiesClass = Class.forName("com.sun.awt.AWTUtilities");
            translucencyClass = Class.forName("com.sun.awt.AWTUtilities$Translucency");
        } catch (Throwable e) {
            awtUtilitiesClass = null;
            translucencyClass = null;
        } finally {
            sAWTUtilitiesClass = awtUtilitiesClass;
            sTranslucencyClass = translucencyClass;
        }
    }

    /**
     * Both conditions must hold: the platform supports per-pixel translucency, and the given
     * configuration can show it.
     */
    public static boolean isPerpixelTranslucencySupported(GraphicsConfiguration aConfig) {
        boolean result = false;
        if (sAWTUtilitiesClass != null) {
            try {
                Object obj = sTranslucencyClass.getField("PERPIXEL_TRANSLUCENT").get(null);
                Method meth = sAWTUtilitiesClass.getMethod("isTranslucencySupported", new Class[] {sTranslucencyClass});
                boolean perplexelTranslucent = ((Boolean)meth.invoke(null, new Object[]{obj})).booleanValue();
                meth = sAWTUtilitiesClass.getMethod("isTranslucencyCapable", new Class[] {GraphicsConfiguration.class});
                boolean capable = ((Boolean)meth.invoke(null, new Object[]{aConfig})).booleanValue();
                result = perplexelTranslucent && capable;
            } catch (Throwable e) {
                // An error leaves the result false.
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Passes the value straight through; no range is checked here.
     */
    public static void setWindowOpacity(Window aWindow, float aOpacity) {
        if (sAWTUtilitiesClass != null) {
            try {
                Method meth = sAWTUtilitiesClass.getMethod("setWindowOpacity", new Class[] {Window.class, float.class});
                meth.invoke(null, new Object[]{aWindow, aOpacity});
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The client property is set before the reflective call, so it is already in place even if
     * that call fails.
     */
    public static void setWindowOpaque(Window aWindow, boolean aOpaque) {
        if (sAWTUtilitiesClass != null) {
            try {
                Method meth = sAWTUtilitiesClass.getMethod("setWindowOpaque", new Class[] {Window.class, boolean.class});
                // Background dragging on the Mac follows the opacity setting.
                if (aWindow instanceof JDialog)
                    ((JDialog) aWindow).getRootPane().putClientProperty("apple.awt.draggableWindowBackground", Boolean.valueOf(aOpaque));
                else if (aWindow instanceof JFrame)
                    ((JFrame) aWindow).getRootPane().putClientProperty("apple.awt.draggableWindowBackground", Boolean.valueOf(aOpaque));
                meth.invoke(null, new Object[]{aWindow, aOpaque});
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
}
