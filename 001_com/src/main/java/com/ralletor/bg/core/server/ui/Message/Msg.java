package com.ralletor.bg.core.server.ui.Message;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TAlertDialog;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/** This class provide mechanism for standard messages like INFO, MESSAGE, ERROR, and so on ...
*/
public final class Msg 
{
  public static final int INFO = 0;   /**< Level for the info message.
   *   When this level is used a special icon for info is shown to the user. This type of message 
   *  requires a confirm from the user before to continue the application. */
  public static final int WARN = 1;   /**< Level for the warning message.
   *   When this level is used a special icon for warning is shown to the user. This type of
   * message requires a confirm from the user before to continue the application. */
  public static final int ERROR= 2;  /**< Level for an error message.
   *   When this level is used a special icon for error is shown to the user. This type of message 
   *  requires a confirm from the user before to continue the application.
   * It must be used when an error is happen. */
  
  public static final short YES_VALUE = 0;
  public static final short NO_VALUE = 1;
  public static final short YESTOALL_VALUE = 2;
  public static final short CANCEL_VALUE = 3;
  /**
   * Result codes for the int returning methods: YES and NO match YES_VALUE and NO_VALUE, while
   * CLOSED is returned only by the yesno overloads that take an initial value.
   */
  public static final int YES = 0;
  public static final int NO = 1;
  public static final int CANCEL = 2;
  public static final int CLOSED = -1;
  
  private static Window sActiveMsgPar = null;
  private static IActiveWindowMgr sMgr = null;
  private static long sSleepToAvoidDefunctMenuBar = 0;
  
  static {
    try  {
      if (BG_TUtils.RunningOnMac()) {
        // Give windows time to pop, otherwise the menu bar may be put back
        sSleepToAvoidDefunctMenuBar = Long.getLong("mac.menu.sleep", 2000).longValue();
        System.out.println("  sleepToAvoidDefunctMenuBar set to:" + sSleepToAvoidDefunctMenuBar);
      }
    }
    catch (Throwable t) { t.printStackTrace(); }
  }
  
  
  /**
   * Blocks the calling thread, usually the event dispatch thread, for the configured time. Only
   * the JOptionPane based paths (Doyesno, yesnoallc) call it, not the BG_TAlertDialog paths. An
   * interrupt just ends the pause early.
   */
  private static void SleepToAvoidDefunctMenuBar()
  {
    if (sSleepToAvoidDefunctMenuBar > 0) {
      try {
        Thread.sleep(sSleepToAvoidDefunctMenuBar);
      }
      catch (Throwable t) { }
    }
  }
  
  /**
   * Any option other than YES or NO, including one added to the enum later, is treated as CANCEL.
   * A null option throws, and the callers' catch blocks turn that into their default result.
   */
  private static int getResultFromOption(BG_TOptionPane.Option inOption) {
    if (inOption.equals(BG_TOptionPane.Option.YES)) {
      return YES;
    }
    else if (inOption.equals(BG_TOptionPane.Option.NO)) {
      return NO;
    }
    else if (inOption.equals(BG_TOptionPane.Option.CANCEL)) {
      return CANCEL;
    }
    return CANCEL;
  }
  
  /** Provide title Message for severity level
  * @param inSeverity
        severity level (INFO,WARN,ERROR) 
  */
  private static String getTitleFromSeverity(int inSeverity) {
    // An unknown severity gives an empty title.
    switch(inSeverity) {
      case Msg.INFO:
        return Loc.translate("applications.title.INFO");
  
      case Msg.WARN:
        return Loc.translate("applications.title.WARNING");
        
      case Msg.ERROR:
        return Loc.translate("applications.title.ERROR");
    }
    return "";
  }

  /** Provide an icon Message for severity level
  * @param inSeverity
        severity level (INFO,WARN,ERROR) 
  */
  private static Icon getIconFromSeverity(int inSeverity) {
    // INFO deliberately uses the question icon, and unknown severities fall back to it as well.
    switch(inSeverity) {
      case Msg.INFO:
        // A question icon is shown
        return UIManager.getIcon("OptionPane.questionIcon");
  
      case Msg.WARN:
        // Is shown a Warning icon!
        return UIManager.getIcon("OptionPane.warningIcon");
        
      case Msg.ERROR:
        // Show the Error Icon!
        return UIManager.getIcon("OptionPane.errorIcon");
    }
    return  UIManager.getIcon("OptionPane.questionIcon");
  }

