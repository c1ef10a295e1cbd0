/*
 * Provides the abstract NetBeans Visual Library graph scene of the workflow editor, which adds
 * feedback items, operations, sticky notes, tokens and token outputs on top of nodes, edges and
 * pins. Subclasses create widgets through the abstract attach methods; the add and remove methods
 * here keep lookup maps in step and call protected notify hooks. Pins must be added through the
 * base scene before tokens are placed on them, and tokens must exist before outputs are added to
 * them. A private selection listener enables context actions to match the current selection.
 * Property, token and undo listeners are notified of state changes.
 */
package com.dorviza.wf.editor2.graph;

import com.dorviza.wf.editor2.WFE_IViewOptions;
import com.dorviza.wf.editor2.model.WFE_IContextAction;
import com.dorviza.wf.editor2.model.WFE_IEdge;
import com.dorviza.wf.editor2.model.WFE_IElement;
import com.dorviza.wf.editor2.model.WFE_INode;
import com.dorviza.wf.editor2.model.WFE_IOutput;
import com.dorviza.wf.editor2.model.WFE_IPin;
import com.dorviza.wf.editor2.model.WFE_TFeedback;
import com.dorviza.wf.editor2.model.WFE_TOperation;
import com.dorviza.wf.editor2.model.WFE_TStickyNote;
import com.dorviza.wf.editor2.model.WFE_TToken;
import com.dorviza.wf.editor2.privileges.WFE_IPrivileges;

import java.awt.Point;
import java.awt.Rectangle;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.event.EventListenerList;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;

import org.netbeans.api.visual.graph.GraphPinScene;
import org.netbeans.api.visual.model.ObjectSceneEvent;
import org.netbeans.api.visual.model.ObjectSceneEventType;
import org.netbeans.api.visual.model.ObjectSceneListener;
import org.netbeans.api.visual.model.ObjectState;
import org.netbeans.api.visual.widget.Widget;
import org.netbeans.modules.visual.util.GeomUtil;

public abstract class WFE_IGraphPinScene extends GraphPinScene<WFE_INode, WFE_IEdge, WFE_IPin> {

  /**
   * Listener for token-output selection and token highlighting; it is registered with
   * addTokenSceneListener and called from setSelectedOutputs and setHighlightedTokens.
   */
  public static interface TokenSceneListener extends EventListener {

    /**
     * This method is called when token outputs have been selected or deselected.
     * 
     * @param aPreSelection the token outputs selected before
     * @param aPostSelection the token outputs selected now
     */
    void selectionChanged(Set<WFE_IOutput> aPreSelection, Set<WFE_IOutput> aPostSelection);

    /**
     * This method is called when the highlighted tokens have been changed.
     * 
     * @param aPreSelection the tokens highlighted before
     * @param aPostSelection the tokens highlighted now
     */
    void highlightingChanged(Set<WFE_TToken> aPreSelection, Set<WFE_TToken> aPostSelection);

  }

  /**
   * Empty implementation of TokenSceneListener, so a caller can override only the callback it
   * needs.
   */
  public class TokenSceneAdapter implements TokenSceneListener {

    public void selectionChanged(Set<WFE_IOutput> aPreSelection, Set<WFE_IOutput> aPostSelection) {}

    public void highlightingChanged(Set<WFE_TToken> aPreSelection, Set<WFE_TToken> aPostSelection) {}

  }

  /**
   * Scene listener registered in the constructor for selection changes only, so only
   * selectionChanged has a body; the other callbacks are empty.
   */
  private class OSL implements ObjectSceneListener {

    public void objectAdded(ObjectSceneEvent aEvent, Object aAddedObject) {};

    public void objectRemoved(ObjectSceneEvent aEvent, Object aRemovedObject) {}

