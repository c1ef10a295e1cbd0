/*
 * Compares two XML elements by serializing both with a default XMLOutputter and comparing the
 * text, so differences in attribute order or whitespace make elements unequal.
 */
package com.dorviza.wf.editor2.model;

import java.io.IOException;
import java.io.StringWriter;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

class WFE_TElementComparator
	{
	public static boolean equals(Element elm1, Element elm2)
		{
		XMLOutputter outp = new XMLOutputter();
		StringWriter writer1 = new StringWriter();
		StringWriter writer2 = new StringWriter();
		try
			{
			outp.output(elm1, writer1);
			outp.output(elm2, writer2);
			return writer1.toString().equals(writer2.toString());
			}
		catch (IOException e1)
			{
			e1.printStackTrace();
			return false;
			}
		}
	}
