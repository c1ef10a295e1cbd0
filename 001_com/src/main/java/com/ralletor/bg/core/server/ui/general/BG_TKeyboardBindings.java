package com.ralletor.bg.core.server.ui.general;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.KeyStroke;

/** This class registers user key bindings to some actions and handles them.
 *  The advantage to other key listeners is that the modifiers can be bound too,
 *  so there is no risk of another pressed modifier and no need to check them individually.
 *  Note that reserved keys like TAB, cannot be bound correctly
 *
 *   // define UI state
 *   JFrame frame = new JFrame();
 *   frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
 *
 *   JLabel label = new JLabel("Unactive");
 *   Container content = frame.getContentPane();
 *
 *   content.add(label);
 *
 *   BG_TKeyboardBindings binding = new BG_TKeyboardBindings(frame.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW),
 *   														frame.getRootPane().getActionMap());
 *
 *   binding.put(KeyEvent.VK_ALT, KeyEvent.ALT_DOWN_MASK,
 *               new AbstractAction()
 *               {
 *                 public void actionPerformed(ActionEvent inE) { label.setText("Active"); }
 *               },
 *               new AbstractAction()
 *               {
 *                 public void actionPerformed(ActionEvent inE) { label.setText("Unactive"); }
 *               });
 *   frame.pack();
 *   frame.setLocationRelativeTo(null);
 *   frame.setVisible(true);
 */
public class BG_TKeyboardBindings
{
  /**
   * Old-style masks 1 | 2 | 4 | 8 | 32 = 47. Comparing only these bits keeps any other bits of the
   * event modifiers out of the match.
   */
  static private final int ALL_MODIFIERS_MASK = KeyEvent.SHIFT_MASK |
                                                KeyEvent.CTRL_MASK |
                                                KeyEvent.META_MASK |
                                                KeyEvent.ALT_MASK |
                                                KeyEvent.ALT_GRAPH_MASK;
  /**
   * Keyed by key code and modifiers exactly as passed, so there is at most one binding per
   * combination.
   */
  private HashMap<KeyState, KeyBinding> mBindings;
  private InputMap  mInputMap;
  private ActionMap mActionMap;

  /** initializes sample usage by registering alt-key bindings to a label component */
  static public void main(String[] inArguments)
  {
    final JFrame  frame   = new JFrame();
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

    final JLabel  label   = new JLabel("Unactive");
    Container content = frame.getContentPane();

    content.add(label);

    // WHEN_IN_FOCUSED_WINDOW makes the bindings fire whichever component of the window has the
    // focus.
    BG_TKeyboardBindings binding = new BG_TKeyboardBindings(frame.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW),
    													      frame.getRootPane().getActionMap());

