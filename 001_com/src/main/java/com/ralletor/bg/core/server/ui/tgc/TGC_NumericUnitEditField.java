package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TUnitType;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TNumericTextField;
import com.ralletor.bg.core.server.ui.general.preferences.PL_IPreferenceListener;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishableEditor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;
import com.ralletor.bg.core.server.utl.UTL_TUnits;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.TreeMap;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This class displays a double-value in a JText and the unit in a JLabel on the right side.
 */
public class TGC_NumericUnitEditField extends JPanel implements BG_IFreeable
{


    protected JLabel              iLabelTitle       = null;
    protected BG_TNumericTextField iNumEdit         = null;
    protected JComboBox           iComboBoxUnits    = null;
    protected JLabel              iLabelUnits       = null;
    protected int                 iHGap             = 5;
    protected TGF_IOptions             iModel            = null;
    protected String              iOptionName       = null;
    protected String              iPrefUnit         = null;
    protected String[]            iUnits            = null;
    protected String              iBaseUnit         = null;
    protected String              iUnitSet          = null;
    protected Number              iValue            = 0.0;
    protected Number              iMax              = 0.0;
    protected Number              iMin              = 0.0;
    protected Object              iTitle;
    protected boolean             iCanSelect;
    protected Publishable iPublishable;

    public static final String    UNITSET_NAME_DIMENSION  = "dimension";
    public static final String    UNITSET_NAME_RESOLUTION = "resolution";
    public static final String    UNITSET_NAME_RULING     = "ruling";
    public static final String    UNITSET_NAME_RELATIVE   = "relative";
    public static final String    UNITSET_NAME_MEMORY     = "memory";
    public static final String    UNITSET_NAME_ANGLE      = "angle";

    public static final String    UNIT_MM         = "mm";
    public static final String    UNIT_CM         = "cm";
    public static final String    UNIT_MIL        = "mil";
    public static final String    UNIT_INCH       = "inch";
    public static final String    UNIT_POINT      = "point";
    public static final String    UNIT_PPI        = "ppi";
    public static final String    UNIT_PPMM       = "ppmm";
    public static final String    UNIT_PPCM       = "ppcm";
    public static final String    UNIT_LPI        = "lpi";
    public static final String    UNIT_LPMM       = "lpmm";
    public static final String    UNIT_LPCM       = "lpcm";
    public static final String    UNIT_PERCENT        = "percent";
    public static final String    UNIT_PERCENT_ONE        = "percent_one";
    public static final String    UNIT_MB         = "mb";
    public static final String    UNIT_DEGREE     = "degree";
    public static final String    UNIT_RADIAN     = "radian";

    public static final String[]  UNITSET_DIMENSION   = {UNIT_MM, UNIT_CM, UNIT_MIL, UNIT_INCH, UNIT_POINT};
    public static final String[]  UNITSET_RESOLUTION  = {UNIT_PPI, UNIT_PPMM, UNIT_PPCM};
    public static final String[]  UNITSET_RULING      = {UNIT_LPI, UNIT_LPMM, UNIT_LPCM};
    public static final String[]  UNITSET_RELATIVE    = {UNIT_PERCENT, UNIT_PERCENT_ONE};
    public static final String[]  UNITSET_MEMORY      = {UNIT_MB};
    public static final String[]  UNITSET_ANGLE       = {UNIT_DEGREE, UNIT_RADIAN};

    private static final Hashtable<String, String[]>  UNIT_SETS       = new Hashtable<String, String[]>();

    public static final String    INFINITY_VALUE    = "-INF"; // stored in the model for an empty value

    protected PreferenceListener iPreferenceListener        = null;
    protected static UnitComboRenderer sUnitComboRenderer   = new UnitComboRenderer();

    // init resources and units
    static
    {
        // load the tgc localization database
        Loc.addDatabase("tgc");

        // add unit sets
        UNIT_SETS.put(UNITSET_NAME_DIMENSION,  UNITSET_DIMENSION);
        UNIT_SETS.put(UNITSET_NAME_RESOLUTION, UNITSET_RESOLUTION);
        UNIT_SETS.put(UNITSET_NAME_RULING,     UNITSET_RULING);
        UNIT_SETS.put(UNITSET_NAME_RELATIVE,   UNITSET_RELATIVE);
        UNIT_SETS.put(UNITSET_NAME_MEMORY, UNITSET_MEMORY);
        UNIT_SETS.put(UNITSET_NAME_ANGLE, UNITSET_ANGLE);
    }

    /**
     * Constructs a new component.
     *
     * @param   pOptions    The options this element writes its value into.
     * @param   pOptionName  The key where the value shall be saved under.
     * @param   pTitle      The text/icon to be used for the unit field. It is not localised automatically, do this
     *                       yourself.
     * @param   pUnits      The units the field can be shown in. All units have to belong to one unit set.
     */
    public TGC_NumericUnitEditField(TGF_IOptions pOptions, String pOptionName, Object pTitle, String[] pUnits)
    {
        this(pOptions, pOptionName, pTitle, pUnits, (String)null);
    }

    /**
     * Constructs a new component.
     *
     * @param   pOptions    The options this element writes its value into.
     * @param   pOptionName  The key where the value shall be saved under.
     * @param   pTitle      The text/icon to be used for the unit field. It is not localised automatically, do this
     *                       yourself.
     * @param   pUnits      The units the field can be shown in. All units have to belong to one unit set.
     * @param   pBaseUnit    The unit the value will have when it is written into the model(TGF_IOptions).
     */
    public TGC_NumericUnitEditField(TGF_IOptions pOptions, String pOptionName, Object pTitle, String[] pUnits, String pBaseUnit)
    {
        this(pOptions, pOptionName, pTitle, pUnits, pBaseUnit, false, true);
    }