    /**
     * Enables a registered context action only when every selected element offers an action with
     * the same command name.
     */
    public void selectionChanged(ObjectSceneEvent aEvent, Set<Object> aPreSelection, Set<Object> aPostSelection) {
      // Each action starts disabled, so an empty selection leaves all of them off.
      for (Action lAction : iContextActions) {
        lAction.setEnabled(false);
      }
      if (aPostSelection.size() > 0) {
        // Maps each command name to the selected elements that offer it; a name present in every
        // element's list ends up with as many entries as there are selected objects.
        Hashtable<String, ArrayList<WFE_IElement>> lCmdElementNames = new Hashtable<String, ArrayList<WFE_IElement>>();
        // The cast assumes every selected object implements WFE_IElement; any other selected
        // object would throw a ClassCastException here.
        for (WFE_IElement lOType : (Set<WFE_IElement>) (Set<?>) aPostSelection) {
          for (Action lAction : lOType.getContextActions()) {
            Object lValue = null;
            String lCmdName = null;
            if (lAction != null) {
              lValue = lAction.getValue(Action.ACTION_COMMAND_KEY);
            }
            // Actions without a String command key are ignored and can never enable a scene
            // action.
            if (lValue != null && lValue instanceof String) {
              lCmdName = ((String)lValue);
            }
            if (lCmdName != null) {
              ArrayList<WFE_IElement> lCurrelements = null;
              if (lCmdElementNames.containsKey(lCmdName)) {
                lCurrelements = lCmdElementNames.get(lCmdName);
              }
              else {
                lCurrelements = new ArrayList<WFE_IElement>(aPostSelection.size());
              }
              lCurrelements.add(lOType);
              lCmdElementNames.put(lCmdName, lCurrelements);
            }
          }
        }
        // Matching is by command string, not by action identity. For example, with two selected
        // nodes that both offer "delete", the "delete" list has 2 entries and the action is
        // enabled; if only one offers "copy", that list has 1 entry and "copy" stays disabled.
        for (Action lAction : iContextActions) {
          Object lValue = lAction.getValue(Action.ACTION_COMMAND_KEY);
          String lCmdName = null;
          if (lValue != null && lValue instanceof String) {
            lCmdName = ((String)lValue);
          }
          if (lCmdName != null) {
            if (lCmdElementNames.containsKey(lCmdName)) {
              ArrayList<WFE_IElement> lElements = lCmdElementNames.get(lCmdName);
              if (lElements.size() == aPostSelection.size()) {
                lAction.setEnabled(true);
              }
            }
          }
        }
        // With more than one object selected, actions that passed the check above are disabled
        // again unless they declare support for multiple selection.
        if (aPostSelection.size() > 1) {
          for (Action lAction : iContextActions) {
            if (lAction.isEnabled()) {
              if (!((WFE_IContextAction) lAction).isMultipleSelectionSupported()) {
                lAction.setEnabled(false);
              }
            }
          }
        }
      }
    }

    public void focusChanged(ObjectSceneEvent aEvent, Object aPreFocused, Object aPostFocused) {}

    public void highlightingChanged(ObjectSceneEvent aEvent, Set<Object> aPreHighlighting, Set<Object> aPostHighlighting) {}

    public void hoverChanged(ObjectSceneEvent aEvent, Object aPreHovered, Object aPostHovered) {}

    public void objectStateChanged(ObjectSceneEvent aEvent, Object aObject, ObjectState aPreState, ObjectState aPostState) {}

  }

  /** Property: active */
  public static final String PROPNAME_ACTIVE = "active";
  /** Property: privileges */
  public static final String PROPNAME_PRIVILEGES = "privileges";
  /** Property: viewoptions */
  public static final String PROPNAME_VIEW_OPTIONS = "viewoptions";

  /**
   * Direction constants for callers; they are not used within this class.
   */
  public static final int DIRECTION_HORIZONTAL = 0;
  public static final int DIRECTION_VERTICAL = 1;

  /**
   * Returned by isActive and changed only by setActive, which fires PROPNAME_ACTIVE.
   */
  private boolean mActive;

  /**
   * Feedback items in the scene; iFeedbackItemsUm is a read-only view of the same set, so
   * getFeedbackItems shows later changes too.
   */
  private HashSet<WFE_TFeedback> iFeedbackItems = new HashSet<WFE_TFeedback>();
  private Set<WFE_TFeedback> iFeedbackItemsUm = Collections.unmodifiableSet(iFeedbackItems);
  /**
   * Two-way mapping between a pin and its feedback, filled by addFeedback and used by
   * getPinFeedback and removeFeedback.
   */
  private HashMap<WFE_IPin, WFE_TFeedback> iPinFeedback = new HashMap<WFE_IPin, WFE_TFeedback>();
  private HashMap<WFE_TFeedback, WFE_IPin> iFeedbackPin = new HashMap<WFE_TFeedback, WFE_IPin>();

  /**
   * Token bookkeeping. Each token maps to one pin and to a set of outputs, and each output maps
   * back to one token. The unmodifiable views share their backing sets.
   */
  private HashSet<WFE_TToken> mTokens = new HashSet<WFE_TToken>();
  private Set<WFE_TToken> mTokensUm = Collections.unmodifiableSet(mTokens);
  private HashSet<WFE_IOutput> mOutputs = new HashSet<WFE_IOutput>();
  private Set<WFE_IOutput> mOutputsUm = Collections.unmodifiableSet(mOutputs);
  private HashMap<WFE_TToken, HashSet<WFE_IOutput>> mTokenOutputs = new HashMap<WFE_TToken, HashSet<WFE_IOutput>>();
  private HashMap<WFE_IOutput, WFE_TToken> mOutputToken = new HashMap<WFE_IOutput, WFE_TToken>();
  /**
   * Per-pin token sets are created in notifyPinAdded; addToken adds a token to a pin's set only
   * when that set exists.
   */
  private HashMap<WFE_IPin, HashSet<WFE_TToken>> mPinTokens = new HashMap<WFE_IPin, HashSet<WFE_TToken>>();
  private HashMap<WFE_TToken, WFE_IPin> mTokenPin = new HashMap<WFE_TToken, WFE_IPin>();
  /**
   * Outputs selected through setSelectedOutputs; removing a token or output also removes its
   * outputs from this set.
   */
  private HashSet<WFE_IOutput> mSelectedOutputs = new HashSet<WFE_IOutput>();
  private HashSet<WFE_TToken> mHighlightedTokens = new HashSet<WFE_TToken>();
  private HashSet<WFE_TOperation> iOperations = new HashSet<WFE_TOperation>();
  private Set<WFE_TOperation> iOperationsUm = Collections.unmodifiableSet(iOperations);

