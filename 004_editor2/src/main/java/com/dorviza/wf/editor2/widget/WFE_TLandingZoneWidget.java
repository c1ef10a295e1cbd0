/*
 * A widget with no drawing or layout of its own that only carries an optional node reference,
 * which stays null until setNode is called.
 */
package com.dorviza.wf.editor2.widget;

import com.dorviza.wf.editor2.model.WFE_INode;

import org.netbeans.api.visual.widget.Scene;
import org.netbeans.api.visual.widget.Widget;

public final class WFE_TLandingZoneWidget extends Widget {

	private WFE_INode iNode = null;

	public WFE_TLandingZoneWidget(Scene aScene) {
	    super(aScene);
    }

	public void setNode(WFE_INode aNode) {
    	iNode = aNode;
    }

	public WFE_INode getNode() {
    	return iNode;
    }

}// class WFE_TLandingZoneWidget
