/*
 * What a view gets from its host: URL opening, script launching, an application handler and its
 * actions.
 */
package com.dorviza.webcenter.wfe.ui;

import com.dorviza.webcenter.wfe.ui.list.WCWF_TActions;
import com.dorviza.wf.ui.WCWF_TApplicationHandler;

public interface WCWF_IViewContext {

    WCWF_IURLOpener getURLOpener();

    void launchJavaScript(String string);

    WCWF_TApplicationHandler getApplicationHandler();

    WCWF_TActions getActions();
}
