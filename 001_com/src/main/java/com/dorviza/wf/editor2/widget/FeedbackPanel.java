/*
 * Draws a floating panel with a rounded, shadowed title bar above a list with one row for each
 * output of each visible token in the current feedback, and keeps that list in step with the graph
 * scene. setFeedback attaches a token listener, and every token added or removed rebuilds the rows
 * through update. Selection flows both ways: a user selection in the list is pushed to the scene,
 * and a selection change made elsewhere in the scene clears the list. Two boolean flags mark which
 * side started a change, which stops the two listeners from echoing into each other. A left
 * double-click on a row runs the default action, and the panel counts as pinned exactly while its
 * close button is visible.
 */
package com.dorviza.wf.editor2.widget;

import com.ralletor.bg.core.server.ui.general.BG_TEmphasizedLabelUI;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TFocusColor;
import com.dorviza.wf.editor2.graph.WFE_IGraphPinScene;
import com.dorviza.wf.editor2.loc.WFE_TLoc;
import com.dorviza.wf.editor2.model.WFE_IOutput;
import com.dorviza.wf.editor2.model.WFE_TFeedback;
import com.dorviza.wf.editor2.model.WFE_TOutput;
import com.dorviza.wf.editor2.model.WFE_TToken;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.netbeans.api.visual.widget.Scene;
import org.netbeans.api.visual.widget.Widget;

class FeedbackPanel extends JPanel
{

    private static final long serialVersionUID = 1L;

    /**
     * Loaded once when the class is initialised and shared by every panel's close button.
     */
    private static final Image CLOSE_BUTTON = WFE_TLoc.getImageProvider().getCloseFeedbackImage();
    private static final Color FILL_COLOR = new Color(193, 193, 193);
    private static final Color STROKE_COLOR = new Color(150, 150, 150);

    /**
     * Drives both the number of shadow rings painted and the insets that keep children clear of
     * the shadow.
     */
    private static int SHADOW_WIDTH = 3;

    private JPanel mTitlePanel;

    private JLabel mTitle;

    private JButton mCloseButton;

    private JList mOutputsList;

    private Color mFillColor = FILL_COLOR;
    private Color mStrokeColor = STROKE_COLOR;

    private TokenHandler mTokenHandler;
    
    /**
     * True while this panel changes the list selection itself (clearSelection, update), so
     * ListSelectionHandler does not forward that change to the scene.
     */
    private boolean mProgramaticSelectionChange = false;
    /**
     * True while a user's list selection is being pushed to the scene, so the scene's
     * selectionChanged callback does not clear the selection the user just made.
     */
    private boolean mUserSelectionChange = false;
    
    private WFE_TFeedback mFeedback;

    private Scene mScene;
    
    /**
     * update casts this to FeedbackComponentWidget, so any non-null value set here must be of that
     * type.
     */
    private Widget mFeedbackWidget; 

    private Action mDefaultAction;

