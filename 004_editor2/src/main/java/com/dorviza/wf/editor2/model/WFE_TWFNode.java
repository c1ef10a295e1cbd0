package com.dorviza.wf.editor2.model;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;

import org.jdom.Element;

public class WFE_TWFNode extends WFE_INode {

    public final static String PROPNAME_OUTPUT_CHANNELS = "outputChannels";
    public final static String PROPNAME_WARNING_POLICY = "warningPolicy";
    public final static String PROPNAME_NAME = "name";
    public final static String PROPNAME_REQUIRES_ATTENTION = "requiresattention";
    public final static String PROPNAME_FEEDBACK = "feedback";
    public final static String PROPNAME_VISIBLE_PARAMS = "visibleParams";
    public final static String PROPNAME_TAG = "tag";
    public final static String PROPNAME_BROKEN = "broken";
    public final static String PROPNAME_IMAGE = "image";

    /**
     * Composed of an XML element containing the node definition, and a collection of XML
     * elements containing the resources to which the node contained in the first part refers.
     */
    public static class Parameters {
        private Element iNode;
        private Collection<Element> iResources;
        
        public Parameters(Element pNode, Collection<Element> pResources) {
            this.iNode = pNode;
            // A null collection becomes an empty list, so equals() can compare sizes without null
            // checks.
            if (pResources != null) {
                this.iResources = pResources;
            } else {
                this.iResources = new ArrayList<Element>();
            }
        }
        
        public Parameters(Element pNode) {
            this(pNode, null);
        }
        
        public Element getNode() { return iNode; }
        public Collection<Element> getResources() { return iResources; }
        
        /** Make a comparison between two Parameters object.
         * If this object is compared with a Parameters, the contents of the Element is compared (not the Element instance in hashcode)
         */
        @Override
        public boolean equals(Object o) {
            if(o instanceof Parameters) {
                Parameters l = (Parameters) o;
                if(! WFE_TElementComparator.equals(this.iNode, l.iNode)) {
                    return false;
                }
                // Once the sizes are equal, the loop visits every pair. The comparison depends on
                // iteration order, so the same resources in a different order are not equal.
                if(this.iResources.size() != l.iResources.size()) {
                    return false;
                }
                Iterator mine = this.iResources.iterator();
                Iterator other = l.iResources.iterator();
                while(mine.hasNext() && other.hasNext()) {
                    if(! WFE_TElementComparator.equals((Element)mine.next(), (Element)other.next())) {
                        return false;
                    }
                }
            } else {
                return false;
            }
            return true;
        }
    }

    public static final String WARNING_POLICY_DEDICATED_HANDLING = "dedicatedhandling";
    /** Consider warnings as OK */
    public static final String WARNING_POLICY_OK_ON_WARNING = "okonwarning";
    /** Consider warnings as error */
    public static final String WARNING_POLICY_ERROR_ON_WARNING = "erroronwarning";

    private String iType = null;
    private String iID = null;
    private Image iImage = null;
    private String iName = null;
    private String iTag = null;
    private boolean iRequiresAttention = false;
    private boolean iBroken = false;
    private WFE_TFeedback iFeedback = null;
    private ArrayList<WFE_TInputChannel> iInputChannels = new ArrayList<WFE_TInputChannel>();
    private ArrayList<WFE_TInternalChannel> iInternalChannels = new ArrayList<WFE_TInternalChannel>();
    private ArrayList<WFE_TOutputChannel> iOutputChannels = new ArrayList<WFE_TOutputChannel>();
    private ArrayList<String> iTagCatalog = new ArrayList<String>();
    private String iIDBase = "wfnode";
    private String iWarningPolicy = WARNING_POLICY_DEDICATED_HANDLING;
    
    
    private Hashtable<String, WFE_TOutputChannel> iID2OutputChannel = new Hashtable<String, WFE_TOutputChannel>();
    
    private AttentionRequiredHandler mAttentionRequiredHandler; // Initialized as needed
    
