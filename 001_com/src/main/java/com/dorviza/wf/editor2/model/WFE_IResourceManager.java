package com.dorviza.wf.editor2.model;

import org.jdom.Element;

/**
 * The Interface WFE_IResourceManager describes the object that performs
 * persistence of the embedded resources of WFE_TWFNode objects.
 * 
 */
public interface
WFE_IResourceManager {

    /**
	 * Adds a resource to the WFE_IResourceManager so it is embedded in the
	 * output xml.
	 * 
	 * @param inNode
	 *            the WFE_TWFNode that's creating the resources.
	 * 
	 * @param inResource
	 *            the resource XML tag.
	 * 
	 * @return the resource ref.
	 * 
	 * @see #getResource(String)
	 */
    public String
    addResource (WFE_TWFNode inNode, Element inResource);

    /**
	 * Returns a resource that has been previously written.
	 * 
	 * @param inRef
	 *            the resource ref.
	 * 
	 * @see #addResource(WFE_TWFNode, Element)
	 * @return the resource for reference <code>inRef</code>
	 */
    public Element
    getResource (String inRef);

    /**
	 * This method offers the functionality to set specific parameters for a
	 * node. This is a way to define custom parameters for your specific custom
	 * node subclass.
	 * 
	 * 
	 * @param inNode
	 *            the WFE_TWFNode.
	 * 
	 * 
	 * @param inParameter
	 *            The name of the specified parameter
	 * 
	 * @param inValue
	 *            The value of the specified parameter
	 * 
	 * @see #getParameter(WFE_TWFNode, String)
	 * 
	 */
    public void
    setParameter (WFE_TWFNode inNode, String inParameter, String inValue);

    /**
	 * This method offers the functionality to get specific parameters for a
	 * node. This is a way to get custom parameters that have been set for the
	 * specific custom node subclass
	 * 
	 * 
	 * @param inNode
	 *            the WFE_TWFNode.
	 * 
	 * 
	 * @param inParameter
	 *            The name of the specified parameter
	 * 
	 * 
	 * @see #setParameter(WFE_TWFNode, String, String)
	 * 
	 * @return The value of the specified parameter
	 */

    public String
    getParameter (WFE_TWFNode inNode, String inParameter);

}
