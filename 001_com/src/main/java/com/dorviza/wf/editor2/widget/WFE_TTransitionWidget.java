/*
 * Draws a workflow transition as a cubic curve whose ends leave and enter horizontally. The curve
 * is painted as a wide dark stroke with two thinner, lighter strokes drawn over it one pixel
 * higher, and it ends in an arrow or a dot at the target. CubicCurveRouter flattens the same
 * cached curve into the control points, so the route and the painted line coincide, and
 * paintWidget rebuilds the curve from the first and last of those points. setStyle swaps the three
 * colors and the target shape, and notifyStateChanged chooses the style from the highlight and
 * selection state. Hovering the target end animates the arrow's scale through WFE_TScaler, while
 * TargetHoverAction turns the pointer's distance from the tip into the accelerator value.
 */
package com.dorviza.wf.editor2.widget;

import com.dorviza.wf.editor2.animator.WFE_IScalable;
import com.dorviza.wf.editor2.animator.WFE_TScaler;
import com.dorviza.wf.editor2.graph.WFE_IGraphPinScene;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.UIManager;

import org.netbeans.api.visual.action.WidgetAction;
import org.netbeans.api.visual.anchor.Anchor;
import org.netbeans.api.visual.anchor.AnchorShape;
import org.netbeans.api.visual.anchor.PointShape;
import org.netbeans.api.visual.model.ObjectState;
import org.netbeans.api.visual.router.Router;
import org.netbeans.api.visual.widget.ConnectionWidget;
import org.netbeans.api.visual.widget.Scene;
import org.netbeans.api.visual.widget.Widget;

/**
 * Widget that draws a transition as a curved line.
 * The line is built from several sub-lines with different thicknesses and colors.
 *
 */
public class WFE_TTransitionWidget extends WFE_IEdgeWidget implements WFE_IScalable {

    /**
     * Colors of the normal style: the dark one is the wide base stroke, the light one the middle
     * stroke and the lightest the thin top stroke.
     */
    private static final Color LINE_COLOR_DARK = new Color(112, 123, 11);
    private static final Color LINE_COLOR_LIGHT = new Color(182, 200, 18);
    private static final Color LINE_COLOR_LIGHTEST = new Color(223, 246, 115);

    private static final Color HIGHLIGHTED_LINE_COLOR_DARK = new Color(255, 164, 0);
    private static final Color HIGHLIGHTED_LINE_COLOR_LIGHT = new Color(255, 234, 20);
    private static final Color HIGHLIGHTED_LINE_COLOR_LIGHTEST = new Color(228, 228, 228);

    /**
     * Selected colors come from the look-and-feel table selection color, and the two lighter
     * shades blend it 50% and 75% toward white.
     */
    private static final Color SELECTED_LINE_COLOR_DARK = UIManager.getColor("Table.selectionBackground");
    private static final Color SELECTED_LINE_COLOR_LIGHT = createLighterColor(SELECTED_LINE_COLOR_DARK, 0.50f);
    private static final Color SELECTED_LINE_COLOR_LIGHTEST = createLighterColor(SELECTED_LINE_COLOR_DARK, 0.75f);

    /**
     * Widths 5, 2 and 0.5 are drawn in that order, each over the previous one, so each stroke
     * narrows the band and lightens its centre.
     */
    private static final Stroke STROKE_5_0 = new BasicStroke(5.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);
    private static final Stroke STROKE_2_0 = new BasicStroke(2.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);
    private static final Stroke STROKE_0_5 = new BasicStroke(0.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);

    /**
     * Cache of the last curve and copies of its two endpoints, shared by the router and by
     * paintWidget through getCubicCurve.
     */
    private CubicCurve2D iCurve = null;
    private Point iP1 = null;
    private Point iP2 = null;

    /**
     * Parallel lists: the same index gives a stroke, its paint and its offset. All three are null
     * when no extra strokes are set.
     */
    private Vector<Stroke> iExtraStrokes = null;
    private Vector<Paint> iExtraStrokePaints = null;
    private Vector<Point2D> iExtraStrokeTranslations = null;
    /**
     * Scale factors read only by TargetAnchorArrow.paint, so they enlarge the arrow but not the
     * line.
     */
    private double iScaleX = 1.0;
    private double iScaleY = 1.0;
    private WFE_TScaler iScaler;
    /**
     * Closeness of the pointer to the target tip, set by TargetHoverAction and reset to 0 when the
     * hover ends.
     */
    private double iAccelerator = 0.0;

