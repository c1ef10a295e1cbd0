/*
 * Extends the NetBeans Visual Library pin scene with bookkeeping for feedback items, tokens and
 * their outputs, operations and sticky notes, and keeps a per-node list of pins. Feedback,
 * operations and sticky notes get widgets from abstract attach methods and are registered as scene
 * objects. Tokens and outputs live only in maps and reach subclasses through empty notify hooks. A
 * pin must be added through the base scene before tokens go on it, and a token must be added
 * before its outputs. Selection changes enable or disable registered context actions, and the
 * other state changes go to property, token-scene or undo listeners.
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

/**
 * represents a scene containing nodes related to pins going through arrows. Abstract class is oblivious of underlying
 * widgets. This class itself is a model which should, together with node factory and pin factory, supply all necessary
 * widgets itself. both node and connection widget will only be notified of events and for ordinary operations none of
 * the widgets have to work directly with the model.
 */
public abstract class WFE_IGraphPinScene extends GraphPinScene<WFE_INode, WFE_IEdge, WFE_IPin>{

    /**
     * Property names passed to firePropertyChange by setActive, setPrivileges and setViewOptions.
     * Listeners subscribe to them through addPropertyChangeListener.
     */
    public static final String PROPNAME_ACTIVE = "active";
    public static final String PROPNAME_PRIVILEGES = "privileges";
    public static final String PROPNAME_VIEW_OPTIONS = "viewoptions";

    //	TODO: do either with direction or with these constants
    public static final int DIRECTION_HORIZONTAL = 0;
    public static final int DIRECTION_VERTICAL = 1;

    /**
     * Changed only through setActive, and false until then.
     */
    private boolean mActive;

    /**
     * feedback
     */
    private HashSet<WFE_TFeedback> iFeedbackItems = new HashSet<WFE_TFeedback>();
    /**
     * Read-only view returned by getFeedbackItems; being a view, it shows later additions and
     * removals.
     */
    private Set<WFE_TFeedback> iFeedbackItemsUm = Collections.unmodifiableSet(iFeedbackItems);
    /**
     * Pin to feedback. removeFeedback stores null instead of removing the key, so getPinFeedback
     * returns null either way. A second feedback for the same pin overwrites the entry.
     */
    private HashMap<WFE_IPin, WFE_TFeedback> iPinFeedback = new HashMap<WFE_IPin, WFE_TFeedback>();
    /**
     * Reverse of iPinFeedback; removeFeedback uses it to find the pin of a feedback.
     */
    private HashMap<WFE_TFeedback, WFE_IPin> iFeedbackPin = new HashMap<WFE_TFeedback, WFE_IPin>();
    /**
     * maintained items
     */
    private HashSet<WFE_TToken> mTokens = new HashSet<WFE_TToken>();
    /**
     * Read-only view returned by getTokens; it tracks mTokens as it changes.
     */
    private Set<WFE_TToken> mTokensUm = Collections.unmodifiableSet(mTokens);
    private HashSet<WFE_IOutput> mOutputs = new HashSet<WFE_IOutput>();
    private Set<WFE_IOutput> mOutputsUm = Collections.unmodifiableSet(mOutputs);
    /**
     * Each added token gets its own output set, created empty by addToken. addOutput reads this
     * set with get, so the token must already have been added here.
     */
    private HashMap<WFE_TToken, HashSet<WFE_IOutput>> mTokenOutputs = new HashMap<WFE_TToken, HashSet<WFE_IOutput>>();
    /**
     * Output to owning token; kept in step with mTokenOutputs by addOutput, removeOutput and
     * removeToken.
     */
    private HashMap<WFE_IOutput, WFE_TToken> mOutputToken = new HashMap<WFE_IOutput, WFE_TToken>();
    /**
     * Pin to its tokens. notifyPinAdded creates an empty set for each pin the base scene adds, and
     * addToken and removeToken depend on that set.
     */
    private HashMap<WFE_IPin, HashSet<WFE_TToken>> mPinTokens = new HashMap<WFE_IPin, HashSet<WFE_TToken>>();
    /**
     * Token to the pin it was added on; removeToken uses it to reach the pin's token set.
     */
    private HashMap<WFE_TToken, WFE_IPin> mTokenPin = new HashMap<WFE_TToken, WFE_IPin>();
    /**
     * Current output selection, changed by setSelectedOutputs. getSelectedOutputs returns this
     * same set, not a copy.
     */
    private HashSet<WFE_IOutput> mSelectedOutputs = new HashSet<WFE_IOutput>();
    /**
     * Replaced wholesale by setHighlightedTokens, which stores the caller's set itself.
     */
    private HashSet<WFE_TToken> mHighlightedTokens = new HashSet<WFE_TToken>();

