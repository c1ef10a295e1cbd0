/*
 * Callback that opens a URL, with a boolean flag left to implementors.
 */
package com.dorviza.webcenter.wfe.ui;

import java.net.URL;

public interface WCWF_IURLOpener {

    public void openURL(URL url, boolean b);
}
