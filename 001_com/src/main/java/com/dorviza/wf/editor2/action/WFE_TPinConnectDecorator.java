/*
 * Supplies the visuals for dragging a connection between pins. It builds a temporary edge widget
 * of the type the source pin asks for and starts it at the centre of the source pin's anchor
 * widget. The end sits at the mouse point while floating, or at the pin the connect provider chose
 * as target. Source and target are read from the shared WFE_TPinConnectProvider, so its
 * isSourceWidget and isTargetWidget must run before the matching calls here.
 */
package com.dorviza.wf.editor2.action;

import com.dorviza.wf.editor2.graph.WFE_IGraphPinScene;
import com.dorviza.wf.editor2.model.WFE_IEdge;
import com.dorviza.wf.editor2.model.WFE_IPin;
import com.dorviza.wf.editor2.widget.WFE_IEdgeWidget;
import com.dorviza.wf.editor2.widget.WFE_IPinWidget;
import com.dorviza.wf.editor2.widget.WFE_IWidgetFactory;

import java.awt.Point;

import org.netbeans.api.visual.action.ConnectDecorator;
import org.netbeans.api.visual.anchor.Anchor;
import org.netbeans.api.visual.anchor.AnchorFactory;
import org.netbeans.api.visual.widget.ConnectionWidget;
import org.netbeans.api.visual.widget.Scene;
import org.netbeans.api.visual.widget.Widget;

public class WFE_TPinConnectDecorator implements ConnectDecorator
{
    private WFE_IGraphPinScene iScene;
    private WFE_TPinConnectProvider iProvider;
    private WFE_IWidgetFactory iWidgetFactory;
    /**
     * Set by createConnectionWidget; both float and target anchor calls restyle it, so that method
     * must run first.
     */
    private WFE_IEdgeWidget iEdgeWidget;

    public WFE_TPinConnectDecorator(WFE_IGraphPinScene s, WFE_TPinConnectProvider p, WFE_IWidgetFactory wf)
    {
        iScene          = s;
        iProvider   = p;
        iWidgetFactory  = wf;
    }

    @Override
    public ConnectionWidget createConnectionWidget(Scene s)
    {
        ConnectionWidget retval = null;

        WFE_IPin source = iProvider.getSource();

        Class<? extends WFE_IEdge> edgeClass = source.getCorrespondingEdgeType();

        try
        {
            // The edge model is built by reflection from the source pin's edge class using its
            // no-argument constructor. Any failure here, including the cast below, is printed and
            // null is returned.
            retval = iWidgetFactory.createEdgeWidget(edgeClass.newInstance(), s);

            iEdgeWidget = (WFE_IEdgeWidget) retval;

            iEdgeWidget.setStyle(WFE_IEdgeWidget.Style.TEMPORARY);
        }

        catch (Throwable t)
        {
            t.printStackTrace();
        }
        return retval;
    }

    @Override
    public Anchor createFloatAnchor(Point location)
    {
        // Floating means no valid target is under the mouse, so the edge shows the TEMPORARY
        // style.
        iEdgeWidget.setStyle(WFE_IEdgeWidget.Style.TEMPORARY);

        return AnchorFactory.createFixedAnchor(location);
    }

    @Override
    public Anchor createSourceAnchor(Widget sourceWidget)
    {
        WFE_IPinWidget pw = (WFE_IPinWidget) sourceWidget;

        return AnchorFactory.createCenterAnchor(pw.getAnchorWidget());
    }

    @Override
    public Anchor createTargetAnchor(Widget targetWidget)
    {
        iEdgeWidget.setStyle(WFE_IEdgeWidget.Style.NORMAL);

        WFE_IPin target = iProvider.getTarget();

        // The widget is looked up from the provider's chosen target pin, not from targetWidget,
        // because a hovered node or landing zone is mapped to one of its pins.
        WFE_IPinWidget pw = (WFE_IPinWidget) iScene.findWidget(target);

        return AnchorFactory.createCenterAnchor(pw.getAnchorWidget());
    }
}