    public FeedbackPanel(Scene scene)
    {
        mScene = scene;
        
        mTitle = new JLabel();
        // On macOS the title gets an emphasized label UI with white text and a translucent dark
        // shadow; elsewhere it gets plain white text.
        if (BG_TSystem.MAC_OS_X)
            mTitle.setUI(new BG_TEmphasizedLabelUI(Color.WHITE, Color.WHITE, new Color(0, 0, 0, 80)));
        else
            mTitle.setForeground(Color.WHITE);
            
        mTitle.setFont(mTitle.getFont().deriveFont(Font.BOLD));

        mCloseButton = new JButton(new ImageIcon(CLOSE_BUTTON));
        mCloseButton.setContentAreaFilled(false);
        mCloseButton.setFocusPainted(false);
        mCloseButton.setBorder(new EmptyBorder(0, 0, 0, 0));

        mTitlePanel = new JPanel();
        mTitlePanel.setOpaque(false);
        mTitlePanel.setBorder(new EmptyBorder(0, 0, 4, 0));
        
        // Hidden until setPinned(true); isPinned reads this visibility back, so the button doubles
        // as the pinned flag.
        mCloseButton.setVisible(false);

        mOutputsList = new BG_TList();
        mOutputsList.setCellRenderer(new OutputRenderer());

        mTitlePanel.setLayout(new BoxLayout(mTitlePanel, BoxLayout.LINE_AXIS));
        mTitlePanel.add(Box.createHorizontalStrut(4));
        mTitlePanel.add(mTitle);
        // A one-space label keeps a small gap between the title text and the glue that pushes the
        // close button to the right edge.
        mTitlePanel.add(new JLabel(" "));
        mTitlePanel.add(Box.createHorizontalGlue());
        mTitlePanel.add(mCloseButton);

        setOpaque(false);
        
        JComponent hoverRegion = new JPanel();
        hoverRegion.setOpaque(false);
        hoverRegion.setPreferredSize(new Dimension(20, 1));

        // Only vertical scrolling is allowed, so the rows wrap to the panel's width rather than
        // scrolling sideways.
        JScrollPane scrollableOutputList = new JScrollPane(mOutputsList, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollableOutputList.setBorder(new EmptyBorder(0, 0, 0, 0));

        setLayout(new BorderLayout());
        add(mTitlePanel, BorderLayout.NORTH);
        add(scrollableOutputList, BorderLayout.CENTER);

        ((WFE_IGraphPinScene) scene).addTokenSceneListener(new TokenSceneHandler());
        mOutputsList.getSelectionModel().addListSelectionListener(new ListSelectionHandler());
        mOutputsList.addMouseListener(new DoubleClickHandler());
    }

    public Dimension getPreferredSize()
    {
        Dimension size = super.getPreferredSize();
        // Enforces a minimum width of 100 px even when the title and rows are narrower.
        size.width = Math.max(100, size.width);
        return size;
    }

    
    public void setFeedbackWidget(Widget parentWidget)
    {
        mFeedbackWidget = parentWidget;
    }
    
    public void setTitle(String title)
    {
        mTitle.setText(title);
    }

    /**
     * Setting the same instance again is a no-op. Otherwise the listener moves from the old
     * feedback to the new one. The list is rebuilt before the listener is attached. Passing null
     * only detaches; it does not rebuild the rows.
     */
    public void setFeedback(WFE_TFeedback inFeedback)
    {
        if (inFeedback == mFeedback)
            return;
        
        if (mFeedback != null)
            mFeedback.removeTokenListener(mTokenHandler);
        
        mFeedback = inFeedback;

        if (inFeedback != null)
        {
            // One TokenHandler is created lazily and reused for every feedback this panel is
            // shown.
            if (mTokenHandler == null)
                mTokenHandler = new TokenHandler();
                
            update();
            
            inFeedback.addTokenListener(mTokenHandler);
        }
    }

    public void setPinned(boolean pinned)
    {
        mCloseButton.setVisible(pinned);
    }

    public void setFillColor(Color color)
    {
        if (color == null)
            mFillColor = FILL_COLOR;
        else
            mFillColor = color;
    }
    
    public void setStrokeColor(Color color)
    {
        if (color == null)
            mStrokeColor = STROKE_COLOR;
        else
            mStrokeColor = color;
    }
    
    public boolean isPinned()
    {
        return mCloseButton.isVisible();
    }

    /**
     * The flag stays raised for the duration of the clear, so clearing is not reported to the
     * scene as a user selection of nothing.
     */
    public void clearSelection()
    {
        mProgramaticSelectionChange = true;
        mOutputsList.clearSelection();
        mProgramaticSelectionChange = false;
    }
    
    /**
     * Maps the selected rows back to their outputs. The set collapses duplicates and is empty when
     * nothing is selected.
     */
    public Set<WFE_IOutput> getSelectedOutputs()
    {
        Set<WFE_IOutput> outputs = new HashSet<WFE_IOutput>();
        for (Object selectedOutputIt : mOutputsList.getSelectedValues())
        {
            WFE_IOutput output = ((OutputModel) selectedOutputIt).getOutput();
            outputs.add(output);
        }

        return outputs;
    }

    public void setFeedbackPopupMenu(JPopupMenu popup)
    {
        mOutputsList.setComponentPopupMenu(popup);
    }
    
    public JPopupMenu getFeedbackPopupMenu()
    {
        return mOutputsList.getComponentPopupMenu();
    }
    
    public void setDefaultAction(Action inAction)
    {
        mDefaultAction = inAction;
    }
    
    public void addCloseButtonActionListener(ActionListener l)
    {
        mCloseButton.addActionListener(l);
    }

    @Override
    public void paint(Graphics inGraphics)
    {
        // Overrides paint rather than paintComponent, so the window chrome is drawn first and
        // super.paint then draws the title panel and list on top.
        Graphics2D g = (Graphics2D) inGraphics;

        int arc = 8;

        // Paint drop shadow
        Rectangle shadowBox = new Rectangle(0, 0, getWidth() - 1, getHeight() - 1);
        // Paints SHADOW_WIDTH + 1 nested rounded rectangles, each 1 px smaller on every side with
        // a slightly smaller arc. With width 3, alpha is 50/(4-i) in integer division, giving 12,
        // 16, 25 and 50. Because each ring overlays the previous ones, the shadow darkens towards
        // the body.
        for (int i = 0; i <= SHADOW_WIDTH; i++) 
        {
            g.setColor(new Color(0, 0, 0, 50 / (SHADOW_WIDTH + 1 - i)));
            g.fillRoundRect(shadowBox.x, shadowBox.y, shadowBox.width, shadowBox.height, arc + SHADOW_WIDTH - i, arc + SHADOW_WIDTH - i);
            shadowBox.grow(-1, -1);
        }
        
        // The body is inset by the shadow width on the left and right and is lifted off the bottom
        // shadow, but it starts at the top edge.
        int x = SHADOW_WIDTH;
        int y = 0;
        int width = getWidth() - 2 * SHADOW_WIDTH;
        int height = getHeight() - SHADOW_WIDTH;
        
        // Covers the top inset plus the title panel. With the 4 px top inset and a 20 px title
        // panel at y 0, this gives 23.
        int titleBarHeight = getInsets().top + mTitlePanel.getHeight() - y - 1;
                
        // paint border
        g.setPaint(new GradientPaint(0, 0, 
        		new Color(mStrokeColor.getRed(), mStrokeColor.getGreen(), mStrokeColor.getBlue(), 180), 
        		0, titleBarHeight, 
        		new Color(mStrokeColor.getRed(), mStrokeColor.getGreen(), mStrokeColor.getBlue(), 200)));
        // The whole window shape gets the stroke colour at alpha 180 fading to 200 by the title
        // bar's bottom. Below that point the gradient holds the end colour.
        g.fill(createWindowRect(x, y, width, height, arc));
        
        // Shrinks to the title bar and pulls in 1 px on each side, so the stroke fill stays
        // visible as a 1 px outline.
        height = titleBarHeight;
        x++;
        y++;
        width -= 2;
        height--;
        
        g.setColor(mFillColor);
        g.fill(createWindowRect(x, y, width, height, arc));
        
        // Translucent white over the fill lightens it. After the next shift down by 1 px, only the
        // top row of this lighter layer remains visible as a highlight line.
        g.setColor(new Color(255, 255, 255, 140));
        g.fill(createWindowRect(x, y, width, height, arc));

        y++;
        height--;
        
        // paint gradient 
        Shape shape = createWindowRect(x, y, width, height, arc);
        g.setColor(mFillColor);
        g.fill(shape);

        // Fades from a white wash at the top to clear at the title bar's bottom, giving the bar
        // its sheen.
        g.setPaint(new GradientPaint(0, 0, 
        		new Color(255, 255, 255, 90), 
        		0, height, 
        		new Color(255, 255, 255, 0)));
        g.fill(shape);

        // paint separator line 
        g.setColor(mStrokeColor);
        // Draws the 1 px line that divides the title bar from the list, one pixel below the
        // gradient shape.
        g.fillRect(x, y+height, width, 1);

        super.paint(g);
    }

    public Insets getInsets()
    {
        // The top inset is 4; the other three sides are SHADOW_WIDTH + 1 (4 with width 3), which
        // places children inside both the shadow and the 1 px border.
        return new Insets(4, SHADOW_WIDTH + 1, SHADOW_WIDTH + 1, SHADOW_WIDTH + 1);
    }

    public Set<WFE_TToken> getHighlightedTokens()
    {
    	// Called by the renderer for every row it paints, so highlighting is always read live from
    	// the scene.
    	return ((WFE_IGraphPinScene) mScene).getHighlightedTokens();
    }
    
    /**
     * Flattens the feedback into one row for each output of each visible token, in token order. It
     * then restores the previous selection by output and resizes the list.
     */
    private void update()
    {
        List<OutputModel> outputs = new ArrayList<OutputModel>();
        for (WFE_TToken token : mFeedback.getTokens())
        {
        	if (token.isVisible())
        	{
	            for (WFE_TOutput output : token.getOutputs())
	            {
	                OutputModel outputModel = new OutputModel(output, token); 
	                outputs.add(outputModel);
	            }
        	}
        }

        // The current selection must be read before setListData replaces the model, because that
        // call drops the selection.
        Set<WFE_IOutput> selection = getSelectedOutputs();
        mProgramaticSelectionChange = true;
        mOutputsList.setListData(outputs.toArray());
        for (int i = 0; i < outputs.size(); i++)
            if (selection.contains(outputs.get(i).getOutput()))
                mOutputsList.addSelectionInterval(i, i);
        mProgramaticSelectionChange = false;
        // Clamps the visible rows to the range 1 to 20: 0 outputs gives 1, 7 gives 7, and 35 gives
        // 20 with a scrollbar.
        mOutputsList.setVisibleRowCount(Math.max(1, Math.min(20, outputs.size())));
        
        // Once the panel is mounted in a widget, the widget, the scene and the embedded component
        // are all revalidated so the new row count resizes the floating panel.
        if (mFeedbackWidget != null)
        {
        	mFeedbackWidget.revalidate();
        	mScene.validate();
        	((FeedbackComponentWidget) mFeedbackWidget).getComponent().validate();
        }
    }
    
    /**
     * A scene selection change that did not come from this list clears the list rather than
     * mirroring the change.
     */
    private class TokenSceneHandler implements WFE_IGraphPinScene.TokenSceneListener
    {

        @Override
        public void selectionChanged(Set<WFE_IOutput> previousSelection, Set<WFE_IOutput> newSelection)
        {
        	if (mUserSelectionChange)
        		return;
        	
        	clearSelection();
        }

        @Override
        public void highlightingChanged(Set<WFE_TToken> prevousHighlighting, Set<WFE_TToken> newHighlighting)
        {
            // The renderer reads highlighting on every paint, so a repaint is enough to show the
            // change.
            repaint();
        }

    }

    /**
     * Both callbacks ignore the token arrays and rebuild the whole list from the feedback.
     */
    class TokenHandler implements WFE_TFeedback.TokenListener
    {
        @Override
        public void tokensAdded(WFE_TToken[] tokens)
        {
            update();
        }

        @Override
        public void tokensRemoved(WFE_TToken[] tokens)
        {
            update();
        }
    }

    /**
     * Pairs an output with the token that owns it, so the renderer can check that token's
     * highlight and stranded state.
     */
    private class OutputModel
    {
        private WFE_TOutput mOutput;

        private WFE_TToken mToken;

        public OutputModel(WFE_TOutput inOutput, WFE_TToken inToken)
        {
            mOutput = inOutput;
            mToken = inToken;
        }

        public WFE_TOutput getOutput()
        {
            return mOutput;
        }

        public WFE_TToken getToken()
        {
            return mToken;
        }
    }

    private class OutputRenderer extends DefaultListCellRenderer
    {

        private Color mHighlightColor;

        private Icon mWarningIcon;
        
        /**
         * A white bottom rule separates the rows, with 2 px vertical and 4 px horizontal padding.
         */
        private Border mBorder = new CompoundBorder(
                new MatteBorder(0, 0, 1, 0, Color.WHITE),
                new EmptyBorder(2, 4, 2, 4));
        
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                boolean cellHasFocus)
        {
            OutputModel outputModel = (OutputModel) value;

            // The row text is the output's name. The superclass call also resets the icon and
            // enabled state for each row, so setting them below only in the positive case is
            // enough.
            JLabel component = (JLabel) super.getListCellRendererComponent(list, outputModel.getOutput().getName(), index, isSelected, cellHasFocus);
            component.setBorder(mBorder);
            
            if (isSelected)
            {
                // When the list's "paintInactiveSelectionBackground" client property is true and
                // BG_TFocusColor reports the list inactive, the row uses the inactive selection
                // colours.
                Boolean paintInactiveBackground = (Boolean)list.getClientProperty("paintInactiveSelectionBackground");
                if (paintInactiveBackground != null && paintInactiveBackground && !BG_TFocusColor.isActive(list)) {
                    component.setForeground(BG_TFocusColor.getInactiveSelectionForeground());
                    component.setBackground(BG_TFocusColor.getInactiveSelectionBackground());
                } else {
                    component.setForeground(list.getSelectionForeground());
                    component.setBackground(list.getSelectionBackground());
                }
            }
            else if (getHighlightedTokens().contains(outputModel.getToken()))
            {
                // Derived once from the selection background at a quarter of its alpha, so an
                // opaque 255 gives 63, and cached until updateUI clears it.
                if (mHighlightColor == null)
                {
                    mHighlightColor = list.getSelectionBackground();
                    mHighlightColor = new Color(mHighlightColor.getRed(), mHighlightColor.getGreen(), mHighlightColor.getBlue(),
                            mHighlightColor.getAlpha() / 4);
                }
                Boolean paintInactiveBackground = (Boolean)list.getClientProperty("paintInactiveSelectionBackground");
                if (paintInactiveBackground != null && paintInactiveBackground && !BG_TFocusColor.isActive(list))
                    component.setForeground(BG_TFocusColor.getInactiveSelectionForeground());
                else
                    component.setForeground(list.getForeground());
                component.setBackground(mHighlightColor);
            }
            else
            {
                component.setForeground(list.getForeground());
                component.setBackground(list.getBackground());
            }

            // Rows whose token is stranded get the warning icon.
            if (outputModel.getToken().isStranded())
            {
                component.setIcon(getWarningIcon());
            }

            // Rejected outputs are drawn disabled, which greys the text.
            if (outputModel.getOutput().isRejected())
                component.setEnabled(false);
            return component;
        }

        public void updateUI()
        {
        	// Drops the cached highlight colour so it is derived again from the new
        	// look-and-feel's selection colour.
        	mHighlightColor = null;
        	super.updateUI();
        }

        /**
         * The warning image is fetched once per renderer and wrapped in a single ImageIcon that
         * every row reuses.
         */
        private Icon getWarningIcon()
        {
            // Loaded lazily on first use
            if (mWarningIcon == null)
            {
                Image iconImage = WFE_TLoc.getImageProvider().getWarningImage();
                mWarningIcon = new ImageIcon(iconImage);
            }

            return mWarningIcon;
        }

    }

