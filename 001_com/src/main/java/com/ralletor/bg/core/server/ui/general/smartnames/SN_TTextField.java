package com.ralletor.bg.core.server.ui.general.smartnames;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.gen.Context.Context;
import com.ralletor.bg.core.server.gen.Context.IContext;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.general.BG_TFocusGrabber;
import com.ralletor.bg.core.server.ui.general.BG_TIconButtonUI;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTextPaneScrollPane;
import com.ralletor.bg.core.server.utl.SortVector;
import com.ralletor.bg.core.server.utl.StringCompareCaseInsensitive;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelListener;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ComboBoxEditor;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.text.Document;

public class SN_TTextField extends javax.swing.JTextPane
{
  public static final char[] ILLEGAL_CHARACTERS_ONE_LINE = new char[] {'\n', '\t'};
  public static final char[] ILLEGAL_CHARACTERS_URL = new char[] {'*', '?', '\"', '|', '\n', '\t'};

  private int iCaretPosition = 0;
  private SN_TTextFieldDocument iDoc;
  private javax.swing.JPopupMenu iPopup;
  private javax.swing.JMenu iSNMenu;
  private BG_TTextPaneScrollPane iScroll = null;
  private SN_TButton iButton;
  private boolean iOneLine = false;
  private boolean iListener = false;
  private int iID;
  private int iHeight = 0;
  private int iBaseLine = -1;
  private Component.BaselineResizeBehavior iBaselineResizeBehavior = Component.BaselineResizeBehavior.OTHER;

  //used for Column and Row calculation
  private int iColumns = 0;
  private int iColumnWidth;
  private int iRows = 0;
  private int iRowHeight;

  private SN_TModel iModel;
  /**
   * A single owner is shared by all fields and ignores losing the clipboard.
   */
  private static ClipboardOwner sDefaultClipboardOwner = new ClipboardObserver();
  private AllowURLPolicy iAllowURLPolicy = AllowURLPolicy.AtZero;

  private PopupHandler iPL = new PopupHandler();
  private CaretHandler iCL = new CaretHandler();
  private FocusHandler iDL = new FocusHandler();
  private SmartNameModelHandler iSNML = new SmartNameModelHandler();

  ArrayList<SN_ITextFieldListener> iListeners = new ArrayList<SN_ITextFieldListener>(5);

  static
  {
    // This loads the "templates" strings used by the popup labels.
    Loc.addDatabase("templates");
  }

  //debugging
  private static int sDebug = 0;

  public enum AllowURLPolicy
  {
    Always,
    Never,
    AtZero;
  }


  public SN_TTextField(SN_TModel model)
  {
    this(model, 0);
  }

  public SN_TTextField(SN_TModel model, int cols)
  {
    this(model, true, true, cols);
  }

  public SN_TTextField(SN_TModel model, boolean oneline)
  {
    this(model, oneline, true);
  }

  public SN_TTextField(SN_TModel model, boolean oneline, boolean allowTemplCh)
  {
    this(model, oneline, allowTemplCh, 0);
  }

  public SN_TTextField(SN_TModel model, boolean oneline, boolean allowTemplCh, int cols)
  {
    this(model, oneline, allowTemplCh, cols, 0);
  }

