package com.dorviza.wf.editor2;

import com.dorviza.wf.editor2.model.WFE_IResourceManager;
import com.dorviza.wf.editor2.model.WFE_TWFNode;

import java.util.Hashtable;

import org.jdom.Element;

/**
 * Keeps the resources of the nodes in the &lt;resources&gt; element of a workflow definition:
 * each &lt;resource&gt; has an id that the nodes keep in their &lt;resourceref&gt;.
 */
public class WFE_TResourceManager implements WFE_IResourceManager {

	private Element iResources;

	/**
	 * Parameters live only here, in memory and per node, and are not written into <resources>.
	 */
	private Hashtable<WFE_TWFNode, Hashtable<String, String>> iParameters = new Hashtable<WFE_TWFNode, Hashtable<String, String>>();

	public WFE_TResourceManager(Element resources) {
		iResources = resources;
	}

	/**
	 * Gives the resource an id that no other resource has, appends it to &lt;resources&gt;
	 * and returns the id.
	 */
	public String addResource(WFE_TWFNode inNode, Element inResource) {
		// The id is the node id, a dot and the lowest free number from 1. For example, node "n4"
		// with "n4.1" already taken gets "n4.2".
		String base = inNode.getID() + ".";
		int i = 1;
		while (WFE_TWorkflowHandler.getResourcesChild(base + i, iResources) != null)
			i++;
		String id = base + i;
		// Any id the element already carried is overwritten before it is appended.
		inResource.setAttribute("id", id);
		iResources.addContent(inResource);
		return id;
	}

	/**
	 * @return the resource with this id, or <code>null</code>
	 */
	public Element getResource(String inRef) {
		if (iResources == null || inRef == null)
			return null;
		return WFE_TWorkflowHandler.getResourcesChild(inRef, iResources);
	}

	public void setParameter(WFE_TWFNode inNode, String inParameter, String inValue) {
		Hashtable<String, String> params = iParameters.get(inNode);
		if (params == null) {
			params = new Hashtable<String, String>();
			iParameters.put(inNode, params);
		}
		// Hashtable does not accept null values, so a null value removes the parameter instead.
		if (inValue == null)
			params.remove(inParameter);
		else
			params.put(inParameter, inValue);
	}

	public String getParameter(WFE_TWFNode inNode, String inParameter) {
		Hashtable<String, String> params = iParameters.get(inNode);
		return params == null ? null : params.get(inParameter);
	}
}