  /** Nobody should instantiate a Msg
  */
  private Msg() { }

  /** Ignored; the owner is not used anymore.
  * @param ow 
            The owner of the future Msg
  * @deprecated Supply a parent component directly
  *
  * @todo NOT IMPLEMENTED for new BG_TAlertDialog
  */
  @Deprecated
  public static void setOwner(Frame ow)
  {
    System.out.println("Msg.setOwner: completely IGNORING ... ");
  }
  
  /** Use the global active window mgr to discover a parent *only* when a null parent is passed to 
   * a method that calls Msg
   * @param mgr 
            the mgr
  */
  public static void SetActiveWindowMgr(IActiveWindowMgr mgr)
  {
    sMgr = mgr;
  }
  
  /**
  * This method shows a simple Confirm Yes/Cancel Message
  * @param c 
                   The parent for this dialog
  * @param message
                   The title message
  * @param info
                   Containing the information of the message 
  */
  public static int yesc(Component c, String message, String info)
  {
    return yesc(c, message, info, null);
  } 

  /**
  * This method shows a simple Confirm Yes/Cancel Message with 
  * a custom message on the Yes button
  * @param c 
                   The parent for this dialog
  * @param message
                   The title message
  * @param info
                   Containing the information of the message 
  * @param yes
                   The display name for the yes button 
  */
  public static int yesc(Component c, String message, String info, String yes) {
    return yesc(c, message, info, yes, null);
  } 

  /**
  * This method shows a simple Confirm Yes/Cancel Message with 
  * a custom message on the Yes button and a "do not show checkbox"
  * @param c 
                   The parent for this dialog
  * @param message
                   The title message
  * @param info
                   Containing the information of the message 
  * @param yes
                   The display name for the yes button
  * @param checkBox
                   The checkbox to add to the displays
  */
  public static int yesc(Component c, String message, String info, String yes, JCheckBox checkBox) {
    // CANCEL is returned if the dialog cannot be built or shown. The finally block still clears
    // the active parent even when the catch returns.
    int result = CANCEL;
    BG_TAlertDialog dialog = null;
    try {
      dialog = createAlertDialog(getAncestorWindow(c));
      
      dialog.setTitle(Loc.translate("applications.title.CONFIRM"));
      dialog.setMessage(message);
      dialog.setInfo(info);
      if (yes != null) dialog.getYesButton().setText(yes);
      dialog.getYesButton().setVisible(true); 
      dialog.getCancelButton().setVisible(true);

      // The checkbox loses its own border and sits at the top of a transparent panel with 5 px
      // below it, so it blends into the dialog background.
      if (checkBox != null) {
         checkBox.setBorder(BorderFactory.createEmptyBorder());
         JPanel panel = new JPanel();
         panel.setOpaque(false);
         panel.setLayout(new BorderLayout());
         panel.setBorder(new EmptyBorder(0, 0, 5, 0));
         panel.add(checkBox, BorderLayout.NORTH);
         dialog.setOptionalContent(panel);
      }
      dialog.pack();
      // A null argument centres the dialog on the screen rather than on its owner.
      dialog.setLocationRelativeTo(null);
      dialog.setVisible(true);
      result = getResultFromOption(dialog.getOption());
    }
    catch (final Throwable t) {
      return result;
    }
    finally {
     SetActiveMsgPar(null);
    }
    return result;
  }
  
  /**
  * This method shows a simple Yes/No Message with translated message
  * @param c
                   The parent for this dialog
  * @param key 
                   The resource key message
  * @param args
                   the arguments 
  */
  public static int yesno(Component c, String key, Object... args) {
    int result = NO;
    
    BG_TAlertDialog dialog = null;
    try {
      dialog = createAlertDialog(getAncestorWindow(c));
      
      dialog.setTitle(Loc.translate("applications.title.CONFIRM"));
      dialog.setMessage(getTranslatedMessage(key, args));
      dialog.getYesButton().setVisible(true); 
      dialog.getCancelButton().setVisible(true);
      dialog.pack();
      dialog.setLocationRelativeTo(null);
      dialog.setVisible(true);
  
      // Only an explicit YES counts. Cancel, closing the window or any failure all give NO.
      result = (dialog.getOption().equals(BG_TOptionPane.Option.YES)) ? YES : NO;
    }
    catch (final Throwable t) {
      return result;
    }
    finally {
      SetActiveMsgPar(null);
    }
    
    return result;
  }

