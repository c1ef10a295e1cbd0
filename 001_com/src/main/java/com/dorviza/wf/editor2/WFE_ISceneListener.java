package com.dorviza.wf.editor2;

import com.dorviza.wf.editor2.model.WFE_INode;

import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.util.EventListener;

/**
 * Listens to the drags and drops on the scene and to the requests to edit a node.
 */
public interface WFE_ISceneListener extends EventListener {

	/**
	 * The scene accepts a drag only if every listener accepts it. Points are in scene coordinates,
	 * and each listener gets its own copy.
	 */
	public boolean isDragAcceptable(Transferable t, Point dragLoc);

	public void acceptDrag(Transferable t, int dragAction, Point dragLoc);

	public void dragExit();

	public void acceptDrop(Transferable t, int dropAction, Point dropLoc);

	public void editNode(WFE_INode n);
}
