/*
 * Fills a combo box model with the distinct task categories found in a ticket table, sorted by
 * display text without regard to case. A fixed entry that stands for all categories always comes
 * first. setTickets stores the table and rebuilds the list, and it is the only caller of the
 * rebuild.
 */
package com.dorviza.webcenter.wfe.ui.list;

import com.dorviza.webcenter.wfe.shared.Loc;
import com.dorviza.webcenter.wfe.ui.wfeditor.WCWF_ITaskProxy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import javax.swing.DefaultComboBoxModel;

class WCWF_TTaskCategoryComboBoxModel extends DefaultComboBoxModel {

    private static final long serialVersionUID = 1L;
    /**
     * ID given to the leading all-categories entry.
     */
    public static final String ALL_CATEGORIES = "categories.All";
    private WCWF_TTicketTableModel mTickets;

    public void setTickets(WCWF_TTicketTableModel inTickets) {
        mTickets = inTickets;
        updateCategories();
    }

    private void updateCategories() {
        if (mTickets == null) {
            return;
        }
        HashMap<String, BG_TLocalizedObject> categories = new HashMap<String, BG_TLocalizedObject>(20);
        for (int index = 0; index < mTickets.getRowCount(); index++) {
            // Column 0 of each row holds the ticket proxy, and the first ticket seen for a
            // category ID supplies that category's name.
            WCWF_ITaskProxy ticket = (WCWF_ITaskProxy) mTickets.getValueAt(index, 0);
            String categoryID = ticket.getCategoryID();
            if (!categories.containsKey(categoryID)) {
                categories.put(categoryID, new BG_TLocalizedObject(categoryID, ticket.getCategoryName()));
            }
        }
        ArrayList<BG_TLocalizedObject> sortedCategories = new ArrayList<BG_TLocalizedObject>(categories.values());
        Collections.sort(sortedCategories, new Comparator<BG_TLocalizedObject>() {
            @Override
            public int compare(BG_TLocalizedObject o1, BG_TLocalizedObject o2) {
                return o1.toString().compareToIgnoreCase(o2.toString());
            }
        });
        removeAllElements();
        addElement(new BG_TLocalizedObject(ALL_CATEGORIES, Loc.translate("tgf.name.allCategories")));
        for (BG_TLocalizedObject category : sortedCategories) {
            addElement(category);
        }
    }
}
