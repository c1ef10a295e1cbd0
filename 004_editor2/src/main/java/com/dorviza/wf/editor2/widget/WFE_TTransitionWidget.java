/*
 * Draws a workflow transition as a horizontal-tangent cubic Bézier curve with a dot or arrow at
 * its target end. The router computes the curve between the two anchors and turns it into a
 * polyline of control points, and paintWidget redraws the same cached curve as three stacked
 * strokes. setStyle picks the colours and the target shape. Hovering the target end makes
 * TargetHoverAction update the accelerator and makes notifyTargetHoverChanged start a WFE_TScaler
 * animation. That animation drives the scale values the arrow shape paints with.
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
 * This widget represents a transition (link) from one pin to another in the workflow designer graph.
 */
public class WFE_TTransitionWidget extends WFE_IEdgeWidget implements WFE_IScalable
{
    /**
     * Three shades for the normal style: the darkest colours the thick base stroke, and the two
     * lighter ones colour the thinner strokes laid over it.
     */
    private static final Color LINE_COLOR_DARK = new Color(0x707B0B);
    private static final Color LINE_COLOR_LIGHT = new Color(0xB6C812);
    private static final Color LINE_COLOR_LIGHTEST = new Color(0xDFF673);

    /**
     * The same three roles as the line colours above, used by the HIGHLIGHTED style.
     */
    private static final Color HIGHLIGHTED_LINE_COLOR_DARK = new Color(0xffa400);
    private static final Color HIGHLIGHTED_LINE_COLOR_LIGHT = new Color(0xffea14);
    private static final Color HIGHLIGHTED_LINE_COLOR_LIGHTEST = new Color(0xe4e4e4);

    /**
     * Base, middle and top stroke widths for the layered line, drawn in that order so each thinner
     * stroke lands on top of the wider one.
     */
    private static final Stroke STROKE_5_0 = new BasicStroke( 5.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER );
    private static final Stroke STROKE_2_0 = new BasicStroke( 2.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER );
    private static final Stroke STROKE_0_5 = new BasicStroke( 0.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER );

    /**
     * Cache of the last curve, keyed by the two end points it was built from.
     */
    private CubicCurve2D iCurve = null;
    private Point iP1 = null;
    private Point iP2 = null;

    /**
     * Parallel lists: entry i of each holds the stroke, paint and drawing offset of the i-th
     * overlay stroke. They are either all null or all the same length.
     */
    private Vector< Stroke > iExtraStrokes = null;
    private Vector< Paint > iExtraStrokePaints = null;
    private Vector< Point2D > iExtraStrokeTranslations = null;
    
    /**
     * Current scale, written by the WFE_TScaler animation and applied only when the arrow target
     * shape is painted.
     */
    private double iScaleX = 1.0;
    private double iScaleY = 1.0;
    private WFE_TScaler iScaler;
    
    /**
     * Closeness of the mouse to the target end, from 0 at the edge of the end shape to 1 at its
     * centre; reset to 0 when the hover ends.
     */
    private double iAccelerator = 0.0;
    
    /**
     * setStyle runs before the router is installed, so the stroke layers and anchor shapes exist
     * before any route is computed.
     */
    public WFE_TTransitionWidget( Scene scene )
    {
      super(scene);
      setStyle( Style.NORMAL );    
      setRouter( new CubicCurveRouter() );
      iScaler = new WFE_TScaler( this );

      getActions().addAction( new TargetHoverAction() );
    }

