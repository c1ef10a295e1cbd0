/*
 * Supplies the colours, borders, paints, icons and Swing UI delegates that style the application's
 * bars, titles, selection highlights, buttons and sidebar trees. Each factory picks a Windows 7
 * styled variant when WINDOWS_7 is true and a look-and-feel based variant otherwise. A static
 * initialiser fills a name-to-colour table once at class load. On the non-Windows 7 path each
 * table colour is first shifted toward the current panel background by getThemeAwareColor. The
 * public create methods read that table and the flag and build a new object on each call.
 * OutlookBarUI turns a JTree into a full-width row list whose selection and hover backgrounds are
 * painted before the normal node painting, with a mouse handler feeding it the hovered row.
 */
package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TFocusColor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.HashMap;

import javax.accessibility.Accessible;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.ButtonUI;
import javax.swing.plaf.TreeUI;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.tree.AbstractLayoutCache;
import javax.swing.tree.TreePath;

/**
 * Holds only static state and factories. Both platform flags are static finals computed once when
 * the class is initialised, so a look-and-feel or theme change made later does not change which
 * variant the factories return. Java runs static initialisers in textual order, so the flags, and
 * with them isClassic, are evaluated before the colour table and the static block below, which can
 * already read WINDOWS_7.
 */
public class BG_TTheme {

   /**
    * Set to true when the system reports Windows 7 and a non-classic theme is active
    */
   public static final boolean WINDOWS_7 = BG_TSystem.WINDOWS_7 && !isClassic();

   /**
    * Set to true when the system reports Windows 8 and a non-classic theme is active
    */
   public static final boolean WINDOWS_8 = BG_TSystem.WINDOWS_8 && !isClassic();

   /**
    * Colour table keyed by role name, filled once in the static block. Only the Windows 7 branch
    * adds the BottomBarBorder keys, and only the Windows 7 path of createBottomBarBorder reads
    * them.
    */
   private static HashMap<String, Color>  sColorDB = new HashMap<String, Color>();
   /**
    * Reference colour that the fixed RGB values in the static block were chosen against;
    * getThemeAwareColor measures each input relative to it. Assigned only on the non-Windows 7
    * path.
    */
   private static Color                   sColorPickedBaseColor;
   /**
    * Panel background of the installed look and feel, the target that chosen colours are shifted
    * toward. Assigned only on the non-Windows 7 path, before any getThemeAwareColor call.
    */
   private static Color                   sThemeBaseColor;
   /**
    * Selects the interpolating mode of getThemeAwareColor over the plain offset mode. Its
    * initialiser sits above the static block, so it already holds true when the block calls
    * getThemeAwareColor.
    */
   private static boolean                 sAlphaBlending = true;

   static {
      if (WINDOWS_7) {
         sColorDB.put("BarBorder.outer", new Color(160, 175, 195));   //$NON-NLS-1$
         sColorDB.put("BarBorder.center", new Color(205, 218, 234));  //$NON-NLS-1$
         sColorDB.put("BarBorder.inner", new Color(228, 239, 251));   //$NON-NLS-1$

         sColorDB.put("BottomBarGradient.color1", new Color(241, 245, 251));   //$NON-NLS-1$
         sColorDB.put("BottomBarGradient.color2", Color.WHITE);                //$NON-NLS-1$

         sColorDB.put("BottomBarBorder.outer", new Color(204, 217, 234));      //$NON-NLS-1$
         sColorDB.put("BottomBarBorder.center", new Color(217, 227, 240));     //$NON-NLS-1$
         sColorDB.put("BottomBarBorder.inner", new Color(232, 238, 247));      //$NON-NLS-1$

         sColorDB.put("ToolbarTopGradient.color1", new Color(253, 254, 255));    //$NON-NLS-1$
         sColorDB.put("ToolbarTopGradient.color2", new Color(230, 240, 250));    //$NON-NLS-1$
         sColorDB.put("ToolbarBottomGradient.color1", new Color(220, 230, 244)); //$NON-NLS-1$
         sColorDB.put("ToolbarBottomGradient.color2", new Color(221, 233, 247)); //$NON-NLS-1$

         sColorDB.put("TitleBorder.underline", new Color(214, 229, 245)); //$NON-NLS-1$
         sColorDB.put("ZeroWidthDividerBorder", new Color(214, 229, 245)); //$NON-NLS-1$
      } else {
         // Both base colours must be assigned before the first getThemeAwareColor call below,
         // because that method reads their channels.
         sThemeBaseColor = UIManager.getColor("Panel.background"); //$NON-NLS-1$
         sColorPickedBaseColor = new Color(232, 232, 232);

         sColorDB.put("BarBorder.outer", getThemeAwareColor(new Color(173, 173, 173)));   //$NON-NLS-1$
         sColorDB.put("BarBorder.center", getThemeAwareColor(new Color(216, 216, 216)));  //$NON-NLS-1$
         sColorDB.put("BarBorder.inner", getThemeAwareColor(new Color(237, 237, 237)));   //$NON-NLS-1$

         sColorDB.put("BottomBarGradient.color1", getThemeAwareColor(new Color(232, 232, 232))); //$NON-NLS-1$
         sColorDB.put("BottomBarGradient.color2", getThemeAwareColor(new Color(254, 254, 254))); //$NON-NLS-1$

         sColorDB.put("ToolbarTopGradient.color1", getThemeAwareColor(new Color(254, 254, 254))); //$NON-NLS-1$
         sColorDB.put("ToolbarTopGradient.color2", getThemeAwareColor(new Color(239, 239, 239))); //$NON-NLS-1$
         sColorDB.put("ToolbarBottomGradient.color1", getThemeAwareColor(new Color(229, 229, 229))); //$NON-NLS-1$
         sColorDB.put("ToolbarBottomGradient.color2", getThemeAwareColor(new Color(232, 232, 232))); //$NON-NLS-1$

         sColorDB.put("TitleBorder.underline", getThemeAwareColor(new Color(206, 206, 206)));  //$NON-NLS-1$
         // Reuses the already converted outer bar colour, so this put must stay after the
         // BarBorder.outer entry; placed earlier, it would store null.
         sColorDB.put("ZeroWidthDividerBorder", sColorDB.get("BarBorder.outer"));               //$NON-NLS-1$ //$NON-NLS-2$
      }
   }

