/*
 * Connects a graph scene of workflow nodes, pins and transitions to an XML workflow definition,
 * and adds editing services on top: clipboard transfer, drag-and-drop creation, parameter dialogs,
 * undo/redo edits, zoom, sticky notes and printing. Loading parses the XML, creates nodes through
 * the node factory, and registers them in the ID map and node set. It then wires transitions by
 * decoding each transition name back into an output channel ID. Saving walks the registered nodes
 * sorted by ID and rebuilds the same XML with resources, layout and sticky-note sections.
 * Structural changes fire undoable edits to listeners on this handler, and node additions,
 * removals and updates also fire node events. A node factory must be set before any load, save or
 * drop, since those paths call it without a null check.
 */
package com.dorviza.wf.editor2;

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

public class WFE_TWorkflowHandler {
   /**
    * The scene owns all widgets, pins, edges, selection and zoom state; most public methods of
    * this class simply forward to it.
    */
   private WFE_TScene iWFScene;

   /**
    * Creates nodes from XML and from drops, and supplies the implicit end node on save; it stays
    * null until setWFNodeFactory is called, and the load, save and drop paths use it without a
    * null check.
    */
   private WFE_IWFNodeFactory iWFNodeFactory = null;

   /**
    * Builds the panel shown by editNode; the constructor installs a default factory, which
    * setParamPanelFactory can replace.
    */
   private WFE_IParamPanelFactory iParamPanelFactory;

   /**
    * Maps each registered node's ID to the node and is kept in step with iWFNodes by
    * addWFNode2Scene and removeWFNode. generateWFNodeIDSuffix parses these keys, so every key must
    * end in '_' followed by an integer.
    */
   private Hashtable iID2WFNode = new Hashtable();

   /**
    * Maps a node to its open parameter window, so a second edit request brings that window to the
    * front instead of opening another; the dialog's close listener removes the entry.
    */
   private Hashtable iWFNode2ParamWindow = new Hashtable();

   /**
    * The set of objects this handler treats as workflow nodes; isWFNode tests membership here, so
    * scene objects outside it are skipped by export, selection filtering and deletion.
    */
   private HashSet iWFNodes = new HashSet();

   /**
    * Action ID to Action registry filled by the constructor and putAction; getAction returns null
    * for an unknown ID.
    */
   private Hashtable iActions = new Hashtable();

   private WFE_TCutAction iCutAction;

   private WFE_TCopyAction iCopyAction;

   private WFE_TPasteAction iPasteAction;

   private WFE_TDeleteAction iDeleteAction;

   private WFE_TSelectAllAction iSelectAllAction;

   /**
    * Boxed so it can be passed straight to firePropertyChange as the old and new values.
    */
   private Boolean iDirty = false;

   /**
    * Backs PROPERTY_DIRTY, PROPERTY_SELECTION and the re-fired stickyNotesVisible notifications.
    */
   private PropertyChangeSupport mPropertyChangeListeners = new PropertyChangeSupport(this);

   /**
    * Holds undoable-edit and node listeners as class/listener pairs; both fire methods walk it
    * backwards.
    */
   private EventListenerList mListeners = new EventListenerList();

   /**
    * One shared instance is added to every registered node and removed again in removeWFNode, so
    * removal detaches exactly what addWFNode2Scene attached.
    */
   private WFNodePropertyChangeHandler iWFNodePropertyChangeHandler = new WFNodePropertyChangeHandler();

   public final static String ACTION_ZOOM_IN = "WFHandler/ZoomIn";

   public final static String ACTION_ZOOM_OUT = "WFHandler/ZoomOut";

   public final static String ACTION_ZOOM_FIT = "WFHandler/ZoomFit";

   public final static String ACTION_ACTUAL_SIZE = "WFHandler/ActualSize";

   public final static String ACTION_ADD_STICKY_NOTE = "WFHandler/AddStickyNote";

   public final static String ACTION_PRINT = "WFHandler/Print";

   public final static String PROPERTY_DIRTY = "WFHandler/Dirty";

   public final static String PROPERTY_SELECTION = "WFHandler/Selection";

   /**
    * Flavor carrying the JDOM Document object itself; the clipboard transferable offers it next to
    * a plain string flavor, and import accepts only this one.
    */
   public final static DataFlavor JDOM_DOCUMENT_FLAVOR = new DataFlavor(Document.class, null);

   /**
    * Root children with these names are sections, not nodes; the load, import and copy loops all
    * skip them.
    */
   private final static String[] NON_WFNODE_ELEMENT_NAMES = new String[] { "resources", "layout", "extra" };

   /**
    * Gets the resources element child with the id given by the name
    * parameter. If no resources element child with the id is found, null is
    * returned.
    * 
    * @param name
    *           The id of the resources element child that is returned.
    * @param resources
    *           The resources element to search through.
    * @return the resources element child with the id given by the name
    *         parameter or null if no resources element child with the id is
    *         found.
    */
   public static Element getResourcesChild(String name, Element resources) {
      // Linear scan that stops at the first resource whose id attribute equals name, so a later
      // duplicate id is never returned; name must not be null because equals is called on it.
      Element ret = null;
      Iterator<Element> iter = resources.getChildren("resource").iterator();
      while (iter.hasNext() && ret == null) {
         Element resource = iter.next();
         if (name.equals(resource.getAttributeValue("id"))) {
            ret = resource;
         }
      }
      return ret;
   }

   /**
    * return all resources refs encapsulated in the given (sub-)tree of XML
    * 
    * @param parent
    * @return all resources refs
    */
   public static Collection<String> getResourceRefs(Element parent) {
      // Depth-first: a child's subtree is searched before the child itself is tested, so
      // resourceref elements at any depth are found. Empty or missing texts are skipped and the
      // set collapses duplicates, e.g. two references to the same key yield one entry.
      HashSet<String> ret = new HashSet<String>();
      for (Element child : (List<Element>) parent.getChildren()) {
         if (child.hasChildren()) {
            ret.addAll(getResourceRefs(child));
         }
         if ("resourceref".equals(child.getName())) {
            String text = child.getText();
            if (text != null && text.length() > 0) {
               ret.add(text);
            }
         }
      }
      return ret;
   }

   /**
    * Sets a new localizer.
    * 
    * @param aLocalizer
    */
   public static void setLocalizer(WFE_ILocalizer aLocalizer) {
      // Static, so it affects every handler; action labels are translated when the actions are
      // constructed, so actions built before this call keep their earlier text.
      WFE_TLoc.setLocalizer(aLocalizer);
   }

   /**
    * Sets an image provider.
    * 
    * @param imageProvider
    */
   public static void setImageProvider(WFE_IImageProvider imageProvider) {
      WFE_TLoc.setImageProvider(imageProvider);
   }

   public WFE_TWorkflowHandler(WFE_IWidgetFactory aWidgetFactory) {
      // The scene is created first because every following step registers a listener, factory or
      // action on it.
      iWFScene = new WFE_TScene(aWidgetFactory);
      iParamPanelFactory = new WFE_TDefaultParamPanelFactory();
      iWFScene.addSceneListener(new WFE_TWFSceneListener());
      iWFScene.setEdgeFactory(new WFE_TWFEdgeFactory());
      iCutAction = new WFE_TCutAction();
      iCopyAction = new WFE_TCopyAction();
      iPasteAction = new WFE_TPasteAction();
      iDeleteAction = new WFE_TDeleteAction();
      iSelectAllAction = new WFE_TSelectAllAction();
      // Each zoom step multiplies by sqrt(2), so two zoom-ins double the factor and two zoom-outs
      // halve it, e.g. 1.0 -> 1.414 -> 2.0.
      double zoomFactor = Math.sqrt(2.0d);
      iActions.put(ACTION_ZOOM_IN, new WFE_TZoomAction(zoomFactor));
      iActions.put(ACTION_ZOOM_OUT, new WFE_TZoomAction(1 / zoomFactor));
      iActions.put(ACTION_ZOOM_FIT, new WFE_TZoomToFitAction());
      iActions.put(ACTION_ACTUAL_SIZE, new WFE_TActualSizeAction());
      iActions.put(ACTION_ADD_STICKY_NOTE, new WFE_TAddStickyNoteAction());
      iActions.put(ACTION_PRINT, new WFE_TPrintAction());
      // Edits the scene reports to this listener are relayed to this handler's own undoable-edit
      // listeners.
      iWFScene.addUndoableEditListener(new WFE_TUndoableEditHandler());
      // Only selection changes are subscribed; they refresh the delete, copy and cut enablement
      // and fire PROPERTY_SELECTION.
      iWFScene.addObjectSceneListener(new WFE_TObjectSceneHandler(), new ObjectSceneEventType[] { ObjectSceneEventType.OBJECT_SELECTION_CHANGED });
      // Zoom changes re-evaluate whether zoom in and zoom out stay enabled at the scene's limits;
      // sticky-note visibility changes are re-fired from this handler.
      iWFScene.addPropertyChangeListener("zoomFactor", new WFE_TZoomFactorChangedHandler());
      iWFScene.addPropertyChangeListener("stickyNotesVisible", new WFE_TStickyNotesVisibilityChangedHandler());
   }

   public void setWFNodeFactory(WFE_IWFNodeFactory aWFNodeFactory) {
      iWFNodeFactory = aWFNodeFactory;
   }

   public void setParamPanelFactory(WFE_IParamPanelFactory aParamPanelFactory) {
      iParamPanelFactory = aParamPanelFactory;
   }

   public WFE_IParamPanelFactory getParamPanelFactory() {
      return (iParamPanelFactory);
   }

   public void setPrivileges(WFE_IPrivileges aPrivileges) {
      // Delete, cut, copy and paste all read privileges or depend on them, so each is refreshed
      // right after the new privileges are installed; select-all and the zoom actions do not read
      // privileges.
      iWFScene.setPrivileges(aPrivileges);
      iDeleteAction.update();
      iCutAction.update();
      iCopyAction.update();
      iPasteAction.update();

   }

   public WFE_IPrivileges getPrivileges() {
      return (iWFScene.getPrivileges());
   }

   /**
    * Sets the view options.
    * 
    * @param viewOptions
    */
   public void setViewOptions(WFE_IViewOptions viewOptions) {
      iWFScene.setViewOptions(viewOptions);
   }

   /**
    * Gets the view options.
    * 
    * @return the view options.
    */
   public WFE_IViewOptions getViewOptions() {
      return (iWFScene.getViewOptions());
   }