    /**
     * Constructs a new component.
     *
     * @param   pOptions      The options this element writes its value into.
     * @param   pOptionName    The key where the value shall be saved under.
     * @param   pTitle        The text/icon to be used for the unit field. It is not localised automatically, do this
     *                         yourself.
     * @param   pUnits        All the units the field can be shown in. All units have to belong to one unit set.
     * @param   pBaseUnit      The unit the value will have when it is written into the model(TGF_IOptions).
     * @param   pCanSelectUnit If true, the unit of the field can be changed by the user.
     * @param   pListenPrefs   If true, the component will listen to Preferences and convert its values if the user has
     *                         selected different units.
     */
    public TGC_NumericUnitEditField(TGF_IOptions pOptions, String pOptionName, Object pTitle, String[] pUnits, String pBaseUnit, boolean pCanSelectUnit, boolean pListenPrefs)
    {
        setOpaque(false);
        iModel = pOptions;
        iOptionName = pOptionName;
        iUnits = pUnits;
        iBaseUnit = pBaseUnit;
        iTitle = pTitle;
        iCanSelect = pCanSelectUnit;
        // checkUnits must run first. It rejects a null or empty unit list and fills iUnitSet and
        // iBaseUnit, which everything below relies on.
        checkUnits();

        // A combo box is only built when selection is allowed and there is more than one unit.
        // Otherwise a plain label shows the unit.
        initialize(pTitle != null, pCanSelectUnit && iUnits.length > 1);
        initValues(pTitle);

        // This must follow initialize and initValues. It formats iNumEdit, picks iPrefUnit and
        // converts iMin, iMax and iValue into the shown unit. iValue still holds its 0.0 default
        // at this point, so the field starts at 0 rather than empty.
        resetPreferences();

        if (pListenPrefs)
        {
            iPreferenceListener = new PreferenceListener();
            PL_TPreferenceModel.getInstance().addPreferenceListener(iPreferenceListener);
        }
        // This is called from the constructor, so an override in a subclass runs before that
        // subclass's own field initializers. An override must not depend on those fields.
        iPublishable = createPublishable();


        // A display name is derived only from a String or JLabel title. For example, " Width: "
        // becomes "Width". An Icon title, or a text that is empty after trimming, leaves the
        // publishable's own name unchanged.
        if (iTitle != null)
        {
            String txt = null;
            if (iTitle instanceof String)
                txt = (String)iTitle;
            else if (iTitle instanceof JLabel)
            {
                JLabel l = (JLabel)iTitle;
                txt = l.getText();
            }
            if (txt != null)
            {
                txt = txt.trim();
                if (txt.endsWith(":"))
                {
                    txt = txt.substring(0, txt.length() - 1);
                    txt = txt.trim();
                }
                if (txt.length() > 0)
                {
                    iPublishable.setDisplayName(txt);
                }
            }

        }
    }

    /**
     * This method creates the iPublishable object, and must be overridden by all
     * derived classes that want to publish an iPublishable object. If this method
     * is ommitted in a derived class, an iPublishable object is created from
     * the Publishable class below, and this one will likely not be correct for
     * the derived class in question.
     *
     * @return A Publishable object to be used in the TGFS_TAbstractPublishable.
     */
    protected Publishable createPublishable()
    {
        return new Publishable(this);
    }


    @Override
	public void BGFree ()
    {
    	// iPublishable is null after this call, so the delegating accessors such as getDisplayName
    	// cannot be used afterwards.
    	if (iPublishable != null)
    	{
    		iPublishable.deactivate (false);
    		iPublishable = null;
    	}

        if (iPreferenceListener != null)
        {
            PL_TPreferenceModel.getInstance().removePreferenceListener(iPreferenceListener);
        }
    }

    public boolean getAllowPublicParameterSupport()
    {
        return iPublishable.getAllowPublicParameterSupport();
    }

    public String getDisplayName()
    {
        return iPublishable.getDisplayName();
    }

    public void setAllowPublicParameterSupport(boolean b)
    {
        iPublishable.setAllowPublicParameterSupport(b);
    }

    public void setDisplayName(String s)
    {
        iPublishable.setDisplayName(s);
    }



