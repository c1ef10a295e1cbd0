/*
 * Modal logon dialog that collects a user name, password and server and hands them to
 * UserInfo.ValidatePassword, closing once a logon succeeds or a client update has been started.
 * The constructor builds the layout around the given server model and fills in the previous user.
 * AL1 handles the buttons, Enter in the password field, user-name edits and window closing, and
 * its DoLogon calls the dialog's ValidatePassword, which turns each UserInfoException into an
 * error message. When the server reports a different build within the same major version, the
 * optional UpdateHandler is asked to start an update, and iInstallUpdateNow keeps the outcome for
 * the caller to read after the modal dialog returns.
 */
package com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TBuildInfo;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TComboBoxEditor;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class LoginWindow extends JDialog implements BG_IFreeable {
    /**
     * User name given to the constructor; it stays null when none was given and is later passed to
     * BGUtilities.SetCurrLogonData.
     */
    private String iPreviousUser;
    private JTextField iUserNameF;
    private JPasswordField iPasswordF;
    private JComboBox iServerF;
    private JButton iOkButton, iCancelButton;
    /**
     * Optional; while null, a version mismatch only produces an error message and no update is
     * offered.
     */
    private UpdateHandler iUpdateHandler;
    /**
     * Becomes true only after the user agreed to the update and startUpdate returned true without
     * throwing; DoLogon and the caller read it after validation.
     */
    private boolean iInstallUpdateNow = false ;

    LoginWindow(Frame owner, ComboBoxModel mod, String prevUsr) 
    {
        // The third argument makes the dialog modal, so setVisible(true) blocks the caller until
        // the dialog is hidden.
        super(owner,Loc.translate("applications.logon.title.LogonTitle"), true);
        build(mod);
        if(prevUsr!=null) {
            iPreviousUser=prevUsr;
            // This runs after build has attached the document listener, so a non-empty previous
            // user enables the OK button straight away.
            iUserNameF.setText(prevUsr);
        }

        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    }

    public void setUpdateHandler(UpdateHandler updateHandler) {
        iUpdateHandler = updateHandler;
    }

    public boolean getInstallUpdateNow() {
        return iInstallUpdateNow ; 
    }

    /**
     * Without a parent the dialog is centred horizontally and placed a quarter of the way down the
     * free space; for example, a 1920x1080 screen and a 400x200 dialog give (760, 220). This
     * relies on pack() having set the size.
     */
    public void setLocationRelativeTo(Component parent) {
        if(parent==null) {
            Dimension paneSize=getSize();
            Dimension screenSize=getToolkit().getScreenSize();
            setLocation((screenSize.width - paneSize.width) / 2, (screenSize.height - paneSize.height) / 4);
        } else {
            super.setLocationRelativeTo(parent);
        }
    }

    /**
     * Hands the content pane to BG_TFree.BGFree before the usual JDialog disposal.
     */
    public void dispose() {
        System.out.println("Login->BGFree");
        BG_TFree.BGFree(getContentPane());
        super.dispose();
    }

    /**
     * Drops the references to the input widgets, so GetComp1 and the listeners must not run after
     * this.
     */
    public void BGFree() {
        iUserNameF = null;
        iPasswordF = null;
        iServerF = null;
        iOkButton = null;
        iCancelButton = null;
    }

    /**
     * Puts the comment text on top, the icon and a label/field grid in the middle and the
     * OK/Cancel pair at the bottom, then wires the listeners. OK starts disabled until the
     * user-name listener sees text.
     */
    private void build(ComboBoxModel mod) 
    {
        JLabel comment = new JLabel(Loc.translate("applications.logon.comment", ""));
        JLabel icon = new JLabel(new BG_TImageIcon("logon"));
        icon.setBorder(new EmptyBorder(10, 10, 10, 10));
        icon.setVerticalAlignment(JLabel.CENTER);
        icon.setHorizontalAlignment(JLabel.CENTER);
        JLabel userNameL = new JLabel(Loc.translate("applications.logon.username"));
        JLabel passwordL = new JLabel(Loc.translate("applications.logon.password"));
        JLabel serverL = new JLabel(Loc.translate("applications.logon.server"));
        iUserNameF = new JTextField(25);
        iPasswordF = new JPasswordField(25);
        iServerF = new JComboBox(mod);
        // The server box is editable with a custom editor, so the focus and mouse listeners go on
        // the editor rather than on the combo itself.
        BG_TComboBoxEditor editor = new BG_TComboBoxEditor();
        iServerF.setEditable(true);
        iServerF.setEditor(editor);
        // Separate MFL instances keep separate mouse flags, so a click in the two text fields does
        // not change select-on-focus in the server editor.
        MFL fieldListener = new MFL(), comboListener = new MFL();
        iUserNameF.addMouseListener(fieldListener);
        iUserNameF.addFocusListener(fieldListener);
        iPasswordF.addMouseListener(fieldListener);
        iPasswordF.addFocusListener(fieldListener);
        editor.addMouseListener(comboListener);
        editor.addFocusListener(comboListener);
        iOkButton = new JButton(Loc.translate("applications.caption.OK"));
        iCancelButton = new JButton(Loc.translate("applications.caption.CANCEL"));
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());
        JPanel buttonPanel = new JPanel(new GridLayout(1, 2, 6, 0));
        buttonPanel.setBorder(new EmptyBorder(5, 0, 0, 0));
        buttonPanel.add(iOkButton);
        buttonPanel.add(iCancelButton);
        JPanel buttonWrapper = new JPanel(new GridBagLayout());
        // One constraints object is reused for every add; GridBagLayout copies constraints when a
        // component is added, so later changes only affect components added afterwards.
        GridBagConstraints constraints = new GridBagConstraints();
        buttonWrapper.add(buttonPanel, constraints);
        JPanel fieldsPanel = new JPanel(new GridBagLayout());
        // Column 0 holds the labels anchored right; column 1 holds the fields, which stretch
        // horizontally. Both columns keep the same top and right insets.
        constraints.gridx = 0;
        constraints.insets.top = 2;
        constraints.insets.right = 2;
        constraints.anchor = GridBagConstraints.EAST;
        constraints.gridy = 0;
        fieldsPanel.add(userNameL, constraints);
        constraints.gridy = 1;
        fieldsPanel.add(passwordL, constraints);
        constraints.gridy = 2;
        fieldsPanel.add(serverL, constraints);
        constraints.gridx = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridy = 0;
        fieldsPanel.add(iUserNameF, constraints);
        constraints.gridy = 1;
        fieldsPanel.add(iPasswordF, constraints);
        constraints.gridy = 2;
        fieldsPanel.add(iServerF, constraints);
        JPanel centerPanel = new JPanel(new BorderLayout());
        centerPanel.add("West", icon);
        centerPanel.add("Center", fieldsPanel);
        JPanel mainPanel = new JPanel(new BorderLayout(0, 5));
        mainPanel.setBorder(new EmptyBorder(10, 5, 5, 5));
        mainPanel.add("North", comment);
        mainPanel.add("Center", centerPanel);
        mainPanel.add("South", buttonWrapper);
        contentPane.add("Center", mainPanel);
        // These three commands are the values AL1.actionPerformed switches on.
        iOkButton.setActionCommand("ok");
        iCancelButton.setActionCommand("ca");
        iPasswordF.setActionCommand("pw");
        AL1 actionListener = new AL1();
        iOkButton.addActionListener(actionListener);
        iCancelButton.addActionListener(actionListener);
        iPasswordF.addActionListener(actionListener);
        // Only edits to the user name decide whether OK is enabled, so the password and server may
        // still be empty when OK is pressed.
        iUserNameF.getDocument().addDocumentListener(actionListener);
        iOkButton.setEnabled(false);
        addWindowListener(actionListener);
        getRootPane().setDefaultButton(iOkButton);
        // pack() fixes the size that setLocationRelativeTo(null) uses for centring.
        pack();
    }

    /**
     * Selects all text when a field gains focus by keyboard, but leaves the caret where the user
     * clicked when focus came from a mouse press.
     */
    private static class MFL extends MouseAdapter implements FocusListener 
    {
        private boolean iMFlag;
        /**
         * The press sets the flag, so the next focusGained only clears it instead of selecting
         * all.
         */
        public void mousePressed(MouseEvent ev) {
            iMFlag = true;
        }

        public void focusGained(FocusEvent ev) {
            if(iMFlag) {
                iMFlag = false;
            } else {
                Object c = ev.getSource();
                if(c != null && c instanceof JTextField) ((JTextField) c).selectAll();
            }
        }

        public void focusLost(FocusEvent ev) 
        {
        }
    }

    /**
     * Chooses the field to focus when the dialog opens: the password field if a user name is
     * already filled in, otherwise the user-name field. For example, a prefilled name gives the
     * password field.
     */
    JComponent GetComp1()
    {
        JComponent retval = iUserNameF;
        if (iUserNameF.getText().trim().length() > 0)
            retval = iPasswordF;
        return retval;
    }
    /**
     * Minimum and maximum both equal the preferred size, so the dialog is treated as fixed-size.
     */
    public Dimension getMaximumSize() {
        return getPreferredSize();
    }

    public Dimension getMinimumSize() {
        return getPreferredSize();
    }

    
    private boolean ValidatePassword(String host, String usr, String pw, String buildNr)
    {
        try {
            if (host == null || host.length() <= 0)
                throw new UserInfoException(Loc.translate("Fill in the Server Field."));
            if (usr == null || usr.length() <= 0)
                throw new UserInfoException(Loc.translate("Fill in the UserName Field."));
            usr = usr.trim();
            host = host.trim();
            final int idx = usr.indexOf('@');
            if (idx < 0) 
				usr = usr + '@' + host;
            return UserInfo.ValidatePassword(host, usr, pw, buildNr);
        } catch (UserInfoException e) {
        	// Exceptions built without parameters are shown by their message alone.
        	Object[] params = e.getParameters() ;
        	if ( params == null ){
        		Msg.error(this, e.getMessage());
        	} else {
        		boolean updateRequired = false;

        		if ( "appl.logon.msg.WRONG_VERS2".equals ( e.getMessage())){
        			// The order comes from UserInfo.ValidatePassword: client major version, client
        			// build, then the space-separated tokens of the server's message.
        			String clientMajorVersion = (String)params[0];
        			String clientBuildNumber  = (String)params[1];
        			String serverMajorVersion = (String)params[2];
        			String serverBuildNumber  = (String)params[3];
        			
	        		// Drop the last version component when there is more than one dot
        			if (clientMajorVersion.indexOf(".") != clientMajorVersion.lastIndexOf(".") )
        				clientMajorVersion=clientMajorVersion.substring(0, clientMajorVersion.lastIndexOf(".")) ;
        			// For example, "2.1.0" becomes "2.1", while "2.1" with a single dot is kept as
        			// it is.
        			if (serverMajorVersion.indexOf(".") != serverMajorVersion.lastIndexOf(".") )
        				serverMajorVersion=serverMajorVersion.substring(0, serverMajorVersion.lastIndexOf(".")) ;
        			
        			// An update of the client is required when the major versions match but the build numbers differ
        			updateRequired = clientMajorVersion.equals(serverMajorVersion) && 
        					         ! clientBuildNumber.equals(serverBuildNumber) ;
        			// The mismatch is only written to standard output; the user sees the handler's
        			// dialog below.
        			if (updateRequired){
        				System.out.println("The version of the client (" + clientMajorVersion + " build " + clientBuildNumber + 
        						           ") does not match the version of the server " + host +
			 		  		  		       " (" + serverMajorVersion + " build " + serverBuildNumber + "). An update of the client is required." );
        			}
        		}

        		// Handle the update
        		if ( updateRequired && iUpdateHandler != null ){
    				// The handler receives the trimmed host.
    				iUpdateHandler.setServerHost(host);
        			// The handler's dialog is owned by this login window; a true result means the
        			// user chose to update now.
        			iInstallUpdateNow = iUpdateHandler.showUpdateRequiredDialog(this) ;
        			if (iInstallUpdateNow == true){
        				try {
        					// A false result or any exception leaves iInstallUpdateNow false, so
        					// DoLogon re-enables the inputs instead of closing the dialog.
        					final boolean success = iUpdateHandler.startUpdate() ;
        					if ( success == false)
        						iInstallUpdateNow = false ; 
        				}
        				catch(Exception startEx){
        					startEx.printStackTrace(); 
        					iInstallUpdateNow = false ;
        				}
        			}
        			if ( iInstallUpdateNow ){
        				// Removes the "@host" suffix added above so that the bare name is saved;
        				// for example, "anna@srv1" becomes "anna".
        				if ( usr.toLowerCase().endsWith("@"+host))
        					usr=usr.substring( 0, usr.lastIndexOf("@"+host) ) ;
        				// Update the recently used logon data
        			    BGUtilities.SetCurrLogonData ( iServerF.getModel(), iPreviousUser, host, iPreviousUser, usr) ;
        			}
        		} 
        		else {
        			// Print the usual message for all other cases.
        			// Translate the parameters if required
		    		Object[] ps = new Object[params.length] ;
	    			// String parameters are treated as translation keys; other values pass through
	    			// unchanged.
	    			for(int i=0; i<params.length; i++) {
	    				if ( params[i] instanceof String )
	    					ps[i] = Loc.translate((String)params[i]) ;
	    				else 
	    					ps[i] = params[i] ;
	    			}
	    			Msg.error(this, e.getMessage(), ps);    
        		}
        	}
        	
        }
        // Reached only after an exception has been handled.
        return false;
    }

    /**
     * One listener for the buttons, Enter in the password field, user-name edits and window
     * closing. As an inner class it reads the dialog's fields directly.
     */
    private class AL1 extends WindowAdapter implements ActionListener, DocumentListener {
        public void insertUpdate(DocumentEvent ev) 
        {
            // OK stays enabled while the field has any characters; spaces count as text.
            boolean enb = (iUserNameF.getText().length() > 0);
            iOkButton.setEnabled(enb);
        }
        public void removeUpdate(DocumentEvent ev) 
        {
            // Deletions use the same check, so clearing the name disables OK again.
            insertUpdate(ev);
        }
        public void changedUpdate(DocumentEvent ev) 
        {
        }
        public void windowClosing(WindowEvent ev) 
        {
            // Hiding the dialog ends the modal setVisible(true) call in the caller.
            setVisible(false);
        }

        public void actionPerformed(ActionEvent ev) 
        {
            String ac = ev.getActionCommand();
            if(ac == null) return;
            Component c = (Component) ev.getSource();
            if(ac.equals("ok") || ac.equals("pw")) 
            {
                // Sends the client's own build number so that the server can compare versions.
                DoLogon(c, BG_TBuildInfo.GetBuildNumber());
            } else if(ac.equals("ca")) 
            {
                int mdf = ev.getModifiers();
                // Cancel with Alt held logs on without a build number check
                if((mdf & ActionEvent.ALT_MASK) > 0) 
                {
                    if ( iUpdateHandler != null )
    					iUpdateHandler.setIgnoreUpdates(true);
                    // Takes the same logon path as OK, but with "*" in place of the client build
                    // number.
                    DoLogon(c, "*");
                } 
                else
                {
                	// A plain cancel hides the dialog without a logon, so no user is stored.
                	setVisible(false);
                }
            }
        }

        /**
         * Marks the UI busy and disables OK and the password field during validation. The dialog
         * closes on success or when an update has started; otherwise the inputs are re-enabled for
         * another attempt.
         */
        private void DoLogon(Component c, String buildNr)
        {
            boolean ok = false ;
            BGUtilities.setGlobalBusyOn(c);
            iOkButton.setEnabled(false);
            iPasswordF.setEnabled(false) ;
                // With an editable combo the selected item may be text the user typed rather than
                // a model entry.
                String host = (String) iServerF.getSelectedItem();
                String usr = iUserNameF.getText();
                String pw = new String(iPasswordF.getPassword());
                ok = ValidatePassword(host, usr, pw, buildNr);
            BGUtilities.setGlobalBusyOff(c);
            if ( ok ||  iInstallUpdateNow ) {                
                setVisible(false);    
            }
            else  {                
                iOkButton.setEnabled(true);
                iPasswordF.setEnabled(true) ;
            }
        }

    }

}
