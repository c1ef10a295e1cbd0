package com.dorviza.wf.editor2.action;

import com.dorviza.wf.editor2.graph.WFE_IGraphPinScene;
import com.dorviza.wf.editor2.model.WFE_IPin;
import com.dorviza.wf.editor2.widget.WFE_IPinWidget;

import java.awt.Point;

import org.netbeans.api.visual.action.ReconnectDecorator;
import org.netbeans.api.visual.anchor.Anchor;
import org.netbeans.api.visual.anchor.AnchorFactory;
import org.netbeans.api.visual.widget.Widget;

/**
 * Anchors the target end of an edge being reconnected: to the pin that the reconnect provider
 * found under the mouse (a landing zone leads to a pin of its node), else to the mouse location.
 */
public class WFE_TEdgeReconnectDecorator implements ReconnectDecorator
{
	private WFE_IGraphPinScene iScene;
	private WFE_TEdgeReconnectProvider iProvider;

	public WFE_TEdgeReconnectDecorator(WFE_IGraphPinScene scene, WFE_TEdgeReconnectProvider provider)
	{
		iScene = scene;
		iProvider = provider;
	}

	@Override
	public Anchor createReplacementWidgetAnchor(Widget replacementWidget)
	{
		// The target is whatever the provider stored during its last isReplacementWidget test; a
		// null target anchors to the replacement widget itself.
		return createPinAnchor(iScene, iProvider.getNewTarget(), replacementWidget);
	}

	@Override
	public Anchor createFloatAnchor(Point location)
	{
		return AnchorFactory.createFixedAnchor(location);
	}

	/**
	 * A target pin whose scene widget is missing, or is not a pin widget, falls back to the center
	 * of the replacement widget.
	 */
	static Anchor createPinAnchor(WFE_IGraphPinScene scene, WFE_IPin target, Widget replacementWidget)
	{
		Widget w = target == null ? null : scene.findWidget(target);
		if (w instanceof WFE_IPinWidget)
			return AnchorFactory.createCenterAnchor(((WFE_IPinWidget) w).getAnchorWidget());
		return AnchorFactory.createCenterAnchor(replacementWidget);
	}
}