    /**
     * Defined by WFE_IEdgeWidget
    * 
    */
    public void setStyle( Style aStyle )
    {
      Color color = null;
      Color color2 = null; 
      Color color3 = null;

      AnchorShape sourceAnchorShape = null;
      PointShape controlPointShape = null;

      switch(aStyle)
      {
        case NORMAL:
          color =LINE_COLOR_DARK;
          color2=LINE_COLOR_LIGHT;
          color3=LINE_COLOR_LIGHTEST;

          sourceAnchorShape = new TargetAnchorArrow( color, color2 );
          controlPointShape = (TargetAnchorArrow)sourceAnchorShape;
          break;
    
        case HIGHLIGHTED:
          color =HIGHLIGHTED_LINE_COLOR_DARK;
          color2=HIGHLIGHTED_LINE_COLOR_LIGHT;
          color3=HIGHLIGHTED_LINE_COLOR_LIGHTEST;

          sourceAnchorShape = new TargetAnchorArrow( color, color2 );
          controlPointShape = (TargetAnchorArrow)sourceAnchorShape;
          break;
    
        case TEMPORARY:
          color =LINE_COLOR_DARK;
          color2=LINE_COLOR_LIGHT;
          color3=LINE_COLOR_LIGHTEST;
    
          sourceAnchorShape = new TargetAnchorDot( color2, color );
          controlPointShape = (TargetAnchorDot)sourceAnchorShape;
          break;
          
      // An unknown style leaves the colours and shapes null, so the line is still rebuilt, but
      // with no colour and no target shape.
      default:
        break;
      }
         
      // Clearing first keeps repeated setStyle calls from stacking more overlay strokes on the old
      // ones.
      clearExtraStrokes();
      setStroke( STROKE_5_0 );
      setLineColor( color );
      // Both overlays are shifted up by one pixel, so the lighter stripes sit above the centre of
      // the dark base and give it a raised look.
      addExtraStroke( STROKE_2_0, color2, 0.0, -1.0 );
      addExtraStroke( STROKE_0_5, color3, 0.0, -1.0 );
        
      // One object serves as both the target anchor and the end-point shape, so the arrow or dot
      // radius also sets the end-point hit size.
      setTargetAnchorShape( sourceAnchorShape );
      setEndPointShape( controlPointShape );
      revalidate();
    }

    public void setReconnectAction( WidgetAction aAction )
    {
      getActions().addAction( aAction );
    }

    public void removeReconnectAction( WidgetAction aAction )
    {
      getActions().removeAction( aAction );
    }
    
    public void setMultiReconnectAction( WidgetAction aAction )
    {
      getActions().addAction( aAction );
    }

    public void removeMultiReconnectAction( WidgetAction aAction )
    {
      getActions().removeAction( aAction );
    }

