package com.ralletor.bg.core.server.ui.general.smartnames;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

/**
*
* This button asks SN_TModel for the SN_TDlg and displays it. When the user leaves the
* textfield ( SN_TTextField) associated with it, the textfield is still active.
* This gives the opportunity to select a smartname and insert it in the textfield.
*
**/
public class SN_TButton extends JButton
{
  private SN_TModel iModel= null;
  private boolean iAllowSN= true;

  ArrayList<SN_TTextField> iRegisteredFields = new ArrayList<SN_TTextField>(5);

  private boolean mEmbedded=false;


  static
  {
    // Runs once, before any instance exists, so the "templates" keys translated in the constructor
    // are already available.
    Loc.addDatabase("templates"); //force databasechange
  }

  /**
  * This SN_TButton gets it's smartnames from a SN_TModel
  * @param inModel
  */
  public SN_TButton( SN_TModel inModel, boolean inShowCaption)
  {
    super( inShowCaption ? Loc.translate("templates.button.caption.template") : null,
    			BG_TImageIcon.LoadImageFor("insertsmartnames") );
    iModel= inModel;
    setToolTipText( Loc.translate("templates.button.tooltip.template"));
    addActionListener( iAL);
  }

  public void setEmbedded(boolean Embedding)
	{mEmbedded=Embedding;}

  public SN_TDlg GetSNDlg()
  {
    Window caller= SwingUtilities.getWindowAncestor( this);
    if ( caller == null) return null;
    return SN_TDlg.getDialog( caller);
  }

  public void SetSmartNamesDlg( SN_TDlg inDlg)
  {
  	//unused
	}

  /**
   * A single registered field is always the active one and gets no focus listener. Focus tracking
   * starts only at the second field, and then both the first and the second field get the
   * listener.
   */
  public void RegisterTextField( SN_TTextField inField)
  {
    iRegisteredFields.add( inField);
    if ( iRegisteredFields.size() == 1)
    {
      iModel.SetActiveTextField( inField.GetID());
      iModel.SetURLAllowed( inField.URLAllowed());
    }
    else if ( iRegisteredFields.size() == 2  )
    {
	  iRegisteredFields.get(0).addFocusListener( iFocusHandler);
	  iRegisteredFields.get(1).addFocusListener( iFocusHandler);
    }
    else	// > 2 fields registered
    {
      inField.addFocusListener( iFocusHandler);
    }
  }

  /**
   * Unregisters The Smart Name Listener From the Field
   * @param inField
   */
  public void unregisterTextField(SN_TTextField inField)
  {
    // Removing the listener is harmless when the field never had one.
    iRegisteredFields.remove(inField);
    inField.removeFocusListener(iFocusHandler);
    if (iRegisteredFields.isEmpty())
    {
   		// With no fields left, -1 marks no active field and URLs are allowed again.
   		iModel.SetActiveTextField(-1);
      	iModel.SetURLAllowed(true);
    }
    else if ( iRegisteredFields.size() == 1)
    {
      // Back to one field: that field no longer needs focus tracking and becomes the fixed target.
      SN_TTextField The_Last= iRegisteredFields.get(0);
      The_Last.removeFocusListener( iFocusHandler);
     	iModel.SetActiveTextField(The_Last.GetID());
      iModel.SetURLAllowed( The_Last.URLAllowed());
    }
  }

  public void SetActiveField( SN_TTextField inField)
  {
	  	iModel.SetActiveTextField( inField.GetID());
  }


  /**
   This overrides setEnabled and checks iAllowSN.
   Disabling of this button results in iAllowSn being set to false.
   Enabling goes through normally.
   @see iAllowSN*/
  public void SetButtonEnabled( boolean inValue)
  {
    iAllowSN= inValue;
    super.setEnabled( inValue);
  }

  /**
   * Ignored while iAllowSN is false.
   */
  public void setEnabled( boolean inValue)
  {
    if ( iAllowSN)
    {
      super.setEnabled( inValue);
    }
  }