    private class ListSelectionHandler implements ListSelectionListener
    {

        public void valueChanged(ListSelectionEvent e)
        {
        	// Skips changes this panel made itself, for example during update or clearSelection.
        	if (mProgramaticSelectionChange)
        		return;
        	
        	// The flag wraps the push to the scene so TokenSceneHandler skips the selectionChanged
        	// event that this push raises.
        	mUserSelectionChange = true;
            ((WFE_IGraphPinScene) mScene).setSelectedOutputs(getSelectedOutputs());
            mUserSelectionChange = false;
        }
    }
    
    private class DoubleClickHandler extends MouseAdapter
    {
        @Override
        public void mouseClicked(MouseEvent e)
        {
            // Only acts on a left-button double click, and only when a default action has been
            // set.
            if ( mDefaultAction != null  
                && e.getButton() == MouseEvent.BUTTON1 
                && e.getClickCount() == 2 )
            {
                // A negative index means the list is empty. A click below the last row still maps
                // to the closest row.
                int index = mOutputsList.locationToIndex(e.getPoint());
                if ( index >= 0 )
                {
                    // The action receives the list as its source, the mouse event's id and
                    // modifiers, and no command string.
                    ActionEvent event = new ActionEvent(mOutputsList, e.getID(), null, e.getModifiers());
                    mDefaultAction.actionPerformed(event);
                }
            }
            
            super.mouseClicked(e);
        }
    }

    /**
     * Builds a rectangle with rounded top corners and a square bottom. Each corner is a cubic
     * curve whose control points both sit on the corner point. For x 3, y 0 and arc 8, the path
     * starts at (3,8) and curves to (11,0).
     */
    public static Shape createWindowRect(float x, float y, float width, float height, float arc)
    {
        GeneralPath path = new GeneralPath();
        path.moveTo(x, y + arc);
        path.curveTo(x, y, x, y, x + arc, y);
        path.lineTo(x + width - arc, y);
        path.curveTo(x + width, y, x + width, y, x + width, y + arc);
        path.lineTo(x + width, y+height);
        path.lineTo(x, y+height);
        path.closePath();
        return path;
    }
    
}