    /**
     * operations shown in the scene
     */
    private HashSet<WFE_TOperation> iOperations = new HashSet<WFE_TOperation>();
    /**
     * Read-only view returned by getOperations.
     */
    private Set<WFE_TOperation> iOperationsUm = Collections.unmodifiableSet(iOperations);

    /**
     * privileges
     */
    private WFE_IPrivileges iPrivileges = new WFE_TDefaultPrivileges();

    /**
     * view options
     */
    private WFE_IViewOptions iViewOptions = new WFE_TDefaultViewOptions();

    /**
     * The same as hosted pins <code>HashMap</code>, but with list of pins instead of set of pin widgets.
     */
    private Hashtable<WFE_INode, ArrayList<WFE_IPin>> iNodePinsEx = new Hashtable<WFE_INode, ArrayList<WFE_IPin>>();

    /**
     * Holds both TokenSceneListener and UndoableEditListener registrations as class/listener
     * pairs; each fire loop picks out entries of its own class.
     */
    private EventListenerList iListeners = new EventListenerList();

    /**
     * Events are fired with the scene itself as source.
     */
    private PropertyChangeSupport iPropertyChangeSupport = new PropertyChangeSupport(this);

    /**
     * Enabled or disabled by OSL whenever the scene selection changes.
     */
    private HashSet<WFE_IContextAction> iContextActions = new HashSet<WFE_IContextAction>();

    private HashSet<WFE_TStickyNote> iStickyNotes = new HashSet<WFE_TStickyNote>();
    /**
     * Read-only view returned by getStickyNotes.
     */
    private Set<WFE_TStickyNote> iStickyNotesUm = Collections.unmodifiableSet(iStickyNotes);


    /**
     * Bounds used when setZoomFactorEx clamps. The constructor sets the defaults and the setters
     * replace them without checks.
     */
    private double iMinimumZoomFactor;
    private double iMaximumZoomFactor;

    protected WFE_IGraphPinScene(){
        super();
        // The step is sqrt(2). Four steps out give a minimum of (1/sqrt(2))^4 = 0.25, and one step
        // in gives a maximum of sqrt(2), about 1.414.
        final int zoomInCount = 1;
        final int zoomOutCount = 4;
        final double d = Math.sqrt(2.0);
        iMinimumZoomFactor = Math.pow(1.0 / d, zoomOutCount); // zoomout 4 times as default
        iMaximumZoomFactor = Math.pow(d, zoomInCount);// zoomin 1 time as default
        // listen for selection events. context actions will be enabled/disabled based on selected elements.
        addObjectSceneListener(new OSL(), ObjectSceneEventType.OBJECT_SELECTION_CHANGED);
    }

    /**
     * sets the active state of this scene and fires a property change.
     *
     * @param inActive
     *            Controls activation/deactivation
     */
    public void setActive(boolean inActive){
        // PropertyChangeSupport drops the event when old and new values are equal and non-null, so
        // setting the same state twice notifies only once.
        boolean oldValue = mActive;
        mActive = inActive;
        firePropertyChange(PROPNAME_ACTIVE, oldValue, inActive);
    }

    public boolean isActive(){
        return mActive;
    }

    public void setPrivileges(WFE_IPrivileges privileges){
        // A null argument is replaced by a fresh default, so getPrivileges never returns null.
        if(privileges == null){
            privileges = new WFE_TDefaultPrivileges();
        }
        WFE_IPrivileges oldPrivileges = iPrivileges;
        iPrivileges = privileges;
        // The subclass hook runs before property listeners hear of the change.
        notifyPrivilegesChanged(oldPrivileges, privileges);
        firePropertyChange(PROPNAME_PRIVILEGES, oldPrivileges, privileges);
    }

    public WFE_IPrivileges getPrivileges(){
        return iPrivileges;
    }

    public void setViewOptions(WFE_IViewOptions viewOptions){
        // A null argument is replaced by a fresh default, so getViewOptions never returns null.
        if(viewOptions == null){
            viewOptions = new WFE_TDefaultViewOptions();
        }
        WFE_IViewOptions oldViewOptions = iViewOptions;
        iViewOptions = viewOptions;
        notifyViewOptionsChanged(oldViewOptions, viewOptions);
        firePropertyChange(PROPNAME_VIEW_OPTIONS, oldViewOptions, viewOptions);
    }

    public WFE_IViewOptions getViewOptions(){
        return iViewOptions;
    }

