package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTextPaneScrollPane;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TButton;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTextField;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ComboBoxEditor;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * Das Smartcombo mit editierbaren Variablen in den Namen.<BR>
 * Das Smartcombo besteht aus einem TGC_TComboBox, dessen Renderer und Editor SN_TTextFields sind.
 */ 
public class WCWF_TSmartCombo extends JPanel implements BG_IFreeable
{

    /**
     * Konstruktor mit einem Datenprovider, der die Auswahl liefert.
     */
    public WCWF_TSmartCombo(TGF_IOptions model, String optionName, TAbstractDataProvider dataProvider, T_TName templ)
    {
        // Starts with empty choices; setDataProvider then calls getChoices(true) while still
        // inside the constructor.
        this(model, optionName, new Vector(0), new String[0], templ);
        setDataProvider(dataProvider);
    }
    
    /**
     * Konstruktor.
     * @param model das verwendete Optionsmodell
     * @param optionName der Options-Key
     * @param choicesModel die Liste der Modellwerte
     * @param choicesLoc die Liste der zugehrigen, lokalisierten Beschreibungen
     * @param templ the SN_ActualTemplate
     */
    public WCWF_TSmartCombo(TGF_IOptions model, String optionName, Vector choicesModel, String[] choicesLoc, T_TName templ)
    {
        this(model, optionName, choicesModel, choicesLoc, templ, null);
    }
    /**
     * Konstruktor
     * @param model das verwendete Optionsmodell
     * @param optionName der Options-Key
     * @param choicesModel die Liste der Modellwerte
     * @param choicesLoc die Liste der zugehrigen, lokalisierten Beschreibungen
     * @param templ
     * @param cl wird nicht verwendet
     */    
    public WCWF_TSmartCombo(TGF_IOptions model, String optionName, Vector choicesModel, String[] choicesLoc, T_TName templ, Class cl)
    {
        super();
        if (templ == null)
        {
            // A template is required because it is applied to iSNModel right away and again on
            // every update().
            throw new IllegalArgumentException("templ");
        }
        setOpaque(false);

        iModel = model;
        iTemplate = templ;
        iChoicesModel = choicesModel;
        iChoicesLoc = choicesLoc;
        
        // Hier wird die TGC_TComboBox gebaut, die Optionsvariablen werden geladen
        iCombo = new TGC_TComboBox(model, optionName, choicesModel, choicesLoc, null, false);

        // Hier wird ein SN_TModel gebaut, das mit dem Template verknpft ist.
        iSNModel = new SN_TModel();
        iSNModel.SetURLAllowed(false); // URL's will ich in den Combos nicht
        iSNModel.SetTName(iTemplate);

        // Und hier fgt er alles zusammen. Dabei wird beim SN_TButton
        // der Editor des Smartcombos registriert.
        Build();
    }

    /**
     * Sets the number of displayed columns.
     * @param columns the number of displayed columns
     */
    public void setColumns(int columns)
    {
        iRenderer.setColumns(columns);
        iEditor.setColumns(columns);
    }
    
    public void BGFree()
    {
        // The button is freed before the fields it was registered with are cleared; afterwards
        // setColumns, getPreferredSize and setIllegalCharacterSet must not be called.
        if (iSNButton != null)
        {
            iSNButton.BGFree();
            iSNButton = null;
        }
        iSNModel = null;
        iRenderer = null;
        iEditor = null;
        if (iCombo != null)
        {
            iCombo.BGFree();
            iCombo = null;
        }

    }

    public String getOptionName()
    {
        // The option name is not stored here, so this must not be called after BGFree.
        return iCombo.iOptionName; // the option name is kept by the combo
    }

    public TGF_IOptions getOptionsModel()
    {
        return iModel;
    }
    
    public TGC_TComboBox getCombo()
    {
        return iCombo;
    }

    public Dimension getPreferredSize()
    {
        Dimension size = super.getPreferredSize();
        // Widens the panel by the editor scroll pane's right inset; uses iEditor, so it must not
        // be called after BGFree.
        BG_TTextPaneScrollPane editor = iEditor.GetScrollPane();
        Insets insets = editor.getInsets();
        size.width += insets.right;
        return size;
    }