    /**
     * Draws the cached curve between the first and last control points with every stroke layer,
     * then the anchor shapes at both ends, then the control-point markers if they are turned on.
     */
    protected void paintWidget()
    {
      Graphics2D graphSystem = getGraphics();

      Point sourceControlPoint= getFirstControlPoint ();
      CubicCurve2D line;
      AffineTransform oldAT;
      RenderingHints     oldHints;
      Stroke             oldStroke;

      Point secondLastControlPoint= getLastControlPoint();
      // The first and last control points are the anchor locations produced by the router; without
      // them there is nothing to draw.
      if( sourceControlPoint == null || secondLastControlPoint == null )
      {
        return;
      }

      // Both angles stay 0, so any cut distance moves an end point only along x. For example, a
      // cut distance of 4 moves (10,20) to (14,20).
      double angleSource= 0;
      double angleTarget= 0;

      boolean lineOrientedSource= getSourceAnchorShape().getCutDistance() != 0.0f;
      boolean lineOrientedTarget= getTargetAnchorShape().getCutDistance() != 0.0f;
      if( lineOrientedSource || lineOrientedTarget )
      {
        sourceControlPoint= new Point( sourceControlPoint.x + ( int )( getSourceAnchorShape().getCutDistance() * Math.cos( angleSource ) )
                                     ,sourceControlPoint.y + ( int )( getSourceAnchorShape().getCutDistance() * Math.sin( angleSource ) ) );

        secondLastControlPoint= new Point( secondLastControlPoint.x + ( int )( getTargetAnchorShape().getCutDistance() * Math.cos( angleTarget ) )
                                         ,secondLastControlPoint.y + ( int )( getTargetAnchorShape().getCutDistance() * Math.sin( angleTarget ) ) );
      }
      // When no cut distance applies, these are the same end points the router passed in, so the
      // cached curve is reused rather than rebuilt.
      line= getCubicCurve( sourceControlPoint, secondLastControlPoint );

      // The hints are cloned and restored afterwards so that stroke control is set to pure only
      // while this line is drawn.
      oldHints= ( RenderingHints )graphSystem.getRenderingHints().clone();
      graphSystem.setRenderingHint( RenderingHints.KEY_STROKE_CONTROL , RenderingHints.VALUE_STROKE_PURE );
      oldStroke= graphSystem.getStroke();
      graphSystem.setStroke( getStroke() );
      graphSystem.setPaint( getForeground() );
      graphSystem.draw( line );
      if( iExtraStrokes != null )
      {
        for( int I= 0; I < iExtraStrokes.size(); I++ )
        {
          graphSystem.setStroke( iExtraStrokes.get(I) );
          graphSystem.setPaint( iExtraStrokePaints.get(I) );

          Point2D xy= iExtraStrokeTranslations.get(I);
          // The transform is saved and restored for each overlay, so every overlay offset is taken
          // from the original origin and offsets never add up.
          AffineTransform at = graphSystem.getTransform();
          graphSystem.translate( xy.getX(), xy.getY() );
          graphSystem.draw( line );
          graphSystem.setTransform( at );
        }
      }
      graphSystem.setStroke( oldStroke );
      graphSystem.setPaint( getForeground() );
      graphSystem.setRenderingHints( oldHints );

      // Each anchor shape draws around its own origin, so the graphics are moved to the end point
      // and then put back, which also undoes any scaling the shape adds.
      oldAT= graphSystem.getTransform();
      graphSystem.translate( sourceControlPoint.x, sourceControlPoint.y );
      if( getSourceAnchorShape().isLineOriented() )
      {
        graphSystem.rotate( angleSource );
      }
      getSourceAnchorShape().paint( graphSystem, true );
      graphSystem.setTransform( oldAT );

      oldAT= graphSystem.getTransform();
      graphSystem.translate( secondLastControlPoint.x, secondLastControlPoint.y );
      if( getTargetAnchorShape().isLineOriented() )
      {
        graphSystem.rotate( angleTarget );
      }
      getTargetAnchorShape().paint( graphSystem, false );
      graphSystem.setTransform( oldAT );
  
      // The router fills the control points with the flattened curve, so markers appear along the
      // whole line. Only the first and last get the end-point shape.
      if( isPaintControlPoints() )
      {
        List< Point > controlPoints= getControlPoints();
        int lastControlPointIndex= controlPoints.size() - 1;
        Point cpoint;

        for( int index= 0; index <= lastControlPointIndex; index ++ )
        {
          cpoint= getControlPoint( index );

          oldAT= graphSystem.getTransform();
          graphSystem.translate( cpoint.x, cpoint.y );
          if( index == 0 || index == lastControlPointIndex )
          {
            getEndPointShape().paint( graphSystem );
          }
          else
          {
            getControlPointShape().paint( graphSystem );
          }
          graphSystem.setTransform( oldAT );
        }
      }
    }

    /**
     * Drops all three lists together so their indices stay matched.
     */
    private void clearExtraStrokes()
    {
      iExtraStrokes = null;
      iExtraStrokePaints = null;
      iExtraStrokeTranslations = null;
    }

    /**
     * The lists are created on first use with room for the two overlays setStyle adds.
     */
    private void addExtraStroke( Stroke aStroke, Paint aStrokePaint, double aTranslateX, double aTranslateY )
    {
      if( iExtraStrokes == null )
      {
        iExtraStrokes = new Vector< Stroke >(2);
        iExtraStrokePaints = new Vector< Paint >(2);
        iExtraStrokeTranslations = new Vector< Point2D >(2);
      }

      iExtraStrokes.add( aStroke );
      iExtraStrokePaints.add( aStrokePaint );
      iExtraStrokeTranslations.add( new Point2D.Double( aTranslateX, aTranslateY ) );
    }

    // Recreates the cached curve only when the end points have moved.
    private CubicCurve2D getCubicCurve( Point p1, Point p2 )
    {
      // Point is mutable, so copies are stored; a caller that later moves its own Point cannot
      // silently change the cache key.
      if( iCurve == null || iP1 == null || iP2 == null || !iP1.equals( p1 ) || !iP2.equals( p2 ) )
      {
        iCurve = createCubicCurve( p1, p2 );    
        iP1 = new Point( p1 );
        iP2 = new Point( p2 );
      }
      return iCurve;
    }

