/*
 * Checks option-bound controls against a simple options model. Each control is built with the
 * model and an option key, shows the option after update(), and writes it back on action, click or
 * commitEdit. The tests cover a text field, a check box that stores strings, a Byte numeric field
 * with its limits, and a unit field that converts only what it displays.
 */
package com.ralletor.bg.core.server.ui.tgc;

import static com.ralletor.bg.core.server.ui.UITestSupport.onEDT;
import static org.junit.Assert.*;

import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;

import java.awt.event.ActionEvent;

import javax.swing.JFrame;
import javax.swing.JPanel;

import org.junit.Test;

public class TGC_OptionControlsTest {
	/**
	 * Units offered by the unit field; the tests switch between mm, cm and inch.
	 */
	private static final String[] sUnits = TGC_NumericUnitEditField.UNITSET_DIMENSION;

	@Test
	public void controlsReadAndWriteTheirOptions() throws Exception {
		TGF_TSimpleOptionsModel model = new TGF_TSimpleOptionsModel();
		model.setOption("name", "proof");
		// The check box option is stored as the string "True", not a Boolean.
		model.setOption("duplex", "True");
		model.setOption("copies", Byte.valueOf((byte) 3));
		model.setOption("bleed", Double.valueOf(25.4));
		onEDT(() -> {
			TGC_TTextField name = new TGC_TTextField(model, "name");
			TGC_TCheckBox duplex = new TGC_TCheckBox(model, "Duplex", "duplex");
			// With sFalseTrue the box reads and writes "False"/"True" strings, so clicking saves
			// "False".
			duplex.setUseStringValues(TGC_TCheckBox.sFalseTrue);
			// The value class Byte decides the type written back and the range kept.
			TGC_TNumericField copies = new TGC_TNumericField(model, "copies", 6, Byte.class);
			TGC_NumericUnitEditField bleed = new TGC_NumericUnitEditField(model, "bleed", "Bleed:", sUnits, "mm", true, false);
			JFrame frame = new JFrame("options");
			JPanel panel = new JPanel();
			panel.add(name);
			panel.add(duplex);
			panel.add(copies);
			panel.add(bleed);
			frame.setContentPane(panel);
			frame.pack();
			frame.setVisible(true);
			// Controls show the model's values only after update().
			name.update();
			duplex.update();
			copies.update();
			bleed.update();
			try {
				assertEquals("proof", name.getText());
				assertTrue(duplex.isSelected());
				assertEquals("3", copies.getText());
				assertEquals("25.4", bleed.getEditorComponent().getText());

				name.setText("proofs");
				name.postActionEvent();
				duplex.doClick();
				copies.setText("12");
				copies.commitEdit();
				// Switching to inch shows 25.4 mm as "1"; the typed "2" inch is stored as 2 × 25.4
				// = 50.8 mm.
				bleed.iComboBoxUnits.setSelectedItem(TGC_NumericUnitEditField.UNIT_INCH);
				assertEquals("1", bleed.getEditorComponent().getText());
				bleed.getEditorComponent().setText("2");
				bleed.commitEdit();
			}
			finally {
				frame.dispose();
			}
			return null;
		});
		assertEquals("proofs", model.getOption("name"));
		assertEquals("False", model.getOption("duplex"));
		assertEquals(Byte.valueOf((byte) 12), model.getOption("copies"));
		// The chosen unit is stored under the option key with "unit" appended.
		assertEquals("inch", model.getOption("bleedunit"));
		assertEquals(50.8, ((Number) model.getOption("bleed")).doubleValue(), 1e-9);
	}

	@Test
	public void numericFieldKeepsItsLimitsAndRejectsNonNumbers() throws Exception {
		TGF_TSimpleOptionsModel model = new TGF_TSimpleOptionsModel();
		model.setOption("copies", Byte.valueOf((byte) 3));
		onEDT(() -> {
			TGC_TNumericField copies = new TGC_TNumericField(model, "copies", 6, Byte.class);
			copies.update();
			copies.setText("500");
			copies.commitEdit();
			// 500 is held at the Byte maximum 127.
			assertEquals(Byte.valueOf((byte) 127), model.getOption("copies"));
			copies.setText("-4");
			copies.commitEdit();
			// -4 is raised to 0, not to the Byte minimum -128, so the lower limit here is zero.
			assertEquals(Byte.valueOf((byte) 0), model.getOption("copies"));
			copies.setText("many");
			copies.commitEdit();
			// A non-number leaves the model at 0 and the field showing "0".
			assertEquals("0", copies.getText());
			assertEquals(Byte.valueOf((byte) 0), model.getOption("copies"));
			copies.setText("");
			copies.commitEdit();
			assertEquals("0", copies.getText());
			return null;
		});
	}

	@Test
	public void unitFieldConvertsOnlyForDisplayAndStoresEmptyAsInfinity() throws Exception {
		TGF_TSimpleOptionsModel model = new TGF_TSimpleOptionsModel();
		model.setOption("bleed", Double.valueOf(10.0));
		onEDT(() -> {
			TGC_NumericUnitEditField bleed = new TGC_NumericUnitEditField(model, "bleed", null, sUnits, "mm", true, false);
			// The maximum is in the model's unit, mm.
			bleed.setMax(Double.valueOf(20.0));
			bleed.update();
			bleed.iComboBoxUnits.setSelectedItem(TGC_NumericUnitEditField.UNIT_CM);
			// 10 mm is shown as "1" cm.
			assertEquals("1", bleed.getEditorComponent().getText());
			bleed.iComboBoxUnits.setSelectedItem(TGC_NumericUnitEditField.UNIT_INCH);
			// Changing the unit alters only the display; the stored 10.0 is unchanged.
			assertEquals(Double.valueOf(10.0), model.getOption("bleed"));
			bleed.iComboBoxUnits.setSelectedItem(TGC_NumericUnitEditField.UNIT_CM);
			bleed.getEditorComponent().setText("5");
			// 5 cm is 50 mm, which is held at the 20 mm maximum.
			bleed.commitEdit();
			assertEquals(20.0, ((Number) model.getOption("bleed")).doubleValue(), 1e-9);
			bleed.getEditorComponent().setText("");
			bleed.commitEdit();
			// Emptying the field stores INFINITY_VALUE, not zero.
			assertEquals(TGC_NumericUnitEditField.INFINITY_VALUE, model.getOption("bleed"));
			return null;
		});
	}
}
