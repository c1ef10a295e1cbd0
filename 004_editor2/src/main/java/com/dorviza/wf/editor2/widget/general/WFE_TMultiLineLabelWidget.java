package com.dorviza.wf.editor2.widget.general;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.UIManager;

import org.netbeans.api.visual.layout.LayoutFactory;
import org.netbeans.api.visual.widget.ImageWidget;
import org.netbeans.api.visual.widget.LabelWidget;
import org.netbeans.api.visual.widget.Scene;
import org.netbeans.api.visual.widget.Widget;

/**
 * Shows text as a vertical stack of lines wrapped to iMaxWidth pixels in the widget's font. An
 * optional image is placed left of the first line.
 */
public class WFE_TMultiLineLabelWidget extends Widget
{
	private class WFE_TLabelWidget extends Widget
	{
		public WFE_TLabelWidget(Scene aScene, Image aImage, String aLabel)
		{
			super(aScene);

			iImage = new ImageWidget(aScene, aImage);
			iLabel = new LabelWidget(aScene, aLabel);
			setLayout(LayoutFactory.createHorizontalFlowLayout(LayoutFactory.SerialAlignment.CENTER, 0));
			addChild(iImage);
			addChild(iLabel);
		}

		public LabelWidget getLabelWidget()
		{
			return iLabel;
		}

		private ImageWidget iImage;
		private LabelWidget iLabel;
	};

	public WFE_TMultiLineLabelWidget(Scene aScene, int aMaxWidth)
	{
		super(aScene);

		iMaxWidth = aMaxWidth;
		setLayout(LayoutFactory.createVerticalFlowLayout(LayoutFactory.SerialAlignment.CENTER, 0));
	}

	/**
	 * Null is ignored and the previous label stays. The text is stored even when no lines can be
	 * built yet, so setImage and font changes can rebuild from it.
	 */
	public void setLabel(String aText)
	{
		if (aText == null)
		{
			return;
		}
		aText = aText.trim();
		iLabel = aText;
		String text = new String(aText);

		removeChildren();
		// Without graphics or font there are no metrics. The children are already removed, so the
		// widget stays empty until the next rebuild.
		if ((getGraphics() == null) || (getFont() == null))
		{
			return;
		}
		int h = getGraphics().getFontMetrics(getFont()).getHeight();		
		// workaround; number looks fine visually
		h -= 2;

		// Each pass removes ln from the front of text. The loop only ends if getLine returns a
		// non-empty prefix.
		for (int idx = 0; text.length() > 0; idx ++)
		{
			String ln = getLine(text);
			String line = new String(ln);
			// Only one leading space is dropped; a second one remains and is measured below.
			if (line.startsWith(" "))
			{
				line = line.substring(1);
			}
			// getLine keeps a leading LF with the following text, so it is stripped here before
			// display.
			line = line.replaceAll("\n", "");
			
			// the preferred bounds of each LabelWidget are set so that every line gets the same height
			Widget widget;
			if ((idx == 0) && (iImage != null))
			{
				widget = new WFE_TLabelWidget(getScene(), iImage, line);
				((WFE_TLabelWidget)widget).getLabelWidget().setUseGlyphVector(true);
				((WFE_TLabelWidget)widget).getLabelWidget().setForeground(iForeground);
			}
			else
			{
				widget = new LabelWidget(getScene(), line);
				((LabelWidget)widget).setUseGlyphVector(true);
				widget.setForeground(iForeground);
			}
			addChild(widget);
			
			if (widget instanceof LabelWidget)
			{
				Rectangle pb = widget.getPreferredBounds();
				if (pb != null)
				{
					if (line.startsWith(" ") || line.endsWith(" "))
					{
						// if the line starts or ends in whitespace, the width has to contain the whitespace
						pb.width = getGraphics().getFontMetrics(getFont()).stringWidth(line);
					}
					// Every line gets the font height minus 2, so line spacing does not depend on
					// the glyphs.
					pb.height = h;
					widget.setPreferredBounds(pb);
				}
			}

			// The untrimmed ln is removed, because the dropped space and LF were consumed too.
			text = text.substring(ln.length());
		}
		
		revalidate();
		getScene().validate();
	}

	public String getLabel()
	{
		return iLabel;
	}

	public void setImage(Image aImage)
	{
		iImage = aImage;
		if (iLabel != null)
			setLabel(iLabel);
	}

	public Image getImage()
	{
		return iImage;
	}

	public void setFontColor(Color aFg)
	{
		iForeground = aFg;
		// Recolors existing lines without rebuilding them. The first child may be the
		// image-and-label wrapper.
		for (Widget widget : (List<Widget>)getChildren())
		{
			if (widget instanceof WFE_TLabelWidget)
			{
				((WFE_TLabelWidget)widget).getLabelWidget().setForeground(aFg);
			}
			else
			{
				widget.setForeground(aFg);
			}
		}
	}

	@Override
	protected void notifyFontChanged(Font aFont)
	{
		if (iLabel != null)
			setLabel(iLabel);
	}

	/**
	 * Returns a prefix of aInput up to the first LF, wrapped at whitespace tokens to fit
	 * iMaxWidth. A word that is too wide on its own is cut character by character. Requires
	 * graphics to be available.
	 */
	private String getLine(String aInput)
	{
		// the algorithm:
		// it takes the line segment up to the first LF token and then does wordwrap on it,
		// by chopping words up to iMaxWidth away

		String line;
		StringTokenizer tok = new StringTokenizer(aInput, "\n", true);
		// is there is a LF token, then the LF token + the token after it
		// are included in the line segment (to make sure the returned line segment
		// isn't an empty string)
		if (tok.countTokens() > 1)
		{
			line = tok.nextToken();
			if (line.equals("\n") && tok.hasMoreTokens())
			{
				String nextToken = tok.nextToken();
				if (!nextToken.equals("\n"))
				{
					line = line + nextToken;
				}
			}
		}
		else
		{
			line = aInput;
		}

		// split the line into words, keeping the whitespace separators as tokens
		tok = new StringTokenizer(line, " \t\r\f", true);

		String segment = "";
		Graphics2D graphics = getGraphics();
		FontMetrics met = graphics.getFontMetrics(getFont());
		while (tok.hasMoreTokens())
		{
			String nt = tok.nextToken();
			// Only a token at the start of a line is cut. A later token that does not fit ends the
			// line instead.
			if (segment.equals(""))
			{
				Rectangle2D portion = met.getStringBounds(nt, graphics);
				if (portion.getBounds().width > iMaxWidth)
				{
					// the next token is too long, use the first portion of it
					while ((nt.length() > 1) && (met.getStringBounds(nt, graphics).getBounds().width > iMaxWidth))
					{
						nt = nt.substring(0, nt.length() - 1);
					}
					
					// the latter substring should be performed at least once, to eliminate
					// the last character, unless only one character is left
					return (nt.length() > 1) ? nt.substring(0, nt.length() - 1) : nt;
				}
			}
			String oldline = new String(segment);

			segment += nt;
			// Widths are compared as integer bounds of the string, measured in the current
			// graphics context.
			if (met.getStringBounds(segment, graphics).getBounds().width > iMaxWidth)
			{
				// the token doesn't fit anymore; keep the segment without it
				segment = oldline;
				break;
			}
		}

		return segment;
	}

	private int iMaxWidth;
	private String iLabel;
	private Image iImage = null;
	private Color iForeground = UIManager.getColor("Table.foreground");

}
