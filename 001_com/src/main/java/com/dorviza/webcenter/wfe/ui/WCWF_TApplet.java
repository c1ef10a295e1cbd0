/*
 * Swing applet that hosts the workflow view. Each start schedules work on the event thread: it
 * reads applet parameters into a new actions object, builds the view with a context backed by this
 * applet, and adds it to the applet. If localization keys are not loaded yet, it fetches them from
 * the server before asking the view to load its XML. stop and destroy pass through to the view,
 * and painting goes through an offscreen buffer that is rebuilt whenever the applet size changes.
 */
package com.dorviza.webcenter.wfe.ui;

import com.dorviza.webcenter.wfe.shared.Loc;
import com.dorviza.webcenter.wfe.ui.list.WCWF_IActionsAsyncDelegate;
import com.dorviza.webcenter.wfe.ui.list.WCWF_TActions;
import com.dorviza.webcenter.wfe.ui.wfeditor.WCWF_TWCWorkflowHandler;
import com.dorviza.wf.ui.WCWF_TApplicationHandler;

import java.applet.AppletContext;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Hashtable;

import javax.swing.JApplet;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import netscape.javascript.JSObject;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.openide.util.Exceptions;

public class WCWF_TApplet extends JApplet implements WCWF_IURLOpener {

    private Image offScreenImage; // buffer image used while drawing image

    private Dimension offScreenSize; // dimension of the offscreen image

    private Graphics offScreenGraphics; // offscreen graphics  

    WCWF_TWCWorkflowHandler wfh;
    WCWFE_TView iView;
    boolean iRequestForZoomToFit = false;
    boolean iInitOnStart = false;