    /**
     * Creates a new instance of WFE_TTransitionWidget
     *
     * @param iGraphPinScene the scene
     */
    public WFE_TTransitionWidget(Scene iGraphPinScene) {
        super(iGraphPinScene);
        setStyle(Style.NORMAL);
        setRouter(new CubicCurveRouter());
        iScaler = new WFE_TScaler(this);
        // Registers the mouse-move tracking that keeps iAccelerator current while the pointer is
        // over the line.
        getActions().addAction(new TargetHoverAction());
    }

    /**
     * Sets the style of the line
     *
     * @param aStyle the line style
     */
    @Override
    public void setStyle(Style aStyle) {
        Color c1 = null;
        Color c2 = null;
        Color c3 = null;
        AnchorShape anchorShape = null;
        PointShape pointShape = null;

        // Every style uses the same three-stroke layout and changes only the colors and the target
        // shape. TEMPORARY keeps the normal colors but ends in a dot whose light color is at the
        // centre.
        switch (aStyle) {
            case NORMAL:
                c1 = LINE_COLOR_DARK;
                c2 = LINE_COLOR_LIGHT;
                c3 = LINE_COLOR_LIGHTEST;
                anchorShape = new TargetAnchorArrow(c1, c2);
                // The same object serves as end point shape, and its one-argument paint draws
                // nothing, so the ends stay unmarked when control points are painted.
                pointShape = (TargetAnchorArrow) anchorShape;
                break;

            case HIGHLIGHTED:
                c1 = HIGHLIGHTED_LINE_COLOR_DARK;
                c2 = HIGHLIGHTED_LINE_COLOR_LIGHT;
                c3 = HIGHLIGHTED_LINE_COLOR_LIGHTEST;
                anchorShape = new TargetAnchorArrow(c1, c2);
                pointShape = (TargetAnchorArrow) anchorShape;
                break;

            case SELECTED:
                c1 = SELECTED_LINE_COLOR_DARK;
                c2 = SELECTED_LINE_COLOR_LIGHT;
                c3 = SELECTED_LINE_COLOR_LIGHTEST;
                anchorShape = new TargetAnchorArrow(c1, c2);
                pointShape = (TargetAnchorArrow) anchorShape;
                break;

            case TEMPORARY:
                c1 = LINE_COLOR_DARK;
                c2 = LINE_COLOR_LIGHT;
                c3 = LINE_COLOR_LIGHTEST;
                anchorShape = new TargetAnchorDot(c2, c1);
                pointShape = (TargetAnchorDot) anchorShape;
                break;
        }
        // Clearing first stops repeated setStyle calls from piling up strokes: without it, each
        // call would add two more layers.
        clearExtraStrokes();
        setStroke(STROKE_5_0);
        setLineColor(c1);
        // The offset (0, -1) lifts each highlight stroke one pixel above the base stroke, so the
        // line looks lit from above.
        addExtraStroke(STROKE_2_0, c2, 0, -1);
        addExtraStroke(STROKE_0_5, c3, 0, -1);
        setTargetAnchorShape(anchorShape);
        setEndPointShape(pointShape);
        // The color, stroke and shape changes take effect only after the widget is revalidated and
        // repainted.
        revalidate();
    }

    /**
     * Adds the reconnect action to the widget's actions.
     *
     * @param reconnectAction The Reconnect action
     */
    @Override
    public void setReconnectAction(WidgetAction reconnectAction) {
        getActions().addAction(reconnectAction);
    }

    /**
     * Removes the reconnect action from the widget's actions.
     *
     * @param reconnectAction The WidgetAction to remove.
     */
    @Override
    public void removeReconnectAction(WidgetAction reconnectAction) {
        getActions().removeAction(reconnectAction);
    }

    @Override
    public void setMultiReconnectAction(WidgetAction multiReconnectAction) {
        getActions().addAction(multiReconnectAction);
    }

    @Override
    public void removeMultiReconnectAction(WidgetAction multiReconnectAction) {
        getActions().removeAction(multiReconnectAction);
    }

