/*
 * Lets the user pick or type a tag for a workflow node. setWFNode builds the choices from the
 * node's tag catalog plus an optional extraTags client property, drops duplicates, sorts them with
 * the default locale's collator and lists the node's current tag first. notifyOK trims whatever is
 * selected or typed and stores it on the node.
 */
package com.dorviza.wf.editor2.param;

import com.dorviza.wf.editor2.loc.WFE_TLoc;
import com.dorviza.wf.editor2.model.WFE_TWFNode;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JLabel;

public class WFE_TTagableWFNodeParamPanel
    extends WFE_TAbstractParamPanel {

    private WFE_TWFNode iWFNode;
    private JComboBox iTagCombo;
    private JLabel iTagLabel;

    public WFE_TTagableWFNodeParamPanel() {
        init();
    }

    public void dispose() {}
    public boolean notifyCancel() { return true;}
    public boolean notifyOK() {

        // Surrounding spaces are trimmed, so " a " is stored as "a".
        String aTag = ((String) iTagCombo.getSelectedItem()).trim();

        iWFNode.setTag(aTag);

        return true;
    }

    public void setWFNode(WFE_TWFNode aWFNode) {
        iWFNode = aWFNode;

        ArrayList<String> theTagCatalog = (ArrayList<String>) iWFNode.getTagCatalog();

        int aTagCatalogSize = theTagCatalog.size();

        ArrayList<String> aTagList = new ArrayList<String>(aTagCatalogSize);

        // The set tracks the tags already taken, so each tag enters the list only once even if
        // both the catalog and the extra tags repeat it.
        HashSet<String> theTags = new HashSet<String>(aTagCatalogSize);

        for (String aTag : theTagCatalog) {
            if (!theTags.contains(aTag)) {
                aTagList.add(aTag);
                theTags.add(aTag);
            }
        }
        // Extra tags come from a client property on the node and may be absent.
        Collection<String> aExtraTags = (Collection<String>) iWFNode.getClientProperty("extraTags");
        if (aExtraTags != null)
        for (String aTag : aExtraTags)
            if (!theTags.contains(aTag)) {
                aTagList.add(aTag);
                theTags.add(aTag);
            }
        // create a temporary Collator for use in the sorting algo, this will
        // ensure that the 'é' are treated in a locale-aware manner
        Collections.sort(aTagList, Collator.getInstance());

        iTagCombo.removeAllItems();

        // The current tag is added first into the emptied combo, so it becomes the selection and
        // pressing OK without changes keeps it.
        iTagCombo.addItem(iWFNode.getTag());

        for (String aTag : aTagList)
            if (!aTag.equals(iWFNode.getTag()))
                iTagCombo.addItem(aTag);  
    }

    public JLabel getTagLabel() {
        return iTagLabel;
    }

    public JComboBox getTagCombo() {
        return iTagCombo;
    }

    private void init() {
        iTagCombo = new JComboBox();
        iTagCombo.setEditable(true);
        iTagLabel = new JLabel(WFE_TLoc.translate("wfedit.tm.param.tag"));

        setLayout(new GridBagLayout());

        GridBagConstraints aGBC = new GridBagConstraints();

        aGBC.gridx = 0;
        aGBC.gridy = 0;

        add(iTagLabel, aGBC);

        // The combo sits to the right of the label with a 10-pixel gap and stretches horizontally.
        aGBC.gridx++;
        aGBC.insets.left = 10;
        aGBC.weightx = 1.0;
        aGBC.fill = GridBagConstraints.HORIZONTAL;

        add(iTagCombo, aGBC);

        aGBC = new GridBagConstraints();

        aGBC.gridx = 0;
        aGBC.gridy = 1;
        // Glue on the second row soaks up the spare height and keeps the tag row at the top.
        aGBC.weighty = 1.0;

        add(Box.createGlue(), aGBC);
    }
}
