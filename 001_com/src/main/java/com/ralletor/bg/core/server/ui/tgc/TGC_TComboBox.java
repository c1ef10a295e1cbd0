/*
 * Binds a Swing combo box to one named option of a TGF_IOptions object. The list holds model
 * values, a parallel string array holds the text shown for each of them, and an optional icon
 * array is indexed the same way. Action events, and focus loss in an editable box, write the
 * selection into the options object. update() pulls the stored option back into the selection and
 * writes it again if the box could not take it. When iLoc2Mod is set, string selections are turned
 * from shown text back into model values, and the localized editor converts the other way. A
 * nested Publishable exposes the option as a public parameter, and its Editor works on a separate
 * copy of the box.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TPopupType;
import com.ralletor.bg.core.server.ticket.AT_TPublicParameter;
import com.ralletor.bg.core.server.ticket.AT_TRestrictedValue;
import com.ralletor.bg.core.server.ticket.AT_TSimpleType;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TComboBoxCompleter;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishableEditor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseListener;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ComboBoxEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * <p>
 * Extension of JComboBox to provide some additional functionalities:
 * </p>
 * <ul>
 * <li>Supports the concept of a separator in the selections. If the used item
 * is set to this separator it is ignored.</li>
 * <li>Provides the possibility to attach display texts to each item that may
 * be in a different language than the items themselves.</li>
 * <li>Notifies the TGF_IOptions object of changed options.</li>
 * </ul>
 */
public class TGC_TComboBox extends JComboBox implements BG_IFreeable
{
  //------------- Constant declarations --------------------------------------

  public static final Object sSeparator = new Character( '\uf001' );


  //------------- Instance data ----------------------------------------------

  private TGF_IOptions iModel;
  protected String iOptionName;
  /**
   * iChoicesLoc holds the shown text for the model value at the same index of iChoicesMod, and
   * iChoicesIcons is indexed the same way, with null entries when no icons were given. SetChoices
   * replaces all three together.
   */
  private String [] iChoicesLoc;
  private Vector iChoicesMod;
  private Icon [] iChoicesIcons;
  /**
   * When true, String selections pass through Loc2Mod before they are stored, so shown text
   * becomes a model value again; setLocalizedEditor keeps this flag in step with the editor.
   */
  private boolean iLoc2Mod = false;
  
  /**
   * Stays null when public parameter support was not allowed at construction; every use checks for
   * null first, and BGFree clears it.
   */
  private Publishable iPublishable = null;

  /**
   * Kept as fields so the same instances can be removed later; iFListener is only ever put on the
   * editor component.
   */
  private CBL1 iCBListener = new CBL1();
  private FL1 iFListener = new FL1();


  //------------- Constructor ------------------------------------------------

  public TGC_TComboBox( TGF_IOptions model, String optionName,
                        Vector choicesModel, String [] choicesLoc )
  {
    this( model, optionName, choicesModel, choicesLoc, 
          /* choicesIcons */ null ); 
  }
  
  public TGC_TComboBox( TGF_IOptions model, String optionName,
                        Vector choicesModel, String [] choicesLoc, Icon [] choicesIcons )
  {
    // Both public constructors turn public parameter support on; only code in this package can
    // build a box without it.
    this( model, optionName, choicesModel, choicesLoc, 
          choicesIcons,
          /* allowPublicParameterSupport */ true );
  }

  
  TGC_TComboBox( TGF_IOptions model, String optionName,
                 Vector choicesModel, String [] choicesLoc, Icon [] choicesIcons,
                 boolean allowPublicParameterSupport )
  {
    // The super constructor builds a first model from the vector, and SetChoices then installs its
    // own model and the parallel arrays.
    super ( choicesModel );
    iModel = model;
    iOptionName = optionName;
    SetChoices( choicesModel, choicesLoc, choicesIcons );
    setEditable( false );
    setRenderer( new RendererAdapter( getRenderer() ) );
    addActionListener( iCBListener );
    setOpaque( false );
    // The publishable is created last, so the updatePublicParameter call inside SetChoices and the
    // setEditable(false) call above find it null and do nothing with it.
    if ( allowPublicParameterSupport )
    {
      iPublishable = new Publishable( this );
    }
  } /* end of constructor TGC_TComboBox */

  
  /**
   * Stops public parameter handling and stops selections reaching the options; both fields are
   * nulled, so a second call does nothing.
   */
  public void BGFree()
  {
    if ( iPublishable != null )
    {
      iPublishable.deactivate( false );
      iPublishable = null;
    }
    if ( iCBListener != null )
    {
      removeActionListener( iCBListener );
      iCBListener = null;
    }
  }

  
  //----------------------------------------- editable --------------------------------------
  