    @Override
    protected void paintWidget() {
        final Graphics2D gr = getGraphics();

        // Ends come from the routed control points, and painting stops when either is null, for
        // example when the router returned an empty list.
        Point sourceAnchorPoint = getFirstControlPoint();
        Point targetAnchorPoint = getLastControlPoint();

        if ((sourceAnchorPoint == null) || (targetAnchorPoint == null)) {
            return;
        }

        // Both target shapes in this class report a cut distance of 0. Rotations stay 0, so any
        // cut moves a point only along +x.
        boolean isSourceCutDistance = getSourceAnchorShape().getCutDistance() != 0.0f;
        boolean isTargetCutDistance = getTargetAnchorShape().getCutDistance() != 0.0f;

        double sourceRotation = 0.0;
        double targetRotation = 0.0;

        if (isSourceCutDistance || isTargetCutDistance) {
            // With rotation 0, cos is 1 and sin is 0: a cut of 4 moves the point 4 pixels right
            // and leaves y unchanged.
            sourceAnchorPoint = new Point(sourceAnchorPoint.x + (int) (getSourceAnchorShape().getCutDistance() * Math.cos(sourceRotation)),
                    sourceAnchorPoint.y + (int) (getSourceAnchorShape().getCutDistance() * Math.sin(sourceRotation)));
            targetAnchorPoint = new Point(targetAnchorPoint.x + (int) (getTargetAnchorShape().getCutDistance() * Math.cos(targetRotation)),
                    targetAnchorPoint.y + (int) (getTargetAnchorShape().getCutDistance() * Math.sin(targetRotation)));
        }

        // Returns the cached curve when the endpoints have not changed, which is the same object
        // the router flattened.
        CubicCurve2D curve = getCubicCurve(sourceAnchorPoint, targetAnchorPoint);

        // The hints are cloned so that the pure stroke control set next can be undone after the
        // strokes are drawn.
        RenderingHints prevRenderingHints = (RenderingHints) gr.getRenderingHints().clone();
        gr.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

        Stroke pstroke = gr.getStroke();
        gr.setStroke(getStroke());
        // The base stroke uses the foreground that notifyStateChanged sets, not the line color
        // stored directly by setStyle.
        gr.setPaint(getForeground());
        gr.draw(curve);

        // Each extra stroke is drawn under its own translation, and the saved transform is put
        // back so offsets don't add up from one stroke to the next.
        if (iExtraStrokes != null) {
            for (int i = 0; i < iExtraStrokes.size(); i++) {
                gr.setStroke(iExtraStrokes.get(i));
                gr.setPaint(iExtraStrokePaints.get(i));
                Point2D translate = iExtraStrokeTranslations.get(i);
                AffineTransform prevTransform = gr.getTransform();
                gr.translate(translate.getX(), translate.getY());
                gr.draw(curve);
                gr.setTransform(prevTransform);
            }
        }

        gr.setStroke(pstroke);
        gr.setPaint(getForeground());
        gr.setRenderingHints(prevRenderingHints);

        // Anchor shapes are painted in local coordinates with the origin moved to the anchor
        // point. Both shapes here report isLineOriented false, so no rotation is applied.
        AffineTransform atrans = gr.getTransform();
        gr.translate(sourceAnchorPoint.x, sourceAnchorPoint.y);
        if (getSourceAnchorShape().isLineOriented()) {
            gr.rotate(sourceRotation);
        }
        getSourceAnchorShape().paint(gr, true);
        gr.setTransform(atrans);

        atrans = gr.getTransform();
        gr.translate(targetAnchorPoint.x, targetAnchorPoint.y);
        if (getTargetAnchorShape().isLineOriented()) {
            gr.rotate(targetRotation);
        }
        getTargetAnchorShape().paint(gr, false);
        gr.setTransform(atrans);

        // paint control points
        if (isPaintControlPoints()) {
            // Control points are the flattened curve points. The first and last use the end point
            // shape and the rest use the control point shape.
            int last = getControlPoints().size() - 1;
            for (int index = 0; index <= last; index++) {
                Point p = getControlPoint(index);
                atrans = gr.getTransform();
                gr.translate(p.x, p.y);
                if (index == 0 || index == last) {
                    getEndPointShape().paint(gr);
                } else {
                    getControlPointShape().paint(gr);
                }
                gr.setTransform(atrans);
            }
        }

    }

