/*
 * Paints a small rounded badge with the total item count of a feedback's visible tokens, coloured
 * by channel type, and adds a warning icon when any visible token is stranded. setFeedback moves
 * the add/remove listener from the previous feedback to the new one and adds a stranded listener
 * to each existing token. It then calls update, which recounts, rebuilds the text and drops the
 * cached glyph vector. drawGraphics paints only from those stored fields, and both handler classes
 * call update whenever tokens are added or removed or a token's "stranded" property changes.
 */
package com.dorviza.wf.editor2.widget;

import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.dorviza.wf.editor2.loc.WFE_TLoc;
import com.dorviza.wf.editor2.model.WFE_TChannel;
import com.dorviza.wf.editor2.model.WFE_TFeedback;
import com.dorviza.wf.editor2.model.WFE_TOutput;
import com.dorviza.wf.editor2.model.WFE_TToken;
import com.dorviza.wf.editor2.widget.general.WFE_IGraphicsWidget;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.netbeans.api.visual.widget.Scene;

/**
 * A widget that displays the number of items in a feedback.
 * The number is displayed in a colour that depends on the type of feedback.
 */
public class WFE_TFeedbackBadgeWidget extends WFE_IGraphicsWidget
{
	/**
	 * This is the size passed to the superclass, while the pill that gets drawn is 4 pixels wider.
	 */
	private static final Dimension FEEDBACK_SIZE;
	/**
	 * Each type has a dark shade for the outer gradient border and a light shade for the inner
	 * fill.
	 */
	private static final Color FEEDBACK_OK_COLOR_DARK;
	private static final Color FEEDBACK_OK_COLOR_LIGHT;
	private static final Color FEEDBACK_ERROR_COLOR_DARK;
	private static final Color FEEDBACK_ERROR_COLOR_LIGHT;
	private static final Color FEEDBACK_WARNING_COLOR_DARK;
	private static final Color FEEDBACK_WARNING_COLOR_LIGHT;

	static
	{
		FEEDBACK_SIZE= new Dimension(18, 13);

		FEEDBACK_OK_COLOR_DARK= new Color(0x70, 0x7b, 0x0b);
		FEEDBACK_OK_COLOR_LIGHT= new Color(0xac, 0xbd, 0x3d);
		FEEDBACK_ERROR_COLOR_DARK= new Color(0xac, 0x2a, 0x1d);
		FEEDBACK_ERROR_COLOR_LIGHT= new Color(0xf6, 0x2f, 0x1a);
		FEEDBACK_WARNING_COLOR_DARK= new Color(0xd7, 0x6a, 0);
		FEEDBACK_WARNING_COLOR_LIGHT= new Color(0xff, 0x9c, 0x15);
	}

	/**
	 * Any type other than ERROR or WARNING is painted with the OK colours in plain black text.
	 */
	private WFE_TChannel.Type iType= WFE_TChannel.Type.OK;
	private TokensAddedHandler mTokensAddedHandler;
	private TokenStrandedHandler mTokenStrandedHandler;
	private WFE_TFeedback mFeedback= null;
	/**
	 * Built lazily on the next paint from mText and the current font, and reset to null by update
	 * so a new number is rebuilt.
	 */
	private GlyphVector mCachedGlyphVector;

	/**
	 * mNumber, mText and mWarning are written together in update and only read while painting.
	 */
	private int mNumber= 0;
	private String mText;
	private boolean mWarning= false;

	public WFE_TFeedbackBadgeWidget(Scene inScene)
	{
		super(inScene, FEEDBACK_SIZE.width, FEEDBACK_SIZE.height);
	}

	/**
	 * Only requests revalidation, because colours and font are chosen from iType at paint time.
	 */
	public void setType(WFE_TChannel.Type inType)
	{
		iType= inType;
		revalidate();
	}