  /** This method shows a simple Yes/No Message
  * @param c
                   The parent for this dialog
  * @param key 
                   The resource key message
  * @param args
                   the arguments 
  * @param init 
                   The initial value
  * @exception Exception 
                    Thrown in case of illegal initial value
  */
  public static int yesno(Component c, String key, Object[] args, int init)
      throws Exception
  {
    String []  locs = new String[2];
    locs[0] = Loc.translate("applications.caption.YES");
    locs[1] = Loc.translate("applications.caption.NO");
    return yesno(c, key, args, init, locs);
  }
  
  /** This method shows a simple Yes/No Message
  * @param c
                   The parent for this dialog
  * @param key 
                   The resource key message
  * @param args
                   the arguments 
  * @param init 
                   The initial value
  * @param  locs
                   The translations for buttons 
  * @exception Exception 
                    Thrown in case of illegal initial value
  */
  public static int yesno(Component c, String key, Object[] args, int init, String[] locs) throws Exception {
    int rt = NO;
    try  {
      Window par = getAncestorWindow(c);
      rt = Doyesno(par, key, args, init, locs);
    }
    catch (Throwable t)  {}
    finally {
      SetActiveMsgPar(null);
    }
    return rt;
  }
 

  /**
   * Maps init 0 to YES and 1 to NO; any other value becomes CLOSED and is rejected just below. The
   * public yesno overloads catch every Throwable, so an invalid init reaches the caller as NO, not
   * as an exception.
   */
  private static int Doyesno(Window par, String key, Object[] args, int init, String[] locs)
      throws Exception {
    
    if (init == 0)  {
      init = YES;
    }
    else if (init == 1) {
      init = NO;
    }
    else {
      init = CLOSED;
    }
    
  final int initialValue = init;
  if ((initialValue != YES) && 
  (initialValue != NO)) {
    throw new Exception("Not a correct initial value!"); }
  
  String translatedKey;
   if (args == null) {
     translatedKey = Loc.translate( key);
   }  
   else {
     translatedKey = Loc.translate( key, args);			
   }
   
  // initialValue is used directly as an index into locs, so locs must hold at least two entries,
  // with the Yes caption at 0 and the No caption at 1.
  final JOptionPane pane = new JOptionPane(translatedKey, JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION, null, locs, locs[initialValue]);
  JDialog dialog = pane.createDialog(par, Loc.translate("applications.title.CONFIRM"));

  dialog.addWindowListener(new WindowAdapter() {
    public void windowOpened(WindowEvent e) 
    { 
      super.windowOpened(e);
      // Relies on the look and feel putting the button row at child index 1 of the pane, with
      // buttons in locs order. The initial button then gets focus once the window opens.
      JComponent bottomPanel = (JComponent) pane.getComponent(1);
      bottomPanel.getComponent(initialValue).requestFocus(); 
    }
  });
  
  dialog.setVisible(true);
  
  SleepToAvoidDefunctMenuBar();
  
  // JOptionPane reports null when the window is closed without a choice. A value that matches no
  // caption also falls through to CLOSED.
  Object selectedValue = pane.getValue();

  if (selectedValue == null) {
      return CLOSED;
  }

  // Returns the index of the matching caption, not a constant. It equals YES or NO only because
  // locs keeps Yes at 0 and No at 1. Duplicate captions resolve to the first index.
  int maxCounter = locs.length;
  for (int counter = 0; counter < maxCounter; counter++) {
      if (locs[counter].equals(selectedValue))
          return counter;
  }

   return CLOSED;
  }
  
