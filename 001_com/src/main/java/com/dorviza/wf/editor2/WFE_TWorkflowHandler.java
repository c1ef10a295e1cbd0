/*
 * Connects a graph scene (WFE_TScene) to a workflow definition in XML, and drives it with Swing
 * actions, the clipboard and undo edits. Loading goes in passes: setWorkflowDefinition parses the
 * XML, then addWFNodes builds a node for each element through the node factory, and
 * addWFNode2Scene registers each node's pins and IDs. Only once every node exists does
 * addAllTransitions link the edges by ID. getWorkflowDefinitionDocument runs the same path in
 * reverse, writing nodes, transitions, layout, resources and sticky notes back to XML. The scene
 * and the two registries iID2WFNode and iWFNodes must agree at all times, so every node add and
 * removal goes through addWFNode2Scene and removeWFNode. setWFNodeFactory has to be called before
 * anything is loaded, pasted, dropped or saved.
 */
package com.dorviza.wf.editor2;

import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.dorviza.wf.editor2.loc.WFE_IImageProvider;
import com.dorviza.wf.editor2.loc.WFE_ILocalizer;
import com.dorviza.wf.editor2.loc.WFE_TLoc;
import com.dorviza.wf.editor2.model.WFE_IContextAction;
import com.dorviza.wf.editor2.model.WFE_IEdge;
import com.dorviza.wf.editor2.model.WFE_INode;
import com.dorviza.wf.editor2.model.WFE_IOutput;
import com.dorviza.wf.editor2.model.WFE_IPin;
import com.dorviza.wf.editor2.model.WFE_TChannel;
import com.dorviza.wf.editor2.model.WFE_TFeedback;
import com.dorviza.wf.editor2.model.WFE_TInputChannel;
import com.dorviza.wf.editor2.model.WFE_TInternalChannel;
import com.dorviza.wf.editor2.model.WFE_TOperation;
import com.dorviza.wf.editor2.model.WFE_TOutput;
import com.dorviza.wf.editor2.model.WFE_TOutputChannel;
import com.dorviza.wf.editor2.model.WFE_TStickyNote;
import com.dorviza.wf.editor2.model.WFE_TToken;
import com.dorviza.wf.editor2.model.WFE_TTransition;
import com.dorviza.wf.editor2.model.WFE_TWFNode;
import com.dorviza.wf.editor2.param.WFE_IParamPanelFactory;
import com.dorviza.wf.editor2.param.WFE_TAbstractParamPanel;
import com.dorviza.wf.editor2.param.WFE_TParamDialog;
import com.dorviza.wf.editor2.privileges.WFE_IPrivileges;
import com.dorviza.wf.editor2.widget.WFE_IWidgetConstants;
import com.dorviza.wf.editor2.widget.WFE_IWidgetFactory;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.event.EventListenerList;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.plaf.ScrollPaneUI;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.netbeans.api.visual.model.ObjectSceneEvent;
import org.netbeans.api.visual.model.ObjectSceneEventType;
import org.netbeans.api.visual.model.ObjectSceneListener;
import org.netbeans.api.visual.model.ObjectState;
import org.netbeans.modules.visual.util.GeomUtil;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Subclasses extend it through the protected notify and isDragAcceptable hooks, which are empty or
 * permissive here. Every edit that can be undone reaches registered listeners through
 * fireUndoableEditEvent; the handler itself keeps no undo history.
 */
public class WFE_TWorkflowHandler
{
    /**
     * Keys for getAction and putAction; zoom, actual-size, sticky-note and print actions also
     * carry their key as ACTION_COMMAND_KEY.
     */
    public static final String ACTION_ZOOM_IN = "WFHandler/ZoomIn";

    public static final String ACTION_ZOOM_OUT = "WFHandler/ZoomOut";

    public static final String ACTION_ZOOM_FIT = "WFHandler/ZoomFit";

    public static final String ACTION_ACTUAL_SIZE = "WFHandler/ActualSize";

    public static final String ACTION_ADD_STICKY_NOTE = "WFHandler/AddStickyNote";

    public static final String ACTION_PRINT = "WFHandler/Print";

    /**
     * The four navigate keys map to separate actions that share one WFE_TNavigateController, and
     * with it the previously selected node.
     */
    public static final String ACTION_NAVIGATE_LEFT = "WFHandler/NavigateLeft";

    public static final String ACTION_NAVIGATE_RIGHT = "WFHandler/NavigateRight";

    public static final String ACTION_NAVIGATE_UP = "WFHandler/NavigateUp";

    public static final String ACTION_NAVIGATE_DOWN = "WFHandler/NavigateDown";

    /**
     * Fired by setDirty with Boolean old and new values; PropertyChangeSupport skips the event
     * when the two are equal.
     */
    public static final String PROPERTY_DIRTY = "WFHandler/Dirty";

    /**
     * Fired from the selection handler with the scene's previous and new selection sets.
     */
    public static final String PROPERTY_SELECTION = "WFHandler/Selection";

    /**
     * Flavor for a whole JDOM Document: copy and cut put it on the clipboard, and it is the only
     * flavor canImport accepts.
     */
    public static final DataFlavor JDOM_DOCUMENT_FLAVOR = new DataFlavor(Document.class, null);

    /**
     * Root children with these names are not node elements; loading, pasting and copying skip
     * them. Every other root child is treated as a workflow node.
     */
    private static final String[] NON_WFNODE_ELEMENT_NAMES = { "resources", "layout", "extra" };

    /**
     * The scene that owns widgets, pins, edges, selection and zoom; most public queries simply
     * delegate to it.
     */
    private WFE_TScene iWFScene;

    /**
     * Stays null until setWFNodeFactory is called, yet createWFNode,
     * getWorkflowDefinitionDocument, drops and DefaultPrefLoc all dereference it.
     */
    private WFE_IWFNodeFactory iWFNodeFactory = null;

    /**
     * Defaults to WFE_TDefaultParamPanelFactory; handleEditNode uses it to build the panel for a
     * node's parameter dialog.
     */
    private WFE_IParamPanelFactory iParamPanelFactory;

    /**
     * Maps node ID to node. generateWFNodeIDSuffix parses these keys, so each must end in '_'
     * followed by a decimal integer.
     */
    private Hashtable<String, WFE_TWFNode> iID2WFNode = new Hashtable<String, WFE_TWFNode>();

    /**
     * Open parameter window per node, used to bring an existing dialog to the front instead of
     * opening a second one; the entry is removed when the dialog closes.
     */
    private Hashtable<WFE_TWFNode, Window> iWFNode2ParamWindow = new Hashtable<WFE_TWFNode, Window>();

    /**
     * The registered workflow nodes. isWFNode tests membership here, which tells workflow nodes
     * apart from other scene objects.
     */
    private HashSet<WFE_TWFNode> iWFNodes = new HashSet<WFE_TWFNode>();

    /**
     * Actions looked up by key; the clipboard, delete, edit and select-all actions are held in
     * separate fields and are not in this table.
     */
    private Hashtable<String, Action> iActions = new Hashtable<String, Action>();

    private WFE_TCutAction iCutAction;

    private WFE_TCopyAction iCopyAction;

    private WFE_TPasteAction iPasteAction;

    private WFE_TDeleteAction iDeleteAction;

    private WFE_TEditAction iEditAction;

    private WFE_TSelectAllAction iSelectAllAction;

    /**
     * Boxed so that firePropertyChange receives objects; autoboxing of false gives the initial
     * value.
     */
    private Boolean iDirty = false;

    /**
     * Listeners for PROPERTY_DIRTY, PROPERTY_SELECTION and the relayed stickyNotesVisible
     * property.
     */
    private PropertyChangeSupport mPropertyChangeListeners = new PropertyChangeSupport(this);

    /**
     * Holds undo listeners and node listeners in one list; the class key stored with each entry
     * tells them apart when firing.
     */
    private EventListenerList mListeners = new EventListenerList();

    /**
     * A single instance is shared by all nodes, so removeWFNode can detach exactly the listener
     * that addWFNode2Scene attached.
     */
    private WFNodePropertyChangeHandler iWFNodePropertyChangeHandler = new WFNodePropertyChangeHandler();

    private WFE_TNavigateController iNavigateController;

    /**
     * Scans the "resource" children in order and returns the first whose id attribute equals id,
     * or null. Resources without an id never match. id must be non-null.
     */
    public static Element getResourcesChild(String id, Element resources)
    {
        Element retval = null;

        Iterator<?> resIt = resources.getChildren("resource").iterator();

        while (resIt.hasNext() && retval == null) {
            Element res = (Element) resIt.next();

            if (id.equals(res.getAttributeValue("id"))) {
                retval = res;
            }
        }

        return retval;
    }

    /**
     * Collects the text of every "resourceref" element at any depth below inElement (not inElement
     * itself). Duplicates collapse in the set and empty texts are skipped. createTransferable uses
     * it to decide which resources a copied fragment still needs.
     */
    public static Collection<String> getResourceRefs(Element inElement)
    {
        HashSet<String> retval = new HashSet<String>();

        Iterator<?> childIterator = inElement.getChildren().iterator();

        while (childIterator.hasNext()) {
            Element child = (Element) childIterator.next();

            // The recursion runs before the name check, so a resourceref that has children is
            // searched inside as well.
            if (child.getChildren().size() > 0) {
                retval.addAll(getResourceRefs(child));
            }

            if ("resourceref".equals(child.getName())) {
                String resourceRef = child.getText();

                if (resourceRef != null && resourceRef.length() > 0) {
                    retval.add(resourceRef);
                }
            }
        }

        return retval;
    }

    /**
     * Global setting through WFE_TLoc. Action names are translated when the actions are
     * constructed, so set this before creating a handler.
     */
    public static void setLocalizer(WFE_ILocalizer l)
    {
        WFE_TLoc.setLocalizer(l);
    }

    /**
     * Global setting through WFE_TLoc, shared by every handler.
     */
    public static void setImageProvider(WFE_IImageProvider ip)
    {
        WFE_TLoc.setImageProvider(ip);
    }

    /**
     * Builds the scene from the widget factory, creates all actions and wires the scene's
     * listeners back to this handler. The zoom multipliers are sqrt(2) and 1/sqrt(2), so two
     * zoom-in steps double the factor: 1.0 to 1.414 to 2.0.
     */
    public WFE_TWorkflowHandler(WFE_IWidgetFactory wf)
    {
        iWFScene = new WFE_TScene(wf);
        iParamPanelFactory = new WFE_TDefaultParamPanelFactory();

        // Routes drags, drops and node edits from the scene to this handler's hooks and to
        // handleEditNode.
        iWFScene.addSceneListener(new WFE_TWFSceneListener());
        iWFScene.setEdgeFactory(new WFE_TWFEdgeFactory());

        // Cut, copy and delete start disabled and paste starts enabled; setPrivileges and
        // selection changes update them later.
        iCutAction = new WFE_TCutAction();
        iCopyAction = new WFE_TCopyAction();
        iPasteAction = new WFE_TPasteAction();
        iDeleteAction = new WFE_TDeleteAction();
        iEditAction = new WFE_TEditAction();
        iSelectAllAction = new WFE_TSelectAllAction();

        double d = Math.sqrt(2);
        iActions.put(ACTION_ZOOM_IN, new WFE_TZoomAction(d));
        iActions.put(ACTION_ZOOM_OUT, new WFE_TZoomAction(1.0d / d));
        iActions.put(ACTION_ZOOM_FIT, new WFE_TZoomToFitAction());
        iActions.put(ACTION_ACTUAL_SIZE, new WFE_TActualSizeAction());
        iActions.put(ACTION_ADD_STICKY_NOTE, new WFE_TAddStickyNoteAction());
        iActions.put(ACTION_PRINT, new WFE_TPrintAction());

        iNavigateController = new WFE_TNavigateController();
        iActions.put(ACTION_NAVIGATE_LEFT, iNavigateController.getNavigateAction(ACTION_NAVIGATE_LEFT));
        iActions.put(ACTION_NAVIGATE_RIGHT, iNavigateController.getNavigateAction(ACTION_NAVIGATE_RIGHT));
        iActions.put(ACTION_NAVIGATE_UP, iNavigateController.getNavigateAction(ACTION_NAVIGATE_UP));
        iActions.put(ACTION_NAVIGATE_DOWN, iNavigateController.getNavigateAction(ACTION_NAVIGATE_DOWN));

        // Edits made inside the scene are relayed to this handler's own undo listeners.
        iWFScene.addUndoableEditListener(new WFE_TUndoableEditHandler());
        // Only selection changes are subscribed; they refresh cut, copy and delete and fire
        // PROPERTY_SELECTION.
        iWFScene.addObjectSceneListener(new WFE_TObjectSceneHandler(), new ObjectSceneEventType[] {
                ObjectSceneEventType.OBJECT_SELECTION_CHANGED });
        // Enables or disables zoom in and zoom out at the scene's zoom limits.
        iWFScene.addPropertyChangeListener("zoomFactor", new WFE_TZoomFactorChangedHandler());
        // Re-fires the scene's sticky-note visibility under the same property name to this
        // handler's listeners.
        iWFScene.addPropertyChangeListener("stickyNotesVisible",
                new WFE_TStickyNotesVisibilityChangedHandler());
    }

    public void setWFNodeFactory(WFE_IWFNodeFactory f)
    {
        iWFNodeFactory = f;
    }

    public void setParamPanelFactory(WFE_IParamPanelFactory f)
    {
        iParamPanelFactory = f;
    }

    public WFE_IParamPanelFactory getParamPanelFactory()
    {
        return iParamPanelFactory;
    }

    /**
     * The cut, copy, paste and delete update methods read the privileges, so they must run after
     * the scene holds the new ones. The edit action is not updated.
     */
    public void setPrivileges(WFE_IPrivileges privileges)
    {
        iWFScene.setPrivileges(privileges);
        iDeleteAction.update();
        iCutAction.update();
        iCopyAction.update();
        iPasteAction.update();
    }

    public WFE_IPrivileges getPrivileges()
    {
        return iWFScene.getPrivileges();
    }

    public void setViewOptions(WFE_IViewOptions viewOptions)
    {
        iWFScene.setViewOptions(viewOptions);
    }

    public WFE_IViewOptions getViewOptions()
    {
        return iWFScene.getViewOptions();
    }