    /**
     * Initialize this component.
     * @param   pIsTitle    wehther a title is shown
     * @param   pComboUnits If true, a combo box will be shown as unit field, otherwise just a label for display.
     */
    private void initialize(boolean pIsTitle, boolean pComboUnits)
    {
        PL_TPreferenceModel model = PL_TPreferenceModel.getInstance();
        // The preference must hold an Integer. A missing or differently typed value throws here
        // and aborts construction.
        int precision = (Integer) model.GetPreference(UserInfo.Who(), "DIST_PREC");

        setLayout(new GridBagLayout());

        // constraints for all GUI elements
        GridBagConstraints constr = new GridBagConstraints();
        constr.insets = new Insets(0, 0, 0, iHGap);
        constr.gridx = 0;
        constr.gridy = 0;
        // Only the first cell gets weight 1.0, so extra width goes to the title when there is one.
        // Without a title, the edit field stretches instead.
        constr.weightx = 1.0;
        constr.anchor = GridBagConstraints.WEST;

        // create label
        if (pIsTitle)
        {
            iLabelTitle = new JLabel();
            add(iLabelTitle, constr);
            constr.gridx++;
            constr.weightx = 0.0;
        }

        // the edit-field for numbers
        constr.fill = GridBagConstraints.HORIZONTAL;
        iNumEdit = new BG_TNumericTextField();
        // The column count is the digit count plus 3. For example, a precision of 2 gives 5
        // columns.
        iNumEdit.setColumns(precision + 3);
        iNumEdit.setAllowEmpty(true);
        // The minimum size is pinned to the preferred size so GridBagLayout does not shrink the
        // field when space is tight.
        iNumEdit.setMinimumSize(iNumEdit.getPreferredSize());
        iNumEdit.addChangeListener(new NumEditChangeListener());
        add(iNumEdit, constr);
        constr.insets = new Insets(0, 0, 0, 0);
        constr.gridx++;
        constr.weightx = 0.0;
        constr.anchor = GridBagConstraints.WEST;

        // the units combo-box or unit-label
        if (pComboUnits)
        {
            iComboBoxUnits = new JComboBox<String>();
            for (String unit : iUnits)
                iComboBoxUnits.addItem(unit);
            iComboBoxUnits.setRenderer(sUnitComboRenderer);
            iComboBoxUnits.addActionListener(new ComboActionListener());
            add(iComboBoxUnits, constr);
        }
        else
        {
            iLabelUnits = new JLabel();
            add(iLabelUnits, constr);
        }
    }
    private void initValues(Object pTitle)
    {
        // title label
        if (iLabelTitle != null)
        {
            if (pTitle instanceof Icon)
                iLabelTitle.setIcon((Icon)pTitle);
            else if (pTitle instanceof JLabel)
            {
                iLabelTitle.setIcon(((JLabel)pTitle).getIcon());
                iLabelTitle.setText(((JLabel)pTitle).getText());
                iLabelTitle.setHorizontalTextPosition(((JLabel)pTitle).getHorizontalTextPosition());
            }
            else
                iLabelTitle.setText(pTitle.toString());
        }

        // initialize label and calculate maximum needed preferred width
        if ((iUnits.length > 0) && (iLabelUnits != null))
        {
            iLabelUnits.setText(getLocalizedUnit(iUnits[0]));
            Dimension maxDim;
            // A label that has not been displayed yet has no Graphics. In that case the frames are
            // tried from last to first until one yields a Graphics object.
            Graphics gr = iLabelUnits.getGraphics();
            if (gr == null)
            {
                Frame[] frames = Frame.getFrames();

                for (int i = frames.length-1; i >= 0; i--)
                {
                    gr = frames[i].getGraphics();
                    if (gr != null)
                        break;
                }
            }
			// The font is switched to the label font only for measuring and is restored below, so
			// the borrowed Graphics is left as it was found.
			Font oldFont = (gr != null) ? gr.getFont() : null;

			FontMetrics metrics;
			if (gr != null)
			{
				gr.setFont(UIManager.getFont("Label.font"));
				metrics = gr.getFontMetrics();
			}
			else
				metrics = iLabelUnits.getFontMetrics(UIManager.getFont("Label.font"));

            // The label is sized to the widest localized unit name. Switching the preferred unit
            // later then does not change the layout.
            maxDim = new Dimension(0, metrics.getHeight());
            for (String unit : iUnits)
            {
                int width = metrics.stringWidth(getLocalizedUnit(unit));
                maxDim.width = Math.max(maxDim.width, width);
            }

            iLabelUnits.setPreferredSize(maxDim);

            if (gr != null)
                gr.setFont(oldFont);
        }
        // These defaults from the edit field are treated as base-unit values from now on.
        // refreshValues converts them into the shown unit.
        iMax = iNumEdit.getMax();
        iMin = iNumEdit.getMin();
    }

    /**
     * Gets the set with the given key from the set-hashtable. If there is no such set
     * an new one will be created and added with the given key.
     * @param   pUnits The units.
     * @param   pKey    The key for the set.
     */
    private static HashSet<String> getUnitSet(TreeMap<String, HashSet<String>> pUnits, String pKey)
    {
        HashSet<String> tmpSet = pUnits.get(pKey);
        if (tmpSet == null)
        {
            tmpSet = new HashSet<String>();
            pUnits.put(pKey, tmpSet);
        }
        return tmpSet;
    }

    /**
     * Determines whether a unit belongs to a unit set. Changes the 'pUnits' member accordingly.
     * @param   pUnits      The units. If the unit belongs to the set it will be added here.
     * @param pUnit         The unit to be checked
     * @param pSetName      The name of the unit-set (dimension, resolution,...)
     * @return              true if the unit belonged to the unit set. false if not.
     */
    private static synchronized boolean isInSet(TreeMap<String, HashSet<String>> pUnits, String pUnit, String pSetName)
    {
        // Units found here are collected per set name into pUnits, so the caller can count how
        // many sets were hit.
        if (!UNIT_SETS.containsKey(pSetName))
            return false;

        for (String dimUnit : UNIT_SETS.get(pSetName))
            if (pUnit.equals(dimUnit))
            {
                HashSet<String> tmpSet = getUnitSet(pUnits, pSetName);
                tmpSet.add(pUnit);
                return true;
            }

        return false;
    }

    /**
     * Determines whether a unit belongs to a unit set.
     * @param pUnits    The units to be checked.
     * @param pUnit     The unit to be checked
     * @return          true if the unit belonged to the unit set. false if not.
     */
    private static boolean isInSet(String[] pUnits, String pUnit)
    {
        for (String dimUnit : pUnits)
            if (pUnit.equals(dimUnit))
                return true;
        return false;
    }

    /**
     * Checks if each unit belongs to a unit set and if every unit belongs to
     * one and the same set.
     */
    private void checkUnits()
    {
        if ((iUnits == null) || (iUnits.length == 0))
            throw new RuntimeException("The units have to be entered.");

        TreeMap<String, HashSet<String>> tmp = new TreeMap<String, HashSet<String>>();

        // check if all units belong to any unit-set
        for (String tmpUnit : iUnits)
        {
            boolean found = false;
            for (String unitName : UNIT_SETS.keySet())
                if (isInSet(tmp, tmpUnit, unitName))
                {
                    found = true;
                    break;
                }

            // An unknown unit is only reported. It does not count towards the one-set check below.
            if (!found)
                System.err.println("Unit '" + tmpUnit + "' is unknown. It will be ignored.");
        }

        // check whether all units belong to one and the same set.
        if (tmp.size() == 0)
            throw new RuntimeException("The units have to be entered.");

        // The TreeMap yields the set name in alphabetical order. The name is only kept if the
        // check below finds exactly one set.
        iUnitSet = tmp.keySet().iterator().next();

        if (tmp.size() != 1)
            throw new RuntimeException("The units have to be part of only one set.");

        // The base unit defaults to the first listed unit. For example, {"mm", "inch"} gives base
        // unit "mm" in set "dimension", while {"mm", "ppi"} throws because two sets are involved.
        if (iBaseUnit == null)
            iBaseUnit = iUnits[0];
        else
        {
            // check if base unit is part of the unit set
            for (String tmpUnit : iUnits)
                if (iBaseUnit.equals(tmpUnit))
                    return;

            // A given base unit must be one of the listed units, not merely a member of the same
            // set.
            throw new RuntimeException("Base unit is not part of the unit set.");
        }
    }

