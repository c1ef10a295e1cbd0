/*
 * A note element with text and a size that announces text and size changes as property changes. It
 * writes its preferred location, size and text to a "stickynote" XML element and reads them back.
 */
package com.dorviza.wf.editor2.model;

import com.dorviza.wf.editor2.widget.WFE_IWidgetConstants;

import java.awt.Dimension;
import java.awt.Point;

import org.jdom.Element;

public class WFE_TStickyNote extends WFE_IElement {
	
	
	public static final String PROPNAME_TEXT= "text";
	public static final String PROPNAME_SIZE= "size";
	
	//----------------------------------
	// Instance Attributes
	//----------------------------------

	private String iText;
	private Dimension iSize;
	
	//----------------------------------
	// Constructor
	//----------------------------------
	
	public WFE_TStickyNote(){
		super();
		iText = "";
		// Copies the shared default size, so resizing this note leaves the constant untouched.
		iSize = new Dimension(WFE_IWidgetConstants.SIZE_STICKY_NOTE_WIDGET);
	}
	

	
	//----------------------------------
	// Getters
	//----------------------------------
	
	@Override
	public String getWidgetClassName(){
		return "com.dorviza.wf.editor2.widget.WFE_TStickyNoteWidget";
	}	

	
	//----------------------------------
	// Setters
	//----------------------------------
	public void setText(String text){
		Object oldValue = iText;
		iText = text;
		firePropertyChange(PROPNAME_TEXT, oldValue, text);
	}

	public String getText(){
		return iText;
	}
	
	public Dimension getSize(){
		// Returns a copy, so a caller changing the result does not resize the note without an
		// event.
		return (Dimension)iSize.clone();
	}
	
	public void setSize(Dimension size){
		Dimension oldValue = iSize;
		iSize = size;
		firePropertyChange(PROPNAME_SIZE, oldValue, size);
	}
	
	//----------------------------------
	// Serialization
	//----------------------------------

	public Element toXML(){
		Element retval = new Element("stickynote");
		
		// The location comes from the inherited preferred location and is written as separate x
		// and y attributes.
		Point loc = getPreferredLocation();
		retval.setAttribute("preflocx", String.valueOf(loc.x));
		retval.setAttribute("preflocy", String.valueOf(loc.y));
		retval.setAttribute("width", String.valueOf(iSize.width));
		retval.setAttribute("height", String.valueOf(iSize.height));
		retval.setText(iText);
		
		return retval;
	}
	
	public void fromXML(Element xmlStickyNote){
		// preflocx and preflocy must be present and numeric, otherwise Integer.parseInt throws
		// NumberFormatException.
		int x = Integer.parseInt(xmlStickyNote.getAttributeValue("preflocx"));
		int y = Integer.parseInt(xmlStickyNote.getAttributeValue("preflocy"));
		setPreferredLocation(new Point(x, y));
		String dim = xmlStickyNote.getAttributeValue("width");
		// Width and height are optional; a missing one keeps the current value, such as the
		// default from the constructor.
		if (dim != null) {
			iSize.width = Integer.parseInt(dim);
		}
		dim = xmlStickyNote.getAttributeValue("height");
		if (dim != null) {
			iSize.height = Integer.parseInt(dim);
		}
		// The text and size are assigned directly, so loading fires no PROPNAME_TEXT or
		// PROPNAME_SIZE event.
		iText = xmlStickyNote.getText();
	}
}
