/*
 * Free-text note element with a text and a size, both announced as property changes by their
 * setters. It is saved, along with its preferred location, to a stickynote element and loaded back
 * from one.
 */
package com.dorviza.wf.editor2.model;

import com.dorviza.wf.editor2.widget.WFE_IWidgetConstants;

import java.awt.Dimension;
import java.awt.Point;

import org.jdom.Element;

public class WFE_TStickyNote
    extends WFE_IElement
{
    public static final String PROPNAME_TEXT = "text";
    public static final String PROPNAME_SIZE = "size";
    private String iText = "";
    // own copy, so loading a size never alters the shared default
    private Dimension iSize = new Dimension(WFE_IWidgetConstants.SIZE_STICKY_NOTE_WIDGET);

    public String getWidgetClassName()
    {
        return "com.dorviza.wf.editor2.widget.WFE_TStickyNoteWidget";
    }

    public void setText(String aText)
    {
        String oldText = iText;
        iText = aText;
        firePropertyChange(PROPNAME_TEXT, oldText, aText);
    }

    public String getText()
    {
        return iText;
    }

    public Dimension getSize()
    {
        // Returns a copy, so callers cannot resize the note except through setSize.
        return (Dimension) iSize.clone();
    }

    public void setSize(Dimension aSize)
    {
        Dimension oldSize = iSize;
        // Stores the caller's Dimension itself, not a copy.
        iSize = aSize;
        firePropertyChange(PROPNAME_SIZE, oldSize, aSize);
    }

    public Element toXML()
    {
        Element noteElem = new Element("stickynote");
        Point prefLoc = getPreferredLocation();
        noteElem.setAttribute("preflocx", String.valueOf(prefLoc.x));
        noteElem.setAttribute("preflocy", String.valueOf(prefLoc.y));
        noteElem.setAttribute("width", String.valueOf(iSize.width));
        noteElem.setAttribute("height", String.valueOf(iSize.height));
        // The text goes into the element content; the size and location go into attributes.
        noteElem.setText(iText);
        return noteElem;
    }

    public void fromXML(Element elem)
    {
        // preflocx and preflocy are required: a missing attribute reaches Integer.parseInt as null
        // and throws NumberFormatException.
        int prefLocX = Integer.parseInt(elem.getAttributeValue("preflocx"));
        int prefLocY = Integer.parseInt(elem.getAttributeValue("preflocy"));
        setPreferredLocation(new Point(prefLocX, prefLocY));
        String width = elem.getAttributeValue("width");
        // width and height are optional; a missing one leaves the current value of that dimension
        // in place.
        if (width != null)
        {
            iSize.width = Integer.parseInt(width);
        }
        String height = elem.getAttributeValue("height");
        if (height != null)
        {
            iSize.height = Integer.parseInt(height);
        }
        // Fields are assigned directly, so loading fires no text or size property change.
        iText = elem.getText();
    }
}