  /**
   When a TButton gets clicked the Smart Name Dialog will Show Up
   @see ActionListener
   @see ActionEvent*/
  private ActionHandler iAL= new ActionHandler();
  private class ActionHandler implements ActionListener
  {
    public void actionPerformed(ActionEvent ae)
    {
    	// The finally block below always restores the cursor, even when opening the dialog throws.
    	BGUtilities.setGlobalBusyOn( SN_TButton.this);	// Show Busy Cursor

    	try
    	{
            // When embedded, every click targets the first registered field, whatever field had
            // focus last.
            if (mEmbedded && iRegisteredFields.size()>0)
            {
                //initialize active Field
                SetActiveField(iRegisteredFields.get(0));
                iModel.SetURLAllowed(iRegisteredFields.get(0).URLAllowed());
            }
            Window w = SwingUtilities.getWindowAncestor( SN_TButton.this);
            // At most one dialog is shown per window. An existing dialog is given this button's
            // model and raised instead of being created again.
            SN_TDlg dlg= SN_TDlg.getDialog(w);
            if(dlg== null)
            {
              dlg = SN_TDlg.showDialog(w, iModel);
            }
            else
            {
              dlg.setModel(iModel);
              dlg.toFront();
            }
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    		Msg.error( SN_TButton.this, Loc.translate("template.error.couldnotopenthetemplatechooser", e.getMessage()), e );
    	}
    	finally
    	{
    		BGUtilities.setGlobalBusyOff( SN_TButton.this);	// Restore Cursor
    	}
    }
  }

  /**
   * If this button's parent window is focused the button becomes enabled.
   * @see FocusListener*/
  private class FocusHandler implements FocusListener
  {
    /**Allows the button who gained focus to be used
    @param inFocusEvent*/
    public void focusGained( FocusEvent inFocusEvent)
    {
      // Temporary focus changes, such as switching to another window, do not change the active
      // field.
      if ( inFocusEvent.isTemporary()) return;
      if (inFocusEvent.getSource() instanceof SN_TTextField)
      {
      	final SN_TTextField txf = (SN_TTextField)inFocusEvent.getSource();
     	// The update runs after the current focus event has been dispatched.
     	SwingUtilities.invokeLater(new Runnable(){
			public void run() {
		        // If there are 2 textfields registered then removing the focus, will disable the button.

				    if (!mEmbedded 		// If NOT Embedded in a filterdialog
				    		&& iRegisteredFields.size() > 1) {
 				        setEnabled(true);
   				}
				    iModel.SetURLAllowed( txf.URLAllowed() );
    			SetActiveField(txf);
			}
     	});
      }
    }

    /**Disables the button who lost focus to be used
    @param inFocusEvent
    @see SN_TTextField*/
    public void focusLost( FocusEvent inFocusEvent )
    {
      // With one field or none there is nothing to switch between. The null check covers calls
      // that arrive after BGFree has cleared the list.
      if ( iRegisteredFields == null || iRegisteredFields.size() <= 1) return;
      if ( inFocusEvent.isTemporary()) return;
      if ( inFocusEvent.getSource() instanceof SN_TTextField)
      {
      	Component comp = inFocusEvent.getOppositeComponent();
      	// Focus moving to this button, to another registered field, or into the smartname dialog
      	// keeps the button enabled, so a smartname can still be inserted into the field that was
      	// left.
      	if (comp == SN_TButton.this) return;
      	if (iRegisteredFields != null)
      	{
  	    	for (Iterator it = iRegisteredFields.iterator(); it.hasNext();)
  			{
  				SN_TTextField field = (SN_TTextField)it.next();
  		      if ( comp == field) return;
  			}
      	}

      	// Get the opposite component to check if its parent window equals smartname dialog window
      	if (comp != null)
      	{
      		Window win = SwingUtilities.getWindowAncestor(comp);		// Get the windowancestor of the oppositecomponent
      		if (win == GetSNDlg()) return;								// If equal return and leave the button enabled
      	}
    	// Embedded buttons are never disabled by focus loss.
    	if (!mEmbedded)
    	{	// Disable the button later on the event thread
    		SwingUtilities.invokeLater(new Runnable(){
				public void run() {
	    			setEnabled( false);
				}
	     	});
    	}
      }
    }
  }

  /**Frees This Specific TButton*/
  public void BGFree()
  {
      removeActionListener( iAL);
      if ( iFocusHandler != null)
      {
      	// Focus listeners exist only when more than one field was registered.
      	if (iRegisteredFields.size() > 1)
      	{
      		for (Iterator it = iRegisteredFields.iterator(); it.hasNext();)
      		{
        		SN_TTextField field = (SN_TTextField)it.next();
	        	field.removeFocusListener( iFocusHandler);
      		}
      	}

       	iFocusHandler= null;
      }

      iRegisteredFields.clear();
      // After this call the button must not be used again, because the field list is gone.
      iRegisteredFields = null;
  }

  /**FocusHandler:
    This handler changes the state of the activeness when the textfunction is
    in focus.
    @see FocusListener
  **/
  private FocusHandler iFocusHandler= new FocusHandler();
}
