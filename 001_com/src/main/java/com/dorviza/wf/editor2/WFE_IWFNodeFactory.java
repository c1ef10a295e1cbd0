package com.dorviza.wf.editor2;

import com.dorviza.wf.editor2.model.WFE_TWFNode;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;

import org.jdom.Element;

/**
 * Creates the workflow nodes of the editor: from the workflow XML, from a drop and the implicit
 * end error node that unconnected error channels lead to.
 */
public interface WFE_IWFNodeFactory {

	/**
	 * Creates the node of the given type for an XML node.
	 *
	 * @param type the node type
	 * @param node the XML node
	 * @param resources the &lt;resources&gt; element of the workflow
	 * @param forImport <code>true</code> when the node is pasted or imported
	 * @return the node, or <code>null</code> when there is none for this type
	 */
	public WFE_TWFNode createWFNode(String type, Element node, Element resources, boolean forImport) throws Throwable;

	/**
	 * Creates the nodes for the data dropped on the scene.
	 */
	public WFE_TWFNode[] createWFNodes(Transferable t, int dropAction, Point dropLoc);

	/**
	 * @return the location of a node of the given type that has no location
	 */
	public Point getDefaultPreferredLocation(String type, Rectangle viewBounds, Rectangle nodeBounds);

	/**
	 * @return the node that the unconnected error channels lead to, or <code>null</code>
	 */
	public WFE_TWFNode createImplicitEndError();
}