  /** This method shows a simple Yes/NO/YesToAll/Cancel Message
  * @param c
               The parent for this dialog
  * @param title 
               The title of the dialog
  * @param message 
               The message of the dialog
  */
  public static short yesnoallc(Component c, String title, String message)
  {
    // The short *_VALUE constants are used only by this method. Note that CANCEL_VALUE is 3 while
    // the int CANCEL used elsewhere is 2.
    short	rt = NO_VALUE;
    try  {
      Window par = getAncestorWindow(c);
      Object[]	options = {Loc.translate("applications.caption.YES"),
                    Loc.translate("applications.caption.NO"),
                    Loc.translate("applications.caption.YESTOALL"),
                    Loc.translate("applications.caption.CANCEL")};
      // Cancel is the default button. Closing the window returns -1, which lands in the default
      // branch as CANCEL_VALUE. An exception before this point leaves the initial NO_VALUE.
      int option = JOptionPane.showOptionDialog(par, message, title, 
            JOptionPane.DEFAULT_OPTION,  JOptionPane.QUESTION_MESSAGE, 
            null, options, options[3]);
      
      SleepToAvoidDefunctMenuBar();
      
      // option is the index of the chosen entry in options
      switch(option) {
        case 0: 	rt = YES_VALUE; break;
        case 1: 	rt = NO_VALUE; break;
        case 2:	rt = YESTOALL_VALUE; break;
        case 3:
                  rt = CANCEL_VALUE;
                break;
                default :
                  rt = CANCEL_VALUE;
      } 				
    }
    catch (Throwable t)  {}
    finally {
      SetActiveMsgPar(null);
    }
    return rt;
  }

  /**
  * This method shows a simple Yes/No/Cancel Message
  * @param c 
                   The parent for this dialog
  * @param message 
                   The title message
  * @param info 
                   The info of the message 
  */
  public static int yesnocancel(Component c, String message, String info)
  {
    return yesnocancel(c, message, info, null, null);
  }

  /**
  * This method shows a Yes/No/Cancel Message with a custom message 
  * on the yes button
  * @param c 
                   The parent for this dialog
  * @param message 
                   The title message
  * @param info 
                   The info of the message
  * @param yes
                   The display name for the yes button 
  */
  public static int yesnocancel(Component c, String message, String info, String yes) {
    return yesnocancel(c, message, info, yes, null);
  }
  
  /**
   * This method shows a Yes/No/Cancel Message with a custom message 
   * on the yes/no buttons
   * @param c 
                    The parent for this dialog
   * @param message 
                    The title message
   * @param info 
                    The info of the message
   * @param yes
                    The display name for the yes button 
   * @param no
                    The display name for the no button 
   */
  public static int yesnocancel(Component c, String message, String info, String yes, String no) {
    return yesnocancel(c, message, info, yes, no, null);
  } 
  
  /**
  * This method shows a Yes/No/Cancel Message with a custom message 
  * on the yes button
  * @param c 
                   The parent for this dialog
  * @param message 
                   The title message
  * @param info 
                   The info of the message
  * @param yes 
                   The display name for the yes button 
  * @param no
                   The display name for the no button 
  * @param checkBox The display widget for the checkbox
  */
  public static int yesnocancel(Component c, String message, String info, String yes, String no, JCheckBox checkBox) {
    int result = CANCEL;
    BG_TAlertDialog dialog = null;
    try {
      dialog = createAlertDialog(getAncestorWindow(c));
      
      dialog.setTitle(Loc.translate("applications.title.CONFIRM"));
      dialog.setMessage(message);
      if (info != null) {
        dialog.setInfo(info);
      }
      if (yes != null) {
        dialog.getYesButton().setText(yes);
      } 
      else {
        // The Yes caption is always set: the given text, or the translated default. The No caption
        // changes only when one is given.
        dialog.getYesButton().setText(Loc.translate("applications.caption.YES"));
      }
      dialog.getYesButton().setVisible(true); 
      if (no != null) {
       dialog.getNoButton().setText(no);
      }
      dialog.getNoButton().setVisible(true);
      dialog.getCancelButton().setVisible(true);

      if (checkBox != null) {
         checkBox.setBorder(BorderFactory.createEmptyBorder());
         JPanel panel = new JPanel();
         panel.setOpaque(false);
         panel.setLayout(new BorderLayout());
         panel.setBorder(new EmptyBorder(0, 0, 5, 0));
         panel.add(checkBox, BorderLayout.NORTH);
         dialog.setOptionalContent(panel);
      }
      dialog.pack();
      dialog.setLocationRelativeTo(null);
      dialog.setVisible(true);
      result = getResultFromOption(dialog.getOption());
    }
    catch (final Throwable t) {
      return result;
    }
    finally {
     SetActiveMsgPar(null);
    }
    return result;
  } 

