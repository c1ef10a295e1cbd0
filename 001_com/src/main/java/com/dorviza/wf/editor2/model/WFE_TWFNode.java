package com.dorviza.wf.editor2.model;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventListener;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Iterator;

import javax.swing.event.EventListenerList;

import org.jdom.Element;

/**
 * Model class containing the data for a node.
 * 
 */
public class WFE_TWFNode extends WFE_INode {
	
	/**
	 * This class contains the two types of parameter metadata sent by the
	 * script editors to the model.
	 */
	public static class Parameters {
		private Element iNode;
		private Collection<Element> iResources;
		
		/**
		 * Creates a new Parameters object,
		 * @param inNode The parameter metadata.
		 */
		public Parameters(Element inNode) {
			this(inNode, null);
		}
		
		/**
		 * Creates a new Parameters object,
		 * @param inNode The parameter metadata.
		 * @param inResources The resource metadata.
		 */
		public Parameters(Element inNode, Collection<Element> inResources) {
			iNode = inNode;
			// A null resource collection becomes an empty list, so getResources never returns
			// null.
			if (inResources != null) {
				iResources = inResources;
			} else {
				iResources = new ArrayList<Element>();
			}
		}
		
		/**
		 * @return The parameter metadata.
		 */
		public Element getNode() {
			return iNode;
		}
		
		/**
		 * @return The resource metadata.
		 */
		public Collection<Element> getResources() {
			return iResources;
		}
		
		/**
		 * Compares two Parameters objects. Checks whether all contained 
		 *   nodes and resources are considered equal by the 
		 *   WFE_TElementComparator class.
		 *   
		 * @see WFE_TElementComparator
		 * 
		 * @param obj The second Parameters object.
		 * @return <tt>false</tt> if the Parameters are not equal.
		 */
		public boolean equals(Object obj) {
			// The comparison depends on order: resources are compared pairwise in iteration order.
			// Because sizes are checked first, the loop covers every pair.
			if (obj instanceof Parameters) {
				Parameters other = (Parameters) obj;
				
				if (!WFE_TElementComparator.equals(iNode, other.iNode)) {
					return false;
				}
				
				if (iResources.size() != other.iResources.size()) {
					return false;
				}
				
				Iterator<Element> elementIt = iResources.iterator();
				Iterator<Element> otherIt   = other.iResources.iterator();
				while (elementIt.hasNext() && otherIt.hasNext()) {
					Element element = elementIt.next();
					Element otherElement = otherIt.next();					
					if (!WFE_TElementComparator.equals(element, otherElement)) {
						return false;
					}
				}
				return true;
			}
			
			return false;
		}
	}
	
	public static final String PROPNAME_OUTPUT_CHANNELS = "outputChannels";
	public static final String PROPNAME_WARNING_POLICY = "warningPolicy";

	public static final String PROPNAME_NAME = "name";
	public static final String PROPNAME_REQUIRES_ATTENTION = "requiresattention";
	public static final String PROPNAME_FEEDBACK = "feedback";
	public static final String PROPNAME_VISIBLE_PARAMS = "visibleParams";
	public static final String PROPNAME_TAG = "tag";
	public static final String PROPNAME_BROKEN = "broken";
	public static final String PROPNAME_IMAGE = "image";

	public static final String WARNING_POLICY_DEDICATED_HANDLING = "dedicatedhandling";
	public static final String WARNING_POLICY_OK_ON_WARNING = "okonwarning";
	public static final String WARNING_POLICY_ERROR_ON_WARNING = "erroronwarning";
	
	/**
	 * Returns a new ARGB copy of the image with a half-transparent dark red laid over it, or null
	 * for a null image. The image must already be loaded, because getWidth(null) and
	 * getHeight(null) return -1 until the size is known and BufferedImage rejects sizes below 1.
	 */
	public static Image createBrokenImage(Image inImage) {
		if (inImage == null) {
			return null;
		}
		
		BufferedImage image = new BufferedImage(inImage.getWidth(null), 
				inImage.getHeight(null), BufferedImage.TYPE_INT_ARGB);
		image.getGraphics().drawImage(inImage, 0, 0, null);
		
		
		Graphics2D graphics = (Graphics2D)image.getGraphics();
		// SrcAtop paints the tint only where the copy already has opaque pixels, so transparent
		// areas of the icon stay transparent.
		graphics.setComposite(AlphaComposite.SrcAtop);
		// An alpha of 128 out of 255 gives roughly 50% coverage.
		graphics.setColor(new Color(90, 0, 0, 128));
		graphics.fillRect(0, 0, inImage.getWidth(null), inImage.getHeight(null));
		graphics.dispose();
		return image;
	}
	
