/*
 * Starts the theme demo, finds its frame by title and paints the content into an offscreen image.
 * It checks the pixel colours inside and below the selection strip.
 */
package com.ralletor.bg.core.server.ui.general;

import static com.ralletor.bg.core.server.ui.UITestSupport.*;
import static org.junit.Assert.*;

import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TFocusColor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JFrame;

import org.junit.Test;

public class BG_TThemeTest {
	@Test
	public void mainWindowPaintsTheSelectionStrip() throws Exception {
		BG_TTheme.main(new String[0]);
		JFrame frame = waitForWindow(JFrame.class, f -> "BG_TTheme Test App".equals(f.getTitle()));
		try {
			onEDT(() -> {
				JComponent content = (JComponent) frame.getContentPane();
				JComponent strip = (JComponent) content.getComponent(0);
				// Painting into a buffer the size of the content allows exact pixel reads without
				// capturing the screen.
				BufferedImage image = new BufferedImage(content.getWidth(), content.getHeight(), BufferedImage.TYPE_INT_RGB);
				Graphics2D g = image.createGraphics();
				content.paint(g);
				g.dispose();
				// the strip is not focused: it shows the inactive selection
				Color inside = new Color(image.getRGB(strip.getX() + strip.getWidth() / 2, strip.getY() + strip.getHeight() / 2));
				assertEquals(BG_TFocusColor.getInactiveSelectionBackground().getRGB(), inside.getRGB());
				// Ten pixels below the strip, the background is white.
				assertEquals(Color.WHITE.getRGB(), image.getRGB(content.getWidth() / 2, strip.getY() + strip.getHeight() + 10));
				return null;
			});
		}
		finally {
			onEDT(() -> {
				frame.dispose();
				return null;
			});
		}
	}
}
