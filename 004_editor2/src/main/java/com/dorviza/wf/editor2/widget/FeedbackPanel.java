/*
 * Shows, in a Swing panel, one row for each output of each visible token in a feedback object,
 * framed by a rounded, shadowed border and an optional close button. setFeedback attaches a
 * TokenHandler, so any token added to or removed from the feedback rebuilds the rows through
 * update, which keeps the selected outputs selected. Selection is shared with the scene in both
 * directions: a selection the user makes in the list is pushed to the scene, and a scene selection
 * change that the list did not cause clears the list. Two boolean flags stop these listeners from
 * triggering each other. Tokens highlighted in the scene tint their unselected rows, and a double
 * click on a row runs the default action.
 */
package com.dorviza.wf.editor2.widget;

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
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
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
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.netbeans.api.visual.widget.Scene;
import org.netbeans.api.visual.widget.Widget;

class FeedbackPanel extends JPanel {

  /**
   * Drop shadow width in pixels: paint draws SHADOW_WIDTH + 1 nested shadow layers, and getInsets
   * keeps this margin clear on the left, right and bottom.
   */
  private static int SHADOW_WIDTH = 3;

  private final static long serialVersionUID = 1L;

  private final static Image  CLOSE_BUTTON   = WFE_TLoc.getImageProvider().getCloseFeedbackImage();
  private final static Color  COLOR_BORDER   = new Color(193, 193, 193);

  /**
   * True while the panel changes the list selection itself, so that ListSelectionHandler ignores
   * those events and does not send them to the scene.
   */
  private boolean             mProgramaticSelectionChange = false;
  /**
   * True while a list selection is being sent to the scene, so that TokenSceneHandler does not
   * clear the list in answer to that same change.
   */
  private boolean             mUserSelectionChange = false;
  private Color               mBorderColor   = COLOR_BORDER;
  private TokenHandler        mTokenHandler;
  private JPanel              mTitlePanel;
  private JLabel              mTitle;
  private JButton             mCloseButton;
  private JList               mOutputsList;
  private WFE_TFeedback       mFeedback;
  private Scene               mScene;
  private Widget              mFeedbackWidget;
  private Action              mDefaultAction;

  public FeedbackPanel(Scene scene) {
    mScene = scene;

    mTitle = new JLabel();
    mTitle.setForeground(Color.WHITE);
    mTitle.setFont(mTitle.getFont().deriveFont(Font.BOLD));

    mCloseButton = new JButton(new ImageIcon(CLOSE_BUTTON));
    mCloseButton.setContentAreaFilled(false);
    mCloseButton.setFocusPainted(false);
    mCloseButton.setBorder(new EmptyBorder(0, 0, 0, 0));

    mTitlePanel = new JPanel();
    mTitlePanel.setOpaque(false);
    mTitlePanel.setBorder(new EmptyBorder(0, 0, 4, 0));
    // The button starts hidden, and its visibility is the pinned state: setPinned shows or hides
    // it and isPinned reads it back.
    mCloseButton.setVisible(false);

    mOutputsList = new BG_TList();
    // Every list element is an OutputModel, and OutputRenderer turns it into the output's name.
    mOutputsList.setCellRenderer(new OutputRenderer());
    mOutputsList.setBorder(new EmptyBorder(2, 4, 2, 4));

    mTitlePanel.setLayout(new BoxLayout(mTitlePanel, BoxLayout.LINE_AXIS));
    mTitlePanel.add(Box.createHorizontalStrut(4));
    mTitlePanel.add(mTitle);
    mTitlePanel.add(new JLabel(" "));
    mTitlePanel.add(Box.createHorizontalGlue());
    mTitlePanel.add(mCloseButton);

    setOpaque(false);

    JComponent panel = new JPanel();
    panel.setOpaque(false);
    panel.setPreferredSize(new Dimension(20, 1));

    setLayout(new BorderLayout());
    add(mTitlePanel, BorderLayout.NORTH);
    add(mOutputsList, BorderLayout.CENTER);

    ((WFE_IGraphPinScene) mScene).addTokenSceneListener(new TokenSceneHandler());
    mOutputsList.getSelectionModel().addListSelectionListener(new ListSelectionHandler());
    mOutputsList.addMouseListener(new DoubleClickHandler());
  }

  public void setFeedbackWidget(Widget widget) {
    mFeedbackWidget = widget;
  }

  public void setTitle(String text) {
    mTitle.setText(text);
  }

  public void setFeedback(WFE_TFeedback feedback) {
    // The same feedback again is ignored, so the handler is never registered twice on one
    // feedback.
    if (feedback == mFeedback) {
      return;
    }

    if (mFeedback != null) {
      // Detach from the previous feedback so that its token events stop rebuilding this list.
      mFeedback.removeTokenListener(mTokenHandler);
    }

    mFeedback = feedback;

    if (feedback != null) {
      if (mTokenHandler == null) {
        mTokenHandler = new TokenHandler();
      }
      // The list is filled from the current tokens before the listener is added. A null feedback
      // only detaches the old one and leaves the rows as they are.
      update();
      feedback.addTokenListener(mTokenHandler);
    }
  }