	public void setFeedback(WFE_TFeedback inFeedback)
	{
		// Passing the same feedback again returns early, so the handlers are not registered twice.
		if (inFeedback == mFeedback)
		{
			return;
		}

		if (mFeedback != null)
		{
			mFeedback.removeTokenListener(mTokensAddedHandler);
		}

		mFeedback= inFeedback;

		if (inFeedback != null)
		{
			// The handlers are created once and reused, so the same instances can later be removed
			// from a previous feedback.
			if (mTokensAddedHandler == null)
			{
				mTokensAddedHandler= new TokensAddedHandler();
			}
			if (mTokenStrandedHandler == null)
			{
				mTokenStrandedHandler= new TokenStrandedHandler();
			}
			inFeedback.addTokenListener(mTokensAddedHandler);
			// Add stranded listeners to all existing feedback packets (if any)
			for (WFE_TToken token : inFeedback.getTokens())
			{
				token.addPropertyChangeListener(mTokenStrandedHandler);
			}
		}

		// Also runs when the new feedback is null, which resets the count to 0 and clears the
		// warning.
		update();
	}

	@Override
	protected void drawGraphics(Graphics2D inGraphics)
	{
		// Draws on a copy so the translation and font changes stay off the caller's graphics; the
		// copy is disposed at the end.
		Graphics2D g= (Graphics2D) inGraphics.create();
		if (!BG_TSystem.QUARTZ_RENDERING)
		{
			g.translate(0.5, 0.5);
		}

		if (mFeedback != null)
		{
			Font defaultFont= getScene().getFont();
			// Nr > 99 we reduce the font size to fit the number within the feedback area.
			if (mNumber > 99)
			{
				defaultFont= defaultFont.deriveFont(8.0F);
			}
			else
			{
				defaultFont= defaultFont.deriveFont(10.0F);
			}

			Color strokeColor;
			Color fillColor;
			Color textColor;

			// ERROR and WARNING use bold white text; every other type falls to the final branch.
			if (iType.equals(WFE_TChannel.Type.ERROR))
			{
				g.setFont(defaultFont.deriveFont(Font.BOLD));
				strokeColor= FEEDBACK_ERROR_COLOR_DARK;
				fillColor= FEEDBACK_ERROR_COLOR_LIGHT;
				textColor= Color.WHITE;
			}
			else
			if (iType.equals(WFE_TChannel.Type.WARNING))
			{
				g.setFont(defaultFont.deriveFont(Font.BOLD));
				strokeColor= FEEDBACK_WARNING_COLOR_DARK;
				fillColor= FEEDBACK_WARNING_COLOR_LIGHT;
				textColor= Color.WHITE;
			}
			else
			{
				g.setFont((defaultFont));
				strokeColor= FEEDBACK_OK_COLOR_DARK;
				fillColor= FEEDBACK_OK_COLOR_LIGHT;
				textColor= Color.BLACK;
			}

			int x= 0;
			int y= 0;
			// Gives a 22 by 13 pill, with the arc equal to the height so both ends are fully
			// rounded.
			int width= FEEDBACK_SIZE.width + 4;
			int height= FEEDBACK_SIZE.height;
			int arc= FEEDBACK_SIZE.height;

			// Draw the feedback fill area
			g.setPaint(new GradientPaint(0, 0, new Color(strokeColor.getRed(), strokeColor.getGreen(), strokeColor.getBlue(), 180), 0, height, strokeColor));
			// First layer: the whole pill in the dark colour, as a vertical gradient from alpha
			// 180 at the top to opaque at the bottom.
			g.fillRoundRect(x, y, width, height, arc, arc);
			// Shrinking to 20 by 11 at (1, 1) leaves the dark layer showing as a one-pixel border
			// around the fill.
			x += 1;
			width -= 2;

			y += 1;
			height -= 2;

			g.setColor(fillColor);
			g.fillRoundRect(x, y, width, height, arc, arc);

			// A white overlay fading from alpha 100 to 0 down the height adds a highlight over the
			// fill.
			g.setPaint(new GradientPaint(0, 0, new Color(255, 255, 255, 100), 0, height, new Color(255, 255, 255, 0)));
			g.fillRoundRect(x, y, width, height, arc, arc);

			// Draw the feedback text
			Font font= g.getFont();
			Rectangle stringBounds= g.getFontMetrics().getStringBounds(mText, g).getBounds();
			FontRenderContext renderContext= g.getFontRenderContext();

			if (mCachedGlyphVector == null)
			{
				mCachedGlyphVector= font.createGlyphVector(renderContext, mText);
			}

			// Horizontal centring uses the string bounds width, and vertical centring uses the
			// glyph vector's visual height.
			Rectangle visualBounds= mCachedGlyphVector.getVisualBounds().getBounds();
			float textX= x + (width / 2.f - stringBounds.width / 2.f);
			// Puts the baseline half the glyph height below the pill's centre, minus one; for
			// example y 1, height 11 and glyph height 7 give 1 + 5.5 - 3.5 + 7 - 1 = 9.
			float textY= y + (height / 2.f - visualBounds.height / 2.f + visualBounds.height) - 1;

			if (BG_TSystem.MAC_OS_X)
			{
				textX += 0.5F;
				textY += 0.5F;
			}
			g.setPaint(textColor);
			// The text is filled as the glyph vector's outline at the computed point instead of
			// being drawn as a string.
			g.fill(mCachedGlyphVector.getOutline(textX, textY));

			// Add warning icon if needed
			if (mWarning)
			{
				// Place the warning triangle in the bottom right corner of the feedback widget
				AffineTransform prevTransform= g.getTransform();
				// The icon is drawn under iInitialTransform, and the earlier transform is restored
				// straight after.
				g.setTransform(iInitialTransform);

				Image warningIcon= WFE_TLoc.getImageProvider().getWarningImage();

				// The icon's bottom-right corner is aligned to the 29 by 20 channel size, not the
				// badge size; a 10 by 10 icon would land at (19, 10).
				int iconX= WFE_IWidgetConstants.SIZE_CHANNEL_WIDGET.width - warningIcon.getWidth(null);
				int iconY= WFE_IWidgetConstants.SIZE_CHANNEL_WIDGET.height - warningIcon.getHeight(null);

				g.drawImage(warningIcon, iconX, iconY, null);

				g.setTransform(prevTransform);
			}
		}

		g.dispose();
	}