    private void clearExtraStrokes() {
        iExtraStrokes = null;
        iExtraStrokePaints = null;
        iExtraStrokeTranslations = null;
    }

    /**
     * The lists are created lazily with capacity 2, matching the two strokes that setStyle adds.
     */
    private void addExtraStroke(Stroke extraStroke, Paint extraStrokePaint, double translateX, double translateY) {
        if (iExtraStrokes == null) {
            iExtraStrokes = new Vector<Stroke>(2);
            iExtraStrokePaints = new Vector<Paint>(2);
            iExtraStrokeTranslations = new Vector<Point2D>(2);
        }
        iExtraStrokes.add(extraStroke);
        iExtraStrokePaints.add(extraStrokePaint);
        iExtraStrokeTranslations.add(new Point2D.Double(translateX, translateY));
    }

    private CubicCurve2D getCubicCurve(Point p1, Point p2) {
        // Rebuilds on first use or when either endpoint moves. Copies are stored because Point is
        // mutable and the caller's objects could change under the cache.
        if (iCurve == null || iP1 == null || iP2 == null || !iP1.equals(p1) || !iP2.equals(p2)) {
            iCurve = createCubicCurve(p1, p2);
            iP1 = new Point(p1);
            iP2 = new Point(p2);
        }
        return iCurve;
    }

    /**
     * Control points sit level with each end, d to the right of the source and d to the left of
     * the target, so the tangents at both ends are horizontal. For p1=(0,0) and p2=(40,100), d=20
     * is raised to 50, giving cp1=(50,0) and cp2=(-10,100).
     */
    private CubicCurve2D createCubicCurve(Point p1, Point p2) {
        int d = (p2.x - p1.x) / 2;
        if (p1.y != p2.y) {
            // The minimum of 50 applies only when the ends differ in y, so a short level link
            // stays a straight line. Short backward links, where d is negative, also get 50.
            if (d < 50 && d > -50) {
                d = 50;
            }
        }
        // Taking the absolute value makes the curve always leave the source to the right and enter
        // the target from the left. For p1=(200,0) and p2=(0,50), d=-100 becomes 100.
        d = Math.abs(d);
        int x1 = p1.x + d;
        int x2 = p2.x - d;
        Point cp1 = new Point(x1, p1.y);
        Point cp2 = new Point(x2, p2.y);
        return new CubicCurve2D.Double(p1.x, p1.y, cp1.x, cp1.y, cp2.x, cp2.y, p2.x, p2.y);
    }

    public void notifyStateChanged(ObjectState previous, ObjectState state) {
        // A set line color wins over the look-and-feel color. This runs before setStyle below, so
        // it uses the line color of the previous style.
        setForeground(getLineColor() != null ? getLineColor() : getScene().getLookFeel().getLineColor(state));
        if (previous.isHighlighted() != state.isHighlighted()) {
            if (state.isHighlighted()) {
                setStyle(Style.HIGHLIGHTED);
            } else {
                setStyle(state.isSelected() ? Style.SELECTED : Style.NORMAL);
            }
        }
        // When highlight and selection both change at once, this block runs last and wins: turning
        // on both leaves SELECTED.
        if (previous.isSelected() != state.isSelected()) {
            if (state.isSelected()) {
                setStyle(Style.SELECTED);
            } else {
                setStyle(state.isHighlighted() ? Style.HIGHLIGHTED : Style.NORMAL);
            }
        }
    }

    @Override
    public void notifyTargetHoverChanged(boolean isHovered) {
        if (isHovered) {
            if (((WFE_IGraphPinScene) getScene()).getPrivileges().areWorkflowStructureChangesAllowed()) {
                iScaler.setParams(getScaleX(), getScaleY(), 1.4, 1.4);
                iScaler.start(100L);
            }
        } else {
            // The accelerator is reset even when changes are not allowed, so a stale value never
            // outlives the hover.
            iAccelerator = 0.0;
            if (((WFE_IGraphPinScene) getScene()).getPrivileges().areWorkflowStructureChangesAllowed()) {
                iScaler.setParams(getScaleX(), getScaleY(), 1.0, 1.0);
                iScaler.start(250L);
            }
        }
    }