    /**
     * Static helper to get a unit-set name for a list of units. The units get
     * checked the same way as they do during the construction of a NF.
     *
     * @param   inUnits The units.
     * @return the unit set name
     */
    public static String getUnitSetName(String[] inUnits)
    {
        // These checks match checkUnits, but there is no base-unit check, and the single set name
        // is returned.
        if ((inUnits == null) || (inUnits.length == 0))
            throw new RuntimeException("The units have to be entered.");

        TreeMap<String, HashSet<String>> tmp = new TreeMap<String, HashSet<String>>();

        // check if all units belong to any unit-set
        for (String tmpUnit : inUnits)
        {
            boolean found = false;
            for (String unitName : UNIT_SETS.keySet())
                if (isInSet(tmp, tmpUnit, unitName))
                {
                    found = true;
                    break;
                }

            if (!found)
                System.err.println("Unit '" + tmpUnit + "' is unknown. It will be ignored.");
        }

        // check whether all units belong to one and the same set.
        if (tmp.size() == 0)
            throw new RuntimeException("The units have to be entered.");

        String unitSetName = tmp.keySet().iterator().next();

        if (tmp.size() != 1)
            throw new RuntimeException("The units have to be part of only one set.");

        return unitSetName;
    }

    /**
     * Static helper method to retrieve the user's preferred unit for the given unit set.
     */
    public static String getPreferredUnit(String pUnitSetName)
    {
        PL_TPreferenceModel model = PL_TPreferenceModel.getInstance();
        String unit = null;

        // Dimension, resolution and ruling follow the user's preferences. The other sets use fixed
        // units. An unknown set name yields null.
        if (pUnitSetName.equals(UNITSET_NAME_DIMENSION))
            unit = (String) model.GetPreference(UserInfo.Who(), "DIST_UNIT");
        else if (pUnitSetName.equals(UNITSET_NAME_RESOLUTION))
            unit = (String) model.GetPreference(UserInfo.Who(), "RESOLUTION_UNIT");
        else if (pUnitSetName.equals(UNITSET_NAME_RULING))
            unit = (String) model.GetPreference(UserInfo.Who(), "RULING_UNIT");
        else if (pUnitSetName.equals(UNITSET_NAME_RELATIVE))
            unit = "percent";
        else if (pUnitSetName.equals(UNITSET_NAME_MEMORY))
            unit = "mb";
        else if (pUnitSetName.equals(UNITSET_NAME_ANGLE))
            unit = "degree";

        return unit;
    }

    /**
     * Gets the horizontal gap between elements
     *
     * @return the gap
     */
    public int getHGap()
    {
        return iHGap;
    }

    /**
     * Sets the horizontal gap between the elements
     *
     * @param   pGap    The new gap
     */
    public void setHGap(int pGap)
    {
        iHGap = pGap;

        GridBagLayout layout = (GridBagLayout)getLayout();
        if (iLabelTitle != null)
        {
            GridBagConstraints constr = layout.getConstraints(iLabelTitle);
            constr.insets.right = iHGap;
            layout.setConstraints(iLabelTitle, constr);
        }
        GridBagConstraints constr = layout.getConstraints(iNumEdit);
        constr.insets.right = iHGap;
        layout.setConstraints(iNumEdit, constr);
    }

    /**
     * Converts a value from the baseunit into the shown unit.
     * @param   pValue  the value to convert
     * @return  <code>Number</code> the converted value
     */
    protected Number getDisplayValue(Number pValue)
    {
        return convertValue(pValue.doubleValue(), iBaseUnit, (iComboBoxUnits != null) ? (String)iComboBoxUnits.getSelectedItem():iPrefUnit);
    }

    /**
     * Converts a value from the displayed unit into the base unit.
     * @param pValue the value to convert
     * @return <code>Number</code> the converted value
     */
    protected Number getModelValue(Number pValue)
    {
        // A null input means an empty field, which is represented as negative infinity.
        if (pValue == null)
            return new Double(Double.NEGATIVE_INFINITY);
        return convertValue(pValue.doubleValue(), (iComboBoxUnits != null) ? (String)iComboBoxUnits.getSelectedItem():iPrefUnit, iBaseUnit);
    }

    /**
     * Saves the value with the basis-unit into the options-object.
     *
     */
    protected void saveValue()
    {
        try
        {
            // Any infinite value, positive or negative, is stored as the "-INF" marker. Exceptions
            // from the model are printed and swallowed, and iValue keeps the new value.
            if (iModel != null)
                iModel.setOption(iOptionName, Double.isInfinite(iValue.doubleValue()) ? INFINITY_VALUE:iValue);
        }
        catch (Exception pEx)
        {
            pEx.printStackTrace();
        }
    }

    /**
     * Gets the value (with the basis-unit) from the options-object.
     */
    protected void loadValue()
    {
        Object obj = null;

       if (iModel != null)
        obj = iModel.getOption(iOptionName);
       // A missing option or the "-INF" marker means empty. Any other stored object must be a
       // Number, or the cast throws.
       iValue = ((obj != null) && !INFINITY_VALUE.equals(obj)) ? (Number)obj:Double.NEGATIVE_INFINITY;
    }

