/*
 * Checks that a list table keeps its selection on the same model rows when a filter hides rows or
 * a row is inserted; the assertions compare view indexes.
 */
package com.ralletor.bg.core.server.ui.general;

import static com.ralletor.bg.core.server.ui.UITestSupport.onEDT;
import static org.junit.Assert.assertArrayEquals;

import javax.swing.table.DefaultTableModel;

import org.junit.Test;

/** the rows selected in a list table stay selected while its model is filtered or grows */
public class BG_TListTableTest {

	private static DefaultTableModel Model(String... rows) {
		DefaultTableModel retval = new DefaultTableModel(0, 1);
		for (String row : rows) {
			retval.addRow(new Object[] { row });
		}
		return retval;
	}

	@Test
	public void severalSelectedRowsStaySelectedWhenFiltered() throws Exception {
		onEDT(() -> {
			BG_TListTable table = new BG_TListTable(Model("a", "b", "c", "d"));
			table.setRowSelectionInterval(1, 1);
			table.addRowSelectionInterval(3, 3);
			// Hiding a moves b and d from view rows 1 and 3 to rows 0 and 2.
			table.setFilter(o -> !"a".equals(o));
			assertArrayEquals(new int[] { 0, 2 }, table.getSelectedRows());
			return null;
		});
	}

	@Test
	public void aRowInsertedAtTheSelectedRowMovesTheSelectionOn() throws Exception {
		onEDT(() -> {
			DefaultTableModel model = Model("a", "b", "c");
			BG_TListTable table = new BG_TListTable(model);
			table.setRowSelectionInterval(1, 1);
			// Inserting x at index 1 pushes b from row 1 to row 2, and the selection follows b.
			model.insertRow(1, new Object[] { "x" });
			assertArrayEquals("b stays selected", new int[] { 2 }, table.getSelectedRows());
			return null;
		});
	}
}
