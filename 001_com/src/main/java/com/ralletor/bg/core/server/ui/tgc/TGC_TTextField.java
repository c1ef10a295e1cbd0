/*
 * Binds a JTextField to a string option in a TGF_IOptions model. Pressing Enter or moving focus
 * away commits the text to the model and redisplays what the model then holds, while update()
 * loads the option into the field. A Publishable created in the constructor reports a String type.
 * For editing, it makes a copy of the field over a TGF_TSimpleOptionsModel seeded with the current
 * value, and the Editor's launch commits that copy and returns its value.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TSimpleType;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishableEditor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextField;

/**
 * Dieses Component kapselt ein <Code>JTextField</Code> um es mit einem Optionsmodell zusammenarbeiten zu lassen.
 */
public class TGC_TTextField extends JTextField implements BG_IFreeable
{
    /**
     * Konstruktor
     * 
     * @param model das Optionsmodell.
     * @param option die Optionsvariable.
     */
    public TGC_TTextField(TGF_IOptions model, String option)
    {
        iModel = model;
        iOption = option;

        // One listener instance handles both Enter (action) and focus loss, so both paths commit
        // the same way.
        TextFieldListener l = new TextFieldListener();
        addActionListener(l);
        addFocusListener(l);
        
        iPublishable = new Publishable(this);        
    }
    
    /**
     * Deactivates and drops the Publishable once; repeated calls do nothing.
     */
    public void BGFree()
    {
        if (iPublishable != null)
        {
            iPublishable.deactivate(false);
            iPublishable = null;
        }
    }
    
    @Deprecated
    protected TGC_TTextField createEditorComponent()
    {
        TGF_IOptions model = new TGF_TSimpleOptionsModel();
        model.setOption(this.getOptionName(), iModel.getOption(this.getOptionName()));        
        return createEditorComponent(model, this.getOptionName());
    }
    
    protected TGC_TTextField createEditorComponent(TGF_IOptions model, String optionName)
    {
        // Only an exact TGC_TTextField may be copied here; subclasses must override, or they get
        // this exception.
        if (!getClass().equals(TGC_TTextField.class) == true)
        {
            throw new RuntimeException("Wrong editor component for " + getClass().getSimpleName() + ". Please override " + "createEditorComponent() for " + getClass().getSimpleName());
        }

        return new TGC_TTextField(model, optionName);
    }

    public String getOptionName()
    {
        return iOption;
    }

    public TGF_IOptions getOptionsModel()
    {
        return iModel;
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
    
    public void update()
    {
        // Requires the option to be a String or null; setText(null) shows an empty field.
        setText((String)iModel.getOption(iOption));
    }

    /**
     * An empty hook that Editor.launch calls after committing, which subclasses can override.
     */
    public void launch()
    {
    }

    void commitEdit()
    {
        String val = getText();
        iModel.setOption(iOption, val);
        // Rereads the option after storing it, so the field shows what the model actually holds
        // rather than the raw typed text.
        setText((String)iModel.getOption(iOption));
    }

    private class TextFieldListener extends FocusAdapter implements ActionListener
    {
        public void actionPerformed(ActionEvent ev)
        {
            commitEdit();
        }

        public void focusLost(FocusEvent ev)
        {
            commitEdit();
        }
    }

    private static class Publishable extends TGFS_TAbstractPublishable
    {
        public Publishable(TGC_TTextField component)
        {
            super(component);
        }

        private TGC_TTextField getTF()
        {
            return (TGC_TTextField)getComponent();
        }
        
        public String getOptionName()
        {
            return getTF().getOptionName();
        }

        @Override
        protected Editor getPublishableEditor()
        {
            TGC_TTextField c = getTF();
            
            TGF_IOptions model = new TGF_TSimpleOptionsModel();
            // Seeds the editor's own model so changes there stay separate from this field's model
            // until the editor returns them.
            model.setOption(this.getOptionName(), c.iModel.getOption(this.getOptionName()));        
            TGC_TTextField cc = c.createEditorComponent(model, this.getOptionName());
            cc.update();
            return new Editor(cc);
        }

        @Override
        public TGFS_TPublicParametersModel getPublicParametersModel()
        {
            // A field with no options model has no public parameters model.
            return getTF().getOptionsModel() == null ? null : getTF().getOptionsModel().getPublicParametersModel();
        }

        @Override
        protected AT_ITypeInfo createTypeInfo()
        {
            return new AT_TSimpleType(AT_TSimpleType.Type.String);
        }
    }

    private static class Editor extends TGFS_TAbstractPublishableEditor
    {
        public Editor(TGC_TTextField editorComponent)
        {
            super(editorComponent);
        }

        @Override
        protected Object launch()
        {
            TGC_TTextField f = (TGC_TTextField)getEditorComponent();
            // Commits first so text typed but not yet committed is part of the returned value.
            f.commitEdit();
            f.launch();
            return f.getOptionsModel().getOption(f.getOptionName());
        }

        @Override
        protected void update(Object value)
        {
            TGC_TTextField f = (TGC_TTextField)getEditorComponent();
            // Unlike the numeric field's editor, a null value is written to the model as well.
            f.getOptionsModel().setOption(f.getOptionName(), value);
            f.update();
        }
    }

    //
    // Attribute
    //
    private final TGF_IOptions   iModel;

    /**
     * The model and option name are fixed at construction; iPublishable stays non-final because
     * BGFree clears it.
     */
    private final String         iOption;

    // Component for providing public parameter support
    private Publishable iPublishable;
}