  /**
   * Defaults ensure getPrivileges and getViewOptions never return null, since the setters also
   * replace null with a default.
   */
  private WFE_IPrivileges iPrivileges = new WFE_TDefaultPrivileges();
  private WFE_IViewOptions iViewOptions = new WFE_TDefaultViewOptions();
  /**
   * Pins of each node in the order they were added, kept by notifyNodeAdded, notifyPinAdded and
   * the detach overrides.
   */
  private Hashtable<WFE_INode, ArrayList<WFE_IPin>> iNodePinsEx = new Hashtable<WFE_INode, ArrayList<WFE_IPin>>();

  /**
   * Holds both TokenSceneListener and UndoableEditListener entries, told apart by the class key
   * stored with each listener.
   */
  private EventListenerList iListeners = new EventListenerList();
  private PropertyChangeSupport iPropertyChangeSupport = new PropertyChangeSupport(this);
  /**
   * Actions whose enabled state the OSL listener updates on each selection change.
   */
  private HashSet<WFE_IContextAction> iContextActions = new HashSet<WFE_IContextAction>();
  private HashSet<WFE_TStickyNote> iStickyNotes = new HashSet<WFE_TStickyNote>();
  private Set<WFE_TStickyNote> iStickyNotesUm = Collections.unmodifiableSet(iStickyNotes);

  private double iMinimumZoomFactor;
  private double iMaximumZoomFactor;

  /**
   * Sets the zoom limits as powers of the square root of two: four steps out gives (1/sqrt 2)^4 =
   * 0.25 and one step in gives sqrt 2, about 1.414.
   */
  protected WFE_IGraphPinScene() {

    final int ZOOM_CLICKS_IN = 1;
    final int ZOOM_CLICKS_OUT = 4;
    final double SQRT2 = Math.sqrt(2);

    iMinimumZoomFactor = Math.pow(1.0 / SQRT2, ZOOM_CLICKS_OUT);
    iMaximumZoomFactor = Math.pow(SQRT2, ZOOM_CLICKS_IN);

    // update context actions on selection changes
    addObjectSceneListener(new OSL(), new ObjectSceneEventType[] {ObjectSceneEventType.OBJECT_SELECTION_CHANGED});
  }

  /**
   * The event is sent even if the value did not change; PropertyChangeSupport itself skips old and
   * new values that are equal.
   */
  public void setActive(boolean aNewValue) {
    boolean lOldValue = mActive;

    mActive = aNewValue;

    firePropertyChange(WFE_IGraphPinScene.PROPNAME_ACTIVE, lOldValue, aNewValue);
  }

  public boolean isActive() {
    return mActive;
  }

  /**
   * A null argument is replaced by fresh default privileges. The subclass hook runs before
   * property listeners are notified.
   */
  public void setPrivileges(WFE_IPrivileges aPrivileges) {
    if (aPrivileges == null) {
      aPrivileges = new WFE_TDefaultPrivileges();
    }
    WFE_IPrivileges lOldValue = iPrivileges;
    iPrivileges = aPrivileges;

    notifyPrivilegesChanged(lOldValue, aPrivileges);

    firePropertyChange(WFE_IGraphPinScene.PROPNAME_PRIVILEGES, lOldValue, aPrivileges);
  }

  public WFE_IPrivileges getPrivileges() {
    return iPrivileges;
  }

  /**
   * Same pattern as setPrivileges: null becomes fresh default view options, then the hook runs,
   * then the property event is fired.
   */
  public void setViewOptions(WFE_IViewOptions aViewOptions) {
    if (aViewOptions == null) {
      aViewOptions = new WFE_TDefaultViewOptions();
    }
    WFE_IViewOptions lOldValue = iViewOptions;
    iViewOptions = aViewOptions;

    notifyViewOptionsChanged(lOldValue, aViewOptions);

    firePropertyChange(WFE_IGraphPinScene.PROPNAME_VIEW_OPTIONS, lOldValue, aViewOptions);
  }

  public WFE_IViewOptions getViewOptions() {
    return iViewOptions;
  }

