/*
 * Binds a Swing numeric text field to one option of a TGF_IOptions model. The constructor sets a
 * lower limit of 0 and an upper limit chosen by the target number class. A change listener then
 * writes each new value back to the model, converting it to that class when the field holds
 * another Number type, and update() pulls the option back into the field. A nested Publishable,
 * created in the constructor and released by BGFree, reports the option's name and type for public
 * parameter support. For editing, it builds an Editor around a copy of this field that is backed
 * by a separate simple options model.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.bgtypes.BG_TUInt16;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt8;
import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TSimpleType;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TNumericTextField;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishableEditor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;

import java.awt.Dimension;
import java.text.DecimalFormat;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Component for configuring a numeric option value with limits.
 */
public class TGC_TNumericField extends BG_TNumericTextField implements BG_IFreeable
{
    /**
     * Constructor
     * <Code>model</Code> can be <Code>null</Code> for componments showing default values or presetted elsewhere
     * 
     * @param model the model deliver the configured value
     * @param optionName optionname for the value inside the model 
     * @param cols amount of columns of the input component
     * @param cl Integer, Short, Byte, Double, BG_TUInt32, BG_TUInt16 or BG_TUInt8 defining the configured type
     */
    public TGC_TNumericField(TGF_IOptions model, String optionName, int cols, Class cl)
    {
        super((DecimalFormat)DecimalFormat.getInstance());
        setColumns(cols);

        iModel = model;
        iOptionName = optionName;
        iClass = cl;
        
        // Every target class gets a minimum of 0, the signed Integer, Short, Byte and Double
        // included, so negative entries fall outside the limits.
        SetMin(0);
        // Only Double accepts fractional input; every other class parses integers only.
        SetParseIntegerOnly(iClass != java.lang.Double.class);
        // A class matching none of these branches gets no SetMax call here.
        if (iClass == java.lang.Integer.class)
        {
            SetMax(Integer.MAX_VALUE);
        }
        else if (iClass == Short.class)
        {
            SetMax(32767);
        }
        else if (iClass == Byte.class)
        {
            SetMax(127);
        }
        else if (iClass == com.ralletor.bg.core.server.bgtypes.BG_TUInt32.class)
        {
            SetMax(4.2949673E09F);
        }
        else if (iClass == com.ralletor.bg.core.server.bgtypes.BG_TUInt16.class)
        {
            SetMax(65535);
        }
        else if (iClass == com.ralletor.bg.core.server.bgtypes.BG_TUInt8.class)
        {
            SetMax(255);
        }
        else if (iClass == Double.class)
        {
            SetMax(Double.MAX_VALUE);
        }
        
        // The listener is added after the limits are set, and it reads iModel, iOptionName and
        // iClass, which are assigned above.
        super.addChangeListener(new OptionChangeListener());

        // The preferred size is taken after setColumns, and pinning the minimum and maximum to it
        // keeps layouts from stretching or shrinking the field.
        Dimension dim = getPreferredSize();
        setMinimumSize(dim);
        setMaximumSize(dim);  
        
        // Publishable is created last because its callbacks reach back into this component's
        // fields through getComponent.
        iPublishable = new Publishable(this);
    }
    
    /**
     * Deactivates and drops the Publishable once; a second call finds it null and does nothing.
     */
    public void BGFree()
    {
        if (iPublishable != null)
        {
            iPublishable.deactivate(false);
            iPublishable = null;
        }
    }

    /**
     * Copies only an exact TGC_TNumericField, because a plain copy would lose a subclass's
     * behaviour; subclasses must override this. Limits and format are copied by the caller, not
     * here.
     */
    protected TGC_TNumericField createEditorComponent(TGF_IOptions model, String optionName)
    {
        if (!getClass().equals(TGC_TNumericField.class) == true)
        {
            throw new RuntimeException("Wrong editor component for " + getClass().getSimpleName() + ". Please override " + "createEditorComponent() for " + getClass().getSimpleName());
        }

        TGC_TNumericField ret = new TGC_TNumericField(model, optionName, getColumns(), iClass);

        return ret;
    }
    
    public boolean getAllowPublicParameterSupport()
    {
        return iPublishable.getAllowPublicParameterSupport();
    }
    public String getDisplayName()
    {
        return iPublishable.getDisplayName();
    }
    
    public void setAllowPublicParameterSupport(boolean supported)
    {
        iPublishable.setAllowPublicParameterSupport(supported);
    }
    public void setDisplayName(String displayName)
    {
        iPublishable.setDisplayName(displayName);
    }
    
    public void setMin(Integer i)
    {
        SetMin((Number)i);
    }
    
    /**
     * Assumes the option is a Number; a missing option shows as Integer 0.
     */
    public void update()
    {
        Number obj = (Number)iModel.getOption(iOptionName);
        if (obj != null)
        {
            setValue(obj);
        }
        else
        {
            setValue(new Integer(0));
        }
    }

