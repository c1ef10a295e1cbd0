/*
 * Project-field router that keeps every behaviour of the base route, including string rules and
 * the parameter key, and only supplies its own ID, translated name and layout class.
 */
package com.dorviza.wf.route;

import com.dorviza.webcenter.wfe.shared.Loc;

public class WCWF_TRouteProjectFieldAttribute extends WCWF_TWCBaseRoute
{

    public String getID()
    {
        return "WCWF_TProjectFieldRouter";
    }

    public String getName()
    {
        return Loc.translate("router.projectfields");
    }

    public String getLayoutClassName()
    {
        return "com.dorviza.wf.ui.plugin.route.WCWF_TRouteProjectFieldAttributeLayout";
    }

}