  public void setEditable( boolean aFlag )
  {
    // The publishable is cycled only on a real change; createTypeInfo reads isEditable, so its
    // result differs on each side of the switch.
    if ( isEditable() != aFlag )
    {
      super.setEditable( aFlag );
      if ( iPublishable != null )
      {
        iPublishable.deactivate( /* cancel */ false );
        iPublishable.activate();
      }
    }
    // Runs even when the flag is unchanged, so the focus listener remains only on editable boxes,
    // where losing focus commits typed text through upd.
    setMyFocusList( aFlag );
  }
  
  
  /**
   * Wraps or unwraps the current editor and sets iLoc2Mod to match, so the editor shows shown text
   * while the selection holds model values; repeating the same flag changes nothing.
   */
  public void setLocalizedEditor( boolean localized )
  {
    ComboBoxEditor editor = getEditor();
    if ( localized )
    {
      if ( ! ( editor instanceof LocalizedComboBoxEditor ) )
      {
        setLoc2Mod( localized );
        setEditor( new LocalizedComboBoxEditor( editor ) );
      }
    }
    else
    {
      if ( editor instanceof LocalizedComboBoxEditor )
      {
        setLoc2Mod( localized );
        //-- Restore the editor wrapped by the localized editor.
        setEditor( ( (LocalizedComboBoxEditor)editor ).getDelegate() );
      }
    }
  }
  
  
  private void setMyFocusList( boolean b )
  {
    // A failure while moving the listener is printed and swallowed, so the editor switch or
    // editability change that called this still completes.
    try
    {
      ComboBoxEditor ce = getEditor();
      Component c = ce != null ? ce.getEditorComponent() : null;
      if ( c != null )
      {
        //-- First remove to avoid duplication of our focus listener
        c.removeFocusListener( iFListener );
        if ( b )
        {
          c.addFocusListener( iFListener );
        }
      }
    }
    catch ( Throwable t )
    {
      t.printStackTrace();
    }
  }


  /**
   * Moves the focus listener from the old editor component to the new one; it is added even on a
   * non-editable box, and the setEditable call that follows removes it again.
   */
  public void setEditor( ComboBoxEditor editor )
  {
    setMyFocusList( false );
    super.setEditor( editor );
    setMyFocusList( true );
  }


  protected TGC_TComboBox createEditorComponent( TGF_IOptions model, String optionName )
  {
    // The exact runtime class is compared, so a subclass that does not override this fails here
    // instead of getting a plain TGC_TComboBox. The copy shares the current choice vector and
    // arrays but is bound to the given options model.
    if ( ! this.getClass().equals( TGC_TComboBox.class ) )
    {
      throw new RuntimeException( "Wrong editor component for " + getClass().getSimpleName() + 
                                  ". Please override createEditorComponent() for " + getClass().getSimpleName() );
    }
    return new TGC_TComboBox( model, optionName, iChoicesMod, iChoicesLoc, iChoicesIcons );
  } /* end of createEditorComponent */




  //------------- Getters for special functions for this component -----------

  public TGF_IOptions getOptionsModel()
  {
    return iModel;
  }


  public String getOptionName()
  {
    return iOptionName;
  }


  /**
   * These public parameter accessors return false or null, or do nothing, when support was turned
   * off at construction.
   */
  public boolean getAllowPublicParameterSupport()
  {
    return iPublishable == null ? false : iPublishable.getAllowPublicParameterSupport();
  }


  public String getDisplayName()
  {
    return iPublishable == null ? null : iPublishable.getDisplayName();
  }


  public void setAllowPublicParameterSupport( boolean supported )
  {
    if ( iPublishable != null )
    {
      iPublishable.setAllowPublicParameterSupport( supported );
    }
  }


  public void setDisplayName( String displayName )
  {
    if ( iPublishable != null )
    {
      iPublishable.setDisplayName( displayName );
    }
  }
  
  
  void setLoc2Mod( boolean value )
  {
    iLoc2Mod = value;
  }
  
  //============= Interface =====================================================

