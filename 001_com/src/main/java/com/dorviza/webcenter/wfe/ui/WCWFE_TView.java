/*
 * Builds a Swing panel that hosts a workflow graph editor and, depending on the mode in the shared
 * actions object, either edits a task type's workflow next to a ticket browser or shows a running
 * task's workflow read-only with live progress. Construction builds the layout: getLeftComponent
 * creates the workflow handler before getToolbar asks it for its zoom and delete actions. A later
 * call to setXML starts the load. fetchXMLAsync downloads the definition,
 * handleReceivedWorkflowXML keeps it, refreshAllInformation loads the task types it needs on a
 * background thread, and doUpdateUI hands the definition to the handler on the event thread. That
 * step also starts the session keep-alive and, in feedback mode, the report polling loop in
 * setFeedback and handleWFReport, which drives the hold, resume and cancel buttons. stop() sets
 * the destroyed flag, which every timer callback checks so nothing restarts after teardown.
 */
package com.dorviza.webcenter.wfe.ui;

import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TResizeGripper;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSplitPane;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.dorviza.webcenter.wfe.shared.Loc;
import com.dorviza.webcenter.wfe.ui.list.WCWF_IActionsAsyncDelegate;
import com.dorviza.webcenter.wfe.ui.list.WCWF_TActions;
import com.dorviza.webcenter.wfe.ui.list.WCWF_TTicketBrowserPanel;
import com.dorviza.webcenter.wfe.ui.list.WCWF_TTicketMonitor;
import com.dorviza.webcenter.wfe.ui.webcenter.WCWF_TTaskTypeStatusWrapper;
import com.dorviza.webcenter.wfe.ui.webcenter.WCWF_TTaskTypeViewWrapper;
import com.dorviza.webcenter.wfe.ui.wfeditor.WCWF_TDesktopWFImageProvider;
import com.dorviza.webcenter.wfe.ui.wfeditor.WCWF_TDesktopWFLocalizer;
import com.dorviza.webcenter.wfe.ui.wfeditor.WCWF_TWCWorkflowHandler;
import com.dorviza.wf.editor2.WFE_TWorkflowHandler;
import com.dorviza.wf.ui.WCWF_TApplication;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Line2D;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.openide.util.Exceptions;

/**
 * The panel is the error reporter for its own workflow handler (set in getLeftComponent), so
 * handler errors go through reportException like the panel's own errors.
 */
public class WCWFE_TView extends javax.swing.JPanel implements WCWF_IErrorReporter {

    /**
     * Created in getLeftComponent during construction. The toolbar, save, clear, state-change and
     * feedback code all depend on it, so it must exist before getToolbar runs.
     */
    WCWF_TWCWorkflowHandler iWFHandler;
    /**
     * A minimal jPDL 3.2 process definition with one start state, one end state and empty
     * resources and layout. It is used when the download fails or returns an error document, and
     * as the upload body of ResetAction.
     */
    static String sDefaultXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><bswf:process-definition xmlns:bswf=\"urn:jbpm.org:jpdl-3.2\"><start-state name=\"InputCondition_1\"></start-state><end-state name=\"00001_0000000003_3\" /><resources/><layout/></bswf:process-definition>";
    /**
     * Filled lazily by getIDParams and then reused by every request. clearWorkflow and
     * changeWorkflowState copy it before adding keys. fetchXMLAsync puts "debug" straight into it,
     * so that key then travels with every later request too.
     */
    Hashtable<String, Object> iIDParams;
    /**
     * iRefresh polls the workflow report in feedback mode and iSessionAlive pings the server. Each
     * is created at most once while non-null, and is nulled again by stop() or by its own
     * observer.
     */
    WCWF_TRefreshThread iRefresh, iSessionAlive;
    /**
     * Serialized form of the last report whose tokens were applied, with the evnr and paused
     * attributes stripped. handleWFReport compares against it to skip repeated identical reports.
     */
    String latestFeedback;
    private final Object iReportLock = new Object();
    WCWF_IViewContext iContext;
    /**
     * These items are kept in fields so setXML can relocalize them and setStateButtonsAndLabel can
     * enable them. hold, resume and cancel exist only in feedback mode with edit rights, and
     * reload always exists once the toolbar is built.
     */
    ToolbarItem iMinMaxIcon, hold, resume, cancel, reload;
    /**
     * isMax mirrors the maximize toggle that FullScreenAction flips. It is tracked only here, not
     * read back from the page.
     */
    boolean isMax = false, tasksFetched = false;
    WCWF_TTicketBrowserPanel iTicketBrowser;
    /**
     * Set by stop(). setFeedback, both timer observers and reportException check it, so no further
     * polling starts and no login redirect opens after teardown.
     */
    boolean destroyed = false;
    StateLabel stateLabel;
    /**
     * Filled by handleReceivedWorkflowXML, consumed by refreshAllInformation and doUpdateUI, and
     * reset to null at the start of each fetchXMLAsync.
     */
    String workflowDefinition;
    Vector<String> initialTaskTypesInWorkflowDefinition;
    /**
     * Makes doUpdateUI hand the definition to the handler once per fetch. fetchXMLAsync clears it,
     * and the first event-thread run of doUpdateUI sets it.
     */
    boolean wfIsSet = false;
    /**
     * Created lazily by updateLoadingStatus and hidden and nulled by removeLoadingDialog. Both
     * fields are replaced together whenever a new dialog is made.
     */
    WCWF_TProgressDialog progressDialog = null;
    WCWF_TProgressMonitor progressMonitor = null;
    /**
     * Intervals passed to WCWF_TRefreshThread for report polling and session keep-alive. 10 * 60 *
     * 1000 works out to 600000, forty times the 15000 used for polling.
     */
    int refreshTimer = 15000, sessionTimer = 10 * 60 * 1000;

    /**
     * The locale and the five translation databases are registered before drawView, because
     * building the toolbar already calls Loc.translate for its captions and tooltips.
     */
    public WCWFE_TView(WCWF_IViewContext context) {
        super(new GridBagLayout());
        String lang = context.getActions().sUserLang;
        Loc.setLocale(new Locale(lang));
        Loc.addDatabase("wcwf");
        Loc.addDatabase("wfeditor");
        Loc.addDatabase("tgf");
        Loc.addDatabase("wfui");
        Loc.addDatabase("templates");
        setBorder(null);

        iContext = context;
        // UIManager defaults apply to the whole application, so every text area created after this
        // point uses the label font, not only those inside this panel.
        UIManager.put("TextArea.font", UIManager.getFont("Label.font"));

        drawView();
    }