  /**
  * This method shows a simple Yes/No/Cancel
  * @param c 
                   The parent for this dialog
  * @param key 
                   The resource key message
  * @param args 
                   The arguments
  */  
  public static int yesnoc(Component c, String key, Object...args)
  {
    // Failures are swallowed here too, so callers get CANCEL whenever the dialog could not be
    // shown.
    int result = CANCEL;
    BG_TAlertDialog dialog = null;
    try  {
      dialog = createAlertDialog(getAncestorWindow(c));

      dialog.setTitle(Loc.translate("applications.title.CONFIRM"));
      dialog.setMessage(getTranslatedMessage(key, args));
      dialog.getYesButton().setText(Loc.translate("applications.caption.YES"));
      dialog.getYesButton().setVisible(true); 
      dialog.getNoButton().setVisible(true);
      dialog.getCancelButton().setVisible(true);
      dialog.pack();
      dialog.setLocationRelativeTo(null);
      dialog.setVisible(true);
      result =  getResultFromOption(dialog.getOption());
    }
    catch (Throwable t)  {}
    finally  {
      SetActiveMsgPar(null);
    }
    return result;
  }  

  /** This method shows a simple ERROR Message
  * @param c 
                   The parent for this dialog
  * @param message 
                   The title message
  * @param info 
                   The information for the message
  */
  public static void err(Component c, String message, String info) {
    err(c, message, info, null);
   }

  /** This method shows a simple ERROR Message with a custom message 
  * on the Yes button
  * @param c 
                   The parent for this dialog
  * @param message 
                   The title message
  * @param info 
                   The information for the message
  * @param yes 
                   The display name for the yes button 
  */
  public static void err(Component c, String message, String info, String yes) {
    BG_TAlertDialog dialog = null;
    try {
      dialog = createAlertDialog(getAncestorWindow(c));
      
      dialog.setTitle(getTitleFromSeverity(Msg.ERROR));
      dialog.setMessage(message);
      dialog.setInfo(info);
      dialog.setIcon(getIconFromSeverity(Msg.ERROR));
      if (yes != null)  {
        dialog.getYesButton().setText(yes);
      }
      dialog.getYesButton().setVisible(true);
      dialog.pack();
      dialog.setLocationRelativeTo(null);
      dialog.setVisible(true);
    }
    catch (Throwable t)  {}
    finally {
      SetActiveMsgPar(null);
    }
  }

  public static void error(Component c, String key, Object...args) {
    message(c, Msg.ERROR, null, key , args);
  }

  /**
   * With no throwable this falls back to a plain ERROR alert. With one, the translated text goes
   * to the exception dialog.
   */
  public static void error(Component c, String key, Object[] args, Throwable t)
  {
    if (t == null) {
      error(c, key, args);
    }
    else {
      String translated = null;
      if (args == null) {
        translated = Loc.translate(key);
      }
      else  {
        translated = Loc.translate(key, args);
      }
      error(c, translated, t);
    }
  }

  public static void error(Component c, String key, Object obj1, Object obj2, Throwable t) {
    if (t == null) {
      error(c, key, obj1, obj2);
    }
    else {
      String translated = null;
        // When obj1 is null the key is translated without arguments, even if obj2 is set.
        if (obj1 == null) {
          translated = Loc.translate(key);
        }
        else {
          translated = Loc.translate(key, obj1, obj2);
        }
      error(c, translated, t);
    }
  }
  
  public static void error(Component c, String key, Object obj1, Throwable t)  {
    if (t == null)  {
      error(c, key, obj1);
    }
    else  {
      String translated = null;
      // A null obj1 means no arguments are passed to the translation.
      if (obj1 == null) {
        translated = Loc.translate(key);
      }
      else {
        translated = Loc.translate(key, obj1);
      }
      error(c, translated, t);
    } 
  }
  