    /**
     * Builds a curve that leaves p1 heading right and enters p2 heading right, with each control
     * point level with its own end. Example: p1=(0,0), p2=(300,0) gives control points (150,0) and
     * (150,0), so the curve is straight.
     */
    private CubicCurve2D createCubicCurve( Point p1, Point p2 )
    {
      int minDist = 50;

      int dx = (p2.x - p1.x)/2;

      // Ends on different rows but closer than 50 horizontally get a fixed 50 offset so the curve
      // still bends visibly. Example: p1=(0,0), p2=(40,100) gives dx 20, raised to 50, so the
      // control points are (50,0) and (-10,100).
      if( p1.y != p2.y && dx < minDist && dx > -minDist )
      {
        dx = minDist;
      }

      // The absolute value means a target left of the source loops outward. Example: p1=(200,0),
      // p2=(0,80) gives dx -100, so the control points are (300,0) and (-100,80).
      int adx = Math.abs( dx );
      int cpx1 = p1.x + adx;
      int cpx2 = p2.x - adx;
      Point cp1 = new Point( cpx1, p1.y );
      Point cp2 = new Point( cpx2, p2.y );

      return new CubicCurve2D.Double( p1.x, p1.y, cp1.x, cp1.y, cp2.x, cp2.y, p2.x, p2.y );
    }

    /**
     * The style's line colour wins over the look-and-feel colour. The style is rebuilt only when
     * the highlight flag flips, not on every other state change.
     */
    public void notifyStateChanged( ObjectState aPreviousState, ObjectState aState )
    {
      Color fg = getLineColor() != null ? getLineColor() : getScene().getLookFeel().getLineColor( aState );
      setForeground( fg );

      if( aPreviousState.isHighlighted() != aState.isHighlighted() )
        setStyle( aState.isHighlighted() ? Style.HIGHLIGHTED : Style.NORMAL );
    }
    
    /**
     * Each animation starts from the current scale, so leaving before the grow-to-1.4 finishes
     * shrinks back from wherever it reached.
     */
    public void notifyTargetHoverChanged( boolean aPressed )
    {        
      if( aPressed )
      {
        if ( ((WFE_IGraphPinScene)getScene()).getPrivileges().areWorkflowStructureChangesAllowed() )
        {
          iScaler.setParams( getScaleX(), getScaleY(), 1.4, 1.4 );
          iScaler.start( 100L );
        }
      }
      else
      {
        // Reset before the privilege check, so the accelerator falls to 0 even when no animation
        // runs.
        iAccelerator = 0.0;
        
        if ( ((WFE_IGraphPinScene)getScene()).getPrivileges().areWorkflowStructureChangesAllowed() )
        {
          iScaler.setParams( getScaleX(), getScaleY(), 1.0, 1.0 );
          iScaler.start( 250L );
        }
      }
    }

    public void setTargetHoverAction( WidgetAction aAction )
    {
      getActions().addAction( aAction );
    }
    
    @Override
    public void setScaleX( double aScaleX )
    {
      iScaleX = aScaleX;
    }

    @Override
    public double getScaleX()
    {
      return iScaleX;
    }

    @Override
    public void setScaleY( double aScaleY )
    {
      iScaleY = aScaleY;
    }