    /**
     * WFE_TFeedback methods
     */
    public Widget addFeedback(WFE_IPin pin, WFE_TFeedback feedback){
        // Assertions run only when enabled; otherwise null arguments pass through.
        assert pin != null && feedback != null;
        Widget widget;
        // The subclass creates the widget before any map is touched, so a failing attach leaves
        // the bookkeeping unchanged.
        widget = attachFeedbackWidget(pin, feedback);
        iFeedbackItems.add(feedback);
        iPinFeedback.put(pin, feedback);
        iFeedbackPin.put(feedback, pin);
        // Registering the object lets findWidget(feedback) find the widget again in
        // removeFeedback.
        addObject(feedback, widget);
        notifyFeedbackAdded(pin, feedback, widget);
        return widget;
    }

    public void removeFeedback(WFE_TFeedback feedback){
        // The feedback must have been added through addFeedback.
        assert feedback != null && iFeedbackItems.contains(feedback);
        // remove the tokens first
        for(WFE_TToken token : feedback.getTokens()){
            removeToken(token);
        }
        WFE_IPin pin = iFeedbackPin.remove(feedback);
        iPinFeedback.put(pin, null);
        iFeedbackItems.remove(feedback);
        // Clears back-references on the pin and on its owning node. getPinNode may return null,
        // hence the guard.
        pin.setFeedback(null);
        WFE_INode node = getPinNode(pin);
        if(node != null){
            node.setFeedback(null);
        }
        // The widget is looked up before removeObject, which drops the mapping from feedback to
        // widget.
        Widget widget = findWidget(feedback);
        detachFeedbackWidget(feedback, widget);
        removeObject(feedback);
    }

    public Collection<WFE_TFeedback> getFeedbackItems(){
        return iFeedbackItemsUm;
    }

    public WFE_TFeedback getPinFeedback(WFE_IPin pin){
        return iPinFeedback.get(pin);
    }

    /**
     * Same order as addFeedback: subclass widget, then bookkeeping, scene registration and hook.
     */
    public Widget addOperation(WFE_TOperation operation){
        assert (operation != null);
        Widget widget;
        widget = attachOperationWidget(operation);
        iOperations.add(operation);
        addObject(operation, widget);
        notifyOperationAdded(operation, widget);
        return widget;
    }

    public void removeOperation(WFE_TOperation operation){
        // Unlike removeFeedback, membership is not asserted. The default detach ignores a null
        // widget.
        assert (operation != null);
        iOperations.remove(operation);
        // Looked up before removeObject, which would otherwise lose the widget.
        Widget widget = findWidget(operation);
        detachOperationWidget(operation, widget);
        removeObject(operation);
    }

    public Collection<WFE_TOperation> getOperations(){
        return iOperationsUm;
    }

    /**
     * Checks if the input object is WFE_TOperation
     */
    public boolean isOperation(Object object){
        // Membership test in iOperations; calculateMinimumBounds uses it to skip operation
        // widgets.
        return iOperations.contains(object);
    }

    /**
     * WFE_TToken methods
     */
    public final Widget addToken(WFE_IPin pin, WFE_TToken token){
        // Tokens get no widget and are not registered as scene objects, so findWidget(token) finds
        // nothing and the return value is always null.
        assert pin != null && token != null : "Null parameter";
        // Duplicate tokens are rejected only when assertions are enabled.
        assert !mTokens.contains(token) : "Token (" + token + ") already added";
        mTokens.add(token);
        Collection<WFE_TToken> pinTokens = mPinTokens.get(pin);
        // A pin the scene never added has no set here. The token is then tracked but not listed by
        // getPinTokens for that pin.
        if(pinTokens != null)
            pinTokens.add(token);
        mTokenPin.put(token, pin);
        // A fresh empty output set, ready for addOutput.
        mTokenOutputs.put(token, new HashSet());
        notifyTokenAdded(pin, token);
        return null;
    }

    public final void removeToken(WFE_TToken token){
        assert token != null && mTokens.contains(token);
        // The token's outputs are removed from mOutputs and mOutputToken. mSelectedOutputs is left
        // as it is.
        mTokens.remove(token);
        WFE_IPin pin = mTokenPin.remove(token);
        Collection<WFE_TToken> l = mPinTokens.get(pin);
        // Relies on the pin's set created in notifyPinAdded.
        l.remove(token);
        HashSet<WFE_IOutput> outputs = mTokenOutputs.remove(token);
        if(outputs != null){
            for(WFE_IOutput output : outputs){
                mOutputs.remove(output);
                mOutputToken.remove(output);
            }
        }
    }

    public Collection<WFE_TToken> getTokens(){
        return mTokensUm;
    }

    public WFE_TToken getToken(String inID){
        // A linear scan that returns the first token whose ID equals inID, or null. Each token's
        // getID() must be non-null. With duplicate IDs, HashSet order decides which token is
        // returned.
        for(WFE_TToken token : mTokens){
            if(token.getID().equals(inID)){
                return token;
            }
        }
        return null;
    }