  public void SetChoices( Vector choicesModel, String [] choicesLoc, int  newChoice )
  {
    // newChoice must be a valid index, or elementAt throws before anything changes. The value is
    // stored directly and selected again after the swap, because the new DefaultComboBoxModel
    // starts on its own first element. Example: choices [a, b, c] with newChoice 2 leave the
    // option and the selection at c.
    Object val = choicesModel.elementAt( newChoice );
    setSelectedItem( val );
    SetChoices( choicesModel, choicesLoc );
    if ( iModel != null )
    {
      iModel.setOption( iOptionName, val );
    }
    setSelectedItem( val );
  }

  
  public void SetChoices( Vector choicesModel, String [] choicesLoc )
  {
    SetChoices( choicesModel, choicesLoc, null );
  }
  
  public void SetChoices( Vector choicesModel, String [] choicesLoc, Icon [] choicesIcons )
  {
    // Shown texts and icons must match in length. The model vector is not checked against them, so
    // the lookup methods check array bounds themselves.
    if ( choicesLoc != null && choicesIcons != null )
    {
      if ( choicesLoc.length != choicesIcons.length )
      {
        throw new IllegalArgumentException( choicesLoc.length + " <> " + choicesIcons.length );
      }
    }
    iChoicesLoc = choicesLoc;
    iChoicesMod = choicesModel;
    // choicesLoc must be non-null here because its length sizes the icon array; an array of nulls
    // lets the renderer index icons wherever it indexes texts.
    iChoicesIcons = choicesIcons == null ? new Icon[ choicesLoc.length ] : choicesIcons;
    setModel( new DefaultComboBoxModel( choicesModel ) );
        
    //-- Any model change may require the creation of a new PublicParameter.
    updatePublicParameter();
  } /* end of SetChoices */


  /**
   * Acts only for a non-editable box that has support turned on and a public parameters model, and
   * only when a parameter for this option already exists without restricted values. A parameter
   * that carries restricted values is left as it is.
   */
  private void updatePublicParameter()
  {
    if ( isEditable() || iPublishable == null || ! iPublishable.getAllowPublicParameterSupport() )
    {
      return;
    }
    
    TGFS_TPublicParametersModel model = iPublishable.getPublicParametersModel();
    if ( model == null )
    {
      return;
    }
    String optionName = iPublishable.getOptionName();
    AT_TPublicParameter oldParameter = model.getPublicParameter( optionName );
    if ( oldParameter != null )
    {
      Vector<AT_TRestrictedValue> restrictedValues = oldParameter.getRestrictedValues();
      if ( restrictedValues == null || restrictedValues.isEmpty() )
      {
        /* TGC_TComboBox is a non editable combobox */

        iPublishable.resetTypeInfo();
        AT_TPublicParameter parameter = iPublishable.createPublicParameter();

        model.setPublicParameter( optionName, parameter );
      }
    }
  }

  
  public Object[] GetChoices()
  {
    // Returns the model vector and the text array themselves, in that order; callers cast each
    // slot back.
    Object[] retval = new Object[ 2 ];
    retval[0] = iChoicesMod;
    retval[1] = iChoicesLoc;
    return retval;
  }

  
  /**
   * Overridden to add localisation.
   */
  public void setSelectedItem( Object obj )
  {
    // The separator never becomes the selection: picking it in the popup is dropped and the
    // previous item stays. With iLoc2Mod set, a string equal to a shown text is replaced by its
    // model value, and any other string reaches the super call unchanged.
    Object sel = obj;
    //-- Ignore selection of separator.
    if ( sSeparator.equals( obj ) )
    {
      return;
    } /* end if */
    //-- Let's try to localize. If no Loc string found, leave original object.
    if ( iLoc2Mod && obj instanceof String )
    {
      sel = Loc2Mod( (String)obj );
    } /* end if */
    super.setSelectedItem( sel );
  } /* end of setSelectedItem */



  //------------- Private methods --------------------------------------------

  /**
   * Converts Model to Localized string.
   */
  String Mod2Loc( Object value )
  {
    // Finds the value with equals in the model vector and returns the text at that index. If there
    // is no match or no text at that index, it falls back to toString, and null becomes the empty
    // string. Example: model [choice0, choice1] with texts [X, Y] gives Y for choice1 and choice7
    // for choice7.
    String retval = null;
    int idx = -1;
    if ( iChoicesMod != null )
    {
      idx = iChoicesMod.indexOf( value );
    }
    if ( iChoicesLoc != null && idx >= 0 && idx < iChoicesLoc.length )
    {
      retval = iChoicesLoc[ idx ];
    }
    else if ( value != null )
    {
      retval = value.toString();
    }
    else
    {
      retval = "";
    }
    
    return retval;
  } /* end of Mod2Loc */