    /**
     * Baut das Smartcombo zusammen.
     */
    private void Build()
    {
        // Aendern des Smartcombos und des Edititors auf ediable !!!
        // Damit Variabeln erkannt werden
        iCombo.setEditable(true);
        // Erster Renderer/Editor Aufruf. Der Renderer stellt dar, der editor
        // holt die Zeichen.
        //
        // Darstellen und Editieren mit Namen und Variablen
        iRenderer = new TCellRenderer(iSNModel);
        // Renderer and editor share one SN_TModel, so template variables look the same when shown
        // and when edited.
        iEditor = new TCellEditor(iSNModel);
        // Combo holt sich den Editor und Renderer unseres Componenten
        iCombo.setRenderer(iRenderer);
        iCombo.setEditor(iEditor);
        iCombo.setLoc2Mod(true);
        iSNButton = new SN_TButton(iSNModel, false);
        // The button edits through iEditor, which must therefore exist before it is registered.
        iSNButton.RegisterTextField(iEditor);

        setLayout(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        c.gridx = 0;
        add(iCombo, c);
    }

    /**
     * returns a copy.
     * @param model das Option Model (TGF_ValueOptions)
     * @return neue Instanz mit gleichem <code>iOptionName</code>,
     * gleicher Auswahl und gleichem Template, aber anderem <code>Model</code>.
     */
    protected WCWF_TSmartCombo createEditorComponent(TGF_IOptions model, WCWF_TSmartCombo c)
    {
        if (!getClass().equals(WCWF_TSmartCombo.class) == true)
        {
            throw new RuntimeException("Wrong editor component for " + getClass().getSimpleName() + ". Please override " + "createEditorComponent() for " + getClass().getSimpleName());
        }

        // The copy gets this combo's choices and template but no data provider, so updateChoices
        // on it does nothing.
        return new WCWF_TSmartCombo(model, c.getOptionName(), c.iChoicesModel, c.iChoicesLoc, c.iTemplate);
    }
    
    /**
     * Registriert eine Action fuer den Tastendruck am Editor-Component der Combo.
     */
    protected void RegisterAction(KeyStroke k, String cmd, AbstractAction ac)
    {
        // The editor component is TCellEditor's scroll pane, so key bindings are registered on the
        // scroll pane, not on the inner text field.
        Component c = iCombo.getEditor().getEditorComponent();
        if(c instanceof JComponent)
        {
            JComponent jc = (JComponent)c;
            jc.getInputMap().put(k, cmd);
            jc.getActionMap().put(cmd, ac);
        }
    }    
    
    public void update()
    {
        // nicht entfernen sonst wird das template nicht neu geupdatet
        iSNModel.SetTName(iTemplate);
        iCombo.update();
    }

    /**
     * Ermglicht das Setzen des Templates, in welchem die aufgelisteten SN-Variablen (gcst, dports, etc..)
     * ursprnglich standen.
     * 
     * @param template
     */
    public void setSNTemplate(T_TName template)
    {
        // Only stores the template; it reaches iSNModel at the next update().
        iTemplate = template;
    }

    /**
     * Setzt die Zeichen, die im Editor dieses Smartcombos nicht erlaubt sind.
     * 
     * @param set
     */
    public void setIllegalCharacterSet(char[] set)
    {
        iEditor.DefineIllegalCharacters(set);
    }
    
    /**
     * set data provider that provides choices, initial choices called immediately,
     * therefore ensure that the providers getChoices method works.
     * 
     * @param dataProvider the provider that provides choices
     */
    public void setDataProvider(TAbstractDataProvider dataProvider)
    {
        iDataProvider = dataProvider;
        
        if(dataProvider != null)
        {
            // The initial call passes true, later calls via updateChoices pass false; getChoices
            // must not return null, since its size is used when no localized list is given.
            iChoicesModel = dataProvider.getChoices(true);
            iChoicesLoc = dataProvider.getLocalizedChoices(true);
            // Without localized texts each model value's toString is shown, e.g. choices [1, "a"]
            // give ["1", "a"], keeping both arrays the same length.
            if(iChoicesLoc == null)
            {
                //
                // fill the localized choices with the default choices 
                //
                iChoicesLoc = new String[iChoicesModel.size()];
                for(int i = 0; i < iChoicesModel.size(); i++)
                {
                    iChoicesLoc[i] = iChoicesModel.get(i).toString();
                }
            }
            iCombo.SetChoices(iChoicesModel, iChoicesLoc);
        }
    }

    /**
     * get data provider that provides choices
     * 
     * @return the provider that provides choices
     */
    public TAbstractDataProvider getDataProvider()
    {
        return iDataProvider;
    }
    
    /**
     * update the combo choices from the data provider, not as initial call.
     */
    public void updateChoices()
    {
        // Does nothing when no data provider was set.
        if(iDataProvider != null)
        {
            iChoicesModel = iDataProvider.getChoices(false);
            iChoicesLoc = iDataProvider.getLocalizedChoices(false);
            if(iChoicesLoc == null)
            {
                //
                // fill the localized choices with the default choices 
                //
                iChoicesLoc = new String[iChoicesModel.size()];
                for(int i = 0; i < iChoicesModel.size(); i++)
                {
                    iChoicesLoc[i] = iChoicesModel.get(i).toString();
                }
            }
            iCombo.SetChoices(iChoicesModel, iChoicesLoc);
        }
    }

    /**
     * TAbstractDataProvider: provides the data for the combobox, is easy extendable
     */
    public abstract static class TAbstractDataProvider
    {
        /**
         * Only getChoices is required; the defaults mean not localized, not RPC, restricted values
         * added and no "none" entry.
         */
        public abstract Vector<?> getChoices(boolean initialCall);
        public String[] getLocalizedChoices(boolean initialCall){return null;};
        public boolean isLocalized(){return false;};
        public boolean isRPC(){return false;};
        public String getRPCServer(){return null;};
        public String getRPCMethod(){return null;};
        public Hashtable<String, Object> getRPCParameters(){return null;};
        public boolean isAddRestrictedValues(){return true;};
        public boolean isAddNone(){return false;};
    }

    //
    //
    // Private Zeugs um das Smartcombo zusammen zu bauen...
    //
    //
    /**
     * Klasse des Renderers, erbt von SN_TTextField und implementiert
     * javax.swing.ListCellRenderer zum Darstellen der Eintraege.
     */
    private class TCellRenderer extends SN_TTextField implements ListCellRenderer
    {
        public TCellRenderer(SN_TModel model)
        {
            super(model, true);

            // Rand wie bei einem normalen Textfeld ...
            setBorder(new EmptyBorder((Insets)UIManager.get("TextField.margin")));
        }

        // Wenn er zeichnet...
        public Component getListCellRendererComponent(JList list, Object value, // value
                                                      // to
                                                      // display
                                                      int index, // cell index
                                                      boolean isSelected, // is the cell selected
                                                      boolean cellHasFocus) // the list and the cell have
                                                                            // the focus
        {
            String str = null;

            if (iCombo != null)
                str = iCombo.Mod2Loc(value);
            else if (value != null)
                str = value.toString();
            else
                str = "";

            // Absetzen des Strings
            setText(str);

            // Unselected entries always use a white background and black text, whatever the look
            // and feel.
            setBackground(isSelected ? getSelectionColor() : Color.white);
            setForeground(isSelected ? getSelectedTextColor() : Color.black);
            setTemplateForeground(isSelected ? getSelectedTextColor() : null);
            return this;
        }
    }

    /**
     * Klasse des Editors, erbt von SN_TTextField und implementiert ComboBoxEditor,
     * da die Eintraege Variablen enthalten koennen.
     */
    private class TCellEditor extends SN_TTextField implements ComboBoxEditor
    {
        private JScrollPane iScroll;
        
        public TCellEditor(SN_TModel model)
        {
        	super(model, true);
            iScroll = GetScrollPane();
            
            // On Mac OS X the platform border is kept instead of the text field margin.
            if(!BG_TSystem.MAC_OS_X)
            {
            	// Rand wie bei einem normalen Textfeld ...
            	setBorder(new EmptyBorder((Insets)UIManager.get("TextField.margin")));            	
            }
            // Since getEditorComponent returns the scroll pane, enabling or disabling it is
            // forwarded to the text field so both stay in the same state.
            iScroll.addPropertyChangeListener("enabled", new PropertyChangeListener()
            {
                public void propertyChange(PropertyChangeEvent evt)
                {
                    if("enabled".equals(evt.getPropertyName()))
                    {
                        if(evt.getNewValue() instanceof Boolean)
                        {
                            setEnabled(((Boolean)evt.getNewValue()).booleanValue());
                        }
                    }
                }
            });
        }
        public Component getEditorComponent()
        {
            // retourniert das Scrollpane des Komponenten
            return iScroll;
        }

        public Object getItem()
        {
            // gibt den Modell String nach aussen
            return getModelString();
        }

        public void setItem(Object item)
        {
            // Konvertieren des Items vom Modell- in den lokalisierten String
            String str = null;

            // With iCombo gone after BGFree, the item falls back to its toString or an empty
            // string.
            if (iCombo != null)
                str = iCombo.Mod2Loc(item);
            else if (item != null)
                str = item.toString();
            else
                str = "";
            
            // Setzen des Textes
            setText(str);
            
            // Scrollposition nachtraeglich an den Anfang setzen
            SwingUtilities.invokeLater(new Runnable(){
               // Runs later so the reset happens after the layout caused by setText; done
               // immediately, a long entry could still be scrolled away from its start.
               public void run()
               {
                   iScroll.getViewport().setViewPosition(new Point(0, 0));
               }
            });
        }

        /**
         * These are no-ops, so this editor never sends action events to the combo.
         */
        public void selectAll()
        {
            // nicht implementiert
        }

        public void addActionListener(ActionListener l)
        {
            // nicht implementiert
        }

        public void removeActionListener(ActionListener l)
        {
            // nicht implementiert
        }

    }
    
    // Attribute
    protected TGF_IOptions                   iModel; // model to save the change

    protected TGC_TComboBox                  iCombo; // das combo

    private Vector                           iChoicesModel;

    private String[]                         iChoicesLoc;

    private T_TName                          iTemplate;
    
    private TCellRenderer iRenderer;
    private TCellEditor iEditor;
    
    private SN_TModel                        iSNModel;
    private SN_TButton                       iSNButton;

    private TAbstractDataProvider iDataProvider = null;
}
