/*
 * Abstract channel of a workflow node, extending the pin model with an ID, a display name, a
 * severity type and feedback data. Name, type and ID are plain fields set without notification.
 * Changes to the feedback object, its popup menu and its action are announced through the
 * inherited firePropertyChangeEvent, using this class's own property names. Subclasses decide
 * whether the channel can start an edge.
 */
package com.dorviza.wf.editor2.model;

import java.beans.PropertyChangeEvent;

import javax.swing.Action;
import javax.swing.JPopupMenu;

public abstract class WFE_TChannel	extends WFE_IPin
	{
	/**
	 * Severity of the channel; end nodes and the data collector use it to mark OK, warning and
	 * error paths.
	 */
	public enum Type { OK, WARNING, ERROR };

	private String iName = null;
	public void setName(String v)
		{ iName = v; }
	public String getName()
		{ return iName; }
	
	/**
	 * New channels are OK until a node sets another type, and changing the type later fires no
	 * event.
	 */
	private Type iType = Type.OK;
	public void setType(Type v)
		{ iType = v; }
	public Type getType()
		{ return iType; }


	// properties
	private String				iID = null;
	private WFE_TFeedback 		iFeedback = null;
	private JPopupMenu			iFeedbackPopupMenu;
	private Action             	iFeedbackAction;

	// watchers specific to channels
	public static final String	PROPNAME_FEEDBACK               = "feedback";
	public static final String	PROPNAME_FEEDBACK_POPUP_MENU    = "feedbackpopupmenu";
	public static final String	PROPNAME_FEEDBACK_ACTION        = "feedbackaction";

	// ---------------------------------------------------------------------------------------
	public WFE_TChannel()
		{
		super();
		}

	// ---------------------------------------------------------------------------------------
	public void setID(String pID)
		{
		// End nodes use "@Terminus" as the ID and the data collector uses "Error"; setting the ID
		// is not announced to listeners.
		iID = pID;
		}

	// ---------------------------------------------------------------------------------------
	public String getID()
		{
		return iID;
		}

	// ---------------------------------------------------------------------------------------
	@Override
	abstract public boolean isPotentialEdgeSource();

	// ---------------------------------------------------------------------------------------
	@Override
	public void setFeedback(WFE_TFeedback pFeedback)
		{
		WFE_TFeedback oldValue = iFeedback;
		iFeedback = pFeedback;
		// Either value may be null, for instance when feedback is first set or later cleared.
		firePropertyChangeEvent(new PropertyChangeEvent(this, PROPNAME_FEEDBACK, oldValue, pFeedback));
		}

	// ---------------------------------------------------------------------------------------
	public void setFeedbackPopupMenu(JPopupMenu pFeedbackPopupMenu)
		{
		JPopupMenu oldValue = iFeedbackPopupMenu;
		iFeedbackPopupMenu = pFeedbackPopupMenu;
		// Listeners get the previous and new menu, so they can detach the old one before showing
		// the new one.
		firePropertyChangeEvent(new PropertyChangeEvent(this, PROPNAME_FEEDBACK_POPUP_MENU, oldValue, pFeedbackPopupMenu));
		}

	// ---------------------------------------------------------------------------------------
	public void setFeedbackAction(Action pFeedbackAction)
		{
		Action oldValue = iFeedbackAction;
		iFeedbackAction = pFeedbackAction;
		firePropertyChangeEvent(new PropertyChangeEvent(this, PROPNAME_FEEDBACK_ACTION, oldValue, pFeedbackAction));
		}

	// ---------------------------------------------------------------------------------------
	@Override
	public WFE_TFeedback getFeedback()
		{
		return iFeedback;
		}

	// ---------------------------------------------------------------------------------------
	public JPopupMenu getFeedbackPopupMenu()
		{
		return iFeedbackPopupMenu;
		}

	// ---------------------------------------------------------------------------------------
	public Action getFeedbackAction()
		{
		return iFeedbackAction;
		}

	
	}