  /**
   * Converts Localised string to Model object.
   */
  Object Loc2Mod( String value )
  {
    // Returns the model value at the index of the first equal text, because the loop stops once
    // idx is set, so duplicate texts map to the earliest entry. Example: texts [X, Y] over
    // [choice0, choice1] turn Y into choice1 and Z into Z; null stays null.
    Object retval = null;
    if ( value == null )
    {
      return retval;
    }
    int idx = -1;
    if ( iChoicesLoc != null )
    {
      for ( int i = 0; idx < 0 && i < iChoicesLoc.length; i++)
      {
        
        if (value.equals(iChoicesLoc[i]))
        {
          idx = i;
        }
      }
    }
    if ( iChoicesMod != null && idx >= 0 && idx < iChoicesMod.size() )
    {
      retval = iChoicesMod.elementAt( idx );
    }
    else
    {
      retval = value;
    }
    return retval;
  } /* end of Loc2Mod */


  /**
   * Updates this combobox with information from the OptionsModel.
   */
  public void update()
  {
    // Pulls the stored option into the selection, treating a missing option as the empty string,
    // and writes back whatever was actually selected if it differs. Example: a non-editable box
    // with [a, b] and a selected, given the option z, keeps a, because JComboBox ignores unknown
    // items when not editable, so the option is rewritten to a.
    if ( iModel == null )
    {
      return;
    } /* end if */
    Object val = iModel.getOption( iOptionName );
    if ( val == null )
    {
      val = "";
    } /* end if */
    setSelectedItem( val );
    Object newVal = getSelectedItem();
    if ( newVal == null )
    {
      newVal = "";
    } /* end if */
    if ( ! newVal.equals( val ) )
    {
      // BEGIN MVC 2 MVM notification!
      iModel.setOption( iOptionName, newVal );
      // ============================================================================
    } /* end if */
  } /* end of update */


  void addRestrictedValues( AT_TPublicParameter publicParameter )
  {
    // Publishes each non-separator choice with its shown text, in list order. iChoicesLoc[i] is
    // read at every such position, so the text array must cover the whole model vector.
    Vector<AT_TRestrictedValue> rvs = new Vector<AT_TRestrictedValue>();
    for ( int i = 0; i < iChoicesMod.size(); i++)
    {
      if ( ! sSeparator.equals (iChoicesMod.elementAt(i) ) )
      {
        //-- Only objects which are no separators are presented as a restricted value.
        AT_TRestrictedValue rv = new AT_TRestrictedValue( /* displayText */ iChoicesLoc[i], iChoicesMod.elementAt( i ) );
        rvs.add( rv );
      }
    }
    publicParameter.setRestrictedValues( rvs );
    
    //-- The separator is not a restricted value, so indices after it shift by one.
    int sep = iChoicesMod.indexOf(sSeparator);
    // Example: with choices [a, SEP, b, c] and c selected, the index is 3 and the separator is at
    // 1, so the default becomes 2, which is c's place among the published values; with no
    // selection it stays -1.
    int idx = getSelectedIndex();
    if (sep >= 0 && idx > sep)
    	idx--;
    publicParameter.setDefault( idx );
  } /* end of addRestrictedValues */
  

  private void upd()
  {
    if ( iModel == null )
    {
      return;
    } /* end if */
    // With nothing selected, the first list element is stored instead, which is null for an empty
    // list. String selections are mapped through Loc2Mod just as setSelectedItem maps them.
    Object sel = getSelectedItem();
    if ( sel == null )
    {
      sel = getModel().getElementAt( 0 );
    }
    else if ( iLoc2Mod && sel instanceof String )
    {
      sel = Loc2Mod( (String)sel );
    } /* end if */
    // BEGIN MVC 2 MVM notification!
    iModel.setOption( iOptionName, sel );
    // ============================================================================
  } /* end of upd */


  //------------- Private classes --------------------------------------------

  //---------- private class CBL1 --------------------------------------------

  private class CBL1 implements ActionListener
  {
    /**
     * JComboBox also fires action events for programmatic setSelectedItem calls, so the options
     * follow the box however its selection changed.
     */
    public void actionPerformed( ActionEvent ev )
    {
      upd();
    }
  } /* end of class CBL1 */



