package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TPopupType;
import com.ralletor.bg.core.server.ticket.AT_TSimpleType;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishableEditor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JCheckBox;

/**
 * TGC_TCheckBox: check box control for boolean options. 
 */

public class TGC_TCheckBox
    extends JCheckBox
    implements BG_IFreeable {

  // ------------------------------------------------------------
  // constants ...
  
  public static final String[] sFalseTrue = {"False","True"};

  
  // ------------------------------------------------------------
  // members ...
  
  protected TGF_IOptions  iModel;
  private String iOption;
  private boolean iReverse;
  private String[] iStrVals;
  private boolean iIntValues;
  
  private CheckBoxListener iCheckBoxListener;
  private Publishable      iPublishable;

  
  // ------------------------------------------------------------
  // construction/destruction ...
  
  public TGC_TCheckBox(TGF_IOptions pModel, String pCaption, String pOption) {
    // This constructor defaults to no reversal and boolean values.
    this(pModel, pCaption, pOption, false);
  }

  public TGC_TCheckBox(TGF_IOptions pModel, String pCaption, String pOption, 
      boolean reverse) {
    this(pModel, pCaption, pOption, reverse, false);
  }

  public TGC_TCheckBox(TGF_IOptions pModel, String pCaption, String pOption, 
      boolean pReverse, boolean pIntValues) {
    super(pCaption);
    // Non-opaque, so the parent's background shows through behind the check box.
    setOpaque(false);
    iModel = pModel;
    iOption  = pOption;
    iReverse = pReverse;
    iIntValues = pIntValues;
    addActionListener(iCheckBoxListener= new CheckBoxListener());
    
    iPublishable = new Publishable(this);
    // A trailing colon is stripped from the display name, so "Enabled :" becomes "Enabled". A null
    // caption gives a null display name.
    String txt = pCaption == null ? null : pCaption.trim();
    if (txt != null && txt.endsWith(":")) {
      txt = txt.substring(0, txt.length() - 1);
      txt = txt.trim();
    }
    iPublishable.setDisplayName(txt);
  }

  @Override
  public void BGFree() {
    // The null checks make repeated BGFree() calls harmless. After freeing, the convenience
    // accessors that use iPublishable must not be called.
    if (iPublishable != null) {
      iPublishable.deactivate(false);
      iPublishable= null;
    }
    if (iCheckBoxListener != null) {
      removeActionListener(iCheckBoxListener);
      iCheckBoxListener= null;
    }
  }
  
  /**
   * create and return a {@link TGC_TCheckBox} representation for this component
   * that should be usable to display/edit the same value as this component
   * but using a {@link TGF_IOptions} model instead of this component's model.
   * <p/>
   * The default implementation works as-is when publishing checkbox
   * features for re-use for actual classes. Templates that extend this 
   * class might want to create a specifically designed 
   * editor component, so this method should be overridden in those
   * cases.
   * <p/>
   * when overriding this method, make extra care that the 
   * {@link Publishable#getOptionName} returns the 'correct' option name 
   * for this component.
   * <p/>
   * the {@link #update()} method will be called on the editor component
   * after the editor component was created. This will ensure that
   * the default editor is initialized properly.
   *  
   * @param model the model to initialize the created editor with
   * @param optionName the option to use for the created editor
   * @return the editor component. It must be an instance of {@link TGC_TCheckBox}.
   */
  protected TGC_TCheckBox createEditorComponent(TGF_IOptions model, String optionName) {
    // An exact class match is required, so any subclass throws here unless it overrides this
    // method. Subclasses that add nothing of their own are included.
    if (!this.getClass().equals(TGC_TCheckBox.class)) {
      throw new RuntimeException("Wrong editor component for " + getClass().getSimpleName() +
          ". Please override createEditorComponent() for " + getClass().getSimpleName());
    }
    TGC_TCheckBox ret = new TGC_TCheckBox(model, 
        getText(), getOptionName(), iReverse,
        iIntValues);
    if (iStrVals != null) {
      ret.setUseStringValues(iStrVals);
    }
    return ret;
  }
  
  
  // ------------------------------------------------------------
  // getters/setters ...
  
  public TGF_IOptions  getOptionsModel() {
    return iModel;
  }
  public String getOptionName() {
    return iOption;
  }

  /**
   * convenience method that returns {@link Publishable#getAllowPublicParameterSupport()}.
   */
  public boolean getAllowPublicParameterSupport() {
    return iPublishable.getAllowPublicParameterSupport();
  }

  /**
   * convenience method that calls {@link Publishable#setAllowPublicParameterSupport(boolean)}.
   */
  public void setAllowPublicParameterSupport(boolean supported) {
    iPublishable.setAllowPublicParameterSupport(supported);
  }

  /**
   * convenience method that returns {@link Publishable#getDisplayName()}
   * for this component. 
   */
  public String getDisplayName() {
    return iPublishable.getDisplayName();
  }
  
  /**
   * convenience method that calls {@link Publishable#setDisplayName}
   * for this component
   */
  public void setDisplayName(String displayName) {
    iPublishable.setDisplayName(displayName);
  }

  /**
   * when asked to convert values to be stored to this property 
   * to strings, use the strings provided in pStrVals as an array 
   * of 2 Strings, corresponding to the Strings to be used for false 
   * and true respectively.
   */
  public void setUseStringValues(String[] pStrVals) {
    // The array is kept as given, with index 0 for false and index 1 for true.
    iStrVals = pStrVals;
  }
  
  
  // ------------------------------------------------------------
  // updates ...

  public void update() {
    if(iModel == null)  return ;
    
    Object  v = iModel.getOption(iOption);
    // A missing option leaves the current check state untouched rather than clearing it.
    if (v == null) {
      return;
    }
    
    boolean bb = false;
    if (v instanceof Boolean) {
      bb = (Boolean) v;
    }
    else if (v instanceof Number) {
      // Any non-zero number is true. intValue() truncates first, so a Double of 0.5 reads as
      // false.
      bb = ((Number)v).intValue() != 0;
    }
    else if (v instanceof String) {
      if (iStrVals != null) {
        // Only the "true" string is matched, ignoring case. Any other string, including the
        // "false" one or an unknown value, reads as false.
        bb = iStrVals[1].equalsIgnoreCase((String)v);
      }
      else {
        bb = sFalseTrue[1].equalsIgnoreCase((String)v);
      }
    }
    // The box is checked when the model value and iReverse differ. With iReverse set, a model
    // value of "False" shows as checked and "True" shows as unchecked.
    setSelected ((iReverse && !bb) || (!iReverse && bb));
  }


  // ------------------------------------------------------------
  // launching ...
  
  /**
   * empty implementation: check boxes have nothing to launch.
   */
  public void launch() {
    ;
  }
  
  
  // ------------------------------------------------------------
  // listener class ...
  
  private class CheckBoxListener implements ActionListener {
    @Override
    public void actionPerformed (ActionEvent pEvent) {
      // Without a model, a click changes only the visible state and nothing is stored.
      if(iModel == null) return;

      Boolean bb = isSelected();
      if (iReverse) {
        bb = !bb;
      }
      
      Object val = bb;
      // Int values take precedence over string values when both are configured. The stored value
      // is always the un-reversed logical value.
      if (iIntValues) {
        val = new BG_TUInt32(bb ? 1 : 0);
      }
      else if (iStrVals != null) {
        int idx = bb.booleanValue() ? 1 : 0;
        val = iStrVals[idx];
      }
      
      iModel.setOption(iOption, val);
    }
  }


  // ------------------------------------------------------------
  // Publishable class ...

  /**
   * class that encapsulates public parameter support for {@link TGC_TCheckBox}
   * components.
   */
  private static class Publishable extends TGFS_TAbstractPublishable {

    /**
     * standard constructor used to create Publishable instances for 
     * {@link TGC_TCheckBox}.
     * 
     * @param component component to create instance for
     */
    public Publishable(TGC_TCheckBox component) {
      super(component);
    }
    
    private TGC_TCheckBox getCB() {
      return (TGC_TCheckBox) getComponent();
    }
    
    /**
     * creates the type info that describes the parameter value type.
     * It distinguishes different cases such as int values or yes/no for bool.
     */
    @Override
    protected AT_ITypeInfo createTypeInfo() {
      AT_ITypeInfo retval = null;
      TGC_TCheckBox c = getCB();
      // Without a model there is nothing to publish, so no type info is created.
      if (c.iModel == null) {
        return retval;
      }

      if (c.iIntValues) {
        Vector<String> captions = new Vector<String>(2);
        captions.add(  Loc.translate("applications.caption.YES"));
        captions.add(  Loc.translate("applications.caption.NO"));
        Vector<BG_TUInt32> values = new Vector<BG_TUInt32>(2);
        // The YES entry maps to the value that shows the box checked, which is 0 when reversed. NO
        // maps to the other value.
        values.add(  new BG_TUInt32(c.iReverse ? 0L : 1L));
        values.add(  new BG_TUInt32(c.iReverse ? 1L : 0L));
        return new AT_TPopupType(captions, values);
      } else if (c.iStrVals != null) {
        Vector<String> captions = new Vector<String>(2);
        Vector<String> values   = new Vector<String>(2);
        int idx = c.iReverse ? 1 : 0;
        // Each string serves as both caption and stored value. iStrVals must hold at least two
        // entries.
        String str = c.iStrVals[idx];
        captions.add(  str);
        values.add(  str);
        
        str = c.iStrVals[idx == 1 ? 0 : 1];
        captions.add(  str);
        values.add(  str);
        return new AT_TPopupType(captions, values);
      } else if (c.iReverse) {
        Vector<String> captions = new Vector<String>(2);
        captions.add(  Loc.translate("applications.caption.YES"));
        captions.add(  Loc.translate("applications.caption.NO"));
        Vector<Boolean> values = new Vector<Boolean>(2);
        // With reversal, YES maps to FALSE, the model value that shows the box checked.
        values.add(  Boolean.FALSE);
        values.add(  Boolean.TRUE);
        return new AT_TPopupType(captions, values);
      } else {
        // A plain, non-reversed boolean needs no popup; the simple Boolean type already matches
        // the check state.
        retval = new AT_TSimpleType(AT_TSimpleType.Type.Boolean);
      }
      return retval;
    }
    
    /**
     * return the option name to publish
     */
    @Override
    public String getOptionName() {
      return getCB().getOptionName();
    }
    
    /**
     * overridden to create the editor component that should be used
     * in the popup dialog.
     * 
     * it's a simple {@link Editor} instance 
     * registered with a copy of the used {@link TGC_TCheckBox}
     * with its model replaced by a {@link TGF_TSimpleOptionsModel}.
     */
    @Override
    protected Editor getPublishableEditor() {
      TGF_IOptions model = new TGF_TSimpleOptionsModel();
      // The editor works on its own TGF_TSimpleOptionsModel, seeded with the current value. Its
      // edits go to that model, not this component's. This requires the component's model to be
      // non-null.
      model.setOption(getOptionName(), getCB().iModel.getOption(getOptionName()));
      TGC_TCheckBox ret = getCB().createEditorComponent(model, getOptionName());
      // Without this call the new editor would show its default unchecked state instead of the
      // seeded value.
      ret.update();
      return new Editor(ret);
    }
    
    /**
     * overridden to return the models {@link TGFS_TPublicParametersModel},
     * or null if the component has no model.
     */
    @Override
    public TGFS_TPublicParametersModel getPublicParametersModel() {
      return getCB().getOptionsModel() == null ? null : 
        getCB().getOptionsModel().getPublicParametersModel();
    }
  }

  
  // ------------------------------------------------------------
  // Editor class ...
  
  /**
   * simple editor used to allow editing in publishable dialog
   * <p/>
   * the major part of the work is handled in the publishable 
   * instance's {@link Publishable#getPublishableEditor} method. 
   * it creates an instance of this {@link Editor} with a slightly 
   * modifed {@link TGC_TCheckBox} instance for editing the value in a dialog.
   */
  private static class Editor extends TGFS_TAbstractPublishableEditor {

    /**
     * standard constructor
     * 
     * @param editorComponent component to use for the editor
     */
    public Editor(TGC_TCheckBox editorComponent) {
      super(editorComponent);
    }

    /**
     * basic implementation: set value to model
     * and call editor component {@link TGC_TCheckBox#update()} method.
     */
    @Override
    protected void update(Object value) {
      TGC_TCheckBox cb = (TGC_TCheckBox) getEditorComponent();
      cb.getOptionsModel().setOption(cb.getOptionName(), value);
      cb.update();
    }

    /**
     * basic implementation: calls {@link TGC_TCheckBox#launch()} 
     * of the editor component and returns the value from its model
     */
    @Override
    protected Object launch() {
      TGC_TCheckBox cb = (TGC_TCheckBox) getEditorComponent();
      cb.launch();
      
      // The value is returned in its stored form: a Boolean, a BG_TUInt32 or one of the configured
      // strings.
      return cb.getOptionsModel().getOption(cb.getOptionName());
    }
  }

}