  public void setPinned(boolean pinned) {
    mCloseButton.setVisible(pinned);
  }

  public void setBorderColor(Color color) {
    if (color == null) {
      mBorderColor = COLOR_BORDER;
    } else {
      mBorderColor = color;
    }
  }

  public boolean isPinned() {
    return mCloseButton.isVisible();
  }

  public void clearSelection() {
    // The flag keeps this clearing from reaching the scene as a deselection made by the user.
    mProgramaticSelectionChange = true;
    mOutputsList.clearSelection();
    mProgramaticSelectionChange = false;
  }

  public Set<WFE_IOutput> getSelectedOutputs() {
    Set<WFE_IOutput> selection = new HashSet<WFE_IOutput>();
    // Each selected value is an OutputModel. Collecting the outputs into a set drops duplicates
    // and the list order.
    for (Object object : mOutputsList.getSelectedValues()) {
      selection.add(((OutputModel) object).getOutput());
    }
    return selection;
  }

  public void setFeedbackPopupMenu(JPopupMenu popup) {
    mOutputsList.setComponentPopupMenu(popup);
  }

  public JPopupMenu getFeedbackPopupMenu() {
    return mOutputsList.getComponentPopupMenu();
  }

  public void setDefaultAction(Action action) {
    mDefaultAction = action;
  }

  public void addCloseButtonActionListener(ActionListener listener) {
    mCloseButton.addActionListener(listener);
  }

  @Override
  public void paint(Graphics g) {
    // Each pass fills a rounded rectangle 1 px smaller on every side, with alpha 64 /
    // (SHADOW_WIDTH + 1 - i). For a width of 3 that gives alphas 16, 21, 32 and 64 and arcs of 11,
    // 10, 9 and 8, so the layers build up from faint at the edge to darker inside.
    Rectangle r = new Rectangle(0, 0, getWidth(), getHeight());
    for (int i = 0; i <= SHADOW_WIDTH; i++) {
      g.setColor(new Color(0, 0, 0, 64 / (SHADOW_WIDTH + 1 - i)));
      g.fillRoundRect(r.x, r.y, r.width, r.height, 8 + SHADOW_WIDTH - i, 8 + SHADOW_WIDTH - i);
      r.grow(-1, -1);
    }
    g.setColor(mBorderColor);
    // The border colour is inset by SHADOW_WIDTH on the left, right and bottom but is flush with
    // the top, leaving the shadow visible on those three sides. super.paint then draws the
    // children over it.
    g.fillRoundRect(SHADOW_WIDTH, 0, getWidth() - 2 * SHADOW_WIDTH, getHeight() - SHADOW_WIDTH, 8, 8);
    super.paint(g);
  }

  @Override
  public Insets getInsets() {
    // The top inset is 4 and the other sides get 2 + SHADOW_WIDTH = 5, which keeps children off
    // the shadow and leaves a 2 px strip of border colour around them.
    return new Insets(4, 2 + SHADOW_WIDTH, 2 + SHADOW_WIDTH, 2 + SHADOW_WIDTH);
  }

  public Set<WFE_TToken> getHighlightedTokens() {
    return ((WFE_IGraphPinScene) mScene).getHighlightedTokens();
  }

  private void update() {

    List<OutputModel> feedbacks = new ArrayList<OutputModel>();
    // One row per output of each visible token. Invisible tokens add no rows.
    for (WFE_TToken token : mFeedback.getTokens()) {
      if (token.isVisible()) {
        for (WFE_TOutput output : token.getOutputs()) {
          feedbacks.add(new OutputModel(output, token));
        }
      }
    }
    // The selection is read from the old rows before they are replaced. It is then matched to the
    // new rows by output equality through the set's contains.
    Set<WFE_IOutput> selected = getSelectedOutputs();
    int[] indices = new int[feedbacks.size()];
    int count = 0;
    for (int i = 0; i < feedbacks.size(); i++) {
      if (selected.contains(feedbacks.get(i).getOutput())) {
        indices[count++] = i;
      }
    }
    // The array is trimmed to the number of matches, so 5 new rows of which 2 were selected give a
    // 2-element index array.
    indices = Arrays.copyOf(indices, count);
    // Replacing the data resets the selection and fires events, which the flag keeps out of the
    // scene.
    mProgramaticSelectionChange = true;
    mOutputsList.setListData(feedbacks.toArray());
    mProgramaticSelectionChange = false;
    // The selection is restored after the flag is reset, so ListSelectionHandler does run and
    // sends the restored selection to the scene.
    mOutputsList.setSelectedIndices(indices);
    // The row count may have changed, so the hosting widget is revalidated and the scene validated
    // to resize it.
    if (mFeedbackWidget != null) {
      mFeedbackWidget.revalidate();
      mScene.validate();
    }
  }

