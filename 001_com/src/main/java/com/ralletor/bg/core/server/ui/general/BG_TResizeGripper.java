/*
 * A white panel drawn with one-pixel light gray lines on its top and left edges only.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Color;

import javax.swing.JPanel;
import javax.swing.border.MatteBorder;

public class BG_TResizeGripper extends JPanel
{
    private static final long serialVersionUID = 1L;
    
    public BG_TResizeGripper()
    {
        setBackground(Color.WHITE);
        setBorder(new MatteBorder(1, 1, 0, 0, new Color(217, 217, 217)));
    }
}
