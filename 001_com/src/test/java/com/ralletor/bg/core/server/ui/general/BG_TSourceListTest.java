/*
 * Starts the source list demo and checks its rows, selection and rendering on the event thread,
 * then disposes its frame even when an assertion fails. A second test checks icon loading and the
 * record of names that found no image.
 */
package com.ralletor.bg.core.server.ui.general;

import static com.ralletor.bg.core.server.ui.UITestSupport.*;
import static org.junit.Assert.*;

import javax.swing.JFrame;
import javax.swing.JLabel;

import org.junit.Test;

public class BG_TSourceListTest {
	@Test
	public void mainWindowShowsCategoriesAndSelectableItemsWithIcons() throws Exception {
		BG_TSourceList.main(new String[0]);
		// The predicate picks the frame that holds a source list, not just any showing frame.
		JFrame frame = waitForWindow(JFrame.class, f -> find(f.getContentPane(), BG_TSourceList.class) != null);
		try {
			onEDT(() -> {
				BG_TSourceList list = find(frame.getContentPane(), BG_TSourceList.class);
				assertEquals(2, list.getRowCount());
				list.expandRow(0);
				// Expanding row 0 adds ten rows to the two top-level rows.
				assertEquals(12, list.getRowCount());

				list.setSelectionRow(0);
				// Category rows cannot be selected; selecting row 0 leaves the selection empty.
				assertTrue(list.isSelectionEmpty());
				list.setSelectionRow(2);
				assertEquals("Pages", list.getSelectionPath().getLastPathComponent().toString());

				// Rendered unselected, expanded, not a leaf: a category shows upper-case text and
				// no icon.
				JLabel category = (JLabel) list.getCellRenderer().getTreeCellRendererComponent(list,
						list.getPathForRow(0).getLastPathComponent(), false, true, false, 0, false);
				assertEquals("VIEWS", category.getText());
				assertNull(category.getIcon());
				JLabel item = (JLabel) list.getCellRenderer().getTreeCellRendererComponent(list,
						list.getPathForRow(2).getLastPathComponent(), true, false, true, 2, false);
				assertEquals("Pages", item.getText());
				// Items are drawn with an 18-pixel-wide icon.
				assertEquals(18, item.getIcon().getIconWidth());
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

	@Test
	public void iconsComeFromTheJarAndMissingOnesAreListed() {
		// LoadImageFor records each name that found no image in GetMissingImages, and only those
		// names.
		assertTrue(BG_TImageIcon.LoadImageFor("view_pages").isFound());
		BG_TImageIcon missing = BG_TImageIcon.LoadImageFor("view_nothing");
		assertFalse(missing.isFound());
		assertTrue(BG_TImageIcon.GetMissingImages().contains("view_nothing"));
		assertFalse(BG_TImageIcon.GetMissingImages().contains("view_pages"));
	}
}
