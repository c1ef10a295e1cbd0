/*
 * Edits a data splitter node's regex grouping: a checkbox turns grouping on and an editable combo
 * picks or types the pattern. setWFNode loads both values from the node, and the item listener
 * keeps the combo enabled only while the checkbox is selected. notifyOK writes both back directly
 * to the node, so cancelling changes nothing. dispose detaches the listener added in init.
 */
package com.dorviza.wf.editor2.param;

import com.dorviza.wf.editor2.loc.WFE_TLoc;
import com.dorviza.wf.editor2.model.WFE_TDataSplitter;
import com.dorviza.wf.editor2.model.WFE_TWFNode;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;

public class WFE_TDataSplitterParamPanel extends WFE_TAbstractParamPanel
{
	private WFE_TDataSplitter mSplitter;

	private JCheckBox mGroupViaRegexpToggle;

	private JComboBox mGroupRegexpCombo;

	private ItemHandler mItemHandler;


	public WFE_TDataSplitterParamPanel()
	{
		init();
	}


	@Override
	public void setWFNode( WFE_TWFNode inNode )
	{
		mSplitter = (WFE_TDataSplitter) inNode;
		// An item event fires only when the state actually changes, so the enabled state is also
		// set explicitly two lines below.
		mGroupViaRegexpToggle.setSelected( mSplitter.isGroupViaRegexp() );
		mGroupRegexpCombo.setSelectedItem( mSplitter.getGroupRegexp() );
		mGroupRegexpCombo.setEnabled( mSplitter.isGroupViaRegexp() );
	}


	@Override
	public boolean notifyOK()
	{
		mSplitter.setGroupViaRegexp( mGroupViaRegexpToggle.isSelected() );
		// Because the combo is editable, the selected item can be text the user typed instead of
		// one of the samples.
		mSplitter.setGroupRegexp( (String) mGroupRegexpCombo.getSelectedItem() );
		return true;
	}


	@Override
	public boolean notifyCancel()
	{
		return true;
	}


	@Override
	public void dispose()
	{
		// Undoes the addItemListener call made in init.
		mGroupViaRegexpToggle.removeItemListener( mItemHandler );
	}


	private void init()
	{
		setLayout( new GridBagLayout() );

		mItemHandler = new ItemHandler();

		mGroupViaRegexpToggle = new JCheckBox( WFE_TLoc
				.translate( "wfeditor.ds.param.groupviaregexp" ) );
		mGroupViaRegexpToggle.addItemListener( mItemHandler );

		// The samples are only starting choices; editing allows any pattern.
		mGroupRegexpCombo = new JComboBox( WFE_TDataSplitter.REGEXP_SAMPLES );
		mGroupRegexpCombo.setEditable( true );
		// Wraps the look-and-feel's own renderer, so items keep their normal appearance and gain a
		// tooltip.
		mGroupRegexpCombo
				.setRenderer( new GroupRegexpComboRenderer( mGroupRegexpCombo
						.getRenderer() ) );

		GridBagConstraints c = new GridBagConstraints();

		c.gridwidth = GridBagConstraints.REMAINDER;
		c.anchor = GridBagConstraints.LINE_START;
		add( mGroupViaRegexpToggle, c );

		c.weightx = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;

		// The left inset is the checkbox's own left inset plus its icon width plus the icon-text
		// gap. This lines the info text and combo up with the checkbox label; for example, 2 + 13
		// + 4 gives 19 pixels.
		Insets checkBoxInsets = mGroupViaRegexpToggle.getInsets();
		Icon checkBoxIcon = UIManager.getIcon( "CheckBox.icon" );
		int checkBoxIconTextGap = UIManager.getInt( "CheckBox.textIconGap" );
		c.insets.left = checkBoxInsets.left + checkBoxIcon.getIconWidth()
				+ checkBoxIconTextGap;
		c.insets.top = 1;

		JTextArea info = new JTextArea( WFE_TLoc
				.translate( "wfeditor.ds.param.groupregexp.info" ) );
		info.setEditable( false );
		info.setLineWrap( true );
		info.setWrapStyleWord( true );
		info.setBackground( UIManager.getColor( "Label.background" ) );
		info.setBorder( null );
		// Look-and-feels that honor this client property draw the text in a smaller size.
		info.putClientProperty( "JComponent.sizeVariant", "small" );
		add( info, c );

		// The same constraints are reused, so the combo keeps the aligned left inset and
		// horizontal fill.
		c.insets.top = 5;
		add( mGroupRegexpCombo, c );

		// The glue takes all remaining height, pushing the rows above it to the top.
		c.weightx = 1.0;
		c.weighty = 1.0;
		add( Box.createGlue(), c );

	}

	private class ItemHandler implements ItemListener
	{

		@Override
		public void itemStateChanged( ItemEvent e )
		{
			if ( e.getSource() == mGroupViaRegexpToggle )
			{
				mGroupRegexpCombo.setEnabled( e.getStateChange() == ItemEvent.SELECTED );
			}
		}

	}

	public static class GroupRegexpComboRenderer implements ListCellRenderer
	{
		private ListCellRenderer mDelegate;

		public GroupRegexpComboRenderer( ListCellRenderer inDelegate )
		{
			mDelegate = inDelegate;
		}

		@Override
		public Component getListCellRendererComponent( JList inList, Object inValue,
				int inIndex, boolean inIsSelected, boolean inCellHasFocus )
		{
			Component retval = mDelegate.getListCellRendererComponent( inList, inValue,
					inIndex, inIsSelected, inCellHasFocus );

			if ( retval instanceof JComponent )
				((JComponent) retval).setToolTipText( WFE_TLoc.translate( "wfeditor.ds.param.groupregexp.tt"
						+ inIndex ) );

			return retval;
		}

	}
}