    /**
     * Any exception while building the editor or the ticket browser is printed and shown in a
     * message dialog. The panel may then be left without its content.
     */
    private void drawView() {
        try {
            setOpaque(true); //content panes must be opaque
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.weightx = 1.0;
            gbc.weighty = 1.0;
            gbc.gridy = 1;
            // A single component is added with both weights at 1 and fill BOTH, so it takes the
            // whole panel.
            gbc.fill = GridBagConstraints.BOTH;

            JPanel wfeditor = getLeftComponent();
            JComponent applet;
            // Mode 0 edits the workflow of a task type, mode 1 shows the workflow of a task.
            if (iContext.getActions().sMode == WCWF_TActions.sSetupMode) {
                // Only setup mode gets the ticket browser on the right. That also sets
                // iTicketBrowser, which doUpdateUI later checks before it calls initTasks.
                JPanel tools = getRightComponent();
                BG_TSplitPane split = new BG_TSplitPane(1, wfeditor, tools);
                // With weight 0.99, widening the window by 100 pixels gives 99 of them to the
                // editor and 1 to the ticket browser.
                split.setResizeWeight(0.99);
                applet = split;
            } else {
                applet = wfeditor;
            }

            System.out.println("Split content size: " + applet.getVisibleRect());

            add(applet, gbc);
        } catch (Exception ex) {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(this, ex.getMessage());
        }
    }