    public WFE_IPin getTokenPin(WFE_TToken token){
        return mTokenPin.get(token);
    }

    public final Collection<WFE_TToken> getPinTokens(WFE_IPin pin){
        // Returns null for a null pin or a pin without a token set. Otherwise it returns a
        // read-only view of the live set.
        if(pin == null){
            return null;
        }
        HashSet<WFE_TToken> s = mPinTokens.get(pin);
        if(s == null){
            return null;
        }
        return Collections.unmodifiableCollection(s);

    }

    /**
     * WFE_IOutput methods
     */
    public final Widget addOutput(WFE_TToken token, WFE_IOutput output){
        // The token must already be added, since mTokenOutputs.get(token) is used without a check.
        assert token != null && output != null : "Null parameter";
        assert !mOutputs.contains(output) : "Item (" + output + ") already added";
        mOutputs.add(output);
        mTokenOutputs.get(token).add(output);
        mOutputToken.put(output, token);
        notifyOutputAdded(token, output);
        // Outputs, like tokens, get no widget here, so the return value is always null.
        return null;
    }

    public final void removeOutput(WFE_IOutput output){
        assert output != null && mOutputs.contains(output);
        mOutputs.remove(output);
        WFE_TToken token = mOutputToken.remove(output);
        // The token's set may be absent, and the guard skips it then.
        HashSet<WFE_IOutput> outputs = mTokenOutputs.get(token);
        if(outputs != null){
            outputs.remove(output);
        }
    }

    public Collection<WFE_IOutput> getOutputs(){
        return mOutputsUm;
    }

    public final WFE_TToken getOutputToken(WFE_IOutput output){
        return mOutputToken.get(output);
    }

    public final Collection<WFE_IOutput> getTokenOutputs(WFE_TToken token){
        // Returns null for a null or unknown token. Otherwise it returns a read-only view of that
        // token's live output set.
        if(token == null){
            return null;
        }
        HashSet<WFE_IOutput> s = mTokenOutputs.get(token);
        if(s == null){
            return null;
        }
        return Collections.unmodifiableCollection(s);
    }

    /**
     * collects node pins (these are the pins hosted by node)
     */
    public Collection<WFE_IPin> getNodePinsEx(WFE_INode node){
        // For a known node, the method returns the internal list itself, in the order pins were
        // added, so changes made by callers alter the scene's record. An unknown node gets a new
        // empty list.
        ArrayList<WFE_IPin> nodePins;
        if(iNodePinsEx.containsKey(node)){
            nodePins = iNodePinsEx.get(node);
        }else{
            nodePins = new ArrayList<WFE_IPin>(0);
        }
        return nodePins;
    }

    /**
     * select the outputs. all other outputs will be unselected.
     *
     * @param selectedItems
     */
    public void setSelectedOutputs(Set<WFE_IOutput> selectedItems){
        // A snapshot of the previous selection for listeners, taken before mSelectedOutputs
        // changes.
        HashSet<WFE_IOutput> oldSelectedItems = new HashSet<WFE_IOutput>(mSelectedOutputs);
        // Removal goes through the iterator so the set can be changed while it is being walked.
        // For example, old {a,b} and new {b,c} deselects a, selects c and leaves b alone, so
        // setSelected is called only on outputs that change. selectedItems must be non-null.
        for(Iterator iterator = mSelectedOutputs.iterator(); iterator.hasNext();){
            WFE_IOutput output = (WFE_IOutput) iterator.next();
            if(!selectedItems.contains(output)){
                iterator.remove();
                output.setSelected(false);
            }
        }
        // add any new selected items without clearing the contents of current selection.
        for(WFE_IOutput item : selectedItems){
            if(!mSelectedOutputs.contains(item)){
                mSelectedOutputs.add(item);
                item.setSelected(true);
            }
        }
        // fire the event saying that the selection has changed.
        Object[] listeners = iListeners.getListenerList();
        // EventListenerList stores [class, listener] pairs, so the loop moves back two at a time
        // from the last pair and later registrations are notified first. The new selection passed
        // is the live mSelectedOutputs.
        for(int i = listeners.length - 2; i >= 0; i -= 2){
            if(listeners[i] == WFE_IGraphPinScene.TokenSceneListener.class){
                WFE_IGraphPinScene.TokenSceneListener tsl = (WFE_IGraphPinScene.TokenSceneListener) listeners[i + 1];
                tsl.selectionChanged(oldSelectedItems, mSelectedOutputs);
            }
        }
    }