  /** This method shows a message together with an exception
  * @param c 
                   The parent for this dialog
  * @param mess
                   The message to show
  * @param t
                   The stacktrace to explain 
  */
  public static void error(Component c, String mess, Throwable t) {
    // The exception dialog is owned by the parent when it is a Dialog or Frame, and is unowned
    // otherwise. Failures are printed rather than swallowed, unlike the alert paths.
    try  {
      Window par = getAncestorWindow(c);
      MSG_TExceptionDlg dlg = null;
      if (par instanceof Dialog)  {
        dlg = new MSG_TExceptionDlg((Dialog) par, mess, t);
      }
      else if (par instanceof Frame)  {
        dlg = new MSG_TExceptionDlg((Frame) par, mess, t);
      }
      else  {
        dlg = new MSG_TExceptionDlg((Frame) null, mess, t);
      }
      BGUtilities.setLocationCentered(par, dlg);
      dlg.setVisible(true);
      dlg = null;
    }
    catch (Throwable th) {
       th.printStackTrace();
    }
  } 
  
  
  public static void warning(Component c, String key, Object...args) {
    warning(c, key, args, false);
  }
  
  /** This method shows a WARNING with a translated message
  * @param c 
                   The parent for this dialog
  * @param key 
                   The message key
  * @param args
                   The message parameters
  */
  public static void warning(Component c, String key, Object[] args, boolean detached) {
  if (!detached) {
    message(c, Msg.WARN, null, key, args);
  }
  else  {
    // Queues the alert on the event dispatch thread and returns at once, so the caller continues
    // before the user sees or confirms the warning.
    SwingUtilities.invokeLater(new TDetachedMsg(Msg.WARN, c, key, args));
  }
  }
  
  /**
   * Both arguments are always passed to the translation, even when null, unlike the error
   * overloads, which drop a null first argument.
   */
  public static void warning(Component c, String key, Object o1, Object o2, boolean detached) {
    Object obj[] = new Object[2];
    obj[0] = o1;
    obj[1] = o2;
    warning(c, key, obj, detached);
  } 
  
  public static void warning(Component c, String key, Object o1, boolean detached)  {
    Object obj[] = new Object[1];
    obj[0] = o1;
    warning(c, key, obj, detached);
  } 
  
  /**
   * A null args array makes message translate the key without arguments.
   */
  public static void warning(Component c, String key, boolean detached) {
    warning(c, key, null, detached);
  } 

  /** This method shows a Info message with a translated message
  * @param c 
                   The parent for this dialog
  * @param tit 
                  The title (ignored)
  * @param key 
                  The resource key to translate
  */
  public static void infoTit(Component c, String tit, String key) {
    // The title is passed on but message never uses it; the severity decides the title.
    message(c, Msg.INFO, tit, key, null);
  }
  
  /** This method shows a Info message with a translated message
  * @param c 
                   The parent for this dialog
  * @param key 
                   The resource key to translate
  * @param args 
                   A vector of parameters for the message
  */
  public static void info(Component c, String key, Object...args) {
    message(c, Msg.INFO, null, key, args);
  } 
  
  /** This method shows a Info message with a translated message
  * @param c 
                   The parent for this dialog
  * @param key 
                   The resource key to translate
  * @param args 
                   A vector of parameters for the message
  * @param tit 
                   The title (ignored)
  */
  public static void info(Component c, String tit, String key, Object[] args) {
  message(c, Msg.INFO, tit, key, args);
  }

  /** This method is supposed to hide an info dialog
  * 
  * @todo NOT IMPLEMENTED for new BG_TAlertDialog
  */
  public static void hideInfoBox() {
    System.out.println("Msg.hideInfoBox: completely IGNORING ... ");
  }

  /** This method shows a Message with a translated message
  * @param c 
                   The parent for this dialog
  * @param severity 
                   The level of the message. It can be INFO, WARN, ERROR
  * @param tit 
                  The custom title (ignored)
  * @param key 
                  The resource key to translate
  * @param args
                 The message parameters
  */
  private static void message(Component c, int severity, String tit, String key, Object[] args)  {
    // tit is not used. The title always comes from the severity, and only the Yes button is shown,
    // as an acknowledgement.
    BG_TAlertDialog dialog = null;
    try {
      dialog = createAlertDialog(getAncestorWindow(c));
      
      dialog.setTitle(getTitleFromSeverity(severity));
      dialog.setIcon(getIconFromSeverity(severity));
      dialog.setMessage(getTranslatedMessage(key, args));
      dialog.getYesButton().setVisible(true); 
      dialog.pack();
      dialog.setLocationRelativeTo(null);
      dialog.setVisible(true);
    }
    catch (Throwable t) {}
    finally {
     SetActiveMsgPar(null);
    }
  }