    @Override
    public void setTargetHoverAction(WidgetAction wa) {
        getActions().addAction(wa);
    }

    @Override
    public void setScaleX(double scaleX) {
        // Scale setters store the value only. It shows up when the arrow is next painted.
        iScaleX = scaleX;
    }

    @Override
    public double getScaleX() {
        return iScaleX;
    }

    @Override
    public void setScaleY(double scaleY) {
        iScaleY = scaleY;
    }

    @Override
    public double getScaleY() {
        return iScaleY;
    }

    @Override
    public void revalidateImmediately() {
        // Validating the scene right after revalidate applies the new size at once instead of at
        // the next validation pass.
        revalidate();
        getScene().validate();
    }

    @Override
    public double getAccelerator() {
        return iAccelerator;
    }

    @Override
    protected Rectangle calculateClientArea() {
        // Grows the area by twice the base stroke width: a width of 5.0 gives 10 on every side. An
        // empty rectangle is left as it is, so an unrouted widget keeps empty bounds.
        Rectangle cba = super.calculateClientArea();
        int d = 0;
        if (getStroke() instanceof BasicStroke) {
            float f = ((BasicStroke) getStroke()).getLineWidth();
            f *= 2;
            d = (int) Math.ceil(f);
        }
        if (!cba.equals(new Rectangle())) {
            cba.grow(d, d);
        }
        return cba;
    }

    /**
     * Each channel moves linearly toward 255. With bias 0.5 a red of 0 becomes round(127.5) = 128,
     * and bias 0 would return the same color.
     */
    private static Color createLighterColor(Color c, float bias) {
        int newR = Math.round((1 - bias) * c.getRed() + bias * 255);
        int newG = Math.round((1 - bias) * c.getGreen() + bias * 255);
        int newB = Math.round((1 - bias) * c.getBlue() + bias * 255);
        return new Color(newR, newG, newB);
    }

    /**
     * Router that creates a cubic curve from the source anchor to the target anchor
     */
    private class CubicCurveRouter implements Router {

        @Override
        public List<Point> routeConnection(ConnectionWidget widget) {
            // Returns an empty list when either anchor is missing. Otherwise it flattens the
            // cached curve with flatness 1.0 and keeps the rounded end of each move or line
            // segment as a control point.
            ArrayList<Point> pl = new ArrayList<Point>();
            Anchor sa = widget.getSourceAnchor();
            Anchor ta = widget.getTargetAnchor();

            if (sa == null || ta == null) {
                return pl;
            }

            Point p1 = sa.compute(widget.getSourceAnchorEntry()).getAnchorSceneLocation();
            Point p2 = ta.compute(widget.getTargetAnchorEntry()).getAnchorSceneLocation();
            // Uses and updates the same cache as paintWidget, so the next paint with unchanged
            // endpoints reuses this curve.
            CubicCurve2D curve = getCubicCurve(p1, p2);
            PathIterator it = curve.getPathIterator(null, 1.0);

            while (!it.isDone()) {
                // A flattening iterator yields only move, line and close segments, so only the
                // first coordinate pair is read.
                double[] coords = new double[6];
                int type = it.currentSegment(coords);

                if (type == PathIterator.SEG_MOVETO || type == PathIterator.SEG_LINETO) {
                    Point p = new Point((int) Math.round(coords[0]), (int) Math.round(coords[1]));
                    pl.add(p);
                }

                it.next();
            }

            return pl;
        }
    }

    /**
     * Implementation for an arrow-shaped anchor
     *
     */
    private class TargetAnchorArrow implements AnchorShape, PointShape {

        /**
         * Arrow outline with its tip at (5,0), back corners at (-5,±5) and a notch at x=-3. It is
         * filled with the inner paint and outlined with the outer paint.
         */
        private GeneralPath iArrow = new GeneralPath();
        private Paint iOuterPaint;
        private Paint iInnerPaint;

        public TargetAnchorArrow(Paint aOuterPaint, Paint aInnerPaint) {
            iArrow.moveTo(-5, 5);
            iArrow.lineTo(5, 0);
            iArrow.lineTo(-5, -5);
            iArrow.lineTo(-3, -2.5f);
            iArrow.lineTo(-3, 2.5f);
            iArrow.closePath();
            iOuterPaint = aOuterPaint;
            iInnerPaint = aInnerPaint;
        }

