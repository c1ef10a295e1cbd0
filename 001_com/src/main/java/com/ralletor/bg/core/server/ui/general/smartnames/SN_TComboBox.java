package com.ralletor.bg.core.server.ui.general.smartnames;

import com.ralletor.bg.core.server.utl.SortVector;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
*
* This SN_TComboBox can display smartnames using the SN_TModel. It is easy to get/put a smartname
* to or from this combo.
*
**/

public class SN_TComboBox extends JComboBox
{
  /**
   * Green, matching the default template color of SN_THTMLFormat.
   */
  private Color iTemplateColor= new Color( 0, 128, 0);

  /**
  * A SN_TComboBox serves for displaying smartnames in a combobox. You can just put it in
  * and set a tooltip to notify the user.
  * @param inSNModel
  */
  public SN_TComboBox( SN_TModel inSNModel)
  {
    super();
    this.setForeground(iTemplateColor);
    // Wraps the look-and-feel renderer, so only the text and the color change.
    setRenderer(new ListCellRendererAdapter(getRenderer()));

    setSNModel(inSNModel);
  }

  /**
  * Get the smartname which is currently selected.
  * @return
  */
  public String GetSelectedSN()
  {
	Object obj = getSelectedItem();

	// Returns null when nothing is selected or the selection is not a SmartName.
	if (obj instanceof SmartName)
		return ((SmartName)obj).getModelString();

	return null;
  }

  /**
  * Set the selected smartname.
  * @param inObject
  */
  public void SetSelectedSN( String inObject  )
  {
    // An unknown string gives -1, which clears the selection.
    int row= ((SN_TComboModel) getModel()).GetIndexOfSN( inObject);
    setSelectedIndex( row);
  }

  public void setSNModel(SN_TModel inSNModel)
  {
  	// Replaces the whole combo model, so any current selection is dropped.
  	setModel(new SN_TComboModel( inSNModel.GetSmartNames()));
  }

  /**
  *
  * This class makes sure that the combo knows where to find the smartnames.
  *
  **/
  private class SN_TComboModel extends DefaultComboBoxModel
  {
    private SortVector iSmartnames;

    public SN_TComboModel( SortVector inVector)
    {
      iSmartnames= inVector;
    }

    public Object getElementAt( int inI)
    {
      if ( iSmartnames == null) return null;
      // Out-of-range indexes give null instead of throwing.
      if ( inI < 0 || inI >= iSmartnames.size() ) return null;
      return iSmartnames.elementAt(inI);
    }

    public int getSize()
    {
      if ( iSmartnames == null) return 0;
      return iSmartnames.size();
    }

    public int getIndexOf(Object inObject)
    {
      for ( int i= 0; i < getSize(); i++)
      {
        // inObject must be a SmartName, otherwise the cast throws.
        SmartName  n= (SmartName) inObject;
        SmartName  nA= (SmartName) iSmartnames.elementAt(i);
        if ( n.equals(nA) )
        {
          return i;
        }
      }
      return -1;
    }

    public int GetIndexOfSN( String inObject)
    {
      for ( int i= 0; i < getSize(); i++)
      {
        SmartName  nA= (SmartName) iSmartnames.elementAt(i);

        // Matches on the model string, the form that GetSelectedSN returns.
        if ( nA.getModelString().equals( inObject))
        {
          return i;
        }
      }
      return -1;
    }
  }

  /**
   * Renders smartnames by their GUI string in the template color.
   *
   */
  private class ListCellRendererAdapter implements ListCellRenderer
  {
      private ListCellRenderer mDelegate;

      public ListCellRendererAdapter(ListCellRenderer inDelegate)
      {
          mDelegate = inDelegate;
      }

      /*
       * @see javax.swing.ListCellRenderer#getListCellRendererComponent(javax.swing.JList, java.lang.Object, int, boolean, boolean)
       */
      public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
      {
      	  Object text = value;
      	  if (value instanceof SmartName)
      	  {
      	  	text = ((SmartName)value).getGUIString();
      	  }
          Component component = mDelegate.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);

          // Selected rows keep the look-and-feel selection colors.
          if (!isSelected)
              component.setForeground(iTemplateColor);
          return component;
      }
  }
}
