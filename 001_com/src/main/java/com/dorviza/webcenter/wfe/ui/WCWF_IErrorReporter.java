/*
 * Callbacks for reporting exceptions and asking for a refresh or resource reload.
 */
package com.dorviza.webcenter.wfe.ui;

public interface WCWF_IErrorReporter {
    public void reportException(Throwable e);
    public void refresh();
    public void reloadResources();
}