  /**
   * Lets other code detach or re-add the action listener; it returns null after BGFree.
   */
  public CBL1 getCBL()
  {
    return iCBListener;
  }

	//---------- private class FL1 --------------------------------------------

  private class FL1 extends FocusAdapter
  {
    /**
     * Commits text typed into an editable box when its editor loses focus, by the same path an
     * action event takes.
     */
    public void focusLost( FocusEvent ev )
    {
      upd();
    } /* end of focusLost */
  } /* end of class FL1 */


  //=====
  //  Special cell renderer to support separators and localized strings.
  //=====
  private class RendererAdapter implements ListCellRenderer
  {
    private ListCellRenderer iDelegate;
    private JSeparator iSep = new JSeparator( SwingConstants.HORIZONTAL );


    public RendererAdapter( ListCellRenderer inDelegate )
    {
      iDelegate = inDelegate;
    } /* end of constructor */


    /**
     * Swing calls this for each popup row, and with index -1 for the item shown in the closed box.
     * Row indices pick text and icon directly, while for -1 the value is looked up in the model
     * vector, and a value not found is drawn as an empty string. The delegate always receives a
     * shown text or "", never the model value.
     */
    public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected, boolean cellHasFocus )
    {
      //-- Let's first check for sSeparator
      if ( sSeparator.equals( value ) )
      {
        // One JSeparator instance is returned for every separator row.
        return iSep;
      } /* end if */
      //-- Now retrieve the Localized String using prepared list, if possible
      String text = null;
      Icon icon = null;
      if ( index >= 0 && index < iChoicesLoc.length )
      {
        text = iChoicesLoc[ index ];
        icon = iChoicesIcons[ index ];
      }
      else if ( value != null )
      {
        int ind = iChoicesMod.indexOf( value );
        if ( ind >= 0 && ind < iChoicesLoc.length )
        {
          text = iChoicesLoc[ ind ];
          icon = iChoicesIcons[ ind ];
        }
        else
        {
          text = "";
        }
      }
      else
      {
        text = "";
      } /* end if */
      Component component = iDelegate.getListCellRendererComponent( list, text, index, isSelected, cellHasFocus );
      // Icons are applied only when the delegate returns a JLabel, as the standard Swing list
      // renderer does.
      if ( icon != null && component instanceof JLabel )
      {
        ( (JLabel)component ).setIcon( icon );
      }
      return component;
    } /* end of getListCellRendererComponent */

  } /* end of class RendererAdapter */

  
  //---------- private class LocalizedComboBoxEditor -----------------------------------

  private class LocalizedComboBoxEditor implements ComboBoxEditor
  {
    /**
     * The wrapped editor does all the work; only setItem changes what it receives.
     */
    private ComboBoxEditor iDelegate;

    
    LocalizedComboBoxEditor( ComboBoxEditor delegate )
    {
      iDelegate = delegate;
    } /* end of constructor */

    
    public ComboBoxEditor getDelegate()
    {
      return iDelegate;
    }


    public void addActionListener( ActionListener l )
    {
      iDelegate.addActionListener( l );
    } /* end of addActionListener */


    public Component getEditorComponent()
    {
      return iDelegate.getEditorComponent();
    } /* end of getEditorComponent */


    public Object getItem()
    {
      return iDelegate.getItem();
    } /* end of getItem */


    public void removeActionListener( ActionListener l )
    {
      iDelegate.removeActionListener( l );
    } /* end of removeActionListener */


    public void selectAll()
    {
      iDelegate.selectAll();
    } /* end of selectAll */


    public void setItem( Object anObject )
    {
      // The editor shows the text for a model value, and getItem returns that text, which
      // setSelectedItem turns back into the model value because iLoc2Mod is set together with this
      // editor.
      String txt = Mod2Loc( anObject );
      iDelegate.setItem( txt );
    } /* end of setItem */

  } /* end of class LocalizedComboBoxEditor */

  
  
