package com.ralletor.bg.core.server.ui.general.smartnames;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.Format;
import java.text.ParseException;

import javax.swing.undo.UndoManager;

public class SN_TFormattedTextField extends SN_TTextField
{
	private Format			mFormat = null;
	private Object			mValue = null;
	private boolean			mAllowEmpty = true;

	/**
	 * Doubles as the dirty flag. Any undoable edit means the user typed since the last commit or
	 * reformat.
	 */
	private UndoManager		mUndoStack = new UndoManager();

	/**
	 * A SN_TFormattedTextField is a SN_TTextField that can format input - and
	 * accepts input of a certain format.
	 * @param inModel
	 * @param inFormat
	 */
	public SN_TFormattedTextField( SN_TModel inModel, Format inFormat)
	{
		this(inModel, inFormat, 0);
	}
	
	/**
	 * A SN_TFormattedTextField is a SN_TTextField that can format input - and
	 * accepts input of a certain format.
	 * @param inModel
	 * @param inFormat
	 * @param columns
	 */
	public SN_TFormattedTextField( SN_TModel inModel, Format inFormat, int columns)
	{
		this(inModel, true, true, inFormat, columns);
	}
	
	/**
	 * A SN_TFormattedTextField is a SN_TTextField that can format input - and
	 * accepts input of a certain format.
	 * @param inModel
	 * @param inAutoEnabled
	 * @param inFormat
	 */
	public SN_TFormattedTextField( SN_TModel inModel,  boolean inAutoEnabled, Format inFormat)
	{
		this(inModel, inAutoEnabled, true, inFormat, 0);
	}

	/**
	 * A SN_TFormattedTextField is a SN_TTextField that can format input - and
	 * accepts input of a certain format.
	 * @param inModel
	 * @param inAutoEnabled
	 * @param inFormat
	 * @param columns
	 */
	public SN_TFormattedTextField( SN_TModel inModel,  boolean inAutoEnabled, Format inFormat, int columns)
	{
		this(inModel, inAutoEnabled, true, inFormat, columns);
	}
	/**
	 * A SN_TFormattedTextField is a SN_TTextField that can format input - and
	 * accepts input of a certain format.
	 * @param inModel
	 * @param inAutoEnabled
	 * @param inAllowTemplateChars
	 * @param inFormat
	 */
	public SN_TFormattedTextField( SN_TModel inModel,  boolean inAutoEnabled, boolean inAllowTemplateChars, Format inFormat)
	{
		this(inModel, inAutoEnabled, inAllowTemplateChars, inFormat, 0);
	}
	
	/**
	 * A SN_TFormattedTextField is a SN_TTextField that can format input - and
	 * accepts input of a certain format.
	 * @param inModel
	 * @param inAutoEnabled
	 * @param inAllowTemplateChars
	 * @param inFormat
	 * @param columns
	 */
	public SN_TFormattedTextField( SN_TModel inModel,  boolean inAutoEnabled, boolean inAllowTemplateChars, Format inFormat, int columns)
	{
		this(inModel, inAutoEnabled, inAllowTemplateChars, inFormat, columns, 0);
	}
	
	/**
	 * A SN_TFormattedTextField is a SN_TTextField that can format input - and
	 * accepts input of a certain format. Losing focus commits and reformats the
	 * displayed value.
	 * @param inModel
	 * @param inAutoEnabled
	 * @param inAllowTemplateChars
	 * @param inFormat
	 * @param columns
	 * @param rows
	 */
	public SN_TFormattedTextField( SN_TModel inModel,  boolean inAutoEnabled, boolean inAllowTemplateChars, Format inFormat, int columns, int rows)
	{
		super(inModel, inAutoEnabled, inAllowTemplateChars, columns, rows);
	
	    mFormat = inFormat;
	    addFocusListener(new FocusHandler());
	    getDocument().addUndoableEditListener(mUndoStack);
  }


  public void setFormat(Format inFormat)
  {
    mFormat = inFormat;

    if (mFormat != null && mValue != null)
    {
        // super.setText records edits, so they are discarded here. Otherwise a programmatic
        // reformat would count as a user change.
        super.setText(mFormat.format(mValue));
    	setDirty(false);
    }
  }

  public void setAllowEmpty(boolean inAllowEmpty)
  {
      mAllowEmpty = inAllowEmpty;
  }

  public void setValue(Object inValue)
  {
      // Equal values, or null followed by null, fire no "value" event.
      if (mValue != null && inValue != null && mValue.equals(inValue))
          return;
      else if (mValue == null && inValue == null)
          return;

      Object oldValue = mValue;
      mValue = inValue;

      if (mFormat != null)
      {
	      if (inValue != null)
	      {
	          super.setText(mFormat.format(inValue));
          }
          else
          {
              super.setText("");
          }
    	  setDirty(false);
      }

      firePropertyChange("value", oldValue, mValue);
  }

  public Format getFormat()
  {
    return mFormat;
  }

  public boolean getAllowEmpty()
  {
    return mAllowEmpty;
  }

  public Object getValue()
  {
    return mValue;
  }

  /**
   * Runs on every permanent focus loss and every getText call. It parses the typed text, reformats
   * it and fires "value" only when a parsed value is stored.
   */
  public void commitEdit()
  {
	    if (!isDirty())
	    	// Do not reformat if there is no change
	    	return;

	    try
	    {
	    	// If no format set we do not really commit the edit.
	        if (mFormat == null) {return;}

	        // Special case for allow empty: clear the current value first
	        if (getAllowEmpty() && super.getModelString().length() == 0)
	        {
		        // Only fire event if old value was not null.
	            // Null == null.
	            if (mValue == null)
	            	return;

	    	    Object oldValue = mValue;
	    	    mValue = null;

		        firePropertyChange("value", oldValue, mValue);
	        }

	        Object oldValue = mValue;
	        // Format.parseObject(String) throws ParseException when the start of the text cannot
	        // be parsed. That case is handled below by restoring the last good value.
	        mValue = mFormat.parseObject(super.getModelString());

            if ( mValue != null )
            {
                // If new value is valid reformat
                super.setText(mFormat.format(mValue));

                firePropertyChange("value", oldValue, mValue);
            }
            else
            {
                // Revert to old value
                mValue = oldValue;
                super.setText(mFormat.format(mValue));
            }

	    }
	    catch (ParseException e)
	    {
            if (mValue != null)
            {
                // If new value is not valid revert to current value and reformat
                super.setText(mFormat.format(mValue));
            }
            else
            {
                super.setText("");
            }
	    }
	    finally
	    {
	    	// Whatever the outcome, the edits are discarded, so the next commit needs new typing.
	    	setDirty(false);
	    }
	}

  public String getText()
  {
    // Reading the text can change it and fire a "value" event.
    commitEdit();
    return super.getText();
  }

  private void setDirty(boolean inDirty)
  {
	  // Passing true does nothing. Only typing makes the field dirty.
	  if (!inDirty) mUndoStack.discardAllEdits();
  }

  private boolean isDirty()
  {
	  return mUndoStack.canUndo();
  }

  private class FocusHandler implements FocusListener
  {
       public void focusGained(FocusEvent e) {}

       public void focusLost(FocusEvent e)
       {
           // Temporary focus loss, such as another window activating, keeps the uncommitted text.
           if (!e.isTemporary())
           {
               commitEdit();
           }
      }
  }
}
