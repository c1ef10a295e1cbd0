/*
 * Project-status router whose rules are enum rules over the status IDs supplied by setStatusses,
 * which also rebuilds all rules and outputs. Output names passed to addOutput or renameOutput have
 * the first status ID they contain replaced by that status's display name.
 */
package com.dorviza.wf.route;

import com.dorviza.webcenter.wfe.shared.Loc;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class WCWF_TRouteProjectStatusAttribute extends WCWF_TWCBaseRoute {

    public String getLayoutClassName()
    {
        return "com.dorviza.wf.ui.plugin.route.WCWF_TRouteProjectStatusAttributeLayout";
    }

    private ArrayList<String> iIDs = new ArrayList<String>();
    /**
     * Maps each status ID to its display name; setStatusses replaces this with the caller's table.
     */
    private Hashtable<String,String> iIDsWithLocs = new Hashtable<String,String>();

    public String getLocName(String inName)
    {
        if(iIDsWithLocs!=null)
        {
            String keyStr = null;
            int i = 0;
            String key = null;

            // Hashtable key order is not defined, so when a name contains several IDs, whichever
            // comes first in enumeration is used. Empty keys are skipped. With S1 mapped to Open,
            // "S1 done" becomes "Open done".
            for (Enumeration<String> e = iIDsWithLocs.keys(); e.hasMoreElements() ;) {
                   key = e.nextElement();
                   if(key.equals("")) continue;
                   if(inName.contains(key)) {keyStr = key; break;}
                   i++;
            }
            if(keyStr!=null)
                inName = inName.replace(keyStr, iIDsWithLocs.get(keyStr));
        }
        return inName;
    }

    public String addOutput(String inName)
    {
        inName = getLocName(inName);
        return super.addOutput(inName);
    }

    public String renameOutput(String inID, String inName)
    {
        inName = getLocName(inName);
        return super.renameOutput(inID, inName);
    }


    public String getID() {
        return "WCWF_TProjectStatusRouter";
    }

    public String getName() {
        return Loc.translate("router.projectstatus");
    }


    public void setStatusses(String[] idarray, Hashtable<String,String> ids)
    {
        iIDsWithLocs = ids;
        iIDs = new ArrayList<String>();
        for(int i=0;i<idarray.length;i++)
            iIDs.add(idarray[i]);

        // Rules and outputs are dropped and rebuilt so they use the new IDs.
        mRules.clear();
        mOutputs.clear();
        initAfterConstruction();
    }

    protected void initAfterConstruction() {
        super.initAfterConstruction();
        // Strips null entries, which getNewRule returns when no status table is set.
        for (int i = 0; i < mRules.size(); i++) {
            if (mRules.get(i) == null) {
                mRules.remove(i);
            }
        }
    }


    public WFR_TRouteRule getNewRule()
    {
        // The table is null only before its field initializer has run (while the base constructor
        // executes) or after setStatusses was given null. In that case a table with one empty key
        // is installed and no rule is made.
        if(iIDsWithLocs==null)
        {
            iIDsWithLocs = new Hashtable<String,String>();
            iIDsWithLocs.put("", "");
            return null;
        }
        // The rule is built from the ordered status ID list, not from the display names.
        WFR_TRouteEnumRule rule =  new WFR_TRouteEnumRule(iIDs,this,"");
        return rule;
    }    
}