    public Set<WFE_IOutput> getSelectedOutputs(){
        // The live set: editing it skips the setSelected calls and listener events of
        // setSelectedOutputs.
        return mSelectedOutputs;
    }

    public void setHighlightedTokens(HashSet<WFE_TToken> inHighlightedTokens){
        HashSet<WFE_TToken> oldHighlightedTokens = new HashSet<WFE_TToken>(mHighlightedTokens);
        // Keeps the caller's set, so later changes the caller makes to it show through
        // getHighlightedTokens. No token is told of its new state; only listeners hear of the
        // change.
        mHighlightedTokens = inHighlightedTokens;

        // fire the event saying that the highlighting has changed.
        Object[] listeners = iListeners.getListenerList();
        for(int i = listeners.length - 2; i >= 0; i -= 2){
            if(listeners[i] == WFE_IGraphPinScene.TokenSceneListener.class){
                WFE_IGraphPinScene.TokenSceneListener tsl = (WFE_IGraphPinScene.TokenSceneListener) listeners[i + 1];
                tsl.highlightingChanged(oldHighlightedTokens, inHighlightedTokens);
            }
        }
    }

    public Set<WFE_TToken> getHighlightedTokens(){
        return mHighlightedTokens;
    }

    /**
     * registers context action. when scene item are selected, all context items can be enabled/disabled based on
     * whether they are relevant for selected items.
     */
    public void addContextAction(WFE_IContextAction ac){
        // A HashSet, so registering the same action twice has no extra effect. removeContextAction
        // reports whether it was present.
        iContextActions.add(ac);
    }

    public boolean removeContextAction(WFE_IContextAction ac){
        return iContextActions.remove(ac);
    }

    /**
     * calculate minimum enclosing rectangle of all visible widgets in the scene, operations excluded.
     */
    public Rectangle calculateMinimumBounds(){
        Rectangle retval = null;
        // Walks every object registered with the scene, skipping operations, widgets that are not
        // attached to a parent, hidden widgets and widgets without location or bounds.
        Collection<?> objects = getObjects();
        for(Iterator<?> it = objects.iterator(); it.hasNext();){
            Object object = it.next();
            if(isOperation(object)){
                continue;
            }
            Widget child = findWidget(object);
            if(child == null || child.getParentWidget() == null){
                continue;
            }
            if(!child.isVisible()){
                continue;
            }
            Point p = child.getLocation();
            if(p == null){
                continue;
            }
            Rectangle b = child.getBounds();
            if(b == null){
                continue;
            }
            // The widget location shifts the local bounds into parent coordinates. Location
            // (100,50) with bounds (-10,-5,20,10) gives (90,45,20,10). Only Point p is changed
            // here.
            p.x += b.x;
            p.y += b.y;
            Rectangle r = new Rectangle(p, b.getSize());
            if(retval == null){
                retval = r;
            }else{
                // Rectangle.add grows retval to the union of both rectangles.
                retval.add(r);

            }
        }
        if(retval == null){
            // With nothing measurable, the result is an empty rectangle at the origin rather than
            // null.
            retval = new Rectangle();
        }
        return retval;
    }

    public Rectangle calculateNodeBounds(Collection<? extends WFE_INode> nodes){
        Rectangle retval = null;
        Iterator<? extends WFE_INode> iterator = nodes.iterator();
        while(iterator.hasNext()){
            WFE_INode n = iterator.next();
            // Objects that are not nodes of this scene are skipped.
            if(!isNode(n)){
                continue;
            }
            Widget nodeWidget = findWidget(n);
            if(nodeWidget == null || nodeWidget.getParentWidget() == null){
                continue;
            }
            if(!nodeWidget.isVisible()){
                continue;
            }
            Rectangle b = nodeWidget.getBounds();
            if(b == null){
                continue;
            }
            // Unlike calculateMinimumBounds, the bounds are converted to full scene coordinates.
            b = nodeWidget.convertLocalToScene(b);
            if(retval == null){
                // Copied so the later add calls grow retval and not the rectangle returned for the
                // widget.
                retval = new Rectangle(b);
            }else{
                retval.add(b);

            }
        }
        if(retval == null){
            retval = new Rectangle();
        }
        return retval;
    }

    public void setZoomFactorEx(double inZoomFactor){
        // Clamps to the configured minimum and maximum by default.
        setZoomFactorEx(inZoomFactor, true);
    }