    /**
     * Sets the value.
     *
     * @param   pValue  The value.
     */
    public void setValue(Number pValue)
    {
        // A null input clears the field. The value is always written to the model right away, even
        // when it has not changed.
        iValue = pValue != null ? pValue:new Double(Double.NEGATIVE_INFINITY);
        if (Double.isInfinite(iValue.doubleValue()))
            iNumEdit.setText("");
        else
            iNumEdit.setValue(getDisplayValue(iValue));

        saveValue();
    }

    /**
     * Gets the current value. It will be converted in the BaseUnit.
     *
     * @return  The value.
     */
    public Number getValue()
    {
        return iValue;
    }

    /**
     * Sets the maximum value.
     *
     * @param   pValue  The value.
     */
    public void setMax(Number pValue)
    {
        // The value is in the base unit, and null means 0.0. The edit field receives the limit
        // converted to the shown unit.
        iMax = pValue != null ? pValue:new Double(0.0);
        iNumEdit.setMax(getDisplayValue(iMax));
    }

    /**
     * Gets the maximum value. It will be just a double value, not a number with unit.
     *
     * @return  The maximum value.
     */
    public Number getMax()
    {
        return iMax;
    }

    /**
     * Sets the minimum value.
     *
     * @param   pValue  The value.
     */
    public void setMin(Number pValue)
    {
        // The value is in the base unit, and null means 0.0. The edit field receives the limit
        // converted to the shown unit.
        iMin = pValue != null ? pValue:new Double(0.0);
        iNumEdit.setMin(getDisplayValue(iMin));
    }

    /**
     * Gets the minimum value. It will be just a double value, not a number with unit.
     *
     * @return  The minimum value.
     */
    public Number getMin()
    {
        return iMin;
    }

    /**
     * Gets the underlying double-edit-component.
     *
     * @return  The double-edit-component.
     */
    public BG_TNumericTextField getEditorComponent()
    {
        return iNumEdit;
    }

    /**
     * Forces the user input to be committed.
     */
    void commitEdit()
    {
        iNumEdit.commitEdit();
    }

    private void refreshValues()
    {
        // The limits are converted before the value, so the value, minimum and maximum are all set
        // in the same unit. For example, a maximum of 210 in mm shown in cm becomes 21.
        iNumEdit.setMax(getDisplayValue(iMax));
        iNumEdit.setMin(getDisplayValue(iMin));

        if (Double.isInfinite(iValue.doubleValue()))
            iNumEdit.setText("");
        else
            iNumEdit.setValue(getDisplayValue(iValue));
        // commitEdit runs after the new text is set, so the edit field's value matches the
        // displayed unit.
        iNumEdit.commitEdit();
    }

    private void refreshUnits()
    {
        if (iLabelUnits != null)
            iLabelUnits.setText(getLocalizedUnit(iPrefUnit));

        // A JComboBox fires its action listeners on setSelectedItem, so ComboActionListener also
        // runs here and stores the unit option.
        if (iComboBoxUnits != null)
            iComboBoxUnits.setSelectedItem(iPrefUnit);

        refreshValues();
    }

    /**
     * Sets the complete component for all subelement enabled or disabled.
     *
     * @param   pEnabled    true for enabling the component
     */
    @Override
    public void setEnabled(boolean pEnabled)
    {
        super.setEnabled(pEnabled);

        if (iLabelTitle != null)
            iLabelTitle.setEnabled(pEnabled);

        // The field is made both non-editable and disabled, so a disabled component accepts no
        // typing.
        iNumEdit.setEditable(pEnabled);
        iNumEdit.setEnabled(pEnabled);

        setEnabledUnits(pEnabled);
    }

    /**
     * Set the unit button enabled to allow the change of the unit
     *
     * @param   pEnabled    true for enabling the unit chooser
     */
    public void setEnabledUnits(boolean pEnabled)
    {
        if (iComboBoxUnits != null)
            iComboBoxUnits.setEnabled(pEnabled);
        if (iLabelUnits != null)
            iLabelUnits.setEnabled(pEnabled);
    }

    /**
     * Sets the preferred and minimum size of this component.
     *
     * @param   pSize   the preferred size
     */
    @Override
    public void setPreferredSize(Dimension pSize)
    {
        // The minimum size is kept equal to the preferred size so the layout does not shrink this
        // component.
        super.setPreferredSize(pSize);
        setMinimumSize(pSize);
    }

    /**
     * Sets the preferred edit-width of the numeric field. Only the width can be set.
     * This is especially usable if one want to align the numbers on the right side.
     *
     * @param   pWidth  The preferred width of the num-field.
     */
    public void setPreferredEditWidth(int pWidth)
    {
        Dimension old = iNumEdit.getPreferredSize();

        iNumEdit.setPreferredSize(new Dimension(pWidth, old.height));
        iNumEdit.setMinimumSize(iNumEdit.getPreferredSize());
    }

    /**
     * Retrieves the preferred size of the edit-field.
     *
     * @return  The size of the edit-field.
     */
    public Dimension getPreferredEditSize()
    {
        return iNumEdit.getPreferredSize();
    }

    /**
     * Retrieves the width of the units-element
     *
     * @return  The width of the units element
     */
    public int getUnitWidth()
    {
        if (iLabelUnits != null)
            return iLabelUnits.getPreferredSize().width;
        else
            return iComboBoxUnits.getPreferredSize().width;
    }

    /**
     * Sets the preferred width of the units. Only the width will be set - the
     * height remains unchanged.
     *
     * @param   pWidth  The preferred width of the units-element.
     */
    public void setPreferredUnitWidth(int pWidth)
    {
        if (iLabelUnits != null)
        {
            Dimension old = iLabelUnits.getPreferredSize();
            iLabelUnits.setPreferredSize(new Dimension(pWidth, old.height));
        }
        else
        {
            Dimension old = iComboBoxUnits.getPreferredSize();
            iComboBoxUnits.setPreferredSize(new Dimension(pWidth, old.height));
        }
    }

