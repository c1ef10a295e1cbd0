package com.dorviza.wf.editor2.widget.general;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.util.StringTokenizer;

import javax.swing.UIManager;

import org.netbeans.api.visual.layout.LayoutFactory;
import org.netbeans.api.visual.widget.ImageWidget;
import org.netbeans.api.visual.widget.LabelWidget;
import org.netbeans.api.visual.widget.Scene;
import org.netbeans.api.visual.widget.Widget;

/**
 * A WFE_TMultiLineLabelWidget contains multiple single-line labels. It will cut off the '\n' characters and split
 * the string so it fits the maximum width as given to the constructor.
 */
public class WFE_TMultiLineLabelWidget extends Widget
{
	private String				iLabel;
	private Color				iForeground = UIManager.getColor("Table.foreground");
	private Image				iImage = null;
	private int					iMaxWidth;

	/**
	 * Constructor.
	 * @param scene The Scene this widget will be added to.
	 * @param maxWidth The maximum width of the label. If the text doesn't fit, it will be split up over several lines.
	 */
	public WFE_TMultiLineLabelWidget(Scene scene, int maxWidth)
	{
		super(scene);
		iMaxWidth = maxWidth;
		setLayout(LayoutFactory.createVerticalFlowLayout(LayoutFactory.SerialAlignment.CENTER, 0));
	}
	
	/**
	 * Set the label of this widget. Newlines in the given string start a new line, and the string will
	 * be split up where suitable so it fits within the maximum width set at construction time.
	 * @param label The label.
	 */
	public void setLabel(String label)
	{
		// Leading and trailing newlines are trimmed too, so the label never starts or ends with an
		// empty line.
		label = label.trim();
		iLabel = label;
		// Cut into several single line labels. 'tmpLabel' will be modified by removing from it the characters used on each line.
		String tmpLabel = new String(label);
		removeChildren();
		// Without graphics or a font no lines are built, but the label is kept, so setImage and
		// notifyFontChanged can rebuild it later.
		if (getGraphics() != null && getFont() != null)
		{
			int fontHeight = getGraphics().getFontMetrics(getFont()).getHeight();
			// getLine never returns an empty string, so each pass consumes at least one character
			// and the loop ends.
			for (int i = 0; tmpLabel.length() > 0; i++)
			{
				String line = getLine(tmpLabel);
				String lineView = new String(line);
				// A line that was broken at a space starts with it; only one such space is dropped
				// from the view.
				if (lineView.startsWith(" "))
					lineView = lineView.substring(1);
				lineView = lineView.replaceAll("\n", "");
				// Only the first line carries the image.
				Widget lineWidget = i == 0 && iImage != null ? new WFE_TLabelWidget(getScene(), iImage, lineView) : new LabelWidget(getScene(), lineView);
				if (lineWidget instanceof WFE_TLabelWidget)
					((WFE_TLabelWidget)lineWidget).getLabelWidget().setForeground(iForeground);
				else
					lineWidget.setForeground(iForeground);
				addChild(lineWidget);
				// The image line is not a LabelWidget, so it keeps its layout-computed bounds.
				if (lineWidget instanceof LabelWidget)
				{
					Rectangle bounds = lineWidget.getPreferredBounds();
					if (bounds != null)
					{
						if (lineView.startsWith(" ") || lineView.endsWith(" "))
							// LabelWidget doesn't take into account leading and trailing spaces when calculating its bounds, so do it manually.
							bounds.width = getGraphics().getFontMetrics(getFont()).stringWidth(lineView);
						// A fixed height keeps the line spacing even, whatever the text of each
						// line.
						bounds.height = fontHeight;
						lineWidget.setPreferredBounds(bounds);
					}
				}
				// The raw line length is used, so the stripped space and newline are consumed as
				// well.
				tmpLabel = tmpLabel.substring(line.length());
			}
			revalidate();
			getScene().validate();
		}
	}
	
	/**
	 * Get the label.
	 * @return The label.
	 */
	public String getLabel()
	{
		return iLabel;
	}
	
	/**
	 * Set image to prepend on first line.
	 * @param im The image, can also be null.
	 */
	public void setImage(Image im)
	{
		iImage = im;
		// Refresh label.
		if (iLabel != null)
			setLabel(iLabel);
	}
	
	/**
	 * Get the current image.
	 * @return The image, can be null.
	 */
	public Image getImage()
	{
		return iImage;
	}
	
	public void setFontColor(Color color)
	{
		iForeground = color;
		for (Widget widget : getChildren())
		{
			if (widget instanceof WFE_TLabelWidget)
				((WFE_TLabelWidget)widget).getLabelWidget().setForeground(color);
			else
				widget.setForeground(color);
		}
	}
	
	protected void notifyFontChanged(Font font)
	{
		// Refresh label.
		if (iLabel != null)
			setLabel(iLabel);
	}
	
	/**
	 * Cut a single known-to-be-fitting line from the start of the given string.
	 * @param s String to cut from start.
	 * @return The line characters, possibly starting with a '\n'.
	 */
	private String getLine(String s)
	{
		// Newlines are returned as tokens, so they count toward the consumed length.
		StringTokenizer st = new StringTokenizer(s, "\n", true);
		// Example: "a\nb" yields "a", and "\nb" yields "\nb". "\n\nb" yields just "\n", which
		// shows as a blank line.
		if (st.countTokens() > 1)
		{
			// Check for newlines, they have to be cut from the label.
			s = st.nextToken();	// Up to the '\n' delimeter.
			if (s.equals("\n") && st.hasMoreTokens())
			{
				String nextToken = st.nextToken();
				if (!nextToken.equals("\n"))
					s = s + nextToken;
			}
		}
		// Whitespace is kept as tokens, so it counts in the measured width and in the consumed
		// length.
		st = new StringTokenizer(s, " \t\r\f", true);
		String line = "";
		Graphics2D gr = getGraphics();
		FontMetrics fontMetrics = gr.getFontMetrics(getFont());
		while (st.hasMoreTokens())
		{
			String token = st.nextToken();
			if (line.equals(""))
			{
				// Check width of first token (and if it doesn't fit, chop off some characters).
				Rectangle bounds = fontMetrics.getStringBounds(token, gr).getBounds();
				if (bounds.width > iMaxWidth)
				{
					while (bounds.width > iMaxWidth && token.length() > 1)
					{
						token = token.substring(0, token.length()-1);
						bounds = fontMetrics.getStringBounds(token, gr).getBounds();
					}
					// At least one character is always returned, even when that character alone is
					// wider than iMaxWidth.
					return token.length() > 1 ? token.substring(0, token.length()-1) : token;
				}
			}
			String tmpLine = new String(line);
			tmpLine += token;
			Rectangle bounds = fontMetrics.getStringBounds(tmpLine, gr).getBounds();
			// The token that did not fit, often a space, is left to start the next line.
			if (bounds.width > iMaxWidth)
				break;	// Line is full, linewidth too large.
			line = tmpLine;
		}
		return line;
	}
	
	private class WFE_TLabelWidget extends Widget
	{
		private ImageWidget	iImage;
		private LabelWidget	iLabel;
		
		public WFE_TLabelWidget(Scene scene, Image image, String label)
		{
			super(scene);
			iImage = new ImageWidget(scene, image);
			iLabel = new LabelWidget(scene, label);
			setLayout(LayoutFactory.createHorizontalFlowLayout(LayoutFactory.SerialAlignment.CENTER, 0));
			addChild(iImage);
			addChild(iLabel);
		}
		
		public LabelWidget getLabelWidget()
		{
			return iLabel;
		}
	};
}
