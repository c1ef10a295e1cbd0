/*
 * Base for node parameter panels: a dialog hands the panel its node with setWFNode, then calls
 * notifyOK or notifyCancel, where a false result keeps the dialog open, and finally dispose. The
 * OK action and privileges are stored here for subclasses to read.
 */
package com.dorviza.wf.editor2.param;

import com.dorviza.wf.editor2.model.WFE_TWFNode;
import com.dorviza.wf.editor2.privileges.WFE_IPrivileges;

import javax.swing.Action;
import javax.swing.JPanel;

public abstract class WFE_TAbstractParamPanel extends JPanel
{
	private Action iOKAction = null;

	private WFE_IPrivileges iPrivileges = null;


	public abstract void setWFNode( WFE_TWFNode inNode );


	public abstract boolean notifyOK();


	public abstract boolean notifyCancel();


	public abstract void dispose();


	public void setPrivileges( WFE_IPrivileges inPrivileges )
	{
		this.iPrivileges = inPrivileges;
	}


	protected WFE_IPrivileges getPrivileges()
	{
		return iPrivileges;
	}


	protected Action getOKAction()
	{
		return iOKAction;
	}


	public boolean useSystemInsets()
	{
		return true; // default behaviour
	}


	/**
	 * Package-private, so only classes in this package, such as the parameter dialog, can install
	 * the action.
	 */
	void setOKAction( Action inOKAction )
	{
		iOKAction = inOKAction;
	}
}