	private String                      iType                = null;
	private String                      iID                  = null;
	private Image                       iImage               = null; 
	private String                      iName                = null;
	private String                      iTag                 = null;
	private boolean                     iRequiresAttention   = false;
	private boolean                     iBroken              = false;
	private WFE_TFeedback               iFeedback            = null;
	private ArrayList<WFE_TInputChannel> iInputChannels      = new ArrayList<WFE_TInputChannel>();
	private ArrayList<WFE_TInternalChannel> iInternalChannels= new ArrayList<WFE_TInternalChannel>();
	private ArrayList<WFE_TOutputChannel> iOutputChannels    = new ArrayList<WFE_TOutputChannel>();
	private ArrayList<String>            iTagCatalog          = new ArrayList<String>();
	private String                      iIDBase              = "wfnode";
	private String                      iWarningPolicy       = WARNING_POLICY_DEDICATED_HANDLING;
	private Hashtable<String, WFE_TOutputChannel> iID2OutputChannel = new Hashtable<String, WFE_TOutputChannel>();

	private AttentionRequiredHandler mAttentionRequiredHandler;
	
	public WFE_TWFNode() {
		WFE_TInputChannel inpc = new WFE_TInputChannel();
		inpc.setID("@Inp");
		addInputChannel(inpc);
		
		WFE_TInternalChannel intc = new WFE_TInternalChannel();
		intc.setID("@Int");
		addInternalChannel(intc);
		
		WFE_TOutputChannel oc = new WFE_TOutputChannel();
		oc.setID("OK");
		oc.setName("");
		addOutputChannel(oc);	
	}
	
	/**
	 * 
	 * @param type The new type.
	 */
	public void setType(String type) {
		iType = type;
	}

	/**
	 * 
	 * @param id The new id.
	 */
	public void setID(String id) {
		iID = id;
	}

	/**
	 * 
	 * @param image The new image.
	 */
	public void setImage(Image image) {
		Object oldValue = iImage;
		iImage = image;
		
		PropertyChangeEvent e = new PropertyChangeEvent(this,
				PROPNAME_IMAGE, oldValue, image);
		firePropertyChangeEvent(e);
	}

	/**
	 * 
	 * @param name The new name.
	 */
	public void setName(String name) {
		Object oldValue = iName;
		iName = name;
		
		PropertyChangeEvent e = new PropertyChangeEvent(this,
				PROPNAME_NAME, oldValue, name);
		firePropertyChangeEvent(e);
	}
	
	/**
	 * 
	 * @param tag The new tag.
	 */
	public void setTag(String tag) {
		Object oldValue = iTag;
		iTag = tag;
		
		PropertyChangeEvent e = new PropertyChangeEvent(this,
				PROPNAME_TAG, oldValue, tag);
		firePropertyChangeEvent(e);
	}
	
	public boolean isBroken() {
		return iBroken;
	}
	
	public void setBroken(boolean b) {
		Object oldValue = iBroken;
		iBroken = b;
		
		PropertyChangeEvent e = new PropertyChangeEvent(this,
				PROPNAME_BROKEN, oldValue, b);
		firePropertyChangeEvent(e);
	}
	
	/**
	 * A new tinted image is built on every call, or null when no image is set.
	 */
	public Image getBrokenImage() {
		return createBrokenImage(iImage);
	}
	
	/**
	 * 
	 * @param feedback The new feedback.
	 */
	public void setFeedback(WFE_TFeedback feedback) {
		// The handler is taken off the old feedback before anything else, so only the current
		// feedback can change this node's attention state.
		WFE_TFeedback oldFeedback = iFeedback;
		iFeedback = feedback;
		if (oldFeedback != null) {
			oldFeedback.removePropertyChangeListener(mAttentionRequiredHandler);
		}
		if (feedback != null) {
			// A single handler is created on first use and shared across later feedback objects.
			if (mAttentionRequiredHandler == null) {
				mAttentionRequiredHandler = new AttentionRequiredHandler();
			}
			iFeedback.addPropertyChangeListener(mAttentionRequiredHandler);
		} else {
			// With no feedback nothing can request attention, so the flag is cleared.
			setRequiresAttention(false);
		}
		PropertyChangeEvent e = new PropertyChangeEvent(this,
				PROPNAME_FEEDBACK, oldFeedback, feedback);
		firePropertyChangeEvent(e);
	}
	
	/**
	 * 
	 * @return The feedback.
	 */
	public WFE_TFeedback getFeedback() {
		return iFeedback;
	}
	