    // ALT is bound together with ALT_DOWN_MASK because a press of ALT already carries its own down
    // bit.
    binding.put(KeyEvent.VK_ALT, KeyEvent.ALT_DOWN_MASK,
                new AbstractAction()
                {
                  public void actionPerformed(ActionEvent inE) { label.setText("Active"); }
                },
                new AbstractAction()
                {
                  public void actionPerformed(ActionEvent inE) { label.setText("Unactive"); }
                });
    frame.pack();
    frame.setLocationRelativeTo(null);
    frame.setVisible(true);
  }

  /** initializes the bindings with the given input map and action map
   */
  public BG_TKeyboardBindings(InputMap inInputMap, ActionMap inActionMap)
  {
    mBindings  = new HashMap<KeyState, KeyBinding>();
    // The given maps are written directly, so bindings appear in and disappear from the caller's
    // maps.
    mInputMap  = inInputMap;
    mActionMap = inActionMap;
  }

  /** put(int, int, Action, Action) inserts the binding between the given key combination and the actions
   *  @param inKeyCode key code e.g KeyEvent.VK_ALT
   *  @param inModifiers key state mask. Use KeyStroke modifier define like KeyEvent.CTRL_DOWN_MASK
   *  @param inActivateAction action which is launched by the given pressed keys
   *  @param inDeactivateAction action which is launched by releasing the given keys
   */
  public void put(int    inKeyCode,
                  int    inModifiers,
                  Action inActivateAction,
                  Action inDeactivateAction)
  {
    KeyState   keyState = new KeyState(inKeyCode, inModifiers);
    KeyBinding keyBinding;

    // An existing binding for the same combination is unregistered first. Otherwise its handlers
    // would stay in the shared adapters and keep firing next to the new ones.
    keyBinding = mBindings.get(keyState);
    if (keyBinding != null)
    {
      keyBinding.reset();
    }
    keyBinding = new KeyBinding();
    keyBinding.put(inKeyCode, inModifiers, inActivateAction, inDeactivateAction);
    mBindings.put(keyState, keyBinding);
  }

  /** remove(int, int) removes the binding between the given key combination and the actions
   *  @param inKeyCode key code e.g KeyEvent.VK_ALT
   *  @param inModifiers key state mask. Use KeyStroke modifier define like KeyEvent.CTRL_DOWN_MASK
   */
  public void remove(int    inKeyCode,
                     int    inModifiers)
  {
    KeyState   keyState = new KeyState(inKeyCode, inModifiers);
    KeyBinding keyBinding;

    keyBinding = mBindings.get(keyState);
    if (keyBinding != null)
    {
      keyBinding.reset();
      mBindings.remove(keyState);
    }
  }

  /** KeyState is a helper class to encapsulate an integer hash for the given allowed key states
   */
  private class KeyState
  {
    private int mKeyCode;
    private int mModifiers;

    /** initializes the instance with the given state
     */
    public KeyState(int inKeyCode, int inModifiers)
    {
      mKeyCode   = inKeyCode;
      mModifiers = inModifiers;
    }

    /** implementation of the hash method combining keycode and modifiers
     */
    public int hashCode()
    {
      int result = 17;

      // For example, VK_ALT (18) with ALT_DOWN_MASK (512) gives (17 * 37 + 18) * 37 + 512 = 24451.
      result = 37 * result + mKeyCode;
      result = 37 * result + mModifiers;

      return result;
    }

    /** implemetation of the equals. A state is equal if keycode and modifiers are the same
     */
    public boolean equals(Object inOther)
    {
      if (inOther instanceof KeyState)
      {
        KeyState other = (KeyState)inOther;

        // Modifiers are compared as given, so ALT_MASK and ALT_DOWN_MASK for the same key are
        // different states.
        return (mKeyCode == other.mKeyCode) && (mModifiers == other.mModifiers);
      }
      return false;
    }
  }

  /** KeyBinding represent one single key binding created by the user. It hadles the correct
   *  bindings to the manger classes inputmap and actionmap
   */
  private class KeyBinding
  {
    int             mKeyCode;
    boolean         mKeyCodeIsModifier;
    int             mKeyCodeModifier;
    int             mKeyStrokeModifiers;
    Action          mPressAction;
    Action          mReleaseAction;
    ModifierReleaseAction   mModifierReleaseAction;
    ModifierPressAction     mModifierPressAction;
    KeyCodePressedAction    mKeyCodePressAction;
    KeyCodeReleasedAction   mKeyCodeReleasedAction;
    boolean         mKeyCodePressed;
    boolean         mModifiersPressed;
    int             mModifiers;     // is saved on use time cause the modifiers inside of an keystroke
                                   // are shifted 6 bits to the left of the event modifiers

    /** put(int, int, Action, Action) inserts the binding between the given key combination and the actions
     *  @param inKeyCode key code e.g KeyEvent.VK_ALT
     *  @param inModifiers key state mask. Use KeyStroke modifier define like KeyEvent.CTRL_DOWN_MASK
     *  @param inPressAction action which is launched by the given pressed keys
     *  @param inReleaseAction action which is launched by releasing the given keys
     */
    public void put(int inKeyCode, int inModifiers, Action inPressAction, Action inReleaseAction)
    {
      mKeyCode = inKeyCode;
      // a key code which is itself a modifier also shows up in the event modifiers
      if (inKeyCode == KeyEvent.VK_SHIFT)
      {
        // Old-style mask of the key code itself, used to clear its bit when that key is released.
        mKeyCodeModifier   = KeyEvent.SHIFT_MASK;
        mKeyCodeIsModifier = true;
      }
      else if (inKeyCode == KeyEvent.VK_CONTROL)
      {
        mKeyCodeModifier   = KeyEvent.CTRL_MASK;
        mKeyCodeIsModifier = true;
      }
      else if (inKeyCode == KeyEvent.VK_ALT)
      {
        mKeyCodeModifier   = KeyEvent.ALT_MASK;
        mKeyCodeIsModifier = true;
      }
      else if (inKeyCode == KeyEvent.VK_META)
      {
        mKeyCodeModifier   = KeyEvent.META_MASK;
        mKeyCodeIsModifier = true;
      }
      else
      {
        mKeyCodeModifier   = 0;
        mKeyCodeIsModifier = false;
      }
      mKeyStrokeModifiers       = inModifiers;
      mPressAction              = inPressAction;
      mReleaseAction            = inReleaseAction;
      // Each binding gets new handler instances. Removal finds them by identity, so reset must run
      // on the same KeyBinding that registered them.
      mModifierReleaseAction    = new ModifierReleaseAction();
      mModifierPressAction      = new ModifierPressAction();
      mKeyCodePressAction       = new KeyCodePressedAction();
      mKeyCodeReleasedAction    = new KeyCodeReleasedAction();
      mKeyCodePressed           = false;
      mModifiersPressed         = (inModifiers == 0);
      // Converts the binding's extended down masks into the older masks that
      // ActionEvent.getModifiers() reports, because every handler compares against those. Shift,
      // ctrl, meta and alt sit exactly 6 bits higher. For example, ALT_DOWN_MASK 512 >> 6 = 8 =
      // ALT_MASK, and CTRL_DOWN_MASK | ALT_DOWN_MASK = 640 becomes 10. Alt graph does not follow
      // that rule (8192 >> 6 is 128, not ALT_GRAPH_MASK 32), so it is masked out of the shift and
      // mapped on its own.
      mModifiers                = ((mKeyStrokeModifiers & ~KeyEvent.ALT_GRAPH_DOWN_MASK) >> 6)
                                | ((mKeyStrokeModifiers & KeyEvent.ALT_GRAPH_DOWN_MASK) != 0 ? KeyEvent.ALT_GRAPH_MASK : 0);
      addKeyCodePressActions();
      addKeyCodeReleaseActions();
      addModifierPressActions();
      addModifierReleaseActions();
    }

    /** implements the logic to remove a binding from the manager classes
     */
    public void reset()
    {
      // Each remove step skips strokes whose adapter is already gone, so a stroke without entries
      // is left as it is.
      removeKeyCodePressActions();
      removeKeyCodeReleaseActions();
      removeModifierPressActions();
      removeModifierReleaseActions();
    }

    /** registers the given action for the given keystroke in the inputmap and actionmap manager class
     */
    private void add(KeyStroke inKeyStroke, Action inAction)
    {
      add(inKeyStroke, inAction, true);
    }

    /** registers the given action for the given keystroke; deactivating actions run before the activating ones
     */
    private void add(KeyStroke inKeyStroke, Action inAction, boolean inActivate)
    {
      // The stroke text is the action map key, so every binding on the same maps that uses an
      // identical stroke shares one ActionAdapter.
      mInputMap.put(inKeyStroke, inKeyStroke.toString());
      // Anything stored in the action map under a stroke's text must be an ActionAdapter,
      // otherwise this cast throws ClassCastException.
      ActionAdapter actionAdapter = (ActionAdapter)mActionMap.get(inKeyStroke.toString());

      if (actionAdapter == null)
      {
        actionAdapter = new ActionAdapter();
        mActionMap.put(inKeyStroke.toString(), actionAdapter);
      }
      actionAdapter.add(inAction, inActivate);
    }

    /** removes the given action from the actionmap manager class
     */
    private void remove(KeyStroke inKeyStroke, Action inAction)
    {
      ActionAdapter actionAdapter = (ActionAdapter)mActionMap.get(inKeyStroke.toString());

      if (actionAdapter != null)
      {
        actionAdapter.remove(inAction);
        if (actionAdapter.size() == 0)
        {
          // Only the action map entry is dropped, and only once no action of any binding remains
          // under the stroke.
          mActionMap.remove(inKeyStroke.toString());
        }
      }
    }

    /** adds the given keycode to its using model
     */
    private void addKeyCodePressActions()
    {
      add(KeyStroke.getKeyStroke(mKeyCode, 0, false), mKeyCodePressAction);

      // Steps of 64 from 64 to 960 give the 15 non-empty combinations of the SHIFT (64), CTRL
      // (128), META (256) and ALT (512) down masks. Together with the stroke at 0, the key code
      // reaches the handler whichever of these modifiers is held, and the handler decides by
      // comparing modifiers.
      for (int modifier = 64; modifier < 64 * 16; modifier += 64)
      {
        add(KeyStroke.getKeyStroke(mKeyCode, modifier, false), mKeyCodePressAction);
      }
    }

    /** removes the given keycode to its using model
     */
    private void removeKeyCodePressActions()
    {
      remove(KeyStroke.getKeyStroke(mKeyCode, 0, false), mKeyCodePressAction);
      for (int modifier = 64; modifier < 64 * 16; modifier += 64)
      {
        remove(KeyStroke.getKeyStroke(mKeyCode, modifier, false), mKeyCodePressAction);
      }
    }

    /** adds the given keycode to the keycode release model
     */
    private void addKeyCodeReleaseActions()
    {
      add(KeyStroke.getKeyStroke(mKeyCode, 0, true), mKeyCodeReleasedAction);

      for (int modifier = 64; modifier < 64 * 16; modifier += 64)
      {
        add(KeyStroke.getKeyStroke(mKeyCode, modifier, true), mKeyCodeReleasedAction);
      }
    }

    /** removes the given keycode to its using model
     */
    private void removeKeyCodeReleaseActions()
    {
      remove(KeyStroke.getKeyStroke(mKeyCode, 0, true), mKeyCodeReleasedAction);

      for (int modifier = 64; modifier < 64 * 16; modifier += 64)
      {
        remove(KeyStroke.getKeyStroke(mKeyCode, modifier, true), mKeyCodeReleasedAction);
      }
    }

    /** adds the given modifiers to the release model
     */
    private void addModifierReleaseActions()
    {
      if ((mKeyStrokeModifiers &  KeyEvent.SHIFT_DOWN_MASK) == 0)
      {
        // Releasing a modifier outside the binding while the bound ones stay held arrives with
        // exactly the binding modifiers, and the handler then starts the press action again.
        KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_SHIFT, mKeyStrokeModifiers, true);
        add(keyStroke, mModifierReleaseAction);
      }
      if ((mKeyStrokeModifiers &  KeyEvent.CTRL_DOWN_MASK) == 0)
      {
        KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_CONTROL, mKeyStrokeModifiers, true);
        add(keyStroke, mModifierReleaseAction);
      }
      if ((mKeyStrokeModifiers &  KeyEvent.META_DOWN_MASK) == 0)
      {
        KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_META, mKeyStrokeModifiers, true);
        add(keyStroke, mModifierReleaseAction);
      }
      if ((mKeyStrokeModifiers &  KeyEvent.ALT_DOWN_MASK) == 0)
      {
        KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ALT, mKeyStrokeModifiers, true);
        add(keyStroke, mModifierReleaseAction);
      }
      if ((mKeyStrokeModifiers &  KeyEvent.ALT_GRAPH_DOWN_MASK) == 0)
      {
        KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ALT_GRAPH, mKeyStrokeModifiers, true);
        add(keyStroke, mModifierReleaseAction);
      }
      putBoundModifierReleaseActions(true);
    }

    /** removes the given modifiers from the modifier release model
     */
    private void removeModifierReleaseActions()
    {
      if ((mKeyStrokeModifiers & KeyEvent.SHIFT_DOWN_MASK) == 0)
      {
        KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_SHIFT, mKeyStrokeModifiers, true);
        remove(keyStroke, mModifierReleaseAction);
      }
      if ((mKeyStrokeModifiers & KeyEvent.CTRL_DOWN_MASK) == 0)
      {
        KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_CONTROL, mKeyStrokeModifiers, true);
        remove(keyStroke, mModifierReleaseAction);
      }
      if ((mKeyStrokeModifiers & KeyEvent.META_DOWN_MASK) == 0)
      {
        KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_META, mKeyStrokeModifiers, true);
        remove(keyStroke, mModifierReleaseAction);
      }
      if ((mKeyStrokeModifiers & KeyEvent.ALT_DOWN_MASK) == 0)
      {
        KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ALT, mKeyStrokeModifiers, true);
        remove(keyStroke, mModifierReleaseAction);
      }
      if ((mKeyStrokeModifiers & KeyEvent.ALT_GRAPH_DOWN_MASK) == 0)
      {
        KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ALT_GRAPH, mKeyStrokeModifiers, true);
        remove(keyStroke, mModifierReleaseAction);
      }
      putBoundModifierReleaseActions(false);
    }

    /** adds or removes the release actions of the modifiers which are part of the binding
     */
    private void putBoundModifierReleaseActions(boolean inAdd)
    {
      int[] keyCodes = { KeyEvent.VK_SHIFT, KeyEvent.VK_CONTROL, KeyEvent.VK_META, KeyEvent.VK_ALT, KeyEvent.VK_ALT_GRAPH };
      int[] masks    = { KeyEvent.SHIFT_DOWN_MASK, KeyEvent.CTRL_DOWN_MASK, KeyEvent.META_DOWN_MASK,
                         KeyEvent.ALT_DOWN_MASK, KeyEvent.ALT_GRAPH_DOWN_MASK };

      for (int i = 0; i < keyCodes.length; i++)
      {
        if ((mKeyStrokeModifiers & masks[i]) != 0)
        {
          // On release the event no longer carries the released modifier, so the stroke is keyed
          // with that mask cleared. For CTRL+ALT, releasing ALT arrives as VK_ALT released with
          // CTRL_DOWN_MASK only.
          KeyStroke keyStroke = KeyStroke.getKeyStroke(keyCodes[i], mKeyStrokeModifiers & ~masks[i], true);
          if (inAdd)
          {
            // Registered as deactivating, so when another binding listens on the same stroke, this
            // binding ends before the other starts. Releasing ALT out of CTRL+ALT is the same
            // stroke that a CTRL-only binding registers as the activating release of an extra
            // modifier.
            add(keyStroke, mModifierReleaseAction, false);
          }
          else
          {
            remove(keyStroke, mModifierReleaseAction);
          }
        }
      }
    }

    /** adds the modifier pressed actions
     */
    private void addModifierPressActions()
    {
      if ((mKeyStrokeModifiers & KeyEvent.SHIFT_DOWN_MASK) == 0)
      {
        // Pressing a modifier outside the binding arrives with its own bit added. Registering that
        // stroke lets the handler end the binding when an extra modifier joins.
        KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_SHIFT, mKeyStrokeModifiers | KeyEvent.SHIFT_DOWN_MASK, false);
        add(keyStroke, mModifierPressAction);
      }
      if ((mKeyStrokeModifiers & KeyEvent.CTRL_DOWN_MASK) == 0)
      {
        KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_CONTROL, mKeyStrokeModifiers | KeyEvent.CTRL_DOWN_MASK, false);
        add(keyStroke, mModifierPressAction);
      }
      if ((mKeyStrokeModifiers & KeyEvent.META_DOWN_MASK) == 0)
      {
        KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_META, mKeyStrokeModifiers | KeyEvent.META_DOWN_MASK, false);
        add(keyStroke, mModifierPressAction);
      }
      if ((mKeyStrokeModifiers & KeyEvent.ALT_DOWN_MASK) == 0)
      {
        KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ALT, mKeyStrokeModifiers | KeyEvent.ALT_DOWN_MASK, false);
        add(keyStroke, mModifierPressAction);
      }
      if ((mKeyStrokeModifiers & KeyEvent.ALT_GRAPH_DOWN_MASK) == 0)
      {
        KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ALT_GRAPH, mKeyStrokeModifiers | KeyEvent.ALT_GRAPH_DOWN_MASK, false);
        add(keyStroke, mModifierPressAction);
      }
      if ((mKeyStrokeModifiers & KeyEvent.SHIFT_DOWN_MASK) == KeyEvent.SHIFT_DOWN_MASK)
      {
        // Pressing a modifier that belongs to the binding arrives with the full binding mask only
        // when the other bound modifiers are already held. Pressing the last missing one while the
        // key code is held therefore starts the binding.
        KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_SHIFT, mKeyStrokeModifiers, false);
        add(keyStroke, mModifierPressAction);
      }
      if ((mKeyStrokeModifiers & KeyEvent.CTRL_DOWN_MASK) == KeyEvent.CTRL_DOWN_MASK)
      {
        KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_CONTROL, mKeyStrokeModifiers, false);
        add(keyStroke, mModifierPressAction);
      }
      if ((mKeyStrokeModifiers & KeyEvent.META_DOWN_MASK) == KeyEvent.META_DOWN_MASK)
      {
        KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_META, mKeyStrokeModifiers, false);
        add(keyStroke, mModifierPressAction);
      }
      if ((mKeyStrokeModifiers & KeyEvent.ALT_DOWN_MASK) == KeyEvent.ALT_DOWN_MASK)
      {
        KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ALT, mKeyStrokeModifiers, false);
        add(keyStroke, mModifierPressAction);
      }
      if ((mKeyStrokeModifiers & KeyEvent.ALT_GRAPH_DOWN_MASK) == KeyEvent.ALT_GRAPH_DOWN_MASK)
      {
        KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ALT_GRAPH, mKeyStrokeModifiers, false);
        add(keyStroke, mModifierPressAction);
      }
    }

    /** removes the modifier pressed actions
     */
    private void removeModifierPressActions()
    {
      if ((mKeyStrokeModifiers & KeyEvent.SHIFT_DOWN_MASK) == 0)
      {
        KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_SHIFT, mKeyStrokeModifiers, false);
        remove(keyStroke, mModifierPressAction);
      }
      if ((mKeyStrokeModifiers & KeyEvent.CTRL_DOWN_MASK) == 0)
      {
        KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_CONTROL, mKeyStrokeModifiers, false);
        remove(keyStroke, mModifierPressAction);
      }
      if ((mKeyStrokeModifiers & KeyEvent.META_DOWN_MASK) == 0)
      {
        KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_META, mKeyStrokeModifiers, false);
        remove(keyStroke, mModifierPressAction);
      }
      if ((mKeyStrokeModifiers & KeyEvent.ALT_DOWN_MASK) == 0)
      {
        KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ALT, mKeyStrokeModifiers, false);
        remove(keyStroke, mModifierPressAction);
      }
      if ((mKeyStrokeModifiers & KeyEvent.ALT_GRAPH_DOWN_MASK) == 0)
      {
        KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ALT_GRAPH, mKeyStrokeModifiers, false);
        remove(keyStroke, mModifierPressAction);
      }
    }

    /** is notified, if the user presses the keycode which should trigger the action
     */
    private class KeyCodePressedAction extends AbstractAction
    {
      public void actionPerformed(ActionEvent inE)
      {
        // on issign out may happen that mKeyCodePressed is true, so the action is not launched
        // keycode released should release the lock
        if (mKeyCodePressed && (inE.getModifiers() & ALL_MODIFIERS_MASK) != mModifiers)
        {
          mReleaseAction.actionPerformed(inE);
        }
        mKeyCodePressed = true;
        // Runs on every press event with matching modifiers, so a held key that repeats its press
        // events triggers the press action repeatedly.
        if ((inE.getModifiers() & ALL_MODIFIERS_MASK) == mModifiers)
        {
          mPressAction.actionPerformed(inE);
        }
      }
    }

    /** is launched by the release events of the keys e.g ALT + HT the HT is the one which is listened.
     * if the user first presses HT and then ALT and releases ALT before HT hen the key action should
     * be canceld and this action is launched
     */
    private class KeyCodeReleasedAction extends AbstractAction
    {
      public void actionPerformed(ActionEvent inE)
      {
        if (mKeyCodeIsModifier)
        {
          // Releasing a modifier key clears its own bit in the event, so the expected modifiers
          // drop mKeyCodeModifier. For VK_ALT bound with ALT_DOWN_MASK, mModifiers is 8, the
          // release arrives with 0, and 8 & ~8 = 0 matches.
          if ((inE.getModifiers() & ALL_MODIFIERS_MASK) == (mModifiers & ~mKeyCodeModifier))
          {
            mReleaseAction.actionPerformed(inE);
          }
        }
        else if ((inE.getModifiers() & ALL_MODIFIERS_MASK) == mModifiers)
        {
          mReleaseAction.actionPerformed(inE);
        }
        // Cleared on every release of the key code, matching or not, so later modifier events
        // trigger neither action.
        mKeyCodePressed = false;
      }
    }

    /** called on pressed ALT-modifier. if the user pressed HT and then ALT the ressed action should be launched
     *  if the user pressed HT then CTRL+ALT then the release action should be called
     */
    private class ModifierPressAction extends AbstractAction
    {
      public void actionPerformed(ActionEvent inE)
      {
        // Modifier changes only matter while the key code is held. The press or release action
        // then follows whether the new modifier set matches the binding exactly.
        if (mKeyCodePressed)
        {
          if ((inE.getModifiers() & ALL_MODIFIERS_MASK) == mModifiers)
          {
            mPressAction.actionPerformed(inE);
          }
          else
          {
            mReleaseAction.actionPerformed(inE);
          }
        }
      }
    }

    /** called from the ALT release event. see ModifierPressAction for an impression
     *  why it is needed.
     */
    private class ModifierReleaseAction extends AbstractAction
    {
      public void actionPerformed(ActionEvent inE)
      {
        if (mKeyCodePressed)
        {
          if ((inE.getModifiers() & ALL_MODIFIERS_MASK) == mModifiers)
          {
            mPressAction.actionPerformed(inE);
          }
          else
          {
            mReleaseAction.actionPerformed(inE);
          }
        }
      }
    }

    /** helper class to aggregate all key action to one special key stroke action
     */
    private class ActionAdapter extends AbstractAction
    {
      private ArrayList<Action> mActivateActions;
      private ArrayList<Action> mDeactivateActions;

      /** inits sublists
       */
      public ActionAdapter()
      {
        super();
        mActivateActions   = new ArrayList<Action>();
        mDeactivateActions = new ArrayList<Action>();
      }

      /** add(Action, boolean) adds an action to the deactivate or activate list to handle
       *  it when the actionPerformed hook is called
       */
      public void add(Action inAction, boolean inActivate)
      {
        if (inActivate)
        {
          mActivateActions.add(inAction);
        }
        else
        {
          mDeactivateActions.add(inAction);
        }
      }

      /** remove(Action) removes an action from the deactive and activate list
       */
      public void remove(Action inAction)
      {
        // Removes one occurrence from each list, so an action added twice is still present after a
        // single removal.
        mActivateActions.remove(inAction);
        mDeactivateActions.remove(inAction);
      }

      /** returns the size of the encoded actions
       */
      public int size()
      {
        return mActivateActions.size() + mDeactivateActions.size();
      }

      /** hook to launch the contained actions
       */
      public void actionPerformed(ActionEvent inE)
      {
        // Deactivating actions run before activating ones, and disabled actions are skipped.
        for (Action action : mDeactivateActions)
        {
          if (action.isEnabled())
          {
            action.actionPerformed(inE);
          }
        }
        for (Action action : mActivateActions)
        {
          if (action.isEnabled())
          {
            action.actionPerformed(inE);
          }
        }
      }
    }
  }
}
