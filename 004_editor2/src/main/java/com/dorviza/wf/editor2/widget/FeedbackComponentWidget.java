/*
 * Places a FeedbackPanel Swing component on a Visual Library scene. Every method forwards to that
 * panel by casting getComponent(). The constructor gives the panel a reference back to this
 * widget, so the panel can reach the widget.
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

	public FeedbackComponentWidget(Scene scene) 
	{
		// The panel must be created inside the super call; the back-reference can only be set
		// after super returns.
		super(scene, new FeedbackPanel(scene));
		((FeedbackPanel) getComponent()).setFeedbackWidget(this);
	}

	public void setTitle(String title) 
	{
		((FeedbackPanel) getComponent()).setTitle(title);
	}

	public void setFeedback(WFE_TFeedback feedback) 
	{
		((FeedbackPanel) getComponent()).setFeedback(feedback);
	}

	public void setPinned(boolean pin) 
	{
		((FeedbackPanel) getComponent()).setPinned(pin);
		// Asks the scene to lay the widget out again after the panel's pinned state changes.
		revalidate();
	}

	public void setFeedbackPopupMenu(JPopupMenu menu) 
	{
		((FeedbackPanel) getComponent()).setFeedbackPopupMenu(menu);
	}

	public void setDefaultAction(Action action) 
	{
		((FeedbackPanel) getComponent()).setDefaultAction(action);
	}

	public void setBorderColor(Color color) 
	{
		((FeedbackPanel) getComponent()).setBorderColor(color);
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
		// Returns the outputs the panel reports as selected.
		return ((FeedbackPanel) getComponent()).getSelectedOutputs();
	}

	public JPopupMenu getFeedbackPopupMenu() 
	{
		return ((FeedbackPanel) getComponent()).getFeedbackPopupMenu();
	}

	public void addCloseButtonActionListener(ActionListener listener) 
	{
		((FeedbackPanel) getComponent()).addCloseButtonActionListener(listener);
	}

}