    /**
     * Computes the width the title would have to show.
     *
     * @return  The witdh of the title-element.
     */
    public int getTitleWidth()
    {
        if (iLabelTitle == null)
            return 0;

        // Both the title and the edit field carry a right inset of the gap, which is why two gaps
        // are subtracted. For example, 300 - 80 - 40 - 2*5 gives 170.
        return getPreferredSize().width - getPreferredEditSize().width-getUnitWidth() - 2*getHGap();
    }

    /**
     * Retrieves the preferred unit and the precision from the preferences.
     */
    private synchronized void resetPreferences()
    {
        PL_TPreferenceModel model = PL_TPreferenceModel.getInstance();
        String oldUnit = iPrefUnit;

        // If the preferred unit is not offered by this field, the previously shown unit stays. The
        // first time, the base unit is used. For example, units {mm, cm} with a preference of inch
        // show mm.
        iPrefUnit = getPreferredUnit(iUnitSet);
        if (!isInSet(iUnits, iPrefUnit))
            iPrefUnit = (oldUnit == null) ? iBaseUnit:oldUnit;

        // DIST_PREC controls the number of fraction digits for every unit set, not just
        // dimensions.
        int precision = (Integer) model.GetPreference(UserInfo.Who(), "DIST_PREC");
        // Precision 2 gives "###,###,###,##0.##", so 1234.5 is shown with grouping and at most two
        // fraction digits.
        StringBuffer sizeFormat = new StringBuffer("###,###,###,##0.");
        for (int i = 0; i < precision; i++)
            sizeFormat.append("#");
        iNumEdit.setFormat(new DecimalFormat(sizeFormat.toString()));

        refreshUnits();
    }

    /**
     * Gets the localized unit.
     *
     * @param   pKey    The key for the localization. It will be "tgc.units." + key
     * @return  the localized unit
     */
    public static String getLocalizedUnit(String pKey)
    {
        return Loc.translate("tgc.units." + pKey);
    }

    /**
     * Converts a value from one unit into another. Instance-method for the member set.
     *
     * @param   pValue        The value to be converted
     * @param   pFromUnit     The unit the value in given
     * @param   pToUnit       The unit the value will be converted into
     */
    public double convertValue(double pValue, String pFromUnit, String pToUnit)
    {
        return convertValue(iUnitSet, pValue, pFromUnit, pToUnit);
    }

    /**
     * The real conversion algorithm.
     *
     * @param   pUnitSet      The unitset of the two units
     * @param   pValue        The value to be converted
     * @param   pFromUnit     The unit the value in given
     * @param   pToUnit       The unit the value will be converted into
     */
    public static double convertValue(String pUnitSet, double pValue, String pFromUnit, String pToUnit)
    {
        // Dimension, resolution and ruling are handled by UTL_TUnits. For the relative set, 50
        // percent becomes 0.5 and back again.
        if (pUnitSet.equals(UNITSET_NAME_DIMENSION) || pUnitSet.equals(UNITSET_NAME_RESOLUTION) || pUnitSet.equals(UNITSET_NAME_RULING))
            return UTL_TUnits.convertValue(pValue, pFromUnit, pToUnit);
        else if (pUnitSet.equals(UNITSET_NAME_RELATIVE))
        {
            // currently only the simple conversions from 0-1 to 0-100% and the opposite will be done
        	if (UNIT_PERCENT.equals(pFromUnit) && UNIT_PERCENT_ONE.equals(pToUnit))
                return pValue / 100.0;
        	if (UNIT_PERCENT_ONE.equals(pFromUnit) && UNIT_PERCENT.equals(pToUnit))
                return pValue * 100.0;
        }
        // Memory and angle values, identical units and any other pair come back unchanged.
        return pValue;
    }

    /**
     * Updates the values now and from the preferences. Should be called, if one is unsure, if the component is up to date.
     */
    public void update()
    {
        String unit;
        loadValue();
        // The unit option uses the option name with "unit" appended, as written by
        // ComboActionListener. It is only honoured when there is a combo box; a label field keeps
        // iPrefUnit.
        unit = (iModel != null)? (String)iModel.getOption(iOptionName + "unit"):null;
        if ((unit == null) || (iComboBoxUnits == null))
            unit = iPrefUnit;
        if (iComboBoxUnits != null)
            iComboBoxUnits.setSelectedItem(unit);
        else
            iPrefUnit = unit;
        if (iLabelUnits != null)
            iLabelUnits.setText(getLocalizedUnit(unit));
        refreshValues();
    }

    /**
     * Adds an ActionListener to the combo-box showing the units.
     */
    public void addComboActionListener(ActionListener pListener)
    {
        // Only a field that lets the user select the unit has a combo box. A label field throws
        // here.
        if (iComboBoxUnits == null)
            throw new NullPointerException("Units cannot be modified. The unit combo box is not set.");
        iComboBoxUnits.addActionListener(pListener);
    }

    /**
     * Removes an ActionListener from the combo-box showing the units.
     */
    public void removeComboActionListener(ActionListener pListener)
    {
        if (iComboBoxUnits == null)
            throw new NullPointerException("Units cannot be modified. The unit combo box is not set.");
        iComboBoxUnits.removeActionListener(pListener);
    }

    /**
     * Adds ChangeListener to the edit-field
     */
    public void addEditChangeListener(ChangeListener pListener)
    {
        iNumEdit.addChangeListener(pListener);
    }

    /**
     * Removes ChangeListener from the edit-field
     */
    public void removeEditChangeListener(ChangeListener pListener)
    {
        iNumEdit.removeChangeListener(pListener);
    }