    @Override
    public double getScaleY()
    {
      return iScaleY;
    }
    /**
     * Validating the scene at once makes a new scale show up on the next paint instead of waiting
     * for the usual validation pass.
     */
    @Override
    public void revalidateImmediately()
    {
      revalidate();
      getScene().validate();
    }
    
    
    /**
     * Gives the connection the flattened cubic curve as its control points, so the points the
     * widget works with follow the drawn line rather than a straight chord.
     */
    private class CubicCurveRouter implements Router
    {
        public List<Point> routeConnection (ConnectionWidget widget)
        {
            ArrayList<Point> controlPoints = new ArrayList<Point> ();
            Anchor sourceAnchor = widget.getSourceAnchor ();
            Anchor targetAnchor = widget.getTargetAnchor ();
            // With an anchor missing the route is empty, and paintWidget then finds no end points.
            if (sourceAnchor == null  ||  targetAnchor == null)
                return controlPoints;

            Point sceneStart = sourceAnchor.compute (widget.getSourceAnchorEntry ()).getAnchorSceneLocation ();
            Point sceneEnd = targetAnchor.compute (widget.getTargetAnchorEntry ()).getAnchorSceneLocation ();

            // A flatness of 1.0 keeps each straight segment within one unit of the true curve. The
            // first point is the source anchor and the last is the target anchor.
            PathIterator iterator = getCubicCurve( sceneStart, sceneEnd ).getPathIterator( null, 1.0 );
            while( ! iterator.isDone() )
            {
              double[] coords= new double[6];
              int segmentType= iterator.currentSegment( coords );

              if( segmentType == PathIterator.SEG_MOVETO || segmentType == PathIterator.SEG_LINETO )
              {
                controlPoints.add( new Point( (int)Math.round( coords[ 0 ] ), (int)Math.round( coords[ 1 ] ) ) );
              }
              iterator.next();
            }

            return controlPoints;
        }
    }

    /**
     * Target shape for the TEMPORARY style: a filled 14-unit disc centred on the end point, never
     * rotated or scaled.
     */
    private class TargetAnchorDot implements AnchorShape,PointShape
    {
      private Ellipse2D iDot= new Ellipse2D.Double( -7.0, -7.0, 14.0, 14.0 );

      private Paint iPaint;
  
      public TargetAnchorDot( Color aDarkCenter, Color aLightCenter )
      {
        // The paint is centred at the origin with a reference point 7 units away, which matches
        // the disc's radius.
        iPaint = new WFE_TRoundGradientPaint( 0.0, 0.0, aDarkCenter, new Point2D.Double( 0.0, 7.0 ), aLightCenter );
      }
  
      /**
       * Implements interface abstraction.
      */
      public double getCutDistance()
      {
        // A cut distance of 0 lets the line run to the disc's centre, where the disc covers it.
        return 0.0f;
      }
  
      /**
       * Implements interface abstraction.
      */
      public int getRadius()
      {
        // For the 14×14 disc this gives 7.
        Rectangle bounds= iDot.getBounds();

        if( bounds.width > bounds.height )
        {
          return bounds.width / 2;
        }
        else
        {
          return bounds.height / 2;
        }
      }

      /**
       * Implements interface abstraction.
      * 
      * @return <code>false</code>
      */
      public boolean isLineOriented()
      {
        return false;
      }

      /**
       * Implements interface abstraction.
      * 
      * @param aGraphSystem 
      * @param aSource <code>true</code> for source <code>false</code> for target
      */
      public void paint( Graphics2D aGraphSystem, boolean aSource )
      {
        Paint       oldPaint= aGraphSystem.getPaint();

        aGraphSystem.setPaint( iPaint );
        aGraphSystem.fill( iDot );
        aGraphSystem.setPaint( oldPaint );
      }

      /**
       * Implements interface abstraction.
      * 
      * @param aGraphSystem Empty method
      */
      public void paint( Graphics2D aGraphSystem )
      {
      }
    }

    /**
     * Target shape for the NORMAL and HIGHLIGHTED styles: a notched arrowhead pointing toward +x,
     * filled light and outlined dark, drawn at the current hover scale.
     */
    private class TargetAnchorArrow implements AnchorShape, PointShape
    {
      /**
       * It is never rotated, which fits because createCubicCurve always makes the curve arrive at
       * its target heading right.
       */
      private GeneralPath iArrow= new GeneralPath();

      private Paint iOuterPaint;

      private Paint iInnerPaint;

      public TargetAnchorArrow( Paint aDarkPaint, Paint aLightPaint )
      {
        iArrow.moveTo(  -5.0f, 5.0f);
        iArrow.lineTo(   5.0f, 0.0f);
        iArrow.lineTo(  -5.0f, -5.0f);
        iArrow.lineTo(  -3.0f, -2.5f);
        iArrow.lineTo(  -3.0f, 2.5f);
        iArrow.closePath();

        iOuterPaint = aDarkPaint;
        iInnerPaint = aLightPaint;
      }

      /**
       * Implement abstraction.
      */
      public double getCutDistance()
      {
        return 0.0f;
      }

