/*
 * Edits whether a data-splitter node groups its data by a regular expression, and which expression
 * it uses. setWFNode loads both values into a check box and an editable combo pre-filled with
 * sample expressions. An item listener enables the combo only while the box is ticked, and
 * notifyOK writes both values back to the node; cancel leaves the node unchanged. The info text
 * and the combo are indented to line up with the check box label.
 */
package com.dorviza.wf.editor2.param;

import com.dorviza.wf.editor2.loc.WFE_TLoc;
import com.dorviza.wf.editor2.model.WFE_TDataSplitter;
import com.dorviza.wf.editor2.model.WFE_TWFNode;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;

public class WFE_TDataSplitterParamPanel extends WFE_TAbstractParamPanel {
    private WFE_TDataSplitter mSplitter;
    private JCheckBox mGroupViaRegexpToggle;
    private JComboBox mGroupRegexpCombo;
    private ItemHandler mItemHandler;

    public WFE_TDataSplitterParamPanel() {
        init();
    }

    public void setWFNode(WFE_TWFNode aNode) {
        mSplitter = (WFE_TDataSplitter) aNode;
        mGroupViaRegexpToggle.setSelected(mSplitter.isGroupViaRegexp());
        mGroupRegexpCombo.setSelectedItem(mSplitter.getGroupRegexp());
        // Set explicitly because setSelected fires the item listener only when the state actually
        // changes.
        mGroupRegexpCombo.setEnabled(mSplitter.isGroupViaRegexp());
    }

    public boolean notifyOK() {
        mSplitter.setGroupViaRegexp(mGroupViaRegexpToggle.isSelected());
        // The combo is editable, so the selected item may be typed text rather than one of the
        // samples.
        mSplitter.setGroupRegexp((String) mGroupRegexpCombo.getSelectedItem());
        return true;
    }

    public boolean notifyCancel() {
        return true;
    }

    public void dispose() {
        // Removes the listener added in init.
        mGroupViaRegexpToggle.removeItemListener(mItemHandler);
    }

    private void init() {
        setLayout(new GridBagLayout());
        GridBagConstraints theGC;

        mItemHandler = new ItemHandler();

        mGroupViaRegexpToggle =
            new JCheckBox(WFE_TLoc.translate("wfeditor.ds.param.groupviaregexp"));
        mGroupViaRegexpToggle.addItemListener(mItemHandler);

        mGroupRegexpCombo = new JComboBox(
            WFE_TDataSplitter.REGEXP_SAMPLES);
        // Editable so any expression can be entered, not only the samples.
        mGroupRegexpCombo.setEditable(true);
        mGroupRegexpCombo.setRenderer(
            new GroupRegexpComboRenderer(mGroupRegexpCombo.getRenderer()));

        theGC = new GridBagConstraints();
        theGC.gridwidth = GridBagConstraints.REMAINDER;
        theGC.anchor = GridBagConstraints.LINE_START;
        add(mGroupViaRegexpToggle, theGC);

        theGC.weightx = 1.0;
        theGC.fill = GridBagConstraints.HORIZONTAL;
        Insets theInset = mGroupViaRegexpToggle.getInsets();
        Icon theIcon = UIManager.getIcon("CheckBox.icon");
        int theIconTextGap = UIManager.getInt("CheckBox.textIconGap");
        // The left inset is the check box's own left inset plus the check icon width and the
        // icon-text gap, so the following rows start under the label text; for example, insets of
        // 2, an icon of 13 and a gap of 4 give 19 pixels.
        theGC.insets.left =
            theInset.left + theIcon.getIconWidth() + theIconTextGap;
        theGC.insets.top = 1;
        JTextArea theRegexpInfo = new JTextArea(WFE_TLoc.translate("wfeditor.ds.param.groupregexp.info"));
        theRegexpInfo.setEditable(false);
        theRegexpInfo.setLineWrap(true);
        theRegexpInfo.setWrapStyleWord(true);
        theRegexpInfo.setBackground(
            UIManager.getColor("Label.background"));
        theRegexpInfo.setBorder(null);
        // Asks look-and-feels that support this client property for a smaller rendering.
        theRegexpInfo.putClientProperty("JComponent.sizeVariant", "small");
        add(theRegexpInfo, theGC);

        theGC.insets.top = 5;
        add(mGroupRegexpCombo, theGC);

        theGC.weightx = 1.0;
        // The glue takes all spare vertical space and pushes the rows to the top.
        theGC.weighty = 1.0;
        add(Box.createGlue(), theGC);
    }

    private class ItemHandler implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            if (e.getSource() == mGroupViaRegexpToggle) {
                mGroupRegexpCombo
                    .setEnabled(e.getStateChange() == ItemEvent.SELECTED);
            }
        }
    }

    /**
     * Wraps the combo's default renderer and adds a tooltip looked up by row index, so row n gets
     * the key ending in tt plus n; the combo's display area renders with index -1 and so asks for
     * the key ending in tt-1.
     */
    private static class GroupRegexpComboRenderer implements ListCellRenderer {
        private ListCellRenderer mDelegate;

        public GroupRegexpComboRenderer(ListCellRenderer aDelegate) {
            mDelegate = aDelegate;
        }

        public Component getListCellRendererComponent(
            JList aList, Object aItem, int aIdx, boolean aIsSelected,
            boolean aHasFocus) {
            Component theComp =
                mDelegate.getListCellRendererComponent(
                    aList, aItem, aIdx, aIsSelected, aHasFocus);
            if (theComp instanceof JComponent) {
                ((JComponent) theComp)
                    .setToolTipText(WFE_TLoc.translate("wfeditor.ds.param." +
                        "groupregexp.tt" + aIdx));
            }
            return theComp;
        }
    }
}