   /**
    * Maps a colour chosen against sColorPickedBaseColor onto the current theme, one channel at a
    * time, then clamps each channel to 0..255. In blending mode a channel becomes a fraction a of
    * the way from white to the picked base. If the channel is darker than the base (a above 1), a
    * is measured from black instead. The fraction is clamped to 0..1 and applied between that
    * endpoint and sThemeBaseColor. In offset mode each channel keeps its fixed distance from the
    * picked base.
    */
   private static Color getThemeAwareColor(Color colorToConvert) {
      int r = 0;
      int g = 0;
      int b = 0;

      if (sAlphaBlending) {
         // NOTE: Interpolates over the current theme
         // Determine which base color to interpolate from
         Color  background = Color.WHITE;
         // Example with picked red 232 and theme red 238: input 254 gives a = (254-255)/(232-255)
         // ≈ 0.043, so r = 0.957*255 + 0.043*238 ≈ 254. Input 173 gives (173-255)/(-23) ≈ 3.57,
         // which is above 1, so the black endpoint is used next.
         float  a = (float) (colorToConvert.getRed()-background.getRed())/(sColorPickedBaseColor.getRed()-background.getRed());
         // A channel darker than the picked base is recomputed against black. For example, 173/232
         // ≈ 0.746 gives r = 0.746*238 ≈ 177, since black adds nothing to the sum.
         if (a>1.0f) {
            background = Color.BLACK;
            a = (float) (colorToConvert.getRed()-background.getRed())/(sColorPickedBaseColor.getRed()-background.getRed());
         }
         // Clamping keeps the result between the chosen endpoint and the theme base even when the
         // input lies outside that span.
         a = Math.max(a, 0.0f);
         a = Math.min(a, 1.0f);
         r = (int)((1-a)*background.getRed()+a*sThemeBaseColor.getRed());

         // Green and blue repeat the red computation independently. The endpoint is reset to white
         // so that one channel's switch to black does not carry over to the next.
         background = Color.WHITE;
         a = (float) (colorToConvert.getGreen()-background.getGreen())/(sColorPickedBaseColor.getGreen()-background.getGreen());
         if (a>1.0f) {
            background = Color.BLACK;
            a = (float) (colorToConvert.getGreen()-background.getGreen())/(sColorPickedBaseColor.getGreen()-background.getGreen());
         }
         a = Math.max(a, 0.0f);
         a = Math.min(a, 1.0f);
         g = (int)((1-a)*background.getGreen()+a*sThemeBaseColor.getGreen());

         background = Color.WHITE;
         a = (float) (colorToConvert.getBlue()-background.getBlue())/(sColorPickedBaseColor.getBlue()-background.getBlue());
         if (a>1.0f) {
            background = Color.BLACK;
            a = (float) (colorToConvert.getBlue()-background.getBlue())/(sColorPickedBaseColor.getBlue()-background.getBlue());
         }
         a = Math.max(a, 0.0f);
         a = Math.min(a, 1.0f);
         b = (int)((1-a)*background.getBlue()+a*sThemeBaseColor.getBlue());

      } else {
         // Offset mode keeps the channel's difference from the base. For example, theme 238,
         // picked 232 and input 173 give 238 - 59 = 179; the clamp below catches results outside
         // 0..255.
         r = sThemeBaseColor.getRed()-(sColorPickedBaseColor.getRed()-colorToConvert.getRed());
         g = sThemeBaseColor.getGreen()-(sColorPickedBaseColor.getGreen()-colorToConvert.getGreen());
         b = sThemeBaseColor.getBlue()-(sColorPickedBaseColor.getBlue()-colorToConvert.getBlue());
      }

      // Normalize colors
      r = Math.max(0, r);
      g = Math.max(0, g);
      b = Math.max(0, b);
      r = Math.min(255, r);
      g = Math.min(255, g);
      b = Math.min(255, b);

      return new Color(r,g,b);
   }

   /**
    * Returns the border applied to bars that are placed at the bottom of a window
    * @return the border applied to bars that are placed at the bottom of a window
    */
   public static Border createBottomBarBorder() {
      // On Windows 7 three 1 pixel top lines are nested with the outer colour outermost, giving a
      // 3 pixel top inset. Otherwise a single 1 pixel top line in the outer bar colour is used.
      Border border;
      if (WINDOWS_7) {
         border = BorderFactory.createMatteBorder(1, 0, 0, 0, sColorDB.get("BottomBarBorder.outer"));     //$NON-NLS-1$
         border = BorderFactory.createCompoundBorder(border, BorderFactory
            .createMatteBorder(1, 0, 0, 0, sColorDB.get("BottomBarBorder.center")));                      //$NON-NLS-1$
         border = BorderFactory.createCompoundBorder(border, BorderFactory
            .createMatteBorder(1, 0, 0, 0, sColorDB.get("BottomBarBorder.inner")));                       //$NON-NLS-1$
      } else {
         border = BorderFactory.createMatteBorder(1, 0, 0, 0, sColorDB.get("BarBorder.outer"));  //$NON-NLS-1$
      }
      return border;
   }

   /**
    * Returns the gradient paint used to render a background in bars that are positioned
    * at the bottom of a window
    * 
    * @param width the width of the surface where the paint will be applied to
    * @return the gradient paint used to render a background in bars at the bottom of a
    * window
    */
   public static Paint createBottomBarGradient(int width) {
      // The gradient runs horizontally from x 0 to width/2 and, being cyclic, repeats across the
      // rest of the width.
      return new GradientPaint(0, 0, sColorDB.get("BottomBarGradient.color1"), width / 2, 0, sColorDB.get("BottomBarGradient.color1"), true);
   }

   /**
    * Returns the border applied to bars that transition areas (like header/content/backtab)
    * 
    * @return the border applied to bars that transition areas (like
    * header/content/backtab)
    */
   public static Border createToolbarBorder() {
      // Same nesting as the bottom bar border but on the bottom edge: three stacked 1 pixel lines
      // on Windows 7, one line otherwise.
      Border border;
      if (WINDOWS_7) {
         border = BorderFactory.createMatteBorder(0, 0, 1, 0, sColorDB.get("BarBorder.outer"));     //$NON-NLS-1$
         border = BorderFactory.createCompoundBorder(border, BorderFactory.createMatteBorder(0, 0, 1, 0,
            sColorDB.get("BarBorder.center")));                                                        //$NON-NLS-1$
         border = BorderFactory.createCompoundBorder(border, BorderFactory.createMatteBorder(0, 0, 1, 0,
            sColorDB.get("BarBorder.inner")));                                                         //$NON-NLS-1$
      } else {
         border = BorderFactory.createMatteBorder(0, 0, 1, 0, sColorDB.get("BarBorder.outer"));  //$NON-NLS-1$
      }
      return border;
   }