  //Obtains parent from component c
  private static Window getAncestorWindow(Component c) {
    Window retval = null;
    
    if (c != null) {
      if (c instanceof Window) {
        retval = (Window)c;
      }
      else {
        retval = (Window) SwingUtilities.getAncestorOfClass(Window.class, c);
      }
    }
    // A null parent prints a stack trace to locate the caller. It then asks the registered
    // manager, if any, for the active window. The result may still be null, giving an unowned
    // dialog.
    if (retval == null) {
       Thread.dumpStack();
      System.out.println("Msg window with no parent!");
      if (sMgr != null)  {
        try  {
          retval = sMgr.GetActiveWindow();
          if (retval != null)  {
            if (retval instanceof Dialog)  {
              System.out.println("  Msg window parent set to " + ((Dialog)retval).getTitle());
            }
            else if (retval instanceof Frame)  {
              System.out.println("  Msg window parent set to " + ((Frame)retval).getTitle());
            }
          }
        }
        catch (Throwable t)  {
          t.printStackTrace();
        }
      }
    }
    SetActiveMsgPar(retval);
    return retval;
  }

  //Returns a translated message
  private static String getTranslatedMessage(String inKey, Object[] inArguments)  {
    String message;
    if(inArguments == null)  {
      message = Loc.translate(inKey);
    }
    else  {
      message = Loc.translate(inKey, inArguments);
    }
    return message;
  }

  //Creates an alert
  private static BG_TAlertDialog createAlertDialog(Window inWindow)  {
    // Any window that is not a JDialog is cast to JFrame. A null window passes through as a null
    // owner. A plain Frame, Dialog or other Window throws ClassCastException here, and the calling
    // method then returns its default result without showing anything.
    BG_TAlertDialog dialog = null;
    if(inWindow instanceof JDialog)  {
      dialog = new BG_TAlertDialog((JDialog) inWindow);
    }
    else {
      dialog = new BG_TAlertDialog((JFrame) inWindow);
    }
    return dialog;
  }
  
  /**
   * Keeps a reference to the caller's args array and reads it only when run later on the event
   * dispatch thread.
   */
  private static class TDetachedMsg 
    implements Runnable
  {
    private int iLvl;
    private Component iC;
    private String iKey;
    private Object[] iArgs;

    TDetachedMsg(int lvl, Component c, String key, Object[] args) 
    {
      iLvl = lvl;
      iC = c;
      iKey = key;
      iArgs = args;
    }

    public void run()
    {
      message(iC, iLvl, null, iKey, iArgs);
    }
  }
  
  private static void SetActiveMsgPar(Window w) {
    sActiveMsgPar = w;
  }
  
  // To be called AFTER focus is gained, as it queries for a modal dialog
  public static void ActiveToFront() {
    // sActiveMsgPar is non-null only between a Msg call resolving its parent and that call's
    // finally block.
    Window par = sActiveMsgPar;
    if(par!=null) {
      System.out.println("Trying active to front ... ");
      Dialog dlg = FindModal(par);
      if(dlg!=null) {
        System.out.println("Active detected modal " + dlg.getTitle());
        dlg.toFront();
      }
    }
  }
  
  // search for a (nested) modal dialog with this as a parent window
  private static Dialog FindModal(Window win) {
    Dialog retval = null;
    
    Window[] wins = win.getOwnedWindows();
    for(int i=0; ((retval==null) && (i<wins.length)); i++)
      if((wins[i] instanceof Dialog) && ((Dialog)wins[i]).isModal())
        retval = (Dialog)wins[i];
    if(retval==null)
      for(int i=0; ((retval==null) && (i<wins.length)); i++)
        retval = FindModal(wins[i]);
    
    return retval;
  } 
  
  /**
   * Supplies a fallback parent window. An exception from it is printed and the dialog continues
   * with no parent.
   */
  public interface IActiveWindowMgr
  {
    Window GetActiveWindow();
  }
}
