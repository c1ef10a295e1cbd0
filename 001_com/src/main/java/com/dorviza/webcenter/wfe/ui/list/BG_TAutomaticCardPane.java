/*
 * Panel that stacks a collapsed view above an expanded view in a GridBagLayout and shows only one
 * of them at a time. updateVisibleCard picks the view by comparing the panel's height with the
 * expanded view's minimum height. It runs once at construction and again on every resize.
 */
package com.dorviza.webcenter.wfe.ui.list;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JPanel;

class BG_TAutomaticCardPane extends JPanel
{
	private static final long serialVersionUID = 1L;

	public BG_TAutomaticCardPane(Component inCollapsedView, Component inExpandedView)
	{
		mCollapsedView = inCollapsedView;
		mExpandedView = inExpandedView;

		setOpaque(false);
		setLayout(new GridBagLayout());

		GridBagConstraints constraints = new GridBagConstraints();

		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		constraints.anchor = GridBagConstraints.NORTH;
		// The collapsed view sits in row 0, fills only horizontally, and is anchored to the top.
		add(mCollapsedView, constraints);

		constraints.fill = GridBagConstraints.BOTH;
		constraints.weighty = 1.0f;
		constraints.gridy = 1;
		// The expanded view sits in row 1 and fills both directions.
		add(mExpandedView, constraints);
		// Before layout the height is 0, so the collapsed view is shown first.
		updateVisibleCard();

		addComponentListener(new ComponentAdapter()
		{
			@Override
			public void componentResized(ComponentEvent e)
			{
				updateVisibleCard();
				super.componentResized(e);
			}
		});
	}


	@Override
	public Dimension getMinimumSize()
	{
		Dimension dimension1 = mCollapsedView.getMinimumSize();
		Dimension dimension2 = mExpandedView.getMinimumSize();
		// The minimum size takes the wider width but the smaller height, so the panel can shrink
		// down to whichever view is shorter.
		return new Dimension(
			Math.max(dimension1.width, dimension2.width),
			Math.min(dimension1.height, dimension2.height));
	}


	public void updateVisibleCard()
	{
    // An equal height counts as too small. With a minimum of 200, a height of 200 shows the
    // collapsed view and 201 shows the expanded one.
    if(getHeight() <= mExpandedView.getMinimumSize().height)
		{
			// Visibility is changed only when the shown view actually changes, which avoids a
			// relayout on every resize event.
			if(mExpandedView.isVisible() == true)
			{
				mExpandedView.setVisible(false);
				mCollapsedView.setVisible(true);
			}
		}
		else
		{
			if(mExpandedView.isVisible() == false)
			{
				mExpandedView.setVisible(true);
				mCollapsedView.setVisible(false);
			}
		}
	}


	private Component mCollapsedView;
	private Component mExpandedView;
}