    // class for listening to unit-combo-box
    private class ComboActionListener implements ActionListener
    {
        public void actionPerformed(ActionEvent pEvent)
        {
            try
            {
                if (iModel != null)
                {
                    String unit = (String)iComboBoxUnits.getSelectedItem();

                    // For example, the option "width" gets its unit stored under "widthunit".
                    // iValue stays in the base unit, and only its display is converted.
                    iModel.setOption(iOptionName + "unit", unit);
                }
                refreshValues();
            }
            catch (Exception pEx)
            {
                pEx.printStackTrace();
            }
        }
    }

    /**
     *
     * Changes the iValue stored in the options object and displays them correctly.
     *
     */
    private class NumEditChangeListener implements ChangeListener
    {
        public void stateChanged(ChangeEvent pEvent)
        {
            String text = iNumEdit.getText();

            // Empty text is stored as negative infinity, which saveValue writes as "-INF".
            if ((text == null) || text.equals(""))
                iValue = Double.NEGATIVE_INFINITY;
            else
            {
                iValue = (Number)iNumEdit.getValue();
                // Typed text is converted from the shown unit into the base unit. For example, 2.5
                // typed in cm with a base unit of mm stores 25.
                iValue = getModelValue(iValue);
            }
            saveValue();
        }
    }

    // class for listening to changed preferences
    private class PreferenceListener implements PL_IPreferenceListener
    {
        public void preferenceChanged(String pKey, Object pNewValue, Object pOldValue)
        {
            // Every preference change triggers a full reset, whatever its key.
            resetPreferences();
        }
    }

    public static class UnitComboRenderer extends DefaultListCellRenderer
    {
        public Component getListCellRendererComponent(JList pList, Object pValue, int pIndex, boolean pIsSelected, boolean pCellHasFocus)
        {

            // Combo items are unit keys, and only their rendering is localized. The selected item
            // therefore remains the key.
            if (pValue != null)
                pValue = TGC_NumericUnitEditField.getLocalizedUnit((String)pValue);

            return super.getListCellRendererComponent(pList, pValue, pIndex, pIsSelected, pCellHasFocus);
        }
    }

    protected TGC_NumericUnitEditField createEditorComponent(
        TGF_IOptions model, String optionName)
    {
        // A subclass must override this method, because a plain copy would lose its own behaviour.
        if (!getClass().equals(TGC_NumericUnitEditField.class))
        {
            throw new RuntimeException("Wrong editor component for " +
                    getClass().getSimpleName() + ". " +
                    "Please override createEditorComponent() for " +
                    getClass().getSimpleName());
        }

        // The copy never offers unit selection and only listens to preferences if this instance
        // does.
        TGC_NumericUnitEditField cc = new TGC_NumericUnitEditField(
            model, optionName, iTitle, iUnits, iBaseUnit, false,
            iPreferenceListener != null);
        return cc;
    }
    
    
    public static String getUnit(AT_TUnitType info)
    {
    	 String unit = null;
    	 // Each enum constant maps to one unit key. An unmapped constant returns null.
    	 AT_TUnitType.Unit t=info.getUnit();
         switch(t)
         {
             case CM:
                 unit = UNIT_CM;
                 break;
             case DEG:
                 unit = UNIT_DEGREE;
                 break;
             case Fraction:
            	 unit = UNIT_PERCENT_ONE;
                 break;
             case INCH:
                 unit = UNIT_INCH;
                 break;
             case LPCM:
                 unit = UNIT_LPCM;
                 break;
             case LPI:
                 unit = UNIT_LPI;
                 break;
             case LPMM:
                 unit = UNIT_LPMM;
                 break;
             case MIL:
                 unit = UNIT_MIL;
                 break;
             case MM:
                 unit = UNIT_MM;
                 break;
             case MegaByte:
                 unit = UNIT_MB;
                 break;
             case POINT:
                 unit = UNIT_POINT;
                 break;
             case PPCM:
                 unit = UNIT_PPCM;
                 break;
             case PPI:
                 unit = UNIT_PPI;
                 break;
             case PPMM:
                 unit = UNIT_PPMM;
                 break;
             case Percent:
                 unit = UNIT_PERCENT;
                 break;
             case RAD:
                 unit = UNIT_RADIAN;
                 break;
         }
    	return unit;
    }
    protected AT_TUnitType getUnitType(String unit)
    {
    	return fromUnit(unit);
    }
    
    static AT_TUnitType fromUnit(String unit) 
    {
    	// A unit that belongs to no set yields null. Length, resolution and ruling units are
    	// matched case-insensitively to the enum names, while the other units need an exact match.
    	Enumeration<String> en = UNIT_SETS.keys();
    	while (en.hasMoreElements()) 
    	{
			String unitset = en.nextElement();
			if (isInSet(UNIT_SETS.get(unitset),unit)) 
			{
				AT_TUnitType.Unit u=null;
				if (AT_TUnitType.Unit.MM.toString().equalsIgnoreCase(unit)) {
					u=AT_TUnitType.Unit.MM;
				} else if (AT_TUnitType.Unit.CM.toString().equalsIgnoreCase(unit)) {
					u=AT_TUnitType.Unit.CM;
				} else if (AT_TUnitType.Unit.MIL.toString().equalsIgnoreCase(unit)) {
					u=AT_TUnitType.Unit.MIL;
				} else if (AT_TUnitType.Unit.INCH.toString().equalsIgnoreCase(unit)) {
					u=AT_TUnitType.Unit.INCH;
				} else if (AT_TUnitType.Unit.POINT.toString().equalsIgnoreCase(unit)) {
					u=AT_TUnitType.Unit.POINT;
				}else if (AT_TUnitType.Unit.PPI.toString().equalsIgnoreCase(unit)) {
					u=AT_TUnitType.Unit.PPI;
				}else if (AT_TUnitType.Unit.PPMM.toString().equalsIgnoreCase(unit)) {
					u=AT_TUnitType.Unit.PPMM;
				}else if (AT_TUnitType.Unit.PPCM.toString().equalsIgnoreCase(unit)) {
					u=AT_TUnitType.Unit.PPCM;
				}else if (AT_TUnitType.Unit.LPI.toString().equalsIgnoreCase(unit)) {
					u=AT_TUnitType.Unit.LPI;
				}else if (AT_TUnitType.Unit.LPMM.toString().equalsIgnoreCase(unit)) {
					u=AT_TUnitType.Unit.LPMM;
				}else if (AT_TUnitType.Unit.LPCM.toString().equalsIgnoreCase(unit)) {
					u=AT_TUnitType.Unit.LPCM;
				} else if (UNIT_DEGREE.equals(unit)) {
					u=AT_TUnitType.Unit.DEG;
				} else if (UNIT_RADIAN.equals(unit)) {
					u=AT_TUnitType.Unit.RAD;
				} else if (UNIT_PERCENT.equals(unit)) {
					u=AT_TUnitType.Unit.Percent;
				} else if (UNIT_PERCENT_ONE.equals(unit)) {
					u=AT_TUnitType.Unit.Fraction;
				}else if (UNIT_MB.equals(unit)) {
					u=AT_TUnitType.Unit.MegaByte;
				}
				
				return new AT_TUnitType(u);
			}
		}
    	return null;
    }
    