   /**
    * Sets the workflow definition. Returns the document.
    */
   public Document setWorkflowDefinition(String aWFDefinition) throws Throwable {
      // Iterates a copy because removeWFNode removes each node from iWFNodes while the loop runs;
      // false marks these removals as non-animated in the node events.
      removeWFNodes(new HashSet(iWFNodes), false);
      StringReader reader = new StringReader(aWFDefinition);
      SAXBuilder builder = new SAXBuilder();
      Document doc = builder.build(reader);
      Element root = doc.getRootElement();
      // All nodes must be registered before transitions are wired, because addAllTransitions finds
      // both ends of each transition by node ID in iID2WFNode.
      addWFNodes(root);
      addAllTransitions(root);

      // load the sticky notes
      Element extra = root.getChild("extra");
      // Sticky notes come from extra/stickynotes; a definition without either element simply has
      // no notes.
      if (extra != null) {
         Element stickyNotesList = extra.getChild("stickynotes");
         if (stickyNotesList != null) {
            Iterator<Element> iter = stickyNotesList.getChildren().iterator();
            while (iter.hasNext()) {
               WFE_TStickyNote stickyNote = new WFE_TStickyNote();
               stickyNote.fromXML(iter.next());
               iWFScene.addStickyNote(stickyNote);
            }
         }
      }

      iWFScene.validate();
      // Zoom-to-fit is posted to the event queue instead of running now; queued runnables run in
      // order, so it follows any DefaultPrefLoc runnables that createWFNode queued during this
      // load and fits the final positions.
      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            getAction(ACTION_ZOOM_FIT).actionPerformed(new ActionEvent(this, 0, "manual"));
         }
      });
      return (doc);
   }

   /**
    * Gets the workflow definition.
    */
   public String getWorkflowDefinition(String aNamespace) throws IOException {
      // The argument is used as the namespace prefix of the root element; the document is built by
      // getWorkflowDefinitionDocument and serialized to the returned string.
      Document doc = getWorkflowDefinitionDocument(aNamespace);
      XMLOutputter outputter = new XMLOutputter();
      StringWriter writer = new StringWriter();
      outputter.output(doc, writer);
      outputter.setIndent("   ");
      outputter.setNewlines(true);
      outputter.output(doc, System.out);
      return (writer.toString());
   }

   public JComponent createView() {
      // The view gets this handler's transfer handler, and the cut, copy and paste actions are
      // stored under TransferHandler's standard action names. Anything that looks those names up
      // in the view's action map therefore reaches these actions, which check privileges and
      // selection.
      JComponent ret = iWFScene.createView();
      ret.setTransferHandler(new WFE_TTransferHandler());
      ret.getActionMap().put(TransferHandler.getCutAction().getValue(Action.NAME), getCutAction());
      ret.getActionMap().put(TransferHandler.getCopyAction().getValue(Action.NAME), getCopyAction());
      ret.getActionMap().put(TransferHandler.getPasteAction().getValue(Action.NAME), getPasteAction());
      return (ret);
   }

   public JComponent getView() {
      return (iWFScene.getView());
   }

   public LayoutManager createViewportLayout() {
      return (iWFScene.createViewportLayout());
   }

   public ScrollPaneUI createScrollPaneUI() {
      return (iWFScene.createScrollPaneUI());
   }

   public void setStickyNotesVisible(boolean areVisible) {
      iWFScene.setStickyNotesVisible(areVisible);
   }

   public boolean areStickyNotesVisible() {
      return (iWFScene.areStickyNotesVisible());
   }

   public Set<WFE_IOutput> getSelectedOutputs() {
      return (iWFScene.getSelectedOutputs());
   }

   public Collection<WFE_INode> getNodes() {
      return (iWFScene.getNodes());
   }

   public Collection<WFE_TToken> getTokens() {
      return (iWFScene.getTokens());
   }

   public WFE_TToken getToken(String aTokenID) {
      return (iWFScene.getToken(aTokenID));
   }

   public WFE_TToken getOutputToken(WFE_IOutput aOutput) {
      return (iWFScene.getOutputToken(aOutput));
   }

   public Collection<WFE_TOperation> getOperations() {
      return (iWFScene.getOperations());
   }

   public Set<?> getSelectedObjects() {
      return (iWFScene.getSelectedObjects());
   }

   public Collection<WFE_TWFNode> getSelectedWFNodes() {
      // Builds a new list holding only selected objects that are registered workflow nodes;
      // callers may modify it, as the delete action does.
      Set selectedObjects = iWFScene.getSelectedObjects();
      ArrayList selectedWFNodes = new ArrayList(selectedObjects.size());
      Iterator iter = selectedObjects.iterator();
      while (iter.hasNext()) {
         Object obj = iter.next();
         if (isWFNode(obj)) {
            selectedWFNodes.add((WFE_TWFNode) obj);
         }
      }
      return (selectedWFNodes);
   }

   public void setSelectedObjects(Set<?> aSelectedObjects) {
      iWFScene.setSelectedObjects(aSelectedObjects);
   }

   public Set<WFE_TToken> getHighlightedTokens() {
      return (iWFScene.getHighlightedTokens());
   }

   public Object getHoveredObject() {
      return (iWFScene.getHoveredObject());
   }

   public WFE_IPin getTokenPin(WFE_TToken aToken) {
      return (iWFScene.getTokenPin(aToken));
   }

   public WFE_INode getPinNode(WFE_IPin aPin) {
      return ((WFE_INode) iWFScene.getPinNode(aPin));
   }

   public Collection<WFE_TToken> getPinTokens(WFE_IPin aPin) {
      return (iWFScene.getPinTokens(aPin));
   }

   public WFE_TFeedback getPinFeedback(WFE_IPin aPin) {
      return (iWFScene.getPinFeedback(aPin));
   }

   public WFE_IPin getEdgeSource(WFE_IEdge aEdge) {
      return ((WFE_IPin) iWFScene.getEdgeSource(aEdge));
   }

   public WFE_IPin getEdgeTarget(WFE_IEdge aEdge) {
      return ((WFE_IPin) iWFScene.getEdgeTarget(aEdge));
   }

   public Collection<WFE_IEdge> findPinEdges(WFE_IPin aPin, boolean incoming, boolean outgoing) {
      return (iWFScene.findPinEdges(aPin, incoming, outgoing));
   }

   public void removeWFNode(WFE_TWFNode aWFNode, boolean animate) {
      // Objects not registered with this handler are ignored. The property listener is detached
      // first, the scene removes the node together with its edges, then the ID map and node set
      // forget it; the removal event fires last, when the node is gone from every structure.
      if (isWFNode(aWFNode)) {
         aWFNode.removePropertyChangeListener(iWFNodePropertyChangeHandler);
         iWFScene.removeNodeWithEdges(aWFNode);
         iID2WFNode.remove(aWFNode.getID());
         iWFNodes.remove(aWFNode);
         notifyWFNodeRemoved(aWFNode, animate);
      }
   }

   /**
    * Validates and repaints once after the whole batch, even for an empty collection. The argument
    * must not be this handler's own node set, since removeWFNode removes from it during iteration;
    * setWorkflowDefinition passes a copy for that reason.
    */
   public void removeWFNodes(Collection<WFE_TWFNode> aWFNodes, boolean animate) {
      Iterator<WFE_TWFNode> iter = aWFNodes.iterator();
      while (iter.hasNext()) {
         removeWFNode(iter.next(), animate);
      }
      iWFScene.validate();
      iWFScene.repaint();
   }

   public Action getCutAction() {
      return (iCutAction);
   }

   public Action getCopyAction() {
      return (iCopyAction);
   }

   public Action getPasteAction() {
      return (iPasteAction);
   }

   public Action getDeleteAction() {
      return (iDeleteAction);
   }

   public Action getSelectAllAction() {
      return (iSelectAllAction);
   }

   public Action getAction(String actionID) {
      return ((Action) iActions.get(actionID));
   }

   public void setDirty(boolean dirty) {
      // PropertyChangeSupport does not fire when old and new values are equal and non-null, so
      // setting the same value twice notifies listeners only once.
      Boolean oldDirty = iDirty;
      iDirty = dirty;
      firePropertyChange(PROPERTY_DIRTY, oldDirty, iDirty);
   }

   public boolean isDirty() {
      return (iDirty);
   }

   public boolean print() throws PrinterException {
      // PrinterJob.pageDialog returns the very object it was given when the user cancels, so the
      // identity comparison below detects the cancel.
      PrinterJob printJob = PrinterJob.getPrinterJob();
      PageFormat oldPageFormat = printJob.defaultPage();
      PageFormat newPageFormat = printJob.pageDialog(oldPageFormat);
      if (newPageFormat == oldPageFormat) {
         // cancelled page setup dialog
         return (false);
      }
      // Printing starts only if the user confirms the print dialog; a PrinterException thrown
      // while printing is written to standard error and turned into false, so true means the job
      // was handed to the printer.
      printJob.setPrintable(new WFE_TScenePrintable(), newPageFormat);
      boolean ok = printJob.printDialog();
      if (ok) {
         try {
            printJob.print();
         } catch (PrinterException e) {
            e.printStackTrace();
            return (false);
         }
         return (true);
      }
      return (false);
   }

   public void addPropertyChangeListener(PropertyChangeListener aListener) {
      mPropertyChangeListeners.addPropertyChangeListener(aListener);
   }

   public void addUndoableEditListener(UndoableEditListener aListener) {
      mListeners.add(UndoableEditListener.class, aListener);
   }

   public void addWFNodeListener(WFE_IWFNodeListener aListener) {
      mListeners.add(WFE_IWFNodeListener.class, aListener);
   }

   public void removePropertyChangeListener(PropertyChangeListener aListener) {
      mPropertyChangeListeners.removePropertyChangeListener(aListener);
   }

   public void removeUndoableEditListener(UndoableEditListener aListener) {
      mListeners.remove(UndoableEditListener.class, aListener);
   }

   public void removeWFNodeListener(WFE_IWFNodeListener aListener) {
      mListeners.remove(WFE_IWFNodeListener.class, aListener);
   }

   public UndoableEdit createDeleteTransitionEdit(WFE_IEdge aEdge, WFE_IPin aSource, WFE_IPin aTarget) {
      return (new DeleteTransitionEdit(aEdge, aSource, aTarget));
   }

   /**
    * Creates an undoable edit for changing a node's parameters.
    * 
    * @param node
    * @param oldParameters
    * @param newParameters
    * @param inTransitions
    *           List of delete-transition undoable edits occurring when
    *           switching the node's action; edits whose source pin is an
    *           output channel of the node are ignored.
    * @return The undoable edit for changing a node's parameters.
    */
   public UndoableEdit createChangeParametersEdit(WFE_TWFNode node, WFE_TWFNode.Parameters oldParameters, WFE_TWFNode.Parameters newParameters,
         ArrayList<UndoableEdit> inTransitions) {
      // Every element must be a DeleteTransitionEdit made by createDeleteTransitionEdit, since the
      // change edit replays them; any other edit type aborts with IllegalArgumentException before
      // the edit is built. An empty list is accepted.
      ArrayList<DeleteTransitionEdit> transitions = new ArrayList<DeleteTransitionEdit>(inTransitions.size());
      for (UndoableEdit edit : inTransitions) {
         if (edit instanceof DeleteTransitionEdit) {
            transitions.add((DeleteTransitionEdit) edit);
         } else {
            throw new IllegalArgumentException("The elements of inTransitions should be created " + "by createDeleteTransitionEdit(...)");
         }
      }
      return (new ChangeParametersEdit(node, oldParameters, newParameters, transitions));
   }

   protected void addFeedback(WFE_IPin aPin, WFE_TFeedback aFeedback) {
      iWFScene.addFeedback(aPin, aFeedback);
   }

   protected void clearFeedback() {
      // Iterates a copy of the scene's feedback items because removeFeedback changes that
      // collection.
      Iterator<WFE_TFeedback> iter = new ArrayList<WFE_TFeedback>(iWFScene.getFeedbackItems()).iterator();
      while (iter.hasNext()) {
         iWFScene.removeFeedback(iter.next());
      }
      iWFScene.validate();
      iWFScene.repaint();
   }

   protected void addToken(WFE_IPin aPin, WFE_TToken aToken) {
      iWFScene.addToken(aPin, aToken);
   }

   protected void addOutput(WFE_TToken aToken, WFE_TOutput aOutput) {
      iWFScene.addOutput(aToken, aOutput);
   }

   /**
    * Adds a WFNode to the scene.
    */
   protected void addWFNode(WFE_TWFNode aWFNode) {
      addWFNode(aWFNode, true);
   }

   /**
    * Adds a WFNode to the scene.
    */
   protected void addWFNode(WFE_TWFNode aWFNode, boolean validateAndRepaint) {
      // Overwrites any existing ID with the node's ID base plus a fresh suffix, e.g. base 'task'
      // and suffix 3 give 'task_3'; nodes re-added by undo therefore also receive new IDs. The
      // false flag is passed on as validated to the added event.
      int suffix = generateWFNodeIDSuffix();
      aWFNode.setID(aWFNode.getIDBase() + "_" + suffix);
      addWFNode2Scene(aWFNode, false);
      if (validateAndRepaint) {
         iWFScene.validate();
         iWFScene.repaint();
      }
   }

   /**
    * Adds WFNodes to the scene.
    */
   protected void addWFNodes(WFE_TWFNode[] aWFNodes) {
      // A null array is a no-op; otherwise nodes are added without individual repaints and the
      // scene is validated and repainted once.
      if (aWFNodes == null) {
         return;
      }
      for (WFE_TWFNode node : aWFNodes) {
         addWFNode(node, false);
      }
      iWFScene.validate();
      iWFScene.repaint();
   }

   protected void addContextAction(WFE_IContextAction aContextAction) {
      iWFScene.addContextAction(aContextAction);
   }

   /**
    * Gets the WFNode with the aID.
    * 
    * @param aID
    *           ID of the WFNode
    * @return the WFNode with the aID. null if the WFNode with the aID isn't
    *         found.
    */
   protected WFE_TWFNode getWFNode(String aID) {
      return ((WFE_TWFNode) iID2WFNode.get(aID));
   }

   /**
    * 
    * @param aBaseName
    * @param aWFNodeList
    *           The nodes to scan for name clashes.
    * @return a string which is a unique name based on the base name.
    */
   protected String getUniqueWFNodeName(String aBaseName, Collection<WFE_TWFNode> aWFNodeList) {
      // Collects the existing names, then tries the base name and, on a clash, base + ' - ' + 2,
      // 3, and so on until one is free. Example: base 'Task' with existing 'Task' and 'Task - 2'
      // yields 'Task - 3'.
      HashSet names = new HashSet(aWFNodeList.size());
      Iterator<WFE_TWFNode> iter = aWFNodeList.iterator();
      while (iter.hasNext()) {
         WFE_TWFNode node = iter.next();
         names.add(node.getName());
      }
      boolean isUnique = false;
      String uniqueName = aBaseName;
      String suffix;
      int suffixInt = 2;
      while (!isUnique) {
         isUnique = !names.contains(uniqueName);
         if (!isUnique) {
            suffix = " - ";
            suffix += suffixInt++;
            uniqueName = aBaseName + suffix;
         }
      }
      return (uniqueName);
   }

   /**
    * 
    * @param aBaseName
    * @return a string which is a unique name based on the base name which
    *         doesn't exist among the WFNodes of this handler.
    */
   protected String getUniqueWFNodeName(String aBaseName) {
      return (getUniqueWFNodeName(aBaseName, getWFNodes()));
   }

   public void validate() {
      iWFScene.validate();
   }

   public void repaint() {
      iWFScene.repaint();
   }

   protected void editNode(WFE_INode aNode) {
      // Only registered nodes that are not broken can be edited; anything else is ignored,
      // including the notifyEditWFNode call.
      if (isWFNode(aNode) && !((WFE_TWFNode) aNode).isBroken()) {
         final WFE_TWFNode wfNode = (WFE_TWFNode) aNode;
         // show param dialog
         Element resources = new Element("resources");
         Element node = wfNode.toXML(new WFE_TResourceManager(resources));
         final WFE_TWFNode.Parameters oldParameters = new WFE_TWFNode.Parameters(node, Collections.singletonList(resources));
         // Records a DeleteTransitionEdit for every edge the scene reports for the node's output
         // channels, using the same findPinEdges(channel, true, false) query that export uses, so
         // the edges a parameter change drops can be restored on undo.
         final ArrayList<DeleteTransitionEdit> oldTransitions = new ArrayList<DeleteTransitionEdit>();
         for (WFE_IPin channel : wfNode.getOutputChannels()) {
            for (WFE_IEdge transition : iWFScene.findPinEdges(channel, true, false)) {
               WFE_IPin source = (WFE_IPin) iWFScene.getEdgeSource(transition);
               WFE_IPin target = (WFE_IPin) iWFScene.getEdgeTarget(transition);
               oldTransitions.add(new DeleteTransitionEdit(transition, source, target));
            }
         }
         // A window already shown for this node is brought to the front instead of opening a
         // second one.
         Window visibleParamWindow = (Window) iWFNode2ParamWindow.get(wfNode);
         if (visibleParamWindow != null && visibleParamWindow.isVisible()) {
            visibleParamWindow.toFront();
         } else {
            WFE_TParamDialog paramDlg;
            // A dialog is built only when the node names a param panel class, the view sits inside
            // a Frame or Dialog, and the panel factory returns a panel; in every other case no
            // window opens but notifyEditWFNode still runs.
            if (wfNode.getParamPanelClassName() != null) {
               paramDlg = null;
               Window owner = SwingUtilities.getWindowAncestor(getView());
               if (owner instanceof Frame) {
                  paramDlg = new WFE_TParamDialog((Frame) owner);
               } else if (owner instanceof Dialog) {
                  paramDlg = new WFE_TParamDialog((Dialog) owner);
               }
               WFE_TAbstractParamPanel paramPanel = iParamPanelFactory.createParamPanel(wfNode);
               if (paramDlg != null && paramPanel != null) {
                  paramPanel.setWFNode(wfNode);
                  paramPanel.setPrivileges(getPrivileges());
                  paramDlg.setWFNodeParamPanel(paramPanel);
                  paramDlg.setLocationRelativeTo(owner);
                  paramDlg.setTitle(WFE_TLoc.translate("wfeditor.paramdlg.tit", wfNode.getName()));
                  paramDlg.setVisible(true);
                  iWFNode2ParamWindow.put(wfNode, paramDlg);
                  // The close listener clears the window entry, handles the OK case, and finally
                  // removes itself from the dialog.
                  paramDlg.addWindowListener(new WindowAdapter() {
                     final int OK_OPTION = 0;

                     @Override
                     public void windowClosed(WindowEvent aEvent) {
                        iWFNode2ParamWindow.remove(wfNode);
                        // Option value 0 is treated as OK; any other way of closing reports
                        // nothing.
                        if (((WFE_TParamDialog)aEvent.getWindow()).getOptionExt() == OK_OPTION) {
                           // let's not trust that the param panel modifies the
                           // given wf node directly, get it as XML and compare
                           // if there has been a real change
                           Element resources = new Element("resources");
                           WFE_TResourceManager resMgr = new WFE_TResourceManager(resources);
                           Element node = wfNode.toXML(resMgr);
                           WFE_TWFNode.Parameters newParameters = new WFE_TWFNode.Parameters(node, Collections.singletonList(resources));
                           // When the two snapshots compare equal, no edit and no update event are
                           // fired; only a difference produces a ChangeParametersEdit and
                           // wfNodeUpdated.
                           if (!oldParameters.equals(newParameters)) {
                              UndoableEdit edit = new ChangeParametersEdit(wfNode, oldParameters, newParameters, oldTransitions);
                              final UndoableEditEvent evt = new UndoableEditEvent(wfNode, edit);
                              fireUndoableEditEvent(evt);
                              notifyWFNodeUpdated(wfNode);
                           }
                        }
                        aEvent.getWindow().removeWindowListener(this);
                     }
                  });
               }
            }

         }
         // Called for every editable node, whether a dialog opened, an existing window was brought
         // to front, or no dialog could be built.
         notifyEditWFNode(wfNode);
      }
   }

   /**
    * Lets subclasses that open their own windows register them, so editNode brings those to the
    * front instead of opening a dialog.
    */
   protected void putVisibleParamWindow(WFE_TWFNode aNode, Window aWindow) {
      iWFNode2ParamWindow.put(aNode, aWindow);
   }

   protected void removeVisibleParamWindow(WFE_TWFNode aNode) {
      iWFNode2ParamWindow.remove(aNode);
   }

   protected Window getVisibleParamWindow(WFE_TWFNode aNode) {
      return ((Window) iWFNode2ParamWindow.get(aNode));
   }

   /**
    * Default drag hook called through the scene listener; the base class accepts every drag.
    */
   protected boolean isDragAcceptable(Transferable aTransferable, Point aScenePoint) {
      return (true);
   }

   protected void notifyAcceptDrag(Transferable aTransferable, int aDragAction, Point aScenePoint) {

   }

   protected void notifyDragExit() {

   }

   /**
    * Called before the node factory turns the drop into nodes.
    */
   protected void notifyAcceptDrop(Transferable aTransferable, int aDropAction, Point aScenePoint) {

   }

   /**
    * Called after dropped nodes are added and selected and their edit has been fired.
    */
   protected void notifyDropAccepted(WFE_TWFNode[] aNewWFNodes) {

   }

   protected void notifyEditWFNode(WFE_TWFNode aWFNode) {

   }

   protected void notifyWFNodeRemoved(WFE_TWFNode aWFNode, boolean animate) {
      // Operation code 2 is routed to wfNodeRemoved by fireWFNodeEvent.
      WFE_TWFNodeEvent wfNodeEvent = new WFE_TWFNodeEvent(this, 2, aWFNode, animate);
      fireWFNodeEvent(wfNodeEvent);
   }

   protected void notifyWFNodeAdded(WFE_TWFNode aWFNode, boolean validated) {
      // Code 0 means added; the fourth argument is the negation of validated, so nodes loaded from
      // a definition pass false while nodes added interactively or by import pass true.
      WFE_TWFNodeEvent wfNodeEvent = new WFE_TWFNodeEvent(this, 0, aWFNode, !validated);
      fireWFNodeEvent(wfNodeEvent);
   }

   protected void notifyWFNodeUpdated(WFE_TWFNode aWFNode) {
      // Code 1 means updated, always with true as the fourth argument.
      WFE_TWFNodeEvent wfNodeEvent = new WFE_TWFNodeEvent(this, 1, aWFNode, true);
      fireWFNodeEvent(wfNodeEvent);
   }

   protected Document getWorkflowDefinitionDocument(String aNamespace) {
      // The root uses the given prefix bound to a fixed namespace URI. Nodes come first, then the
      // optional implicit node, then the resources, layout and extra sections; the loader finds
      // each section by name.
      Element root = new Element("process-definition", aNamespace, "urn:jbpm.org:jpdl-3.2");
      Element resources = new Element("resources");
      Element layout = new Element("layout");
      WFE_TResourceManager resMgr = new WFE_TResourceManager(resources);
      // The factory may return null; then no implicit node is written and error channels without
      // edges get no transition.
      WFE_TWFNode implicitEndNode = (iWFNodeFactory.createImplicitEndError());
      if (implicitEndNode != null) {
         // The implicit node is never registered, so it needs its own ID; the '_implicit' tail
         // cannot collide with the numeric suffixes of registered nodes.
         implicitEndNode.setID(implicitEndNode.getIDBase() + "_implicit");
      }
      // iWFNodes is an unordered HashSet, so sorting by ID keeps the output order the same for the
      // same set of nodes.
      Collection<WFE_TWFNode> wfNodes = getWFNodesSortedByID();
      for (WFE_TWFNode wfNode : wfNodes) {
         Element node = wfNode.toXML(resMgr);
         transitions2XML(wfNode, node, implicitEndNode);
         layout2XML(wfNode, layout);
         root.addContent(node);
      }
      if (implicitEndNode != null) {
         // add implicit node to root element
         Element node = implicitEndNode.toXML(null);
         node.setAttribute("implicit", "1");
         root.addContent(node);
      }
      root.addContent(resources);
      root.addContent(layout);
      Element extra = new Element("extra");
      Element stickyNotesList = new Element("stickynotes");
      Iterator<WFE_TStickyNote> iter = iWFScene.getStickyNotes().iterator();
      while (iter.hasNext()) {
         WFE_TStickyNote stickyNote = iter.next();
         stickyNotesList.addContent(stickyNote.toXML());
      }
      extra.addContent(stickyNotesList);
      root.addContent(extra);
      Document doc = new Document(root);
      return (doc);
   }

   protected Collection<WFE_TWFNode> getUnreachableWFNodes() {
      // A node counts as unreachable when none of its input channels has an edge in the
      // findPinEdges(input, false, true) query; a node with no input channels is therefore always
      // reported.
      ArrayList ret = new ArrayList(3);
      Iterator<WFE_TWFNode> iter = getWFNodes().iterator();
      while (iter.hasNext()) {
         WFE_TWFNode wfNode = iter.next();
         boolean unreachable = true;
         for (WFE_TInputChannel inputChannel : wfNode.getInputChannels()) {
            if (!iWFScene.findPinEdges(inputChannel, false, true).isEmpty()) {
               unreachable = false;
               break;
            }
         }
         if (unreachable) {
            ret.add(wfNode);
         }
      }
      return (ret);
   }

   protected Collection<WFE_TWFNode> getBrokenWFNodes() {
      // Collects registered nodes whose isBroken() is true; these are the nodes editNode refuses
      // to open.
      ArrayList ret = new ArrayList(3);
      Iterator<WFE_TWFNode> iter = getWFNodes().iterator();
      while (iter.hasNext()) {
         WFE_TWFNode wfNode = iter.next();
         if (wfNode.isBroken()) {
            ret.add(wfNode);
         }
      }
      return (ret);
   }

   protected void putAction(String aActionID, Action aAction) {
      // Subclasses may add or replace entries; replacing a zoom-in or zoom-out ID with another
      // action type would break the casts in updateZoomActions.
      iActions.put(aActionID, aAction);
   }

   protected Point convertSceneToView(Point aPoint) {
      return (iWFScene.convertSceneToView(aPoint));
   }

   protected Point convertViewToScene(Point aPoint) {
      return (iWFScene.convertViewToScene(aPoint));
   }

   protected void firePropertyChange(String aPropertyName, Object aOldValue, Object aNewValue) {
      mPropertyChangeListeners.firePropertyChange(aPropertyName, aOldValue, aNewValue);
   }

   protected void fireUndoableEditEvent(UndoableEditEvent aEvent) {
      // The listener array stores class/listener pairs, so i starts at the last pair and steps by
      // two; the most recently added listener is notified first.
      Object[] listeners = mListeners.getListenerList();
      for (int i = listeners.length - 2; i >= 0; i -= 2) {
         if (listeners[i] == UndoableEditListener.class) {
            ((UndoableEditListener) listeners[i + 1]).undoableEditHappened(aEvent);
         }
      }
   }

   protected void fireWFNodeEvent(WFE_TWFNodeEvent aEvent) {
      Object[] listeners = mListeners.getListenerList();
      // Same reverse pair walk; the event's operation code picks the callback, and any code other
      // than 0, 1 or 2 calls nothing.
      for (int i = listeners.length - 2; i >= 0; i -= 2) {
         if (listeners[i] == WFE_IWFNodeListener.class) {
            switch (aEvent.getOperation()) {
            case 0:
               ((WFE_IWFNodeListener) listeners[i + 1]).wfNodeAdded(aEvent);
               break;

            case 2:
               ((WFE_IWFNodeListener) listeners[i + 1]).wfNodeRemoved(aEvent);
               break;

            case 1:
               ((WFE_IWFNodeListener) listeners[i + 1]).wfNodeUpdated(aEvent);
               break;

            }
         }
      }
   }

   protected Collection<WFE_TWFNode> getWFNodes() {
      // Returns the live set, not a copy; callers that remove nodes while iterating must copy it
      // first.
      return (iWFNodes);
   }

   protected boolean isWFNode(Object aObject) {
      return (iWFNodes.contains(aObject));
   }

   private void layout2XML(WFE_TWFNode aWFNode, Element aLayout) {
      // Writes one wfelement keyed by node ID. Coordinates are written only when a location
      // exists, and the label only when the trimmed name is non-empty; the label holds the trimmed
      // name, so surrounding spaces do not survive a save and reload.
      Element wfElement = new Element("wfelement");
      wfElement.setAttribute("name", aWFNode.getID());
      Point p = aWFNode.getPreferredLocation();
      if (p != null) {
         Element x = new Element("preflocx");
         x.setText(p.x + "");
         wfElement.addContent(x);
         Element y = new Element("preflocy");
         y.setText(p.y + "");
         wfElement.addContent(y);
      }
      String name = aWFNode.getName();
      if (name != null) {
         name = name.trim();
         if (name.length() > 0) {
            Element label = new Element("label");
            label.setText(name);
            wfElement.addContent(label);
         }
      }

      aLayout.addContent(wfElement);
   }

   private void transitions2XML(WFE_TWFNode aWFNode, Element aNode, WFE_TWFNode anImplicitEndNode) {
      // Transition names are node ID + channel ID + '/' + a counter that restarts at 1 for each
      // output channel, and addTransitions decodes exactly this form. Example: node 'task_3' with
      // channel 'ok' and two targets gives 'task_3ok/1' and 'task_3ok/2'.
      ArrayList outChannels = aWFNode.getOutputChannels();
      Iterator outChannelIter = outChannels.iterator();
      while (outChannelIter.hasNext()) {
         WFE_TOutputChannel outChannel = (WFE_TOutputChannel) outChannelIter.next();
         int count = 1;
         final Collection edges;
         // A warning channel whose node does not use dedicated handling and has a substitute
         // exports the substitute's edges under the warning channel's own ID.
         if (WFE_TChannel.Type.WARNING.equals(outChannel.getType()) && !"dedicatedhandling".equals(aWFNode.getWarningPolicy())
               && aWFNode.getWarningChannelSubstitute() != null) {
            WFE_TOutputChannel substitute = aWFNode.getWarningChannelSubstitute();
            edges = iWFScene.findPinEdges(substitute, true, false);
            // If that substitute is an error channel with no edges, the warning channel gets a
            // transition to the implicit end node, numbered before any other transition of this
            // channel.
            if (WFE_TChannel.Type.ERROR.equals(substitute.getType()) && edges.size() <= 0 && anImplicitEndNode != null) {
               // generate a transition to the implicit error node
               Element transition = new Element("transition");
               transition.setAttribute("name", aWFNode.getID() + outChannel.getID() + "/" + count++);
               transition.setAttribute("to", anImplicitEndNode.getID());
               aNode.addContent(transition);
            }
         } else {
            edges = iWFScene.findPinEdges(outChannel, true, false);
         }
         // sort the outgoing transitions of the output channel by target node
         // ID
         ArrayList sortedEdges = new ArrayList(edges);
         // Edges are sorted by target node ID; pairs where either target is not a registered node
         // compare as equal and keep their relative order, since Collections.sort is stable.
         Collections.sort(sortedEdges, new Comparator<WFE_IEdge>() {
            public int compare(WFE_IEdge aEdge, WFE_IEdge aOtherEdge) {
               WFE_INode target = (WFE_INode) iWFScene.getPinNode(iWFScene.getEdgeTarget(aEdge));
               WFE_INode other = (WFE_INode) iWFScene.getPinNode(iWFScene.getEdgeTarget(aOtherEdge));
               if (isWFNode(target) && isWFNode(other)) {
                  return ((WFE_TWFNode) target).getID().compareTo(((WFE_TWFNode) other).getID());
               }
               return 0;
            }
         });
         Iterator edgesIter = sortedEdges.iterator();
         while (edgesIter.hasNext()) {
            WFE_IEdge edge = (WFE_IEdge) edgesIter.next();
            WFE_INode targetNode = (WFE_INode) iWFScene.getPinNode(iWFScene.getEdgeTarget(edge));
            if (!isWFNode(targetNode)) {
               // only edges with WFNode targets are exported
               continue;
            }
            WFE_TWFNode target = (WFE_TWFNode) targetNode;
            Element transition = new Element("transition");
            transition.setAttribute("name", aWFNode.getID() + outChannel.getID() + "/" + count++);
            transition.setAttribute("to", target.getID());
            aNode.addContent(transition);
         }
         // An error channel with no edges at all gets a transition to the implicit end node;
         // edges.size() counts every edge, including those skipped above for non-workflow targets.
         if (WFE_TChannel.Type.ERROR.equals(outChannel.getType()) && edges.size() <= 0 && anImplicitEndNode != null) {
            // generate a transition to the implicit error node
            Element transition = new Element("transition");
            transition.setAttribute("name", aWFNode.getID() + outChannel.getID() + "/" + count++);
            transition.setAttribute("to", anImplicitEndNode.getID());
            aNode.addContent(transition);
         }
      }
   }

   private Collection<WFE_TWFNode> getWFNodesSortedByID() {
      // Plain String order, so 'task_10' sorts before 'task_2'.
      ArrayList ret = new ArrayList(getWFNodes());
      Collections.sort(ret, new Comparator() {
         public int compare(Object aObject1, Object aObject2) {
            WFE_TWFNode wfNode1 = (WFE_TWFNode) aObject1;
            WFE_TWFNode wfNode2 = (WFE_TWFNode) aObject2;
            return (wfNode1.getID().compareTo(wfNode2.getID()));
         }
      });
      return (ret);
   }

   private Collection<WFE_TWFNode> addWFNodes(Element aElement) throws Throwable {
      // Every root child that is not a section or an implicit node goes to createWFNode; children
      // the factory returns null for are skipped, and each created node is registered with
      // validated=true.
      List children = aElement.getChildren();
      ArrayList ret = new ArrayList(children.size());
      Iterator iter = children.iterator();
      while (iter.hasNext()) {
         Element child = (Element) iter.next();
         if (Arrays.asList(NON_WFNODE_ELEMENT_NAMES).contains(child.getName())) {
            continue;
         }
         if (isWFNodeImplicit(child)) {
            continue;
         }
         // The definition must contain a layout section, because createWFNode searches it for
         // every node.
         WFE_TWFNode wfNode = createWFNode(child, aElement.getChild("resources"), aElement.getChild("layout"), false);
         if (wfNode != null) {
            addWFNode2Scene(wfNode, true);
            ret.add(wfNode);
         }
      }
      return (ret);

   }

   private boolean isWFNodeImplicit(Element aWFNodeChild) {
      // Only the exact value "1" marks a node implicit; an absent attribute or any other value
      // does not.
      String implicitAttribute = aWFNodeChild.getAttributeValue("implicit");
      return (implicitAttribute != null && implicitAttribute.equals("1"));
   }

   private WFE_TWFNode createWFNode(Element aElement, Element aResourcesRoot, Element aLayoutRoot, boolean isWFNodeImported) throws Throwable {
      WFE_TResourceManager resourceManager = new WFE_TResourceManager(aResourcesRoot);
      String type = aElement.getName();
      String id = aElement.getAttributeValue("name");
      // The factory type key depends on the element: for <node> it is the class attribute of the
      // action child, which must exist; for element names containing 'state' it is the type
      // attribute when present; otherwise it is the element name.
      if (type.equals("node")) {
         type = aElement.getChild("action").getAttributeValue("class");
      } else if (type.contains("state")) {
         String tmp = aElement.getAttributeValue("type");
         if (tmp != null) {
            type = tmp;
         }
      }
      WFE_TWFNode wfNode = iWFNodeFactory.createWFNode(type, aElement, aResourcesRoot, isWFNodeImported);
      if (wfNode != null) {
         // The name attribute becomes the node ID unchanged; loading keeps it, while importWFNodes
         // replaces it afterwards.
         wfNode.setID(id);
         wfNode.fromXML(aElement, resourceManager);
         // Layout data overrides the node's own values: preflocx and preflocy are applied only
         // when both exist and must parse as integers, otherwise Integer.parseInt throws; a label
         // element replaces the node's name.
         Element layoutChild = getLayoutChild(id, aLayoutRoot);
         if (layoutChild != null) {
            String prefLocX = layoutChild.getChildText("preflocx");
            String prefLocY = layoutChild.getChildText("preflocy");
            if (prefLocX != null && prefLocY != null) {
               int x = Integer.parseInt(prefLocX);
               int y = Integer.parseInt(prefLocY);
               wfNode.setPreferredLocation(new Point(x, y));
            }
            String label = layoutChild.getChildText("label");
            if (label != null) {
               wfNode.setName(label);
            }
         }
         // A node without a saved location gets (0,0) now, so later code such as the import offset
         // never sees null; DefaultPrefLoc sets the real position when the event queue runs it.
         if (wfNode.getPreferredLocation() == null) {
            SwingUtilities.invokeLater(new DefaultPrefLoc(wfNode, type));
            wfNode.setPreferredLocation(new Point());
         }
      }
      return (wfNode);
   }

   private void addWFNode2Scene(WFE_TWFNode aWFNode, boolean validated) {
      // The node enters the scene before its pins, since each pin is attached to it; input,
      // internal and output channels are added in that order.
      iWFScene.addNode(aWFNode);
      Iterator iter = aWFNode.getInputChannels().iterator();
      while (iter.hasNext()) {
         iWFScene.addPin(aWFNode, (WFE_TInputChannel) iter.next());
      }
      iter = aWFNode.getInternalChannels().iterator();
      while (iter.hasNext()) {
         iWFScene.addPin(aWFNode, (WFE_TInternalChannel) iter.next());
      }
      iter = aWFNode.getOutputChannels().iterator();
      while (iter.hasNext()) {
         iWFScene.addPin(aWFNode, (WFE_TOutputChannel) iter.next());
      }
      // Registration follows the pins and uses the current ID, so the ID must be final here;
      // addWFNode and importWFNodes set it before calling.
      iID2WFNode.put(aWFNode.getID(), aWFNode);
      iWFNodes.add(aWFNode);
      // Replacements of the node's output channels reach WFNodePropertyChangeHandler through this
      // listener.
      aWFNode.addPropertyChangeListener(iWFNodePropertyChangeHandler);
      notifyWFNodeAdded(aWFNode, validated);
   }

   private Element getLayoutChild(String aID, Element aLayoutRoot) {
      // Returns the first wfelement whose name attribute equals the ID, or null; aID must be
      // non-null.
      Element ret = null;
      Iterator<Element> iter = aLayoutRoot.getChildren("wfelement").iterator();
      while (iter.hasNext() && ret == null) {
         Element wfElement = iter.next();
         if (aID.equals(wfElement.getAttributeValue("name"))) {
            ret = wfElement;
         }
      }
      return (ret);
   }

   private void addAllTransitions(Element aElement) {
      // Uses the same filter as node loading, so only elements that could have become nodes are
      // searched for transitions.
      Iterator<Element> iter = aElement.getChildren().iterator();
      while (iter.hasNext()) {
         Element child = iter.next();
         if (Arrays.asList(NON_WFNODE_ELEMENT_NAMES).contains(child.getName())) {
            continue;
         }
         if (isWFNodeImplicit(child)) {
            continue;
         }
         addTransitions(child);
      }
   }

   private void addTransitions(Element aSourceNode) {
      String sourceNodeID = aSourceNode.getAttributeValue("name");
      List transitions = aSourceNode.getChildren("transition");
      Iterator transitionIter = transitions.iterator();
      while (transitionIter.hasNext()) {
         Element transition = (Element) transitionIter.next();
         String transitionName = transition.getAttributeValue("name");
         String targetNodeID = transition.getAttributeValue("to");
         // The channel ID is recovered by cutting off as many characters as the source ID has and
         // then everything from the last '/'. Example: source 'task_3' and name 'task_3ok/1' give
         // 'ok/1' and then 'ok'; a name without '/' keeps the whole remainder.
         String channelID = transitionName.substring(sourceNodeID.length());
         int index = channelID.lastIndexOf('/');
         if (index >= 0) {
            channelID = channelID.substring(0, index);
         }
         WFE_TOutputChannel sourcePin = getOutputChannel(sourceNodeID, channelID);
         // Transitions from unknown or invisible channels are dropped, as are those whose target
         // is not a registered node, such as the implicit end node.
         if (sourcePin == null || !sourcePin.isVisible()) {
            continue;
         }
         WFE_TInputChannel targetPin = getInputChannel(targetNodeID);
         if (targetPin != null) {
            // A new edge is created per transition and attached to the target node's first input
            // channel.
            WFE_TTransition t = new WFE_TTransition();
            iWFScene.addEdge(t);
            iWFScene.setEdgeSource(t, sourcePin);
            iWFScene.setEdgeTarget(t, targetPin);
         }
      }
   }

   private WFE_TOutputChannel getOutputChannel(String aWFNodeID, String aChannelID) {
      // Returns the first output channel of the named node whose ID matches, or null for a null
      // ID, an unknown node, or no match.
      if (aWFNodeID == null) {
         return (null);
      }
      WFE_TOutputChannel ret = null;
      WFE_TWFNode wfNode = getWFNode(aWFNodeID);
      if (wfNode == null) {
         return (null);
      }
      Iterator iter = wfNode.getOutputChannels().iterator();
      while (iter.hasNext() && ret == null) {
         WFE_TOutputChannel outputChannel = (WFE_TOutputChannel) iter.next();
         if (aChannelID.equals(outputChannel.getID())) {
            ret = outputChannel;
         }
      }
      return (ret);
   }

   /**
    * Gets the first input channel of the WFNode with the given ID.
    */
   private WFE_TInputChannel getInputChannel(String aWFNodeID) {
      // Returns null when the ID is null, the node is unknown, or the node has no input channels.
      if (aWFNodeID == null) {
         return (null);
      }
      WFE_TInputChannel ret = null;
      WFE_TWFNode wfNode = getWFNode(aWFNodeID);
      if (wfNode != null) {
         Iterator iter = wfNode.getInputChannels().iterator();
         if (iter.hasNext()) {
            ret = (WFE_TInputChannel) iter.next();
         }
      }
      return (ret);
   }

   /**
    * Returns the first free number in the sequence of the numeric ID suffixes
    * of the current WFNodes, or the highest suffix plus one.
    */
   private int generateWFNodeIDSuffix() {
      // Parses the integer after the last '_' of each registered ID, sorts the values, and returns
      // the first gap above the smallest one; duplicates are not gaps. Examples: 1,2,4 give 3;
      // 1,2,3 give 4; no IDs give 1; 3,4 give 5, since numbers below the smallest are never
      // reused. A non-integer tail makes Integer.valueOf throw NumberFormatException.
      Set ids = iID2WFNode.keySet();
      ArrayList suffixes = new ArrayList(ids.size());
      Iterator iter = ids.iterator();
      while (iter.hasNext()) {
         String id = (String) iter.next();
         suffixes.add(Integer.valueOf(id.substring(id.lastIndexOf('_') + 1)));
      }
      Collections.sort(suffixes);
      // MAX_VALUE marks that the loop found no gap.
      int ret = Integer.MAX_VALUE;
      for (int i = 1; i < suffixes.size(); i++) {
         int previous = (Integer) suffixes.get(i - 1);
         int current = (Integer) suffixes.get(i);
         if (previous + 1 != current && previous != current) {
            ret = previous + 1;
            break;
         }
      }
      if (ret == Integer.MAX_VALUE) {
         ret = suffixes.isEmpty() ? 1 : ((Integer) suffixes.get(suffixes.size() - 1)).intValue() + 1;
      }
      return (ret);
   }

   /**
    * Zoom in stays enabled while the factor is strictly below the scene maximum, zoom out while it
    * is strictly above the minimum.
    */
   private void updateZoomActions() {
      ((WFE_TZoomAction) iActions.get(ACTION_ZOOM_IN)).setEnabled(iWFScene.getZoomFactor() < iWFScene.getMaximumZoomFactor());
      ((WFE_TZoomAction) iActions.get(ACTION_ZOOM_OUT)).setEnabled(iWFScene.getZoomFactor() > iWFScene.getMinimumZoomFactor());
   }

   private Collection<WFE_TWFNode> importWorkflowDefinition(Document aWFDefinition) throws Throwable {
      Element root = aWFDefinition.getRootElement();
      // Nodes are imported first under new IDs; the returned map keeps their original IDs so
      // transitions written against those IDs can still be resolved.
      Hashtable<String, WFE_TWFNode> oldID2WFNode = importWFNodes(root);
      Iterator<Element> iter = root.getChildren().iterator();
      while (iter.hasNext()) {
         Element child = iter.next();
         if (Arrays.asList(NON_WFNODE_ELEMENT_NAMES).contains(child.getName())) {
            continue;
         }
         if (isWFNodeImplicit(child)) {
            continue;
         }
         importTransitions(child, oldID2WFNode);
      }
      // Validated before measuring so the node bounds reflect the newly added widgets.
      iWFScene.validate();
      // Hashtable enumeration order is unspecified, so the returned collection has no particular
      // order.
      ArrayList ret = Collections.list(oldID2WFNode.elements());
      JComponent view = getView();
      if (view != null) {
         // move the imported nodes into the center of the visible area
         Rectangle sceneBounds = iWFScene.calculateNodeBounds(ret);
         Rectangle viewBounds = iWFScene.convertSceneToView(sceneBounds);
         Rectangle visibleBounds = view.getVisibleRect();
         // The offset moves the bounding box of the imported nodes to the middle of the visible
         // area. Example: visible x=0, width=800 and nodes at view x=1000, width=200 give dx = 0 -
         // 1000 + (800 - 200) / 2 = -700, so the box starts at 300 and is centred at 400.
         int dx = visibleBounds.x - viewBounds.x + (visibleBounds.width - viewBounds.width) / 2;
         int dy = visibleBounds.y - viewBounds.y + (visibleBounds.height - viewBounds.height) / 2;
         // The delta is converted to scene coordinates before it is added to each node's preferred
         // location.
         Point offset = iWFScene.convertViewToScene(new Point(dx, dy));
         Iterator nodeIter = ret.iterator();
         while (nodeIter.hasNext()) {
            WFE_TWFNode wfNode = (WFE_TWFNode) nodeIter.next();
            int x = wfNode.getPreferredLocation().x + offset.x;
            int y = wfNode.getPreferredLocation().y + offset.y;
            wfNode.setPreferredLocation(new Point(x, y));
         }
      }
      return (ret);
   }

   /**
    * Imports the WFNodes under new IDs.
    * 
    * @return the imported WFNodes keyed by their original IDs.
    */
   private Hashtable<String, WFE_TWFNode> importWFNodes(Element aElement) throws Throwable {
      Hashtable<String, WFE_TWFNode> ret = new Hashtable<String, WFE_TWFNode>();
      Iterator<Element> iter = aElement.getChildren().iterator();
      while (iter.hasNext()) {
         Element child = iter.next();
         if (Arrays.asList(NON_WFNODE_ELEMENT_NAMES).contains(child.getName())) {
            continue;
         }
         if (isWFNodeImplicit(child)) {
            continue;
         }
         WFE_TWFNode wfNode = createWFNode(child, aElement.getChild("resources"), aElement.getChild("layout"), true);
         if (wfNode != null) {
            String oldID = wfNode.getID();
            // Each suffix is computed after the earlier imported nodes were registered, so every
            // imported node gets a distinct ID; its name is also made unique against all current
            // nodes, e.g. 'Task - 2' when 'Task' exists.
            int suffix = generateWFNodeIDSuffix();
            String newID = wfNode.getIDBase() + "_" + suffix;
            ret.put(oldID, wfNode);
            wfNode.setID(newID);
            wfNode.setName(getUniqueWFNodeName(wfNode.getName()));
            // validated=false, so the added event carries true as its fourth argument.
            addWFNode2Scene(wfNode, false);
         }
      }
      return (ret);
   }

   private void importTransitions(Element aSourceNode, Hashtable<String, WFE_TWFNode> aOldID2WFNode) {
      String sourceNodeID = aSourceNode.getAttributeValue("name");
      // Only transitions whose source belongs to this import are considered; targets are looked up
      // in the same map, so edges to nodes outside the pasted set are dropped instead of being
      // connected to an existing node with that old ID.
      if (!aOldID2WFNode.containsKey(sourceNodeID)) {
         return;
      }
      Iterator transitionIter = aSourceNode.getChildren("transition").iterator();
      while (transitionIter.hasNext()) {
         Element transition = (Element) transitionIter.next();
         String transitionName = transition.getAttributeValue("name");
         String targetNodeID = transition.getAttributeValue("to");
         // The channel ID is parsed exactly as in addTransitions, using the original source ID
         // that the transition name was built from.
         String channelID = transitionName.substring(sourceNodeID.length());
         int index = channelID.lastIndexOf('/');
         if (index >= 0) {
            channelID = channelID.substring(0, index);
         }
         WFE_TWFNode sourceNode = aOldID2WFNode.get(sourceNodeID);
         WFE_TOutputChannel sourcePin = getOutputChannel(sourceNode == null ? null : sourceNode.getID(), channelID);
         if (sourcePin == null || !sourcePin.isVisible()) {
            continue;
         }
         WFE_TWFNode targetNode = aOldID2WFNode.get(targetNodeID);
         WFE_TInputChannel targetPin = getInputChannel(targetNode == null ? null : targetNode.getID());
         if (targetPin != null) {
            WFE_TTransition t = new WFE_TTransition();
            iWFScene.addEdge(t);
            iWFScene.setEdgeSource(t, sourcePin);
            iWFScene.setEdgeTarget(t, targetPin);
         }
      }
   }

   /**
    * Captures an edge with both endpoint pins so it can be rebuilt. Undo re-adds the same edge
    * object and reconnects it, redo removes it again; building the edit does not remove anything,
    * so callers perform the first removal themselves.
    */
   protected class DeleteTransitionEdit extends AbstractUndoableEdit {
      private WFE_IEdge mEdge;

      private WFE_IPin mSource;

      private WFE_IPin mTarget;

      public DeleteTransitionEdit(WFE_IEdge aEdge, WFE_IPin aSource, WFE_IPin aTarget) {
         mEdge = aEdge;
         mSource = aSource;
         mTarget = aTarget;
      }

      /**
       * ChangeParametersEdit filters recorded edges by this source pin.
       */
      public WFE_IPin getSourcePin() {
         return (mSource);
      }

      public void undo() throws CannotUndoException {
         super.undo();
         iWFScene.addEdge(mEdge);
         iWFScene.setEdgeSource(mEdge, mSource);
         iWFScene.setEdgeTarget(mEdge, mTarget);
      }

      public void redo() throws CannotRedoException {
         super.redo();
         iWFScene.removeEdge(mEdge);
      }

   }

   /**
    * Pairs two XML snapshots of a node with recorded edge deletions; undo and redo reload the node
    * from the matching snapshot and replay the deletions.
    */
   protected class ChangeParametersEdit extends AbstractUndoableEdit {
      private WFE_TWFNode mNode;

      private WFE_TWFNode.Parameters mOldParameters;

      private WFE_TWFNode.Parameters mNewParameters;

      private ArrayList<DeleteTransitionEdit> mTransitions;

      public ChangeParametersEdit(WFE_TWFNode node, WFE_TWFNode.Parameters oldParameters, WFE_TWFNode.Parameters newParameters,
            ArrayList<DeleteTransitionEdit> inTransitions) {
         mNode = node;
         mOldParameters = oldParameters;
         mNewParameters = newParameters;
         mTransitions = new ArrayList<DeleteTransitionEdit>();
         // The filter uses node.getOutputChannels() as it is when this constructor runs; in
         // editNode that is after the dialog closed, so edits whose source pin is still in the
         // node's current list are left out.
         for (DeleteTransitionEdit edit : inTransitions) {
            // exclude transitions whose source pin is an output channel of the
            // node
            if (!node.getOutputChannels().contains(edit.getSourcePin())) {
               mTransitions.add(edit);
            }
         }
      }

      public String getPresentationName() {
         return (WFE_TLoc.translate("wfedit.action.changeParameters"));
      }

      public void undo() throws CannotUndoException {
         super.undo();
         // Only the first element of the snapshot's resources collection is used as the resource
         // store.
         WFE_TResourceManager resourceManager = new WFE_TResourceManager((Element) mOldParameters.getResources().iterator().next());
         mNode.fromXML(mOldParameters.getNode(), resourceManager);
         // Undo reloads the old parameters first and then reconnects the recorded edges; redo
         // removes the edges first and then loads the new parameters.
         for (DeleteTransitionEdit edit : mTransitions) {
            edit.undo();
         }
         notifyWFNodeUpdated(mNode);
      }

      public void redo() throws CannotRedoException {
         super.redo();
         for (DeleteTransitionEdit edit : mTransitions) {
            edit.redo();
         }
         WFE_TResourceManager resourceManager = new WFE_TResourceManager((Element) mNewParameters.getResources().iterator().next());
         mNode.fromXML(mNewParameters.getNode(), resourceManager);
         notifyWFNodeUpdated(mNode);
      }

   }

   /**
    * Deferred positioning for nodes loaded without coordinates; it needs the view and the node's
    * widget, which exist once the node has been added to a scene with a view.
    */
   private class DefaultPrefLoc implements Runnable {
      private WFE_TWFNode iWFNode;

      private String iWFNodeType;

      public DefaultPrefLoc(WFE_TWFNode aWFNode, String aWFNodeType) {
         iWFNode = aWFNode;
         iWFNodeType = aWFNodeType;
      }

      public void run() {
         if (getView() != null) {
            Rectangle defaultPrefLocBounds = getView().getVisibleRect();
            Rectangle widgetRect = iWFScene.findWidget(iWFNode).getPreferredBounds();
            Point defaultPrefLoc = iWFNodeFactory.getDefaultPreferredLocation(iWFNodeType, defaultPrefLocBounds, widgetRect);
            Rectangle maxBounds = iWFScene.getMaximumBounds();
            // After the factory picks a spot from the visible area and widget size, the point is
            // shifted by a third of the scene's maximum bounds. Example: maximum bounds 3000x1500
            // add 1000 to x and 500 to y; without a view the node keeps the (0,0) set by
            // createWFNode.
            defaultPrefLoc.x += (maxBounds.width / 3);
            defaultPrefLoc.y += (maxBounds.height / 3);
            iWFNode.setPreferredLocation(defaultPrefLoc);
            iWFScene.validate();
         }
      }
   }

   private class WFNodePropertyChangeHandler implements PropertyChangeListener {
      public void propertyChange(PropertyChangeEvent aEvent) {
         WFE_TWFNode source = (WFE_TWFNode) aEvent.getSource();
         // Only replacement of the output channel list is handled; its old and new values must be
         // ArrayLists of output channels.
         if ("outputChannels".equals(aEvent.getPropertyName())) {
            ArrayList oldOutputChannels = (ArrayList) aEvent.getOldValue();
            ArrayList newOutputChannels = (ArrayList) aEvent.getNewValue();

            // I - remove all old output channels and remember all connections
            // that should be restored later

            // hashtable stores output channel IDs (all old ones!) and the edges
            // connecting them (if new output channels with the same ID exist,
            // the connections are restored to them)
            Hashtable oldOutputChannel2Edges = new Hashtable();

            // remove all old output channels (to abandon all connections)
            // and remember the connections
            Iterator ocIter = oldOutputChannels.iterator();
            while (ocIter.hasNext()) {
               WFE_TOutputChannel outputChannel = (WFE_TOutputChannel) ocIter.next();
               // Edges are captured before removePin because they are found through the pin; the
               // map is keyed by channel ID, so old and new channel objects are matched by ID, not
               // identity.
               oldOutputChannel2Edges.put(outputChannel.getID(), iWFScene.findPinEdges(outputChannel, true, false));
               iWFScene.removePin(outputChannel);
            }

            // II - add all new output channels and restore some previous
            // connections from output channel
            ocIter = newOutputChannels.iterator();
            while (ocIter.hasNext()) {
               WFE_TOutputChannel newOCh = (WFE_TOutputChannel) ocIter.next();
               iWFScene.addPin(source, newOCh);
               // Example: old channels ok and fail, new channels ok and retry; the edges of ok
               // move to the new ok pin, retry starts unconnected, and fail's edges stay in the
               // map for removal below.
               if (oldOutputChannel2Edges.containsKey(newOCh.getID())) {
                  Iterator edgesIter = ((Collection) oldOutputChannel2Edges.get(newOCh.getID())).iterator();
                  while (edgesIter.hasNext()) {
                     WFE_IEdge edge = (WFE_IEdge) edgesIter.next();
                     iWFScene.setEdgeSource(edge, newOCh);
                  }
                  // Removing matched IDs leaves only the edges whose channel disappeared.
                  oldOutputChannel2Edges.remove(newOCh.getID());
               }
            }

            // III - remove all old connections to no longer existing output
            // channels
            Iterator edgesIter = oldOutputChannel2Edges.values().iterator();
            while (edgesIter.hasNext()) {
               Iterator edgesToRemoveIter = ((Collection) edgesIter.next()).iterator();
               while (edgesToRemoveIter.hasNext()) {
                  WFE_IEdge edge = (WFE_IEdge) edgesToRemoveIter.next();
                  iWFScene.removeEdge(edge);
               }
            }
            iWFScene.validate();
         }
      }
   }

   private class WFE_TWFEdgeFactory extends WFE_TDefaultEdgeFactory {
      /**
       * Delegates unchanged to the default edge factory.
       */
      public WFE_IEdge createEdge(Class<? extends WFE_IEdge> aEdgeClass) throws Throwable {
         return (super.createEdge(aEdgeClass));
      }
   }

   private class WFE_TWFSceneListener implements WFE_ISceneListener {
      /**
       * Forwards the scene's drag, drop and edit callbacks to this handler's overridable hooks.
       */
      public boolean isDragAcceptable(Transferable aTransferable, Point aScenePoint) {
         return (WFE_TWorkflowHandler.this.isDragAcceptable(aTransferable, aScenePoint));
      }

      public void acceptDrag(Transferable aTransferable, int aDropAction, Point aScenePoint) {
         WFE_TWorkflowHandler.this.notifyAcceptDrag(aTransferable, aDropAction, aScenePoint);
      }

      public void dragExit() {
         WFE_TWorkflowHandler.this.notifyDragExit();
      }

      public void acceptDrop(Transferable aTransferable, int aDropAction, Point aScenePoint) {
         WFE_TWorkflowHandler.this.notifyAcceptDrop(aTransferable, aDropAction, aScenePoint);
         // The factory turns the drop into nodes; addWFNodes assigns their IDs and registers them
         // before they are selected.
         WFE_TWFNode[] newNodes = iWFNodeFactory.createWFNodes(aTransferable, aDropAction, aScenePoint);
         addWFNodes(newNodes);
         iWFScene.setSelectedObjects(new HashSet(Arrays.asList(newNodes)));
         if (newNodes.length > 0) {
            // The edit is built after the nodes are in the scene, because its constructor reads
            // their pins and edges from the scene; an empty drop fires no edit.
            WFE_TCreateNodesAndTransitionsEdit edit = new WFE_TCreateNodesAndTransitionsEdit(Arrays.asList(newNodes));
            final UndoableEditEvent event = new UndoableEditEvent(this, edit);
            fireUndoableEditEvent(event);
            // Scrollbars are refreshed only for multi-node drops.
            if (newNodes.length > 1) {
               iWFScene.updateScrollbars();
            }
         }
         WFE_TWorkflowHandler.this.notifyDropAccepted(newNodes);
      }

      public void editNode(WFE_INode aNode) {
         WFE_TWorkflowHandler.this.editNode(aNode);
      }

   }

   private class WFE_TObjectSceneHandler implements ObjectSceneListener {
      public void focusChanged(ObjectSceneEvent aEvent, Object aObject1, Object aObject2) {
      }

      public void highlightingChanged(ObjectSceneEvent aEvent, Set<Object> aObjects1, Set<Object> aObjects2) {
      }

      public void hoverChanged(ObjectSceneEvent aEvent, Object aObject1, Object aObject2) {
      }

      public void objectAdded(ObjectSceneEvent aEvent, Object aObject) {
      }

      public void objectRemoved(ObjectSceneEvent aEvent, Object aObject) {
      }

      public void objectStateChanged(ObjectSceneEvent aEvent, Object aObject, ObjectState aObjectState1, ObjectState aObjectState2) {
      }

      public void selectionChanged(ObjectSceneEvent aEvent, Set<Object> aPreviousSelection, Set<Object> aNewSelection) {
         // Paste is not refreshed here because its enabled state depends only on privileges.
         iDeleteAction.update();
         iCopyAction.update();
         iCutAction.update();
         firePropertyChange(PROPERTY_SELECTION, aPreviousSelection, aNewSelection);
      }
   }

   private class WFE_TSelectAllAction extends AbstractAction {

      public WFE_TSelectAllAction() {}

      public void actionPerformed(ActionEvent aEvent) {
         // Selects every node the scene reports, not only registered workflow nodes.
         iWFScene.setSelectedObjects(new HashSet(iWFScene.getNodes()));
         iWFScene.validate();
         iWFScene.repaint();
      }

   }

   private class WFE_TDeleteAction extends AbstractAction {

      /**
       * Starts disabled; update() enables it once a removable workflow node is selected and
       * privileges allow structural changes.
       */
      public WFE_TDeleteAction() {
         putValue(Action.NAME, WFE_TLoc.translate("wfedit.action.delete"));
         putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
         setEnabled(false);
      }

      public void actionPerformed(ActionEvent aEvent) {
         // Non-removable nodes are dropped from the fresh list getSelectedWFNodes returns, so the
         // scene selection itself is untouched.
         Collection<WFE_TWFNode> wfNodes = getSelectedWFNodes();
         Iterator<WFE_TWFNode> iter = wfNodes.iterator();
         while (iter.hasNext()) {
            WFE_TWFNode wfNode = iter.next();
            if (!wfNode.isRemovable()) {
               iter.remove();
            }
         }
         if (!wfNodes.isEmpty()) {
            // The edit must be built before the removal, because its constructor reads the nodes'
            // edges from the scene; removeWFNodes then performs the actual deletion.
            WFE_TDeleteNodesAndTransitionsEdit edit = new WFE_TDeleteNodesAndTransitionsEdit(wfNodes);
            final UndoableEditEvent event = new UndoableEditEvent(this, edit);
            fireUndoableEditEvent(event);
         }
         removeWFNodes(wfNodes, true);
      }

      private void update() {
         // Disabled when structural changes are not allowed; otherwise enabled as soon as one
         // selected registered node is removable.
         if (!getPrivileges().areWorkflowStructureChangesAllowed()) {
            setEnabled(false);
            return;
         }
         Set selectedObjects = getSelectedObjects();
         Iterator iter = selectedObjects.iterator();
         boolean enabled = false;
         while (iter.hasNext()) {
            Object selectedObject = iter.next();
            if (isWFNode(selectedObject)) {
               if (((WFE_TWFNode) selectedObject).isRemovable()) {
                  enabled = true;
                  break;
               }
            }
         }
         setEnabled(enabled);
      }
   }

   private class WFE_TPasteAction extends AbstractAction {

      public WFE_TPasteAction() {
         // Paste starts enabled and is toggled only by privileges.
         putValue(Action.NAME, WFE_TLoc.translate("wfeditor.action.paste"));
         putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
      }

      public void actionPerformed(ActionEvent aEvent) {
         // Re-dispatches to Swing's shared paste action with the view as event source, since that
         // action works on the event's source component and so ends in this handler's importData.
         TransferHandler.getPasteAction().actionPerformed(
               new ActionEvent(getView(), aEvent.getID(), aEvent.getActionCommand(), aEvent.getWhen(), aEvent.getModifiers()));
      }

      private void update() {
         setEnabled(getPrivileges().areWorkflowStructureChangesAllowed());
      }
   }

   private class WFE_TUndoableEditHandler implements UndoableEditListener {
      public void undoableEditHappened(UndoableEditEvent aEvent) {
         WFE_TWorkflowHandler.this.fireUndoableEditEvent(aEvent);
      }
   }

   /**
    * Compound edit for nodes already in the scene: a node edit first, then one edit per edge
    * touching them. CompoundEdit undoes in reverse, so edges go before nodes, and redoes forward,
    * so nodes exist before edges reconnect.
    */
   private class WFE_TCreateNodesAndTransitionsEdit extends CompoundEdit {
      private Collection<WFE_TWFNode> mNodes;

      public WFE_TCreateNodesAndTransitionsEdit(Collection<WFE_TWFNode> aNodes) {
         mNodes = aNodes;
         addEdit(new CreateNodesEdit(aNodes));
         // transitions that are contained in several pin + direction
         // combinations should be added just once
         HashSet processedEdges = new HashSet();
         Iterator<WFE_TWFNode> iterator = aNodes.iterator();
         while (iterator.hasNext()) {
            WFE_TWFNode node = (WFE_TWFNode) iterator.next();
            Iterator iter = iWFScene.getNodePins(node).iterator();
            while (iter.hasNext()) {
               WFE_IPin pin = (WFE_IPin) iter.next();
               // An edge between two new nodes is reached from both ends; the processed set keeps
               // it to a single edit.
               Iterator iter2 = iWFScene.findPinEdges(pin, true, true).iterator();
               while (iter2.hasNext()) {
                  WFE_IEdge edge = (WFE_IEdge) iter2.next();
                  if (!processedEdges.contains(edge)) {
                     processedEdges.add(edge);
                     WFE_IPin source = (WFE_IPin) iWFScene.getEdgeSource(edge);
                     WFE_IPin target = (WFE_IPin) iWFScene.getEdgeTarget(edge);
                     addEdit(new CreateTransitionEdit(edge, source, target));
                  }
               }
            }
         }
         // Closes the compound edit; CompoundEdit refuses undo and redo while still in progress.
         end();
      }

      public String getPresentationName() {
         String ret;
         if (mNodes.size() > 1) {
            ret = WFE_TLoc.translate("wfedit.action.addNodes");
         } else {
            ret = WFE_TLoc.translate("wfedit.action.addNode");
         }
         return (ret);

      }

      public String getUndoPresentationName() {
         // Prefixes the look-and-feel undo text to the presentation name, or uses the undo text
         // alone when the name is empty; the redo variant below works the same way.
         String name = getPresentationName();
         String ret;
         if (!"".equals(name)) {
            ret = UIManager.getString("AbstractUndoableEdit.undoText") + " " + name;
         } else {
            ret = UIManager.getString("AbstractUndoableEdit.undoText");
         }
         return (ret);
      }

      public String getRedoPresentationName() {
         String name = getPresentationName();
         String ret;
         if (!"".equals(name)) {
            ret = UIManager.getString("AbstractUndoableEdit.redoText") + " " + name;
         } else {
            ret = UIManager.getString("AbstractUndoableEdit.redoText");
         }
         return (ret);
      }

      public void undo() throws CannotUndoException {
         super.undo();
         // After undo the nodes are gone, so the selection is cleared; redo selects them again.
         iWFScene.setSelectedObjects(Collections.EMPTY_SET);
         iWFScene.validate();
      }

      public void redo() throws CannotRedoException {
         super.redo();
         iWFScene.setSelectedObjects(new HashSet(mNodes));
         iWFScene.validate();
      }

      private class CreateNodesEdit extends AbstractUndoableEdit {

         private Collection<WFE_TWFNode> mNodes;

         public CreateNodesEdit(Collection<WFE_TWFNode> aNodes) {
            mNodes = aNodes;
         }

         public void undo() throws CannotUndoException {
            super.undo();
            // Removes the nodes together with their edges; redo re-adds them through addWFNodes,
            // which assigns new IDs.
            removeWFNodes(mNodes, true);
         }

         public void redo() throws CannotRedoException {
            super.redo();
            WFE_TWFNode[] nodes = new WFE_TWFNode[mNodes.size()];
            mNodes.toArray(nodes);
            addWFNodes(nodes);
         }

      }

      private class CreateTransitionEdit extends AbstractUndoableEdit {

         private WFE_IEdge mEdge;

         private WFE_IPin mSource;

         private WFE_IPin mTarget;

         public CreateTransitionEdit(WFE_IEdge aEdge, WFE_IPin aSource, WFE_IPin aTarget) {
            mEdge = aEdge;
            mSource = aSource;
            mTarget = aTarget;
         }

         public void undo() throws CannotUndoException {
            super.undo();
            // Removes the edge only; the matching redo re-adds the same edge object and reconnects
            // both pins.
            iWFScene.removeEdge(mEdge);
         }

         public void redo() throws CannotRedoException {
            super.redo();
            iWFScene.addEdge(mEdge);
            iWFScene.setEdgeSource(mEdge, mSource);
            iWFScene.setEdgeTarget(mEdge, mTarget);
         }

      }
   }

   /**
    * Built while the nodes are still in the scene: a DeleteTransitionEdit for every edge touching
    * them comes first, then one DeleteNodesEdit. Undo therefore re-adds nodes before reconnecting
    * edges, and redo removes edges before nodes.
    */
   private class WFE_TDeleteNodesAndTransitionsEdit extends CompoundEdit {
      private Collection<WFE_TWFNode> mNodes;

      public WFE_TDeleteNodesAndTransitionsEdit(Collection<WFE_TWFNode> aNodes) {
         mNodes = aNodes;
         HashSet processedEdges = new HashSet();
         Iterator<WFE_TWFNode> iterator = aNodes.iterator();
         while (iterator.hasNext()) {
            WFE_TWFNode node = (WFE_TWFNode) iterator.next();
            Iterator iter = iWFScene.getNodePins(node).iterator();
            while (iter.hasNext()) {
               WFE_IPin pin = (WFE_IPin) iter.next();
               Iterator iter2 = iWFScene.findPinEdges(pin, true, true).iterator();
               while (iter2.hasNext()) {
                  WFE_IEdge edge = (WFE_IEdge) iter2.next();
                  if (!processedEdges.contains(edge)) {
                     processedEdges.add(edge);
                     WFE_IPin source = (WFE_IPin) iWFScene.getEdgeSource(edge);
                     WFE_IPin target = (WFE_IPin) iWFScene.getEdgeTarget(edge);
                     addEdit(new DeleteTransitionEdit(edge, source, target));
                  }
               }
            }
         }
         // Added last, so in the reversed undo order the nodes return first.
         addEdit(new DeleteNodesEdit(mNodes));
         end();
      }

      public String getPresentationName() {
         if (mNodes.size() > 1) {
            return (WFE_TLoc.translate("wfedit.action.deleteNodes"));
         } else {
            return (WFE_TLoc.translate("wfedit.action.deleteNode"));
         }
      }

      public String getUndoPresentationName() {
         String name = getPresentationName();
         String ret;
         if (!"".equals(name)) {
            ret = UIManager.getString("AbstractUndoableEdit.undoText") + " " + name;
         } else {
            ret = UIManager.getString("AbstractUndoableEdit.undoText");
         }
         return (ret);
      }

      public String getRedoPresentationName() {
         String name = getPresentationName();
         String ret;
         if (!"".equals(name)) {
            ret = UIManager.getString("AbstractUndoableEdit.redoText") + " " + name;
         } else {
            ret = UIManager.getString("AbstractUndoableEdit.redoText");
         }
         return (ret);
      }

      public void undo() throws CannotUndoException {
         super.undo();
         // Undo brings the nodes back and selects them; redo deletes them again and clears the
         // selection.
         iWFScene.setSelectedObjects(new HashSet(mNodes));
         iWFScene.validate();
      }

      public void redo() throws CannotRedoException {
         super.redo();
         iWFScene.setSelectedObjects(Collections.EMPTY_SET);
         iWFScene.validate();
      }

      private class DeleteNodesEdit extends AbstractUndoableEdit {

         private Collection<WFE_TWFNode> mNodes;

         public DeleteNodesEdit(Collection<WFE_TWFNode> aNodes) {
            mNodes = aNodes;
         }

         public void undo() throws CannotUndoException {
            super.undo();
            WFE_TWFNode[] nodes = new WFE_TWFNode[mNodes.size()];
            mNodes.toArray(nodes);
            // Re-added nodes receive fresh IDs from addWFNode.
            addWFNodes(nodes);
         }

         public void redo() throws CannotRedoException {
            super.redo();
            removeWFNodes(mNodes, true);
         }

      }
   }

   private class WFE_TCopyAction extends AbstractAction {
      public WFE_TCopyAction() {
         putValue(Action.NAME, WFE_TLoc.translate("wfeditor.action.copy"));
         putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
         setEnabled(false);
      }

      public void actionPerformed(ActionEvent aEvent) {
         // Re-dispatches to Swing's shared copy action with the view as source, which ends in
         // createTransferable.
         TransferHandler.getCopyAction().actionPerformed(
               new ActionEvent(getView(), aEvent.getID(), aEvent.getActionCommand(), aEvent.getWhen(), aEvent.getModifiers()));
      }

      private void update() {
         // Copy needs only a non-empty selection; it checks neither privileges nor node types.
         setEnabled(!getSelectedObjects().isEmpty());
      }

   }

   private class WFE_TCutAction extends AbstractAction {
      public WFE_TCutAction() {
         putValue(Action.NAME, WFE_TLoc.translate("wfeditor.action.cut"));
         putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_X, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
         setEnabled(false);
      }

      public void actionPerformed(ActionEvent aEvent) {
         // Re-dispatches to Swing's shared cut action with the view as source; the nodes are
         // removed in exportDone once the move completes.
         TransferHandler.getCutAction().actionPerformed(
               new ActionEvent(getView(), aEvent.getID(), aEvent.getActionCommand(), aEvent.getWhen(), aEvent.getModifiers()));
      }

      private void update() {
         // Same rule as the delete action, since a completed cut removes the selected removable
         // nodes.
         if (!getPrivileges().areWorkflowStructureChangesAllowed()) {
            setEnabled(false);
            return;
         }
         boolean enabled = false;
         Set selectedObjects = getSelectedObjects();
         Iterator iter = selectedObjects.iterator();
         while (iter.hasNext()) {
            Object selectedObject = iter.next();
            if (isWFNode(selectedObject)) {
               if (((WFE_TWFNode) selectedObject).isRemovable()) {
                  enabled = true;
                  break;
               }
            }
         }
         setEnabled(enabled);
      }

   }

   private class WFE_TTransferable implements Transferable {
      /**
       * Holds the document as given; the JDOM flavor returns that same object, and the string
       * flavor serializes it with three-space indent on each request.
       */
      private Document iWFDefinition;

      private HashSet iFlavors = new HashSet();

      public WFE_TTransferable(Document aWFDefinition) {
         iWFDefinition = aWFDefinition;
         iFlavors.add(JDOM_DOCUMENT_FLAVOR);
         iFlavors.add(DataFlavor.stringFlavor);
      }

      public Object getTransferData(DataFlavor aFlavor) throws UnsupportedFlavorException, IOException {
         if (aFlavor.equals(JDOM_DOCUMENT_FLAVOR)) {
            return (iWFDefinition);
         } else if (aFlavor.equals(DataFlavor.stringFlavor)) {

            XMLOutputter outputter = new XMLOutputter();
            outputter.setIndent("   ");
            outputter.setNewlines(true);
            StringWriter writer = new StringWriter();
            outputter.output(iWFDefinition, writer);
            return (writer.toString());
         } else {
            throw new UnsupportedFlavorException(aFlavor);
         }
      }

      public DataFlavor[] getTransferDataFlavors() {
         // Built from a HashSet, so the order of flavors in the array is not fixed.
         return ((DataFlavor[]) iFlavors.toArray(new DataFlavor[iFlavors.size()]));
      }

      public boolean isDataFlavorSupported(DataFlavor aFlavor) {
         return (iFlavors.contains(aFlavor));
      }
   }

   private class WFE_TTransferHandler extends TransferHandler {
      private static final long serialVersionUID = 1L;

      public boolean importData(JComponent aComponent, Transferable aTransferable) {
         // Rejects transfers without the JDOM flavor or without structural privileges; failures
         // are printed to standard error and return false.
         Collection newNodes = null;
         DataFlavor[] flavors = aTransferable.getTransferDataFlavors();
         if (!canImport(aComponent, flavors)) {
            return (false);
         }
         Document wfDefinition;
         try {
            wfDefinition = (Document) aTransferable.getTransferData(JDOM_DOCUMENT_FLAVOR);
         } catch (UnsupportedFlavorException e) {
            e.printStackTrace();
            return (false);
         } catch (IOException e) {
            e.printStackTrace();
            return (false);
         }
         try {
            newNodes = importWorkflowDefinition(wfDefinition);
            // The imported nodes replace the selection, and one create edit covering them and
            // their edges is fired when any were imported.
            iWFScene.setSelectedObjects(new HashSet(newNodes));
            if (!newNodes.isEmpty()) {
               WFE_TCreateNodesAndTransitionsEdit edit = new WFE_TCreateNodesAndTransitionsEdit(newNodes);
               UndoableEditEvent event = new UndoableEditEvent(this, edit);
               fireUndoableEditEvent(event);
            }
            return (true);
         } catch (Throwable e) {
            e.printStackTrace();
         }

         return (false);
      }

      /**
       * Both the JDOM flavor and permission for structural changes are required.
       */
      public boolean canImport(JComponent aComponent, DataFlavor[] flavors) {
         boolean canImport = Arrays.asList(flavors).contains(JDOM_DOCUMENT_FLAVOR);
         if (canImport == false) {
            return (false);
         }
         return (getPrivileges().areWorkflowStructureChangesAllowed());
      }

      protected Transferable createTransferable(JComponent aComponent) {
         // Exports the whole workflow with prefix 'ccp', then prunes that copy down to the
         // selected nodes. Transitions of kept nodes that point at removed nodes stay in the XML;
         // importTransitions ignores them on paste.
         Document wfDefinition = getWorkflowDefinitionDocument("ccp");
         HashSet nonSelectedNodes = new HashSet(getWFNodes());
         nonSelectedNodes.removeAll(getSelectedWFNodes());
         HashSet nonSelectedNodeIDs = new HashSet(nonSelectedNodes.size());
         Iterator<WFE_TWFNode> iter = nonSelectedNodes.iterator();
         while (iter.hasNext()) {
            WFE_TWFNode node = iter.next();
            nonSelectedNodeIDs.add(node.getID());
         }
         Element root = wfDefinition.getRootElement();
         Element resources = root.getChild("resources");
         Element layout = root.getChild("layout");
         List children = root.getChildren();
         ArrayList nodesToRemove = new ArrayList(nonSelectedNodes.size());
         Set exceptResources = new HashSet();
         Set onlyInNodesToRemove = new HashSet();
         Iterator iterator = children.iterator();
         while (iterator.hasNext()) {
            Element element = (Element) iterator.next();
            if (Arrays.asList(NON_WFNODE_ELEMENT_NAMES).contains(element.getName())) {
               continue;
            }
            String name = element.getAttributeValue("name");
            // Non-selected and implicit node elements are removed with their layout entries. Their
            // resource refs are collected separately from those of kept nodes. Example: kept refs
            // {r1, r2} and removed refs {r2, r3} delete only r3, because r2 is still used.
            if (nonSelectedNodeIDs.contains(name) || isWFNodeImplicit(element)) {
               nodesToRemove.add(element);
               onlyInNodesToRemove.addAll(getResourceRefs(element));
               // remove corresponding layout element
               Element layoutElement = getLayoutChild(name, layout);
               if (layoutElement != null) {
                  layout.removeContent(layoutElement);
               }
            } else {
               exceptResources.addAll(getResourceRefs(element));
            }
         }
         // Removal is deferred to a second loop because JDOM's children list is live, and removing
         // while iterating over it would disturb the iteration.
         iterator = nodesToRemove.iterator();
         while (iterator.hasNext()) {
            Element element = (Element) iterator.next();
            root.removeContent(element);
         }
         HashSet resourcesToRemove = new HashSet(onlyInNodesToRemove);
         resourcesToRemove.removeAll(exceptResources);
         iterator = resourcesToRemove.iterator();
         while (iterator.hasNext()) {
            String resourceKey = (String) iterator.next();
            Element resource = getResourcesChild(resourceKey, resources);
            if (resource != null) {
               resources.removeContent(resource);
            }
         }
         // Sticky notes are never copied.
         root.removeChild("extra");
         return (new WFE_TTransferable(wfDefinition));
      }

      public int getSourceActions(JComponent aComponent) {
         // Both copy and move are offered; exportDone deletes the source nodes only for a move.
         return (COPY_OR_MOVE);
      }

      protected void exportDone(JComponent aComponent, Transferable aTransferable, int aAction) {
         // On a move, the still-selected removable nodes are deleted with an undoable edit built
         // before the removal, as in the delete action.
         if (aAction == MOVE) {
            Collection wfNodes = getSelectedWFNodes();
            ArrayList removableWFNodes = new ArrayList(wfNodes.size());
            Iterator<WFE_TWFNode> iter = wfNodes.iterator();
            while (iter.hasNext()) {
               WFE_TWFNode node = iter.next();
               if (node.isRemovable()) {
                  removableWFNodes.add(node);
               }
            }
            if (!removableWFNodes.isEmpty()) {
               WFE_TDeleteNodesAndTransitionsEdit edit = new WFE_TDeleteNodesAndTransitionsEdit(removableWFNodes);
               final UndoableEditEvent event = new UndoableEditEvent(this, edit);
               fireUndoableEditEvent(event);
            }
            removeWFNodes(removableWFNodes, true);
         }
      }

   }

   private class WFE_TScenePrintable implements Printable {
      public int print(Graphics aGraphics, PageFormat aPageFormat, int aPageIndex) throws PrinterException {
         // The whole diagram is printed on a single page.
         if (aPageIndex > 0) {
            return (Printable.NO_SUCH_PAGE);
         }
         Graphics2D g2 = (Graphics2D) aGraphics;
         double zoomFactor = iWFScene.getZoomFactor();
         // The scene is measured and painted at zoom 1.0, and the user's zoom is put back
         // afterwards.
         iWFScene.setZoomFactor(1.0d);
         Rectangle imageBounds = iWFScene.calculateMinimumBounds();
         double scaleX = aPageFormat.getImageableWidth() / imageBounds.width;
         double scaleY = aPageFormat.getImageableHeight() / imageBounds.height;
         // Scale only shrinks, so a diagram that already fits prints at natural size. Example:
         // imageable 500x700 and bounds 1000x700 give scaleX 0.5 and scaleY 1.0, so scale 0.5.
         double scale = Math.min(scaleX, scaleY);
         if (scale < 1.0d) {
            g2.scale(scale, scale);
         } else {
            scale = 1.0d;
         }
         // Moves the diagram's top-left corner to the origin, then to the imageable corner divided
         // by scale, because the graphics is already scaled.
         g2.translate(-imageBounds.x, -imageBounds.y);
         g2.translate(aPageFormat.getImageableX() / scale, aPageFormat.getImageableY() / scale);
         // Leftover space in scaled units is split evenly to centre the drawing; in the example,
         // 700 / 0.5 - 700 = 700 leaves 350 above and below and nothing at the sides.
         double remainingX = (aPageFormat.getImageableWidth() / scale - imageBounds.width);
         double remainingY = (aPageFormat.getImageableHeight() / scale - imageBounds.height);
         g2.translate(remainingX / 2, remainingY / 2);
         iWFScene.paint(g2);
         iWFScene.setZoomFactor(zoomFactor);
         return (Printable.PAGE_EXISTS);
      }

   }

   private class WFE_TActualSizeAction extends AbstractAction {

      private static final long serialVersionUID = 1L;

      public WFE_TActualSizeAction() {
         putValue(Action.NAME, WFE_TLoc.translate("wfedit.action.actualsize"));
         putValue(Action.ACTION_COMMAND_KEY, ACTION_ACTUAL_SIZE);
      }

      public void actionPerformed(ActionEvent aEvent) {
         // Remembers the scene point at the view centre, resets zoom to 1.0 and re-centres on that
         // point so the same content stays in the middle; without a view only the zoom changes.
         JComponent view = iWFScene.getView();
         if (view != null) {
            Point p = iWFScene.convertViewToScene(GeomUtil.center(view.getVisibleRect()));
            iWFScene.setZoomFactorEx(1.0d);
            iWFScene.centerOn(p);
         } else {
            iWFScene.setZoomFactorEx(1.0d);
         }
         iWFScene.validate();
         iWFScene.repaint();
      }
   }

   private class WFE_TAddStickyNoteEdit extends AbstractUndoableEdit {

      private WFE_TStickyNote mNote;

      public WFE_TAddStickyNoteEdit(WFE_TStickyNote aNote) {
         mNote = aNote;
      }

      public String getPresentationName() {
         return (WFE_TLoc.translate("wfeditor.action.addnote"));
      }

      public void undo() throws CannotUndoException {
         // Undo removes the same note object and redo adds it back.
         super.undo();
         iWFScene.removeStickyNote(mNote);
         iWFScene.validate();
      }

      public void redo() throws CannotRedoException {
         super.redo();
         iWFScene.addStickyNote(mNote);
         iWFScene.validate();
      }

   }

   private class WFE_TAddStickyNoteAction extends AbstractAction {

      private static final long serialVersionUID = 1L;

      public WFE_TAddStickyNoteAction() {
         putValue(Action.NAME, WFE_TLoc.translate("wfeditor.action.addnote"));
         putValue(Action.ACTION_COMMAND_KEY, ACTION_ADD_STICKY_NOTE);
      }

      public void actionPerformed(ActionEvent aEvent) {
         JComponent view = getView();
         // Does nothing without a view; otherwise notes are made visible first, so the new note
         // does not appear hidden.
         if (view != null) {
            // make sticky notes visible
            setStickyNotesVisible(true);
            // place sticky notes into view center
            Point base = GeomUtil.center(view.getVisibleRect());
            base = iWFScene.convertViewToScene(base);
            // Offsets by half the fixed widget size so the note's centre, not its corner, lands on
            // the view centre.
            int x = base.x - (WFE_IWidgetConstants.SIZE_STICKY_NOTE_WIDGET.width / 2);
            int y = base.y - (WFE_IWidgetConstants.SIZE_STICKY_NOTE_WIDGET.height / 2);
            Point location = new Point(x, y);
            WFE_TStickyNote note = new WFE_TStickyNote();
            note.setPreferredLocation(location);
            iWFScene.addStickyNote(note);
            iWFScene.validate();
            iWFScene.repaint();
            WFE_TAddStickyNoteEdit edit = new WFE_TAddStickyNoteEdit(note);
            UndoableEditEvent evt = new UndoableEditEvent(this, edit);
            // The edit is fired on the scene rather than through this handler's
            // fireUndoableEditEvent.
            iWFScene.fireUndoableEditEvent(evt);
         }
      }

   }

   private class WFE_TPrintAction extends AbstractAction {

      public WFE_TPrintAction() {
         putValue(Action.NAME, WFE_TLoc.translate("wfeditor.action.PRINT"));
         putValue(Action.ACTION_COMMAND_KEY, ACTION_PRINT);
      }

      public void actionPerformed(ActionEvent aEvent) {
         try {
            // Errors, including PrinterException from the dialogs, are printed to standard error
            // instead of reaching the caller.
            print();
         } catch (Throwable e) {
            e.printStackTrace();
         }
      }

   }

   private class WFE_TStickyNotesVisibilityChangedHandler implements PropertyChangeListener {
      public void propertyChange(PropertyChangeEvent aEvent) {
         // Re-fires the scene's change under the same property name from this handler.
         firePropertyChange("stickyNotesVisible", aEvent.getOldValue(), aEvent.getNewValue());
      }
   }

   private class WFE_TZoomFactorChangedHandler implements PropertyChangeListener {
      public void propertyChange(PropertyChangeEvent aEvent) {
         updateZoomActions();
      }
   }

   private class WFE_TZoomAction extends AbstractAction {
      private double iZoomMultiplier;

      public WFE_TZoomAction(double aZoomMultiplier) {
         // A multiplier of exactly 1.0 or below 0 is rejected; which side of 1.0 it lies on
         // decides whether the action is named and keyed as zoom in or zoom out.
         if (aZoomMultiplier == 1.0d || aZoomMultiplier < 0.0d) {
            throw new IllegalArgumentException();
         }
         iZoomMultiplier = aZoomMultiplier;
         if (aZoomMultiplier > 1.0d) {
            putValue(Action.NAME, WFE_TLoc.translate("wfedit.action.zoomin"));
            putValue(Action.ACTION_COMMAND_KEY, ACTION_ZOOM_IN);
         } else {
            putValue(Action.NAME, WFE_TLoc.translate("wfedit.action.zoomout"));
            putValue(Action.ACTION_COMMAND_KEY, ACTION_ZOOM_OUT);
         }
      }

      public void actionPerformed(ActionEvent aEvent) {
         // The new factor is the current one times the multiplier; the scene point at the view
         // centre is kept in place, as in the actual-size action.
         double newZoomFactor = iWFScene.getZoomFactor() * iZoomMultiplier;
         JComponent view = iWFScene.getView();
         if (view != null) {
            Point p = iWFScene.convertViewToScene(GeomUtil.center(view.getVisibleRect()));
            iWFScene.setZoomFactorEx(newZoomFactor);
            iWFScene.centerOn(p);
         } else {
            iWFScene.setZoomFactorEx(newZoomFactor);
         }
         iWFScene.validate();
         iWFScene.repaint();
      }

   }

   private class WFE_TZoomToFitAction extends AbstractAction {

      public WFE_TZoomToFitAction() {
         putValue(Action.NAME, WFE_TLoc.translate("wfedit.action.zoomfit"));
         putValue(Action.ACTION_COMMAND_KEY, ACTION_ZOOM_FIT);
      }

      public void actionPerformed(ActionEvent aEvent) {
         JComponent view = getView();
         if (view != null) {
            // A 40-unit margin is added on every side before scaling. Example: visible 800x600 and
            // diagram 1520x1080 grow to 1600x1160, giving min(0.5, 0.517) = 0.5.
            int margin = 40;
            Rectangle visibleBounds = view.getVisibleRect();
            Rectangle imageBounds = iWFScene.calculateMinimumBounds();
            imageBounds.grow(margin, margin);
            Point center = GeomUtil.center(imageBounds);
            double scaleX = visibleBounds.width / (double) imageBounds.width;
            double scaleY = visibleBounds.height / (double) imageBounds.height;
            double scale = Math.min(scaleX, scaleY);
            // Fitting never zooms in beyond 1.0, so a small diagram keeps actual size and is only
            // centred.
            if (scale > 1.0d) {
               scale = 1.0d;
            }
            iWFScene.setZoomFactorEx(scale, false);
            iWFScene.centerOn(center);

         }
         iWFScene.validate();
         iWFScene.repaint();
      }

   }

}