    public void setZoomFactorEx(double inZoomFactor, boolean inLimitZoomFactor){
        double zoomFactor = inZoomFactor;
        if(inLimitZoomFactor){
            // With the default limits, a request of 3.0 becomes about 1.414 and a request of 0.1
            // becomes 0.25. If the minimum exceeds the maximum, the result is always the maximum.
            zoomFactor = Math.min(iMaximumZoomFactor, Math.max(iMinimumZoomFactor, inZoomFactor));
        }
        double previousZoomFactor = getZoomFactor();
        setZoomFactor(zoomFactor);
        // Compared against the requested value rather than the clamped one, so validate runs on a
        // request to zoom in even when clamping keeps the zoom where it was.
        if(previousZoomFactor < inZoomFactor){
            validate();
        }
        // PropertyChangeSupport drops the event when the factor did not change.
        firePropertyChange("zoomFactor", previousZoomFactor, zoomFactor);
    }

    public void setMinimumZoomFactor(double inMinimum){
        iMinimumZoomFactor = inMinimum;
    }

    public double getMinimumZoomFactor(){
        return iMinimumZoomFactor;
    }

    public void setMaximumZoomFactor(double inMaximum){
        iMaximumZoomFactor = inMaximum;
    }

    public double getMaximumZoomFactor(){
        return iMaximumZoomFactor;
    }

    public void centerOn(Point inCenter){
        // Does nothing before the scene has a view.
        JComponent view = getView();
        if(view != null){
            Point center = convertSceneToView(inCenter);
            Rectangle viewBounds = view.getVisibleRect();
            // Asks for a visible-sized rectangle centred on the point, and the enclosing viewport
            // scrolls to it. A centre of (500,300) in a 400x200 view requests (300,200,400,200).
            view.scrollRectToVisible(new Rectangle(center.x - (viewBounds.width / 2), center.y
                    - (viewBounds.height / 2), viewBounds.width, viewBounds.height));
        }
    }

