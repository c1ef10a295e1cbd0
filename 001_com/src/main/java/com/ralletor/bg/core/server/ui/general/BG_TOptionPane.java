/*
 * Builds a row of dialog buttons: six option buttons on the right, a panel for extra action
 * buttons on the left and a help button at the far left. Every option button and the help button
 * start hidden, so callers fetch them through the getters, make the needed ones visible and attach
 * their own listeners. The platform check in the constructor sets the gap and minimum width, and
 * these also decide the button order. OptionButton reads the minimum width whenever a layout asks
 * for its size.
 */
package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class BG_TOptionPane extends JComponent
{
	/**
	 * Picks the caption each OptionButton translates in its constructor.
	 */
	public enum Option {
		YES, NO, CANCEL, APPLY, YES_TO_ALL, NO_TO_ALL
	};

	private JButton mYesButton;
	private JButton mNoButton;
	private JButton mCancelButton;
	private JButton mApplyButton;
	private JButton mYesToAllButton;
	private JButton mNoToAllButton;

	private JButton mHelpButton;
	private JPanel mActionButtonContainer;

	/**
	 * Used three ways: as the left inset of each option button after the first, as the strut
	 * between action buttons, and as the outer BorderLayout's horizontal gap.
	 */
	private int mButtonGap;
	/**
	 * Lower bound on the preferred width of every OptionButton.
	 */
	private int mMinimumButtonWidth;

	public BG_TOptionPane()
	{
		// TIGER, LEOPARD and SNOW_LEOPARD get a gap of 5 and width 80, other Mac OS X versions 0
		// and 96, and all other systems 5 and 75.
		if (BG_TSystem.MAC_OS_X) {
			if (BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD) {
				mButtonGap = 5;
				mMinimumButtonWidth = 80;
			} else {
				mButtonGap = 0;
				mMinimumButtonWidth = 96;
			}
		} else {
			mButtonGap = 5;
			mMinimumButtonWidth = 75;	
		}

		// OptionButton hides itself on creation, so none of these shows until a caller sets it
		// visible.
		mYesButton = new OptionButton(Option.YES);
		mNoButton = new OptionButton(Option.NO);
		mCancelButton = new OptionButton(Option.CANCEL);
		mApplyButton = new OptionButton(Option.APPLY);
		mYesToAllButton = new OptionButton(Option.YES_TO_ALL);
		mNoToAllButton = new OptionButton(Option.NO_TO_ALL);

		mHelpButton = new BG_THelpButton();	// Hidden by default
		mHelpButton.setVisible(false);

		mActionButtonContainer = new JPanel();
		mActionButtonContainer.setLayout(new BoxLayout(mActionButtonContainer, BoxLayout.X_AXIS));

		JPanel optionButtonsContainer = new JPanel();
		optionButtonsContainer.setLayout(new GridBagLayout());
		
		// On Mac OS X the order from left to right is No, Yes to all, No to all, Apply, Cancel,
		// Yes. Elsewhere it is Yes, Yes to all, No to all, No, Cancel, Apply.
		if (BG_TSystem.MAC_OS_X) {
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			optionButtonsContainer.add(mNoButton);

			// The inset is set only after the first cell, so the gap appears between neighbours
			// and never before the first button.
			c.insets = new Insets(0, mButtonGap, 0, 0);
			c.gridx++;
			optionButtonsContainer.add(mYesToAllButton, c);

			c.gridx++;
			optionButtonsContainer.add(mNoToAllButton, c);

			c.gridx++;
			optionButtonsContainer.add(mApplyButton, c);

			c.gridx++;
			optionButtonsContainer.add(mCancelButton, c);

			c.gridx++;
			optionButtonsContainer.add(mYesButton, c);

		} else {
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			optionButtonsContainer.add(mYesButton, c);

			c.insets = new Insets(0, mButtonGap, 0, 0);
			c.gridx++;
			optionButtonsContainer.add(mYesToAllButton, c);

			c.gridx++;
			optionButtonsContainer.add(mNoToAllButton, c);

			c.gridx++;
			optionButtonsContainer.add(mNoButton, c);

			c.gridx++;
			optionButtonsContainer.add(mCancelButton, c);

			c.gridx++;
			optionButtonsContainer.add(mApplyButton, c);
		}
		
		// The CENTER of this BorderLayout stays empty. Any extra width therefore falls between the
		// action buttons on the west and the option buttons on the east.
		JPanel content = new JPanel();
		content.setOpaque(false);
		content.setLayout(new BorderLayout());
		content.add(mActionButtonContainer, BorderLayout.WEST);
		content.add(optionButtonsContainer, BorderLayout.EAST);

		setLayout(new BorderLayout(mButtonGap, 0));
		add(mHelpButton, BorderLayout.WEST);
		add(content, BorderLayout.CENTER);
	}

	public JButton getYesButton()
	{
		return mYesButton;
	}

	public JButton getNoButton()
	{
		return mNoButton;
	}

	public JButton getCancelButton()
	{
		return mCancelButton;
	}

	public JButton getApplyButton()
	{
		return mApplyButton;
	}

	public JButton getYesToAllButton()
	{
		return mYesToAllButton;
	}

	public JButton getNoToAllButton()
	{
		return mNoToAllButton;
	}

	public JButton getHelpButton()
	{
		return mHelpButton;
	}

	/**
	 * A strut goes before every component except the first, so three calls give button, strut,
	 * button, strut, button.
	 */
	public void addActionButton(Component c)
	{
		if (mActionButtonContainer.getComponentCount() > 0) {
			mActionButtonContainer.add(Box.createHorizontalStrut(mButtonGap));
		}

		mActionButtonContainer.add(c);
	}

	/**
	 * Inner, not static, because its size methods read mMinimumButtonWidth of the enclosing pane.
	 */
	private class OptionButton extends JButton
	{
		public OptionButton(Option inOption)
		{
			setVisible(false);

			switch (inOption) {
				case YES:
					setText(Loc.translate("applications.caption.OK"));
					break;
				case NO:
					setText(Loc.translate("applications.caption.NO"));
					break;
				case CANCEL:
					setText(Loc.translate("applications.caption.CANCEL"));
					break;
				case APPLY:
					setText(Loc.translate("applications.caption.APPLY"));
					break;
				case YES_TO_ALL:
					setText(Loc.translate("applications.caption.YESTOALL"));
					break;
				case NO_TO_ALL:
					setText(Loc.translate("applications.caption.NOTOALL"));
					break;
			}
		}

		/**
		 * Returning the preferred size keeps GridBagLayout from shrinking the button below its
		 * padded width.
		 */
		public Dimension getMinimumSize()
		{
			return getPreferredSize();
		}

		/**
		 * If the text needs 60 pixels on a non-Mac system, the width becomes 75. A 110-pixel
		 * caption stays 110.
		 */
		public Dimension getPreferredSize()
		{
			Dimension size = super.getPreferredSize();
			size.width = Math.max(mMinimumButtonWidth, size.width);
			return size;
		}

		/**
		 * Width is unbounded so a stretching layout may widen the button, while the height stays
		 * the one the superclass reports.
		 */
		public Dimension getMaximumSize()
		{
			Dimension size = super.getMaximumSize();
			size.width = Integer.MAX_VALUE;
			return size;
		}
	}

}