    /**
     * Replaces the whole graph with the XML in wfDef and returns the parsed document. Existing
     * nodes are removed first as a non-user operation. Parse or factory errors propagate, and by
     * then the old nodes are already gone. Transitions are added only after all nodes, because
     * they point at target node IDs.
     */
    @SuppressWarnings("unchecked")
    public Document setWorkflowDefinition(String wfDef) throws Throwable
    {
        // remove all nodes
        HashSet<WFE_TWFNode> wfNodes = new HashSet<WFE_TWFNode>(iWFNodes);
        removeWFNodes(wfNodes, false);

        StringReader sr = new StringReader(wfDef);
        SAXBuilder builder = new SAXBuilder();
        // Every external entity resolves to an empty input, so DTDs and entity references in the
        // XML are never fetched.
        builder.setEntityResolver(new EntityResolver() {
            public InputSource resolveEntity(String publicId, String systemId)
            {
                return new InputSource(new StringReader(""));
            }
        });
        Document xmlDoc = builder.build(sr);
        Element xmlRoot = xmlDoc.getRootElement();
        // First pass: creates and registers every node element, keeping the IDs from the XML.
        addWFNodes(xmlRoot);
        // Second pass: links edges, which needs both endpoints already registered.
        addAllTransitions(xmlRoot);
        Element xmlExtra = xmlRoot.getChild("extra");

        if (xmlExtra != null) {
            Element xmlStickyNotes = xmlExtra.getChild("stickynotes");

            if (xmlStickyNotes != null) {
                // Every child of stickynotes is read as a sticky note.
                Iterator<?> it = xmlStickyNotes.getChildren().iterator();

                while (it.hasNext()) {
                    WFE_TStickyNote stickyNote = new WFE_TStickyNote();
                    stickyNote.fromXML((Element) it.next());
                    iWFScene.addStickyNote(stickyNote);
                }
            }
        }

        // force layout
        iWFScene.validate();
        // zoom to fit later on the event thread
        final WFE_TWorkflowHandler hdl = this;

        // Zoom-to-fit reads the view's visible rectangle, so it is queued on the event thread to
        // run after the pending layout and sizing.
        SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
                Action zoomToFitAction = hdl.getAction(ACTION_ZOOM_FIT);
                // Runs the action itself, so the view-null check and the fit calculation in
                // WFE_TZoomToFitAction apply.
                zoomToFitAction.actionPerformed(new ActionEvent(this, 0, "manual"));
            }
        });

        return xmlDoc;
    }

    /**
     * Serialises getWorkflowDefinitionDocument(prefix) with XMLOutputter's default format; prefix
     * becomes the namespace prefix of the root element.
     */
    public String getWorkflowDefinition(String prefix) throws IOException
    {
        Document doc = getWorkflowDefinitionDocument(prefix);

        XMLOutputter xmlOut = new XMLOutputter();
        StringWriter sw = new StringWriter();
        xmlOut.output(doc, sw);

        return sw.toString();
    }

    /**
     * Creates the scene's view, installs the JDOM transfer handler, and binds the standard Swing
     * cut, copy and paste action names to this handler's actions. Keyboard shortcuts therefore
     * honour their enabled state.
     */
    public JComponent createView()
    {
        JComponent view = iWFScene.createView();
        view.setTransferHandler(new WFE_TTransferHandler());
        view.getActionMap().put(TransferHandler.getCutAction().getValue(Action.NAME), getCutAction());
        view.getActionMap().put(TransferHandler.getCopyAction().getValue(Action.NAME), getCopyAction());
        view.getActionMap().put(TransferHandler.getPasteAction().getValue(Action.NAME), getPasteAction());

        return view;
    }

    /**
     * Returns the scene's current view; callers in this class check it for null before using it.
     */
    public JComponent getView()
    {
        return iWFScene.getView();
    }

    public LayoutManager createViewportLayout()
    {
        return iWFScene.createViewportLayout();
    }

    public ScrollPaneUI createScrollPaneUI()
    {
        return iWFScene.createScrollPaneUI();
    }

    public void setStickyNotesVisible(boolean inVisible)
    {
        iWFScene.setStickyNotesVisible(inVisible);
    }

    public boolean areStickyNotesVisible()
    {
        return iWFScene.areStickyNotesVisible();
    }

    public Set<WFE_IOutput> getSelectedOutputs()
    {
        return iWFScene.getSelectedOutputs();
    }

    public Collection<WFE_INode> getNodes()
    {
        return iWFScene.getNodes();
    }

    public Collection<WFE_IEdge> getEdges()
    {
        return iWFScene.getEdges();
    }

    public Collection<WFE_TToken> getTokens()
    {
        return iWFScene.getTokens();
    }

    public WFE_TToken getToken(String id)
    {
        return iWFScene.getToken(id);
    }

    public WFE_TToken getOutputToken(WFE_IOutput item)
    {
        return iWFScene.getOutputToken(item);
    }

    public Collection<WFE_TOperation> getOperations()
    {
        return iWFScene.getOperations();
    }

    public Set<?> getSelectedObjects()
    {
        return iWFScene.getSelectedObjects();
    }

    /**
     * Filters the selection through isWFNode and returns a new list that the caller may modify;
     * the delete action removes entries from it.
     */
    public Collection<WFE_TWFNode> getSelectedWFNodes()
    {
        Set<?> selObjects = iWFScene.getSelectedObjects();
        ArrayList<WFE_TWFNode> retval = new ArrayList<WFE_TWFNode>(selObjects.size());
        Iterator<?> it = selObjects.iterator();

        while (it.hasNext()) {
            Object selObject = it.next();

            if (isWFNode(selObject)) {
                retval.add((WFE_TWFNode) selObject);
            }
        }

        return retval;
    }

    /**
     * Keeps any selected object that implements WFE_IEdge.
     */
    public Collection<WFE_IEdge> getSelectedEdges()
    {
        Set<?> selectedObjects = iWFScene.getSelectedObjects();
        ArrayList<WFE_IEdge> selectedEdges = new ArrayList<WFE_IEdge>(selectedObjects.size());
        Iterator<?> it = selectedObjects.iterator();

        while (it.hasNext()) {
            Object selectedObject = it.next();

            if (selectedObject instanceof WFE_IEdge) {
                selectedEdges.add((WFE_IEdge) selectedObject);
            }
        }

        return selectedEdges;
    }

    public void setSelectedObjects(Set<?> selectedObjects)
    {
        iWFScene.setSelectedObjects(selectedObjects);
    }

    public Set<WFE_TToken> getHighlightedTokens()
    {
        return iWFScene.getHighlightedTokens();
    }

    public Object getHoveredObject()
    {
        return iWFScene.getHoveredObject();
    }

    public WFE_IPin getTokenPin(WFE_TToken packet)
    {
        return iWFScene.getTokenPin(packet);
    }

    public WFE_INode getPinNode(WFE_IPin pin)
    {
        return iWFScene.getPinNode(pin);
    }

    public Collection<WFE_TToken> getPinTokens(WFE_IPin pin)
    {
        return iWFScene.getPinTokens(pin);
    }

    public WFE_TFeedback getPinFeedback(WFE_IPin pin)
    {
        return iWFScene.getPinFeedback(pin);
    }

    public WFE_IPin getEdgeSource(WFE_IEdge edge)
    {
        return iWFScene.getEdgeSource(edge);
    }

    public WFE_IPin getEdgeTarget(WFE_IEdge edge)
    {
        return iWFScene.getEdgeTarget(edge);
    }

    public Collection<WFE_IEdge> findPinEdges(WFE_IPin pin, boolean allowOutputEdges, boolean allowInputEdges)
    {
        return iWFScene.findPinEdges(pin, allowOutputEdges, allowInputEdges);
    }

    /**
     * Ignores objects that are not registered. The property listener is detached first, then the
     * scene drops the node together with its edges, then both registries are cleared. The removal
     * event fires last, once the node is fully gone. No validate happens here; removeWFNodes does
     * that once per batch.
     */
    public void removeWFNode(WFE_TWFNode n, boolean isUserOperation)
    {
        if (isWFNode(n)) {
            n.removePropertyChangeListener(iWFNodePropertyChangeHandler);
            iWFScene.removeNodeWithEdges(n);
            iID2WFNode.remove(n.getID());
            iWFNodes.remove(n);
            notifyWFNodeRemoved(n, isUserOperation);
        }
    }

    /**
     * nodes must not be the live getWFNodes() set, because removeWFNode removes from it during the
     * loop. The scene is laid out and repainted once at the end.
     */
    public void removeWFNodes(Collection<WFE_TWFNode> nodes, boolean isUserOperation)
    {
        for (final WFE_TWFNode n : nodes)
            removeWFNode(n, isUserOperation);

        iWFScene.validate();
        iWFScene.repaint();
    }

    public Action getCutAction()
    {
        return iCutAction;
    }

    public Action getCopyAction()
    {
        return iCopyAction;
    }

    public Action getPasteAction()
    {
        return iPasteAction;
    }

    public Action getDeleteAction()
    {
        return iDeleteAction;
    }

    public Action getEditAction()
    {
        return iEditAction;
    }

    public Action getSelectAllAction()
    {
        return iSelectAllAction;
    }

    /**
     * Returns null for an unknown key.
     */
    public Action getAction(String key)
    {
        return iActions.get(key);
    }

    /**
     * Listeners hear about the change only when the value actually changes, since
     * PropertyChangeSupport drops events whose old and new values are equal.
     */
    public void setDirty(boolean b)
    {
        Boolean oldValue = iDirty;
        iDirty = b;
        firePropertyChange(PROPERTY_DIRTY, oldValue, iDirty);
    }

    public boolean isDirty()
    {
        return iDirty;
    }

    /**
     * Shows the page-setup dialog, then the print dialog, then prints the scene on one page.
     * pageDialog returns the same PageFormat object when cancelled, which the identity check
     * detects. Returns true only when the job ran without a PrinterException; a cancelled dialog
     * or a failed job gives false.
     */
    public boolean print() throws PrinterException
    {
        PrinterJob job = PrinterJob.getPrinterJob();
        PageFormat defaultPageFormat = job.defaultPage();
        PageFormat pageFormat = job.pageDialog(defaultPageFormat);

        // if user cancelled the Page Setup dialog, don't print
        if (pageFormat == defaultPageFormat) {
            return false;
        }

        job.setPrintable(new WFE_TScenePrintable(), pageFormat);

        boolean result = job.printDialog();

        if (result) {
            try {
                job.print();
            } catch (PrinterException ex) {
                ex.printStackTrace();
                return false;
            }
        } else {
            return false;
        }

        return true;
    }

    public void addPropertyChangeListener(PropertyChangeListener l)
    {
        mPropertyChangeListeners.addPropertyChangeListener(l);
    }

    /**
     * Undo listeners receive every edit fired through fireUndoableEditEvent, including those
     * relayed from the scene.
     */
    public void addUndoableEditListener(UndoableEditListener l)
    {
        mListeners.add(UndoableEditListener.class, l);
    }

    /**
     * Node listeners receive add, update and remove events dispatched by fireWFNodeEvent.
     */
    public void addWFNodeListener(WFE_IWFNodeListener l)
    {
        mListeners.add(WFE_IWFNodeListener.class, l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l)
    {
        mPropertyChangeListeners.removePropertyChangeListener(l);
    }

    public void removeUndoableEditListener(UndoableEditListener l)
    {
        mListeners.remove(UndoableEditListener.class, l);
    }

    public void removeWFNodeListener(WFE_IWFNodeListener l)
    {
        mListeners.remove(WFE_IWFNodeListener.class, l);
    }

    /**
     * The only way to create edits that createChangeParametersEdit accepts; source and target
     * should be the edge's current endpoints so that undo can reconnect it.
     */
    public UndoableEdit createDeleteTransitionEdit(WFE_IEdge inEdge, WFE_IPin inSource, WFE_IPin inTarget)
    {
        return new DeleteTransitionEdit(inEdge, inSource, inTarget);
    }

    /**
     * Throws IllegalArgumentException at the first element that did not come from
     * createDeleteTransitionEdit. The ChangeParametersEdit constructor then keeps only edits whose
     * source pin is no longer an output channel of inNode.
     */
    public UndoableEdit createChangeParametersEdit(
            WFE_TWFNode inNode,
            WFE_TWFNode.Parameters inOldParameters,
            WFE_TWFNode.Parameters inNewParameters,
            ArrayList<UndoableEdit> inTransitions)
    {
        ArrayList<DeleteTransitionEdit> transitions = new ArrayList<DeleteTransitionEdit>(inTransitions.size());

        for (UndoableEdit edit : inTransitions) {
            if (edit instanceof DeleteTransitionEdit) {
                transitions.add((DeleteTransitionEdit) edit);
            } else {
                throw new IllegalArgumentException(
                        "The elements of inTransitions should be created by createDeleteTransitionEdit(...)");
            }
        }

        return new ChangeParametersEdit(inNode, inOldParameters, inNewParameters, transitions);
    }

    protected void addFeedback(WFE_IPin pin, WFE_TFeedback feedback)
    {
        iWFScene.addFeedback(pin, feedback);
    }

    /**
     * Copies the feedback items before removing them, because removeFeedback changes the
     * collection the scene returns.
     */
    protected void clearFeedback()
    {
        ArrayList<WFE_TFeedback> feedbackItems = new ArrayList<WFE_TFeedback>(iWFScene.getFeedbackItems());

        for (WFE_TFeedback feedback : feedbackItems) {
            iWFScene.removeFeedback(feedback);
        }

        iWFScene.validate();
        iWFScene.repaint();
    }

    protected void addToken(WFE_IPin pin, WFE_TToken token)
    {
        iWFScene.addToken(pin, token);
    }

    protected void removeToken(WFE_TToken token)
    {
        iWFScene.removeToken(token);
    }

    protected void addOutput(WFE_TToken packet, WFE_TOutput item)
    {
        iWFScene.addOutput(packet, item);
    }

    /**
     * Same as addWFNode(n, true): assigns a fresh ID, registers the node, then lays out and
     * repaints.
     */
    protected void addWFNode(WFE_TWFNode n)
    {
        addWFNode(n, true);
    }

    /**
     * Any existing ID is replaced with getIDBase() + '_' + suffix, where the suffix counts across
     * all bases. For example, with suffixes 1, 2 and 4 in use, a node with base "task" becomes
     * "task_3". Registration marks the event as a user operation.
     */
    protected void addWFNode(WFE_TWFNode n, boolean repaint)
    {
        int idSuffix = generateWFNodeIDSuffix();
        n.setID(n.getIDBase() + '_' + idSuffix);
        addWFNode2Scene(n, false);

        if (repaint) {
            iWFScene.validate();
            iWFScene.repaint();
        }
    }

    /**
     * Does nothing for null. Each node gets a new ID, which also happens when undo or redo adds
     * nodes back. Layout and repaint run once after the batch.
     */
    protected void addWFNodes(WFE_TWFNode[] nodes)
    {
        if (nodes == null)
            return;

        for (final WFE_TWFNode n : nodes)
            addWFNode(n, false);

        iWFScene.validate();
        iWFScene.repaint();
    }

    protected void addContextAction(WFE_IContextAction ac)
    {
        iWFScene.addContextAction(ac);
    }

    /**
     * Returns null when no registered node has this ID.
     */
    protected WFE_TWFNode getWFNode(String id)
    {
        return iID2WFNode.get(id);
    }

    /**
     * Tries originalName first, then appends " - 2", " - 3" and so on until the name is not used
     * by any node in includedWFNodes. For example, with "Task" and "Task - 2" taken, the result is
     * "Task - 3".
     */
    protected String getUniqueWFNodeName(String originalName, Collection<WFE_TWFNode> includedWFNodes)
    {
        HashSet<String> wfNodeNames = new HashSet<String>(includedWFNodes.size());

        for (WFE_TWFNode n : includedWFNodes) {
            wfNodeNames.add(n.getName());
        }

        String name = originalName;
        int i = 2;
        boolean unique = false;

        while (!unique) {

            unique = !wfNodeNames.contains(name);

            if (!unique) {
                name = originalName + " - " + i;
                i++;
            }
        }

        return name;
    }

    /**
     * Checks uniqueness against all registered nodes.
     */
    protected String getUniqueWFNodeName(String originalName)
    {
        return getUniqueWFNodeName(originalName, getWFNodes());
    }

    public void validate()
    {
        iWFScene.validate();
    }

    public void repaint()
    {
        iWFScene.repaint();
    }

    /**
     * Opens the parameter dialog of a registered, non-broken node and, on OK, records the change
     * as one undoable edit. The parameters (node XML plus its resources) and a
     * DeleteTransitionEdit for every outgoing edge are captured before the dialog opens. Undo can
     * therefore restore both the old values and any edges whose channel the change removes.
     * notifyEditWFNode runs for any such node, whether a dialog was shown, brought to front or not
     * created.
     */
    protected void handleEditNode(WFE_INode n)
    {
        if (isWFNode(n) && !((WFE_TWFNode) n).isBroken()) {

            final WFE_TWFNode wfNode = (WFE_TWFNode) n;
            Element resources = new Element("resources");
            WFE_TResourceManager resourceManager = new WFE_TResourceManager(resources);
            final Element node = wfNode.toXML(resourceManager);
            final WFE_TWFNode.Parameters oldParameters = new WFE_TWFNode.Parameters(node, Collections
                    .singletonList(resources));

            ArrayList<DeleteTransitionEdit> transitions = new ArrayList<DeleteTransitionEdit>();

            // Every outgoing edge of every output channel is recorded. ChangeParametersEdit later
            // keeps only those whose channel no longer exists.
            for (final Iterator it = wfNode.getOutputChannels().iterator(); it.hasNext();) {
                WFE_TOutputChannel pin = (WFE_TOutputChannel) it.next();

                for (final WFE_IEdge edge : iWFScene.findPinEdges(pin, true, false)) {
                    final WFE_IPin source = iWFScene.getEdgeSource(edge);
                    final WFE_IPin target = iWFScene.getEdgeTarget(edge);
                    transitions.add(new DeleteTransitionEdit(edge, source, target));
                }
            }

            // Final alias so the window listener can hand the captured edits to
            // ChangeParametersEdit.
            final ArrayList<DeleteTransitionEdit> oldTransitions = transitions;

            Window paramWin = iWFNode2ParamWindow.get(wfNode);

            // An already visible dialog for this node is brought forward rather than duplicated.
            if (paramWin != null && paramWin.isVisible()) {
                paramWin.toFront();
            }
            else if (wfNode.getParamPanelClassName() != null) {
                WFE_TParamDialog dlg = null;
                Window win = SwingUtilities.getWindowAncestor(getView());

                // A dialog is created only when the view's window is a Frame or a Dialog;
                // otherwise nothing is shown, because dlg stays null.
                if (win instanceof Frame) {
                    dlg = new WFE_TParamDialog((Frame) win);
                }
                else if (win instanceof Dialog) {
                    dlg = new WFE_TParamDialog((Dialog) win);
                }

                WFE_TAbstractParamPanel pnl = iParamPanelFactory.createParamPanel(wfNode);

                if (dlg != null && pnl != null) {
                    pnl.setWFNode(wfNode);
                    pnl.setPrivileges(getPrivileges());
                    dlg.setWFNodeParamPanel(pnl);
                    dlg.setLocationRelativeTo(win);
                    dlg.setTitle(WFE_TLoc.translate("wfeditor.paramdlg.tit", wfNode.getName()));
                    dlg.setVisible(true);
                    iWFNode2ParamWindow.put(wfNode, dlg);

                    dlg.addWindowListener(new WindowAdapter()
                    {
                        public void windowClosed(WindowEvent e)
                        {
                            iWFNode2ParamWindow.remove(wfNode);

                            // Only an OK close records anything. The new parameters are serialised
                            // the same way as the old ones so that equals compares like with like.
                            if (((WFE_TParamDialog) e.getWindow()).getOptionExt() == JOptionPane.OK_OPTION) {
                                Element resources = new Element("resources");
                                WFE_TResourceManager resourceManager = new WFE_TResourceManager(resources);
                                Element node = wfNode.toXML(resourceManager);
                                WFE_TWFNode.Parameters newParameters = new WFE_TWFNode.Parameters(node, Collections
                                        .singletonList(resources));

                                // Unchanged parameters produce no edit and no update event.
                                if (!oldParameters.equals(newParameters)) {
                                    // fire change params event
                                    ChangeParametersEdit edit = new ChangeParametersEdit(wfNode, oldParameters,
                                            newParameters,
                                            oldTransitions);

                                    UndoableEditEvent event = new UndoableEditEvent(wfNode, edit);
                                    fireUndoableEditEvent(event);
                                    notifyWFNodeUpdated(wfNode);
                                }
                            }

                            // The listener removes itself so the closed dialog no longer refers to
                            // this handler.
                            e.getWindow().removeWindowListener(this);
                        }
                    });
                }
            }

            notifyEditWFNode(wfNode);
        }
    }

    /**
     * For subclasses that open their own parameter windows; handleEditNode consults the same map,
     * so it will bring such a window to the front.
     */
    protected void putVisibleParamWindow(WFE_TWFNode key, Window val)
    {
        iWFNode2ParamWindow.put(key, val);
    }

    protected void removeVisibleParamWindow(WFE_TWFNode key)
    {
        iWFNode2ParamWindow.remove(key);
    }

    protected Window getVisibleParamWindow(WFE_TWFNode key)
    {
        return iWFNode2ParamWindow.get(key);
    }

    /**
     * Hook consulted by the scene listener; it accepts every drag unless a subclass overrides it.
     */
    protected boolean isDragAcceptable(Transferable t, Point dragLoc)
    {
        return true;
    }

    /**
     * Empty hooks for subclasses, called from the scene listener and from handleEditNode.
     */
    protected void notifyAcceptDrag(Transferable t, int dragAction, Point dragLoc)
    {
    }

    protected void notifyDragExit()
    {
    }

    protected void notifyAcceptDrop(Transferable t, int dropAction, Point dropLoc)
    {
    }

    protected void notifyDropAccepted(WFE_TWFNode[] wfNodes)
    {
    }

    protected void notifyEditWFNode(WFE_TWFNode n)
    {
    }

    /**
     * Operation code 2 means removed; fireWFNodeEvent dispatches 0, 1 and 2 to added, updated and
     * removed.
     */
    protected void notifyWFNodeRemoved(WFE_TWFNode n, boolean isUserOperation)
    {
        fireWFNodeEvent(new WFE_TWFNodeEvent(this, 2, n, isUserOperation));
    }

    /**
     * The event's user-operation flag is the inverse of isCreatedViaXML, so nodes loaded by
     * setWorkflowDefinition are reported as not user-made.
     */
    protected void notifyWFNodeAdded(WFE_TWFNode n, boolean isCreatedViaXML)
    {
        fireWFNodeEvent(new WFE_TWFNodeEvent(this, 0, n, !isCreatedViaXML));
    }

    /**
     * Updates are always reported as user operations.
     */
    protected void notifyWFNodeUpdated(WFE_TWFNode n)
    {
        fireWFNodeEvent(new WFE_TWFNodeEvent(this, 1, n, true));
    }

    /**
     * Builds a complete definition document with a root element in a fixed namespace with the
     * given prefix. Nodes are written in ID order, each followed by its transitions, while the
     * resource manager gathers the referenced resources. The implicit end-error node, if the
     * factory supplies one, comes next and is marked implicit="1" so the load paths skip it.
     * resources, layout and extra with its sticky notes follow.
     */
    protected Document getWorkflowDefinitionDocument(String prefix)
    {
        Element xmlRoot = new Element("process-definition", prefix, "urn:jbpm.org:jpdl-3.2");
        Element xmlResources = new Element("resources");
        Element xmlLayout = new Element("layout");
        final WFE_TResourceManager resourceManager = new WFE_TResourceManager(xmlResources);
        // implicit end error node, target of unconnected error channels
        WFE_TWFNode implicitEndError = iWFNodeFactory.createImplicitEndError();
        if (implicitEndError != null) {
            implicitEndError.setID(implicitEndError.getIDBase() + "_implicit");
        }

        // Sorting by ID keeps the element order the same from one save to the next.
        for (WFE_TWFNode wfNode : getWFNodesSortedByID()) {
            Element xmlNode = wfNode.toXML(resourceManager);
            transitions2XML(wfNode, xmlNode, implicitEndError);

            layout2XML(wfNode, xmlLayout);

            xmlRoot.addContent(xmlNode);
        }

        if (implicitEndError != null) {
            // Written with a null resource manager, so this node contributes nothing to resources.
            Element xmlImplicitEndError = implicitEndError.toXML(null);
            xmlImplicitEndError.setAttribute("implicit", "1");
            xmlRoot.addContent(xmlImplicitEndError);
        }

        xmlRoot.addContent(xmlResources);
        xmlRoot.addContent(xmlLayout);

        Element xmlExtra = new Element("extra");
        Element xmlStickyNotes = new Element("stickynotes");

        for (WFE_TStickyNote stickyNote : iWFScene.getStickyNotes()) {
            Element xmlStickyNote = stickyNote.toXML();
            xmlStickyNotes.addContent(xmlStickyNote);
        }

        xmlExtra.addContent(xmlStickyNotes);
        xmlRoot.addContent(xmlExtra);

        return new Document(xmlRoot);
    }

    /**
     * A node is reported when none of its input channels has an incoming edge; a node with no
     * input channels at all is always reported.
     */
    protected Collection<WFE_TWFNode> getUnreachableWFNodes()
    {
        ArrayList<WFE_TWFNode> unreachables = new ArrayList<WFE_TWFNode>(3);

        for (WFE_TWFNode wfNode : getWFNodes()) {
            boolean unreachable = true;

            for (WFE_TInputChannel inChannel : wfNode.getInputChannels()) {
                Collection<WFE_IEdge> edges = iWFScene.findPinEdges(inChannel, false, true);

                if (!edges.isEmpty()) {
                    unreachable = false;
                    break;
                }
            }

            if (unreachable) {
                unreachables.add(wfNode);
            }
        }

        return unreachables;
    }

    protected Collection<WFE_TWFNode> getBrokenWFNodes()
    {
        ArrayList<WFE_TWFNode> brokenWFNodes = new ArrayList<WFE_TWFNode>(3);

        for (WFE_TWFNode wfNode : getWFNodes()) {
            if (wfNode.isBroken()) {
                brokenWFNodes.add(wfNode);
            }
        }

        return brokenWFNodes;
    }

    protected void putAction(String key, Action ac)
    {
        iActions.put(key, ac);
    }

    protected Point convertSceneToView(Point sceneLocation)
    {
        return iWFScene.convertSceneToView(sceneLocation);
    }

    protected Point convertViewToScene(Point sceneLocation)
    {
        return iWFScene.convertViewToScene(sceneLocation);
    }

    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue)
    {
        mPropertyChangeListeners.firePropertyChange(propertyName, oldValue, newValue);
    }

    /**
     * EventListenerList stores pairs of class and listener in one flat array, so the loop steps by
     * two from the end. The most recently added listener is notified first.
     */
    protected void fireUndoableEditEvent(UndoableEditEvent e)
    {
        Object[] listeners = mListeners.getListenerList();

        for (int i = listeners.length - 2; i >= 0; i -= 2) {

            if (listeners[i] == UndoableEditListener.class) {
                ((UndoableEditListener) listeners[i + 1]).undoableEditHappened(e);
            }
        }
    }

    /**
     * Dispatches by operation code: 0 added, 1 updated, 2 removed. Any other code reaches no
     * listener.
     */
    protected void fireWFNodeEvent(WFE_TWFNodeEvent e)
    {
        Object[] listeners = mListeners.getListenerList();

        for (int i = listeners.length - 2; i >= 0; i -= 2) {

            if (listeners[i] == WFE_IWFNodeListener.class) {

                switch (e.getOperation()) {
                case 0:
                    ((WFE_IWFNodeListener) listeners[i + 1]).wfNodeAdded(e);
                    break;
                case 1:
                    ((WFE_IWFNodeListener) listeners[i + 1]).wfNodeUpdated(e);
                    break;
                case 2:
                    ((WFE_IWFNodeListener) listeners[i + 1]).wfNodeRemoved(e);
                    break;
                }
            }
        }
    }

    /**
     * Returns the live registry, not a copy; callers that remove nodes while iterating must copy
     * it first.
     */
    protected Collection<WFE_TWFNode> getWFNodes()
    {
        return iWFNodes;
    }

    /**
     * Matches by equals on getType(), so every registered node must report a non-null type.
     */
    protected Collection<WFE_TWFNode> getWFNodesByType(String type)
    {
        ArrayList<WFE_TWFNode> retval = new ArrayList<WFE_TWFNode>();

        for (WFE_TWFNode wfNode : getWFNodes()) {
            if (wfNode.getType().equals(type)) {
                retval.add(wfNode);
            }
        }

        return retval;
    }

    /**
     * Membership test on the registry; false for edges, pins, sticky notes and null.
     */
    protected boolean isWFNode(Object obj)
    {
        return iWFNodes.contains(obj);
    }

    /**
     * Writes one "wfelement" named by the node ID. preflocx and preflocy are written only when a
     * location is set, and the label only when the trimmed name is non-empty. createWFNode reads
     * these same elements back.
     */
    private void layout2XML(WFE_TWFNode wfNode, Element xmlLayout)
    {
        Element xmlWFElement = new Element("wfelement");
        xmlWFElement.setAttribute("name", wfNode.getID());
        Point taskPrefLoc = wfNode.getPreferredLocation();

        if (taskPrefLoc != null) {
            Element xmlTmp = new Element("preflocx");
            xmlTmp.setText("" + taskPrefLoc.x);
            xmlWFElement.addContent(xmlTmp);
            xmlTmp = new Element("preflocy");
            xmlTmp.setText("" + taskPrefLoc.y);
            xmlWFElement.addContent(xmlTmp);
        }

        String taskName = wfNode.getName();

        if (taskName != null) {
            taskName = taskName.trim();

            if (taskName.length() > 0) {
                Element xmlTmp = new Element("label");
                xmlTmp.setText(taskName);
                xmlWFElement.addContent(xmlTmp);
            }
        }

        xmlLayout.addContent(xmlWFElement);
    }

    /**
     * Writes one "transition" element per outgoing edge, named node ID + channel ID + "/" + n and
     * pointing at the target node's ID. For example, node "task_3" with channel "out" and targets
     * "task_5" and "task_1" gives "task_3out/1" to task_1 and "task_3out/2" to task_5.
     * addTransitions parses names in this form. Error channels without edges get one transition to
     * the implicit end-error node.
     */
    private void transitions2XML(final WFE_TWFNode wfNode, Element xmlNode, final WFE_TWFNode implicitEndError)
    {
        // for each output channel get the transitions
        Iterator<WFE_TOutputChannel> it = wfNode.getOutputChannels().iterator();

        Collection<WFE_IEdge> transitions;
        while (it.hasNext()) {
            WFE_TOutputChannel oc = it.next();

            // The transition counter restarts at 1 for each channel.
            int i = 1;

            // special cases - output warning channels substituted by another channel; output error channels
            // that are not connected get a transition to the implicit end error node

            if (WFE_TChannel.Type.WARNING.equals(oc.getType())
                    && !"dedicatedhandling".equals(wfNode.getWarningPolicy())
                    && wfNode.getWarningChannelSubstitute() != null) {
                // the transitions of the warning channel's substitute are persisted
                WFE_TOutputChannel sub = wfNode.getWarningChannelSubstitute();
                // A warning channel that is not on "dedicatedhandling" and has a substitute is
                // saved with the substitute's edges, under the warning channel's own ID.
                transitions = iWFScene.findPinEdges(sub, true, false);
                // unconnected error substitute: "virtual" transition to the implicit end error node
                if (WFE_TChannel.Type.ERROR.equals(sub.getType()) && transitions.size() <= 0
                        && implicitEndError != null) {
                    Element xmlTransition = new Element("transition");
                    xmlTransition.setAttribute("name", wfNode.getID() + oc.getID() + "/" + 1);
                    xmlTransition.setAttribute("to", implicitEndError.getID());
                    xmlNode.addContent(xmlTransition);
                }
            } else {
                transitions = iWFScene.findPinEdges(oc, true, false);
            }

            ArrayList<WFE_IEdge> sortedTransitions = new ArrayList<WFE_IEdge>(transitions);
            // Orders edges by target node ID. Targets that are not workflow nodes compare equal,
            // and Collections.sort is stable, so they keep their relative order.
            Collections.sort(sortedTransitions, new Comparator<WFE_IEdge>() {
                public int compare(WFE_IEdge e1, WFE_IEdge e2)
                {
                    WFE_INode n1 = iWFScene.getPinNode(iWFScene.getEdgeTarget(e1));
                    WFE_INode n2 = iWFScene.getPinNode(iWFScene.getEdgeTarget(e2));

                    if (isWFNode(n1) && isWFNode(n2)) {
                        return ((WFE_TWFNode) n1).getID().compareTo(((WFE_TWFNode) n2).getID());
                    } else {
                        return 0;
                    }
                }
            });
            transitions = sortedTransitions;

            // transitions are numbered in the order of their target node IDs
            for (final WFE_IEdge t : transitions) {
                WFE_INode n = iWFScene.getPinNode(iWFScene.getEdgeTarget(t));

                // Edges to targets that are not workflow nodes are not written and do not use up a
                // number.
                if (isWFNode(n)) {
                    WFE_TWFNode targetNode = (WFE_TWFNode) n;
                    Element xmlTransition = new Element("transition");
                    xmlTransition.setAttribute("name", wfNode.getID() + oc.getID() + "/" + i);
                    xmlTransition.setAttribute("to", targetNode.getID());
                    xmlNode.addContent(xmlTransition);
                    i++;
                }

            }

            // special case -- output error channels that are not used, target to implicit error node always
            if (WFE_TChannel.Type.ERROR.equals(oc.getType())
                    && transitions.size() <= 0 && implicitEndError != null) {
                Element xmlTransition = new Element("transition");
                xmlTransition.setAttribute("name", wfNode.getID() + oc.getID() + "/" + 1);
                xmlTransition.setAttribute("to", implicitEndError.getID());
                xmlNode.addContent(xmlTransition);
            }
        }
    }

    /**
     * Compares IDs as strings, so "task_10" sorts before "task_2".
     */
    private Collection<WFE_TWFNode> getWFNodesSortedByID()
    {
        ArrayList<WFE_TWFNode> retval = new ArrayList<WFE_TWFNode>(getWFNodes());

        Collections.sort(retval, new Comparator<WFE_TWFNode>() {
            public int compare(WFE_TWFNode n1, WFE_TWFNode n2)
            {
                return n1.getID().compareTo(n2.getID());
            }
        });

        return retval;
    }

    /**
     * Creates a node for every root child that is not reserved and not marked implicit, keeping
     * the ID from the XML. Factory results of null are skipped. Registration marks the nodes as
     * created from XML. The returned list holds the registered nodes in document order.
     */
    private Collection<WFE_TWFNode> addWFNodes(Element xmlRoot) throws Throwable
    {
        List<?> xmlNodes = xmlRoot.getChildren();
        ArrayList<WFE_TWFNode> retval = new ArrayList<WFE_TWFNode>(xmlNodes.size());

        for (Object obj : xmlNodes) {
            Element xmlNode = (Element) obj;

            if (!Arrays.asList(NON_WFNODE_ELEMENT_NAMES).contains(xmlNode.getName()) && !isWFNodeImplicit(xmlNode)) {
                WFE_TWFNode wfNode = createWFNode(
                        xmlNode, xmlRoot.getChild("resources"), xmlRoot.getChild("layout"), false);

                if (wfNode != null) {
                    addWFNode2Scene(wfNode, true);
                    retval.add(wfNode);
                }
            }
        }

        return retval;
    }

    /**
     * Only the exact attribute value "1" marks a node as implicit.
     */
    private boolean isWFNodeImplicit(Element xmlNode)
    {
        String implicit = xmlNode.getAttributeValue("implicit");
        return implicit != null && implicit.equals("1");
    }

    /**
     * Resolves the node type, asks the factory for a node, then sets its ID from the name
     * attribute, reads its XML and applies its layout entry. Type rules: an element named "node"
     * takes the class attribute of its "action" child; an element whose name contains "state" and
     * has a type attribute takes that attribute; any other element keeps its own name. For
     * example, <node><action class="X"/></node> gives type "X". The factory may return null, which
     * is passed through.
     */
    private WFE_TWFNode createWFNode(Element xmlNode, Element xmlResources, Element xmlLayout, boolean forImport)
            throws Throwable
    {
        WFE_TResourceManager resourceManager = new WFE_TResourceManager(xmlResources);
        String nodeType = xmlNode.getName();
        String nodeID = xmlNode.getAttributeValue("name");

        if (nodeType.equals("node")) {
            // A "node" element must have an "action" child, or this line throws a
            // NullPointerException.
            nodeType = xmlNode.getChild("action").getAttributeValue("class");
        } else if (nodeType.contains("state") && xmlNode.getAttributeValue("type") != null) {
            nodeType = xmlNode.getAttributeValue("type");
        }

        WFE_TWFNode wfNode = iWFNodeFactory.createWFNode(nodeType, xmlNode, xmlResources, forImport);

        if (wfNode != null) {
            wfNode.setID(nodeID);
            wfNode.fromXML(xmlNode, resourceManager);

            // xmlLayout must be non-null, because getLayoutChild reads its children.
            Element xmlWFElement = getLayoutChild(nodeID, xmlLayout);

            if (xmlWFElement != null) {
                String prefLocX = xmlWFElement.getChildText("preflocx");
                String prefLocY = xmlWFElement.getChildText("preflocy");

                // A location is applied only when both coordinates are present; non-numeric text
                // throws NumberFormatException to the caller.
                if (prefLocX != null && prefLocY != null) {
                    int plx = Integer.parseInt(prefLocX);
                    int ply = Integer.parseInt(prefLocY);
                    wfNode.setPreferredLocation(new Point(plx, ply));
                }

                String name = xmlWFElement.getChildText("label");

                if (name != null) {
                    wfNode.setName(name);
                }
            }

            // Without a stored location the node is placed at (0,0) for now. DefaultPrefLoc
            // computes a real position later, on the event thread, once the node's widget exists.
            if (wfNode.getPreferredLocation() == null) {
                SwingUtilities.invokeLater(new DefaultPrefLoc(wfNode, nodeType));
                wfNode.setPreferredLocation(new Point());
            }
        }

        return wfNode;
    }

    /**
     * The node goes into the scene before its pins, because each pin is attached to its node; pins
     * are added as input, internal, then output channels. The registries and property listener are
     * set up next. The add event fires last, so listeners see a fully registered node. A duplicate
     * ID replaces the earlier entry in iID2WFNode.
     */
    private void addWFNode2Scene(WFE_TWFNode wfNode, boolean isCreatedViaXML)
    {
        iWFScene.addNode(wfNode);

        for (WFE_TInputChannel ic : wfNode.getInputChannels())
            iWFScene.addPin(wfNode, ic);

        for (WFE_TInternalChannel intc : wfNode.getInternalChannels())
            iWFScene.addPin(wfNode, intc);

        for (WFE_TOutputChannel oc : wfNode.getOutputChannels())
            iWFScene.addPin(wfNode, oc);

        iID2WFNode.put(wfNode.getID(), wfNode);
        iWFNodes.add(wfNode);

        wfNode.addPropertyChangeListener(iWFNodePropertyChangeHandler);

        notifyWFNodeAdded(wfNode, isCreatedViaXML);
    }

    /**
     * Returns the first "wfelement" whose name attribute equals name, or null.
     */
    private Element getLayoutChild(String name, Element layout)
    {
        Element retval = null;
        Iterator<?> it = layout.getChildren("wfelement").iterator();

        while (it.hasNext() && retval == null) {
            Element wfel = (Element) it.next();

            if (name.equals(wfel.getAttributeValue("name"))) {
                retval = wfel;
            }
        }

        return retval;
    }

    /**
     * Second loading pass; it uses the same filter as addWFNodes, so only elements that could have
     * become nodes are scanned.
     */
    @SuppressWarnings("unchecked")
    private void addAllTransitions(Element xmlRoot)
    {
        List<?> xmlNodes = xmlRoot.getChildren();

        for (Object obj : xmlNodes) {
            Element xmlNode = (Element) obj;

            if (!Arrays.asList(NON_WFNODE_ELEMENT_NAMES).contains(xmlNode.getName()) && !isWFNodeImplicit(xmlNode)) {
                addTransitions(xmlNode);
            }
        }
    }

    /**
     * Recovers the channel ID from each transition name by dropping the node ID prefix (by length)
     * and everything from the last '/'. For example, "task_3out/2" on node "task_3" becomes
     * "out/2", then "out". No edge is made when the source channel is missing or invisible. The
     * same holds when the "to" node is not registered, as with the implicit end-error node, which
     * is never loaded.
     */
    @SuppressWarnings("unchecked")
    private void addTransitions(Element xmlNode)
    {
        String nodeID = xmlNode.getAttributeValue("name");
        List<?> xmlTransitions = xmlNode.getChildren("transition");

        for (Object obj : xmlTransitions) {
            Element xmlTrans = (Element) obj;
            String transID = xmlTrans.getAttributeValue("name");
            String transTo = xmlTrans.getAttributeValue("to");
            String ochannelID = transID.substring(nodeID.length());

            int idx = ochannelID.lastIndexOf('/');

            if (idx >= 0) {
                ochannelID = ochannelID.substring(0, idx);
            }

            WFE_TOutputChannel source = getOutputChannel(nodeID, ochannelID);

            if (source != null && source.isVisible()) {
                WFE_TInputChannel target = getInputChannel(transTo);

                if (target != null) {
                    WFE_TTransition t = new WFE_TTransition();
                    iWFScene.addEdge(t);
                    iWFScene.setEdgeSource(t, source);
                    iWFScene.setEdgeTarget(t, target);
                }
            }
        }
    }

    /**
     * Linear search of the node's output channels by ID; null for a null or unknown node.
     */
    private WFE_TOutputChannel getOutputChannel(String nodeID, String ochannelID)
    {
        if (nodeID == null)
            return null;

        WFE_TOutputChannel retval = null;
        WFE_TWFNode wfNode = getWFNode(nodeID);

        if (wfNode != null) {
            Iterator<WFE_TOutputChannel> it = wfNode.getOutputChannels().iterator();

            while (it.hasNext() && retval == null) {
                WFE_TOutputChannel oc = it.next();

                if (ochannelID.equals(oc.getID())) {
                    retval = oc;
                }
            }
        }

        return retval;
    }

    /**
     * Returns the node's first input channel, or null; every transition loaded or pasted attaches
     * there.
     */
    private WFE_TInputChannel getInputChannel(String nodeID)
    {
        if (nodeID == null)
            return null;

        WFE_TInputChannel retval = null;
        WFE_TWFNode wfNode = getWFNode(nodeID);

        if (wfNode != null) {
            Iterator<WFE_TInputChannel> it = wfNode.getInputChannels().iterator();

            if (it.hasNext()) {
                retval = it.next();
            }
        }

        return retval;
    }

    /**
     * Parses the integer after the last '_' of every registered ID, sorts the values, and returns
     * one past the first value followed by a gap. With no gap it returns max + 1, or 1 when
     * nothing is registered. Examples: {1,2,2,5} gives 3, {1,2,3} gives 4, and {3,4} gives 5,
     * because values below the smallest are never filled. Integer.MAX_VALUE marks "no gap found".
     */
    private int generateWFNodeIDSuffix()
    {
        Set<String> ids = iID2WFNode.keySet();
        ArrayList<Integer> idSufs = new ArrayList<Integer>(ids.size());

        for (String id : ids) {
            final Integer n = Integer.valueOf(id.substring(id.lastIndexOf('_') + 1));
            idSufs.add(n);
        }

        Collections.sort(idSufs);
        int retval = Integer.MAX_VALUE;

        for (int i = 1; i < idSufs.size(); i++) {
            int prev = idSufs.get(i - 1).intValue();
            int curr = idSufs.get(i).intValue();

            // Duplicate suffixes from different ID bases (prev == curr) do not count as a gap.
            if ((prev + 1 != curr) && (prev != curr)) {
                retval = prev + 1;
                break;
            }
        }

        if (retval == Integer.MAX_VALUE) {
            retval = idSufs.isEmpty() ? 1 : idSufs.get(idSufs.size() - 1).intValue() + 1;
        }

        return retval;
    }

    /**
     * Zoom in is enabled only below the maximum factor, and zoom out only above the minimum.
     */
    private void updateZoomActions()
    {
        WFE_TZoomAction zoomInAction = (WFE_TZoomAction) iActions.get(ACTION_ZOOM_IN);
        zoomInAction.setEnabled(iWFScene.getZoomFactor() < iWFScene.getMaximumZoomFactor());

        WFE_TZoomAction zoomOutAction = (WFE_TZoomAction) iActions.get(ACTION_ZOOM_OUT);
        zoomOutAction.setEnabled(iWFScene.getZoomFactor() > iWFScene.getMinimumZoomFactor());
    }

    /**
     * Paste path: adds the document's nodes under new IDs, links their edges through the
     * old-to-new ID map, and shifts the new nodes so their bounding box sits centred in the
     * visible area. For example, a view-space box (0,0,200,100) pasted into a visible rectangle
     * (100,100,800,600) gives dx = 100 - 0 + (800 - 200)/2 = 400 and dy = 100 - 0 + (600 - 100)/2
     * = 350. That offset is converted to scene coordinates before it is added to each node.
     */
    private Collection<WFE_TWFNode> importWorkflowDefinition(Document wfDef) throws Throwable
    {
        Element xmlRoot = wfDef.getRootElement();
        Hashtable<String, WFE_TWFNode> oldWFNodeID2NewWFNode = importWFNodes(xmlRoot);

        List<?> xmlNodes = xmlRoot.getChildren();

        for (Object obj : xmlNodes) {
            Element xmlNode = (Element) obj;

            if (!Arrays.asList(NON_WFNODE_ELEMENT_NAMES).contains(xmlNode.getName()) && !isWFNodeImplicit(xmlNode)) {
                importTransitions(xmlNode, oldWFNodeID2NewWFNode);
            }
        }

        // Layout must run before calculateNodeBounds so the new widgets have real bounds.
        iWFScene.validate();

        // calculate bounds of new nodes and move new nodes by delta so that new nodes are centered on
        // visible view of the scene component (if component is available)

        ArrayList<WFE_TWFNode> newWFNodes = Collections.list(oldWFNodeID2NewWFNode.elements());

        JComponent view = getView();

        // Without a view, the nodes keep the locations from the pasted XML.
        if (view != null) {
            Rectangle newWFNodeBounds = iWFScene.calculateNodeBounds(newWFNodes);
            newWFNodeBounds = iWFScene.convertSceneToView(newWFNodeBounds);
            /*
            * before: | visRect | .x | nodeBounds | ------- vs after: | visRect | .x |
            * nodeBounds | - shift on dx=visRect.x-nodeBounds.x dy=visRect.y-nodeBounds.y
            *
            * now we should center the new nodes around the view, +dp=(dx',dy') | visRect |
            * .x |nodeBounds | [+dx'] shift: dx+dx' = (visRect.width-nodeBounds.width)/2
            */

            Rectangle visRect = view.getVisibleRect();
            int dx = visRect.x - newWFNodeBounds.x + (visRect.width - newWFNodeBounds.width) / 2;
            int dy = visRect.y - newWFNodeBounds.y + (visRect.height - newWFNodeBounds.height) / 2;
            Point dp = new Point(dx, dy);
            dp = iWFScene.convertViewToScene(dp);

            for (WFE_TWFNode n : newWFNodes) {
                int x = n.getPreferredLocation().x + dp.x;
                int y = n.getPreferredLocation().y + dp.y;
                n.setPreferredLocation(new Point(x, y));
            }
        }

        return newWFNodes;
    }

    /**
     * Creates each pasted node with forImport set, then replaces its ID with a newly generated
     * one. The returned map is keyed by the old ID. Each node is registered before the next is
     * created, so suffixes never collide within one paste.
     */
    private Hashtable<String, WFE_TWFNode> importWFNodes(Element xmlRoot) throws Throwable
    {
        Hashtable<String, WFE_TWFNode> retval = new Hashtable<String, WFE_TWFNode>();
        List<?> xmlNodes = xmlRoot.getChildren();

        for (Object obj : xmlNodes) {
            Element xmlNode = (Element) obj;

            if (!Arrays.asList(NON_WFNODE_ELEMENT_NAMES).contains(xmlNode.getName()) && !isWFNodeImplicit(xmlNode)) {
                WFE_TWFNode wfNode = createWFNode(xmlNode, xmlRoot.getChild("resources"),
                        xmlRoot.getChild("layout"), true);

                if (wfNode != null) {
                    String oldID = wfNode.getID();
                    int idSuffix = generateWFNodeIDSuffix();
                    String newID = wfNode.getIDBase() + '_' + idSuffix;
                    retval.put(oldID, wfNode);
                    wfNode.setID(newID);
                    addWFNode2Scene(wfNode, false);
                }
            }
        }

        return retval;
    }

    /**
     * Only transitions of pasted nodes are linked. Both endpoints are mapped from old to new IDs,
     * so a transition whose target was not pasted finds no input channel and is dropped.
     */
    private void importTransitions(Element xmlNode, Hashtable<String, WFE_TWFNode> oldWFNodeID2NewWFNode)
    {
        String nodeID = xmlNode.getAttributeValue("name");

        if (!oldWFNodeID2NewWFNode.containsKey(nodeID))
            return;

        List<?> xmlTransitions = xmlNode.getChildren("transition");

        for (Object obj : xmlTransitions) {
            Element xmlTrans = (Element) obj;
            String transID = xmlTrans.getAttributeValue("name");
            String transTo = xmlTrans.getAttributeValue("to");
            String ochannelID = transID.substring(nodeID.length());

            int idx = ochannelID.lastIndexOf('/');

            if (idx >= 0) {
                ochannelID = ochannelID.substring(0, idx);
            }

            WFE_TWFNode newWFNode = oldWFNodeID2NewWFNode.get(nodeID);
            String newNodeID = newWFNode == null ? null : newWFNode.getID();

            WFE_TOutputChannel source = getOutputChannel(newNodeID, ochannelID);

            if (source != null && source.isVisible()) {
                newWFNode = oldWFNodeID2NewWFNode.get(transTo);

                String newTransTo = newWFNode == null ? null : newWFNode.getID();

                WFE_TInputChannel target = getInputChannel(newTransTo);

                if (target != null) {
                    WFE_TTransition t = new WFE_TTransition();
                    iWFScene.addEdge(t);
                    iWFScene.setEdgeSource(t, source);
                    iWFScene.setEdgeTarget(t, target);
                }
            }
        }
    }

    /**
     * Runs later on the event thread to position a node loaded without a stored location. The
     * factory picks a default point from the node type, the visible rectangle and the widget's
     * preferred bounds, and a third of the maximum scene size is added. For example, 3000 by 2400
     * adds (1000, 800). Without a view the node stays at (0,0); the node must still have a widget
     * in the scene when this runs.
     */
    private class DefaultPrefLoc implements Runnable
    {
        private WFE_TWFNode iWFNode;

        private String iWFNodeType;

        public DefaultPrefLoc(WFE_TWFNode wfNode, String wfNodeType)
        {
            iWFNode = wfNode;
            iWFNodeType = wfNodeType;
        }

        public void run()
        {
            if (WFE_TWorkflowHandler.this.getView() != null) {
                Rectangle viewBounds = WFE_TWorkflowHandler.this.getView().getVisibleRect();
                Rectangle nodeBounds = iWFScene.findWidget(iWFNode).getPreferredBounds();

                Point prefLoc = iWFNodeFactory.getDefaultPreferredLocation(iWFNodeType, viewBounds, nodeBounds);
                Rectangle maxSceneBounds = iWFScene.getMaximumBounds();
                prefLoc.x += maxSceneBounds.width / 3;
                prefLoc.y += maxSceneBounds.height / 3;
                iWFNode.setPreferredLocation(prefLoc);
                iWFScene.validate();
            }
        }
    }

    /**
     * Adapter from scene callbacks to this handler's protected hooks and helpers.
     */
    private class WFE_TWFSceneListener implements WFE_ISceneListener
    {
        public boolean isDragAcceptable(Transferable t, Point dragLoc)
        {
            return WFE_TWorkflowHandler.this.isDragAcceptable(t, dragLoc);
        }

        public void acceptDrag(Transferable t, int dragAction, Point dragLoc)
        {
            WFE_TWorkflowHandler.this.notifyAcceptDrag(t, dragAction, dragLoc);
        }

        public void dragExit()
        {
            WFE_TWorkflowHandler.this.notifyDragExit();
        }

        /**
         * Notifies the hook, asks the factory for nodes built from the dropped data, registers
         * them under new IDs and selects them. The factory must return an array, empty when
         * nothing is created. The undo edit is built after the nodes are added, because it reads
         * their pins and edges from the scene. Scrollbars are refreshed only when several nodes
         * arrive.
         */
        public void acceptDrop(Transferable t, int dropAction, Point dropLoc)
        {
            WFE_TWorkflowHandler.this.notifyAcceptDrop(t, dropAction, dropLoc);

            WFE_TWFNode[] wfNodes = iWFNodeFactory.createWFNodes(t, dropAction, dropLoc);
            WFE_TWorkflowHandler.this.addWFNodes(wfNodes);

            iWFScene.setSelectedObjects(new HashSet<WFE_TWFNode>(Arrays.asList(wfNodes)));

            if (wfNodes.length > 0) {
                WFE_TCreateNodesAndTransitionsEdit edit = new WFE_TCreateNodesAndTransitionsEdit(Arrays
                        .asList(wfNodes));

                UndoableEditEvent event = new UndoableEditEvent(this, edit);
                fireUndoableEditEvent(event);

                if (wfNodes.length > 1) {
                    iWFScene.updateScrollbars();
                }
            }

            WFE_TWorkflowHandler.this.notifyDropAccepted(wfNodes);
        }

        public void editNode(WFE_INode n)
        {
            WFE_TWorkflowHandler.this.handleEditNode(n);
        }
    }

    /**
     * Delegates straight to the default edge factory.
     */
    private class WFE_TWFEdgeFactory extends WFE_TDefaultEdgeFactory
    {
        public WFE_IEdge createEdge(Class<? extends WFE_IEdge> edgeClass) throws Throwable
        {
            WFE_IEdge retval = super.createEdge(edgeClass);
            return retval;
        }
    }

    /**
     * Registered only for selection changes, so the other callbacks stay empty.
     */
    private class WFE_TObjectSceneHandler implements ObjectSceneListener
    {
        public void focusChanged(ObjectSceneEvent event, Object previousFocusedObject, Object newFocusedObject)
        {
        }

        public void highlightingChanged(ObjectSceneEvent event,
                Set<Object> previousHighlighting,
                Set<Object> newHighlighting)
        {
        }

        public void hoverChanged(ObjectSceneEvent event, Object previousHoveredObject, Object newHoveredObject)
        {
        }

        public void objectAdded(ObjectSceneEvent event, Object addedObject)
        {
        }

        public void objectRemoved(ObjectSceneEvent event, Object removedObject)
        {
        }

        public void objectStateChanged(
                ObjectSceneEvent event, Object changedObject, ObjectState previousState, ObjectState newState)
        {
        }

        /**
         * Paste is not refreshed here because its state depends only on privileges, not on the
         * selection.
         */
        public void selectionChanged(ObjectSceneEvent event, Set<Object> previousSelection, Set<Object> newSelection)
        {
            iDeleteAction.update();
            iCopyAction.update();
            iCutAction.update();

            firePropertyChange(PROPERTY_SELECTION, previousSelection, newSelection);
        }
    }

    /**
     * Keeps pins and edges in step when a node swaps its output channels: the "outputChannels"
     * event carries the old and new channel lists. Edges are captured per old channel ID before
     * the old pins are removed; new pins are added, and edges move to the new channel with the
     * same ID. Edges whose ID has no match are removed. For example, old {ok, err} and new {ok,
     * warn}: ok edges move, err edges are deleted, warn starts empty.
     */
    private class WFNodePropertyChangeHandler implements PropertyChangeListener
    {
        public void propertyChange(PropertyChangeEvent evt)
        {
            WFE_TWFNode node = (WFE_TWFNode) evt.getSource();

            if ("outputChannels".equals(evt.getPropertyName())) {
                ArrayList<?> oldOutChannels = (ArrayList<?>) evt.getOldValue();
                ArrayList<?> newOutChannels = (ArrayList<?>) evt.getNewValue();
                Hashtable<String, Collection<WFE_IEdge>> ocID2Edges = new Hashtable<String, Collection<WFE_IEdge>>();

                for (Object obj : oldOutChannels) {
                    WFE_TOutputChannel oc = (WFE_TOutputChannel) obj;
                    ocID2Edges.put(oc.getID(), iWFScene.findPinEdges(oc, true, false));
                    iWFScene.removePin(oc);
                }

                for (Object obj : newOutChannels) {
                    WFE_TOutputChannel oc = (WFE_TOutputChannel) obj;
                    iWFScene.addPin(node, oc);

                    if (ocID2Edges.containsKey(oc.getID())) {
                        for (WFE_IEdge e : ocID2Edges.get(oc.getID())) {
                            iWFScene.setEdgeSource(e, oc);
                        }

                        // Matched IDs are dropped, so whatever remains in the map is exactly the
                        // orphaned edges.
                        ocID2Edges.remove(oc.getID());
                    }
                }

                for (Collection<WFE_IEdge> edges : ocID2Edges.values()) {
                    for (WFE_IEdge e : edges) {
                        iWFScene.removeEdge(e);
                    }
                }

                iWFScene.validate();
            }
        }
    }

    /**
     * Runs Swing's cut action with the view as the event source. That action calls the view's
     * transfer handler to build the transferable and then exportDone with MOVE, which deletes the
     * nodes.
     */
    private class WFE_TCutAction extends AbstractAction
    {
        public WFE_TCutAction()
        {
            putValue(NAME, WFE_TLoc.translate("wfeditor.action.cut"));
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_X, Toolkit.getDefaultToolkit()
                    .getMenuShortcutKeyMask()));
            setEnabled(false);
        }

        public void actionPerformed(ActionEvent e)
        {
            TransferHandler.getCutAction().actionPerformed(
                    new ActionEvent(
                            WFE_TWorkflowHandler.this.getView(), e.getID(), e.getActionCommand(), e.getWhen(), e
                                    .getModifiers()));
        }

        /**
         * Enabled only when structure changes are allowed and at least one selected workflow node
         * is removable.
         */
        private void update()
        {
            if (!WFE_TWorkflowHandler.this.getPrivileges().areWorkflowStructureChangesAllowed()) {
                setEnabled(false);
                return;
            }

            boolean areRemovableNodesSelected = false;

            for (Object object : WFE_TWorkflowHandler.this.getSelectedObjects()) {
                if (WFE_TWorkflowHandler.this.isWFNode(object) && ((WFE_TWFNode) object).isRemovable()) {
                    areRemovableNodesSelected = true;
                    break;
                }
            }

            setEnabled(areRemovableNodesSelected);
        }
    }

    /**
     * Runs Swing's copy action with the view as the source. It is enabled whenever anything is
     * selected, whatever the privileges allow.
     */
    private class WFE_TCopyAction extends AbstractAction
    {
        public WFE_TCopyAction()
        {
            putValue(NAME, WFE_TLoc.translate("wfeditor.action.copy"));
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit()
                    .getMenuShortcutKeyMask()));
            setEnabled(false);
        }

        public void actionPerformed(ActionEvent e)
        {
            TransferHandler.getCopyAction().actionPerformed(
                    new ActionEvent(
                            WFE_TWorkflowHandler.this.getView(), e.getID(), e.getActionCommand(), e.getWhen(), e
                                    .getModifiers()));
        }

        private void update()
        {
            setEnabled(!WFE_TWorkflowHandler.this.getSelectedObjects().isEmpty());
        }
    }

    /**
     * Runs Swing's paste action with the view as the source; canImport then checks the flavor and
     * privileges again.
     */
    private class WFE_TPasteAction extends AbstractAction
    {
        public WFE_TPasteAction()
        {
            putValue(NAME, WFE_TLoc.translate("wfeditor.action.paste"));
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit()
                    .getMenuShortcutKeyMask()));
        }

        public void actionPerformed(ActionEvent e)
        {
            TransferHandler.getPasteAction().actionPerformed(
                    new ActionEvent(
                            WFE_TWorkflowHandler.this.getView(), e.getID(), e.getActionCommand(), e.getWhen(), e
                                    .getModifiers()));
        }

        private void update()
        {
            setEnabled(WFE_TWorkflowHandler.this.getPrivileges().areWorkflowStructureChangesAllowed());
        }
    }

    /**
     * Deletes the removable selected nodes along with their edges as one undoable edit.
     */
    private class WFE_TDeleteAction extends AbstractAction
    {
        public WFE_TDeleteAction()
        {
            putValue(NAME, WFE_TLoc.translate("wfedit.action.delete"));
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
            setEnabled(false);
        }

        public void actionPerformed(ActionEvent e)
        {
            Collection<WFE_TWFNode> nodes = WFE_TWorkflowHandler.this.getSelectedWFNodes();

            Iterator<WFE_TWFNode> nodeIt = nodes.iterator();

            while (nodeIt.hasNext()) {
                if (!nodeIt.next().isRemovable()) {
                    // Non-removable nodes are dropped from the list, which is a copy; nothing is
                    // deleted when none remain.
                    nodeIt.remove();
                }
            }

            if (!nodes.isEmpty()) {

                // The edit must be built before removal, because its constructor reads the nodes'
                // current pins and edges from the scene.
                WFE_TDeleteNodesAndTransitionsEdit edit = new WFE_TDeleteNodesAndTransitionsEdit(nodes);

                WFE_TWorkflowHandler.this.removeWFNodes(nodes, true);

                UndoableEditEvent event = new UndoableEditEvent(this, edit);
                fireUndoableEditEvent(event);
            }
        }

        private void update()
        {
            if (!WFE_TWorkflowHandler.this.getPrivileges().areWorkflowStructureChangesAllowed()) {
                setEnabled(false);
                return;
            }

            boolean areRemovableNodesSelected = false;

            for (Object object : WFE_TWorkflowHandler.this.getSelectedObjects()) {
                if (WFE_TWorkflowHandler.this.isWFNode(object) && ((WFE_TWFNode) object).isRemovable()) {
                    areRemovableNodesSelected = true;
                    break;
                }
            }

            setEnabled(areRemovableNodesSelected);
        }
    }

    /**
     * Opens parameter editing through the scene's editNode, and only when exactly one workflow
     * node is selected.
     */
    private class WFE_TEditAction extends AbstractAction
    {
        public WFE_TEditAction()
        {
            putValue(NAME, WFE_TLoc.translate("wfedit.action.edit"));
            // The accelerator is the menu shortcut key plus Down on macOS and Alt plus Down
            // elsewhere.
            int mask = BG_TSystem.MAC_OS_X ? Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() : KeyEvent.ALT_MASK;
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, mask));
        }

        public void actionPerformed(ActionEvent e)
        {
            WFE_TWFNode selectedWFNode = null;

            Collection<WFE_TWFNode> selectedWFNodes = getSelectedWFNodes();

            if (selectedWFNodes.size() == 1) {
                selectedWFNode = selectedWFNodes.iterator().next();
                iWFScene.editNode(selectedWFNode);
            }
        }
    }

    /**
     * Selects every node the scene reports; it has no name or accelerator of its own.
     */
    private class WFE_TSelectAllAction extends AbstractAction
    {
        public WFE_TSelectAllAction()
        {}

        public void actionPerformed(ActionEvent e)
        {
            iWFScene.setSelectedObjects(new HashSet<Object>(iWFScene.getNodes()));
            iWFScene.validate();
            iWFScene.repaint();
        }
    }

    /**
     * Fits the whole graph, with a 40-pixel border on each side, into the visible area, but never
     * zooms above 1. For example, an 800 by 600 view and minimum bounds of 1000 by 400 (1080 by
     * 480 with the border) give min(0.741, 1.25) = 0.741. The scene is then centred on the middle
     * of those bounds.
     */
    private class WFE_TZoomToFitAction extends AbstractAction
    {
        public WFE_TZoomToFitAction()
        {
            putValue(NAME, WFE_TLoc.translate("wfedit.action.zoomfit"));
            putValue(ACTION_COMMAND_KEY, ACTION_ZOOM_FIT);
        }

        public void actionPerformed(ActionEvent e)
        {
            JComponent view = getView();

            if (view != null) {
                final int border = 40;
                Rectangle viewBounds = view.getVisibleRect();
                Rectangle minimumSceneBounds = iWFScene.calculateMinimumBounds();
                minimumSceneBounds.grow(border, border);
                Point center = GeomUtil.center(minimumSceneBounds);
                double zoomFactor = Math.min((double) viewBounds.width / minimumSceneBounds.width,
                        (double) viewBounds.height / minimumSceneBounds.height);

                if (zoomFactor > 1d) {
                    zoomFactor = 1d;
                }

                iWFScene.setZoomFactorEx(zoomFactor, false);
                iWFScene.centerOn(center);
            }

            iWFScene.validate();
            iWFScene.repaint();
        }
    }

    /**
     * A multiplier above 1 names the action as zoom in, any other as zoom out; a negative
     * multiplier or exactly 1 is rejected. The scene point under the centre of the view is
     * captured before zooming and re-centred afterwards, so the view zooms around its middle.
     */
    private class WFE_TZoomAction extends AbstractAction
    {
        private double iZoomMultiplier;

        public WFE_TZoomAction(double zoomMultiplier)
        {
            if ((zoomMultiplier == 1d) || (zoomMultiplier < 0d))
                throw new IllegalArgumentException();

            iZoomMultiplier = zoomMultiplier;

            if (zoomMultiplier > 1d) {
                putValue(NAME, WFE_TLoc.translate("wfedit.action.zoomin"));
                putValue(ACTION_COMMAND_KEY, ACTION_ZOOM_IN);
            }
            else {
                putValue(NAME, WFE_TLoc.translate("wfedit.action.zoomout"));
                putValue(ACTION_COMMAND_KEY, ACTION_ZOOM_OUT);
            }
        }

        public void actionPerformed(ActionEvent e)
        {
            double zoomFactor = iWFScene.getZoomFactor() * iZoomMultiplier;

            JComponent view = iWFScene.getView();

            if (view != null) {
                Point center = iWFScene.convertViewToScene(GeomUtil.center(view.getVisibleRect()));
                iWFScene.setZoomFactorEx(zoomFactor);
                iWFScene.centerOn(center);
            }
            else {
                iWFScene.setZoomFactorEx(zoomFactor);
            }

            iWFScene.validate();
            iWFScene.repaint();
        }
    }

    /**
     * Resets the zoom to 1 while keeping the scene point at the centre of the view in place.
     */
    private class WFE_TActualSizeAction extends AbstractAction
    {
        private static final long serialVersionUID = 1L;

        public WFE_TActualSizeAction()
        {
            putValue(NAME, WFE_TLoc.translate("wfedit.action.actualsize"));
            putValue(ACTION_COMMAND_KEY, ACTION_ACTUAL_SIZE);
        }

        public void actionPerformed(ActionEvent e)
        {
            JComponent view = iWFScene.getView();

            if (view != null) {
                Point center = iWFScene.convertViewToScene(GeomUtil.center(view.getVisibleRect()));
                iWFScene.setZoomFactorEx(1.0d);
                iWFScene.centerOn(center);
            }
            else {
                iWFScene.setZoomFactorEx(1.0d);
            }

            iWFScene.validate();
            iWFScene.repaint();
        }
    }

    /**
     * Shows sticky notes, then places a new note centred on the visible area, in scene
     * coordinates, using the fixed note widget size. The edit is fired on the scene, whose undo
     * events the constructor relays to this handler's listeners. Nothing happens without a view.
     */
    private class WFE_TAddStickyNoteAction extends AbstractAction
    {
        private static final long serialVersionUID = 1L;

        public WFE_TAddStickyNoteAction()
        {
            putValue(NAME, WFE_TLoc.translate("wfeditor.action.addnote"));
            putValue(ACTION_COMMAND_KEY, ACTION_ADD_STICKY_NOTE);
        }

        public void actionPerformed(ActionEvent e)
        {
            JComponent view = getView();

            if (view != null) {
                WFE_TWorkflowHandler.this.setStickyNotesVisible(true);
                Rectangle visibleRect = view.getVisibleRect();
                Point center = GeomUtil.center(visibleRect);
                center = WFE_TWorkflowHandler.this.iWFScene.convertViewToScene(center);
                int x = center.x - WFE_IWidgetConstants.SIZE_STICKY_NOTE_WIDGET.width / 2;
                int y = center.y - WFE_IWidgetConstants.SIZE_STICKY_NOTE_WIDGET.height / 2;
                Point preferredLocation = new Point(x, y);
                WFE_TStickyNote stickyNote = new WFE_TStickyNote();
                stickyNote.setPreferredLocation(preferredLocation);
                WFE_TWorkflowHandler.this.iWFScene.addStickyNote(stickyNote);

                // force layout
                WFE_TWorkflowHandler.this.iWFScene.validate();
                WFE_TWorkflowHandler.this.iWFScene.repaint();
                final WFE_TAddStickyNoteEdit edit = new WFE_TAddStickyNoteEdit(stickyNote);
                final UndoableEditEvent event = new UndoableEditEvent(this, edit);
                iWFScene.fireUndoableEditEvent(event);
            }
        }
    }

    /**
     * Print errors are only printed to standard error, and the result of print() is ignored.
     */
    private class WFE_TPrintAction extends AbstractAction
    {
        public WFE_TPrintAction()
        {
            putValue(NAME, WFE_TLoc.translate("wfeditor.action.PRINT"));
            putValue(ACTION_COMMAND_KEY, ACTION_PRINT);
        }

        public void actionPerformed(ActionEvent e)
        {
            try {
                print();
            } catch (final Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Keyboard navigation along transitions. Left and right move between connected nodes, up and
     * down cycle through sibling edges. The previously selected node is remembered across all four
     * actions.
     */
    private class WFE_TNavigateController
    {
        // Problem: node can have multiple input and/or output links;
        // when user selects node and navigates through links, which one should we select first?
        // Solution: the corresponding pins are sorted vertically, and the first one is used
        private WFE_TWFNode iPreviousSelectedWFNode;

        public WFE_TNavigateAction getNavigateAction(String actionType)
        {
            return new WFE_TNavigateAction(actionType);
        }

        private class WFE_TNavigateAction extends AbstractAction
        {
            private String iActionType;

            public WFE_TNavigateAction(String actionType)
            {
                iActionType = actionType;
            }

            /**
             * Left with one node selected: more than one incoming edge selects the first, sorted
             * by source pin height. Exactly one jumps to its source node. None, while the node has
             * input channels, beeps. A single selected edge jumps to its source node. Right works
             * the same way on outgoing edges and targets, and with nothing selected it selects a
             * start-state node.
             */
            public void actionPerformed(ActionEvent e)
            {
                WFE_TWFNode selectedWFNode = null;

                Collection<WFE_TWFNode> selectedWFNodes = getSelectedWFNodes();

                if (selectedWFNodes.size() == 1) {
                    selectedWFNode = selectedWFNodes.iterator().next();
                    iPreviousSelectedWFNode = selectedWFNode;
                }

                WFE_IEdge selectedEdge = null;

                Collection<WFE_IEdge> selectedEdges = getSelectedEdges();

                if (selectedEdges.size() == 1) {
                    selectedEdge = selectedEdges.iterator().next();
                }

                if (iActionType.equals(ACTION_NAVIGATE_LEFT)) {
                    if (selectedWFNode != null) {
                        ArrayList<WFE_IEdge> inputEdges = getInputEdges(selectedWFNode);

                        if (inputEdges.size() > 1) {
                            setSelectedEdge(inputEdges.iterator().next());
                        }
                        else if (inputEdges.size() == 1) {
                            selectedEdge = inputEdges.iterator().next();
                        }
                        else if (!selectedWFNode.getInputChannels().isEmpty()) {
                            Toolkit.getDefaultToolkit().beep();
                        }
                    }

                    if (selectedEdge != null) {
                        setSelectedSourceWFNode(selectedEdge);
                    }
                }
                else if (iActionType.equals(ACTION_NAVIGATE_RIGHT)) {
                    if (selectedWFNode != null) {
                        ArrayList<WFE_IEdge> outputEdges = getOutputEdges(selectedWFNode);

                        if (outputEdges.size() > 1) {
                            setSelectedEdge(outputEdges.iterator().next());
                        }
                        else if (outputEdges.size() == 1) {
                            selectedEdge = outputEdges.iterator().next();
                        }
                        else if (!selectedWFNode.getOutputChannels().isEmpty()) {
                            Toolkit.getDefaultToolkit().beep();
                        }
                    }

                    if (selectedEdge != null) {
                        setSelectedTargetWFNode(selectedEdge);
                    }

                    if (selectedWFNodes.size() == 0 && selectedEdges.size() == 0) {
                        // Requires at least one node of type "start-state"; otherwise next()
                        // throws NoSuchElementException.
                        WFE_TWFNode startNode = getWFNodesByType("start-state").iterator().next();
                        setSelectedWFNode(startNode);
                    }
                }
                else if (iActionType.equals(ACTION_NAVIGATE_UP) || iActionType.equals(ACTION_NAVIGATE_DOWN)) {
                    // With a node selected, up and down start from its first incoming edge.
                    if (selectedWFNode != null) {
                        ArrayList<WFE_IEdge> inputEdges = getInputEdges(selectedWFNode);

                        if (!inputEdges.isEmpty()) {
                            selectedEdge = inputEdges.iterator().next();
                        }
                    }

                    if (selectedEdge != null) {
                        WFE_TWFNode sourceWFNode = (WFE_TWFNode) iWFScene.getPinNode(getEdgeSource(selectedEdge));
                        WFE_TWFNode targetWFNode = (WFE_TWFNode) iWFScene.getPinNode(getEdgeTarget(selectedEdge));

                        // Siblings are the source node's outgoing edges, unless the remembered
                        // node is this edge's target and is not the current node. In that case
                        // siblings are the target's incoming edges.
                        ArrayList<WFE_IEdge> edges = getOutputEdges(sourceWFNode);

                        if (iPreviousSelectedWFNode != null && iPreviousSelectedWFNode.equals(targetWFNode) &&
                                !iPreviousSelectedWFNode.equals(selectedWFNode)) {
                            edges = getInputEdges(targetWFNode);
                        }

                        // Cycles with wrap-around. With three edges, down from index 2 goes to 0
                        // and up from 0 goes to 2. If the edge is not in the list, indexOf gives
                        // -1, so down picks index 0 and up the last edge.
                        int selectedIndex = edges.indexOf(selectedEdge);
                        WFE_IEdge edge = selectedEdge;

                        if (iActionType.equals(ACTION_NAVIGATE_DOWN)) {
                            // if last element is reached, the edges loop from the beginning
                            int nextIndex = (selectedIndex < (edges.size() - 1)) ? selectedIndex + 1 : 0;
                            edge = edges.get(nextIndex);
                        }
                        else {
                            // if first element is reached, the edges loop from the end
                            int prevIndex = (selectedIndex > 0) ? selectedIndex - 1 : edges.size() - 1;
                            edge = edges.get(prevIndex);
                        }

                        setSelectedEdge(edge);

                        // When navigation started from a node, the target of the new edge becomes
                        // selected, so the user moves from node to node.
                        if (selectedWFNode != null) {
                            setSelectedTargetWFNode(edge);
                        }
                    }
                }
            }

            private void setSelectedSourceWFNode(WFE_IEdge edge)
            {
                WFE_TWFNode sourceWFNode = (WFE_TWFNode) iWFScene.getPinNode(getEdgeSource(edge));
                setSelectedWFNode(sourceWFNode);
            }

            private void setSelectedTargetWFNode(WFE_IEdge edge)
            {
                WFE_TWFNode targetWFNode = (WFE_TWFNode) iWFScene.getPinNode(getEdgeTarget(edge));
                setSelectedWFNode(targetWFNode);
            }

            /**
             * Sets both selection and focus so later navigation and keyboard input start from this
             * object.
             */
            private void setSelectedWFNode(WFE_TWFNode node)
            {
                iWFScene.setSelectedObjects(Collections.singleton(node));
                iWFScene.setFocusedObject(node);
            }

            private void setSelectedEdge(WFE_IEdge edge)
            {
                iWFScene.setSelectedObjects(Collections.singleton(edge));
                iWFScene.setFocusedObject(edge);
            }

            /**
             * Concatenates per input channel, in channel order, each channel's incoming edges
             * sorted top to bottom by source pin; the ordering is within each channel, not across
             * channels.
             */
            private ArrayList<WFE_IEdge> getInputEdges(WFE_TWFNode node)
            {
                ArrayList<WFE_IEdge> edges = new ArrayList<WFE_IEdge>();

                for (WFE_IPin pin : node.getInputChannels()) {
                    ArrayList<WFE_IEdge> pinEdges = new ArrayList<WFE_IEdge>(iWFScene.findPinEdges(pin, false, true));
                    Collections.sort(pinEdges, new InputEdgeComparator());
                    edges.addAll(pinEdges);
                }

                return edges;
            }

            private ArrayList<WFE_IEdge> getOutputEdges(WFE_TWFNode node)
            {
                ArrayList<WFE_IEdge> edges = new ArrayList<WFE_IEdge>();

                for (WFE_IPin pin : node.getOutputChannels()) {
                    ArrayList<WFE_IEdge> pinEdges = new ArrayList<WFE_IEdge>(iWFScene.findPinEdges(pin, true, false));
                    Collections.sort(pinEdges, new OutputEdgeComparator());
                    edges.addAll(pinEdges);
                }

                return edges;
            }

            /**
             * Subtracts preferred y positions, giving ascending order top to bottom; every source
             * pin needs a preferred location.
             */
            private class InputEdgeComparator implements Comparator<WFE_IEdge>
            {
                public int compare(WFE_IEdge edge1, WFE_IEdge edge2)
                {
                    WFE_IPin sourcePin1 = getEdgeSource(edge1);
                    WFE_IPin sourcePin2 = getEdgeSource(edge2);
                    return sourcePin1.getPreferredLocation().y - sourcePin2.getPreferredLocation().y;
                }
            }

            private class OutputEdgeComparator implements Comparator<WFE_IEdge>
            {
                public int compare(WFE_IEdge edge1, WFE_IEdge edge2)
                {
                    WFE_IPin targetPin1 = getEdgeTarget(edge1);
                    WFE_IPin targetPin2 = getEdgeTarget(edge2);
                    // Same ordering for outgoing edges, by the target pin's preferred y.
                    return targetPin1.getPreferredLocation().y - targetPin2.getPreferredLocation().y;
                }
            }
        }
    }

    /**
     * Transfers workflow fragments as JDOM documents. Copy and cut serialise the selected nodes,
     * and paste imports them under new IDs.
     */
    private class WFE_TTransferHandler extends TransferHandler
    {
        private static final long serialVersionUID = 1L;

        /**
         * Checks the flavor, extracts the document and imports it, then selects the new nodes and
         * fires one create edit if any were added. Extraction or import errors are printed and
         * return false.
         */
        public boolean importData(JComponent comp, Transferable t)
        {
            Document data = null;

            if (!canImport(comp, t.getTransferDataFlavors()))
                return false;

            try {
                data = (Document) t.getTransferData(JDOM_DOCUMENT_FLAVOR);
            }
            catch (UnsupportedFlavorException e) {
                e.printStackTrace();
                return false;
            }
            catch (IOException e) {
                e.printStackTrace();
                return false;
            }

            try {
                Collection<WFE_TWFNode> nodes = WFE_TWorkflowHandler.this.importWorkflowDefinition(data);
                iWFScene.setSelectedObjects(new HashSet<WFE_TWFNode>(nodes));

                if (!nodes.isEmpty()) {
                    WFE_TCreateNodesAndTransitionsEdit edit = new WFE_TCreateNodesAndTransitionsEdit(nodes);
                    UndoableEditEvent event = new UndoableEditEvent(this, edit);
                    fireUndoableEditEvent(event);
                }

                return true;
            }
            catch (Throwable e) {
                e.printStackTrace();
                return false;
            }
        }

        /**
         * Accepts only the JDOM flavor, and only when structure changes are allowed, so plain text
         * is never pasted.
         */
        public boolean canImport(JComponent comp, DataFlavor[] transferFlavors)
        {
            if (Arrays.asList(transferFlavors).contains(JDOM_DOCUMENT_FLAVOR)) {
                return WFE_TWorkflowHandler.this.getPrivileges().areWorkflowStructureChangesAllowed();
            }
            else {
                return false;
            }
        }

        /**
         * Serialises the whole workflow (namespace prefix "ccp"), then prunes it to the selection.
         * Unselected and implicit node elements are removed with their layout entries, as are
         * resources that only those nodes reference; sticky notes in extra go too. For example,
         * resource r1 used by a removed node and a kept node stays, while r2 used only by the
         * removed node goes. Transitions to removed nodes stay in the XML but are dropped on
         * import.
         */
        @SuppressWarnings("unchecked")
        protected Transferable createTransferable(JComponent c)
        {
            Document data = getWorkflowDefinitionDocument("ccp");

            HashSet<WFE_TWFNode> excludedWFNodes = new HashSet<WFE_TWFNode>(getWFNodes());
            excludedWFNodes.removeAll(getSelectedWFNodes());
            HashSet<String> excludedWFNodeIDs = new HashSet<String>(excludedWFNodes.size());

            for (WFE_TWFNode n : excludedWFNodes)
                excludedWFNodeIDs.add(n.getID());

            Element xmlRoot = data.getRootElement();

            Element xmlResources = xmlRoot.getChild("resources");
            Element xmlLayout = xmlRoot.getChild("layout");
            List<?> xmlNodes = xmlRoot.getChildren();
            ArrayList<Element> excludedXMLNodes = new ArrayList<Element>(excludedWFNodes.size());
            HashSet<String> includedResourceRefs = new HashSet<String>();
            HashSet<String> excludedResourceRefs = new HashSet<String>();

            for (Object obj : xmlNodes) {
                Element xmlNode = (Element) obj;

                if (Arrays.asList(NON_WFNODE_ELEMENT_NAMES).contains(xmlNode.getName())) {
                    continue;
                }

                String nodeID = xmlNode.getAttributeValue("name");

                if (excludedWFNodeIDs.contains(nodeID) || isWFNodeImplicit(xmlNode)) {
                    excludedXMLNodes.add(xmlNode);
                    excludedResourceRefs.addAll(getResourceRefs(xmlNode));
                    // xmlNode now refers to the node's layout entry, which is removed if present.
                    xmlNode = getLayoutChild(nodeID, xmlLayout);

                    if (xmlNode != null) {
                        xmlLayout.removeContent(xmlNode);
                    }
                }
                else {
                    includedResourceRefs.addAll(getResourceRefs(xmlNode));
                }
            }

            // Removal waits until after the loop, because getChildren is a live JDOM list that
            // must not change while it is iterated.
            for (Element n : excludedXMLNodes)
                xmlRoot.removeContent(n);

            excludedResourceRefs.removeAll(includedResourceRefs);

            for (String resourceRef : excludedResourceRefs) {
                Element xmlResource = getResourcesChild(resourceRef, xmlResources);
                if (xmlResource != null) {
                    xmlResources.removeContent(xmlResource);
                }
            }

            xmlRoot.removeChild("extra");

            WFE_TTransferable retval = new WFE_TTransferable(data);
            return retval;
        }

        public int getSourceActions(JComponent c)
        {
            return TransferHandler.COPY_OR_MOVE;
        }

        /**
         * After a cut (MOVE), removes the selected removable nodes. The delete edit is built
         * before removal so it can record their edges.
         */
        protected void exportDone(JComponent c, Transferable t, int action)
        {
            if (action == TransferHandler.MOVE) {

                Collection<WFE_TWFNode> selectedWFNodes = WFE_TWorkflowHandler.this.getSelectedWFNodes();
                ArrayList<WFE_TWFNode> removableWFNodes = new ArrayList<WFE_TWFNode>(selectedWFNodes.size());

                for (WFE_TWFNode n : selectedWFNodes) {
                    if (n.isRemovable())
                        removableWFNodes.add(n);
                }

                if (!removableWFNodes.isEmpty()) {
                    WFE_TDeleteNodesAndTransitionsEdit edit = new WFE_TDeleteNodesAndTransitionsEdit(
                            removableWFNodes);
                    UndoableEditEvent event = new UndoableEditEvent(this, edit);
                    fireUndoableEditEvent(event);
                }

                WFE_TWorkflowHandler.this.removeWFNodes(removableWFNodes, true);
            }
        }
    }

    /**
     * Offers the document as a JDOM object or as XML text; the string flavor lets other
     * applications paste the text. The flavors come from a HashSet, so their array order is not
     * fixed.
     */
    private class WFE_TTransferable implements Transferable
    {
        private Document iWFDefinition;

        private HashSet<DataFlavor> iFlavors = new HashSet<DataFlavor>();

        public WFE_TTransferable(Document wfDefinition)
        {
            iWFDefinition = wfDefinition;
            iFlavors.add(JDOM_DOCUMENT_FLAVOR);
            iFlavors.add(DataFlavor.stringFlavor);
        }

        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException
        {
            if (flavor.equals(JDOM_DOCUMENT_FLAVOR)) {
                return iWFDefinition;
            } else if (flavor.equals(DataFlavor.stringFlavor)) {
                XMLOutputter xmlOut = new XMLOutputter();
                StringWriter sw = new StringWriter();
                xmlOut.output(iWFDefinition, sw);
                return sw.toString();
            } else {
                throw new UnsupportedFlavorException(flavor);
            }
        }

        public DataFlavor[] getTransferDataFlavors()
        {
            return iFlavors.toArray(new DataFlavor[iFlavors.size()]);
        }

        public boolean isDataFlavorSupported(DataFlavor flavor)
        {
            return iFlavors.contains(flavor);
        }
    }

    /**
     * Undo removes the note that the add-note action placed, and redo puts the same object back.
     */
    private class WFE_TAddStickyNoteEdit extends AbstractUndoableEdit
    {
        private WFE_TStickyNote mNote;

        public WFE_TAddStickyNoteEdit(final WFE_TStickyNote inNote)
        {
            mNote = inNote;
        }

        public String getPresentationName()
        {
            return WFE_TLoc.translate("wfeditor.action.addnote");
        }

        @Override
        public void undo() throws CannotUndoException
        {
            super.undo();
            iWFScene.removeStickyNote(mNote);
            iWFScene.validate();
        }

        @Override
        public void redo() throws CannotRedoException
        {
            super.redo();
            iWFScene.addStickyNote(mNote);
            iWFScene.validate();
        }
    }

    /**
     * Records a node deletion so it can be undone. Each edge touching any pin of the nodes is
     * recorded once, even when both its ends are deleted, followed by one DeleteNodesEdit. It only
     * records; the caller performs the deletion. CompoundEdit undoes in reverse order, so nodes
     * come back before their edges are reconnected, and redoes in forward order, removing edges
     * before nodes.
     */
    private class WFE_TDeleteNodesAndTransitionsEdit extends CompoundEdit
    {
        private Collection<WFE_TWFNode> mNodes;

        public WFE_TDeleteNodesAndTransitionsEdit(final Collection<WFE_TWFNode> inNodes)
        {
            mNodes = inNodes;

            // step 1. create set of edges that are connected to deleted nodes
            // step 2. create DeleteTransitionEdits for edges connected to deleted nodes
            // step 3. create DeleteNodesEdit
            final HashSet<WFE_IEdge> deletedEdges = new HashSet<WFE_IEdge>();

            for (final WFE_TWFNode node : inNodes) {
                for (final WFE_IPin pin : iWFScene.getNodePins(node)) {
                    for (final WFE_IEdge edge : iWFScene.findPinEdges(pin, true, true)) {
                        if (deletedEdges.contains(edge))
                            continue;

                        deletedEdges.add(edge);
                        final WFE_IPin source = iWFScene.getEdgeSource(edge);
                        final WFE_IPin target = iWFScene.getEdgeTarget(edge);
                        addEdit(new DeleteTransitionEdit(edge, source, target));
                    }
                }
            }

            addEdit(new DeleteNodesEdit(inNodes));

            // end() closes the compound so no further edits can be merged into it.
            end();
        }

        public String getPresentationName()
        {
            if (mNodes.size() > 1) {
                return WFE_TLoc.translate("wfedit.action.deleteNodes");
            }
            else {
                return WFE_TLoc.translate("wfedit.action.deleteNode");
            }
        }

        /**
         * Puts the look-and-feel "undo" text before the presentation name, or uses it alone when
         * the name is empty.
         */
        public String getUndoPresentationName()
        {
            String name = getPresentationName();

            if (!"".equals(name)) {
                name = UIManager.getString("AbstractUndoableEdit.undoText") + " " + name;
            }
            else {
                name = UIManager.getString("AbstractUndoableEdit.undoText");
            }

            return name;
        }

        /**
         * The same pattern, with the look-and-feel "redo" text.
         */
        public String getRedoPresentationName()
        {
            String name = getPresentationName();

            if (!"".equals(name)) {
                name = UIManager.getString("AbstractUndoableEdit.redoText") + " " + name;
            }
            else {
                name = UIManager.getString("AbstractUndoableEdit.redoText");
            }

            return name;
        }

        /**
         * Restored nodes become the selection after undo.
         */
        @Override
        public void undo() throws CannotUndoException
        {
            super.undo();
            iWFScene.setSelectedObjects(new HashSet<WFE_TWFNode>(mNodes));
            iWFScene.validate();
        }

        @Override
        public void redo() throws CannotRedoException
        {
            super.redo();
            iWFScene.setSelectedObjects(Collections.emptySet());
            iWFScene.validate();
        }

        /**
         * Undo adds the nodes back through addWFNodes, which gives them new IDs; redo removes them
         * as a user operation.
         */
        private class DeleteNodesEdit extends AbstractUndoableEdit
        {
            private Collection<WFE_TWFNode> mNodes;

            public DeleteNodesEdit(final Collection<WFE_TWFNode> inNodes)
            {
                mNodes = inNodes;
            }

            @Override
            public void undo() throws CannotUndoException
            {
                super.undo();
                final WFE_TWFNode[] nodes = new WFE_TWFNode[mNodes.size()];
                mNodes.toArray(nodes);
                addWFNodes(nodes);
            }

            @Override
            public void redo() throws CannotRedoException
            {
                super.redo();
                removeWFNodes(mNodes, true);
            }
        }
    }

    /**
     * Records node creation after the nodes and their edges already exist in the scene.
     * CreateNodesEdit comes first, then one CreateTransitionEdit per distinct edge. Undo therefore
     * removes edges before nodes, and redo adds nodes before reconnecting edges.
     */
    private class WFE_TCreateNodesAndTransitionsEdit extends CompoundEdit
    {
        private Collection<WFE_TWFNode> mNodes;

        public WFE_TCreateNodesAndTransitionsEdit(final Collection<WFE_TWFNode> inNodes)
        {
            mNodes = inNodes;

            addEdit(new CreateNodesEdit(inNodes));

            final HashSet<WFE_IEdge> createdEdges = new HashSet<WFE_IEdge>();

            for (final WFE_TWFNode node : inNodes) {
                for (final WFE_IPin pin : iWFScene.getNodePins(node)) {
                    for (final WFE_IEdge edge : iWFScene.findPinEdges(pin, true, true)) {
                        if (createdEdges.contains(edge))
                            continue;

                        createdEdges.add(edge);
                        final WFE_IPin source = iWFScene.getEdgeSource(edge);
                        final WFE_IPin target = iWFScene.getEdgeTarget(edge);
                        addEdit(new CreateTransitionEdit(edge, source, target));
                    }
                }
            }
            end();
        }

        public String getPresentationName()
        {
            if (mNodes.size() > 1) {
                return WFE_TLoc.translate("wfedit.action.addNodes");
            }
            else {
                return WFE_TLoc.translate("wfedit.action.addNode");
            }
        }

        public String getUndoPresentationName()
        {
            String name = getPresentationName();

            if (!"".equals(name)) {
                name = UIManager.getString("AbstractUndoableEdit.undoText") + " " + name;
            }
            else {
                name = UIManager.getString("AbstractUndoableEdit.undoText");
            }

            return name;
        }

        public String getRedoPresentationName()
        {
            String name = getPresentationName();

            if (!"".equals(name)) {
                name = UIManager.getString("AbstractUndoableEdit.redoText") + " " + name;
            }
            else {
                name = UIManager.getString("AbstractUndoableEdit.redoText");
            }

            return name;
        }

        /**
         * Undo clears the selection; redo selects the re-created nodes.
         */
        @Override
        public void undo() throws CannotUndoException
        {
            super.undo();
            iWFScene.setSelectedObjects(Collections.emptySet());
            iWFScene.validate();
        }

        @Override
        public void redo() throws CannotRedoException
        {
            super.redo();
            iWFScene.setSelectedObjects(new HashSet<Object>(mNodes));
            iWFScene.validate();
        }

        /**
         * Remembers the edge's endpoints so that redo can add it again and reconnect it.
         */
        private class CreateTransitionEdit extends AbstractUndoableEdit
        {
            private WFE_IEdge mEdge;

            private WFE_IPin mSource;

            private WFE_IPin mTarget;

            public CreateTransitionEdit(final WFE_IEdge inEdge, final WFE_IPin inSource, final WFE_IPin inTarget)
            {
                mEdge = inEdge;
                mSource = inSource;
                mTarget = inTarget;
            }

            @Override
            public void undo() throws CannotUndoException
            {
                super.undo();
                iWFScene.removeEdge(mEdge);
            }

            @Override
            public void redo() throws CannotRedoException
            {
                super.redo();
                iWFScene.addEdge(mEdge);
                iWFScene.setEdgeSource(mEdge, mSource);
                iWFScene.setEdgeTarget(mEdge, mTarget);
            }
        }

        private class CreateNodesEdit extends AbstractUndoableEdit
        {
            private Collection<WFE_TWFNode> mNodes;

            public CreateNodesEdit(final Collection<WFE_TWFNode> inNodes)
            {
                mNodes = inNodes;
            }

            @Override
            public void undo() throws CannotUndoException
            {
                super.undo();
                removeWFNodes(mNodes, true);
            }

            @Override
            public void redo() throws CannotRedoException
            {
                super.redo();
                final WFE_TWFNode[] nodes = new WFE_TWFNode[mNodes.size()];
                mNodes.toArray(nodes);
                addWFNodes(nodes);
            }
        }
    }

    /**
     * Relays edits fired by the scene to this handler's undo listeners.
     */
    private class WFE_TUndoableEditHandler implements UndoableEditListener
    {
        public void undoableEditHappened(UndoableEditEvent e)
        {
            fireUndoableEditEvent(e);
        }
    }

    /**
     * Records an edge with the endpoints it had when the edit was created; undo re-adds and
     * reconnects it, and redo removes it. getSourcePin lets ChangeParametersEdit keep only edges
     * whose source channel has disappeared.
     */
    protected class DeleteTransitionEdit extends AbstractUndoableEdit
    {
        private WFE_IEdge mEdge;

        private WFE_IPin mSource;

        private WFE_IPin mTarget;

        public DeleteTransitionEdit(final WFE_IEdge inEdge, final WFE_IPin inSource, final WFE_IPin inTarget)
        {
            mEdge = inEdge;
            mSource = inSource;
            mTarget = inTarget;
        }

        public WFE_IPin getSourcePin()
        {
            return mSource;
        }

        @Override
        public void undo() throws CannotUndoException
        {
            super.undo();
            iWFScene.addEdge(mEdge);
            iWFScene.setEdgeSource(mEdge, mSource);
            iWFScene.setEdgeTarget(mEdge, mTarget);
        }

        @Override
        public void redo() throws CannotRedoException
        {
            super.redo();
            iWFScene.removeEdge(mEdge);
        }
    }

    /**
     * Undoable parameter change for one node, stored as old and new XML with resources, plus the
     * edges the change removed. It must be built after the new parameters are applied, so the
     * constructor can tell which source pins are no longer output channels. Undo applies the old
     * parameters and then re-adds those edges; redo removes them and then applies the new
     * parameters. Both send an update event.
     */
    protected class ChangeParametersEdit extends AbstractUndoableEdit
    {
        private WFE_TWFNode mNode;

        private WFE_TWFNode.Parameters mOldParameters;

        private WFE_TWFNode.Parameters mNewParameters;

        private ArrayList<DeleteTransitionEdit> mTransitions;

        public ChangeParametersEdit(
                final WFE_TWFNode inNode, final WFE_TWFNode.Parameters inOldParameters,
                final WFE_TWFNode.Parameters inNewParameters,
                ArrayList<DeleteTransitionEdit> inTransitions)
        {
            mNode = inNode;
            mOldParameters = inOldParameters;
            mNewParameters = inNewParameters;

            mTransitions = new ArrayList<DeleteTransitionEdit>();
            for (DeleteTransitionEdit transition : inTransitions) {
                if (!inNode.getOutputChannels().contains(transition.getSourcePin())) {
                    mTransitions.add(transition);
                }
            }
        }

        public String getPresentationName()
        {
            return WFE_TLoc.translate("wfedit.action.changeParameters");
        }

        @Override
        public void undo() throws CannotUndoException
        {
            super.undo();

            // Only the first resources element of the saved parameters is used; the list must not
            // be empty.
            final WFE_TResourceManager resourceManager = new WFE_TResourceManager(
                    mOldParameters.getResources().iterator().next());
            mNode.fromXML(mOldParameters.getNode(), resourceManager);
            mNode.editUndone();

            for (DeleteTransitionEdit transitionEdit : mTransitions) {
                transitionEdit.undo();
            }

            notifyWFNodeUpdated(mNode);
        }

        @Override
        public void redo() throws CannotRedoException
        {
            super.redo();

            for (DeleteTransitionEdit transitionEdit : mTransitions) {
                transitionEdit.redo();
            }

            final WFE_TResourceManager resourceManager = new WFE_TResourceManager(
                    mNewParameters.getResources().iterator().next());
            mNode.fromXML(mNewParameters.getNode(), resourceManager);
            mNode.editRedone();

            notifyWFNodeUpdated(mNode);
        }
    }

    /**
     * Prints the whole scene on page 0 at zoom 1, scaled down to fit the imageable area but never
     * enlarged, and centred; the caller's zoom is restored afterwards. Translations after g.scale
     * are in scene units, which is why page offsets are divided by scale. For example, an
     * imageable area of 500 by 700 and bounds of 1000 by 500 give scale 0.5 and a vertical
     * centring offset of (1400 - 500)/2 = 450.
     */
    private class WFE_TScenePrintable implements Printable
    {
        public int print(Graphics inGraphics, PageFormat inPageFormat, int inPageIndex) throws PrinterException
        {
            if (inPageIndex > 0) {
                return Printable.NO_SUCH_PAGE;
            }

            final Graphics2D g = (Graphics2D) inGraphics;

            final double zoomFactor = iWFScene.getZoomFactor();
            iWFScene.setZoomFactor(1d);
            final Rectangle bounds = iWFScene.calculateMinimumBounds();
            final double scale = Math.min(1d, Math.min(inPageFormat.getImageableWidth() / bounds.width, inPageFormat
                    .getImageableHeight() / bounds.height));
            if (scale < 1d) {
                g.scale(scale, scale);
            }
            g.translate(-bounds.x, -bounds.y);
            g.translate(inPageFormat.getImageableX() / scale, inPageFormat.getImageableY() / scale);
            g.translate((inPageFormat.getImageableWidth() / scale - bounds.width) / 2d,
                    (inPageFormat.getImageableHeight() / scale - bounds.height) / 2d);
            iWFScene.paint(g);
            iWFScene.setZoomFactor(zoomFactor);

            return Printable.PAGE_EXISTS;
        }
    }

    /**
     * Keeps the zoom actions' enabled state in step with every zoom change, whichever action
     * caused it.
     */
    private class WFE_TZoomFactorChangedHandler implements PropertyChangeListener
    {
        public void propertyChange(PropertyChangeEvent evt)
        {
            updateZoomActions();
        }
    }

    /**
     * Re-fires the scene's value under the same property name to this handler's listeners.
     */
    private class WFE_TStickyNotesVisibilityChangedHandler implements PropertyChangeListener
    {
        public void propertyChange(PropertyChangeEvent evt)
        {
            firePropertyChange("stickyNotesVisible", evt.getOldValue(), evt.getNewValue());
        }
    }
}