	/**
	 * Turns the requires attention state on or off.
	 * 
	 * @param requiresAttention The new state.
	 */
	public void setRequiresAttention(boolean requiresAttention) {
		// An unchanged value fires no event, which also stops the feedback handler from re-firing
		// the same state. The old value in the event is therefore always the opposite of the new
		// one.
		if (iRequiresAttention == requiresAttention) {
			return;
		}
		iRequiresAttention = requiresAttention;
		
		PropertyChangeEvent e = new PropertyChangeEvent(this,
				PROPNAME_REQUIRES_ATTENTION, !requiresAttention, 
				requiresAttention);
		firePropertyChangeEvent(e);
	}

	/**
	 * 
	 * @return The type.
	 */
	public String getType() {
		return iType;
	}

	/**
	 * 
	 * @return The id.
	 */
	public String getID() {
		return iID;
	}

	/**
	 * 
	 * @return The image or <tt>null</tt> if no image has been set.
	 * 
	 * @see #setImage(Image)
	 */
	public Image getImage() {
		return iImage;
	}

	/**
	 * 
	 * @return The name.
	 */
	public String getName() {
		return iName;
	}

	/**
	 * 
	 * @return The tag.
	 */
	public String getTag() {
		return iTag;
	}	

	/**
	 * 
	 * @return The tag catalog.
	 */
	public ArrayList<String> getTagCatalog() {
		return iTagCatalog;
	}

	/**
	 * 
	 * @param tagCatalog The new tag catalog.
	 */
	public void setTagCatalog(ArrayList<String> tagCatalog) {
		// The list is stored as passed, not copied.
		iTagCatalog = tagCatalog;
	}

	/**
	 * 
	 * @return The input channels.
	 */
	public Collection<WFE_TInputChannel> getInputChannels() {
		return Collections.unmodifiableCollection(iInputChannels);
	}

	/**
	 * @param id The id
	 * @return Input channel in this node, given its id.
	 */
	public WFE_TInputChannel getInputChannel(String id) {
		for (Iterator i = iInputChannels.iterator(); i.hasNext() ;) {
			WFE_TInputChannel channel = (WFE_TInputChannel) i.next();
			// Every stored channel must have a non-null ID. A null id argument never matches.
			if (channel.getID().equals(id)) {
				return channel;
			}
		}
		return null;
	}
	
	public Collection<WFE_TInternalChannel> getInternalChannels() {
		return Collections.unmodifiableCollection(iInternalChannels);
	}

	public WFE_TInternalChannel getInternalChannel(String id) {
		for (Iterator i = iInternalChannels.iterator(); i.hasNext() ;) {
			WFE_TInternalChannel channel = (WFE_TInternalChannel) i.next();
			if (channel.getID().equals(id)) {
				return channel;
			}
		}
		return null;
	}

	/**
	 * @param id The id
	 * @return Output channel in this node, given its id.
	 */
	public WFE_TOutputChannel getOutputChannel(String id) {
		for (Iterator i = iOutputChannels.iterator(); i.hasNext() ;) {
			WFE_TOutputChannel channel = (WFE_TOutputChannel) i.next();
			if (channel.getID().equals(id)) {
				return channel;
			}
		}
		return null;
	}

	/**
	 * @return The output channels
	 */
	public Collection<WFE_TOutputChannel> getOutputChannels() {
		return Collections.unmodifiableCollection(iOutputChannels);
	}

	/**
	 * @param t The channel type.
	 * @return Output channels of this node.
	 */
	public Collection<WFE_TOutputChannel> getOutputChannels(WFE_TChannel.Type t) {
		// Returns a new list rather than a view. t must not be null, because it is the receiver of
		// equals.
		ArrayList<WFE_TOutputChannel> retval = new ArrayList<WFE_TOutputChannel>(iOutputChannels.size());
		for (Iterator i = iOutputChannels.iterator(); i.hasNext() ;) {
			WFE_TOutputChannel channel = (WFE_TOutputChannel) i.next();
			if (t.equals(channel.getType())) {
				retval.add(channel);
			}
		}
		return retval;
	}

	/**
	 * Output channels are searched first, then input, then internal. If IDs collide, the output
	 * channel wins.
	 */
	public WFE_TChannel getChannel(String id) {
		WFE_TChannel c= getOutputChannel(id);
		if (c==null) {
			c= getInputChannel(id);
			if (c==null) {
				c= getInternalChannel(id);
			}
		}
		return c;
	}
	