    /**
     * Lays items out in one GridBag row, and i is the column of the next item, so the order of the
     * add calls is the visual order. In setup mode with the save button shown, that gives: 0
     * maximize, 1 line, 2 save, 3 clear, 4 to 6 zoom, 7 line, 8 delete, 9 line, 10 reload and 11
     * the filler. iWFHandler must already exist, since the zoom and delete items take its actions.
     */
    private JComponent getToolbar() {
        JPanel toolbar = new JPanel(new GridBagLayout());
        toolbar.setBackground(Color.WHITE);
        int i = 0;
        iMinMaxIcon = new ToolbarItem(new FullScreenAction(), BG_TImageIcon.LoadImageFor("maximize-window"), Loc.translate("wfedit.toolbar.maximize"));
        // A popup trigger, usually the right button, on the maximize icon saves the workflow. Both
        // press and release are checked because platforms differ on which of the two events
        // reports isPopupTrigger.
        iMinMaxIcon.getToolbarIcon().addMouseListener(new MouseAdapter() {
            private void saveIfPopup(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    saveWorkflow();
                }
            }

            @Override
            public void mousePressed(MouseEvent e) {
                saveIfPopup(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                saveIfPopup(e);
            }
        });
        addItemToToolbar(toolbar, iMinMaxIcon, i++);
        addDashedLine(toolbar, i++);
        // Save and clear appear only when sShowSaveButton is set, and both use the same icon.
        if (iContext.getActions().sShowSaveButton) {
            addItemToToolbar(toolbar, new ToolbarItem(new SaveAction(), BG_TImageIcon.LoadImageFor("ticket_save_button"), Loc.translate("Save workflow")), i++);
            addItemToToolbar(toolbar, new ToolbarItem(new ClearAction(), BG_TImageIcon.LoadImageFor("ticket_save_button"), Loc.translate("Clear workflow")), i++);
        }
        addItemToToolbar(toolbar, new ToolbarItem(iWFHandler.getAction("WFHandler/ZoomIn"), BG_TImageIcon.LoadImageFor("zoom_in"), Loc.translate("tgf.tooltip.zoomin")), i++);
        addItemToToolbar(toolbar, new ToolbarItem(iWFHandler.getAction("WFHandler/ZoomOut"), BG_TImageIcon.LoadImageFor("zoom_out"), Loc.translate("tgf.tooltip.zoomout")), i++);
        addItemToToolbar(toolbar, new ToolbarItem(iWFHandler.getAction("WFHandler/ZoomFit"), BG_TImageIcon.LoadImageFor("zoom_to_fit"), Loc.translate("tgf.tooltip.zoomtofit")), i++);

        if (iContext.getActions().sMode == WCWF_TActions.sSetupMode) {
        	addDashedLine(toolbar, i++);
        	addItemToToolbar(toolbar, new ToolbarItem(iWFHandler.getDeleteAction(), BG_TImageIcon.LoadImageFor("delete_button"), Loc.translate("tgf.tooltip.delete")),i++);
        }
        
        // Feedback mode only. The state buttons need edit rights, but the state label is always
        // added. The initial call with all flags false disables the buttons and shows the stopped
        // or stopping text until the first report arrives.
        if (iContext.getActions().sMode == WCWF_TActions.sFeedbackMode) {
            if (iContext.getActions().sEdit) {
                addDashedLine(toolbar, i++);
                hold = new ToolbarItem(new HoldAction(), BG_TImageIcon.LoadImageFor("tool_hold"), Loc.translate("wfedit.toolbar.hold"));
                addItemToToolbar(toolbar, hold, i++);
                resume = new ToolbarItem(new ResumeAction(), BG_TImageIcon.LoadImageFor("tool_release"), Loc.translate("wfedit.toolbar.resume"));
                addItemToToolbar(toolbar, resume, i++);
                cancel = new ToolbarItem(new CancelAction(), BG_TImageIcon.LoadImageFor("tool_stop"), Loc.translate("wfedit.toolbar.cancel"));
                addItemToToolbar(toolbar, cancel, i++);
            }
            addDashedLine(toolbar, i++);
            stateLabel = new StateLabel();
            stateLabel.setBackground(Color.WHITE);
            addItemToToolbar(toolbar, stateLabel, i++);
            setStateButtonsAndLabel(false, false, false, null);
        }
        addDashedLine(toolbar, i++);
        reload = new ToolbarItem(new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                reloadResources();
            }
        }, BG_TImageIcon.LoadImageFor("reload"), Loc.translate("wfloading.reloadresources"));
        addItemToToolbar(toolbar, reload, i++);



        // The filler has weightx 1 and fills horizontally, so it takes the leftover width and
        // keeps the real items packed to the left.
        JPanel emptyPanel = new JPanel();
        emptyPanel.setBackground(Color.WHITE);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridx = i++;
        gbc.gridy = 0;
        toolbar.add(emptyPanel, gbc);
        return toolbar;

    }

    /**
     * Items keep their preferred size (no fill) and get 15 pixels of space on every side inside
     * their cell.
     */
    private void addItemToToolbar(JComponent root, JComponent toAdd, int x) {
        toAdd.setBackground(Color.WHITE);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = x;
        gbc.gridy = 0;
        gbc.insets = new Insets(15, 15, 15, 15);
        root.add(toAdd, gbc);
    }

    /**
     * The separator is the one item that fills vertically, so its dashed line scales with the row
     * height that the padded items set.
     */
    private void addDashedLine(JComponent root, int x) {
        DashedSeparator dashedLine = new DashedSeparator();
        dashedLine.setBackground(Color.WHITE);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.VERTICAL;
        gbc.gridx = x;
        gbc.gridy = 0;
        root.add(dashedLine, gbc);
    }

    // <editor-fold defaultstate="collapsed" desc="Workflow save controls">
    private void setStateButtonsAndLabel(boolean hold, boolean resume, boolean stop, String statusID) {
        if (iContext.getActions().sMode == WCWF_TActions.sFeedbackMode) {
            boolean showRealStatus = true;
            if (!hold && !resume && !stop) {
                if (iWFHandler.isStopping()) {
                    showRealStatus = false;
                    stateLabel.setStateText(Loc.translate("wfedit.toolbar.state.stopping"));
                } else {
                    stateLabel.setStateText(Loc.translate("wfedit.toolbar.state.stopped"));
                }
            } else if (!hold) {
                showRealStatus = false;
                stateLabel.setStateText(Loc.translate("wfedit.toolbar.state.hold"));
            } else if (!resume) {
                stateLabel.setStateText(Loc.translate("wfedit.toolbar.state.running"));
            }
            // If the report gave no status, the start status from the actions is used.
            if (statusID == null && iContext.getActions().sStartStatus != null) {
                statusID = iContext.getActions().sStartStatus;
            }
            if (showRealStatus) {
                if (statusID != null) {
                    String name = null;
                    // These two IDs map straight to fixed translation keys. Any other ID is looked
                    // up in the current task type's status list after getAllActions(false) has
                    // made sure the actions are loaded. If no wrapper matches, the label keeps its
                    // fixed text.
                    if (statusID.equals("00001_0000000004")) {
                        name = Loc.translate("wfstatus.wferror");
                    } else if (statusID.equals("00001_0000000005")) {
                        name = Loc.translate("wfstatus.wfcancel");
                    } else {
                        try {
                            iContext.getActions().getAllActions(false);
                            WCWF_TTaskTypeStatusWrapper wrapper = iContext.getActions().sCurrentTaskType.getStatusList().getStatusWrapper(statusID);
                            if (wrapper != null) {
                                name = wrapper.getName();
                            }
                        } catch (WCWF_EException e) {
                            reportException(e);
                        }
                    }
                    if (name != null) {
                        stateLabel.setStateText(name);
                    }
                }
            }
            // The buttons exist only with edit rights, which matches the condition in getToolbar.
            if (iContext.getActions().sEdit) {
                this.hold.setEnabled(hold);
                this.resume.setEnabled(resume);
                cancel.setEnabled(stop);
            }
        }
    }

    /**
     * Reads 4096-byte chunks until read returns -1 and converts each chunk with the platform
     * default charset. The stream is left open for the caller to close.
     */
    public static String slurp(final InputStream is)
            throws IOException {
        final StringBuilder out = new StringBuilder();
        final byte[] b = new byte[4096];
        for (int n; (n = is.read(b)) != -1;) {
            out.append(new String(b, 0, n));
        }
        return out.toString();
    }

    public boolean isDirty() {
        return iWFHandler.isDirty();
    }

    /**
     * Runs the handler's zoom-to-fit action with a synthetic event. Before the handler exists it
     * only logs.
     */
    public void sizeToFit() {
        System.out.println("Zoom to fit");
        if (iWFHandler != null) {
            iWFHandler.getAction("WFHandler/ZoomFit").actionPerformed(new ActionEvent(this, 0, "manual"));
        }
    }

    /**
     * Serializes the editor content with the "bswf" prefix and posts it to UploadWorkflowXML.jsp
     * with the ID parameter. The reply is parsed with external entities turned off. An "error"
     * root is turned into a WCWF_EException and shown through the catch below. Otherwise the root
     * text must equal sID, and only then is the dirty flag cleared.
     */
    public void saveWorkflow() {
        try {
            String wfDefSnapshot = iWFHandler.getWorkflowDefinition("bswf");
            System.out.println(wfDefSnapshot);
            URL u = iContext.getActions().getURL("UploadWorkflowXML.jsp", getIDParams());
            String response = WCWF_THTTPUtls.postData(u, wfDefSnapshot);
            System.out.println("Response: " + response);
            SAXBuilder builder = new SAXBuilder();
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document report = builder.build(new StringReader(response));
            if (report.getRootElement().getName().equals("error")) {
                System.out.println(response);
                throw new WCWF_EException(report);
            } else if (!response.equalsIgnoreCase("")) {
                String tid = report.getRootElement().getText();
                String message;
                if (tid.equals(iContext.getActions().sID)) {
                    message = "Workflow definition is saved";
                    iWFHandler.setDirty(false);
                } else {
                    message = "POST went OK, no errors, but the task_type_id is not the same. (known id:" + iContext.getActions().sID + " and returned ID: )" + tid;
                }
                JOptionPane.showMessageDialog(this, message);
            }
        } catch (Throwable ex) {
            Exceptions.printStackTrace(ex);
            JOptionPane.showMessageDialog(this, ex.getMessage());
        }

    }

    /**
     * Asks for confirmation and then sends a GET with "clear"="1" added to a copy of the ID
     * parameters, so the flag never reaches the cached table. It returns null on success, the
     * error or ID-mismatch message on failure, or "Cancelled by user". Only non-null messages from
     * an actual request are shown in a dialog.
     */
    public String clearWorkflow() {
        int sure = JOptionPane.showConfirmDialog(this, "Are you sure you want to reset this workflow?", "Reset workflow", JOptionPane.YES_NO_OPTION);
        String message = null;
        if (JOptionPane.YES_OPTION == sure) {
            try {
                Hashtable params = new Hashtable(getIDParams());
                params.put("clear", "1");
                URL u = iContext.getActions().getURL("UploadWorkflowXML.jsp", params);
                String response = WCWF_THTTPUtls.getData(u);
                SAXBuilder builder = new SAXBuilder();
                builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                Document report = builder.build(new StringReader(response));
                if (report.getRootElement().getName().equals("error")) {
                    System.out.println(response);
                    throw new WCWF_EException(report);
                } else if (!response.equalsIgnoreCase("")) {
                    String tid = report.getRootElement().getText();
                    if (tid.equals(iContext.getActions().sID)) {
                        iWFHandler.setDirty(false);
                    } else {
                        message = "POST went OK, no errors, but the task_type_id is not the same. (known id:" + iContext.getActions().sID + " and returned ID: )" + tid;
                    }
                }

            } catch (Throwable ex) {
                message = ex.getMessage();
            }

            if (message != null) {
                JOptionPane.showMessageDialog(this, message);
            }
        } else {
            message = "Cancelled by user";
        }
        return message;
    }

    /**
     * The actions below send 1 for cancel, 2 for hold and 3 for resume. setFeedback always runs
     * afterwards, even after a failure, so the next report resets the buttons and label to the
     * server's actual state. The return value is null on success, otherwise the shown message.
     */
    public String changeWorkflowState(int state) {
        String message = null;
        try {
            Hashtable<String, Object> params = new Hashtable<String, Object>(getIDParams());
            params.put("state", Integer.toString(state));
            params.put("action", "updatewfstate");
            URL u = iContext.getActions().getURL("GetWFActions.jsp", params);
            String response = WCWF_THTTPUtls.getData(u);
            SAXBuilder builder = new SAXBuilder();
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document report = builder.build(new StringReader(response));
            if (report.getRootElement().getName().equals("error")) {

                System.out.println(response);
                throw new WCWF_EException(report);
            }
        } catch (Throwable ex) {
            message = ex.getMessage();
        }
        if (message != null) {
            JOptionPane.showMessageDialog(this, message);
        }
        try {
            setFeedback();
        } catch (WCWF_EException e) {
            e.printStackTrace();
            reportException(e);
        }
        return message;
    }

    /**
     * Delegates to sizeToFit. The action event is not read.
     */
    private class ZoomToFitAction extends AbstractAction {

        public void actionPerformed(ActionEvent ae) {
            sizeToFit();
        }
    }

    /**
     * Swaps the icon, tooltip and caption between maximize and minimize and flips isMax. The same
     * "fullscreen" command goes to the page in both directions.
     */
    private class FullScreenAction extends AbstractAction {

        public void actionPerformed(ActionEvent e) {
            if (isMax) {
                isMax = false;
                iMinMaxIcon.getToolbarIcon().setIcon(BG_TImageIcon.LoadImageFor("maximize-window"));
                String maximize = Loc.translate("wfedit.toolbar.maximize");
                iMinMaxIcon.getToolbarIcon().setToolTipText(maximize);
                iMinMaxIcon.getLabel().setText(maximize);
            } else {
                isMax = true;
                iMinMaxIcon.getToolbarIcon().setIcon(BG_TImageIcon.LoadImageFor("minimize-window"));
                String minimize = Loc.translate("wfedit.toolbar.minimize");
                iMinMaxIcon.getToolbarIcon().setToolTipText(minimize);
                iMinMaxIcon.getLabel().setText(minimize);
            }
            iContext.launchJavaScript("fullscreen");
        }
    }
    // </editor-fold>

    private class SaveAction extends AbstractAction {

        public void actionPerformed(ActionEvent ae) {
            saveWorkflow();
        }
    }

    private class ClearAction extends AbstractAction {

        public void actionPerformed(ActionEvent ae) {
            clearWorkflow();
        }
    }

    /**
     * After confirmation, the handler is marked stopping before the request. That makes the label
     * show stopping with every button disabled, and handleWFReport keeps it that way until a
     * report says the workflow is finished.
     */
    private class CancelAction extends AbstractAction {

        public void actionPerformed(ActionEvent ae) {
            int sure = JOptionPane.showConfirmDialog(WCWFE_TView.this, Loc.translate("wfedit.state.cancelmessage"), Loc.translate("wfedit.state.canceltitle"), JOptionPane.YES_NO_OPTION);
            if (sure == JOptionPane.YES_OPTION) {
                iWFHandler.setStopping(true);
                setStateButtonsAndLabel(false, false, false, null);
                changeWorkflowState(1);
            }
        }
    }

    /**
     * Disabling hold at once stops a second click while the request runs. The report that
     * changeWorkflowState fetches afterwards sets the button states again.
     */
    private class HoldAction extends AbstractAction {

        public void actionPerformed(ActionEvent ae) {
            hold.setEnabled(false);
            changeWorkflowState(2);
        }
    }

    private class ResumeAction extends AbstractAction {

        public void actionPerformed(ActionEvent ae) {
            resume.setEnabled(false);
            changeWorkflowState(3);
        }
    }

    /**
     * Shows the handler's dirty flag as the dialog message.
     */
    private class DirtyAction extends AbstractAction {

        public void actionPerformed(ActionEvent ae) {
            JOptionPane.showMessageDialog(WCWFE_TView.this, iWFHandler.isDirty());
        }
    }

    /**
     * The single key is "tasktypeid" in setup mode and "taskid" otherwise, both with sID as value.
     * Because the table is cached on first use, the key is fixed by the mode at that moment.
     */
    private Hashtable<String, Object> getIDParams() {
        if (iIDParams == null) {
            iIDParams = new Hashtable<String, Object>();

            iIDParams.put(iContext.getActions().sMode == WCWF_TActions.sSetupMode ? "tasktypeid" : "taskid", iContext.getActions().sID);
        }
        return iIDParams;
    }

    /**
     * Posts the current definition to SetWorkflowXML.jsp and loads any non-empty reply into the
     * editor. Failures are only logged, with no dialog.
     */
    private class LaunchAction extends AbstractAction {

        public void actionPerformed(ActionEvent ae) {
            try {
                String wfDefSnapshot = iWFHandler.getWorkflowDefinition("bswf");
                URL u = iContext.getActions().getURL("SetWorkflowXML.jsp", getIDParams());
                String response = WCWF_THTTPUtls.postData(u, wfDefSnapshot);
                if (!response.equalsIgnoreCase("")) {
                    // Set the new XML.
                    iWFHandler.setWorkflowDefinition(response);
                }
            } catch (Throwable ex) {
                Exceptions.printStackTrace(ex);
            }
        }
    }

    private class LoadFeedbackAction extends AbstractAction {

        public void actionPerformed(ActionEvent ae) {
            try {
                setFeedback();
            } catch (WCWF_EException e) {
                e.printStackTrace();
                reportException(e);
            }
        }
    }

    /**
     * Public entry point for polling the workflow report once. Errors go to reportException, which
     * shows them or redirects to login.
     */
    public void refresh() {
        try {
            setFeedback();
        } catch (WCWF_EException e) {
            reportException(e);
        }
    }

    /**
     * Clears the static caches of the application handler and the actions, then runs
     * refreshAllInformation again. wfIsSet is already true after the first load, so this refreshes
     * the ticket browser but does not replace the editor content.
     */
    public void reloadResources() {
        iContext.getApplicationHandler().resetStaticVariables();
        iContext.getActions().resetStaticVariables();
        refreshAllInformation();
    }

    /**
     * Hides any loading dialog first, then acts on the error code. Code 1 sends the user to login,
     * code 154 is dropped silently, and anything else shows its message passed through
     * Loc.translate, so a message that is a translation key appears translated.
     */
    public void reportException(Throwable ex) {
        ex.printStackTrace();
        removeLoadingDialog();
        // Error code 1: the session is gone, send the user to the login page.
        if (ex instanceof WCWF_EException && ((WCWF_EException) ex).getErrorCode() == 1) {
            System.out.println("Check if destroyed");
            if (!destroyed) {
                // The session ID is cleared. The return URL points to the task workflow page in
                // feedback mode or to the task type workflow page otherwise, and it travels as
                // "urlwanted" to login.jsp.
                iContext.getActions().sSessionID = null;
                Hashtable<String, Object> params = new Hashtable<String, Object>();
                URL wantedurl;
                if (iContext.getActions().sMode == WCWF_TActions.sFeedbackMode) {
                    params.put("menu_file", "iamprojectmember");
                    params.put("projectID", iContext.getActions().sProjectID);
                    params.put("curProjTaskID", iContext.getActions().sID);
                    wantedurl = iContext.getActions().getURL("projdetailswctaskdetailsworkflow.jsp", params);
                } else {
                    params.put("menu_file", "wctasktypedetailsgeninfo");
                    params.put("taskTypeID", iContext.getActions().sID);
                    wantedurl = iContext.getActions().getURL("wctasktypedetailsworkflow.jsp", params);
                }
                Hashtable<String, Object> params2 = new Hashtable<String, Object>();
                params2.put("urlwanted", wantedurl.toString());
                URL logoff = iContext.getActions().getURL("login.jsp", params2);
                System.out.println("Logoff URL: " + logoff);
                iContext.getURLOpener().openURL(logoff, false);
            } else {
                System.out.println("Should send redirect, but the applet is teared down");
            }
        } else if (!(ex instanceof WCWF_EException && ((WCWF_EException) ex).getErrorCode() == 154)) {
            JOptionPane.showMessageDialog(this, Loc.translate(ex.getMessage()));
        }
    }

    /**
     * Posts an empty body to SetWorkflowXML.jsp and loads any non-empty reply into the editor.
     * Failures are only logged.
     */
    private class ContinueAction extends AbstractAction {

        public void actionPerformed(ActionEvent ae) {
            try {
                URL u = iContext.getActions().getURL("SetWorkflowXML.jsp", getIDParams());
                String response = WCWF_THTTPUtls.postData(u, "");
                if (!response.equalsIgnoreCase("")) {
                    // Set the new XML.
                    iWFHandler.setWorkflowDefinition(response);
                }
            } catch (Throwable ex) {
                Exceptions.printStackTrace(ex);
            }
        }
    }

    /**
     * Uploads the built-in default definition and loads the server's reply into the editor.
     * Failures are only logged.
     */
    private class ResetAction extends AbstractAction {

        public void actionPerformed(ActionEvent ae) {
            try {
                String wfDefSnapshot = sDefaultXml;
                URL u = iContext.getActions().getURL("UploadWorkflowXML.jsp", getIDParams());
                String response = WCWF_THTTPUtls.postData(u, wfDefSnapshot);
                if (!response.equalsIgnoreCase("")) {
                    // Set the new XML.
                    iWFHandler.setWorkflowDefinition(response);
                }
            } catch (Throwable ex) {
                Exceptions.printStackTrace(ex);
            }
        }
    }

    /**
     * Only direct "node" children of the given element are read. A node counts when its action has
     * class "wctask", and then the id of its wctask_type child is taken. Duplicates are dropped
     * and first-seen order is kept, so nodes of types A, B and A yield [A, B].
     */
    private Vector<String> taskTypes(Element workflow) {
        Vector<String> taskTypes = new Vector<String>();
        List<Element> nodes = workflow.getChildren("node");
        for (Element node : nodes) {
            Element action = node.getChild("action");
            if (action != null && action.getAttributeValue("class").equals("wctask")) {
                String taskType = action.getChild("wctask_type").getAttributeValue("id");
                if (!taskTypes.contains(taskType)) {
                    taskTypes.add(taskType);
                }
            }
        }
        return taskTypes;
    }

    /**
     * A null document, from a failed or error download, gives the default definition, an empty
     * task-type list and a dirty flag, so the unsaved default counts as a change. A real document
     * is serialized back to a string and its task types are collected. Both paths then continue in
     * refreshAllInformation.
     */
    private void handleReceivedWorkflowXML(Document doc) {
        workflowDefinition = null;
        initialTaskTypesInWorkflowDefinition = null;
        if (doc == null) {
            System.out.println("Set default workflow");
            initialTaskTypesInWorkflowDefinition = new Vector<String>();
            iWFHandler.setDirty(true);
            workflowDefinition = sDefaultXml;
        } else {
            XMLOutputter xmlOut = new XMLOutputter();
            StringWriter sw = new StringWriter();
            try {
                xmlOut.output(doc, sw);
                workflowDefinition = sw.toString();
                initialTaskTypesInWorkflowDefinition = taskTypes(doc.getRootElement());
            } catch (IOException e) {
                e.printStackTrace();
                workflowDefinition = sDefaultXml;
            }
        }
        refreshAllInformation();
    }

    /**
     * Runs on a new thread so the server calls stay off the event thread. Any exception reaches
     * reportException, which also hides the loading dialog.
     */
    private void refreshAllInformation() {
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    updateLoadingStatus(Loc.translate("wfloading.fetchingtasktypes"));
                    iContext.getActions().getAllActions(false);
                    // The current task type is added if the workflow does not use it yet. If the
                    // workflow holds A and B and the current type is C, the list becomes [A, B,
                    // C].
                    if (iContext.getActions().sCurrentTaskType != null && !initialTaskTypesInWorkflowDefinition.contains(iContext.getActions().sCurrentTaskType.getTaskType().getID())) {
                        initialTaskTypesInWorkflowDefinition.add(iContext.getActions().sCurrentTaskType.getTaskType().getID());
                    }

                    // Which task types do we still need to fetch?
                    Vector<String> taskTypesStillToFetch = new Vector<String>();
                    // Task types that are not cached, or whose cached wrapper is incomplete, are
                    // collected. With A complete in the cache, B incomplete and C absent, B and C
                    // are fetched.
                    for (String taskType : initialTaskTypesInWorkflowDefinition) {
                        WCWF_TTaskTypeViewWrapper wrap = iContext.getActions().getTask(taskType);
                        if (wrap == null || !wrap.isComplete()) {
                            taskTypesStillToFetch.add(taskType);
                        }
                    }
                    if (taskTypesStillToFetch.size() > 0) {
                        // Fetch the task type information!!
                        Hashtable<String, Object> params = new Hashtable<String, Object>();
                        params.put("verbose", "1"); // We need the child elements as well.
                        params.put("loadicons", "0");
                        // The whole vector goes as the "tasktypeid" value, so all missing types
                        // come back from one GetTaskTypes.jsp request.
                        params.put("tasktypeid", taskTypesStillToFetch);

                        Element el = iContext.getActions().getURLDocument("GetTaskTypes.jsp", params).getRootElement();
                        // A root with any other name, such as an error document, leaves the cache
                        // as it is without reporting.
                        if (el.getName().equals("wctask_type_list")) {
                            List<Element> tasktypesEl = el.getChildren("wctask_type_view");
                            for (Element tasktypeEl : tasktypesEl) {
                                String ttId = tasktypeEl.getAttributeValue("id");
                                WCWF_TTaskTypeViewWrapper wrap = iContext.getActions().getTask(ttId);
                                // A wrapper is built when none is cached, and each returned
                                // element is then applied to it through updateWrapperFromXML.
                                if (wrap == null) {
                                    wrap = new WCWF_TTaskTypeViewWrapper(tasktypeEl, iContext.getActions());
                                }
                                wrap.updateWrapperFromXML(tasktypeEl);

                            }
                        }
                    }

                    updateLoadingStatus(Loc.translate("wfloading.fetchingresources"));

                    // Applications are loaded after the task types, and only then does doUpdateUI
                    // run, so initTasks finds both loaded.
                    iContext.getApplicationHandler().getApplications(false);
                    doUpdateUI();
                } catch (Exception ex) {
                    reportException(ex);
                }

            }
        });
        t.start();
    }

    /**
     * The outer null check avoids posting work when there is no dialog. The check inside the
     * runnable repeats it because an earlier queued call may already have hidden and cleared the
     * dialog.
     */
    private void removeLoadingDialog() {
        if (progressDialog != null) {
            try {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        try {

                            if (progressDialog != null) {
                                progressDialog.setVisible(false);
                                progressDialog = null;
                            }

                        } catch (Exception e) {
                            reportException(e);
                        } catch (Throwable e) {
                            reportException(e);
                        }
                    }
                });
            } catch (Exception e) {
                reportException(e);
            }
        }
    }

    /**
     * Creates one modal dialog, parented on the enclosing Frame or Dialog, and afterwards only
     * updates its text. Showing it is posted to the event queue because setVisible(true) on a
     * modal dialog blocks until the dialog is hidden, and this method is also called from
     * background threads.
     */
    private void updateLoadingStatus(String status) {
        final Window win = SwingUtilities.getWindowAncestor(WCWFE_TView.this);
        if (progressDialog == null) {

            progressMonitor = new WCWF_TProgressMonitor(100, true);
            if (win instanceof Frame) {
                progressDialog = new WCWF_TProgressDialog((Frame) win, progressMonitor);
            } else if (win instanceof Dialog) {
                progressDialog = new WCWF_TProgressDialog((Dialog) win, progressMonitor);
            }
            progressDialog.setModal(true);
            progressMonitor.setCurrent(status, 10);
            progressDialog.pack();
            try {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        progressDialog.setLocationRelativeTo(win);
                        progressDialog.pack();
                        progressDialog.setVisible(true);
                    }
                });
            } catch (Exception e) {
                reportException(e);
            }
        }
        // Every step sets the same value of 10, so between steps only the status text changes. The
        // dialog is repacked and recentred for the new text.
        progressMonitor.setCurrent(status, 10);
        progressDialog.pack();
        progressDialog.setLocationRelativeTo(win);
    }

    /**
     * Called from the background thread of refreshAllInformation, so all Swing work is posted to
     * the event thread. In setup mode the ticket browser is filled and its popup built. The
     * workflow definition is handed over only when no earlier run has done so.
     */
    private void doUpdateUI() {
        // We have the tasks, lets remove the loading dialog and set the XML in the workflow.
        removeLoadingDialog();
        try {
            if (iTicketBrowser != null) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        try {
                            if (iTicketBrowser != null) {
                                initTasks();
                                iTicketBrowser.initPopup();
                            }
                        } catch (Exception e) {
                            reportException(e);
                        } catch (Throwable e) {
                            reportException(e);
                        }
                    }
                });
            }

            if (!wfIsSet) {
                // Runs on the event dispatch thread, not on the current thread.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        try {
                            // The flag is checked again inside the runnable because several of
                            // these runnables can be queued before the first one runs. Only the
                            // first then sets the definition, starts the keep-alive and starts
                            // feedback polling.
                            if (!wfIsSet) {
                                System.out.println("Setting workflow XML");
                                iWFHandler.setWorkflowDefinition(workflowDefinition);
                                wfIsSet = true;
                                keepSessionAlive();
                                setFeedback();

                            }
                            // Hides any loading dialog still shown once the definition is in
                            // place, including one created after the earlier removeLoadingDialog
                            // call was posted.
                            removeLoadingDialog();

                        } catch (Exception e) {
                            reportException(e);
                        } catch (Throwable e) {
                            reportException(e);
                        }
                    }
                });
            }
        } catch (Exception e) {
            reportException(e);
        }
    }

    /**
     * Shows the first loading step, clears the state of any previous load, and requests
     * DownloadWorkflowXML.jsp asynchronously. Both the error callback and an error document fall
     * back to the default definition through handleReceivedWorkflowXML(null). In debug mode
     * "debug"="1" is written into the cached ID table.
     */
    private void fetchXMLAsync() {
        updateLoadingStatus(Loc.translate("wfloading.fetchingworkflowxml"));
        wfIsSet = false;
        workflowDefinition = null;
        initialTaskTypesInWorkflowDefinition = null;
        Hashtable<String, Object> params = getIDParams();
        if (iContext.getActions().sDebug) {
            params.put("debug", "1");
        }
        iContext.getActions().getURLDocumentAsync("DownloadWorkflowXML.jsp", params, new WCWF_IActionsAsyncDelegate() {

            public void error(Exception ex) {
                ex.printStackTrace();
                handleReceivedWorkflowXML(null);
            }

            public void documentFetched(Document doc) {
                if (doc == null || doc.getRootElement().getName().equals("error")) {
                    System.out.println("Workflow received but there was an error");
                    handleReceivedWorkflowXML(null);

                } else {
                    System.out.println("Workflow received");
                    handleReceivedWorkflowXML(doc);
                }
            }
        });
    }

    /**
     * Public entry point that loads or reloads the workflow. It first passes the toolbar captions
     * and tooltips back through Loc.translate for a possibly changed locale, and then starts the
     * download.
     */
    public void setXML() {
        if (iMinMaxIcon != null) {
            iMinMaxIcon.reloadLoc();
        }
        if (hold != null) {
            hold.reloadLoc();
        }
        if (cancel != null) {
            cancel.reloadLoc();
        }
        if (resume != null) {
            resume.reloadLoc();
        }
        if (stateLabel != null) {
            stateLabel.updateLabelText();
        }
        if (reload != null) {
            reload.reloadLoc();
        }
        fetchXMLAsync();
    }

    /**
     * destroyed is set first, so a timer callback that is already running bails out. The state
     * buttons are reset only when a refresh thread existed, which only happens in feedback mode,
     * where the label and buttons were created.
     */
    public void stop() {
        System.out.println("STOPPING WCWFE_TView");
        destroyed = true;
        if (iRefresh != null) {
            iRefresh.stopTimer();
            setStateButtonsAndLabel(false, false, false, null);
            iRefresh.interrupt();
            iRefresh = null;
        }
        if (iSessionAlive != null) {
            iSessionAlive.stopTimer();
            iSessionAlive.interrupt();
            iSessionAlive = null;
        }
        System.out.println("STOPPED WCWFE_TView");
    }

    /**
     * Starts at most one keep-alive thread. Once destroyed, the observer throws an
     * InterruptedException into its own catch, which stops the timer and clears the field. A
     * failed ping takes the same path, so a single failure ends the keep-alive.
     */
    private void keepSessionAlive() {
        if (iSessionAlive == null) {
            iSessionAlive = new WCWF_TRefreshThread(sessionTimer, new Observer() {

                public void update(Observable o, Object arg) {
                    try {
                        if (destroyed) {
                            throw new InterruptedException();
                        }
                        iContext.getActions().keepSessionAlive();
                    } catch (Exception e) {
                        iSessionAlive.stopTimer();
                        iSessionAlive = null;
                        e.printStackTrace();
                    }
                }
            });
            iSessionAlive.start();
        }
    }

    /**
     * Only a non-template task in feedback mode is polled. The first call creates and starts the
     * refresh thread and then calls itself once. Since iRefresh is now set, that inner call
     * requests the report, and so do later calls from the timer, refresh() and
     * changeWorkflowState.
     */
    private void setFeedback() throws WCWF_EException {
        if (destroyed) {
            return;
        }

        if (iContext.getActions().sMode == WCWF_TActions.sFeedbackMode && !iContext.getActions().sIsTemplate) {
            if (iRefresh == null) {
                iRefresh = new WCWF_TRefreshThread(refreshTimer, new Observer() {

                    public void update(Observable o, Object arg) {
                        // After teardown the observer stops and clears its own thread. setFeedback
                        // would return early anyway because of the destroyed check.
                        if (destroyed) {
                            iRefresh.stopTimer();
                            iRefresh = null;
                        }
                        // Timer ticks poll again only while sAutoRefresh is on. Explicit calls to
                        // refresh() still poll when it is off.
                        if (iContext.getActions().sAutoRefresh) {
                            try {
                                setFeedback();
                            } catch (WCWF_EException e) {
                                e.printStackTrace();
                                reportException(e);
                            }
                        }
                    }
                });
                iRefresh.start();
                // The workflow is set, we can set the feedback.
                setFeedback();
            } else {
                System.out.println("Getting feedback");
                iContext.getActions().getURLDocumentAsync("DownloadWorkflowReportXML.jsp", getIDParams(), new WCWF_IActionsAsyncDelegate() {

                    public void error(Exception ex) {
                        System.out.println("Error in getting workflow xml");
                        ex.printStackTrace();
                        reportException(ex);
                    }

                    public void documentFetched(Document report) {
                        handleWFReport(report);
                    }
                });
            }
        }
    }

    /**
     * Error reports with code 154 are ignored and other errors are reported. For normal reports,
     * evnr and paused are removed from the wf element before serializing, so reports that differ
     * only in those attributes compare equal. paused is put back before tokens are applied. When
     * the report is unchanged, only the paused flag is passed to the handler.
     */
    private void handleWFReport(Document report) {
        if (report.getRootElement().getName().equals("error")) {
            WCWF_EException ex = new WCWF_EException(report);
            if (ex.getErrorCode() != 154) {
                reportException(ex);
            }
        } else {
            XMLOutputter xmlOut = new XMLOutputter();
            Element wf = report.getRootElement().getChild("wf");
            wf.removeAttribute("evnr");
            String paused = wf.getAttributeValue("paused");
            wf.removeAttribute("paused");

            String taskStatusID = wf.getAttributeValue("taskstatus");
            String wfID = wf.getAttributeValue("id");
            // A report for another workflow ID is only logged, with no token or button update.
            if (wfID.equals(iContext.getActions().sID)) {
                String rString = xmlOut.outputString(report);
                synchronized (iReportLock) { // concurrent refreshes: the report recorded last is the one applied last
                    if (!rString.equals(latestFeedback)) {
                        wf.setAttribute("paused", paused);
                        System.out.println("Report: " + rString);
                        System.out.println("Updating feedback");
                        latestFeedback = rString;
                        SwingUtilities.invokeLater(new Runnable() {

                            public void run() {
                                Exception e = iWFHandler.addTokens(report);
                                // Only the handler's "wferror.errorhandler" failure is shown, with
                                // the message of its cause appended. Other returned exceptions are
                                // not shown.
                                if (e != null && e.getMessage().equals("wferror.errorhandler")) {
                                    JOptionPane.showMessageDialog(WCWFE_TView.this, Loc.translate("wferror.errorhandler") + e.getCause().getMessage());
                                }
                            }
                        });
                    } else {
                        iWFHandler.setPaused(paused.equalsIgnoreCase("1"));
                        System.out.println("No need to update feedback");

                    }
                }
                // The workflow counts as finished when the handler says so or the report root has
                // finished="1". Then stopping is cleared, every button is disabled and polling
                // stops. Otherwise a stopping workflow keeps all buttons off, and a live one
                // enables hold while running, resume while paused, and cancel in both cases.
                if (!iWFHandler.isWFFinished() && !"1".equals(report.getRootElement().getAttributeValue("finished"))) {
                    if (iWFHandler.isStopping()) {
                        setStateButtonsAndLabel(false, false, false, taskStatusID);
                    } else {
                        setStateButtonsAndLabel(!iWFHandler.isWFPaused(), iWFHandler.isWFPaused(), true, taskStatusID);
                    }
                } else {
                    iWFHandler.setStopping(false);
                    setStateButtonsAndLabel(false, false, false, taskStatusID);
                    iRefresh.stopTimer();
                }
            } else {
                System.out.println("Workflow report is not for the current workflow....(Report say: " + wfID + " and current workflow id is " + iContext.getActions().sID);
            }
        }
    }

    /**
     * The image provider and localizer are set statically on WFE_TWorkflowHandler before the
     * handler is created. The editor is read-only in feedback mode. The scroll pane always shows
     * both scrollbars and gets a resize gripper corner on Mac OS X. The small 100x100 preferred
     * viewport size lets the surrounding layout, not the graph, decide the size. The toolbar sits
     * in row 1 below the editor, and it is built last because it needs the handler's actions.
     */
    private JPanel getLeftComponent() {
        JPanel wfeditor = new JPanel(new GridBagLayout());
        wfeditor.setOpaque(true); //content panes must be opaque
        wfeditor.setBackground(Color.WHITE);
        //WFE component
        WFE_TWorkflowHandler.setImageProvider(new WCWF_TDesktopWFImageProvider());
        WFE_TWorkflowHandler.setLocalizer(new WCWF_TDesktopWFLocalizer());
        iWFHandler = new WCWF_TWCWorkflowHandler(iContext);
        iWFHandler.setErrorReporter(this);
        iWFHandler.createView();

        iWFHandler.getView().getVisibleRect();

        iWFHandler.setReadOnly(iContext.getActions().sMode == WCWF_TActions.sFeedbackMode);



        BG_TScrollPane scrollPane = new BG_TScrollPane();
        scrollPane.setUI(iWFHandler.createScrollPaneUI());
        scrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        if (BG_TSystem.MAC_OS_X) {
            scrollPane.setLowerRightCornerPolicy(1);
            scrollPane.setCorner(ScrollPaneConstants.LOWER_RIGHT_CORNER, new BG_TResizeGripper());
        }
        scrollPane.getViewport().setBackground(Color.WHITE);
        scrollPane.getViewport().setLayout(iWFHandler.createViewportLayout());
        scrollPane.getViewport().setPreferredSize(new Dimension(100, 100));

        scrollPane.setViewportView(iWFHandler.getView());

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;

        wfeditor.add(scrollPane, gridBagConstraints);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        wfeditor.add(getToolbar(), gridBagConstraints);
        return wfeditor;
    }

    /**
     * Runs only when online and not in feedback mode. It fills the ticket browser with all actions
     * and applications, gives the handler the browser's table model, and gives the browser the
     * handler, linking them both ways.
     */
    public void initTasks() throws WCWF_EException {
        if (!iContext.getApplicationHandler().iActions.sOffline && iContext.getApplicationHandler().iActions.sMode != WCWF_TActions.sFeedbackMode) {
            Vector<WCWF_TTaskTypeViewWrapper> actions = iContext.getApplicationHandler().iActions.getAllActions(false);
            WCWF_TApplication[] workflowNodes = iContext.getApplicationHandler().getApplications(false);
            iTicketBrowser.setWorkflowNodes(workflowNodes);
            iTicketBrowser.setTasks(actions, true);
            iWFHandler.setTicketModel(iTicketBrowser.getTableModel());
            iTicketBrowser.setWorkflowHandler(iWFHandler);
        }
    }

    /**
     * The browser is built from the ticket monitor instance registered for this context. Assigning
     * the field here is what tells doUpdateUI that tasks must be initialized.
     */
    private JPanel getRightComponent() throws WCWF_EException {
        iTicketBrowser = new WCWF_TTicketBrowserPanel(WCWF_TTicketMonitor.getRegisteredInstance(iContext), iContext.getActions());
        iTicketBrowser.requestFocusInWindow();
        return iTicketBrowser;
    }

    /**
     * A fixed translated "State: " style prefix next to a variable state text. The constructor
     * calls updateLabelText before state is assigned, which works because fixed is set by its
     * field initializer first and updateLabelText touches only fixed.
     */
    class StateLabel extends JPanel {

        final JLabel fixed = new JLabel(), state;

        public StateLabel() {
            super(new GridBagLayout());
            updateLabelText();
            state = new JLabel();

            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridx = 0;
            gbc.gridy = 0;

            add(fixed, gbc);

            gbc = new GridBagConstraints();
            gbc.gridx = 1;
            gbc.gridy = 0;

            add(state, gbc);
        }

        public void setStateText(String text) {
            state.setText(text);
        }

        public void updateLabelText() {
            fixed.setText(Loc.translate("wfedit.toolbar.state") + ": ");
        }
    }

    /**
     * An icon stacked over its caption. setEnabled is overridden to reach only the icon, whose
     * enabled state the mouse handler checks, so the panel itself stays enabled. reloadLoc passes
     * the current caption and tooltip back through Loc.translate.
     */
    class ToolbarItem extends JPanel {

        final ToolbarIcon icon;
        final JLabel label;

        public ToolbarItem(Action a, Icon i, String tooltip) {

            super(new GridBagLayout());

            icon = new ToolbarIcon(a, i, tooltip);
            label = new JLabel(tooltip);

            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridx = 0;
            gbc.gridy = 0;
            add(icon, gbc);

            gbc = new GridBagConstraints();
            gbc.gridx = 0;
            gbc.gridy = 1;
            add(label, gbc);
        }

        public ToolbarIcon getToolbarIcon() {
            return icon;
        }

        public JLabel getLabel() {
            return label;
        }

        public void reloadLoc() {
            label.setText(Loc.translate(label.getText()));
            icon.setToolTipText(Loc.translate(icon.getToolTipText()));
        }

        @Override
        public void setEnabled(boolean enabled) {
            icon.setEnabled(enabled);
        }
    }

    /**
     * Its preferred size comes from the "background-tool" image, so every toolbar icon gets the
     * same box. The white one-pixel border is invisible on the white toolbar until hover turns it
     * gray. The pressed gradient is drawn before super.paint so the icon stays on top.
     */
    class ToolbarIcon extends JLabel {

        boolean gradient = false;
        Image gradientImage;

        public ToolbarIcon(Action a, Icon i, String tooltip) {
            super(i);
            BG_TImageIcon grIcon = BG_TImageIcon.LoadImageFor("background-tool");
            gradientImage = grIcon.getImage();
            setPreferredSize(new Dimension(grIcon.getIconWidth(), grIcon.getIconHeight()));
            setToolTipText(tooltip);
            setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, Color.WHITE));
            addMouseListener(new ML(this, a));
        }

        @Override
        public void paint(Graphics g) {
            if (gradient) {
                g.drawImage(gradientImage, 0, 0, getSize().width, getSize().height, this);
            }
            super.paint(g);
        }

        public void showGradient() {
            gradient = true;
            repaint();
        }

        public void hideGradient() {
            gradient = false;
            repaint();
        }
    }

    /**
     * Disabled icons ignore clicks, hover and press, but exit and release always restore the white
     * border and remove the gradient. A click runs the action with a null event, so the actions
     * wired here must not need one.
     */
    class ML implements MouseListener {

        final ToolbarIcon label;
        final Action action;

        ML(ToolbarIcon l, Action a) {
            label = l;
            action = a;
        }

        public void mouseClicked(MouseEvent e) {
            if (label.isEnabled()) {
                action.actionPerformed(null);
            }
        }

        public void mouseEntered(MouseEvent e) {
            if (label.isEnabled()) {
                label.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, Color.GRAY.brighter()));
            }
        }

        public void mouseExited(MouseEvent e) {
            label.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, Color.WHITE));
            label.hideGradient();
        }

        public void mousePressed(MouseEvent e) {
            if (label.isEnabled()) {
                label.showGradient();
            }
        }

        public void mouseReleased(MouseEvent e) {
            label.hideGradient();
        }
    }

    /**
     * Draws a one-pixel vertical line of 3-pixel dashes and 3-pixel gaps across the middle 70
     * percent of the panel. A 10-pixel-wide, 40-pixel-tall panel gets a line at x 4.5 from y 6 to
     * y 34.
     */
    class DashedSeparator extends JPanel {

        private static final long serialVersionUID = 1L;
        private final BasicStroke DASHED = new BasicStroke(1.0f,
                BasicStroke.CAP_BUTT,
                BasicStroke.JOIN_MITER,
                3,
                new float[]{3}, 0);

        public void paint(Graphics g) {
            super.paint(g);

            Dimension d = getSize();
            double x = d.getWidth() / 2 - 0.5;
            double y_start = 0.15 * d.getHeight();
            double y_end = 0.85 * d.getHeight();

            Graphics2D g2 = (Graphics2D) g;
            g2.setStroke(DASHED);
            g2.draw(new Line2D.Double(x, y_start, x, y_end));
        }
    }
}
