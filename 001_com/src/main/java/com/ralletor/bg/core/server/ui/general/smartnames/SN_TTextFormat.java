/*
 * Renders a string for display by replacing each markup of the form "<name .../>" with the GUI
 * string of the SmartName the SN_TModel resolves, or with the name in square brackets when none is
 * found. Unlike the document class, the delimiters are fixed to "<" and "/>". Parsing back is not
 * supported.
 */
package com.ralletor.bg.core.server.ui.general.smartnames;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

public class SN_TTextFormat extends Format
{
	/**
	 * May stay null when the no-argument constructor is used; format then copies strings
	 * unchanged.
	 */
	private SN_TModel		iModel;

	public SN_TTextFormat()
	{
	}
	public SN_TTextFormat(SN_TModel model)
	{
		iModel = model;
	}

	public void setModel(SN_TModel model)
	{
		iModel = model;
	}

	/**
	 * Non-String values append nothing. Strings with no templates are appended unchanged. Example:
	 * "a<N/>b" with N unknown gives "a[N]b".
	 */
	public StringBuffer format(Object value, StringBuffer toAppendTo, FieldPosition pos)
	{
		if (value instanceof String)
		{
			String stringValue = (String)value;
			if (SmartName.ContainsTemplates(stringValue))
			{
				if (iModel != null)
				{
					StringBuffer buf = new StringBuffer();
					int index1 = stringValue.indexOf("<", 0);
					int index2 = -1;
					int currentpos = 0;
					while (index1 >= 0)
					{
						index2 = stringValue.indexOf("/>", index1);
						if (index2 == -1)
							break;
						int index3 = stringValue.indexOf("<", index1+1);
						if (index3 != -1)
						{
							// A later "<" before the "/>" makes the innermost markup the one used.
							if (index3 < index2)
							{
								index1 = index3;
								continue;
							}
						}

						if (currentpos < index1)
							buf.append(stringValue.substring(currentpos, index1));

						int endindex = stringValue.indexOf(' ', index1);
						if (endindex < 0)
							endindex = index2;
						else if (endindex > index2)
							endindex = index2;

						String templateName = stringValue.substring(index1 + 1,	endindex);
						SmartName templ = iModel.RetrieveSmartName(templateName);
						try
						{
							if (templ == null)
							{
								buf.append('[').append(templateName).append(']');
							}
							else
							{
								buf.append(templ.getGUIString());

							}
						}
						catch (Exception ex)
						{ex.printStackTrace();}

						index1 = stringValue.indexOf("<", index2);
						currentpos = index2 + "/>".length();
					}
					if (currentpos < stringValue.length())
								buf.append(stringValue.substring(currentpos, stringValue.length()));
					String txt = buf.toString();
					toAppendTo.append(txt);
					return toAppendTo;
				}
			}
			toAppendTo.append(stringValue);
		}
		return toAppendTo;
	}

	/**
	 * Only formatting is supported; any parse attempt throws.
	 */
	public Object parseObject(String source, ParsePosition pos)
	{
		throw new UnsupportedOperationException();
	}

}