   /**
    * Vertical gradient over the upper half of a toolbar, from y 0 to toolbarHeight/2. Off Windows
    * 7 it returns the look and feel's toolbar background Color, which is itself a Paint, so
    * callers fill with a flat colour.
    */
   public static Paint createToolbarTopGradient(int toolbarHeight) {
      if (WINDOWS_7) {
         return new GradientPaint(0, 0, sColorDB.get("ToolbarTopGradient.color1"), 0, toolbarHeight / 2, sColorDB.get("ToolbarTopGradient.color2"));
      }

      return UIManager.getColor("ToolBar.background"); //$NON-NLS-1$
   }

   /**
    * Companion to the top gradient, covering toolbarHeight/2 to toolbarHeight, so painting both
    * fills the full height; a 24 pixel bar is split into 0..12 and 12..24.
    */
   public static Paint createToolbarBottomGradient(int toolbarHeight) {
      if (WINDOWS_7) {
         return new GradientPaint(0, toolbarHeight / 2, sColorDB.get("ToolbarBottomGradient.color1"), 0, toolbarHeight, sColorDB.get("ToolbarBottomGradient.color2"));
      }

      return UIManager.getColor("ToolBar.background"); //$NON-NLS-1$
   }

   /**
    * Returns the border applied to component titles
    * 
    * @return the border applied to component titles
    */
   public static Border createTitleBorder() {
      // Windows 7 gets a painted gradient border. The fallback has the same insets, 4 top and 1
      // bottom, built from a 1 pixel underline wrapped around 4 pixels of empty space.
      if (WINDOWS_7) {
         return new Win7TitleBorder();
      }

      Border border = BorderFactory.createMatteBorder(0, 0, 1, 0, sColorDB.get("TitleBorder.underline")); //$NON-NLS-1$
      border = BorderFactory.createCompoundBorder(border, BorderFactory.createEmptyBorder(4, 0, 0, 0));
      return border;
   }

   /**
    * Returns the border that is used under text components to provide a separation
    * 
    * @return the border that is used under text components to provide a separation
    */
   public static Border createTitleUnderlineBorder() {
      return BorderFactory.createMatteBorder(0, 0, 1, 0, sColorDB.get("TitleBorder.underline"));  //$NON-NLS-1$
   }

   /**
    * Returns the border applied to zero width dividers
    * 
    * @param inLocation the position of the divider: 1 = top, 2 = left, 3 = bottom,
    * 4 = right
    * @return the border applied to zero width dividers
    */
   public static Border createZeroWidthDividerBorder(int inLocation) {
      // Each accepted location draws a single 1 pixel line on that edge; any value outside 1..4
      // throws IllegalArgumentException.
      switch (inLocation) {
      case 1:
         return BorderFactory.createMatteBorder(1, 0, 0, 0, sColorDB.get("ZeroWidthDividerBorder"));   //$NON-NLS-1$
      case 2:
         return BorderFactory.createMatteBorder(0, 1, 0, 0, sColorDB.get("ZeroWidthDividerBorder"));   //$NON-NLS-1$
      case 3:
         return BorderFactory.createMatteBorder(0, 0, 1, 0, sColorDB.get("ZeroWidthDividerBorder"));   //$NON-NLS-1$
      case 4:
         return BorderFactory.createMatteBorder(0, 0, 0, 1, sColorDB.get("ZeroWidthDividerBorder"));   //$NON-NLS-1$
      default:
         throw new IllegalArgumentException();
      }
   }

   /**
    * Returns a border that paints the selection background for components.
    * 
    * On windows 7 aero a light blue gradient is returned, on other platforms a blue
    * background is returned.
    * 
    * The components selection background is used for list cells, table cells, tree nodes
    * and more. This border should be injected directly inside cell renderers.
    * 
    * @return a border that paints the selection background for components.
    */
   public static Border createSelectionBackgroundPainter() {
      return new SelectionBackgroundPainter();
   }

   /**
    * Returns a border that paints the rollover/hover background for components.
    * 
    * On windows 7 a light gradient is applied to the background, on other platforms no
    * painting is executed.
    * 
    * The hover background is typically used in trees and lists while hovering a cell.
    * 
    * @return a border that paints the rollover/hover background for components.
    */
   public static Border createRolloverBackgroundPainter() {
      return new RolloverBackgroundPainter();
   }

   /**
    * Each call builds a new painter with its own hidden toolbar and button.
    */
   public static Border createPathBarButtonRolloverPainter() {
      return new PathBarButtonRolloverPainter();
   }

   public static Border createPathBarButtonArmedPainter() {
      return new PathBarButtonArmedPainter();
   }

   /**
    * A new delegate is returned on each call, so state such as the hovered row belongs to one
    * tree.
    */
   public static TreeUI createOutlookBarUI() {
      return new OutlookBarUI();
   }

   /**
    * Returns the button UI that will apply a gradient to it's background
    * 
    * On platforms other then Windows 7 this will return the look and feel's button UI
    * with smaller border insets.
    * 
    * @return the button UI that will apply a gradient to it's background
    */
   public static ButtonUI createGradientButtonUI() {
      if (WINDOWS_7) {
         return new GradientButtonUI();
      }

      // The look and feel's own delegate for a plain JButton is wrapped so that only the border
      // insets change.
      return new SmallButtonUI((ButtonUI) UIManager.getUI(new JButton()));
   }

   public static Icon createRoundRectComboBoxArrowIcon() {
      if (WINDOWS_7) {
         return new Win7RoundRectComboBoxArrowIcon();
      }

      return null;
   }

   /**
    * Starts from true and reports non-classic only when all three checks pass. The look and feel
    * class name must not end in WindowsClassicLookAndFeel, the swing.noxp system property must be
    * unset, and the desktop property win.xpstyle.themeActive must be Boolean.TRUE. Where that
    * desktop property does not exist the lookup yields no TRUE, so the method reports classic.
    */
   private static boolean isClassic() {
      boolean retval = true;
      LookAndFeel laf = UIManager.getLookAndFeel();
      if (!laf.getClass().getName().endsWith("WindowsClassicLookAndFeel")) { //$NON-NLS-1$
         if (System.getProperty("swing.noxp") == null) { //$NON-NLS-1$
            if (Boolean.TRUE.equals(Toolkit.getDefaultToolkit().getDesktopProperty("win.xpstyle.themeActive"))) {  //$NON-NLS-1$
               retval = false;
            }
         }
      }
      return retval;
   }