    /** 
     * Load applet parameters into a new actions object
     */
    protected WCWF_TActions loadAppletParameters() {
        WCWF_TActions actions = new WCWF_TActions();

        //loading of applet params
        // -- server url
        String at = getParameter("ServerURL");

        // With no ServerURL parameter, the applet code base is used. A malformed URL is caught and
        // printed, and this method leaves sServerURL unset.
        try {
            if (at == null) {
                System.out.println("###################");
                System.out.println("CODE BASE: " + getCodeBase());
                System.out.println("###################");
                actions.sServerURL = getCodeBase();

            } else {
                actions.sServerURL = new URL(at);
            }
            System.out.println("SETTING SERVER URL TO " + actions.sServerURL);
            System.out.println("Version 4");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // -- load actual setup
        at = getParameter("taskid");
        // A taskid selects feedback mode with sID set to the task id, plus an optional tasktypeid.
        // Failing that, a tasktypeid alone selects setup mode with sID set to it. With neither
        // parameter, sMode and sID keep their values from construction.
        if (at != null) {
            if (at != null) {
                actions.sID = at;
                actions.sMode = WCWF_TActions.sFeedbackMode;// feedback mode
                at = getParameter("tasktypeid");
                if (at != null) {
                    actions.sTaskTypeID = at;
                }
            }
        } else {
            at = getParameter("tasktypeid");
            if (at != null) {
                actions.sID = at;
                actions.sMode = WCWF_TActions.sSetupMode;// setup mode
            }
        }

        // -- load session settings
        at = getParameter("sessionid");
        // Starts as true and is cleared only while a session is being opened from credentials. It
        // stays false if OpenSession.jsp fails with a JDOMException or WCWF_EException.
        actions.sSessionMode = true;
        if (at != null) {
            actions.sSessionID = at;
        } else {
            at = getParameter("username");
            // With neither sessionid nor username, only an error is printed; sSessionMode stays
            // true and sSessionID stays null.
            if (at != null) {
                actions.sUsername = at;
                at = getParameter("password");
                actions.sPassword = at;

                // -- create new sessionID for later use
                actions.sSessionMode = false;

                try {
                    Hashtable<String, Object> params2 = new Hashtable<String, Object>();
                    params2.put("autoexpire", "1");
                    // Runs after the username and password are stored on actions, and asks for a
                    // new session with autoexpire=1. The session id is taken from the "sessionID"
                    // child of the reply root.
                    Document doc = actions.getURLDocument("OpenSession.jsp", params2);
                    actions.sSessionID = doc.getRootElement().getChildText("sessionID");
                    actions.sSessionMode = true;
                } catch (JDOMException ie) {
                    ie.printStackTrace();
                } catch (WCWF_EException ie) {
                    ie.printStackTrace();
                }

            } else
                System.err.println("BADBADBAD we don't have a session...");
        }

        //misc params
        at = getParameter("autorefresh");
        // Each flag below is true only for the exact value "1". An absent parameter leaves the
        // default in place.
        if (at != null)
            actions.sAutoRefresh = at.equals("1");

        at = getParameter("debug");
        if (at != null)
            actions.sDebug = at.equals("1");

        at = getParameter("template");
        if (at != null)
            actions.sIsTemplate = at.equals("1");
        at = getParameter("project");
        if (at != null)
            actions.sProjectID = at;
        at = getParameter("userlang");
        if (at != null)
            actions.sUserLang = at;
        at = getParameter("canedit");
        if (at != null)
            actions.sEdit = at.equals("1");

        at = getParameter("mastertask");
        if (at != null)
            actions.sMasterTask = at;
        at = getParameter("startstatus");
        if (at != null)
            actions.sStartStatus = at;
        at = getParameter("userlang");
        if (at != null)
            actions.sUserLang = at;

        // Any mode other than setup prints FeedbackMode, including when neither taskid nor
        // tasktypeid was given.
        System.out.println("Mode: " + (actions.sMode == WCWF_TActions.sSetupMode ? "SetupMode" : "FeedbackMode"));
        System.out.println("ID: " + actions.sID);

        return actions;

    }

    @Override
    public void openURL(URL url, boolean newPage) {
        AppletContext appletContext = getAppletContext();
        // "_blank" opens a new window, and "_top" replaces the whole page, frames included.
        appletContext.showDocument(url, newPage ? "_blank" : "_top");
    }

    public boolean isDirty() {
        // Needs iView, which is set only after the start-up runnable has run on the event thread.
        return iView.isDirty();
    }

    public void saveWorkflow() {
        // doPrivileged runs the save with this code's own permissions, whatever the permissions of
        // the calling frames on the stack.
        AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                iView.saveWorkflow();
                return "";
            }
        });
    }

    public boolean clearWorkflow() {
        return AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
            @Override
            public Boolean run() {
                // Returns true when the view's clearWorkflow returns null.
                return iView.clearWorkflow() == null;
            }
        });
    }

    public void sizeToFit() {
        // Does nothing until the view exists, so resize calls that come in earlier are ignored.
        if (iView != null) {
            iView.sizeToFit();
        }
    }

    @Override
    public void init() {
        try {
            // Only the look and feel is set here. Any failure is printed and the default look
            // stays; the view itself is built in start.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (ClassNotFoundException ex) {
            Exceptions.printStackTrace(ex);
        } catch (InstantiationException ex) {
            Exceptions.printStackTrace(ex);
        } catch (IllegalAccessException ex) {
            Exceptions.printStackTrace(ex);
        } catch (UnsupportedLookAndFeelException ex) {
            Exceptions.printStackTrace(ex);
        }
    }

    public void launchJavaScript(String script) {
        JSObject win = (JSObject) getAppletContext();
        win.eval("toggleFullScreen()");
    }

    private void initView(final WCWF_TActions actions) throws WCWF_EException {
        // When localization is not loaded, the draw is delayed until DownloadLocKeys.jsp has been
        // fetched and passed to Loc.initialize. Fetch errors and initialization errors are both
        // reported through iView.
        if (!Loc.loaded()) {
            actions.getURLDocumentAsync("DownloadLocKeys.jsp", new WCWF_IActionsAsyncDelegate() {

                @Override
                public void error(Exception ex) {
                    ex.printStackTrace();
                    iView.reportException(ex);
                }

                @Override
                public void documentFetched(Document doc) {
                    try {
                        Loc.initialize(doc);
                        drawView(actions);
                    } catch (Exception ex) {
                        // The caught exception is replaced by a fixed message, so its own details
                        // are not shown to the user.
                        iView.reportException(new Exception("Cannot load the localizations.... Please refresh"));
                    }

                }
            });
        } else {
            drawView(actions);
        }
    }

    private void drawView(WCWF_TActions actions) {
        // Moves setXML onto the Swing event thread, whichever thread calls this, including the
        // async fetch callback.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                iView.setXML();
            }
        });
    }

    public void doStart() {
        try {
            // All set-up runs later on the event thread. The outer catch covers only the
            // scheduling, and a failure inside the runnable is printed and may leave iView null.
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    try {
                        final WCWF_TActions actions = loadAppletParameters();
                        iView = new WCWFE_TView(new WCWF_IViewContext() {

                            // Built the first time it is needed, once per context, from the same
                            // actions read from the parameters. getActions goes through it.
                            WCWF_TApplicationHandler iHandler = null;

                            public WCWF_IURLOpener getURLOpener() {
                                return WCWF_TApplet.this;
                            }

                            @Override
                            public void launchJavaScript(String script) {
                                WCWF_TApplet.this.launchJavaScript(script);
                            }

                            public WCWF_TApplicationHandler getApplicationHandler() {
                                if (iHandler == null) {
                                    iHandler = new WCWF_TApplicationHandler(actions);
                                }
                                return iHandler;
                            }

                            @Override
                            public WCWF_TActions getActions() {
                                return getApplicationHandler().iActions;
                            }
                        });
                        // The view is assigned and added before initView, because the async error
                        // callbacks report through iView.
                        WCWF_TApplet.this.add(iView);
                        initView(actions);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            System.err.println("doStart didn't complete successfully");
            e.printStackTrace();
        }
    }

    /* (non-Javadoc)
     * @see java.applet.Applet#start()
     */
    @Override
    public void start() {
        super.start();
        // Each call runs doStart, which builds and adds a new view.
        doStart();
    }

    /* (non-Javadoc)
     * @see java.applet.Applet#stop()
     */
    @Override
    public void stop() {
        // Needs iView set by the start-up runnable, or this throws NullPointerException.
        iView.stop();
        super.stop();
    }

    /* (non-Javadoc)
     * @see java.applet.Applet#destroy()
     */
    @Override
    public void destroy() {
        iView.stop();
        // Drops the view reference once the view has been stopped.
        iView = null;

        super.destroy();
    }

    /* (non-Javadoc)
     * @see java.awt.Component#resize(int, int)
     */
    @Override
    public void resize(int width, int height) {
        super.resize(width, height);
        // Fits the view to the new size once the applet has been resized.
        sizeToFit();
    }

    /** 
     * Paint the applet image
     */
    @Override
    public void paint(Graphics g) {
        Dimension d = size();

        // The buffer is made on the first paint and again whenever the size changes. The null test
        // comes first, so offScreenSize is not read before it is set.
        if ((offScreenImage == null) || (d.width != offScreenSize.width) || (d.height != offScreenSize.height)) {
            offScreenImage = createImage(d.width, d.height);
            offScreenSize = d;
            offScreenGraphics = offScreenImage.getGraphics();
        }

        offScreenGraphics.clearRect(0, 0, d.width, d.height);
        // Components are drawn into the buffer and then copied to the screen in a single
        // drawImage.
        super.paint(offScreenGraphics);
        g.drawImage(offScreenImage, 0, 0, null);
        // A pending zoom-to-fit request is used up by the first paint that sees it.
        if (iRequestForZoomToFit) {
            iRequestForZoomToFit = false;
            iView.sizeToFit();
        }

    }

    /** 
     * Update the image, this method is called by the system when a
     * repaint() request is processed.
     */
    @Override
    final public synchronized void update(Graphics g) {
        System.out.println("Update GUI");
        Dimension d = size();

        // Uses the same rebuild rule as paint, so the buffer matches the current size before paint
        // is called.
        if (offScreenImage == null || d.width != offScreenSize.width || d.height != offScreenSize.height) {
            offScreenImage = createImage(d.width, d.height);
            offScreenSize = d;
            offScreenGraphics = offScreenImage.getGraphics();
        }

        offScreenGraphics.clearRect(0, 0, d.width, d.height);
        paint(offScreenGraphics);
        g.drawImage(offScreenImage, 0, 0, null);

    }
}
