/*
 * Draws the rubber-band rectangle for rectangular selection and, each time it paints, turns that
 * rectangle into a selection on the scene. The same bounds, shifted to scene coordinates, are
 * tested against the scene bounds of every selectable object's widget. The hits are then suggested
 * to the scene as a replacing selection, and focus moves to an object only when exactly one is
 * hit.
 */
package com.dorviza.wf.editor2.action;

import com.dorviza.wf.editor2.graph.WFE_IGraphPinScene;
import com.dorviza.wf.editor2.model.WFE_IElement;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.HashSet;

import org.netbeans.api.visual.action.RectangularSelectDecorator;
import org.netbeans.api.visual.widget.Scene;
import org.netbeans.api.visual.widget.Widget;

public class WFE_TRectangularSelectDecorator implements RectangularSelectDecorator
{
    /**
     * Alpha 36 of 255 for the fill and 72 for the border keep the widgets underneath visible.
     */
    private static final Color BG_COLOR     = new Color(0x00, 0x00, 0x00, 36);
    private static final Color BORDER_COLOR = new Color(0x00, 0x00, 0x00, 72);

    private WFE_IGraphPinScene iScene;

    public WFE_TRectangularSelectDecorator(WFE_IGraphPinScene s)
    {
        iScene = s;
    }

    @Override
    public Widget createSelectionWidget()
    {
        return new SelectionWidget(iScene);
    }

    private class SelectionWidget extends Widget
    {
        public SelectionWidget(Scene scene)
        {
            super(scene);
        }

        @Override
        protected void paintWidget()
        {
            Graphics2D g = (Graphics2D) getGraphics().create();

            Rectangle bounds = getPreferredBounds();

            g.setPaint(BG_COLOR);
            g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);

            g.setPaint(BORDER_COLOR);
            // Dividing by the zoom factor keeps the border one screen pixel wide; at zoom 2.0 the
            // stroke is 0.5 in scene units.
            g.setStroke(new BasicStroke(1.0f / (float) getScene().getZoomFactor()));
            g.drawRect(bounds.x, bounds.y, bounds.width, bounds.height);

            g.dispose();

            /*
             * Collect all of the selectable objects in the scene that intersect the selection bounds. Pass the collected objects to the scene as a suggested user selection.
             */

            Point selStartLoc = getPreferredLocation();

            // Copying keeps the translation from altering the Rectangle returned by
            // getPreferredBounds. Adding the preferred location moves local bounds into scene
            // space, so local (0,0,50,30) at location (100,40) becomes (100,40,50,30).
            Rectangle selBounds = (Rectangle)bounds.clone();

            selBounds.translate(selStartLoc.x, selStartLoc.y);

            HashSet<Object> selObjects = new HashSet<>();

            for (Object obj : iScene.getObjects())
            {
                // Every scene object is cast to WFE_IElement, so the scene must hold only such
                // elements.
                if (((WFE_IElement)obj).isSelectable())
                {
                    Widget w = iScene.findWidget(obj);

                    if (w != null)
                    {
                        Rectangle wBounds = w.convertLocalToScene(w.getBounds());

                        if (selBounds.intersects(wBounds))
                        {
                            selObjects.add(obj);
                        }
                    }
                }
            }

            /*
             * Only set the focused object if there is only one in the selection bounds.
             */

            if (selObjects.size() == 1)
            {
                iScene.setFocusedObject(selObjects.iterator().next());
            }

            else
            {
                iScene.setFocusedObject(null);
            }

            // false makes the suggestion replace the current selection rather than invert it.
            iScene.userSelectionSuggested(selObjects, false);
        }
    }
}