    public WFE_INode[] getClosestNodesTo(WFE_INode node){
        WFE_INode[] retval = new WFE_INode[2];
        Widget w = findWidget(node);
        // The reference node must have an attached, visible widget, or an IllegalArgumentException
        // is thrown.
        if((w == null) || (w.getParentWidget() == null) || !w.isVisible()){
            throw new IllegalArgumentException(node.toString());
        }
        Point nodeCenter = GeomUtil.center(w.convertLocalToScene(w.getBounds()));
        int dy_min = Integer.MAX_VALUE;
        int dx_min = Integer.MAX_VALUE;
        Collection<WFE_INode> nodes = getNodes();
        for(Iterator<WFE_INode> it = nodes.iterator(); it.hasNext();){
            WFE_INode n = it.next();
            if(node == n){
                continue;
            }
            w = findWidget(n);
            if((w == null) || (w.getParentWidget() == null) || !w.isVisible()){
                continue;
            }
            Point c = GeomUtil.center(w.convertLocalToScene(w.getBounds()));
            // Element 0 gets the node whose centre has the smallest horizontal offset and element
            // 1 the smallest vertical offset, chosen independently. With the node at (100,100), A
            // at (110,400) has dx 10 and B at (300,105) has dy 5, giving [A,B]. Ties keep the
            // first node found. An element stays null if no other visible node exists.
            int dx = Math.abs(nodeCenter.x - c.x);
            int dy = Math.abs(nodeCenter.y - c.y);
            if(dx < dx_min){
                dx_min = dx;
                retval[0] = n;
            }
            if(dy < dy_min){
                dy_min = dy;
                retval[1] = n;
            }
        }
        return retval;
    }

    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener){
        // Registers for one named property only, such as PROPNAME_ACTIVE or "zoomFactor".
        iPropertyChangeSupport.addPropertyChangeListener(propertyName, listener);
    }

    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener){
        iPropertyChangeSupport.removePropertyChangeListener(propertyName, listener);
    }

    /**
     * Receives output-selection and token-highlighting changes from setSelectedOutputs and
     * setHighlightedTokens.
     */
    public static interface TokenSceneListener extends EventListener{

        void selectionChanged(Set<WFE_IOutput> previousSelection, Set<WFE_IOutput> newSelection);

        void highlightingChanged(Set<WFE_TToken> previousHighlighting, Set<WFE_TToken> newHighlighting);
    }

    /**
     * A no-op implementation; as a non-static inner class it needs a scene instance to be created.
     */
    public class TokenSceneAdapter implements WFE_IGraphPinScene.TokenSceneListener{

        @Override
        public void selectionChanged(Set<WFE_IOutput> previousSelection, Set<WFE_IOutput> newSelection){
        }

        @Override
        public void highlightingChanged(Set<WFE_TToken> previousHighlighting, Set<WFE_TToken> newHighlighting){
        }
    }

    public void addTokenSceneListener(TokenSceneListener inListener){
        // Stored in the shared list under TokenSceneListener.class, which the two fire loops look
        // for.
        iListeners.add(TokenSceneListener.class, inListener);
    }

    public void addUndoableEditListener(UndoableEditListener l){
        iListeners.add(UndoableEditListener.class, l);
    }

    public void removeUndoableEditListener(UndoableEditListener l){
        iListeners.remove(UndoableEditListener.class, l);
    }

    /**
     * does nothing by default; subclasses may override.
     */
    public void updateScrollbars(){
    }

    /**
     * StickyNote methods
     */
    public Widget addStickyNote(WFE_TStickyNote stickyNote){
        assert stickyNote != null;
        // Same order as addOperation: subclass widget, then bookkeeping, scene registration and
        // hook.
        Widget widget = attachStickyNoteWidget(stickyNote);
        iStickyNotes.add(stickyNote);
        addObject(stickyNote, widget);
        notifyStickyNoteAdded(stickyNote, widget);
        return widget;
    }

    public void removeStickyNote(WFE_TStickyNote stickyNote){
        // Membership is not asserted; the widget is looked up before removeObject drops it.
        assert stickyNote != null;
        iStickyNotes.remove(stickyNote);
        Widget widget = findWidget(stickyNote);
        detachStickyNoteWidget(stickyNote, widget);
        removeObject(stickyNote);
    }

    public Collection<WFE_TStickyNote> getStickyNotes(){
        return iStickyNotesUm;
    }

    /**
     * Checks if the input object is WFE_TStickyNote
     */
    public boolean isStickyNote(Object object){
        return iStickyNotes.contains(object);
    }

    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue){
        // Protected so subclasses can report their own property changes through the same support.
        iPropertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }

    public void fireUndoableEditEvent(UndoableEditEvent e){
        Object[] listeners = iListeners.getListenerList();
        // The same backward walk over class/listener pairs as setSelectedOutputs, restricted to
        // undo listeners.
        for(int i = listeners.length - 2; i >= 0; i -= 2){
            if(listeners[i] == UndoableEditListener.class){
                ((UndoableEditListener) listeners[i + 1]).undoableEditHappened(e);
            }
        }
    }

    /**
     * callback methods, empty by default
     */
    protected void notifyPrivilegesChanged(WFE_IPrivileges oldPrivileges, WFE_IPrivileges privileges){
    }

    protected void notifyViewOptionsChanged(WFE_IViewOptions oldViewOptions, WFE_IViewOptions viewOptions){
    }

    /**
     * Called after the feedback is registered, so findWidget(feedback) already works inside an
     * override.
     */
    protected void notifyFeedbackAdded(WFE_IPin pin, WFE_TFeedback feedback, Widget widget){
    }

    /**
     * Called after the maps are updated and the empty output set exists.
     */
    protected void notifyTokenAdded(WFE_IPin pin, WFE_TToken token){
    }

    protected void notifyOperationAdded(WFE_TOperation operation, Widget widget){
    }

    /**
     * Called after the output is recorded in every map.
     */
    protected void notifyOutputAdded(WFE_TToken token, WFE_IOutput output){
    }

    protected void notifyStickyNoteAdded(WFE_TStickyNote stickyNote, Widget widget){
    }

    /**
     * interface extensions
     */
    @Override
    protected void notifyNodeAdded(WFE_INode node, Widget widget){
        // Each new node gets a fresh empty pin list; adding the same node again replaces its list.
        iNodePinsEx.put(node, new ArrayList<WFE_IPin>(4));
    }

    @Override
    protected void notifyPinAdded(WFE_INode node, WFE_IPin pin, Widget widget){
        // The node must have been recorded by notifyNodeAdded; otherwise nodePins is null and add
        // throws.
        ArrayList<WFE_IPin> nodePins = iNodePinsEx.get(node);
        nodePins.add(pin);
        // Every pin gets an empty token set, which replaces any set already stored for it.
        mPinTokens.put(pin, new HashSet());
    }

    /**
     * interface extensions
     */
    @Override
    protected void detachNodeWidget(WFE_INode node, Widget widget){
        // The base scene detaches first, and then the node's pin list is dropped.
        super.detachNodeWidget(node, widget);
        iNodePinsEx.remove(node);
    }

    @Override
    protected void detachPinWidget(WFE_IPin pin, Widget widget){
        super.detachPinWidget(pin, widget);
        // find node this pin belongs to and remove it
        Enumeration<ArrayList<WFE_IPin>> en = iNodePinsEx.elements();
        boolean stop = false;
        while(en.hasMoreElements() && !stop){
            ArrayList<WFE_IPin> nodePins = en.nextElement();
            stop = nodePins.remove(pin);
        }
    }

    /**
     * abstracts
     */
    protected abstract Widget attachFeedbackWidget(WFE_IPin pin, WFE_TFeedback feedback);

    /**
     * Each abstract attach returns the widget that the add method registers with addObject.
     */
    protected abstract Widget attachOperationWidget(WFE_TOperation operation);

    protected abstract Widget attachStickyNoteWidget(WFE_TStickyNote stickyNote);

    protected void detachOperationWidget(WFE_TOperation operation, Widget widget){
        // The default detach removes the widget from its parent and ignores a null widget.
        if(widget != null){
            widget.removeFromParent();
        }
    }

    protected void detachFeedbackWidget(WFE_TFeedback feedback, Widget widget){
        if(widget != null){
            widget.removeFromParent();
        }
    }

    protected void detachStickyNoteWidget(WFE_TStickyNote stickyNote, Widget widget){
        if(widget != null){
            widget.removeFromParent();
        }
    }

    /**
     * set context action achievability if there is something in scene selection
     */
    private class OSL implements ObjectSceneListener{

        public void hoverChanged(ObjectSceneEvent event, Object previousHoveredObject, Object newHoveredObject){}

        public void focusChanged(ObjectSceneEvent event, Object previousFocusedObject, Object newFocusedObject){}

        public void selectionChanged(ObjectSceneEvent event, Set<Object> previousSelection, Set<Object> newSelection){
            // disable all context actions, then selectively enable again
            for(Iterator it = iContextActions.iterator(); it.hasNext();){
                WFE_IContextAction ac = (WFE_IContextAction) it.next();
                ac.setEnabled(false);
            }
            if(newSelection.size() > 0){
                // go through objects in selection
                Hashtable<String, ArrayList<WFE_IElement>> acCmd2Elements = new Hashtable<String, ArrayList<WFE_IElement>>();
                for(Object selObject : newSelection){
                    // Every selected object is cast to WFE_IElement, and getContextActions must
                    // return a non-null array.
                    WFE_IElement selElement = (WFE_IElement) selObject;

                    Action[] actions = selElement.getContextActions();
                    for(Action ac : actions){
                        Object val = null;
                        String acCmd = null;
                        if(ac != null){
                            val = ac.getValue(Action.ACTION_COMMAND_KEY);
                        }
                        // Only actions whose command key is a String count; null actions and other
                        // key types are ignored.
                        if(val != null && (val instanceof String)){
                            acCmd = (String) val;
                        }
                        if(acCmd != null){
                            ArrayList<WFE_IElement> elements;
                            if(acCmd2Elements.containsKey(acCmd)){
                                elements = acCmd2Elements.get(acCmd);
                            }else{
                                elements = new ArrayList<WFE_IElement>(newSelection.size());
                            }
                            // Builds a map from command to the selected elements that offer it.
                            elements.add(selElement);
                            acCmd2Elements.put(acCmd, elements);
                        }
                    }
                }
                // in array there are mapped action commands to their respective context action groups (just in case
                // they are multiselection
                for(Iterator it = iContextActions.iterator(); it.hasNext();){
                    WFE_IContextAction ac = (WFE_IContextAction) it.next();
                    // get action command
                    Object val = ac.getValue(Action.ACTION_COMMAND_KEY);
                    String acCmd = null;
                    if(val != null && (val instanceof String)){
                        acCmd = (String) val;
                    }
                    if(acCmd != null && acCmd2Elements.containsKey(acCmd)){
                        ArrayList<WFE_IElement> elements = acCmd2Elements.get(acCmd);
                        // An action is enabled only when the element count equals the selection
                        // size, so every selected element must offer it. With 3 nodes selected, a
                        // command offered by all 3 is enabled, while one offered by 1 stays
                        // disabled.
                        if(elements.size() == newSelection.size()){
                            ac.setEnabled(true);
                        }
                    }
                }
                // arrays with actions, functionality of which can be used directly for multiple sceneobject selection
                // are left enabled
                if(newSelection.size() > 1){
                    // With more than one object selected, enabled actions that do not support
                    // multiple selection are switched off again.
                    for(Iterator it = iContextActions.iterator(); it.hasNext();){
                        WFE_IContextAction ac = (WFE_IContextAction) it.next();
                        if(ac.isEnabled() && !ac.isMultipleSelectionSupported()){
                            ac.setEnabled(false);
                        }
                    }
                }
            }
        }

        public void objectAdded(ObjectSceneEvent event, Object addedObject){}

        public void objectRemoved(ObjectSceneEvent event, Object removedObject){}

        public void objectStateChanged(ObjectSceneEvent event, Object changedObject, ObjectState previousState,
                ObjectState newState){}

        public void highlightingChanged(ObjectSceneEvent event, Set<Object> previousHighlighting,
                Set<Object> newHighlighting){}

    }

}
