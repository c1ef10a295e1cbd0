/*
 * Holds one task type read from a JDOM element, either as just its id or as its full set of
 * fields, and writes back a small element with only the id and name. Setters cover only the id,
 * name, description and creator id, so lead days, lead time, the workflow flag and the icon change
 * only through parsing.
 */
package com.dorviza.webcenter.wfe.ui.webcenter;

import java.io.Serializable;

import org.jdom.Element;

public class WCWF_TTaskTypeWrapper implements Serializable {

	private String iID;
	private String iName;
	private String iDescription;
	private String iCreatorID;
	private int iLeadDays;
	private int iLeadTime;
	/**
	 * Defaults stay in place when the element has no has_workflow or icon child.
	 */
	private boolean iHasWorkflow = false;
	private String iIcon = "";

	public WCWF_TTaskTypeWrapper() {

	}

	/**
	 * When creation is false only the id attribute is read and every other field keeps its default
	 * (null strings, zero ints, false, empty icon); when true the whole element is parsed.
	 */
	public WCWF_TTaskTypeWrapper(Element e, boolean creation) {
		if (!creation)
			iID = e.getAttribute("id").getValue();
		else
			fromXML(e);
	}

	private void fromXML(Element e) {

		iID = e.getAttribute("id").getValue();
		iName = e.getChildText("task_type_name");
		iDescription = e.getChildText("description");
		iCreatorID = e.getChildText("creator_id");
		// Both approximate_length and approximate_time must be present integers, since parseInt
		// throws NumberFormatException otherwise and the remaining fields are never set.
		iLeadDays = Integer.parseInt(e.getChildText("approximate_length"));
		iLeadTime = Integer.parseInt(e.getChildText("approximate_time"));
		// Only the value 1 sets the flag; "0" or "2" leaves it false.
		if (e.getChild("has_workflow") != null)
			iHasWorkflow = (Integer.parseInt(e.getChildText("has_workflow")) == 1);
		if (e.getChild("icon") != null)
			iIcon = e.getChildText("icon");
	}

	public Element toXML() {
		// Only the id attribute and a task_type_name child are written; the other fields are not
		// serialized.
		Element el = new Element("wctask_type");
		el.setAttribute("id", iID);

		Element name = new Element("task_type_name");
		name.setText(iName);
		el.addContent(name);

		return el;
	}

	public void setCreatorID(String iCreatorID) {
		this.iCreatorID = iCreatorID;
	}

	public void setDescription(String iDescription) {
		this.iDescription = iDescription;
	}

	public void setID(String iID) {
		this.iID = iID;
	}

	public void setName(String iName) {
		this.iName = iName;
	}

	public String getCreatorID() {
		return iCreatorID;
	}

	public String getDescription() {
		return iDescription;
	}

	public String getID() {
		return iID;
	}

	public String getName() {
		return iName;
	}

	public int getLeadDays() {
		return iLeadDays;
	}

	public int getLeadTime() {
		return iLeadTime;
	}

	public boolean hasWorkflow() {
		return iHasWorkflow;
	}

	public String getIcon() {
		return iIcon;
	}
}
