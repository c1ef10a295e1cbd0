/*
 * Serializable checklist wrapper whose constructor reads nothing from the element.
 */
package com.dorviza.webcenter.wfe.ui.webcenter;

import java.io.Serializable;

import org.jdom.Element;

public class WCWF_TTaskTypeCheckListWrapper implements Serializable
{
	public WCWF_TTaskTypeCheckListWrapper(Element el)
	{
		
	}
}
