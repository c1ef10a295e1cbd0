package com.dorviza.wf.editor2.model;

import org.jdom.Element;

/**
 * Keeps elements outside a node's own XML and hands back a string reference that getResource
 * resolves again.
 */
public interface WFE_IResourceManager
	{
	/** Add the given element as resource and return the resource reference. */
	public String addResource(WFE_TWFNode nodeRef, Element element);
	
	/** Get the resource with the given reference. */
	public Element getResource(String ref);
	}