	/**
	 * Sums getCount over every output of every visible token and sets the warning if any visible
	 * token is stranded; hidden tokens affect neither. For example, visible outputs counting 3 and
	 * 2 plus a hidden token counting 5 give "5".
	 */
	private void update()
	{
		mCachedGlyphVector= null;
		boolean stranded= false;
		int theNumberOfItems= 0;

		if (mFeedback != null)
		{
			for (WFE_TToken packet : mFeedback.getTokens())
			{
				// Only visible packets should be taken into account.
				if (packet.isVisible())
				{
					if (packet.isStranded())
					{
						stranded= true;
					}
					for (WFE_TOutput item : packet.getOutputs())
					{
						theNumberOfItems += item.getCount();
					}
				}
			}
		}

		mNumber= theNumberOfItems;
		mText= Integer.toString(theNumberOfItems);
		mWarning= stranded;
		revalidate();
		// Revalidating the widget and then validating the scene makes the new number and warning
		// get laid out and painted.
		getScene().validate();
	}

	/**
	 * Update the feedback upon token change
	 */
	private class TokensAddedHandler implements WFE_TFeedback.TokenListener
	{
		/**
		 * New tokens get the stranded listener before the recount, so later stranded changes on
		 * them also trigger update.
		 */
		public void tokensAdded(WFE_TToken[] inNewTokens)
		{
			for (WFE_TToken token : inNewTokens)
			{
				token.addPropertyChangeListener(mTokenStrandedHandler);
			}
			update();
		}

		public void tokensRemoved(WFE_TToken[] inNewTokens)
		{
			update();
		}
	}

	private class TokenStrandedHandler implements PropertyChangeListener
	{
		public void propertyChange(PropertyChangeEvent evt)
		{
			// Other token property changes are ignored.
			if (evt.getPropertyName() == "stranded")
			{
				update();
			}
		}
	}
}