    /**
     * The shared static array of the set containing the unit is returned, or null if there is
     * none.
     */
    static String[] getUnitSet(String pUnit)
    {
    	for (String[] unitset : UNIT_SETS.values()) 
    	{
    		if (isInSet(unitset, pUnit))
            {
    			return unitset;
            }
		}
    	return null;
    }

    protected static class Publishable extends TGFS_TAbstractPublishable
    {

        protected Publishable(TGC_NumericUnitEditField component)
        {
            super(component);
        }

        @Override
        protected void addPublicParameterMouseListener(MouseListener ml)
        {
            super.addPublicParameterMouseListener(ml);
            TGC_NumericUnitEditField component = (TGC_NumericUnitEditField)getComponent();

            if (component.iLabelTitle != null)
            {
                component.iLabelTitle.addMouseListener(ml);
            }
            if (component.iNumEdit != null)
            {
                component.iNumEdit.addMouseListener(ml);
            }
            if (component.iComboBoxUnits != null)
            {
                component.iComboBoxUnits.addMouseListener(ml);
                // Mouse events go to the component under the pointer, so the combo's inner parts,
                // such as its button, need the listener too.
                for (Component c : component.iComboBoxUnits.getComponents())
                {
                    c.addMouseListener(ml);
                }
            }
            if (component.iLabelUnits != null)
            {
                component.iLabelUnits.addMouseListener(ml);
            }
        }

        @Override
        protected void removePublicParameterMouseListener(MouseListener ml)
        {
            TGC_NumericUnitEditField component = (TGC_NumericUnitEditField)getComponent();

            if (component.iLabelTitle != null)
            {
                component.iLabelTitle.removeMouseListener(ml);
            }
            if (component.iNumEdit != null)
            {
                component.iNumEdit.removeMouseListener(ml);
            }
            if (component.iComboBoxUnits != null)
            {
                // Listeners are removed in the reverse order of adding, with super last.
                for (Component c : component.iComboBoxUnits.getComponents())
                {
                    c.removeMouseListener(ml);
                }
                component.iComboBoxUnits.removeMouseListener(ml);
            }
            if (component.iLabelUnits != null)
            {
                component.iLabelUnits.removeMouseListener(ml);
            }

            super.removePublicParameterMouseListener(ml);
        }

        private TGC_NumericUnitEditField getNF()
        {
            return (TGC_NumericUnitEditField)getComponent();
        }

        @Override
        protected AT_ITypeInfo createTypeInfo()
        {
        	TGC_NumericUnitEditField f=getNF();
            // The type info describes the base unit, which is the unit stored in the model.
            return f.getUnitType(f.iBaseUnit);
        }

        @Override
        public String getOptionName()
        {
            return getNF().iOptionName;
        }

        @Override
        public TGFS_TPublicParametersModel getPublicParametersModel()
        {
            return getNF().iModel == null ? null :
                getNF().iModel.getPublicParametersModel();
        }

        @Override
        protected TGFS_TAbstractPublishableEditor getPublishableEditor()
        {
            // The editor works on a copy of the current option, so the real model is only changed
            // through Editor.update. A model must be present here.
            TGF_IOptions model = new TGF_TSimpleOptionsModel();
            model.setOption(getOptionName(), getNF().iModel.getOption(getOptionName()));
            TGC_NumericUnitEditField c = getNF().createEditorComponent(model, getOptionName());
            c.setMin(getNF().getMin());
            c.setMax(getNF().getMax());
            // Limits are set before update, so refreshValues converts them together with the
            // loaded value.
            c.update();
            return new Editor(c);
        }


    }

    protected static class Editor extends TGFS_TAbstractPublishableEditor
    {

        protected Editor(TGC_NumericUnitEditField editorComponent)
        {
            super(editorComponent);
        }

        @Override
        protected Object launch()
        {
            TGC_NumericUnitEditField f = (TGC_NumericUnitEditField)getEditorComponent();
            // commitEdit pushes the typed text through the change listener into the copy model
            // before it is read. The result is a Number in the base unit or "-INF".
            f.commitEdit();
            return f.iModel.getOption(f.iOptionName);
        }

        @Override
        protected void update(Object value)
        {
            TGC_NumericUnitEditField f = (TGC_NumericUnitEditField)getEditorComponent();
            // A null value keeps the model's current option, and the field is then reloaded from
            // the model.
            if (value != null)
            {
                f.iModel.setOption(f.iOptionName, value);
            }
            f.update();
        }
    }
}