  /**
   * The subclass builds the widget first; the feedback is then recorded in both maps and
   * registered with the scene so that findWidget can locate it.
   */
  public Widget addFeedback(WFE_IPin aPin, WFE_TFeedback aFeedback) {
    assert ((aPin != null) && (aFeedback != null));

    Widget lWidget = attachFeedbackWidget(aPin, aFeedback);
    iFeedbackItems.add(aFeedback);
    iPinFeedback.put(aPin, aFeedback);
    iFeedbackPin.put(aFeedback, aPin);

    addObject(aFeedback, lWidget);

    notifyFeedbackAdded(aPin, aFeedback, lWidget);

    return lWidget;
  }

  /**
   * Removes the feedback's tokens first, which also drops their outputs, then clears the pin and
   * node links, and finally removes the widget. The feedback must be in the scene, as the
   * assertion states.
   */
  public void removeFeedback(WFE_TFeedback aFeedback) {
    assert ((aFeedback != null) && iFeedbackItems.contains(aFeedback));

    WFE_TToken[] lFeedbackTokens = aFeedback.getTokens();
    for (WFE_TToken aFeedbackToken : lFeedbackTokens) {
      removeToken(aFeedbackToken);
    }
    // The pin entry is set to null rather than removed, so getPinFeedback returns null for that
    // pin afterwards.
    WFE_IPin lPin = iFeedbackPin.remove(aFeedback);
    iPinFeedback.put(lPin, null);
    iFeedbackItems.remove(aFeedback);
    lPin.setFeedback(null);
    WFE_INode lNode = getPinNode(lPin);
    if (lNode != null) {
      lNode.setFeedback(null);
    }

    // The widget is looked up before removeObject, because removing the object drops the scene's
    // object-to-widget mapping.
    Widget lWidget = findWidget(aFeedback);
    this.detachFeedbackWidget(aFeedback, lWidget);
    removeObject(aFeedback);
  }

  public Collection<WFE_TFeedback> getFeedbackItems() {
    return iFeedbackItemsUm;
  }

  public WFE_TFeedback getPinFeedback(WFE_IPin aPin) {
    return iPinFeedback.get(aPin);
  }

  /**
   * The operation is recorded so that isOperation can later tell it apart, for example to leave it
   * out of calculateMinimumBounds.
   */
  public Widget addOperation(WFE_TOperation aOperation) {
    assert (aOperation != null);

    Widget lWidget = attachOperationWidget(aOperation);
    iOperations.add(aOperation);

    addObject(aOperation, lWidget);

    notifyOperationAdded(aOperation, lWidget);

    return lWidget;
  }

  /**
   * Finds the widget, asks the subclass to detach it, then unregisters the object from the scene.
   */
  public void removeOperation(WFE_TOperation aOperation) {
    assert (aOperation != null);

    iOperations.remove(aOperation);

    Widget lWidget = findWidget(aOperation);
    this.detachOperationWidget(aOperation, lWidget);
    removeObject(aOperation);
  }

  public Collection<WFE_TOperation> getOperations() {
    return iOperationsUm;
  }

  public boolean isOperation(Object aObject) {
    return iOperations.contains(aObject);
  }

  /**
   * A token belongs to exactly one pin; the assertions reject null arguments and a token added
   * twice. No widget is created here, so the result is null.
   */
  final public Widget addToken(WFE_IPin aPin, WFE_TToken aToken) {
    assert ((aPin != null) && (aToken != null)) : "Null parameter";
    assert !mTokens.contains(aToken) : "Token (" + aToken + ") already added";

    mTokens.add(aToken);

    // The pin's set exists only if notifyPinAdded ran for the pin, so the pin should be added to
    // the scene first.
    HashSet<WFE_TToken> lPinTokens = mPinTokens.get(aPin);
    if (lPinTokens != null) {
      lPinTokens.add(aToken);
    }

    mTokenPin.put(aToken, aPin);
    // Gives the token an empty output set, which addOutput requires.
    mTokenOutputs.put(aToken, new HashSet<WFE_IOutput>());

    notifyTokenAdded(aPin, aToken);

    return null;
  }

  /**
   * Removes the token from every map, together with all its outputs, including any of them that
   * are selected.
   */
  final public void removeToken(WFE_TToken aToken) {
    assert ((aToken != null) && mTokens.contains(aToken));

    mTokens.remove(aToken);

    WFE_IPin lPin = mTokenPin.remove(aToken);
    // Expects the pin's token set from notifyPinAdded to still be present.
    mPinTokens.get(lPin).remove(aToken);
    HashSet<WFE_IOutput> lTokenOutputs = mTokenOutputs.remove(aToken);
    if (lTokenOutputs != null) {
      for (WFE_IOutput lOutput : lTokenOutputs) {
        mOutputs.remove(lOutput);
        mOutputToken.remove(lOutput);
        mSelectedOutputs.remove(lOutput);
      }
    }
  }

