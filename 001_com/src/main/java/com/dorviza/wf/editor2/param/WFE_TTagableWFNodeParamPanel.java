/*
 * Edits a node's tag through an editable combo box. setWFNode puts the node's current tag first,
 * then adds the tag catalog and any "extraTags" client property, with duplicates removed and the
 * rest sorted. notifyOK trims the selected or typed text and stores it as the tag. Subclasses can
 * relabel the panel through getTagLabel.
 */
package com.dorviza.wf.editor2.param;

import com.dorviza.wf.editor2.loc.WFE_TLoc;
import com.dorviza.wf.editor2.model.WFE_TWFNode;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JLabel;

public class WFE_TTagableWFNodeParamPanel extends WFE_TAbstractParamPanel
{
	private WFE_TWFNode iWFNode;

	private JComboBox iTagCombo;

	private JLabel iTagLabel;


	public WFE_TTagableWFNodeParamPanel()
	{
		init();
	}


	public void dispose()
	{
    // nothing to dispose
	}


	public boolean notifyCancel()
	{
		return true;
	}


	public boolean notifyOK()
	{
		// Surrounding spaces are dropped: " main " is stored as "main".
		String tag = ((String) iTagCombo.getSelectedItem()).trim();
		iWFNode.setTag( tag );
		return true;
	}


	public void setWFNode( WFE_TWFNode inWFNode )
	{
		iWFNode = inWFNode;

		ArrayList tagCatalog = inWFNode.getTagCatalog();
		int size = tagCatalog.size();
		ArrayList tags = new ArrayList( size );
		// Tracks tags already seen, so only the first copy is kept: a catalog of [b, a, b] yields
		// [b, a].
		Set temp = new HashSet( size );
		for ( Iterator iter = tagCatalog.iterator(); iter.hasNext(); )
		{
			String tag = (String) iter.next();
			if ( !temp.contains( tag ) )
			{
				tags.add( tag );
				temp.add( tag );
			}
		}
		// add extra tag, and sort...
		Collection extraTags = (Collection) inWFNode.getClientProperty( "extraTags" );
		if ( extraTags != null )
		{
			for ( Iterator iterator = extraTags.iterator(); iterator.hasNext(); )
			{
				String extraTag = (String) iterator.next();
				if ( !temp.contains( extraTag ) )
				{
					tags.add( extraTag );
					temp.add( extraTag );
				}
			}
		}
		// The Collator gives locale-aware ordering instead of plain character-code order.
		Collections.sort( tags, Collator.getInstance() );

		// Clearing first keeps repeated setWFNode calls from piling up items.
		iTagCombo.removeAllItems();
		// The current tag comes first so it starts out selected: tag "b" with tags [a, b, c] gives
		// the items b, a, c.
		iTagCombo.addItem( inWFNode.getTag() );
		for ( Iterator iter = tags.iterator(); iter.hasNext(); )
		{
			String tag = (String) iter.next();
			if ( !tag.equals( inWFNode.getTag() ) )
				iTagCombo.addItem( tag );
		}
	}


	public JLabel getTagLabel()
	{
		return iTagLabel;
	}


	public JComboBox getTagCombo()
	{
		return iTagCombo;
	}


	private void init()
	{
		iTagCombo = new JComboBox();
		iTagCombo.setEditable( true );

		iTagLabel = new JLabel( WFE_TLoc.translate( "wfedit.tm.param.tag" ) );

		setLayout( new GridBagLayout() );
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		add( iTagLabel, c );

		// Reuses the constraints for the next cell in the same row, where the combo stretches to
		// fill the width.
		c.gridx++;
		c.insets.left = 10;
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		add( iTagCombo, c );

		// Fresh constraints keep the glue from inheriting the left inset and fill; its weighty
		// pushes both rows to the top.
		c = new GridBagConstraints();

		c.gridx = 0;
		c.gridy = 1;
		c.weighty = 1;
		add( Box.createGlue(), c );
	}
}
