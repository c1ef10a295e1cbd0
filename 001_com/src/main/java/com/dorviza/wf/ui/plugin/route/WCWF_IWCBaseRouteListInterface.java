/*
 * Pairs an internal name with a localized display name for list entries.
 */
package com.dorviza.wf.ui.plugin.route;

public interface WCWF_IWCBaseRouteListInterface {
    
    public String getName();

    public String getLocName();

}
