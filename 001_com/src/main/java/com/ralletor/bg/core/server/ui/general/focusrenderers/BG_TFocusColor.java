package com.ralletor.bg.core.server.ui.general.focusrenderers;

import com.ralletor.bg.core.server.ui.general.BG_TSystem;

import java.awt.Color;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 *  Utility functions for setting the background color based
 *  upon if the component has focus.
 *  This is currently used when focus goes from say a List to a Button.
 *
 */
public class BG_TFocusColor
{
	/**
	 * Returns the foreground color for the table when not in focus.
	 */
	public static Color getInactiveSelectionForeground()
	{
		/**
		 * On Mac OS X the table has white text on gray background when unfocused,
		 * therefore we set the foreground color to the normal foreground color 
		 * instead of white, since otherwise it would be invisible on a light
		 * background.
		 * On Windows instead the color is default (black).
		 */
		if (BG_TSystem.MAC_OS_X)
		  return UIManager.getColor("Table.foreground");
		else
			return UIManager.getColor("Panel.foreground");
	}
	
	/**
	 * Returns the background color for the table when not in focus.
	 */
	public static Color getInactiveSelectionBackground()
	{
		// These are look-and-feel keys; UIManager.getColor returns null when a key is not defined.
		if (BG_TSystem.MAC_OS_X)
			return UIManager.getColor("TextComponent.selectionBackgroundInactive");
		else
			/**
			 * On Windows, unfortunately, a default background color is being used.
			 */
			return UIManager.getColor("Panel.background");
	}
	
	/**
	 * Returns a lighter gray variant of the given color, or null for null.
	 */
	public static Color getFocusLostColor(Color inOldCol)
	{
		if (inOldCol == null)
			return null;
		
		int Red = inOldCol.getRed();
		int Green = inOldCol.getGreen();
		int Blue = inOldCol.getBlue();
	
    final int Step = 50;
    
		Red += Step;
		Green += Step;
		Blue += Step;
		if (Red > 255)
			Red = 255;
		if (Green > 255)
			Green = 255;
		if (Blue > 255)
			Blue = 255;
	
		int MinCol = Math.min(Red,Green);
		MinCol = Math.min(MinCol,Blue);
		int MaxCol = Math.max(Red,Green);
		MaxCol = Math.max(MaxCol,Blue);
	
		// Lighten each channel by Step, clamp to 255, then take the midpoint of min and max as a
		// gray. Example: (100,150,200) becomes (150,200,250), giving gray 200; white becomes 255,
		// capped to 230.
		int AvgCol = MinCol + ((MaxCol-MinCol)/ 2);
		if (AvgCol > 230)
			AvgCol = 230;
	
		return new Color (AvgCol, AvgCol, AvgCol);
	}
	
	/**
	 * Returns true if the component has focus, or if it is still the permanent
	 * focus owner of the active window.
	 */
	public static boolean isActive(JComponent inComponent)
	{
	  /**
	   * First of all, if we have the focus, then we are active.
	   */
		if (inComponent.hasFocus())
		  return true;
	  
	  KeyboardFocusManager Manager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
	
	  /**
	   * Possibly focus has been moved outside the application.
	   */
	  Window ActiveWindow = Manager.getActiveWindow();
	  // No active window means focus is in another application, so no table here is active.
	  if (ActiveWindow == null)
	    return false;
	  
	  /**
	   * The window ancestor of the component must be equal to the active window in order
	   * to be active.
	   */
	  Window Win = SwingUtilities.getWindowAncestor(inComponent);
	  // Also false when the component is in no window, since getWindowAncestor then returns null.
	  if (Win != ActiveWindow)
	    return false;
	  
	  /**
	   * If there is no focus owner, or the focus owner is a Window itself,
	   * the component is not considered active.
	   */
		Component FocusedComponent = Manager.getFocusOwner();
		if (FocusedComponent == null || (FocusedComponent instanceof Window))
		  return false;
	
	  /**
	   * Otherwise, it is active if the component is the current permanent focus owner.
	   */
		Component PermanentFocusedComponent = Manager.getPermanentFocusOwner();
		// The permanent focus owner does not change during temporary focus changes such as an open
		// popup, so the table stays active then.
		if (inComponent == PermanentFocusedComponent)
			return true;
	  else
	    /**
	     * Else, the current component has not been focused and is therefore not active.
	     */
		  return false;
	}
}