    public static Image createBrokenImage(Image pMainImage) {
        if (pMainImage == null) return null;
        
        // getWidth(null) and getHeight(null) return -1 while the size is not yet known, and
        // BufferedImage rejects sizes that are not positive.
        BufferedImage lBroken = new BufferedImage(pMainImage.getWidth(null), pMainImage.getHeight(null), BufferedImage.TYPE_INT_ARGB);
        Graphics g = lBroken.getGraphics();
        g.drawImage(pMainImage, 0, 0, null);
        Graphics2D g2 = (Graphics2D)lBroken.getGraphics();
        // SRC_ATOP paints the tint only where the copied image already has pixels, so transparent
        // areas stay transparent. An alpha of 128 out of 255 gives roughly half-opacity dark red
        // over opaque pixels.
        AlphaComposite lErase = AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, 1);
        g2.setComposite(lErase);
        g2.setColor(new Color(90, 0, 0, 128));
        g2.fillRect(0, 0, pMainImage.getWidth(null), pMainImage.getHeight(null));
        g2.dispose();
        return lBroken;
    }

	public WFE_TWFNode() {
	    WFE_TInputChannel lInp = new WFE_TInputChannel();
	    lInp.setID("@Inp");
	    this.addInputChannel(lInp);
	    
	    WFE_TInternalChannel lInt = new WFE_TInternalChannel();
	    lInt.setID("@Int");
	    this.addInternalChannel(lInt);
	    
	    WFE_TOutputChannel lOk= new WFE_TOutputChannel();
	    lOk.setID("OK");
	    lOk.setName("");
	    this.addOutputChannel(lOk);
	}
	
	public void setType(String pType) { iType = pType; }
	public void setID(String pID) { iID = pID; }
	public void setImage(Image pImage) {
	    Image lOldValue = iImage;
	    iImage = pImage;
	    this.firePropertyChangeEvent(new PropertyChangeEvent(this, PROPNAME_IMAGE, lOldValue, pImage));
	}
	public void setName(String pName) {
	    String lOldValue = iName;
		iName = pName;
		this.firePropertyChangeEvent(new PropertyChangeEvent(this, PROPNAME_NAME, lOldValue, pName));
	}
	public void setTag(String pTag) {
	    String lOldValue = iTag;
		iTag = pTag;
		this.firePropertyChangeEvent(new PropertyChangeEvent(this, PROPNAME_TAG, lOldValue, pTag));
	}
	
    public boolean isBroken() { return iBroken; }
    public void setBroken(boolean pBroken) {
        Boolean lOldValue = iBroken;
        iBroken = pBroken;
        this.firePropertyChangeEvent(new PropertyChangeEvent(this, PROPNAME_BROKEN, lOldValue, pBroken));
    }
    public Image getBrokenImage() {
        // A new image is built on every call. The result is null when no image is set.
        return createBrokenImage(this.iImage);
    }
    
	@Override
	public void setFeedback(WFE_TFeedback pFeedback) {
	    WFE_TFeedback lOldValue = iFeedback;
	    iFeedback = pFeedback;
	    
	    // Register as listener to feedback
	    if (lOldValue != null) lOldValue.removePropertyChangeListener(mAttentionRequiredHandler);
	    if (pFeedback != null) {
	        if (mAttentionRequiredHandler == null) mAttentionRequiredHandler = new AttentionRequiredHandler();
	        iFeedback.addPropertyChangeListener(mAttentionRequiredHandler);
	    } else
	        setRequiresAttention(false);
	    this.firePropertyChangeEvent(new PropertyChangeEvent(this, PROPNAME_FEEDBACK, lOldValue, pFeedback));
	}
	
	@Override
	public WFE_TFeedback getFeedback() {
	    return iFeedback;
	}
	
	public void setRequiresAttention(boolean pRequired) {
	    // The early return means no event fires for an unchanged value, so the old value below is
	    // always the negation of the new one.
	    if (iRequiresAttention == pRequired) return;
	    iRequiresAttention = pRequired;
	    this.firePropertyChangeEvent(new PropertyChangeEvent(this, PROPNAME_REQUIRES_ATTENTION, !pRequired, pRequired));
	}

	public String getType() { return iType; }
	public String getID() { return iID; }
	public Image getImage() { return iImage; }
	public String getName() { return iName; }
	public String getTag() { return iTag; }
	public ArrayList<String> getTagCatalog() { return iTagCatalog; }
	public void setTagCatalog(ArrayList<String> pTagCatalog) { iTagCatalog = pTagCatalog; }
	
	/**
	 * These are read-only views. Changes go through the protected add and clear methods.
	 */
	public Collection<WFE_TInputChannel> getInputChannels()	{ return Collections.unmodifiableCollection(iInputChannels); }
	public WFE_TInputChannel getInputChannel(String pID) {
	    // A null ID matches no channel, so the result is null.
	    for (WFE_TInputChannel lChannel : iInputChannels) if (lChannel.getID().equals(pID)) { return lChannel; }
	    return null;
	}
	
	public Collection<WFE_TInternalChannel> getInternalChannels() { return Collections.unmodifiableCollection(iInternalChannels); }
	public WFE_TInternalChannel getInternalChannel(String pID) {
	    for (WFE_TInternalChannel lChannel : iInternalChannels) if (lChannel.getID().equals(pID)) { return lChannel; }
	    return null;
	}
	
	public WFE_TOutputChannel getOutputChannel(String pID) {
	    for (WFE_TOutputChannel lChannel : iOutputChannels) if (lChannel.getID().equals(pID)) { return lChannel; }
	    return null;	    
	}
	
	public Collection<WFE_TOutputChannel> getOutputChannels() {
	    return Collections.unmodifiableCollection(iOutputChannels);
	}
	
	public Collection<WFE_TOutputChannel> getOutputChannels(WFE_TChannel.Type pType) {
	    // A new list is built on each call, and pType must not be null.
	    ArrayList<WFE_TOutputChannel> lDestination = new ArrayList<WFE_TOutputChannel>(iOutputChannels.size());
	    for (WFE_TOutputChannel lChannel : iOutputChannels) {
	        if (pType.equals(lChannel.getType())) {
	            lDestination.add(lChannel);
	        }
	    }
	    return lDestination;
	}

	/** Search input, internal and output channels for a channel with the specified ID.*/
	public WFE_TChannel getChannel(String pChannelID) {
	    // Output channels are searched first, then input, then internal. If IDs collide, the first
	    // match wins.
	    WFE_TChannel lChannel = getOutputChannel(pChannelID);
	    if (lChannel == null) {
	        lChannel = getInputChannel(pChannelID);
	        if (lChannel == null) {
	            lChannel = getInternalChannel(pChannelID);
	        }
	    }
	    return lChannel;
	}
	
	/** Return the channel replacing the given warning channel under the current warning policy, or null. */
	public WFE_TChannel getChannelSubstitute(String pChannelID) {
	    WFE_TOutputChannel lChannel = getOutputChannel(pChannelID);
	    // Only WARNING output channels have a substitute. Other channel types and unknown IDs give
	    // null.
	    if ((lChannel == null) || !lChannel.getType().equals(WFE_TChannel.Type.WARNING)) return null;
	    return getWarningChannelSubstitute();
	}
	
	/** Replace the current collection of output channels by replacing the content of the provided list.<br>
	 * If channels with IDs identical to the incoming channels already exist, the incoming channels names and types are applied to them.<br>
	 * No reference to the replaced/updated channels should be kept.
	 * This method handles WARNING channels according to the node's {@link #getWarningPolicy() }.<br>
	 * Fires a PROPNAME_OUTPUT_CHANNELS PropertyChangeEvent. */
	public void setOutputChannels(ArrayList<WFE_TOutputChannel> pOutputChannels) {
	    ArrayList<WFE_TOutputChannel> lDestination = new ArrayList<WFE_TOutputChannel>(pOutputChannels.size());
	    for (WFE_TOutputChannel lSrc : pOutputChannels) {
	        // The ID map keeps every output channel object ever stored, so an incoming channel
	        // whose ID was seen before is replaced by that earlier instance. This keeps the object
	        // identity that other holders of the channel rely on. Entries are never removed, so a
	        // channel that is dropped and later sent again comes back as the same object.
	        WFE_TOutputChannel lDest = this.iID2OutputChannel.get(lSrc.getID()); // Re-use the previous item, ID will still be valid but not the name.
	        // A channel with ID "@gost" always takes the incoming instance and then overwrites its
	        // map entry.
	        if ((lDest == null) || lSrc.getID().equals("@gost")) {
	            lDest = lSrc;
	        } else {
	            // Change the channel (mutable items)
	            lDest.setName(lSrc.getName());
	            lDest.setType(lSrc.getType());
	        }
	        lDestination.add(lDest);
	        this.iID2OutputChannel.put(lDest.getID(), lDest);
	    }
	    
	    // - Apply new warning policy to enable or disable visibility of warning channels
	    applyWarningPolicy(getWarningPolicy(), lDestination);
	    
	    ArrayList<WFE_TOutputChannel> lOldValue = iOutputChannels;
	    iOutputChannels = lDestination;
	    // Listeners are called directly, so the event is delivered even when the old and new lists
	    // hold equal content.
	    this.firePropertyChangeEventUnchecked(new PropertyChangeEvent(this, PROPNAME_OUTPUT_CHANNELS, lOldValue, lDestination));
	}

	public void setIDBase(String pBaseID) {
	    iIDBase = pBaseID;
	}
	public String getIDBase() {
	    return iIDBase;
	}
	
	/** Define the policy to adopt for warnings, update the visibility of the warning channels and fire an event.
	 * @param pWarningPolicy Can be WARNING_POLICY_DEDICATED_HANDLING, WARNING_POLICY_OK_ON_WARNING or WARNING_POLICY_ERROR_ON_WARNING.
	 * @see #getWarningPolicy() */
	public void setWarningPolicy(String pWarningPolicy) {
	    // - Apply new warning policy to enable or disable visibility of warning channels
	    applyWarningPolicy(pWarningPolicy, this.getOutputChannels());
	    
	    // Channel visibility was already updated from the argument. getWarningChannelSubstitute()
	    // reads this field, so it follows the new policy only after this assignment.
	    String lOldValue = iWarningPolicy;
	    iWarningPolicy = pWarningPolicy;
	    this.firePropertyChangeEvent(new PropertyChangeEvent(this, PROPNAME_WARNING_POLICY, lOldValue, pWarningPolicy));
	}
	/** @see #setWarningPolicy(String) */
	public String getWarningPolicy() {
	    return iWarningPolicy;
	}

	/** Serialize this node into a new "node" element holding its ID and warning policy.
	 * @param pResourceManager The resource manager that can be used to handled resources related to the serialization of this element. */
    public Element toXML(WFE_IResourceManager pResourceManager) {
        Element lNode = new Element("node");
        // The name attribute carries the node ID, not the display name.
        lNode.setAttribute("name", this.iID);
        
        Element lAction = new Element("action");
        lAction.setAttribute("class", "wfnode");
        lNode.addContent(lAction);
        
        Element lWarningPolicy = new Element("warningpolicy");
        lWarningPolicy.setText(this.iWarningPolicy);
        lAction.addContent(lWarningPolicy);
	    return lNode;
	}
	
	/** @see #toXML(WFE_IResourceManager) */
    public void fromXML(Element pElement, WFE_IResourceManager pResourceManager) {
	    Element lAction = pElement.getChild("action");
	    if (lAction != null) {
	        Element lWarningPolicy = lAction.getChild("warningpolicy");
	        if (lWarningPolicy != null) {
	            // Only the warning policy is restored. A missing action or warningpolicy element
	            // leaves the current policy unchanged, and an empty element sets the policy to "",
	            // which hides warning channels.
	            setWarningPolicy(lWarningPolicy.getText());
	        }
	    }
	}

    /** Return the class name of the widget that shows this node in the chart. */
	@Override
	public String getWidgetClassName() {
	    return "com.dorviza.wf.editor2.widget.WFE_TWFNodeWidget";
	}
	
	/** Return the name of the class that can handle the parameters of this node. */
	public String getParamPanelClassName() {
	    return null;
	}
	
	/** Return a list of parameters that should be shown in this node, as an array of String array (couples "key , value" for visible values). */
	public String[][] getVisibleParams() {
	    return (String[][])null;
	}
	
	public WFE_TOutputChannel getWarningChannelSubstitute() {
	    // The first OK (or ERROR) channel in list order is returned. Under dedicated handling, or
	    // with any other policy string, the result is null.
	    if (WARNING_POLICY_OK_ON_WARNING.equals(iWarningPolicy)) {
	        for (WFE_TOutputChannel lChannel : this.iOutputChannels) {
	            if (WFE_TChannel.Type.OK.equals(lChannel.getType())) {
	                return lChannel;
	            }
	        }
	    } else if (WARNING_POLICY_ERROR_ON_WARNING.equals(iWarningPolicy)) {
            for (WFE_TOutputChannel lChannel : this.iOutputChannels) {
                if (WFE_TChannel.Type.ERROR.equals(lChannel.getType())) {
                    return lChannel;
                }
            }
        }
	    return null;
	}
	
	/** Indicates if a node with this sub-type is selectable. Default value is true. */
	@Override
	public boolean isSelectable() { return true; }
	
	public boolean isRemovable() { return true; }
	
	protected void addInputChannel(WFE_TInputChannel pChannel) {
	    this.iInputChannels.add(pChannel);
	}
	protected void addInternalChannel(WFE_TInternalChannel pChannel) {
	    this.iInternalChannels.add(pChannel);
	}
	protected void addOutputChannel(WFE_TOutputChannel pChannel) {
	    this.iOutputChannels.add(pChannel);
	}
	
	/** Remove all input channels from node */
	protected void clearInputChannels() { iInputChannels.clear(); }
	/** Remove all output channels from node */
	protected void clearOutputChannels() { iOutputChannels.clear(); }
	
	/** Make warning channels in the given collection visible only under the dedicated handling policy.
	 * @param pWarningPolicy Expected state for the warning channels.
	 * @param pChannels Must be a collection of WFE_TOutputChannel actually used, it is safer to get the exposed list: getOutputChannels().
	 */
	private void applyWarningPolicy(String pWarningPolicy, Collection<WFE_TOutputChannel> pChannels) {
	    for (WFE_TOutputChannel lChannel : pChannels) {
	        if (WFE_TChannel.Type.WARNING.equals(lChannel.getType())) {
	            // Any policy other than dedicated handling hides warning channels, including null
	            // and unknown values.
	            if (WARNING_POLICY_DEDICATED_HANDLING.equals(pWarningPolicy)) {
	                lChannel.setVisible(true);
	            } else {
	                lChannel.setVisible(false);
	            }
	        }
	    }
	}
	
	/** Transfer a property change event to all listeners. It directly uses getPropertyChangeListeners() to get the listeners so it is not filtered. */
	private void firePropertyChangeEventUnchecked(PropertyChangeEvent pEvent) {
	    PropertyChangeListener lListeners[] = this.getPropertyChangeListeners();
	    for (int cix = lListeners.length - 1; cix >= 0; cix--) {
	        lListeners[cix].propertyChange(pEvent);
	    }
	}	
	
    /** Listens to the feedback set to this node and forwards its requires-attention state to the node. */
    private class AttentionRequiredHandler implements PropertyChangeListener {
        @Override
        public void propertyChange(PropertyChangeEvent pEvent) {
            // This literal matches PROPNAME_REQUIRES_ATTENTION. Only a Boolean TRUE new value
            // raises attention; any other value clears it.
            if (pEvent.getPropertyName().equals("requiresattention")) {
                setRequiresAttention(pEvent.getNewValue().equals(Boolean.TRUE)); 
            }
        }
    }	
}
