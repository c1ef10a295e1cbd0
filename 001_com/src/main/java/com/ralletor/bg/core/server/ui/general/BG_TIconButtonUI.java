package com.ralletor.bg.core.server.ui.general;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * Button UI that shows only the button's icon: no border, no background, no focus.
 */
public class BG_TIconButtonUI extends BasicButtonUI {
	@Override
	protected void installDefaults(AbstractButton b) {
		super.installDefaults(b);
		// Two pixels on each side keep the icons of adjacent buttons apart.
		b.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
		b.setContentAreaFilled(false);
		b.setBorderPainted(false);
		// Clicking it leaves the focus where it was.
		b.setFocusable(false);
		b.setOpaque(false);
	}
}