	/**
	 * Returns a substitute for the given port. Only the WARNING port may
	 * be substituted. 
	 * 
	 * @param id The id of the port who's substitute should be calculated.
	 * @return The substitute or <tt>null</tt> if the given port has no substitute.
	 * 
	 * @see #getWarningChannelSubstitute()
	 */
	public WFE_TChannel getChannelSubstitute(String id) {
		// Only WARNING may be substituted.
		WFE_TOutputChannel oc = getOutputChannel(id);
		if (oc != null) {
			if (oc.getType().equals(WFE_TChannel.Type.WARNING)) 
				return getWarningChannelSubstitute();
		}
		return null;
	}
	
	public void setOutputChannels(ArrayList<WFE_TOutputChannel> inOutputChannels) {
		ArrayList<WFE_TOutputChannel> outChannels = new ArrayList<WFE_TOutputChannel>(inOutputChannels.size());

		for(WFE_TOutputChannel inOutputChannel : inOutputChannels) {
			WFE_TOutputChannel oc = iID2OutputChannel.get(inOutputChannel.getID());
			if(oc == null || inOutputChannel.getID().equals("@gost")) {
				oc = inOutputChannel;
			} else {
				oc.setName(inOutputChannel.getName());
				oc.setType(inOutputChannel.getType());
			}
			outChannels.add(oc);
			iID2OutputChannel.put(oc.getID(), oc);
		}
		// The policy must be applied before the swap so listeners see the new list with warning
		// ports already shown or hidden.
		applyWarningPolicy(getWarningPolicy(), outChannels);
		
		Object oldValue = iOutputChannels;
		iOutputChannels = outChannels;
		
		PropertyChangeEvent e = new PropertyChangeEvent(this,
				PROPNAME_OUTPUT_CHANNELS, oldValue, outChannels);
		// The old and new values are always different list objects. Every listener is called
		// directly, last registered first.
		firePropertyChangeEventUnchecked(e);
	}

	public void setIDBase(String idBase) {
		iIDBase = idBase;
	}
	
	public String getIDBase() {
		return iIDBase;
	}
	
	/**
	 * @param warningPolicy The new policy.
	 */
	public void setWarningPolicy(String warningPolicy) {
		// The policy is applied to the current ports before it is stored. Any value other than
		// dedicated handling hides the warning ports.
		applyWarningPolicy(warningPolicy, getOutputChannels());
		
		Object oldValue = iWarningPolicy;
		iWarningPolicy = warningPolicy;
		
		PropertyChangeEvent e = new PropertyChangeEvent(this,
				PROPNAME_WARNING_POLICY, oldValue, warningPolicy);
		firePropertyChangeEvent(e);
	}
	
	/**
	 * 
	 * @return The current policy.
	 */
	public String getWarningPolicy() {
		return iWarningPolicy;
	}

	/**
	 * Only the node ID and the warning policy are written. The "wfnode" class attribute marks the
	 * action type.
	 */
	public Element toXML(WFE_IResourceManager resourceManager) {
		Element xmlNode = new Element("node");
		
		xmlNode.setAttribute("name", iID);
		
		Element xmlAction = new Element("action");
		xmlAction.setAttribute("class", "wfnode");
		
		Element xmlWarningPolicy = new Element("warningpolicy");
		xmlWarningPolicy.setText(iWarningPolicy);
		xmlAction.addContent(xmlWarningPolicy);
		
		xmlNode.addContent(xmlAction);
		return xmlNode;
	}

	public void fromXML(Element xmlNode,
			WFE_IResourceManager resourceManager) {
		// If the action or warningpolicy element is missing, the current policy is left unchanged.
		Element xmlAction = xmlNode.getChild("action");
		if (xmlAction != null) {
			Element xmlWarningPolicy = xmlAction.getChild("warningpolicy");
			if (xmlWarningPolicy != null) {
				setWarningPolicy(xmlWarningPolicy.getText());
			}
		}
	}

	public String getWidgetClassName() {
		return "com.dorviza.wf.editor2.widget.WFE_TWFNodeWidget";
	}

	public String getParamPanelClassName() {
		return null;
	}	

	public String[][] getVisibleParams() { 
		return null;
	}

	/**
	 * Returns the current warning channel substitute taking the 
	 * current warning policy into account.
	 *
	 * @return The first OK or ERROR port, depending on the policy, or
	 *          <tt>null</tt> if the policy has no substitute or no such
	 *          port exists.
	 */
	public WFE_TOutputChannel getWarningChannelSubstitute() {
		// The first matching port in list order is returned. An unknown policy, or dedicated
		// handling, gives null.
		if (WARNING_POLICY_OK_ON_WARNING.equals(iWarningPolicy)) {
			for (WFE_TOutputChannel oc : iOutputChannels) {
				if (WFE_TChannel.Type.OK.equals(oc.getType())) {
					return oc;
				}
			}
		} else if (WARNING_POLICY_ERROR_ON_WARNING.equals(iWarningPolicy)) {
			for (WFE_TOutputChannel oc : iOutputChannels) {
				if (WFE_TChannel.Type.ERROR.equals(oc.getType())) {
					return oc;
				}
			}
		}
		return null;
	}
	