    /**
     * Maps the target class to the matching AT_TSimpleType for publishing, or returns null for any
     * other class.
     */
    private AT_ITypeInfo getTypeInfo()
    {
        AT_ITypeInfo retval = null;
        
        if (iClass == Integer.class)
        {
            retval = new AT_TSimpleType(AT_TSimpleType.Type.Int32);
        }
        else if (iClass == Short.class)
        {
            retval = new AT_TSimpleType(AT_TSimpleType.Type.Int16);
        }
        else if (iClass == Byte.class)
        {
            retval = new AT_TSimpleType(AT_TSimpleType.Type.Int8);
        }
        else if (iClass == Double.class)
        {
            retval = new AT_TSimpleType(AT_TSimpleType.Type.Double);
        }
        else if (iClass == BG_TUInt32.class)
        {
            retval = new AT_TSimpleType(AT_TSimpleType.Type.UInt32);
        }
        else if (iClass == BG_TUInt16.class)
        {
            retval = new AT_TSimpleType(AT_TSimpleType.Type.UInt16);
        }
        else if (iClass == BG_TUInt8.class)
        {
            retval = new AT_TSimpleType(AT_TSimpleType.Type.UInt8);
        }
        return retval;
    }

    private class OptionChangeListener implements ChangeListener
    {
        public OptionChangeListener()
        {

        }

        public void stateChanged(ChangeEvent ev)
        {
            // When the value already has the target class it is stored as is; otherwise it is
            // converted below.
            Number val = (Number)getValue();

            if (val.getClass() == iClass)
            {
                iModel.setOption(iOptionName, val);
            }
            else
            {
                Object converted = null;
                // Conversion goes through double with narrowing casts. For example, a Double 12.7
                // with target Integer stores 12, and a value of 70000 with target Short becomes
                // (short)70000 = 4464.
                double v = val.doubleValue();
              
                if (iClass == Integer.class)
                {
                    converted = new Integer((int)v);
                }
                else if (iClass == Short.class)
                {
                    converted = new Short((short)(int)v);
                }
                else if (iClass == Byte.class)
                {
                    converted = new Byte((byte)(int)v);
                }
                else if (iClass == Double.class)
                {
                    converted = new Double(v);
                }
                else if (iClass == BG_TUInt32.class)
                {
                    converted = new BG_TUInt32((long)v);
                }
                else if (iClass == BG_TUInt16.class)
                {
                    converted = new BG_TUInt16((int)v);
                }
                else if (iClass == BG_TUInt8.class)
                {
                    converted = new BG_TUInt8((int)v);
                }
                // Only the converted path is guarded; a failure from setOption is printed and not
                // rethrown, so the listener returns normally.
                try
                {
                    iModel.setOption(iOptionName, converted);
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A static class that reaches its field only through getComponent(), so the field's private
     * members are read from that reference.
     */
    private static class Publishable extends TGFS_TAbstractPublishable
    {
        public Publishable(TGC_TNumericField component)
        {
            super(component);
        }
        
        @Override
        protected AT_ITypeInfo createTypeInfo()
        {
            TGC_TNumericField f = (TGC_TNumericField)getComponent();
            return f.getTypeInfo();
        }

        @Override
        public String getOptionName()
        {
            TGC_TNumericField f = (TGC_TNumericField)getComponent();
            return f.iOptionName;
        }

        @Override
        public TGFS_TPublicParametersModel getPublicParametersModel()
        {
            TGC_TNumericField f = (TGC_TNumericField)getComponent();
            // A field without a model has no public parameters model.
            return f.iModel == null? null : f.iModel.getPublicParametersModel();
        }

        @Override
        protected TGFS_TAbstractPublishableEditor getPublishableEditor()
        {
            TGC_TNumericField f = (TGC_TNumericField)getComponent();        
            // The editor works on a fresh simple model seeded with the current value, so editing
            // does not touch this field's model. This path reads f.iModel without a null check.
            TGF_IOptions model = new TGF_TSimpleOptionsModel();
            
            model.setOption(this.getOptionName(), f.iModel.getOption(this.getOptionName()));
            
            // Limits, format and allowEmpty are copied before update() so the loaded value is
            // shown under the same rules as the original field.
            TGC_TNumericField c = f.createEditorComponent(model, f.iOptionName);
            c.setMin(f.getMin());
            c.setMax(f.getMax());
            c.setFormat(f.getFormat());
            c.setAllowEmpty(f.getAllowEmpty());
            c.update();
            return new Editor(c);
        }
    }

    private final static class Editor extends TGFS_TAbstractPublishableEditor
    {
        public Editor(TGC_TNumericField editorComponent)
        {
            super(editorComponent);
        }

        @Override
        protected Object launch()
        {
            TGC_TNumericField f = (TGC_TNumericField)getEditorComponent();
            // commitEdit turns pending text into the value and fires the change listener, which
            // writes into the editor's own model; that stored value is then returned.
            f.commitEdit();
            return f.iModel.getOption(f.iOptionName);
        }

        @Override
        protected void update(Object value)
        {
            TGC_TNumericField f = (TGC_TNumericField)getEditorComponent();
            // A null value leaves the stored option as it is, and update() then redisplays
            // whatever the model holds.
            if (value != null) f.iModel.setOption(f.iOptionName, value);
            f.update();
        }
    }

    /**
     * May be null for fields that show default values; update, the change listener and the editor
     * path dereference it.
     */
    private TGF_IOptions    iModel;
    private String          iOptionName;
    /**
     * Selects the upper limit, integer-only parsing, the conversion in the change listener and the
     * published type.
     */
    private Class           iClass;
    private Publishable     iPublishable;
}