      /**
       * Implement abstraction.
      */
      public int getRadius()
      {
        // The 10×10 bounds give (int)(10*1.4)/2 = 7. The factor 1.4 matches the largest hover
        // scale, so the radius covers the fully grown arrow.
        Rectangle bounds= iArrow.getBounds();

        if( bounds.width > bounds.height )
        {
          return( int )( bounds.width * 1.4 ) / 2;
        }
        else
        {
          return( int )( bounds.height * 1.4 ) / 2;
        }
      }

      /**
       * Implement abstraction.
      * 
      * @return <code>false</code>
      */
      public boolean isLineOriented()
      {
        return false;
      }

      /**
       * Implement abstraction.
      * 
      * @param aGraphSystem
      * @param aSource <code>true</code> for source <code>false</code> for target
      */
      public void paint( Graphics2D aGraphSystem, boolean aSource )
      {
        Paint       oldPaint;
        Stroke      oldStroke;
        RenderingHints     oldHints; 

        oldPaint= aGraphSystem.getPaint();
        oldStroke= aGraphSystem.getStroke();
        oldHints= ( RenderingHints )aGraphSystem.getRenderingHints().clone();

        aGraphSystem.setRenderingHint( RenderingHints.KEY_STROKE_CONTROL , RenderingHints.VALUE_STROKE_PURE );
        // The scale is not undone here; paintWidget restores the whole transform after this call.
        aGraphSystem.scale( iScaleX, iScaleY);
        aGraphSystem.setPaint( iInnerPaint );
        aGraphSystem.fill( iArrow );
        aGraphSystem.setPaint( iOuterPaint );
        aGraphSystem.setStroke( new BasicStroke( 1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND ) );
        aGraphSystem.draw( iArrow );

        aGraphSystem.setPaint( oldPaint );
        aGraphSystem.setStroke( oldStroke );
        aGraphSystem.setRenderingHints( oldHints );
      }

      /**
       * Implement abstraction.
      * 
      * @param aGraphSystem Empty method
      */
      public void paint( Graphics2D aGraphSystem ){}
    }

    /**
     * Read by code outside this class; the value is set by TargetHoverAction and
     * notifyTargetHoverChanged.
     */
    @Override
    public double getAccelerator()
    {
      return iAccelerator;
    }
    
    /**
     * Tracks how close the mouse is to the target end while it moves over the line, without
     * consuming the event.
     */
    private class TargetHoverAction extends WidgetAction.Adapter
    {
      public WidgetAction.State mouseMoved( Widget aWidget, WidgetAction.WidgetMouseEvent aEvent ) 
      {
        Point location = aEvent.getPoint();

        //Check to see which control point contains the click point
        int index = getControlPointHitAt( location );
 
        List< Point > controlPoints= getControlPoints();
        if( controlPoints != null && index == controlPoints.size()-1 )
        {
          Point lastCp = controlPoints.get( index );
          int radius = getEndPointShape().getRadius();
          int rsq = radius*radius;
          // Example: the arrow radius is 7, so rsq is 49. A mouse 3 units from the last point
          // gives (49-9)/49 ≈ 0.82, and one at the centre gives 1.0.
          iAccelerator = (double)(rsq - Point2D.distanceSq( lastCp.x, lastCp.y, location.x, location.y ) ) / (double)rsq ;
        }
        // Returning REJECTED passes the event on, so the widget's other actions still receive it.
        return WidgetAction.State.REJECTED;
      }
    }

    /**
     * Widens the bounds by twice the base stroke width on every side, so the thick stroke and the
     * shifted overlays are not clipped. Example: a width of 5.0 grows each side by 10.
     */
    @Override
    protected Rectangle calculateClientArea()
    {
      Rectangle rect = super.calculateClientArea();
      int linewidth=0;
      if( getStroke() instanceof BasicStroke)
      {
        linewidth = (int)Math.ceil( ((BasicStroke)getStroke()).getLineWidth()*2f );
      }
      // An empty area means there is no route yet; growing it would give the widget a box around
      // the origin.
      if ( !rect.equals( new Rectangle() ) )
      {
          rect.grow( linewidth, linewidth );
      }
      return rect;
    }
    
}