   /**
    * Border used only as a background painter: zero insets leave the content in place, and not
    * being opaque lets the component underneath show through the rounded corners.
    */
   private static class SelectionBackgroundPainter implements Border {

      @Override
      public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
         // Works on a copy so that the antialiasing hint and paint changes do not leak into the
         // caller's Graphics; the copy is disposed at the end.
         Graphics2D  g2 = (Graphics2D) g.create();
         g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

         if (WINDOWS_7) {
            // When the component's focus state is inactive, the Windows 7 look turns grey. A
            // component that is not a JComponent is treated as active and gets the blue look.
            if (c instanceof JComponent && !BG_TFocusColor.isActive((JComponent) c)) {
               g2.setPaint(new Color(217, 217, 217));
               // Three nested rounded rectangles, each 1 pixel further in and with a smaller arc
               // (5, 4, 3). For a 20 pixel tall cell the outline covers y 0..20, the middle
               // gradient 1..19 and the inner gradient 2..18, leaving a 1 pixel rim of each outer
               // layer.
               g2.fillRoundRect(x, y, width, height, 5, 5);
               x++;
               y++;
               width -= 2;
               height -= 2;

               float x1 = x;
               float y1 = y;
               float x2 = x;
               float y2 = y + height;
               // Each gradient runs vertically from the top to the bottom of its own rectangle, so
               // it is recomputed after every inset step.
               GradientPaint gp = new GradientPaint(x1, y1, new Color(250, 250, 251), x2, y2, new Color(240, 240, 240));
               g2.setPaint(gp);
               g2.fillRoundRect(x, y, width, height, 4, 4);

               x++;
               y++;
               width -= 2;
               height -= 2;

               x1 = x;
               y1 = y;
               x2 = x;
               y2 = y + height;
               gp = new GradientPaint(x1, y1, new Color(248, 248, 248), x2, y2, new Color(229, 229, 229));
               g2.setPaint(gp);
               g2.fillRoundRect(x, y, width, height, 3, 3);

            } else {
               g2.setPaint(new Color(132, 172, 221));
               g2.fillRoundRect(x, y, width, height, 5, 5);
               x++;
               y++;
               width -= 2;
               height -= 2;

               float x1 = x;
               float y1 = y;
               float x2 = x;
               float y2 = y + height;
               GradientPaint gp = new GradientPaint(x1, y1, new Color(241, 247, 254), x2, y2, new Color(222, 237, 254));
               g2.setPaint(gp);
               g2.fillRoundRect(x, y, width, height, 4, 4);

               x++;
               y++;
               width -= 2;
               height -= 2;

               x1 = x;
               y1 = y;
               x2 = x;
               y2 = y + height;
               gp = new GradientPaint(x1, y1, new Color(235, 244, 254), x2, y2, new Color(207, 228, 254));
               g2.setPaint(gp);
               g2.fillRoundRect(x, y, width, height, 3, 3);
            }

         } else {
            // Off Windows 7 a flat rectangle is filled with either the inactive selection colour
            // or the look and feel's list selection colour.
            if (c instanceof JComponent && !BG_TFocusColor.isActive((JComponent) c)) {
               g2.setPaint(BG_TFocusColor.getInactiveSelectionBackground());
            } else {
               g2.setPaint(UIManager.getColor("List.selectionBackground")); //$NON-NLS-1$
            }
            g2.fillRect(x, y, width, height);
         }
         g2.dispose();
      }

      @Override
      public Insets getBorderInsets(Component c) {
         return new Insets(0, 0, 0, 0);
      }

