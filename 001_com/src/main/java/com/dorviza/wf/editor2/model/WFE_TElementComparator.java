package com.dorviza.wf.editor2.model;

import java.io.IOException;
import java.io.StringWriter;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * Compares two XML-Elements.
 * 
 * 
 */

class
WFE_TElementComparator
{

    /**
     * Compare two XML-Elements. This method is different than the equals()-method!
     * 
     * @param inElement
     *            The first XML-Element
     * @param inOther
     *            The second XML-Element
     * @return True if both XML-Elements are equal.
     */
    static public boolean
    equals (Element inElement, Element inOther)
    {
        // Compares the serialized text of both elements, so attribute order and whitespace matter;
        // an output error makes the result false.
        XMLOutputter outputter = new XMLOutputter ();
        StringWriter element = new StringWriter ();
        StringWriter other = new StringWriter ();
        try
        {
            outputter.output (inElement, element);
            outputter.output (inOther, other);
            return (element.toString ().equals (other.toString ()));
        }
        catch (IOException e)
        {
            e.printStackTrace ();
        }

        return false;
    }

}
