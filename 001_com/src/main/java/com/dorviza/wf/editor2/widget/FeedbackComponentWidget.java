/*
 * Wraps a FeedbackPanel Swing component as a NetBeans Visual Library widget so it can sit in a
 * scene. Every setter and getter casts getComponent() back to FeedbackPanel and forwards the call,
 * so the component must stay that panel. The constructor gives the panel a back-reference to this
 * widget right after super() has stored it.
 */
package com.dorviza.wf.editor2.widget;

import com.dorviza.wf.editor2.model.WFE_IOutput;
import com.dorviza.wf.editor2.model.WFE_TFeedback;

import java.awt.Color;
import java.awt.event.ActionListener;
import java.util.Set;

import javax.swing.Action;
import javax.swing.JPopupMenu;

import org.netbeans.api.visual.widget.ComponentWidget;
import org.netbeans.api.visual.widget.Scene;

class FeedbackComponentWidget extends ComponentWidget
{
	public FeedbackComponentWidget ( Scene scene )
	{
		// The panel is built before this widget exists, so its back-reference can only be set
		// after super() returns.
		super(scene, new FeedbackPanel(scene));
		((FeedbackPanel) getComponent()).setFeedbackWidget(this);
	}
	
	public void setTitle(String title)
	{
		((FeedbackPanel) getComponent()).setTitle(title);		
	}
	
	public void setFeedback(WFE_TFeedback inFeedback)
	{
		((FeedbackPanel) getComponent()).setFeedback(inFeedback);
	}
	
	public void setPinned(boolean pinned)
	{
		((FeedbackPanel) getComponent()).setPinned(pinned);
		// Only setPinned asks the scene to lay this widget out again; the other setters do not
		// revalidate.
		revalidate();
	}
	
	public void setFeedbackPopupMenu(JPopupMenu popup)
	{
		((FeedbackPanel) getComponent()).setFeedbackPopupMenu(popup);
	}
	
	public void setDefaultAction( Action inAction )
	{
		((FeedbackPanel) getComponent()).setDefaultAction(inAction);
	}
	
	public void setFillColor(Color color)
	{
		((FeedbackPanel) getComponent()).setFillColor(color);
	}

	public void setStrokeColor(Color color)
	{
		((FeedbackPanel) getComponent()).setStrokeColor(color);
	}
	
	public boolean isPinned()
	{
		return ((FeedbackPanel) getComponent()).isPinned();
	}
	
	public void clearSelection()
	{
		((FeedbackPanel) getComponent()).clearSelection();
	}
	
	public Set<WFE_IOutput> getSelectedPacketItems()
	{
		// Forwards to getSelectedOutputs, so the result is whatever set the panel returns.
		return ((FeedbackPanel) getComponent()).getSelectedOutputs();
	}

	public JPopupMenu getFeedbackPopupMenu()
	{
		return ((FeedbackPanel) getComponent()).getFeedbackPopupMenu();
	}

	public void addCloseButtonActionListener(ActionListener l)
	{
		((FeedbackPanel) getComponent()).addCloseButtonActionListener(l);
	}
}