      @Override
      public boolean isBorderOpaque() {
         return false;
      }
   }

   /**
    * Same layered construction as the Windows 7 selection painter but in a lighter blue. Outside
    * Windows 7 paintBorder draws nothing, so a hover leaves no mark.
    */
   private static class RolloverBackgroundPainter implements Border {

      @Override
      public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
         if (WINDOWS_7) {
            Graphics2D  g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            // Paint base blue border around the button
            g2.setPaint(new Color(184, 214, 251));
            g2.fillRoundRect(x, y, width, height, 5, 5);
            x++;
            y++;
            width -= 2;
            height -= 2;

            // Paint the white a pretty gradient
            float x1 = x;
            float y1 = y;
            float x2 = x;
            float y2 = y + height;
            GradientPaint gp = new GradientPaint(x1, y1, new Color(252, 253, 254), x2, y2, new Color(242, 247, 254));
            g2.setPaint(gp);
            g2.fillRoundRect(x, y, width, height, 4, 4);
            x++;
            y++;
            width -= 2;
            height -= 2;

            // Paint the base/inner rollover look
            x1 = x;
            y1 = y;
            x2 = x;
            y2 = y + height;
            gp = new GradientPaint(x1, y1, new Color(250, 251, 253), x2, y2, new Color(235, 243, 253));
            g2.setPaint(gp);
            g2.fillRoundRect(x, y, width, height, 3, 3);

            g2.dispose();
         }
      }

      @Override
      public Insets getBorderInsets(Component c) {
         return new Insets(0, 0, 0, 0);
      }

      @Override
      public boolean isBorderOpaque() {
         return false;
      }
   }

   /**
    * Paints a look-and-feel button as a background by rendering a hidden toolbar that holds one
    * button. Subclasses set the button model's states in their constructors, and those states stay
    * fixed for the painter's lifetime.
    */
   private static class DefaultPathBarButtonPainter implements Border {
      protected JToolBar mToolBar = new JToolBar();
      protected JButton  mButton;

      public DefaultPathBarButtonPainter() {
         mToolBar.setFloatable(false);
         mToolBar.setBorderPainted(false);
         mToolBar.setBorder(BorderFactory.createEmptyBorder());
         // With a null layout the toolbar never positions the button itself, so paintBorder sets
         // both bounds by hand before each paint.
         mToolBar.setLayout(null);
         mToolBar.setRollover(true);
         mToolBar.setOpaque(false);

         mButton = new JButton();
         mToolBar.add(mButton);
      }

      @Override
      public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
         Graphics2D  g2 = (Graphics2D) g.create();

         // The toolbar is placed at the target rectangle and the button fills it from the
         // toolbar's origin. The Graphics is translated by x, y because the toolbar paints in its
         // own coordinates starting at 0,0.
         mToolBar.setBounds(x, y, width, height);
         mButton.setBounds(0, 0, width, height);
         g2.translate(x, y);
         mToolBar.paint(g2);
         g2.dispose();
      }

      @Override
      public Insets getBorderInsets(Component c) {
         return new Insets(0, 0, 0, 0);
      }

      @Override
      public boolean isBorderOpaque() {
         return false;
      }
   }

   /**
    * Shows the button in its hover state; on Windows 7 it uses the look of a hovered table header
    * column instead.
    */
   private static class PathBarButtonRolloverPainter extends DefaultPathBarButtonPainter {

      public PathBarButtonRolloverPainter() {
         mButton.getModel().setRollover(true);
      }

      @Override
      public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
         if (WINDOWS_7) {
            Graphics2D  g2 = (Graphics2D) g.create();

            // A new one-column header is built on every paint. The column is one pixel wider than
            // the area and the header three pixels taller.
            DefaultTableColumnModel m = new DefaultTableColumnModel();
            width++;
            m.addColumn(new TableColumn(0, width));

            JTableHeader delegate = new JTableHeader(m);
            delegate.setBounds(x, y, width, height + 3);
            // dispatchEvent runs the header's own mouse listeners at once, before painting, so any
            // rollover state its UI derives from an enter at 0,0 is in place when it paints.
            delegate.dispatchEvent(new MouseEvent(delegate, MouseEvent.MOUSE_ENTERED, System.currentTimeMillis(), 0, 0, 0, 0, false, 0));

            g2.translate(x, y);
            delegate.paint(g2);
            g2.dispose();

         } else {
            super.paintBorder(c, g, x, y, width, height);
         }
      }

   }

   /**
    * Shows the button rolled over, armed and pressed at once; on Windows 7 it uses the look of a
    * pressed table header column.
    */
   private static class PathBarButtonArmedPainter extends DefaultPathBarButtonPainter {

      public PathBarButtonArmedPainter() {
         mButton.getModel().setRollover(true);
         mButton.getModel().setArmed(true);
         mButton.getModel().setPressed(true);
      }

      @Override
      public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
         if (WINDOWS_7) {
            Graphics2D  g2 = (Graphics2D) g.create();

            DefaultTableColumnModel m = new DefaultTableColumnModel();
            width++;
            m.addColumn(new TableColumn(0, width));

            JTableHeader delegate = new JTableHeader(m);
            // Here the header sits inside a new JPanel. Both are sized to the area plus one pixel
            // of width and three of height, and then a MOUSE_PRESSED event with click count 1 is
            // sent at 0,0.
            JPanel parent = new JPanel();
            parent.add(delegate);
            parent.setBounds(x, y, width, height + 3);
            delegate.setBounds(parent.getBounds());
            delegate.dispatchEvent(new MouseEvent(delegate, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 0, 0, 0, false, 1));
            g2.translate(x, y);
            delegate.paint(g2);
            g2.dispose();

         } else {
            super.paintBorder(c, g, x, y, width, height);
         }
      }
   }

   /**
    * Tree delegate that draws every row across the container width, with selection and hover
    * backgrounds and no connecting lines. Hover state lives in iHoveredRow and is set by
    * HoverHandler. mCalculatingSize suspends the row stretching while the tree's own size is
    * measured.
    */
   private static class OutlookBarUI extends BasicTreeUI {
      /**
       * Row under the mouse, or -1 for none; only setHoveredRow changes it.
       */
      private int                iHoveredRow = -1;
      private HoverHandler       iHoverHandler = new HoverHandler();
      private RowBackgroundRenderer iRowBackgroundRenderer;
      /**
       * A nesting counter rather than a flag, so a size query reached from inside another one
       * still leaves the right state when it returns. Zero means rows are stretched.
       */
      private int     mCalculatingSize = 0;

      public OutlookBarUI() {
         if (WINDOWS_7) {
            iRowBackgroundRenderer = new Win7RowBackgroundRenderer();
         }
         else {
            iRowBackgroundRenderer = new DefaultRowBackgroundRenderer();
         }
      }

      @Override
      protected void completeUIInstall() {
         // Runs after the superclass has installed defaults and listeners, so the tree settings
         // below override whatever it set.
         super.completeUIInstall();

         // Set some defaults for the tree class
         tree.setOpaque(false);
         tree.setRootVisible(false);
         tree.setShowsRootHandles(true);
         tree.setLargeModel(true);
      }

      @Override
      protected void installListeners() {
         super.installListeners();

         BG_TRepainter.repaintComponentOnWindowFocusChanges(BG_TTheme.OutlookBarUI.this.tree);
         // The same handler instance is registered for motion and button events, and
         // uninstallListeners removes it from both.
         tree.addMouseMotionListener(iHoverHandler);
         tree.addMouseListener(iHoverHandler);
      }

      @Override
      protected void uninstallListeners() {
         super.uninstallListeners();

         tree.removeMouseMotionListener(iHoverHandler);
         tree.removeMouseListener(iHoverHandler);
      }

      @Override
      protected AbstractLayoutCache.NodeDimensions createNodeDimensions() {
         // Node dimensions come from the full-width handler, which widens each row unless
         // mCalculatingSize is non-zero.
         return(new FullWidthNodeDimensionsHandler());
      }

      @Override
      public Rectangle getPathBounds(JTree tree, TreePath path) {
         // Widening the path bounds to the whole tree width starts every row rectangle at x 0.
         // JTree.getRowBounds goes through this method, so the repaint areas in setHoveredRow and
         // the row rectangles in paint also span the full width.
         Rectangle bounds = super.getPathBounds(tree, path);

         if (bounds != null) {
            bounds.x = 0;
            bounds.width = tree.getWidth();
         }

         return bounds;
      }

      @Override
      public void paint(Graphics g, JComponent c) {
         // The whole component is filled first because the tree was made non-opaque. A copy is
         // used so that this paint setting does not reach the node painting below.
         Graphics2D  background = (Graphics2D) g.create();
         if (WINDOWS_7) {
            background.setPaint(new Color(252, 252, 252));
         } else {
            background.setPaint(UIManager.getColor("ToolBar.background")); //$NON-NLS-1$
         }

         background.fillRect(0, 0, c.getWidth(), c.getHeight());
         background.dispose();

         // Inside a scroll pane the viewport's width is used, so the backgrounds match the visible
         // width rather than the tree's own width.
         int containerWidth = tree.getParent() instanceof JViewport ? ((JViewport) tree.getParent()).getWidth() : tree.getWidth();
         // Only the lead selection row gets a background here, so when several rows are selected
         // just that one is highlighted by this code.
         int selectedRow = getSelectionModel().getLeadSelectionRow();
         boolean paintSelectedRow = selectedRow >= 0 && tree.isVisible(tree.getPathForRow(selectedRow));
         boolean isCategoryRow = false;
         if (tree instanceof BG_TSourceList) {
            // Category rows of a BG_TSourceList are left out of hover painting; in any other tree
            // no row counts as a category.
            isCategoryRow = ((BG_TSourceList) tree).isCategoryRow(iHoveredRow);
         }
         boolean paintHoveredRow = iHoveredRow >= 0 && !isCategoryRow && tree.isVisible(tree.getPathForRow(iHoveredRow));
         // Backgrounds are inset 3 pixels from each side. With a 200 pixel container each one is
         // painted from x 3 with width 194.
         Insets insets = new Insets(0, 3, 0, 3);
         // A row that is both selected and hovered is painted once with both flags, rather than
         // hover painted over selection.
         if (paintSelectedRow && paintHoveredRow && selectedRow == iHoveredRow) {
            // Paint hovered and selected
            Rectangle   bounds = tree.getRowBounds(selectedRow);
            Component   renderer = iRowBackgroundRenderer.getRowBackgroundRendererComponent(true, true);
            Graphics2D  gCopy = (Graphics2D) g.create();
            gCopy.translate(0, bounds.y);
            // The renderer component is drawn through rendererPane at the row's y using the
            // translated copy. The validate flag refreshes its layout before painting.
            rendererPane
               .paintComponent(gCopy, renderer, tree, insets.left, 0, containerWidth - insets.left - insets.right, bounds.height, true);
            gCopy.dispose();
         } else {
            // Paint the selection when required
            if (paintSelectedRow) {
               Rectangle   bounds = tree.getRowBounds(selectedRow);
               Component   renderer = iRowBackgroundRenderer.getRowBackgroundRendererComponent(true, false);
               Graphics2D  gCopy = (Graphics2D) g.create();
               gCopy.translate(0, bounds.y);
               rendererPane
                  .paintComponent(gCopy, renderer, tree, insets.left, 0, containerWidth - insets.left - insets.right, bounds.height, true);
               gCopy.dispose();
            }

            // Paint the hover when required
            if (paintHoveredRow) {
               Rectangle   bounds = tree.getRowBounds(iHoveredRow);
               Component   renderer = iRowBackgroundRenderer.getRowBackgroundRendererComponent(false, true);
               Graphics2D  gCopy = (Graphics2D) g.create();
               gCopy.translate(0, bounds.y);
               rendererPane
                  .paintComponent(gCopy, renderer, tree, insets.left, 0, containerWidth - insets.left - insets.right, bounds.height, true);
               gCopy.dispose();
            }
         }

         // Nodes, icons and handles are painted last, over the backgrounds.
         super.paint(g, c);
      }

      public int getHoveredRow() {
         return(iHoveredRow);
      }

      /**
       * Acts only on a change and repaints the union of the old and new row rectangles in one
       * call. Moving from row 2 (y 40..60) to row 3 (y 60..80) repaints y 40..80. The new value is
       * stored before the repaint so that the coming paint sees it.
       */
      public void setHoveredRow(int hoveredRow) {
         if (iHoveredRow != hoveredRow) {
            Rectangle   repaintArea = null;
            if (iHoveredRow >= 0) {
               // Prepare repaint area
               repaintArea = tree.getRowBounds(iHoveredRow);
            }
            if (hoveredRow >= 0) {
               if (repaintArea == null) {
                  repaintArea = tree.getRowBounds(hoveredRow);
               }
               else {
                  repaintArea.add(tree.getRowBounds(hoveredRow));
               }
            }

            // Actual change
            iHoveredRow = hoveredRow;

            // Repaint area(s)
            if (repaintArea != null) {
               tree.repaint(repaintArea);
            }
         }
      }

      /**
       * Both line painters are left empty, which removes the connecting lines between nodes.
       */
      @Override
      protected void paintHorizontalLine(Graphics g, JComponent c, int y, int left, int right) {
         // Disable outlines
      }

      @Override
      protected void paintVerticalPartOfLeg(Graphics g, Rectangle clipBounds, Insets insets, TreePath path) {
         // Disable outlines
      }

      @Override
      protected void installDefaults() {
         super.installDefaults();

         // Set the indent values
         int   lci = 0;
         int   rci = 0;
         // The indents come from half the expanded icon's width, so the child offset follows the
         // handle size. A 9 pixel icon gives 4, hence indents of 7 left and 9 right; with no icon
         // they are 3 and 5.
         if (expandedIcon != null) {
            lci = expandedIcon.getIconWidth() / 2;
            rci = expandedIcon.getIconWidth() / 2;
         }

         setLeftChildIndent(lci + 3);
         setRightChildIndent(rci + 5);
      }

      /**
       * Supplies the component that rendererPane paints behind a row for a given selected and
       * hovered combination.
       */
      private interface RowBackgroundRenderer {
         Component getRowBackgroundRendererComponent(boolean selected, boolean hovered);
      }

      /**
       * Reuses one transparent panel and swaps its border between the selection painter, the
       * rollover painter and an empty border. A row that is selected and hovered looks the same as
       * one that is only selected.
       */
      private class Win7RowBackgroundRenderer implements RowBackgroundRenderer {
         private JPanel                   iPanel = new JPanel(null);
         private SelectionBackgroundPainter  iSelectionBackgroundPainter = new SelectionBackgroundPainter();
         private RolloverBackgroundPainter   iRolloverBackgroundPainter = new RolloverBackgroundPainter();

         public Win7RowBackgroundRenderer() {
            iPanel.setOpaque(false);
         }

         @Override
         public Component getRowBackgroundRendererComponent(boolean selected, boolean hovered) {
            // Change the border painting
            if (selected && hovered) {
               iPanel.setBorder(iSelectionBackgroundPainter);
            }
            else if (selected) {
               iPanel.setBorder(iSelectionBackgroundPainter);
            }
            else if (hovered) {
               iPanel.setBorder(iRolloverBackgroundPainter);
            }
            else {
               iPanel.setBorder(BorderFactory.createEmptyBorder());
            }
            return(iPanel);
         }
      }

      /**
       * Lets the look and feel draw a toggle button inside a toolbar: selection maps to the
       * toggle's selected state and hover to its rollover state. BorderLayout.CENTER makes the
       * button fill whatever area rendererPane gives the toolbar.
       */
      private class DefaultRowBackgroundRenderer implements RowBackgroundRenderer {
         private JToolBar        toolBar = new JToolBar();
         private JToggleButton   toggleButton = new JToggleButton();

         public DefaultRowBackgroundRenderer() {
            toolBar.setFloatable(false);
            toolBar.setBorderPainted(false);
            toolBar.setBorder(BorderFactory.createEmptyBorder());
            toolBar.setLayout(new BorderLayout());
            toolBar.setRollover(true);
            toolBar.setOpaque(false);

            toolBar.add(toggleButton, BorderLayout.CENTER);
         }

         @Override
         public Component getRowBackgroundRendererComponent(boolean selected, boolean hovered) {
            toggleButton.getModel().setSelected(selected);
            toggleButton.getModel().setRollover(hovered);

            return toolBar;
         }
      }

      /**
       * Stretches each node so it reaches the container's right edge from its indented start. With
       * a 300 pixel viewport and a row starting at x 40, the node becomes 260 wide.
       */
      private class FullWidthNodeDimensionsHandler extends BasicTreeUI.NodeDimensionsHandler {

         @Override
         public Rectangle getNodeDimensions(Object value, int row, int indentCount, boolean expanded, Rectangle size) {
            Rectangle dimensions = super.getNodeDimensions(value, row, indentCount, expanded, size);

            // Stretch the node to the container width, except while a size is being calculated
            if (mCalculatingSize == 0) {
               int containerWidth = tree.getParent() instanceof JViewport ? ((JViewport) tree.getParent()).getWidth() : tree.getWidth();
               dimensions.width = containerWidth - getRowX(row, indentCount);
            }

            return(dimensions);
         }

      }

      /**
       * Each size query raises mCalculatingSize around the superclass call, so node widths are
       * natural rather than tied to the current container and the size is not derived from itself.
       */
      @Override
      public Dimension getMinimumSize(JComponent c) {
         mCalculatingSize++;
         Dimension   size = super.getMinimumSize(c);
         mCalculatingSize--;

         return(size);
      }

      @Override
      public Dimension getPreferredSize(JComponent c, boolean checkConsistancy) {
         mCalculatingSize++;
         Dimension   size = super.getPreferredSize(c, checkConsistancy);
         // Adds 20 pixels of width on top of the natural node width.
         size.width += 20;
         mCalculatingSize--;

         return(size);
      }

      @Override
      public Dimension getMaximumSize(JComponent c) {
         mCalculatingSize++;
         Dimension   size = super.getMaximumSize(c);
         mCalculatingSize--;

         return(size);
      }


   }

   /**
    * Each OutlookBarUI registers its own instance on its tree. Every event looks up the tree's
    * current UI and updates it only if that UI is an OutlookBarUI.
    */
   private static class HoverHandler implements MouseMotionListener, MouseListener {

      @Override
      public void mouseDragged(MouseEvent e) {
      }

      @Override
      public void mouseMoved(MouseEvent e) {
         Object   source = e.getSource();
         if (source instanceof JTree) {
            JTree treeComponent = (JTree) source;
            TreeUI   treeUI = treeComponent.getUI();
            if (treeUI instanceof OutlookBarUI) {
               // getRowForLocation returns -1 when the pointer is not over a row, which clears the
               // hover.
               int   hoveredRow = treeComponent.getRowForLocation(e.getX(), e.getY());
               ((OutlookBarUI) treeUI).setHoveredRow(hoveredRow);
            }
         }
      }

      @Override
      public void mouseClicked(MouseEvent e) {
      }

      @Override
      public void mouseEntered(MouseEvent e) {
      }

      @Override
      public void mouseExited(MouseEvent e) {
         // Leaving the tree clears the hover, so no row stays highlighted once the pointer is
         // gone.
         Object   source = e.getSource();
         if (source instanceof JTree) {
            JTree treeComponent = (JTree) source;
            TreeUI   treeUI = treeComponent.getUI();
            if (treeUI instanceof OutlookBarUI) {
               ((OutlookBarUI) treeUI).setHoveredRow(-1);
            }
         }
      }

      @Override
      public void mousePressed(MouseEvent e) {
      }

      @Override
      public void mouseReleased(MouseEvent e) {
      }
   }

   /**
    * Fills its whole area, content included, with a vertical gradient that ends 2 pixels above the
    * bottom, then draws a 1 pixel underline in the last row. Because it paints every pixel it
    * reports itself opaque. Its insets reserve 4 pixels at the top and 1 at the bottom for the
    * underline.
    */
   private static class Win7TitleBorder implements Border {

      @Override
      public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
         Graphics2D  g2 = (Graphics2D) g.create();
         float x1 = x;
         float y1 = y;
         float x2 = x;
         float y2 = y + height - 2;
         GradientPaint gp = new GradientPaint(x1, y1, new Color(248, 250, 253), x2, y2, new Color(252, 252, 252));
         g2.setPaint(gp);
         g2.fillRect(x, y, width, height);

         g2.setPaint(sColorDB.get("TitleBorder.underline"));                    //$NON-NLS-1$
         g2.drawLine(x, y + height - 1, x + width - 1, y + height - 1); // underline

         g2.dispose();
      }

      @Override
      public Insets getBorderInsets(Component c) {
         return new Insets(4, 0, 1, 0);
      }

      @Override
      public boolean isBorderOpaque() {
         return true;
      }
   }

   private static class Win7RoundRectComboBoxArrowIcon implements Icon {

      @Override
      public void paintIcon(Component c, Graphics g, int x, int y) {
         // Draws a downward-pointing triangle, 7 pixels wide and 4 tall, in the component's
         // foreground colour: rows of 7, 5, 3 and 1 pixels centred on column 3. The caller's
         // Graphics is used directly, so its colour and translation are restored afterwards.
         Color prevColor = g.getColor();
         g.setColor(c.getForeground());

         g.translate(x, y);
         g.drawLine(0, 0, 6, 0);
         g.drawLine(1, 1, 5, 1);
         g.drawLine(2, 2, 4, 2);
         g.drawLine(3, 3, 3, 3);
         g.translate(-x, -y);
         g.setColor(prevColor);
      }

      @Override
      public int getIconWidth() {
         return 7;
      }

      @Override
      public int getIconHeight() {
         return 4;
      }
   }

   /**
    * Windows 7 button delegate that paints a rounded border-colour fill and a vertical gradient
    * behind the normal text and icon.
    */
   private static class GradientButtonUI extends BasicButtonUI {
      private static final Color BORDER_COLOR = new Color(175, 189, 211);
      private static final Color GRADIENT_COLOR_FROM = new Color(252,253,254);
      private static final Color GRADIENT_COLOR_TO= new Color(222,232,242);

      @Override
      protected void installDefaults(AbstractButton b) {
         super.installDefaults(b);
         // The 4 pixel side padding installed here is what paint subtracts, so with this border
         // the rounded shape reaches both edges. A different border set later changes where it is
         // drawn.
         b.setBorder(new EmptyBorder(0, 4, 0, 4));
      }

      @Override
      public void paint(Graphics g, JComponent c) {
         Insets   insets = c.getInsets();
         insets.left -= 4;
         insets.right -= 4;

         Graphics2D  g2d = (Graphics2D) g.create();
         g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
         g2d.setColor(BORDER_COLOR);
         // The border colour fills the full rounded shape, and the gradient is then drawn 1 pixel
         // inside it, leaving a 1 pixel outline. The gradient spans the full component height.
         g2d.fillRoundRect(insets.left, insets.top, c.getWidth() - (insets.left + insets.right), c.getHeight() - (insets.top + insets.bottom),
            4, 4);
         g2d.setPaint(new GradientPaint(0, 0, GRADIENT_COLOR_FROM, 0, c.getHeight(), GRADIENT_COLOR_TO));
         g2d.fillRoundRect(insets.left + 1, insets.top + 1, c.getWidth() - 2 - (insets.left + insets.right), c.getHeight() - 2 - (insets.top + insets.bottom),
            4, 4);
         g2d.dispose();

         // BasicButtonUI then paints the text and icon on top.
         super.paint(g, c);
      }
   }

   /**
    * Forwards every ButtonUI call to the look and feel's delegate. Its only behaviour of its own
    * is wrapping the button's existing border on install.
    */
   private static class SmallButtonUI extends ButtonUI {
      private ButtonUI  mDelegate;

      public SmallButtonUI(ButtonUI delegate) {
         mDelegate = delegate;
      }

      @Override
      public void installUI(JComponent c) {
         mDelegate.installUI(c);
         // A button without a border is left alone. Otherwise the border keeps painting as before
         // but reports smaller insets.
         if (c.getBorder() != null) {
            c.setBorder(new SmallBorder(c.getBorder()));
         }
      }

      @Override
      public int hashCode() {
         return mDelegate.hashCode();
      }

      @Override
      public void uninstallUI(JComponent c) {
         mDelegate.uninstallUI(c);
      }

      @Override
      public boolean equals(Object obj) {
         return mDelegate.equals(obj);
      }

      @Override
      public void paint(Graphics g, JComponent c) {
         mDelegate.paint(g, c);
      }

      @Override
      public void update(Graphics g, JComponent c) {
         mDelegate.update(g, c);
      }

      @Override
      public Dimension getPreferredSize(JComponent c) {
         return mDelegate.getPreferredSize(c);
      }

      @Override
      public Dimension getMinimumSize(JComponent c) {
         return mDelegate.getMinimumSize(c);
      }

      @Override
      public Dimension getMaximumSize(JComponent c) {
         return mDelegate.getMaximumSize(c);
      }

      @Override
      public boolean contains(JComponent c, int x, int y) {
         return mDelegate.contains(c, x, y);
      }

      @Override
      public String toString() {
         return mDelegate.toString();
      }

      @Override
      public int getBaseline(JComponent c, int width, int height) {
         return mDelegate.getBaseline(c, width, height);
      }

      @Override
      public Component.BaselineResizeBehavior getBaselineResizeBehavior(JComponent c) {
         return mDelegate.getBaselineResizeBehavior(c);
      }

      @Override
      public int getAccessibleChildrenCount(JComponent c) {
         return mDelegate.getAccessibleChildrenCount(c);
      }

      @Override
      public Accessible getAccessibleChild(JComponent c, int i) {
         return mDelegate.getAccessibleChild(c, i);
      }

      /**
       * Keeps the wrapped border's painting and opacity but replaces its insets with a fixed 2
       * pixels top and bottom and 6 left and right, whatever the original insets were.
       */
      private static class SmallBorder implements Border {
         private Border mDelegate;

         public SmallBorder(Border inDelegate) {
            mDelegate = inDelegate;
         }

         @Override
         public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
            mDelegate.paintBorder(c, g, x, y, width, height);
         }

         @Override
         public Insets getBorderInsets(Component c) {
            return new Insets(2,6,2,6);
         }

         @Override
         public boolean isBorderOpaque() {
            return mDelegate.isBorderOpaque();
         }
      }
   }

   /**
    * Demo window showing the selection background painter on a 200 by 20 panel inside a white
    * page-axis box.
    */
   public static void main(String[] args) {
      JFrame   frame = new JFrame("BG_TTheme Test App"); //$NON-NLS-1$
      frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      frame.setSize(new Dimension(400, 300));

      JPanel   content = new JPanel();
      content.setOpaque(true);
      content.setBackground(Color.WHITE);
      content.setLayout(new BoxLayout(content, BoxLayout.PAGE_AXIS));

      // Create all the backgrounds
      JPanel   selectionBackgroundContainer = new JPanel(null);
      selectionBackgroundContainer.setOpaque(false);
      // Minimum, preferred and maximum are all set to 200 by 20 so that BoxLayout keeps the panel
      // at exactly that size.
      selectionBackgroundContainer.setMinimumSize(new Dimension(200, 20));
      selectionBackgroundContainer.setPreferredSize(new Dimension(200, 20));
      selectionBackgroundContainer.setMaximumSize(new Dimension(200, 20));
      selectionBackgroundContainer.setBorder(createSelectionBackgroundPainter());
      content.add(selectionBackgroundContainer);

      frame.setContentPane(content);
      frame.setVisible(true);
   }
}