	public boolean isSelectable() {
		return true;
	}

	public boolean isRemovable() {
		return true;
	}

	protected void addInputChannel(WFE_TInputChannel ic) {
		iInputChannels.add(ic);
	}

	protected void addInternalChannel(WFE_TInternalChannel intc) {
		iInternalChannels.add(intc);
	}

	protected void addOutputChannel(WFE_TOutputChannel oc) {
		iOutputChannels.add(oc);
	}

	protected void clearInputChannels() {
		iInputChannels.clear();
	}
	
	protected void clearOutputChannels() {
		iOutputChannels.clear();
	}
	
	/**
	 * Applies a given warning policy to the ports of the node.
	 * 
	 * @see #WARNING_POLICY_DEDICATED_HANDLING
	 * @see #WARNING_POLICY_OK_ON_WARNING
	 * @see #WARNING_POLICY_ERROR_ON_WARNING
	 * 
	 * @param warningPolicy The warning policy to apply.
	 */
	private void applyWarningPolicy(String warningPolicy, Collection<WFE_TOutputChannel> outChannels) {
		for (WFE_TOutputChannel oc : outChannels) {
			if (WFE_TChannel.Type.WARNING.equals(oc.getType())) {
				if (WARNING_POLICY_DEDICATED_HANDLING.equals(warningPolicy)) {
					oc.setVisible(true);
				} else {
					oc.setVisible(false);
				}
			}
		}
	}
	
	/**
	 * Calls each listener with the event as given, iterating backwards so the most recently added
	 * listener runs first.
	 */
	private void firePropertyChangeEventUnchecked(PropertyChangeEvent e) {
		PropertyChangeListener[] listeners = getPropertyChangeListeners();
		for (int i = listeners.length - 1; i >= 0; i--) {
			listeners[i].propertyChange(e);
		}		
	}
	
	/**
	 * Mirrors the requires attention state of the feedback onto this node.
	 *
	 */
	private class AttentionRequiredHandler implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent evt) {
			if (evt.getPropertyName().equals(PROPNAME_REQUIRES_ATTENTION)) {
				// Any new value other than Boolean.TRUE, including Boolean.FALSE, clears the flag.
				setRequiresAttention(evt.getNewValue().equals(Boolean.TRUE));
			}
		}		
	}
	
	public interface EditUndoneRedoneListener extends EventListener {
		public void editUndone();
		public void editRedone();
	}

	public static class EditUndoneRedoneEvent extends EventObject {
		public static final int UNDONE = 0;
		public static final int REDONE = 1;
		
		private int mType;
		
		public EditUndoneRedoneEvent(Object source, int type) {
			super(source);
			
			mType = type;
		}

		public int getType() {
			return mType;
		}
	}
	
	private EventListenerList mListeners = new EventListenerList();
	
	public void editUndone() {
		fireEditUndoneRedoneEvent(new EditUndoneRedoneEvent(this, EditUndoneRedoneEvent.UNDONE));
	}
	
	public void editRedone() {
		fireEditUndoneRedoneEvent(new EditUndoneRedoneEvent(this, EditUndoneRedoneEvent.REDONE));
	}
	
	public void addEditUndoneRedoneListener(EditUndoneRedoneListener l) {
		mListeners.add(EditUndoneRedoneListener.class, l);
	}

	public void removeEditUndoneRedoneListener(EditUndoneRedoneListener l) {
		mListeners.remove(EditUndoneRedoneListener.class, l);
	}

	protected void fireEditUndoneRedoneEvent(EditUndoneRedoneEvent e) {
		Object[] listeners = mListeners.getListenerList();
		// The listener array holds class and listener pairs, so the loop steps by two, starting at
		// the last pair. An event type other than UNDONE or REDONE is ignored.
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i]==EditUndoneRedoneListener.class) {
				switch (e.getType()) {
				case EditUndoneRedoneEvent.UNDONE:
					((EditUndoneRedoneListener) listeners[i+1]).editUndone();
					break;
					
				case EditUndoneRedoneEvent.REDONE:
					((EditUndoneRedoneListener) listeners[i+1]).editRedone();
					break;
				}
			}
		}
	}	
}