//---------- private class Publishable --------------------------------------------
  private static class Publishable extends TGFS_TAbstractPublishable
  {

    /**
     * Keeps only the combo box handed to the superclass and casts getComponent back to it to reach
     * its fields.
     */
    public Publishable( TGC_TComboBox component )
    {
      super( component );
    }
    
    
    public String getOptionName()
    {
      TGC_TComboBox c = (TGC_TComboBox) getComponent();
      return c.iOptionName;
    }

    
    /**
     * The listener goes on the box first and then on each child, such as the arrow button or the
     * editor, so clicks on those count too; removal runs in the opposite order.
     */
    protected void addPublicParameterMouseListener( MouseListener ml )
    {
      super.addPublicParameterMouseListener( ml );
      //-- first activate PublishableTComboBox, then subartefacts
      for ( Component c : this.getComponent().getComponents() )
      {
        c.addMouseListener( ml );
      }
    }

    
    protected void removePublicParameterMouseListener( MouseListener ml )
    {
      for ( Component c : this.getComponent().getComponents() )
      {
        c.removeMouseListener( ml );
      }
      super.removePublicParameterMouseListener( ml );
    }


    public void resetTypeInfo()
    {
      super.resetTypeInfo();
    }
    
    
    /**
     * A non-editable box is described as a popup of its non-separator values with their shown
     * texts, in list order. An editable box gets the simple type of the first non-separator value
     * whose type can be determined, or null when none can.
     */
    protected AT_ITypeInfo createTypeInfo()
    {
      TGC_TComboBox c = (TGC_TComboBox) getComponent();
      
      if ( ! c.isEditable )
      {
        Vector<String> captions = new Vector<String>();
        Vector<Object>     values   = new Vector<Object>();
        for ( int i = 0; i < c.iChoicesMod.size(); i++)
        {
          Object aValue = c.iChoicesMod.get(i);
          if ( sSeparator.equals (aValue ) )
          {
            continue;
          }
          values.add( aValue );
          captions.add( c.iChoicesLoc[i] );
        }
        return new AT_TPopupType( captions.toArray( new String[0] ), values );
      }
      else
      {
        for ( int i = 0; i < c.iChoicesMod.size(); i++)
        {
          if ( ! sSeparator.equals( c.iChoicesMod.elementAt(i) ) )
          {
            AT_TSimpleType.Type typ = AT_TSimpleType.determineParameterType( c.iChoicesMod.elementAt( i ) );
            //-- Only return the first type found
            if ( typ != null )
            {
              return new AT_TSimpleType( typ );
            }
          }
        }
        return null;
      }
    }

    
    /**
     * Null when the box has no options model, which makes updatePublicParameter return early.
     */
    public TGFS_TPublicParametersModel getPublicParametersModel()
    {
      TGC_TComboBox c = (TGC_TComboBox) getComponent();
      return c.iModel == null ? null : c.iModel.getPublicParametersModel();
    }
    
    
    /**
     * Builds a separate box over a fresh options model seeded with this box's current option
     * value, so this box needs an options model here. It copies the conversion flag, editability,
     * renderer and editor kind; the renderer is shared, and as an inner object it keeps reading
     * this original box's choice arrays.
     */
    protected TGFS_TAbstractPublishableEditor getPublishableEditor()
    {
      TGC_TComboBox c = (TGC_TComboBox) getComponent();
      
      TGF_IOptions model = new TGF_TSimpleOptionsModel();
      model.setOption( this.getOptionName(), c.getOptionsModel().getOption( this.getOptionName() ) );

      TGC_TComboBox cc = c.createEditorComponent( model, this.getOptionName() );

      cc.iLoc2Mod = c.iLoc2Mod;
      cc.setEditable( c.isEditable );
      cc.setRenderer( c.getRenderer() );
      cc.setLocalizedEditor( c.getEditor() instanceof LocalizedComboBoxEditor );
      
      return new Editor( cc );
    }
    
  } /* end of Publishable */


  //---------- private static class Editor ---------------------------------------
  private static class Editor extends TGFS_TAbstractPublishableEditor
  {
    public Editor( TGC_TComboBox editorComponent )
    {
      super( editorComponent );
    }

    
    protected Object launch()
    {
      // In an editable copy, text still in the editor is committed first:
      // JComboBox.actionPerformed with comboBoxEdited selects the editor's item, and the action
      // event that follows stores it through upd. The result is read from the copy's options, not
      // from its selection.
      TGC_TComboBox c = (TGC_TComboBox) getEditorComponent();
      
      if ( c.isEditable )
      {
        c.actionPerformed( new ActionEvent( c.getEditor(), ActionEvent.ACTION_PERFORMED, "comboBoxEdited" ) );
      }
      // BEGIN MVC 2 MVM notification!
      return c.iModel.getOption( c.iOptionName );
      // ==============================================================================
    }


    protected void update( Object value )
    {
      // Stores the value in the copy's options and lets update() select it, which writes back the
      // box's own selection if the value could not be taken.
      TGC_TComboBox c = (TGC_TComboBox) getEditorComponent();
      // BEGIN MVC 2 MVM notification!
      c.iModel.setOption( c.iOptionName, value );
      // ============================================================================
      c.update();
    }

  } /* end of class Editor */

  
  /**
   * Demonstration with a HashMap-backed options object and no public parameters model: an editable
   * box over four choices with a completer, an Update button, a Launch button that shows the
   * stored option, and a check box for the localized editor.
   */
  public static void main( String[] args ) 
  {
    try
    {
      UIManager.setLookAndFeel( UIManager.getSystemLookAndFeelClassName() );
    }
    catch ( Throwable t )
    {
      t.printStackTrace();
    }

    TGF_IOptions model = new TGF_IOptions()
    {
      private HashMap<String, Object> iOptions = new HashMap<String, Object>();

      @Override
      public Object getOption( String key )
      {
        return iOptions.get(key);
      }

      @Override
      public TGFS_TPublicParametersModel getPublicParametersModel()
      {
        // With no public parameters model, updatePublicParameter returns before publishing
        // anything.
        return null;
      }

      @Override
      public Object setOption( String key, Object value )
      {
        return iOptions.put( key, value );
      }
    };
    
    String optionName = "optionName";
    Vector<String> choicesModel = new Vector<String>(4);
    for ( int i = 0; i < 4; i++ )
    {
      choicesModel.add( "choice" + i );
    }
    String[] choicesLoc = { "Piet Piraat", "Stien Struis", "Berend Brokkenpap", "Steven Stil" };
    
    final TGC_TComboBox combo;

    combo = new TGC_TComboBox( model, optionName, choicesModel, choicesLoc );
    // Turning editing on attaches the focus listener and, because the flag changes, cycles the
    // publishable.
    combo.setEditable( true );

    // The formatter maps a model value to its shown text by index and returns null for anything
    // not in the list.
    new BG_TComboBoxCompleter( combo, new BG_IFormatter()
                                        {
                                          @Override
                                          public String getString( Object inObject )
                                          {
                                            int i = choicesModel.indexOf( inObject );
                                            if ( i >= 0 && i < choicesLoc.length )
                                            {
                                              return choicesLoc[i];
                                            }
                                            return null;
                                          }
                                        } );
    
    // The option is still missing, so update selects the empty string; the editable box accepts
    // it, and its action event stores that empty string as the option.
    combo.update();
    
    Action update = new AbstractAction()
    {
      @Override
      public void actionPerformed( ActionEvent e )
      {
        // Changing the option alone does not move the box; update() is what pulls the new value
        // in.
        model.setOption( "optionName", "choice3" );
        combo.update();
      } 
    };
    update.putValue( Action.NAME, "Update" );
    
    Action launch = new AbstractAction()
    {
      @Override
      public void actionPerformed( ActionEvent e )
      {
        // Calls toString on the stored option, which the earlier update() call has already set.
        JOptionPane.showMessageDialog( (Component) e.getSource(), model.getOption( "optionName" ).toString() );
      } 
    };
    launch.putValue( Action.NAME, "Launch" );

    
    JCheckBox localizedEditor = new JCheckBox( "Localized editor" );
    localizedEditor.addItemListener( 
        new ItemListener()
        {
          public void itemStateChanged( ItemEvent e )
          {
            boolean selected = e.getStateChange() == ItemEvent.SELECTED;
            combo.setLocalizedEditor( selected );
          }}
                                   );
    
    JPanel buttonsPanel = new JPanel();
    buttonsPanel.add( new JButton( update ) );
    buttonsPanel.add( new JButton( launch ) );
    buttonsPanel.add( localizedEditor );
    
    JPanel comboPanel = new JPanel();
    comboPanel.add( combo );
    
    JPanel mainPanel = new JPanel( new BorderLayout() );
    mainPanel.add( comboPanel, BorderLayout.CENTER );
    mainPanel.add( buttonsPanel, BorderLayout.PAGE_END);
    
    JFrame frame = new JFrame( "TGC_TComboBox Test Application" );
    frame.setContentPane( mainPanel );
    frame.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );
    
    frame.pack();
    
    frame.setVisible( true );
  } /* end of main */
  
} /* end of class TGC_TComboBox */