  /**
   * Pairs an output with the token it came from, so the renderer can check the token's stranded
   * and highlighted state.
   */
  private class OutputModel {
    private WFE_TOutput mOutput;
    private WFE_TToken mToken;

    public OutputModel(WFE_TOutput output, WFE_TToken token) {
      mOutput = output;
      mToken = token;
    }

    public WFE_TOutput getOutput() {
      return mOutput;
    }

    public WFE_TToken getToken() {
      return mToken;
    }
  }

  private class OutputRenderer extends DefaultListCellRenderer {

    private Color mHighlightColor;
    private Icon  mWarningIcon;

    @Override
    public Component getListCellRendererComponent(JList list,
                                                  Object value,
                                                  int index,
                                                  boolean isSelected,
                                                  boolean cellHasFocus) {
      OutputModel outputModel = (OutputModel) value;
      // Passing the output name as the value makes the default renderer show that text along with
      // its usual selection colours.
      JLabel label = (JLabel) super.getListCellRendererComponent(list,
                                                                 outputModel.getOutput().getName(),
                                                                 index,
                                                                 isSelected,
                                                                 cellHasFocus);
      // A stranded token gets a warning icon and a rejected output is drawn disabled. Both checks
      // are made for every row independently.
      if (outputModel.getToken().isStranded()) {
        label.setIcon(getWarningIcon());
      }
      if (outputModel.getOutput().isRejected()) {
        label.setEnabled(false);
      }
      // Only unselected rows are tinted, so the selection colour wins. The tint is cached: the
      // list's selection background with its alpha divided by 6, so an opaque alpha of 255 becomes
      // 42.
      if (!isSelected && getHighlightedTokens().contains(outputModel.getToken())) {
        if (mHighlightColor == null) {
          mHighlightColor = list.getSelectionBackground();

          mHighlightColor = new Color(mHighlightColor.getRed(),
                                      mHighlightColor.getGreen(),
                                      mHighlightColor.getBlue(),
                                      mHighlightColor.getAlpha() / 6);

        }
        label.setBackground(mHighlightColor);
      }
      return label;
    }

    @Override
    public void updateUI() {
      // Dropping the cached tint on a look-and-feel change makes the next highlighted row derive
      // it from the new selection background.
      mHighlightColor = null;
      super.updateUI();
    }

    private Icon getWarningIcon() {
      // Loaded on first use, then reused for every later stranded row.
      if (mWarningIcon == null) {
        mWarningIcon = new ImageIcon(WFE_TLoc.getImageProvider().getWarningImage());
      }
      return mWarningIcon;
    }
  }

  private class TokenSceneHandler implements WFE_IGraphPinScene.TokenSceneListener {

    @Override
    public void selectionChanged(Set<WFE_IOutput> added, Set<WFE_IOutput> removed) {
      // A change that the list itself started is left alone, and any other scene selection change
      // empties the list selection.
      if (!mUserSelectionChange) {
        clearSelection();
      }
    }

    @Override
    public void highlightingChanged(Set<WFE_TToken> added, Set<WFE_TToken> removed) {
      // The whole panel is repainted, so the renderer checks each row against the new highlighted
      // tokens.
      repaint();
    }
  }

  private class ListSelectionHandler implements ListSelectionListener {

    @Override
    public void valueChanged(ListSelectionEvent event) {
      if (mProgramaticSelectionChange) {
        return;
      }
      // The flag stays set while the scene handles the new selection, so TokenSceneHandler skips
      // its clear.
      mUserSelectionChange = true;
      ((WFE_IGraphPinScene) mScene).setSelectedOutputs(getSelectedOutputs());
      mUserSelectionChange = false;
    }
  }

  private class DoubleClickHandler extends MouseAdapter {

    @Override
    public void mouseClicked(MouseEvent e) {
      // Runs only when a default action is set, the click count is 2 and the point maps to a row.
      // locationToIndex gives -1 for an empty list. The event names the list as its source and
      // carries no command string.
      if (mDefaultAction != null && e.getClickCount() == 2 && mOutputsList.locationToIndex(e.getPoint()) >= 0) {
        ActionEvent ae = new ActionEvent(mOutputsList, e.getID(), null, e.getModifiers());
        mDefaultAction.actionPerformed(ae);
      }
      super.mouseClicked(e);
    }
  }

  /**
   * Any token added or removed rebuilds all rows, whichever tokens the event names.
   */
  class TokenHandler implements WFE_TFeedback.TokenListener {

    @Override
    public void tokensAdded(WFE_TToken[] tokens) {
      update();
    }

    @Override
    public void tokensRemoved(WFE_TToken[] tokens) {
      update();
    }

  }

}
