/*
 * Calls the com.sun.awt.AWTUtilities translucency methods through reflection, so the code builds
 * and runs where that class is absent. The static initializer looks up the class and its nested
 * Translucency type once. If either lookup fails, both stay null, every method does nothing and
 * the support query returns false. Errors during a reflective call are printed and swallowed.
 */
package com.dorviza.wf.editor2.widget;

import java.awt.GraphicsConfiguration;
import java.awt.Window;
import java.lang.reflect.Method;

import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * Utility class that allows us to use some AWTUtilities functions without having an import statement.
 *
 */
class WFE_TWindowTranslucency {

    private static final Class<?> sAWTUtilitiesClass;
    private static final Class<?> sTranslucencyClass;

    static {
        // Temporaries are used because the static final fields must be assigned exactly once, and
        // the finally block does that on both the success and the failure path.
        Class<?> tempAWTUtilitiesClass = null;
        Class<?> tempTranslucencyClass = null;
        try {
            tempAWTUtilitiesClass = Class.forName("com.sun.awt.AWTUtilities");
            tempTranslucencyClass = Class.forName("com.sun.awt.AWTUtilities$Translucency");
        } catch (Throwable t) {
            tempAWTUtilitiesClass = null;
            tempTranslucencyClass = null;
        } finally {
            sAWTUtilitiesClass = tempAWTUtilitiesClass;
            sTranslucencyClass = tempTranslucencyClass;
        }
    }

    /**
     * Returns true only when per-pixel translucency is supported and the given configuration is
     * capable of it. Any reflective failure leaves the result false.
     */
    public static boolean isPerpixelTranslucencySupported(GraphicsConfiguration gc) {
        boolean retval = false;

        if (sAWTUtilitiesClass != null) {
            try {
                // reflective call of AWTUtilities.isTranslucencySupported with PERPIXEL_TRANSLUCENT
                Object perpixelConstant = sTranslucencyClass.getField("PERPIXEL_TRANSLUCENT").get(null);
                Method m = sAWTUtilitiesClass.getMethod("isTranslucencySupported", sTranslucencyClass);
                boolean translucencySupported = (Boolean) m.invoke(null, perpixelConstant);

                // reflective call of AWTUtilities.isTranslucencyCapable for the given configuration
                m = sAWTUtilitiesClass.getMethod("isTranslucencyCapable", GraphicsConfiguration.class);
                boolean translucencyCapable = (Boolean) m.invoke(null, gc);

                retval = translucencySupported && translucencyCapable;

            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        return retval;
    }

    public static void setWindowOpacity(Window window, float opacity) {
        if (sAWTUtilitiesClass != null) {
            try {
                // reflective call of AWTUtilities.setWindowOpacity
                Method m = sAWTUtilitiesClass.getMethod("setWindowOpacity", Window.class, float.class);
                m.invoke(null, window, opacity);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    public static void setWindowOpaque(Window window, boolean opaque) {
        if (sAWTUtilitiesClass != null) {
            try {
                // reflective call of AWTUtilities.setWindowOpaque
                Method m = sAWTUtilitiesClass.getMethod("setWindowOpaque", Window.class, boolean.class);
                // JDialog and JFrame root panes also get the apple.awt.draggableWindowBackground
                // property set to the opaque flag. Other windows receive only the reflective call.
                if (window instanceof JDialog) {
                    ((JDialog) window).getRootPane().putClientProperty("apple.awt.draggableWindowBackground", opaque);
                } else if (window instanceof JFrame) {
                    ((JFrame) window).getRootPane().putClientProperty("apple.awt.draggableWindowBackground", opaque);
                }

                m.invoke(null, window, opaque);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }
}