  public Collection<WFE_TToken> getTokens() {
    return mTokensUm;
  }

  /**
   * Linear search by ID that returns the first match, or null if no token has that ID; a null aID
   * would throw NullPointerException at the first token.
   */
  public WFE_TToken getToken(String aID) {
    for (WFE_TToken lToken : mTokens) {
      if (lToken.getID().equals(aID)) {
        return lToken;
      }
    }
    return null;
  }

  public WFE_IPin getTokenPin(WFE_TToken aToken) {
    return mTokenPin.get(aToken);
  }

  /**
   * Returns null both for a null pin and for a pin with no token set; otherwise it returns a
   * read-only live view.
   */
  final public Collection<WFE_TToken> getPinTokens(WFE_IPin aPin) {
    if (aPin == null) {
      return null;
    }

    HashSet<WFE_TToken> lPinTokens = mPinTokens.get(aPin);
    if (lPinTokens == null) {
      return null;
    }

    return Collections.unmodifiableCollection(lPinTokens);
  }

  /**
   * The token must have been added first: its output set, created by addToken, is fetched
   * directly.
   */
  final public Widget addOutput(WFE_TToken aToken, WFE_IOutput aOutput) {
    assert ((aToken != null) && (aOutput != null)) : "Null parameter";
    assert !mOutputs.contains(aOutput) : "Item (" + aOutput + ") already added";

    mOutputs.add(aOutput);
    mTokenOutputs.get(aToken).add(aOutput);
    mOutputToken.put(aOutput, aToken);

    notifyOutputAdded(aToken, aOutput);

    return null;
  }

  /**
   * The output's token set is checked for null because the token may have been removed already.
   */
  final public void removeOutput(WFE_IOutput aOutput) {
    assert ((aOutput != null) && mOutputs.contains(aOutput));

    mOutputs.remove(aOutput);

    WFE_TToken lToken = mOutputToken.remove(aOutput);
    HashSet<WFE_IOutput> lTokenOutputs = mTokenOutputs.get(lToken);
    if (lTokenOutputs != null) {
      lTokenOutputs.remove(aOutput);
    }
  }

  public Collection<WFE_IOutput> getOutputs() {
    return mOutputsUm;
  }

  final public WFE_TToken getOutputToken(WFE_IOutput aOutput) {
    return mOutputToken.get(aOutput);
  }

  /**
   * Same contract as getPinTokens: null for an unknown or null token, otherwise a read-only live
   * view.
   */
  final public Collection<WFE_IOutput> getTokenOutputs(WFE_TToken aToken) {
    if (aToken == null) {
      return null;
    }

    HashSet<WFE_IOutput> lTokenOutputs = mTokenOutputs.get(aToken);
    if (lTokenOutputs == null) {
      return null;
    }

    return Collections.unmodifiableCollection(lTokenOutputs);
  }

  /**
   * For a known node this returns the stored list itself, so callers can see later changes; an
   * unknown node gets a new empty list.
   */
  public Collection<WFE_IPin> getNodePinsEx(WFE_INode aNode) {
    ArrayList<WFE_IPin> lPins = null;
    if (iNodePinsEx.containsKey(aNode)) {
      lPins = iNodePinsEx.get(aNode);
    }
    else {
      lPins = new ArrayList<WFE_IPin>(0);
    }
    return lPins;
  }

  /**
   * Computes the difference with the current selection, so setSelected is called only on outputs
   * whose state really changes.
   */
  public void setSelectedOutputs(Set<WFE_IOutput> aSelOutputs) {
    final Set<WFE_IOutput> lPreSelection = new HashSet<WFE_IOutput>(mSelectedOutputs);
    for (Iterator<WFE_IOutput> i = mSelectedOutputs.iterator(); i.hasNext();) {
      WFE_IOutput lOutput = i.next();
      if (!aSelOutputs.contains(lOutput)) {
        i.remove();
        lOutput.setSelected(false);
      }
    }
    for (WFE_IOutput lSelOutput : aSelOutputs) {
      if (!mSelectedOutputs.contains(lSelOutput)) {
        mSelectedOutputs.add(lSelOutput);
        lSelOutput.setSelected(true);
      }
    }
    // EventListenerList stores class and listener pairs; walking back in steps of two notifies the
    // most recently added listener first. Listeners receive a copy of the old set and the live
    // current set.
    Object[] o = iListeners.getListenerList();
    for (int i = o.length-2; i >= 0; i -= 2) {
      if (o[i] == TokenSceneListener.class) {
        ((TokenSceneListener) o[i+1]).selectionChanged(lPreSelection, mSelectedOutputs);
      }
    }
  }

  public Set<WFE_IOutput> getSelectedOutputs() {
    return mSelectedOutputs;
  }