  public SN_TTextField(SN_TModel model, boolean oneline, boolean allowTemplCh, int cols, int rows)
  {
    super();

    //initialise all member variables
    iModel = model;
    // Each field gets an ID from its model, used to find the active field.
    iID = iModel.GetNextTxfID();
    iOneLine = oneline;
    iDoc = new SN_TTextFieldDocument(model, allowTemplCh);
    iColumns = cols;
    iRows = rows;
    iButton = new SN_TButton(iModel, false);
    iButton.setEmbedded(true);
    iButton.setIcon(com.ralletor.bg.core.server.ui.general.BG_TImageIcon.LoadImageFor("smartname_textfield_button"));
    iButton.setText(null);
    iButton.setUI(new BG_TIconButtonUI());

    setDocument(iDoc);
    setFont(UIManager.getFont("TextField.font"));
    // The one-line set includes a tab, so Tab moves focus by default even in multi-line fields
    // until other characters are defined.
    DefineIllegalCharacters(ILLEGAL_CHARACTERS_ONE_LINE);

    KeyStroke[] ks = SN_TTextField.GetKeyStrokes();
    // Index 0 is Shift + menu shortcut key + F11. It clears the field whenever focus is anywhere
    // inside this component.
    registerKeyboardAction(new Clearer(), ks[0], JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

    if (BG_TSystem.MAC_OS_X)
    {
      setBorder(UIManager.getBorder("TextField.border"));
      setMargin((Insets)UIManager.get("TextField.margin"));
    }
    else
    {
      setBorder(UIManager.getBorder("TextField.border"));
      setMargin((Insets)UIManager.get("TextField.margin"));
    }
    setSelectedTextColor(UIManager.getColor("TextField.selectionForeground"));
    setSelectionColor(UIManager.getColor("TextField.selectionBackground"));


    addFocusListener(iDL);
    addMouseListener(iPL);
    iModel.addSNModelListener(iSNML);

    //set this textfield to be the one tied to the button
    iButton.RegisterTextField(this);
    if (iOneLine == true)
    {
      // Binding Enter to "nop" overrides the default newline binding of the text pane in one-line
      // fields.
      getInputMap(JComponent.WHEN_FOCUSED).put(javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false), "nop");
    }

    //initialise text from the model
    setText(getModelString());
    getInputMap(JComponent.WHEN_FOCUSED).put(
        javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, java.awt.event.InputEvent.CTRL_MASK),
        "open smartnames dialog");
    getActionMap().put("open smartnames dialog", new ShowSNDialogAction());
   }

  public void setTemplateBegin(String inTemplateBegin)
  {
    iDoc.setTemplateBegin(inTemplateBegin);
  }

  public void setTemplateEnd(String inTemplateEnd)
  {
    iDoc.setTemplateEnd(inTemplateEnd);
  }

  private void recalculateScrollDimensions()
  {
    // Only one-line fields are pinned to the text's preferred size. On Mac OS X the viewport is
    // sized, elsewhere the scroll pane itself.
    if (iOneLine)
    {
      if (BG_TSystem.MAC_OS_X)
      {
        iScroll.getViewport().setMinimumSize(getPreferredSize());
        iScroll.getViewport().setPreferredSize(getPreferredSize());
      }
      else
      {
        iScroll.setMinimumSize(getPreferredSize());
        iScroll.setPreferredSize(getPreferredSize());
      }
    }
  }

  /**
   * Sets the number of columns in this <code>TextField</code>,
   * and then invalidate the layout.
   * @param columns		the number of columns >= 0
   * @exception IllegalArgumentException if <code>columns</code>
   *				is less than 0
   */
  public void setColumns(int columns)
  {
    int oldVal = iColumns;
    if (columns < 0)
    {
      throw new IllegalArgumentException("columns less than zero.");
    }
    if (columns != oldVal)
    {
      iColumns = columns;
      // Scroll sizes are recomputed only once GetScrollPane has created the pane.
      if (iScroll != null) recalculateScrollDimensions();
      invalidate();
    }
  }

  /**
   * @return the number of columns
   */
  public int getColumns()
  {
    return iColumns;
  }

  public void setRows(int rows)
  {
    int oldVal = iRows;
    if (rows < 0)
    {
      throw new IllegalArgumentException("rows less than zero.");
    }
    if (rows != oldVal)
    {
      iRows = rows;
      if (iScroll != null) recalculateScrollDimensions();
      invalidate();
    }
  }

  /**
   * Returns true if this <code>TextField</code> should
   * set the view's width to match that of the view port's
   * inner width. For one line textfields this is the case
   * when the preferred width fits within the parent's width.
   *
   * @return whether the viewport width is tracked
   */
  public boolean getScrollableTracksViewportWidth()
  {
    if (iOneLine)
    {
      Component parent = getParent();
      ComponentUI ui = getUI();

      // A one-line field follows the viewport width only while its preferred width fits. Longer
      // text makes it wider than the viewport so it scrolls horizontally. This needs a parent, as
      // when inside the scroll pane.
      return ui.getPreferredSize(this).width <= parent.getSize().width;
    }
    else
    {
      return super.getScrollableTracksViewportWidth();
    }
  }

  /**
   * Returns the preferred size of the <code>TextField</code>.
   * If the <code>columns</code> or <code>rows</code> properties are non-zero,
   * the preferred size is at least the size needed for that number
   * of columns or rows in the current font.
   * @return the size of the <code>TextField</code>
   */
  public Dimension getPreferredSize()
  {
    Dimension dim = super.getPreferredSize();

    if (iColumns != 0)
    {
      Insets insets = getInsets();
      // For example, 20 columns, an 'm' 8 px wide and insets of 2 + 2 give a minimum width of 20 *
      // 8 + 4 = 164.
      dim.width = Math.max(dim.width, iColumns * getColumnWidth() +
          insets.left + insets.right);
    }

    // One-line fields outside a combo box editor or list renderer take the height of a plain
    // JTextField, so they line up with ordinary text fields. A non-zero row count below can still
    // raise it.
    if (iOneLine == true && //only for one line textfields
        !BG_TSystem.MAC_OS_X && //only for non-mac systems, the mac buttons don't need position correction
        !(this instanceof ComboBoxEditor) && //this doesn't need correction when put in a combobox editor
        !(this instanceof ListCellRenderer) //this doesn't need correction when put in a ListCellRenderer
        )
    {
      // The height is measured once and cached. setFont resets iHeight to 0 so it is measured
      // again.
      if (iHeight == 0) //if iHeight is not given, calculate it once using a freshly created textfield
      {
        JTextField txf = new JTextField("test");
        iHeight = txf.getPreferredSize().height;
      }
      dim.height = iHeight;
    }

    if (iRows != 0)
    {
      Insets insets = getInsets();
      dim.height = Math.max(dim.height, iRows * getRowHeight() +
          insets.top + insets.bottom);
    }

    return dim;
  }

  @Override
  public int getBaseline(int width, int height)
  {
    // -1 means not yet computed. The baseline comes from a JTextField with the same border and
    // font, cached from the first width and height asked for, and reset by setFont.
    if (iBaseLine == -1)
    {
      JTextField txf = new JTextField("test");
      txf.setBorder(getBorder());
      txf.setFont(getFont());
      iBaseLine = txf.getBaseline(width, height);
    }
    return iBaseLine;
  }

  @Override
  public Component.BaselineResizeBehavior getBaselineResizeBehavior()
  {
    // OTHER doubles as the "not computed" marker. If JTextField itself answers OTHER, it is
    // queried again on every call.
    if (iBaselineResizeBehavior == Component.BaselineResizeBehavior.OTHER)
    {
      JTextField txf = new JTextField("test");
      iBaselineResizeBehavior = txf.getBaselineResizeBehavior();
    }
    return iBaselineResizeBehavior;

  }

  //also updates the SmartName button and the background colours
  @Override
  public void setEnabled(boolean enabled)
  {
    super.setEnabled(enabled);

    // Enabling/Disabling SmartName button
    if (iButton != null)
    {
      iButton.setEnabled(enabled);
    }

    // Correcting background colour
    Color background;
    if (enabled == true)
    {
      background = UIManager.getColor("TextField.background");
    }
    else
    {
      background = UIManager.getColor("TextField.inactiveBackground");
    }
    setBackground(background);

    // Add background colour to the scrollpane if any
    if (iScroll != null)
    {
      // for everyone
      iScroll.setBackground(background);

      // for mac
      iScroll.getViewport().setBackground(background);
    }
  }

  @Override
  public void setEditable(boolean b)
  {
    super.setEditable(b);

    // Enabling/Disabling SmartName button
    if (iButton != null)
    {
      iButton.SetButtonEnabled(b);
    }
  }

  @Override
  public void setVisible(boolean b)
  {
    // Once wrapped, visibility goes to the scroll pane, and the pane inside keeps its own state.
    if (iScroll != null)
    {
      iScroll.setVisible(b);
    }
    else
    {
      super.setVisible(b);
    }
  }

  /**
   * Returns a scroll pane that has this text pane as its viewport with a smartnames button added
   * The scroll pane can then be added to other components or layouts, the textfield takes care of updating scrollbar
   */
  public BG_TTextPaneScrollPane GetScrollPane()
  {
    if (iScroll == null)
    {
      // The pane's own border is dropped once wrapped, so only the scroll pane's border is shown.
      setBorder(null);
      iScroll = new BG_TTextPaneScrollPane(this);
      // add vertical scrollbar when needed for multi line textfields
      if (iOneLine == false)
      {
        iScroll.setVerticalScrollBarPolicy(javax.swing.JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
      }
      iScroll.addButton(iButton);
      recalculateScrollDimensions();

      // Remove the mouse wheel listeners for one line textfields
      if (iOneLine == true)
      {
        // Without wheel listeners on the pane, wheel events pass to the enclosing container, so a
        // one-line field does not swallow scrolling.
        for (MouseWheelListener mwl : iScroll.getMouseWheelListeners())
        {
          iScroll.removeMouseWheelListener(mwl);
        }
      }

      if (BG_TSystem.MAC_OS_X == false &&
          this instanceof ComboBoxEditor)
      {
        iScroll.setBorderPainted(false);
      }
    }
    return iScroll;
  }

  /**
   * Adds a listener to this <code>TextField</code>
   */
  public void AddChangeListener(SN_ITextFieldListener list)
  {
    if (iListeners.contains(list) == false)
    {
      iListeners.add(list);
    }
  }

  public void RemoveChangeListener(SN_ITextFieldListener list)
  {
    if (iListeners.contains(list) == true)
    {
      iListeners.remove(list);
    }
  }

  /**
   * Notifies all the listeners for a Change event
   */
  public void fireChange()
  {
    Iterator<SN_ITextFieldListener> it = iListeners.iterator();
    while (it.hasNext())
    {
      // This iterates the live list, so a listener must not add or remove listeners from within
      // Change().
      it.next().Change();
    }
  }


  //define illegal characters; a tab among them makes (shift-)tab transfer the focus
  public void DefineIllegalCharacters(char[] illegalchars)
  {
    iDoc.DefineIllegalCharacters(illegalchars);

    // Index 1 is Tab and index 2 is Shift+Tab. They transfer focus only while a tab is among the
    // illegal characters. Otherwise they are unregistered and default handling applies.
    KeyStroke[] ks = SN_TTextField.GetKeyStrokes();
    for (int i = 0;i < illegalchars.length;i++)
    {
      char ch = illegalchars[i];
      if (ch == '\t')
      {
        registerKeyboardAction(new FocusTransferer(true), ks[1], JComponent.WHEN_FOCUSED);
        registerKeyboardAction(new FocusTransferer(false), ks[2], JComponent.WHEN_FOCUSED);
        // Returning here skips the unregistering below, so one tab in the array is enough.
        return;
      }
    }

    unregisterKeyboardAction(ks[1]);
    unregisterKeyboardAction(ks[2]);
  }

  public char[] getIllegalCharacters()
  {
    return iDoc.getIllegalCharacters();
  }

  /**
   * sets the policy that the textfield uses for determining if URLS are allowed or not
   * to always allow URLs
   */
  public void AllowURLAlways()
  {
    iAllowURLPolicy = AllowURLPolicy.Always;
  }

  public void AllowURLNever()
  {
    iAllowURLPolicy = AllowURLPolicy.Never;
  }

  public AllowURLPolicy getAllowURLPolicy()
  {
    return iAllowURLPolicy;
  }

  public void setAllowURLPolicy(AllowURLPolicy policy)
  {
    iAllowURLPolicy = policy;
  }


  public void clear()
  {
    print(3, this, "clear ");

    //reset caretposition
    iCaretPosition = 0;
    iDoc.clear();
  }

  public void addTemplate(SmartName template, int caretposition)
  {
    print(3, this, "addTemplate " + template + " at position " + caretposition);
    iCaretPosition = caretposition;
    addSmartName(template);
  }

  public void addSmartName(final SmartName template)
  {
    try
    {
      //check for selection
      if (getSelectedText() != null)
      {
        int selstart = getSelectionStart();
        int selend = getSelectionEnd();
        // The document returns the caret offset just after the inserted name. iCaretPosition takes
        // it at once so a following insert lands there. The visible caret is moved later, after
        // the insert's own caret events.
        final int pos = iDoc.ReplaceWithSmartName(selstart, selend, template);
        javax.swing.SwingUtilities.invokeLater(
            new Runnable()
            {
              public void run()
              {
                SN_TTextField.this.setCaretPosition(pos);
              }
            });
        iCaretPosition = pos;
      }
      else
      {
        //add it
        int offs = 0;
        // A caret position of -1 inserts at offset 0.
        if (iCaretPosition != -1)
        {
          offs = iCaretPosition;
        }
        final int pos = iDoc.addSmartName(offs, template);
        javax.swing.SwingUtilities.invokeLater(
            new Runnable()
            {
              public void run()
              {
                SN_TTextField.this.setCaretPosition(pos);
              }
            });
        iCaretPosition = pos;
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }


  @Override
  public void setText(String item)
  {
    print(3, this, "setText " + item);
    print(3, this, "Currenttext: " + iDoc.getText());

    // Text equal to the current display text or model string is ignored, so calls such as
    // setText(getModelString()) do not rebuild the document or move the caret.
    if (iDoc.getText() != null && iDoc.getText().equals(item))
    {
      return;
    }

    if (iDoc.getModelString() != null && iDoc.getModelString().equals(item))
    {
      return;
    }

    //remove annotations at start
    clear();

    // For null or empty input the document stays cleared.
    if (item != null && item.length() > 0)
    {
      iDoc.setText(item);
    }
  }

  public String getModelString()
  {
    print(3, this, "getModelString ");
    return iDoc.getModelString();
  }

  //called by listener when a caret event happens
  //also reselects text elements if necessary
  public void Select(final int selectionStart, final int selectionEnd, final boolean back)
  {
    print(3, this, "Select: from " + selectionStart + " until " + selectionEnd + " (backwards = " + back + ")");
    // This runs later because caret events can arrive before the document finishes changing.
    // Offsets outside 0..length are dropped rather than applied to a shorter document.
    javax.swing.SwingUtilities.invokeLater(new Runnable()
    {
      // This method sets the selection. It does an additional check to see
      // if the positions where the selection is set are not bigger than
      // the document length. This in fact for those cases where the last operation was a remove operation,
      // but the caret events weren't passed yet, even though the doclength has changed already.
      public void run()
      {
        Document doc = getDocument();
        if (doc == null)
        {
          return;
        }

        if (back)
        {
          if (selectionEnd > doc.getLength() || selectionEnd < 0 ||
              selectionStart > doc.getLength() || selectionStart < 0)
          {
            return;
          }
        }
        else
        {
          if (selectionStart > doc.getLength() || selectionStart < 0 ||
              selectionEnd > doc.getLength() || selectionEnd < 0)
          {
            return;
          }

        }
        try
        {
          selection(selectionStart, selectionEnd, back);
        }
        catch (Throwable t)
        {
          t.printStackTrace();
        }
      }
    });
    print(3, this, "Select: finished");
  }

  public void AddCaretListener()
  {
    if (iListener == true)
    {
      return;
    }

    print(3, this, "AddCaretListener");
    iListener = true;
    super.addCaretListener(iCL);
  }

  public void RemoveCaretListener()
  {
    if (iListener == false)
    {
      return;
    }

    print(3, this, "RemoveCaretListener");
    iListener = false;
    super.removeCaretListener(iCL);
  }

  /**
   * Adds an item to the right-click menu of the textfield. When this item has to be added with a separator,
   * put the boolean to true
   * @param item item used
   * @param separator boolean to indicate whether there's a separartor needed
   */
  public void AddPopupMenuItem(JMenuItem item, boolean separator)
  {
    if (iPopup == null)
    {
      CreatePopup();
    }

    if (separator)
    {
      iPopup.addSeparator();
    }
    iPopup.add(item);
  }

  /**
   * Removes an item from the right-click menu of the textfield. When there's a separator linked to this item,
   * put remove the separator aswell.
   * @param item item used
   * @param separator boolean to indicate whether there is a separartor before the item
   */
  public void removePopupMenuItem(JMenuItem item, boolean separator)
  {
    if (iPopup != null)
    {
      if (separator)
      {
        int i = iPopup.getComponentIndex(item);
        if (i > 0)
        {
          // A separator is removed only when it directly precedes the item.
          if (iPopup.getComponent(i - 1) instanceof javax.swing.JSeparator)
          {
            iPopup.remove(i - 1); //to remove separator aswell
          }
        }
      }
      iPopup.remove(item);
    }
  }


  public void SetSNEnabled(boolean enabled)
  {
    if (iSNMenu != null)
    {
      iSNMenu.setEnabled(enabled);
    }
    if (iButton != null)
    {
      iButton.SetButtonEnabled(enabled);
    }

  }


  public SN_TButton GetSmartNameButton()
  {
    return iButton;
  }

  private void CreatePopup()
  {
    Object oldValue = iPopup;
    iPopup = new JPopupMenu();

    JMenuItem item = iPopup.add(new javax.swing.text.DefaultEditorKit.CutAction());
    item.setText(Loc.translate("templates.action.cut"));
    item = iPopup.add(new javax.swing.text.DefaultEditorKit.CopyAction());
    item.setText(Loc.translate("templates.action.copy"));
    item = iPopup.add(new javax.swing.text.DefaultEditorKit.PasteAction());
    item.setText(Loc.translate("templates.action.paste"));

    iPopup.addSeparator();

    JMenuItem clear = new JMenuItem(Loc.translate("templates.action.clearcontents"));
    clear.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ev)
      {
        // clear() runs as well, so the caret position is reset even when setText returned early
        // because the text was already equal.
        SN_TTextField.this.setText("");
        SN_TTextField.this.clear();
      }
    });
    iPopup.add(clear);

    iPopup.addSeparator();

    iSNMenu = new JMenu(Loc.translate("templates.menuitem.insertsmartname"));
    iPopup.add(iSNMenu);

    firePropertyChange("popup", oldValue, iPopup);
  }

  public void copy()
  {
    print(3, this, "Copy...");
    try
    {
      java.awt.datatransfer.Clipboard clipboard = getToolkit().getSystemClipboard();

      int start = java.lang.Math.min(getCaret().getDot(), getCaret().getMark());
      int end = java.lang.Math.max(getCaret().getDot(), getCaret().getMark());

      //check if some text is selected
      if (start != end) //yes
      {
        // The model text of the selection goes to the clipboard, not the displayed text.
        SN_TTextFieldDocument doc = (SN_TTextFieldDocument)getDocument();
        String srcData = doc.getModelText(start, end - start);
        java.awt.datatransfer.StringSelection contents = new java.awt.datatransfer.StringSelection(srcData);

        clipboard.setContents(contents, sDefaultClipboardOwner);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public void cut()
  {
    print(3, this, "Cut...");
    if (isEditable() && isEnabled())
    {
      try
      {
        java.awt.datatransfer.Clipboard clipboard = getToolkit().getSystemClipboard();

        int start = java.lang.Math.min(getCaret().getDot(), getCaret().getMark());
        int end = java.lang.Math.max(getCaret().getDot(), getCaret().getMark());

        //check if some text is selected
        if (start != end) //yes
        {
          SN_TTextFieldDocument doc = (SN_TTextFieldDocument)getDocument();
          String srcData = doc.getModelText(start, end - start);
          java.awt.datatransfer.StringSelection contents = new java.awt.datatransfer.StringSelection(srcData);

          clipboard.setContents(contents, sDefaultClipboardOwner);
          // The selection is removed only after the clipboard was set, so a failure there leaves
          // the text intact.
          doc.remove(start, end - start);
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    else
    {
      // A cut on a read-only or disabled field only beeps.
      getToolkit().beep();
    }
  }

  /**
   * Sets the font and resets the cached size values.
   */
  public void setFont(java.awt.Font font)
  {
    super.setFont(font);
    // iDoc is null while the superclass constructor runs. Until the constructor assigns it, the
    // font reaches only the pane and there are no caches to reset.
    if (iDoc != null)
    {
      iDoc.setFont(font);
      iColumnWidth = 0;
      iRowHeight = 0;
      iHeight = 0;
      iBaseLine = -1;
    }
  }

  /**
   * Sets the tab width on this text field.
   *
   * @param inTabWidth the width for the tabs. This is number of columns in Swing. Will be converted to pixels using a character from the font in use
   */
  public void setTabWidth(int inTabWidth)
  {
    if (iDoc != null)
    {
      // Get FontMetrics
      FontMetrics fm = getFontMetrics(getFont());

      // Get the width of an 'm' in the current font
      int charWidth = fm.charWidth('m');

      // The number of pixels for the TAB
      int tabSize = charWidth * inTabWidth;

      // Set the document TabSet with the new size
      iDoc.setTabSize(tabSize);
    }
  }

  /**
   * Returns the column width.  The meaning of
   * what a column is can be considered a fairly weak
   * notion for some fonts.  This method is used to
   * define the width of a column.  By default this is
   * defined to be the width of the character <em>m</em>
   * for the font used.  This method can be redefined to
   * be some alternative amount
   *
   * @return the column width >= 1
   */
  protected int getColumnWidth()
  {
    if (iColumnWidth == 0)
    {
      FontMetrics metrics = getFontMetrics(getFont());
      iColumnWidth = metrics.charWidth('m');
    }
    return iColumnWidth;
  }

  /**
   * Returns the row height.
   * The height of a row is primarily defined
   * by the height of the font for this component.
   *
   * @return the height >= 1
   */
  protected int getRowHeight()
  {
    if (iRowHeight == 0)
    {
      FontMetrics metrics = getFontMetrics(getFont());
      iRowHeight = metrics.getHeight();
    }
    return iRowHeight;
  }

  /**
   * The document is rebuilt from its model string so existing smart names take the new colour.
   * clear() resets the caret to 0.
   */
  protected void setTemplateForeground(Color c)
  {
    iDoc.setTemplateForeground(c);
    //repaint textfield by resetting its text
    String item = iDoc.getModelString();
    //remove annotations at start
    clear();

    if (item != null && item.length() > 0)
    {
      iDoc.setText(item);
    }
  }

  int GetID()
  {
    return iID;
  }


  private void selection(final int selectionStart, final int selectionEnd, final boolean back)
  {
    print(3, this, "selection: started");


    // The caret listener is detached while the selection is set. Otherwise setCaretPosition and
    // moveCaretPosition would fire caretUpdate again and call Select recursively.
    RemoveCaretListener();

    if (back == true)
    {
      setCaretPosition(selectionEnd);
      moveCaretPosition(selectionStart);
      iCaretPosition = selectionStart;
    }
    else
    {
      setCaretPosition(selectionStart);
      moveCaretPosition(selectionEnd);
      iCaretPosition = selectionEnd;
    }

    // The listener is reattached only after iCaretPosition matches the new caret, so the next real
    // move is compared against this selection.
    AddCaretListener();
  }

  protected boolean URLAllowed()
  {
    boolean allowed = true;
    switch (iAllowURLPolicy)
    {
      case Always:
        allowed = true;
        break;
      case Never:
        allowed = false;
        break;
      case AtZero:
        // Under AtZero, URLs are allowed only while the caret is at the very start.
        allowed = (iCaretPosition == 0);
        break;
    }

    return allowed;
  }

  private static class ClipboardObserver implements ClipboardOwner
  {

    public void lostOwnership(java.awt.datatransfer.Clipboard clipboard, java.awt.datatransfer.Transferable contents)
    {
    }
  }

  private class Clearer implements ActionListener
  {
    public void actionPerformed(ActionEvent ev)
    {
      SN_TTextField.this.setText("");
      SN_TTextField.this.clear();
    }
  }

  private class ShowSNDialogAction extends AbstractAction
  {

    @Override
    public void actionPerformed(ActionEvent e)
    {
      Window owner = SwingUtilities.getWindowAncestor(SN_TTextField.this);
      if (owner != null)
      {
        // An existing dialog of this window is reused and pointed at this model rather than a
        // second one opened.
        SN_TDlg dialog = SN_TDlg.getDialog(owner);
        if (dialog != null)
        {
          dialog.setModel(iModel);
          dialog.toFront();
        }
        else
        {
          SN_TDlg.showDialog(owner, iModel);
        }
      }
    }
  }

  private class FocusTransferer implements ActionListener
  {
    private boolean mForward = true;

    public FocusTransferer(boolean inForward)
    {
      mForward = inForward;
    }

    public void actionPerformed(ActionEvent ev)
    {
      if (mForward)
      {
        SN_TTextField.this.transferFocus();
      }
      else
      {
        SN_TTextField.this.transferFocusBackward();
      }
    }
  }

  private class FocusHandler implements FocusListener
  {
    String iPrevText = null;

    public void focusLost(FocusEvent e)
    {
      print(3, this, "focusLost  ");

      // The caret is saved on focus loss, so a smart name inserted later from the dialog
      // (SmartNameInserted) goes where the user left off.
      iCaretPosition = getCaretPosition();

      RemoveCaretListener();

      // A temporary loss, such as to a popup, neither commits the text nor drops the selection.
      if (!e.isTemporary())
      {
        UpdateText();
      }

      if (iScroll != null)
      {
        FocusListener[] fls = iScroll.getFocusListeners();
        // Focus loss is forwarded to the scroll pane's listeners as if the pane lost focus. It is
        // marked temporary when focus moved to the pane itself.
        boolean temporaryFocusLost = iScroll == e.getOppositeComponent();
        FocusEvent e2 = new FocusEvent(iScroll, e.getID(), temporaryFocusLost, e.getOppositeComponent());
        if (fls != null)
        {
          for (int i = 0;i < fls.length;i++)
          {
            fls[i].focusLost(e2);
          }
        }
      }

      //reset selection when losing focus
      if (!e.isTemporary())
      {
        select(0, 0);
      }
    }

    public void focusGained(FocusEvent e)
    {
      iCaretPosition = getCaretPosition();

      // The URL flag is pushed to the model on every focus gain, because the model is shared by
      // several fields.
      if (URLAllowed())
      {
        iModel.SetURLAllowed(true);
      }
      else
      {
        iModel.SetURLAllowed(false);
      }

      // Recording this field's ID as active lets SmartNameInserted act only in the field that last
      // had focus.
      iModel.SetActiveTextField(GetID());

      Window owner = SwingUtilities.getWindowAncestor(SN_TTextField.this);
      SN_TDlg dialog = null;
      if (owner != null)
      {
        dialog = SN_TDlg.getDialog(owner);
      }
      if (dialog != null)
      {
        dialog.setModel(iModel);
      }

      // The caret listener is attached only while focused, so caret changes made while unfocused
      // do not trigger element selection.
      AddCaretListener();

      /*
      * When tabbing through the textfields, they select all their content
      */
      try
      {
        // The cause is looked up reflectively. If the method is absent or the cause is null, the
        // exception is swallowed and nothing is selected.
        Method getCause = e.getClass().getMethod("getCause", (Class[])null);
        Object cause = getCause.invoke(e, (Object[])null);
        if ("TRAVERSAL_FORWARD".equals(cause.toString()) || "TRAVERSAL_BACKWARD".equals(cause.toString()))
        {
          selectAll();
        }
      }
      catch (Exception e1)
      {
        // Do nothing when the cause can't be determined
      }
    }

    /**
     * A change is fired only when the model string differs from the last one reported. The first
     * non-null text fires, and so does a switch from text to null.
     */
    public synchronized void UpdateText()
    {
      String txt = getModelString();

      if (iPrevText == null && txt == null)
      {
        return;
      }

      if (txt != null && txt.equals(iPrevText))
      {
        return;
      }
      fireChange();
      iPrevText = txt;
    }
  }

  private class CaretHandler implements javax.swing.event.CaretListener
  {
    public void caretUpdate(javax.swing.event.CaretEvent e)
    {
      print(3, this, "caretUpdate");

      int dot = e.getDot();
      int mark = e.getMark();

      boolean back = false;

      print(6, "caretUpdate : iCaretPosition = " + iCaretPosition );
      print(6, "caretUpdate : newCaretPosition = " + dot );

      // A caret that landed exactly one before the previous position means a step left, so the
      // selection is built backwards. The caret then ends at the start of a smart name instead of
      // jumping back past it.
      if (iCaretPosition == dot + 1)
      {
        print(6, "caretUpdate : we're moving one back -> jump over the template!");
        back = true;
      }


      // Under AtZero, the model is told only when the caret moves onto or off offset 0. Moves
      // elsewhere leave the URL flag untouched.
      if (AllowURLPolicy.AtZero.equals(iAllowURLPolicy))
      {
        if (iCaretPosition == 0 && dot != 0)
        {
          iModel.SetURLAllowed(false);
        }
        else if (iCaretPosition != 0 && dot == 0)
        {
          iModel.SetURLAllowed(true);
        }
      }
      // This is stored after the backward test and the URL check, which both need the old
      // position, and before Select runs later on the event queue.
      iCaretPosition = dot;

      if (dot == mark)
      {
        // The result is [start, end] of the element under the caret, or -1 in the first slot when
        // the caret is not inside one. A caret inside a smart name then selects the whole name.
        int[] element = iDoc.ConvertCaretPosToElementPos(getCaretPosition());
        if (element[0] != -1)
        {
          Select(element[0], element[1], back);
        }
        else
        {
          Select(getCaretPosition(), getCaretPosition(), back);
        }
      }
      else
      {
        int min = Math.min(dot, mark);
        int max = Math.max(dot, mark);
        // A user selection is widened to model element boundaries. When no such selection exists
        // (-1), the selection is left as the user made it.
        int[] element = iDoc.ConvertSelectionToModelSelection(min, max);
        if (element[0] != -1)
        {
          Select(element[0], element[1], back);
        }
      }
    }
  }

////////////////////////////////////////
  // SmartNames Model Handler
  ///////////////////////////////////
  private class SmartNameModelHandler implements SN_IModelListener
  {
    public void SmartNameSelected(SmartName sn)
    {
    }

    public void TNameChanged(T_TName tname)
    {
      //re-show the smartname data in the textfields
      iDoc.Recall();
    }

    public void URLAllowed(boolean all)
    {
    }

    public void SmartNameInserted(SmartName sn, int activeID)
    {
      // Every field of the model receives this event, and only the active one inserts the smart
      // name.
      if (activeID == iID)
      {
        Window window = SwingUtilities.getWindowAncestor(SN_TTextField.this);
        if (window != null)
        {
          window.toFront();
        }
        requestFocusInWindow();
        addSmartName(sn);
      }
    }
  }


  private class PopupHandler extends MouseAdapter
  {
    public void mouseReleased(MouseEvent e)
    {
      if (e.isPopupTrigger())
      {
        DoPopup(e);
      }
    }

    public void mousePressed(MouseEvent e)
    {
      if (e.isPopupTrigger())
      {
        DoPopup(e);
      }
    }

    private void DoPopup(MouseEvent e)
    {
      if (isEnabled())
      {
        if (iPopup == null)
        {
          CreatePopup();
        }

        //fill the smartname menu dynamically
        iSNMenu.removeAll();

        Hashtable actions = iModel.GetSmartNameActions();
        Collection keys = actions.keySet();
        // A single category puts its actions straight into the menu. Several categories become
        // submenus sorted case-insensitively. With none, the menu stays empty.
        if (keys.size() == 1)
        {
          String cat = (String)(new ArrayList(keys).get(0));
          Action[] acs = (Action[])actions.get(cat);
          for (int i = 0;i < acs.length;i++)
          {
            iSNMenu.add(acs[i]);
          }
        }
        else if (keys.size() > 1)
        {
          SortVector vec = new SortVector(new StringCompareCaseInsensitive());
          Iterator it = actions.keySet().iterator();
          while (it.hasNext())
          {
            vec.add(it.next());
          }
          vec.Sort();
          it = vec.iterator();
          while (it.hasNext())
          {
            String cat = (String)it.next();
            JMenu menu = new JMenu(cat);
            Action[] acs = (Action[])actions.get(cat);
            for (int i = 0;i < acs.length;i++)
            {
              menu.add(acs[i]);
            }
            iSNMenu.add(menu);
          }
        }

        // grab the focus after the popup has been shown
        SwingUtilities.invokeLater(new BG_TFocusGrabber(SN_TTextField.this));
        iPopup.show(e.getComponent(), e.getX(), e.getY());
      }
    }
  }

  private static KeyStroke[] sKeyStrokes;

  /**
   * generates a keystroke if necessary. These are all shared instances so you should not change them but always use new instances.
   */
  static KeyStroke[] GetKeyStrokes()
  {
    // These are built once and shared by all fields. Index 0 clears, 1 is Tab and 2 is Shift+Tab.
    if(sKeyStrokes==null)
      {
        sKeyStrokes = new KeyStroke[3];
        sKeyStrokes[0] = KeyStroke.getKeyStroke(KeyEvent.VK_F11,KeyEvent.SHIFT_MASK|
                                                Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
        sKeyStrokes[1] = KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0);
        sKeyStrokes[2] = KeyStroke.getKeyStroke(KeyEvent.VK_TAB, KeyEvent.SHIFT_MASK);
      }
    return sKeyStrokes;
  }

  /*
   Reads an integer from the BG properties of the context, falling back to defaultVal.
 */
  private static int GetInteger(final String prop, final int defaultVal)
  {
    int retval = defaultVal;
    IContext cntxt = Context.getContext();
    if (cntxt != null)
    {
      Properties p = cntxt.getBGProperties();
      if (p != null)
      {
        String d = p.getProperty(prop);
        if (d != null)
        {
          try
          {
            // A value that is not a number is reported and the default is kept.
            retval = Integer.valueOf(d);
          }
          catch (Throwable e)
          {
            e.printStackTrace();
          }
        }
      }
    }
    return retval;
  }

  static
  {
    // This block comes after the declaration of sDebug, so its value wins. Placed above the
    // declaration, it would be reset to 0.
    sDebug = SN_TTextField.GetInteger("templatetextfield.dbglevel", 0);
  }

  protected static void print(int level, Object obj, String str)
  {
    // Level 3 traces calls and level 6 traces caret detail. A setting of 0 prints nothing.
    if (level <= sDebug)
    {
      Thread caller = Thread.currentThread();
      StringBuffer buf = new StringBuffer(caller.getName());
      buf.append(">");
      buf.append(BaseClassName(obj));
      buf.append(":");
      buf.append(str);
      System.out.println(buf.toString());
    }
  }

  protected static void print(int level, String str)
  {
    if (level <= sDebug)
    {
      System.out.println(str);
    }
  }

  private static String BaseClassName(final Object obj)
  {
    if (obj == null)
    {
      return "null:";
    }
    String str = obj.getClass().getName();
    // The result keeps the leading dot, e.g. "a.b.Foo" gives ".Foo" and a nested class gives
    // ".SN_TTextField$FocusHandler". A class without a package keeps its full name.
    int ind = str.lastIndexOf('.');
    if (ind < 0)
    {
      ind = 0;
    }
    return str.substring(ind);
  }


  /**
   * This detaches the focus and mouse handlers and drops the popup and scroll pane. Each step is
   * guarded, so a second call does nothing.
   */
  public void BGFree()
  {
    if (iDL != null)
    {
      removeFocusListener(iDL);
      iDL = null;
    }
    if (iPopup != null)
    {
      iPopup.removeAll();
      iPopup = null;
    }
    if (iScroll != null)
    {
      iScroll.removeAll();
      iScroll = null;
    }
    if (iPL != null)
    {
      removeMouseListener(iPL);
      iPL = null;
    }
  }

}
