package com.ralletor.bg.core.server.ui.general;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.ParsePosition;

import javax.swing.JFormattedTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.DefaultFormatter;
import javax.swing.text.DefaultFormatterFactory;

/**
 * Text field for a number, shown and parsed with a DecimalFormat and kept within a
 * minimum and a maximum: a typed value outside them becomes the limit. The text is
 * committed on enter, when the focus leaves, or by commitEdit(); text that is no number
 * falls back to the last value. Change listeners hear of the values that edits commit,
 * not of those set with setValue. An empty text is the value null when empty is allowed.
 */
public class BG_TNumericTextField extends JFormattedTextField {
	private DecimalFormat mFormat;
	/**
	 * -Double.MAX_VALUE is the lowest double. Double.MIN_VALUE would be the smallest positive one.
	 */
	private Number mMin = Double.valueOf(-Double.MAX_VALUE);
	private Number mMax = Double.valueOf(Double.MAX_VALUE);
	private boolean mAllowEmpty = false;
	/**
	 * True while setValue runs, so values set in code do not reach change listeners.
	 */
	private boolean mSettingValue = false;

	public BG_TNumericTextField() {
		this(new BG_TDecimalRangeFormat());
	}

	public BG_TNumericTextField(DecimalFormat inFormat) {
		mFormat = inFormat;
		setFormatterFactory(new DefaultFormatterFactory(new RangeFormatter()));
		addPropertyChangeListener("value", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				Object old = evt.getOldValue();
				// Fires only on a real change; null to null or an equal value stays silent.
				if (!mSettingValue && (old == null ? evt.getNewValue() != null : !old.equals(evt.getNewValue())))
					fireStateChanged();
			}
		});
	}

	public void SetMin(Number inMin) {
		mMin = inMin;
	}

	public void SetMax(Number inMax) {
		mMax = inMax;
	}

	public void setMin(Number inMin) {
		SetMin(inMin);
	}

	public void setMax(Number inMax) {
		SetMax(inMax);
	}

	public Number getMin() {
		return mMin;
	}

	public Number getMax() {
		return mMax;
	}

	public void SetParseIntegerOnly(boolean inIntegerOnly) {
		mFormat.setParseIntegerOnly(inIntegerOnly);
	}

	public DecimalFormat getFormat() {
		return mFormat;
	}

	/** shows the value in the new format */
	public void setFormat(DecimalFormat inFormat) {
		mFormat = inFormat;
		// Setting the value again makes the formatter redraw the text in the new format.
		setValue(getValue());
	}

	public boolean getAllowEmpty() {
		return mAllowEmpty;
	}

	public void setAllowEmpty(boolean inAllowEmpty) {
		mAllowEmpty = inAllowEmpty;
	}

	@Override
	public void setValue(Object inValue) {
		// Saved and restored rather than cleared, so a nested setValue keeps the outer call's
		// flag.
		boolean setting = mSettingValue;
		mSettingValue = true;
		try {
			super.setValue(inValue);
		}
		finally {
			mSettingValue = setting;
		}
	}

	/** commits the text if it was edited; text that is no number is replaced by the last value */
	@Override
	public void commitEdit() {
		try {
			// Text that still shows the current value is not parsed again. Otherwise a value shown
			// rounded, such as 1.2345 shown as "1.23" by a two-decimal format, would become 1.23.
			if (!getText().equals(getFormatter().valueToString(getValue())))
				super.commitEdit();
		}
		catch (ParseException e) {
			// Puts back the text of the last value.
			setValue(getValue());
		}
	}

	public void addChangeListener(ChangeListener l) {
		listenerList.add(ChangeListener.class, l);
	}

	public void removeChangeListener(ChangeListener l) {
		listenerList.remove(ChangeListener.class, l);
	}

	protected void fireStateChanged() {
		ChangeEvent event = new ChangeEvent(this);
		ChangeListener[] listeners = listenerList.getListeners(ChangeListener.class);
		for (int index = 0; index < listeners.length; index++)
			listeners[index].stateChanged(event);
	}

	private class RangeFormatter extends DefaultFormatter {
		RangeFormatter() {
			// Insert mode: typing does not overwrite characters.
			setOverwriteMode(false);
		}

		@Override
		public Object stringToValue(String inText) throws ParseException {
			// Spaces around the number are ignored.
			String text = (inText == null) ? "" : inText.trim();
			if (text.length() == 0) {
				if (mAllowEmpty)
					return null;
				// The exception makes commitEdit put back the last value.
				throw new ParseException("empty", 0);
			}
			ParsePosition pos = new ParsePosition(0);
			Number value = mFormat.parse(text, pos);
			// The whole text must parse: "12abc" stops at index 2 and is rejected rather than read
			// as 12.
			if (value == null || pos.getIndex() != text.length())
				throw new ParseException(text, Math.max(pos.getErrorIndex(), pos.getIndex()));
			// Out-of-range values become the limit object itself: with max 100, "250" gives 100. A
			// null limit sets no bound.
			if (mMin != null && value.doubleValue() < mMin.doubleValue())
				value = mMin;
			if (mMax != null && value.doubleValue() > mMax.doubleValue())
				value = mMax;
			return value;
		}

		@Override
		public String valueToString(Object inValue) throws ParseException {
			return (inValue == null) ? "" : mFormat.format(inValue);
		}
	}
}