        @Override
        public double getCutDistance() {
            return 0;
        }

        @Override
        public int getRadius() {
            // Path bounds are 10 by 10, so the radius is (int)(10*1.4)/2 = 7. TargetHoverAction
            // uses this radius for the accelerator.
            Rectangle bounds = iArrow.getBounds();
            if (bounds.width > bounds.height) {
                return (int) (bounds.width * 1.4) / 2;
            }
            return (int) (bounds.height * 1.4) / 2;
        }

        @Override
        public boolean isLineOriented() {
            return false;
        }

        @Override
        public void paint(Graphics2D graphics, boolean sourceAnchor) {
            Paint paint = graphics.getPaint();
            Stroke stroke = graphics.getStroke();
            RenderingHints prevRenderingHints = (RenderingHints) graphics.getRenderingHints().clone();
            graphics.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

            // Scaling happens after the caller has moved the origin to the anchor, so the arrow
            // grows about the target point.
            graphics.scale(iScaleX, iScaleY);

            graphics.setPaint(iInnerPaint);
            graphics.fill(iArrow);
            graphics.setPaint(iOuterPaint);
            // A one-pixel outline with round joins. Paint, stroke and hints are then restored, and
            // the caller restores the transform.
            graphics.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));
            graphics.draw(iArrow);

            graphics.setPaint(paint);
            graphics.setStroke(stroke);
            graphics.setRenderingHints(prevRenderingHints);
        }

        /**
         * Draws nothing, so when used as the end point shape the route's ends are not marked.
         */
        @Override
        public void paint(Graphics2D graphics) {
        }
    }

    /**
     * Implementation for a dot-shaped anchor
     *
     */
    private class TargetAnchorDot implements AnchorShape, PointShape {

        /**
         * Dot 14 pixels across, centred on the anchor point.
         */
        private Ellipse2D iDot = new Ellipse2D.Double(-7, -7, 14, 14);
        private Paint iPaint;

        public TargetAnchorDot(Color aInner, Color aOuter) {
            // Gradient with centre (0,0) in the inner color, and a point 7 below it, the dot's
            // radius, in the outer color.
            iPaint = new WFE_TRoundGradientPaint(0.0, 0.0, aInner, new Point2D.Double(0.0, 7.0), aOuter);
        }

        @Override
        public double getCutDistance() {
            return 0;
        }

        @Override
        public int getRadius() {
            // Bounds are 14 by 14, so the radius is 7.
            Rectangle bounds = iDot.getBounds();
            if (bounds.width > bounds.height) {
                return bounds.width / 2;
            }
            return bounds.height / 2;
        }

        @Override
        public boolean isLineOriented() {
            return false;
        }

        @Override
        public void paint(Graphics2D g, boolean sourceAnchor) {
            // Applies no scale, so the dot keeps its size during hover animation.
            Paint paint = g.getPaint();
            g.setPaint(iPaint);
            g.fill(iDot);
            g.setPaint(paint);
        }

        @Override
        public void paint(Graphics2D g) {
        }
    }

    private class TargetHoverAction extends WidgetAction.Adapter {

        @Override
        public State mouseMoved(Widget widget, WidgetMouseEvent event) {
            // Acts only when the hit point is the last control point, the target. With radius 7,
            // r² is 49, and a pointer 3.5 pixels away gives (49 - 12.25) / 49 = 0.75, or 1.0 right
            // at the tip. REJECTED lets other actions still receive the event.
            Point widgetPoint = event.getPoint();
            int controlPointHit = getControlPointHitAt(widgetPoint);
            List<Point> controlPoints = getControlPoints();
            if ((controlPoints != null) && (controlPointHit == controlPoints.size() - 1)) {
                Point targetPoint = controlPoints.get(controlPointHit);
                int r2 = getEndPointShape().getRadius();
                r2 *= r2;
                iAccelerator = (r2 - Point.distanceSq(targetPoint.x, targetPoint.y, widgetPoint.x, widgetPoint.y)) / r2;
            }
            return State.REJECTED;
        }
    }
}
