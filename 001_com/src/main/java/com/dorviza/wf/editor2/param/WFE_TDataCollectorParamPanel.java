/*
 * Edits the error policy of a data collector node through two radio buttons. setWFNode copies the
 * canvas node's policy into a fresh panel model, and radio clicks write only to that copy.
 * notifyOK writes the copy back to the canvas node, so cancelling leaves the node untouched.
 * setWFNode must run before any button is clicked, because the listener writes into the panel
 * model.
 */
package com.dorviza.wf.editor2.param;

import com.dorviza.wf.editor2.loc.WFE_TLoc;
import com.dorviza.wf.editor2.model.WFE_TDataCollector;
import com.dorviza.wf.editor2.model.WFE_TWFNode;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class WFE_TDataCollectorParamPanel extends WFE_TAbstractParamPanel
{
	/**
	 * The node on the canvas; it is changed only in notifyOK.
	 */
	private WFE_TDataCollector iCanvasModel = null;

	/**
	 * Holds the pending choice until OK.
	 */
	private WFE_TDataCollector iPanelModel = null;

	private JRadioButton iRBFailOnErrors;

	private JRadioButton iRBIgnoreErrors;


	public WFE_TDataCollectorParamPanel()
	{
		init();
	}


	public void setWFNode( WFE_TWFNode inNode )
	{
		iCanvasModel = (WFE_TDataCollector) inNode;
		iPanelModel = new WFE_TDataCollector();
		iPanelModel.setErrorPolicy( iCanvasModel.getErrorPolicy() );
		// setSelected does not fire action events, which is why the policy was copied first. A
		// policy matching neither string leaves both buttons unselected, and the panel model keeps
		// that value.
		if ( "failonerrors"
				.equals( iPanelModel.getErrorPolicy() ) )
		{
			iRBFailOnErrors.setSelected( true );
		}
		else if ( "ignoreerrors"
				.equals( iPanelModel.getErrorPolicy() ) )
		{
			iRBIgnoreErrors.setSelected( true );
		}
	}


	public boolean notifyOK()
	{
		// If no button was clicked, the original policy is written back unchanged, including an
		// unrecognized one.
		iCanvasModel.setErrorPolicy( iPanelModel.getErrorPolicy() );
		return true;
	}


	public boolean notifyCancel()
	{
		return true;
	}


	public void dispose()
	{
	}


	private void init()
	{
		JPanel pnlRadioButtons = new JPanel();
		pnlRadioButtons.setLayout( new BoxLayout( pnlRadioButtons,
				BoxLayout.PAGE_AXIS ) );
		pnlRadioButtons.setBorder( BorderFactory.createEmptyBorder( 5, 10, 0, 0 ) );
		pnlRadioButtons.setOpaque( false );

		iRBFailOnErrors = new JRadioButton( WFE_TLoc.translate( "wfedit.dc.param.fe" ) );
		iRBIgnoreErrors = new JRadioButton( WFE_TLoc.translate( "wfedit.dc.param.ie" ) );

		// These commands become the stored policy through the listener, so they must match the
		// strings setWFNode compares against.
		iRBFailOnErrors.setActionCommand( "failonerrors" );
		iRBIgnoreErrors.setActionCommand( "ignoreerrors" );

		ErrorPolicyActionListener epal = new ErrorPolicyActionListener();
		iRBFailOnErrors.addActionListener( epal );
		iRBIgnoreErrors.addActionListener( epal );

		// The group makes the two choices mutually exclusive.
		ButtonGroup grp = new ButtonGroup();

		grp.add( iRBFailOnErrors );
		grp.add( iRBIgnoreErrors );

		pnlRadioButtons.add( iRBFailOnErrors );
		pnlRadioButtons.add( iRBIgnoreErrors );

		setLayout( new GridBagLayout() );

		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.LINE_START;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 1.0;
		add( new JLabel( WFE_TLoc.translate( "wfedit.errorpol" ) ), c );

		// With weighty 1 this row takes all extra height, and the anchor keeps the buttons at the
		// top left.
		c.anchor = GridBagConstraints.FIRST_LINE_START;
		c.weighty = 1.0;
		add( pnlRadioButtons, c );
	}

	private class ErrorPolicyActionListener implements ActionListener
	{

		public void actionPerformed( ActionEvent e )
		{
			System.out.println( e.getActionCommand() );
			// Fails with a null model if a button is clicked before setWFNode.
			iPanelModel.setErrorPolicy( e.getActionCommand() );
		}

	}
}
