/*
 * Draws a small pill-shaped badge that shows the total output count of a feedback object's visible
 * tokens. The badge is coloured by channel type, and a warning icon is added when any visible
 * token is stranded. setFeedback moves the listener registration to the new feedback and calls
 * update, which recomputes the count, text and stranded flag, drops the cached glyphs and
 * revalidates. drawGraphics paints only from those fields. The two inner handlers call update
 * again whenever tokens are added or removed or a token's "stranded" property changes, so the
 * painted badge follows the model without being told.
 */
package com.dorviza.wf.editor2.widget;

import com.dorviza.wf.editor2.loc.WFE_TLoc;
import com.dorviza.wf.editor2.model.WFE_TChannel.Type;
import com.dorviza.wf.editor2.model.WFE_TFeedback;
import com.dorviza.wf.editor2.model.WFE_TOutput;
import com.dorviza.wf.editor2.model.WFE_TToken;
import com.dorviza.wf.editor2.widget.general.WFE_IGraphicsWidget;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.netbeans.api.visual.widget.Scene;

public
class WFE_TFeedbackBadgeWidget
    extends WFE_IGraphicsWidget
{
    /**
     * Badge is 18 by 13 pixels; drawGraphics also uses the height 13 as both corner arcs, so the
     * short ends are fully rounded into a pill.
     */
    private static final Dimension FEEDBACK_SIZE
        = new Dimension(18, 13);
    private static final Color
        FEEDBACK_OK_COLOR_DARK      = new Color(112, 123, 11),
        FEEDBACK_OK_COLOR_LIGHT     = new Color(172, 189, 61),
        FEEDBACK_ERROR_COLOR_DARK   = new Color(172, 42, 29),
        FEEDBACK_ERROR_COLOR_LIGHT  = new Color(246, 47, 26),
        FEEDBACK_WARNING_COLOR_DARK = new Color(215, 106, 0),
        FEEDBACK_WARNING_COLOR_LIGHT= new Color(255, 156, 21);

    // ----- instance variables ------------------------------------------

    private Type iType = Type.OK;
    private WFE_TFeedback mFeedback = null;
    /**
     * Set only by update; it selects the font size in drawGraphics.
     */
    private int mNumber = 0;
    private String mText;
    private boolean mWarning = false;
    private TokenStrandedHandler mTokenStrandedHandler;
    private TokensAddedHandler mTokensAddedHandler;
    /**
     * Built lazily on the first paint after update and reset to null by update, so a changed count
     * gets new glyphs while repaints of the same count reuse them.
     */
    private GlyphVector mCachedGlyphVector;

    // ----- constructors ------------------------------------------------

    public 
    WFE_TFeedbackBadgeWidget(Scene  scene)
    {
        super(scene,
              FEEDBACK_SIZE.width, FEEDBACK_SIZE.height);
    }

    // ----- accessors ---------------------------------------------------

    public void
    setType(Type type)
    {
        iType = type;
        revalidate();
    }

    public void
    setFeedback(WFE_TFeedback   feedback)
    {
        // Same feedback again does nothing, which keeps the handler from being registered twice on
        // it.
        if (feedback == mFeedback) return;

        if (mFeedback != null) mFeedback.removeTokenListener(mTokensAddedHandler);

        mFeedback = feedback;

        if (mFeedback != null)
        {
            // Both handlers are created once and reused for every later feedback.
            if (mTokensAddedHandler == null) mTokensAddedHandler = this.new TokensAddedHandler();
            if (mTokenStrandedHandler == null) mTokenStrandedHandler = this.new TokenStrandedHandler();

            mFeedback.addTokenListener(mTokensAddedHandler);
            // Tokens already present are registered here; tokens added later are registered in
            // tokensAdded.
            for (WFE_TToken t : mFeedback.getTokens())
                t.addPropertyChangeListener(mTokenStrandedHandler);
        }

        // Also runs for a null feedback, leaving count 0, text "0" and no warning.
        update();
    }

    // ----- utility methods ---------------------------------------------

    protected void
    drawGraphics(Graphics2D g)
    {
        // Saved so the caller's paint is restored at the end whatever branch ran.
        Paint oldPaint = g.getPaint();

        // With no feedback nothing is drawn, only the paint is restored.
        if (mFeedback != null)
        {
            Font f = getScene().getFont(), g_font;

            // Counts of 100 or more drop to 8 points so three digits fit in the 18-pixel width; up
            // to 99 uses 10 points.
            if (mNumber > 99)
                g_font = f.deriveFont(8F);
            else
                g_font = f.deriveFont(10F);

            Color borderColor, circleColor, fontColor;

            // ERROR and WARNING get bold white text; any other type, OK included, gets plain black
            // text on green.
            if (iType.equals(Type.ERROR))
            {
                g.setFont(g_font.deriveFont(Font.BOLD));
                borderColor = FEEDBACK_ERROR_COLOR_DARK;
                circleColor = FEEDBACK_ERROR_COLOR_LIGHT;
                fontColor   = Color.WHITE;
            }
            else if (iType.equals(Type.WARNING))
            {
                g.setFont(g_font.deriveFont(Font.BOLD));
                borderColor = FEEDBACK_WARNING_COLOR_DARK;
                circleColor = FEEDBACK_WARNING_COLOR_LIGHT;
                fontColor   = Color.WHITE;
            }
            else
            {
                g.setFont(g_font);
                borderColor = FEEDBACK_OK_COLOR_DARK;
                circleColor = FEEDBACK_OK_COLOR_LIGHT;
                fontColor   = Color.BLACK;
            }

            g.setColor(circleColor);
            // Fill first, then the 1-pixel border over the same rounded rectangle so the outline
            // sits on top.
            g.fillRoundRect(0, 0,
                            FEEDBACK_SIZE.width,
                            FEEDBACK_SIZE.height,
                            FEEDBACK_SIZE.height,
                            FEEDBACK_SIZE.height);
            g.setStroke(new BasicStroke(1f));
            g.setPaint(borderColor);
            g.drawRoundRect(0, 0,
                            FEEDBACK_SIZE.width,
                            FEEDBACK_SIZE.height,
                            FEEDBACK_SIZE.height,
                            FEEDBACK_SIZE.height);

            //-
            //- Render text centered on badge
            //- (string bounds horizontally,
            //-  glyph visual bounds vertically)
            //-

            final int cx = FEEDBACK_SIZE.width / 2;
            final int cy = FEEDBACK_SIZE.height / 2;
            // Horizontal centring uses the string's advance width: with cx 9 and a 10-pixel-wide
            // string, gx is 9 - 5 = 4.
            final Rectangle str_bounds = g.getFontMetrics()
                                          .getStringBounds(mText, g)
                                          .getBounds();
            final Font font = g.getFont();
            final FontRenderContext frc = g.getFontRenderContext();
            if (mCachedGlyphVector == null)
                mCachedGlyphVector = font.createGlyphVector(frc, mText);
            // Visual bounds have a negative y above the baseline; with y -7 and height 7, gy = 6 -
            // 3 + 7 = 10, which puts the ink's middle on cy 6.
            final Rectangle glyph_bounds = mCachedGlyphVector.getVisualBounds()
                                                             .getBounds();
            final int gx = cx - str_bounds.width / 2;
            final int gy = cy - glyph_bounds.height/2 - glyph_bounds.y;

            g.setPaint(fontColor);
            // Text is filled as a glyph outline at the computed baseline instead of drawn as a
            // string, so the cached vector is reused.
            g.fill(mCachedGlyphVector.getOutline(gx, gy));

            if (mWarning)
            {
                //- draw lower-right icon
                AffineTransform store = g.getTransform();
                // The icon is placed in the coordinates of iInitialTransform, at the lower-right
                // corner of a channel-widget-sized area, and the widget's own transform is put
                // back afterwards for later drawing.
                g.setTransform(iInitialTransform);
                final Image icon = WFE_TLoc.getImageProvider().getWarningImage();
                g.drawImage(icon,
                            WFE_IWidgetConstants.SIZE_CHANNEL_WIDGET.width - icon.getWidth(null),
                            WFE_IWidgetConstants.SIZE_CHANNEL_WIDGET.height - icon.getHeight(null),
                            null);
                g.setTransform(store);
            }
        }

        g.setPaint(oldPaint);
    }

    private void
    update()
    {
        // Forces drawGraphics to rebuild the glyphs for the new text and font.
        mCachedGlyphVector = null;

        boolean stranded = false;
        int count = 0;

        if (mFeedback != null)
        {
            for (WFE_TToken t : mFeedback.getTokens())
            {
                // Invisible tokens add nothing to the count and cannot raise the warning; for
                // example, visible tokens with outputs 3 and 2+4 give 9.
                if (t.isVisible())
                {
                    if (t.isStranded())
                        stranded = true;

                    for (WFE_TOutput o : t.getOutputs())
                    {
                        count += o.getCount();
                    }
                }
            }
        }

        mNumber = count;
        mText = Integer.toString(count);
        mWarning = stranded;
        revalidate();
        // Validating the scene makes the changed badge lay out and paint now rather than on some
        // later pass.
        getScene().validate();
    }

    // ----- inner classes -----------------------------------------------

    private
    class TokensAddedHandler
        implements WFE_TFeedback.TokenListener
    {
        public void
        tokensAdded(WFE_TToken[]    tokens)
        {
            for (WFE_TToken t : tokens)
            {
                // Newly added tokens get the stranded handler so their later changes also trigger
                // update.
                t.addPropertyChangeListener(mTokenStrandedHandler);
            }
            //- register to each one to be kept informed about stranded property
            update();
        }

        public void
        tokensRemoved(WFE_TToken[]  tokens)
        {
            update();
        }
    }

    private
    class TokenStrandedHandler
        implements PropertyChangeListener
    {
        public void
        propertyChange(PropertyChangeEvent evt)
        {
            // Every property other than "stranded" is ignored.
            if (evt.getPropertyName() != "stranded") return;

        	update();
        }
    }
}