  /**
   * Stores the given set itself rather than a copy; listeners get a snapshot of the previous set
   * and the new set.
   */
  public void setHighlightedTokens(HashSet<WFE_TToken> aHighlightedTokens) {
    final Set<WFE_TToken> lPreHighlighting = new HashSet<WFE_TToken>(mHighlightedTokens);
    mHighlightedTokens = aHighlightedTokens;
    Object[] o = iListeners.getListenerList();
    for (int i = o.length-2; i >= 0; i -= 2) {
      if (o[i] == TokenSceneListener.class) {
        ((TokenSceneListener) o[i+1]).highlightingChanged(lPreHighlighting, mHighlightedTokens);
      }
    }
  }

  public Set<WFE_TToken> getHighlightedTokens() {
    return mHighlightedTokens;
  }

  /**
   * Registered actions are re-evaluated by OSL at the next selection change, not at once.
   */
  public void addContextAction(WFE_IContextAction aAction) {
    iContextActions.add(aAction);
  }

  public boolean removeContextAction(WFE_IContextAction aAction) {
    return iContextActions.remove(aAction);
  }

  /**
   * Unions the rectangles of all attached, visible object widgets except operations. Each
   * rectangle is the widget location shifted by its bounds origin: location (100,50) with bounds
   * (-5,-5,40,20) gives (95,45,40,20). With no such widget the result is an empty rectangle at
   * (0,0).
   */
  public Rectangle calculateMinimumBounds() {
    Rectangle lBounds = null;
    Set<?> lWidgets = getObjects();
    for (Object lObj : lWidgets) {
      if (isOperation(lObj)) {
        continue;
      }

      Widget lWidget = findWidget(lObj);
      if (lWidget != null) {
        if (lWidget.getParentWidget() != null) {
          if (lWidget.isVisible()) {
            Point lPos = lWidget.getLocation();
            Rectangle lSize = lWidget.getBounds();
            if ((lPos != null) && (lSize != null)) {
              lPos.x += lSize.x;
              lPos.y += lSize.y;
              Rectangle lWidgetMin = new Rectangle(lPos, lSize.getSize());
              if (lBounds == null) {
                lBounds = lWidgetMin;
              }
              else {
                lBounds.add(lWidgetMin);
              }
            }
          }
        }
      }
    }
    if (lBounds == null) {
      lBounds = new Rectangle();
    }
    return lBounds;
  }

  /**
   * Unions scene-space bounds of the given nodes' attached, visible widgets, skipping objects that
   * are not nodes of this scene. Returns an empty rectangle at (0,0) if none qualify.
   */
  public Rectangle calculateNodeBounds(Collection<? extends WFE_INode> aNodes) {
    Rectangle lOverallBounds = null;
    for (WFE_INode lNode : aNodes) {
      if (!isNode(lNode)) {
        continue;
      }
      
      Widget lWidget = findWidget(lNode);
      if (lWidget != null) {
        if (lWidget.getParentWidget() != null) {
          if (lWidget.isVisible()) {
            Rectangle lBounds = lWidget.getBounds();
            if (lBounds == null) continue;
            Rectangle lWidgetMin = lWidget.convertLocalToScene(lBounds);
            if (lOverallBounds == null) {
              // A copy is used so that later add calls do not change the rectangle returned by
              // convertLocalToScene.
              lOverallBounds = new Rectangle(lWidgetMin);
            }
            else {
              lOverallBounds.add(lWidgetMin);
            }
          }
        }
      }
    }
    if (lOverallBounds == null) {
      lOverallBounds = new Rectangle();
    }
    return lOverallBounds;
  }

  public void setZoomFactorEx(double aNewZoomFactor) {
    setZoomFactorEx(aNewZoomFactor, true);
  }

  /**
   * With aUseDeviceDependedFactor the factor is clamped to the configured limits: with the
   * constructor defaults, 3.0 becomes about 1.414 and 0.1 becomes 0.25. With false, the value is
   * applied as given.
   */
  public void setZoomFactorEx(double aNewZoomFactor, boolean aUseDeviceDependedFactor) {
    double lNewZoomFactor = aNewZoomFactor;
    if (aUseDeviceDependedFactor) {
      lNewZoomFactor = Math.min(iMaximumZoomFactor, Math.max(iMinimumZoomFactor, aNewZoomFactor));
    }

    double lOldZoomFactor = getZoomFactor();
    setZoomFactor(lNewZoomFactor);
    // The comparison uses the requested factor, not the clamped one.
    if (lOldZoomFactor < aNewZoomFactor) {
      validate();
    }

    // Listeners receive the factor that was actually applied.
    firePropertyChange("zoomFactor", lOldZoomFactor, lNewZoomFactor);
  }

