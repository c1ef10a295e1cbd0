/*
 * Task process control element holding an implementation class name, which the report handler uses
 * to pick token data handlers, and reading action settings from its XML.
 */
package com.dorviza.wf.eng;

import org.w3c.dom.Element;

class WF_TWFTask extends WF_TWFProcessControlElement
{
private String iClass; // implementation class name for this task

	void setClassImpl(String v)
	{
		this.iClass = v;
	}// WF_TWFTask.setClassImpl

	String getClassImpl()
	{
		return this.iClass;
	}// WF_TWFTask.getClassImpl

	String getActionKey(String k)
	{
		return getXMLDetail("action", k, true);
	}// WF_TWFTask.getActionKey

	Element getActionElement(String nam)
	{
		Element el = getXMLEl("action", true);
		return WF_TUtl.GetChildEl(el, nam, false);
	}// WF_TWFTask.getActionElement
}// WF_TWFTask
