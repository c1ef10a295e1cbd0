package com.dorviza.wf.editor2.action;

import com.dorviza.wf.editor2.WFE_TScene;

import java.awt.Point;

import org.netbeans.api.visual.action.ReconnectDecorator;
import org.netbeans.api.visual.anchor.Anchor;
import org.netbeans.api.visual.anchor.AnchorFactory;
import org.netbeans.api.visual.widget.Widget;

/**
 * Anchors the dragged edge of an Alt-drag (which moves all the incoming edges of an input pin)
 * to the new target pin, else to the mouse location.
 */
public class WFE_TEdgeMultiReconnectDecorator implements ReconnectDecorator
{
	private WFE_TScene iScene;
	private WFE_TEdgeMultiReconnectProvider iProvider;

	public WFE_TEdgeMultiReconnectDecorator(WFE_TScene scene, WFE_TEdgeMultiReconnectProvider provider)
	{
		iScene = scene;
		iProvider = provider;
	}

	@Override
	public Anchor createReplacementWidgetAnchor(Widget replacementWidget)
	{
		// The provider's getNewTarget follows its latest isReplacementWidget check, so the anchor
		// goes to the pin that all moved edges would share.
		return WFE_TEdgeReconnectDecorator.createPinAnchor(iScene, iProvider.getNewTarget(), replacementWidget);
	}

	@Override
	public Anchor createFloatAnchor(Point location)
	{
		// Off an accepted pin, the edge end simply follows the mouse.
		return AnchorFactory.createFixedAnchor(location);
	}
}