  /**
   * No check is made against the maximum; the value is used as given by the next clamping
   * setZoomFactorEx call.
   */
  public void setMinimumZoomFactor(double aMinimumZoomFactor) {
    iMinimumZoomFactor = aMinimumZoomFactor;
  }

  public double getMinimumZoomFactor() {
    return iMinimumZoomFactor;
  }

  public void setMaximumZoomFactor(double aMaximumZoomFactor) {
    iMaximumZoomFactor = aMaximumZoomFactor;
  }

  public double getMaximumZoomFactor() {
    return iMaximumZoomFactor;
  }

  /**
   * Scrolls so that the scene point sits in the middle of the visible area. For example, a view
   * point of (500,400) with an 200x100 visible area requests the rectangle (400,350,200,100). Does
   * nothing if the scene has no view yet.
   */
  public void centerOn(Point aCenter) {
    JComponent lView = getView();
    if (lView != null) {
      Point lNewLocation = convertSceneToView(aCenter);
      Rectangle lRect = lView.getVisibleRect();
      lView.scrollRectToVisible(new Rectangle(lNewLocation.x - lRect.width / 2, lNewLocation.y - lRect.height / 2, lRect.width, lRect.height));
    }
  }

  /**
   * Returns two entries: index 0 is the other node whose widget centre is nearest horizontally,
   * and index 1 is the nearest vertically, by absolute coordinate difference. On a tie the first
   * node found is kept. An entry stays null if no other visible node exists.
   */
  public WFE_INode[] getClosestNodesTo(WFE_INode aNode) {
    WFE_INode[] lNodes = new WFE_INode[2];
    Widget lWidget = findWidget(aNode);
    // The given node's widget must exist, be attached and be visible; otherwise
    // IllegalArgumentException is thrown with the node's text.
    if (lWidget == null) {
      throw new IllegalArgumentException(aNode.toString());
    }
    else if ((lWidget.getParentWidget() == null) || (!lWidget.isVisible())) {
        throw new IllegalArgumentException(aNode.toString());
    }

    Point lPos = GeomUtil.center(lWidget.convertLocalToScene(lWidget.getBounds()));
    int lMinDeltaX = Integer.MAX_VALUE;
    int lMinDeltaY = Integer.MAX_VALUE;
    for (WFE_INode lOtherNode : getNodes()) {
      if (aNode != lOtherNode) {
        lWidget = findWidget(lOtherNode);
        if (lWidget != null) {
          if (lWidget.getParentWidget() != null) {
            if (lWidget.isVisible()) {
              Point lOtherPos = GeomUtil.center(lWidget.convertLocalToScene(lWidget.getBounds()));
              int lNewDelta = Math.abs(lPos.x - lOtherPos.x);
              if (lNewDelta < lMinDeltaX) {
                lMinDeltaX = lNewDelta;
                lNodes[0] = lOtherNode;
              }
              lNewDelta = Math.abs(lPos.y - lOtherPos.y);
              if (lNewDelta < lMinDeltaY) {
                lMinDeltaY = lNewDelta;
                lNodes[1] = lOtherNode;
              }
            }
          }
        }
      }
    }
    return lNodes;
  }

  /**
   * Only the named-property form is offered, so listeners must subscribe to a specific name such
   * as PROPNAME_ACTIVE or "zoomFactor".
   */
  public void addPropertyChangeListener(String aPropertyName, PropertyChangeListener aPropertyChangeListener) {
    iPropertyChangeSupport.addPropertyChangeListener(aPropertyName, aPropertyChangeListener);
  }

  public void removePropertyChangeListener(String aPropertyName, PropertyChangeListener aPropertyChangeListener) {
    iPropertyChangeSupport.removePropertyChangeListener(aPropertyName, aPropertyChangeListener);
  }

  /**
   * Token listeners share iListeners with undo listeners and are called from setSelectedOutputs
   * and setHighlightedTokens.
   */
  public void addTokenSceneListener(TokenSceneListener listener) {
    iListeners.add(TokenSceneListener.class, listener);
  }

  public void addUndoableEditListener(UndoableEditListener listener) {
    iListeners.add(UndoableEditListener.class, listener);
  }

  public void removeUndoableEditListener(UndoableEditListener listener) {
    iListeners.remove(UndoableEditListener.class, listener);
  }

  /**
   * Does nothing here; subclasses may override it.
   */
  public void updateScrollbars() {};

  /**
   * Same sequence as addOperation: build the widget through the subclass, record the note,
   * register it with the scene, then call the hook.
   */
  public Widget addStickyNote(WFE_TStickyNote aStickyNote) {
    assert (aStickyNote != null);

    Widget lWidget = attachStickyNoteWidget(aStickyNote);
    iStickyNotes.add(aStickyNote);

    addObject(aStickyNote, lWidget);

    notifyStickyNoteAdded(aStickyNote, lWidget);

    return lWidget;
  }

