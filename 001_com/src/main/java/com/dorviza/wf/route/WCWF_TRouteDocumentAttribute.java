/*
 * Document-attribute router that reuses all project-attribute routing behaviour and its layout
 * class. Only its identifier and translated display name differ.
 */
package com.dorviza.wf.route;

import com.dorviza.webcenter.wfe.shared.Loc;

public class WCWF_TRouteDocumentAttribute extends WCWF_TRouteProjectAttributeAttribute
{
    public String getLayoutClassName()
    {
        return "com.dorviza.wf.ui.plugin.route.WCWF_TRouteProjectAttributeAttributeLayout";
    }

    public String getID()
    {
        return "WCWF_TDocumentAttributeRouter";
    }

    public String getName()
    {
        return Loc.translate("router.documentattribute");
    }
}