  /**
   * The widget is looked up before removeObject, which would otherwise drop the mapping.
   */
  public void removeStickyNote(WFE_TStickyNote aStickyNote) {
    assert (aStickyNote != null);

    iStickyNotes.remove(aStickyNote);

    Widget lWidget = findWidget(aStickyNote);
    this.detachStickyNoteWidget(aStickyNote, lWidget);
    removeObject(aStickyNote);
  }

  public Collection<WFE_TStickyNote> getStickyNotes() {
    return iStickyNotesUm;
  }

  public boolean isStickyNote(Object aObject) {
    return iStickyNotes.contains(aObject);
  }

  protected void firePropertyChange(String aPropertyName, Object aOldValue, Object aNewValue) {
    iPropertyChangeSupport.firePropertyChange(aPropertyName, aOldValue, aNewValue);
  }

  /**
   * Delivers the event to undo listeners only, most recently added first, skipping the token
   * listeners stored in the same list.
   */
  public void fireUndoableEditEvent(UndoableEditEvent aEvent) {
    Object[] o = iListeners.getListenerList();
    for (int i = o.length-2; i >= 0; i -= 2) {
      if (o[i] == UndoableEditListener.class) {
        ((UndoableEditListener) o[i+1]).undoableEditHappened(aEvent);
      }
    }
  }

  /**
   * Empty hooks called after the matching add or set step; subclasses override them to react.
   */
  protected void notifyPrivilegesChanged(WFE_IPrivileges aOldPrivileges, WFE_IPrivileges aNewPrivileges) {}

  protected void notifyViewOptionsChanged(WFE_IViewOptions aOldValue, WFE_IViewOptions aNewValue) {}

  protected void notifyFeedbackAdded(WFE_IPin aPin, WFE_TFeedback aFeedback, Widget aWidget) {}

  protected void notifyTokenAdded(WFE_IPin aPin, WFE_TToken aToken) {}

  protected void notifyOperationAdded(WFE_TOperation aOperation, Widget aWidget) {}

  protected void notifyOutputAdded(WFE_TToken aToken, WFE_IOutput aOutput) {}

  protected void notifyStickyNoteAdded(WFE_TStickyNote aStickyNote, Widget aWidget) {}

  /**
   * Starts each node's pin list with room for four pins; the list grows as notifyPinAdded adds
   * more.
   */
  @Override
  protected void notifyNodeAdded(WFE_INode aNode, Widget aWidget) {
    iNodePinsEx.put(aNode, new ArrayList<WFE_IPin>(4));
  }

  /**
   * The node must have passed through notifyNodeAdded, or its list is missing and the get call
   * throws NullPointerException. The pin also gets its empty token set here, which addToken and
   * removeToken use.
   */
  @Override
  protected void notifyPinAdded(WFE_INode aNode, WFE_IPin aPin, Widget aWidget) {
    iNodePinsEx.get(aNode).add(aPin);

    mPinTokens.put(aPin, new HashSet<WFE_TToken>());
  }

  /**
   * Drops the node's pin list once the base scene has detached its widget.
   */
  @Override
  protected void detachNodeWidget(WFE_INode aNode, Widget aWidget) {
    super.detachNodeWidget(aNode, aWidget);

    iNodePinsEx.remove(aNode);
  }

  /**
   * A pin is added to only one node's list, so the search stops at the first list from which it is
   * removed.
   */
  @Override
  protected void detachPinWidget(WFE_IPin aPin, Widget aWidget) {
    super.detachPinWidget(aPin, aWidget);

    Enumeration<ArrayList<WFE_IPin>> lElements = iNodePinsEx.elements();
    boolean lFound = false;
    while (lElements.hasMoreElements() && !lFound) {
      ArrayList<WFE_IPin> lPins = lElements.nextElement();
      lFound = lPins.remove(aPin);
    }
  }

  /**
   * Subclasses create and attach the widget; the returned widget is registered with addObject by
   * the caller.
   */
  protected abstract Widget attachFeedbackWidget(WFE_IPin aPin, WFE_TFeedback aFeedback);

  protected abstract Widget attachOperationWidget(WFE_TOperation aOperation);

  protected abstract Widget attachStickyNoteWidget(WFE_TStickyNote aStickyNote);

  /**
   * The default detach methods just unhook a non-null widget from its parent; subclasses can
   * override them to do more.
   */
  protected void detachOperationWidget(WFE_TOperation aOperation, Widget aWidget) {
    if (aWidget != null) {
      aWidget.removeFromParent();
    }
  }

  protected void detachFeedbackWidget(WFE_TFeedback aFeedback, Widget aWidget) {
    if (aWidget != null) {
      aWidget.removeFromParent();
    }
  }

  protected void detachStickyNoteWidget(WFE_TStickyNote aStickyNote, Widget aWidget) {
    if (aWidget != null) {
      aWidget.removeFromParent();
    }
  }

}
